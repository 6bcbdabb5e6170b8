/*
 * Copies bundled files out of the APK assets into a folder on disk. A folder's contents are named
 * in an index asset called list, one file name per line. copyFiles reads that index and copies
 * each named asset into the destination, and openAsset resolves a FilePath to an asset stream.
 */
package cn.alletia.nga.shell.plugin;

import android.content.Context;
import android.content.res.AssetManager;

import cn.alletia.nga.shell.util.FileUtils;
import cn.alletia.nga.shell.util.FilePath;
import cn.alletia.nga.shell.util.IoUtils;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class AssetCopier {

    /**
     * Throws IOException for an empty path or a missing AssetManager. Otherwise it drops the first
     * character of the relative path and opens the rest as an asset name.
     */
    public static final InputStream openAsset(Context context, FilePath file) throws IOException {
        String filePath = file.getRelativePath();
        final AssetManager am = context.getApplicationContext().getAssets();
        if (filePath.length() <= 0 || am == null) {
            throw new IOException("error file path: " + filePath);
        }
        return am.open(filePath.substring(1, filePath.length()));
    }

    public static final boolean copyFiles(Context context, FilePath assetFolder,
                                          FilePath dstFolder) {
        boolean ret = false;
        BufferedReader br = null;
        try {
            FilePath indexFp = assetFolder.copy().append("list");
            br = openReader(context, indexFp);
            String line;
            // Returns true once the index opens, even when the list is empty. Any IOException
            // while reading or copying ends the loop and yields false.
            ret = true;
            while ((line = br.readLine()) != null) {
                FilePath fp = assetFolder.copy().append(line);
                AssetCopier.copyFile(context, fp, dstFolder);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            IoUtils.closeQuietly(br);
        }
        return ret;
    }

    private static final boolean copyFile(Context context, FilePath srcFile, FilePath filesPath)
            throws IOException {
        boolean ret = false;
        // Nothing is copied and false is returned when the destination folder cannot be ensured.
        // The copied file keeps the asset's name.
        if (FileUtils.ensureDir(filesPath)) {
            FilePath dstFp = filesPath.copy();
            ret = true;
            OutputStream fos = null;
            InputStream is = null;
            try {
                is = AssetCopier.openAsset(context, srcFile);
                fos = new FileOutputStream(dstFp.append(srcFile.getName()).getRelativePath());
                int len;
                byte[] buf = new byte[4096];
                // Copies in 4 KB chunks until read reports end of stream. Both streams are closed
                // in the finally block, even on failure.
                while ((len = is.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                }
            } finally {
                IoUtils.closeQuietly(fos);
                IoUtils.closeQuietly(is);
            }
        }
        return ret;
    }

    private static final BufferedReader wrapReader(InputStreamReader isr) {
        BufferedReader br = new BufferedReader(isr);
        return br;
    }

    private static final BufferedReader openReader(Context context, FilePath assetFp) throws IOException {
        return wrapReader(new InputStreamReader(AssetCopier.openAsset(context, assetFp)));
    }
}
