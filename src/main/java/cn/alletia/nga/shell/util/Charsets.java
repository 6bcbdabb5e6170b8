/*
 * Resolves a possibly null Charset to the platform default, for the encoding helpers in IoUtils.
 */
package cn.alletia.nga.shell.util;

import java.nio.charset.Charset;

/**
 * 字符集工具
 */
public class Charsets {

    /**
     * @return 给定的字符集，为 null 时返回默认字符集
     */
    public static Charset toCharset(final Charset charset) {
        return charset == null ? Charset.defaultCharset() : charset;
    }
}
