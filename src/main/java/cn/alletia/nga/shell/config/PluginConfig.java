/*
 * Shared names, suffixes and status codes for the plugin shell, including the relative modules and
 * lib paths and the folder names that the stable and updates links rotate over.
 */
package cn.alletia.nga.shell.config;

import java.io.File;

public class PluginConfig {
    public static final String ROOT_DIR_NAME = "adpsdk";
    public static final String MODULES_DIR_NAME = "modules";
    public static final String LIB_DIR_NAME = "lib";
    public static final String LOADER_PACKAGE = "cn.alletia.adpsdk.loader";

    public static final String APK_SUFFIX = ".apk";
    public static final String DEX_SUFFIX = ".dex";
    public static final String VERIFY_SUFFIX = ".verify";

    public static final String ODEX_DIR_NAME = "odex";

    /**
     * Status codes are grouped by hundreds: 1xx load, 2xx install, 3xx verify and 4xx error.
     */
    public static final int LOAD_PENDING = 100;
    public static final int LOAD_RUNNING = 101;
    public static final int LOAD_SKIPPED = 102;
    public static final int INSTALL_OK = 200;
    public static final int INSTALL_UPDATED = 201;
    public static final int INSTALL_LINKED = 202;
    public static final int INSTALL_VERIFIED = 203;
    public static final int VERIFY_PENDING = 300;
    public static final int VERIFY_OK = 301;
    public static final int VERIFY_FAILED = 302;
    public static final int ERROR_GENERIC = 400;
    public static final int ERROR_IO = 401;
    public static final int ERROR_SIGNATURE = 402;

    public static final String MODULES_PATH = ROOT_DIR_NAME
            + File.separator + MODULES_DIR_NAME;//根下的modules目录
    public static final String LIB_PATH = ROOT_DIR_NAME
            + File.separator + LIB_DIR_NAME;//根下的lib目录
    /**
     * The order sets the rotation: the updates link gets the folder after the one stable points
     * to, wrapping from the last back to the first.
     */
    public static final String[] UPDATE_FOLDER_NAMES = new String[]{//插件版本目录名称
            "update-1", "update-2", "update-3"
    };
    /**
     * Index 0 is the stable link and index 1 the updates link, and PluginDirManager relies on this
     * order.
     */
    public static final String[] LINK_NAMES = new String[]{//软符号链接目录名称
            "stable", "updates"
    };
}
