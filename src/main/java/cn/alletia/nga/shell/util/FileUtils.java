/*
 * Wraps java.io and java.nio file operations in methods that report failure through return codes
 * or booleans instead of exceptions. copyFile opens the source and hands it to writeStream, which
 * copies it in 4 KB chunks into a truncated target. The directory helpers recurse through
 * deletePath and cleanDirectory, treating symbolic links as leaves so deletion does not follow
 * them into their targets.
 */
package cn.alletia.nga.shell.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 文件复制、目录、软链接与文件属性工具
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

            // Returns before opening the target, so an existing file is left untouched when
            // overwriting is off.
            if (!overWrite && file.exists()) {
                return 2;
            }

            // Opened in truncate mode, so an overwritten file holds only the new bytes.
            output = new FileOutputStream(file, false);

            byte[] buffer = new byte[bufferSize];
            int count;
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }

            result = 1;

        } catch (FileNotFoundException e) {
            // Here this means the target could not be created or opened.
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
        // Stays 0 when the source exists but cannot be opened, for example when it is a directory.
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

    /**
     * 清空目录中的内容，保留目录本身；目录为软链接时清空其指向的目录，链接保留
     */
    public static boolean cleanDirectory(String path) {
        return cleanDirectory(new File(path));
    }

    /**
     * 清空目录中的内容，保留目录本身
     */
    public static boolean cleanDirectory(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null when dir is not a directory or cannot be listed.
        if (files == null) {
            return false;
        }
        boolean ok = true;
        for (File file : files) {
            // Uses &= instead of returning early, so one failure does not stop the remaining
            // entries from being deleted.
            ok &= deletePath(file.getPath());
        }
        return ok;
    }

    /**
     * 删除文件或整个目录；软链接只删除链接本身
     */
    public static boolean deletePath(String path) {
        File file = new File(path);
        // The link check comes first because isDirectory follows links; without it a link to a
        // directory would have its target emptied.
        if (!Files.isSymbolicLink(file.toPath()) && file.isDirectory()) {
            cleanDirectory(file);
        }
        // A directory is removed only if emptying it worked, since deleteIfExists fails on a
        // non-empty directory and that failure becomes false.
        return deleteLink(path);
    }

    /**
     * 删除软链接本身，不删除其指向的内容；不存在时也返回 true
     */
    public static boolean deleteLink(String path) {
        try {
            Files.deleteIfExists(Paths.get(path));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return 目录存在或创建成功
     */
    public static boolean ensureDir(FilePath dir) {
        // Only the builder part is used, so any scheme root is dropped; a FilePath built from
        // "a/b" yields "/a/b".
        return createDir(dir.getRelativePath());
    }

    public static boolean createDir(String path) {
        File dir = new File(path);
        // False when the path exists as a regular file, since it is not a directory and mkdirs
        // cannot create it.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * 创建指向 target 的软链接 link
     */
    public static boolean createSymlink(String target, String link) {
        try {
            // The NIO call takes the link first and the target second, the reverse of this
            // method's parameters; any exception, including unsupported links, gives false.
            Files.createSymbolicLink(Paths.get(link), Paths.get(target));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @return 解析软链接后的真实路径，不会为 null
     */
    public static String getRealPath(String path) {
        File file = new File(path);
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            // Falls back to the absolute path, which leaves links unresolved.
            return file.getAbsolutePath();
        }
    }

    public static long getFileSize(File file) {
        return file.length();
    }

    /**
     * @return 最后修改时间，文件不存在时为 0
     */
    public static long getLastModified(String path) {
        return new File(path).lastModified();
    }

    /**
     * @return 目录中以 suffix 结尾的文件的最新修改时间，没有时为 0
     */
    public static long getLatestModified(String dir, String suffix) {
        long latest = 0;
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                // An empty suffix matches every regular file; subdirectories are not searched.
                if (file.isFile() && file.getName().endsWith(suffix)) {
                    latest = Math.max(latest, file.lastModified());
                }
            }
        }
        return latest;
    }
}
