/*
 * Reports whether external storage is mounted and its total and free bytes, turning any failure
 * into false or a zeroed result instead of an exception.
 */
package cn.alletia.nga.shell.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 外部存储工具
 */
public class StorageUtils {

    /**
     * SD卡是否已经挂载
     *
     * @return false 如果未挂载或没有权限读取存储
     */
    public static boolean isExternalStorageMounted(){
        // Any Throwable, such as one from a missing permission, reads as not mounted.
        try {
            final String state = Environment.getExternalStorageState();
            return Environment.MEDIA_MOUNTED.equals(state);
        } catch (Throwable ex){
            return false;
        }
    }

    /**
     * 获取Storage的信息
     *
     * @return Storage信息
     */
    @SuppressLint("NewApi")
    public static StorageInfo getStorageInfo() {
        try {
            File sdcardDir = Environment.getExternalStorageDirectory();
            // An unreadable directory gives zeros, so callers cannot tell it apart from a failed
            // read.
            if (!sdcardDir.canRead()) {
                return returnEmptyStorageInfo();
            }

            StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());

            StorageInfo storageInfo = new StorageInfo();
            // Above API 18 the long getters are used; below, block counts are cast to long before
            // multiplying, since for example 2,000,000 blocks of 4096 bytes is 8,192,000,000,
            // beyond the int range.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                storageInfo.totalBytes = sf.getBlockCountLong() * sf.getBlockSizeLong();
                storageInfo.availableBytes = sf.getAvailableBlocksLong() * sf.getBlockSizeLong();
            } else {
                storageInfo.totalBytes = (long) sf.getBlockCount() * sf.getBlockSize();
                storageInfo.availableBytes = (long) sf.getAvailableBlocks() * sf.getBlockSize();
            }
            return storageInfo;
        } catch (Throwable ex) {
            return returnEmptyStorageInfo();
        }
    }

    /**
     * 返回一个空的Storage信息
     *
     * @return StorageInfo
     */
    private static StorageInfo returnEmptyStorageInfo() {
        StorageInfo storageInfo = new StorageInfo();
        storageInfo.totalBytes = 0;
        storageInfo.availableBytes = 0;
        return storageInfo;
    }

    public static class StorageInfo {

        /** 总的存储空间 */
        public long totalBytes;

        /** 可用存储空间 */
        public long availableBytes;

    }
}
