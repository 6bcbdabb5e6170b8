package cn.alletia.nga.shell.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件复制工具
 */
public class FileUtils {

    private static final int bufferSize = 1024 * 4;

    /**
     * 将输入流写入指定的目标文件
     *
     * @param input
     *         输入流
     * @param outputFile
     *         输出文件
     * @param overWrite
     *         是否覆盖
     * @return 1 写入成功，2 文件已存在且不覆盖，-3 写入失败
     */
    @SuppressWarnings("resource")
    private static int writeStream(InputStream input, String outputFile, boolean overWrite) {
        int result = 0;
        OutputStream output = null;

        try {
            File file = new File(outputFile);

            if (!overWrite && file.exists()) {
                return 2;
            }

            output = new FileOutputStream(file, false);

            byte[] buffer = new byte[bufferSize];
            int count;
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }

            result = 1;

        } catch (FileNotFoundException e) {
            result = -3;
            e.printStackTrace();
        } catch (IOException e) {
            result = -3;
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(output);
        }

        return result;
    }

    /**
     * 从源文件复制一个文件到目标文件
     *
     * @param sourceFile
     *         源文件
     * @param outputFile
     *         目标文件
     * @param overWrite
     *         是否覆盖已存在的目标文件
     * @return -1 源文件不存在，0 无法打开源文件，其余同 writeStream 的返回值
     */
    @SuppressWarnings("resource")
    public static int copyFile(String sourceFile, String outputFile, boolean overWrite) {
        File _sourceFile = new File(sourceFile);

        if (!_sourceFile.exists()) {
            return -1;
        }

        InputStream input = null;
        int result = 0;

        try {
            input = new FileInputStream(_sourceFile);
            result = writeStream(input, outputFile, overWrite);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(input);
        }

        return result;
    }

}
