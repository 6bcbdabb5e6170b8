/*
 * Provides stream helpers: byte and char copy loops with a 4096-element buffer, reading a stream
 * into a string through a decoding reader, writing a string in a charset, and quiet closing. Each
 * int-returning copy wraps the matching long-returning copyLarge and returns -1 when the count
 * exceeds Integer.MAX_VALUE. Apart from closeQuietly, none of these closes the streams passed in.
 */
package cn.alletia.nga.shell.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * 流的读取与复制工具
 */
public class IoUtils {

    /**
     * This is 1024 * 4 = 4096 bytes or chars per read.
     */
    private static final int defaultBufferSize = 1024 * 4;
    public static final int EOF = -1;

    /**
     * 按指定编码将输入流读成字符串
     */
    public static String toString(final InputStream input,
                                  final Charset encoding) throws IOException {
        // The reader wrapping input is never closed, so the caller still owns and must close the
        // stream.
        final FastStringWriter sw = new FastStringWriter();
        copy(input, sw, encoding);
        return sw.toString();
    }

    /**
     * @return 复制的字节数，超过 int 范围时返回 -1
     */
    public static int copy(InputStream input, OutputStream output) throws IOException {
        // The bytes are copied in full either way, so 3,000,000,000 bytes are all written, yet the
        // method returns -1.
        long count = copyLarge(input, output);
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    /**
     * A new buffer of bufferSize is allocated on each call, and copyLarge without a buffer
     * delegates here with 4096.
     */
    public static long copy(InputStream input, OutputStream output, int bufferSize)
            throws IOException {
        return copyLarge(input, output, new byte[bufferSize]);
    }

    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
        return copy(input, output, defaultBufferSize);
    }

    public static long copyLarge(InputStream input, OutputStream output, byte[] buffer)
            throws IOException {
        long count = 0;
        int n = 0;
        // The loop reads until read returns -1. A read of 0 writes nothing, and count adds up only
        // the bytes written.
        while (EOF != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static void copy(final InputStream input, final Writer output,
                            final Charset inputEncoding)
            throws IOException {
        // A null encoding decodes with the platform default charset.
        final InputStreamReader in = new InputStreamReader(input, Charsets.toCharset(inputEncoding));
        copy(in, output);
    }

    /**
     * @return 复制的字符数，超过 int 范围时返回 -1
     */
    public static int copy(final Reader input, final Writer output) throws IOException {
        // The same overflow rule as the byte copy applies, counted in chars rather than bytes.
        final long count = copyLarge(input, output);
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    public static long copyLarge(final Reader input, final Writer output) throws IOException {
        return copyLarge(input, output, new char[defaultBufferSize]);
    }

    public static long copyLarge(final Reader input, final Writer output, final char[] buffer)
            throws IOException {
        long count = 0;
        int n = 0;
        while (EOF != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * 按指定编码写出字符串，data 为 null 时不写
     */
    public static void write(String data, OutputStream output, Charset encoding) throws IOException {
        if (data != null) {
            // A null charset encodes with the platform default, and the stream is neither flushed
            // nor closed.
            output.write(data.getBytes(Charsets.toCharset(encoding)));
        }
    }

    /**
     * 关闭流，忽略 null 和关闭时的 IOException
     */
    public static void closeQuietly(Closeable closeable) {
        // Only IOException is swallowed, and runtime exceptions from close still propagate.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
