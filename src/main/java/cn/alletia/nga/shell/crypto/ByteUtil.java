/*
 * Wraps Android Base64: encoding emits a single line with no breaks (NO_WRAP), while decoding uses
 * the DEFAULT flags.
 */
package cn.alletia.nga.shell.crypto;

import android.util.Base64;

/**
 * Base64 编解码
 */
public class ByteUtil {

    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decodeBase64(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
