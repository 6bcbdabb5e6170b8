package cn.alletia.nga.shell.util;

import java.io.Serializable;
import java.io.Writer;

/**
 * 基于 {@link StringBuilder} 的 Writer
 */
public class FastStringWriter extends Writer implements Serializable {

    private static final long serialVersionUID = -146927496096066153L;
    /**
     * Every write goes straight into this builder, which may be the caller's own builder and is
     * also handed out by getBuffer, so changes made from outside show up in toString.
     */
    private final StringBuilder buffer;

    /**
     * Constructs a new writer with a default capacity.
     */
    public FastStringWriter() {
        buffer = new StringBuilder();
    }

    /**
     * Constructs a new writer with the specified capacity.
     *
     * @param capacity the capacity to set.
     */
    public FastStringWriter(final int capacity) {
        buffer = new StringBuilder(capacity);
    }

    /**
     * Constructs a new writer with the specified initial {@link StringBuilder}.
     *
     * @param builder String builder to use, null uses default
     */
    public FastStringWriter(final StringBuilder builder) {
        // A non-null builder is used as is, so its existing content stays in front of anything
        // written later.
        buffer = builder != null ? builder : new StringBuilder();
    }

    /**
     * Append a single character to this Writer.
     *
     * @param value
     *            The character to append.
     * @return This writer instance.
     */
    @Override
    public Writer append(final char value) {
        buffer.append(value);
        return this;
    }

    /**
     * Append a character sequence to this Writer.
     *
     * @param value
     *            The character sequence to append.
     * @return This writer instance.
     */
    @Override
    public Writer append(final CharSequence value) {
        // StringBuilder appends a null value as the text "null", unlike write(String), which
        // ignores null.
        buffer.append(value);
        return this;
    }

    /**
     * Append a portion of a character sequence to this Writer.
     *
     * @param value
     *            The character sequence to append.
     * @param start
     *            The index of the first character to append.
     * @param end
     *            The index after the last character to append.
     * @return This writer instance.
     */
    @Override
    public Writer append(final CharSequence value, final int start, final int end) {
        // Indices out of range throw IndexOutOfBoundsException from StringBuilder, not
        // IOException.
        buffer.append(value, start, end);
        return this;
    }

    /**
     * Closing this writer has no effect. The methods in this class can be called after the stream has closed without
     * generating an {@link java.io.IOException}.
     */
    @Override
    public void close() {
		/**
		 * 关闭后缓冲区中的内容依然存在，
		 * 因此toString()方法的返回结果不受影响。
		 */
    }

    /**
     * Flushing this writer has no effect.
     */
    @Override
    public void flush() {
		/**
		 * 写入的方法都不会抛出IOException，
		 * 也没有需要清空的缓存，因此该方法在此处不工作
		 */
    }

    /**
     * Write a {@link String} to the buffer.
     *
     * @param value the {@link String} to append.
     */
    @Override
    public void write(final String value) {
        // Null is skipped silently, so write(null) and append(null) give different results.
        if (value != null) {
            buffer.append(value);
        }
    }

    /**
     * Write a portion of a character array to the buffer.
     *
     * @param value
     *            The value to write
     * @param offset
     *            The index of the first character.
     * @param length
     *            The number of characters to write.
     */
    @Override
    public void write(final char[] value, final int offset, final int length) {
        if (value != null) {
            // A null array writes nothing; a bad offset or length throws
            // IndexOutOfBoundsException.
            buffer.append(value, offset, length);
        }
    }

    /**
     * Returns a reference to the underlying {@link StringBuilder}.
     *
     * @return the underlying {@link StringBuilder}.
     */
    public StringBuilder getBuffer() {
        return buffer;
    }

    /**
     * Returns {@link StringBuilder#toString()}.
     *
     * @return The contents of the buffer as a String.
     */
    @Override
    public String toString() {
        // Returns a snapshot; later writes do not change the returned string.
        return buffer.toString();
    }
}
