/*
 * Derives a device id as the MD5 of the raw id string.
 */
package cn.alletia.nga.shell.util;

/**
 * 设备标识工具
 */
public class IdHelper {

    /**
     * @return 由原始标识（AndroidId）生成的设备Id
     */
    public static String hash(String id) {
        return Md5Utils.md5(id);
    }
}
