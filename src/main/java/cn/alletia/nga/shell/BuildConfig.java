package cn.alletia.nga.shell;

/**
 * 由 Android 构建生成的 BuildConfig 在此手写；VersionUtil 通过反射读取 VERSION_NAME
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "1.0.0";
}
