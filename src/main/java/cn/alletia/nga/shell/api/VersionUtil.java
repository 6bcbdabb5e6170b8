/*
 * Supplies two version strings for the client params, each cached in a static field after the
 * first lookup. The SDK version comes from a properties file in the app's assets and falls back to
 * "unknown". The shell version is read by reflection from a BuildConfig VERSION_NAME field.
 */
package cn.alletia.nga.shell.api;

import android.content.Context;
import android.text.TextUtils;

import cn.alletia.nga.shell.logging.ShellLogger;
import cn.alletia.nga.shell.util.IoUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * 版本信息工具
 */
public class VersionUtil
{
	// sdk 的版本名称
	private static String cachedSdkVersion = null;
	private static String cachedBuildVersion = null;
	
	/**
	 * 获取当前 sdk 版本号
	 *
	 * @return sdk 版本号
	 */
	public static String getSdkVersion(Context context)
	{
		if (!TextUtils.isEmpty(cachedSdkVersion))
			return cachedSdkVersion;

		// With the "/" separator used on Android, this is adpsdk/config/adp_sdk.dat inside the
		// assets.
		String configFilePath = String.format("adpsdk%sconfig%sadp_sdk.dat", File.separator, File.separator);
		InputStream is = null;

		try
		{
			is = context.getAssets().open(configFilePath);
			Properties properties = new Properties();
			properties.load(is);

			if (properties.size() > 0)
			{
				cachedSdkVersion = properties.getProperty("version");
				// Only the version key is used; CR and LF are removed and the result trimmed, so a
				// value "1.2.0 " becomes "1.2.0".
				if (!TextUtils.isEmpty(cachedSdkVersion))
					cachedSdkVersion = cachedSdkVersion.replace("\n", "").replace("\r", "").trim();
			}
		}
		catch (Exception ex)
		{
			ShellLogger.errorThrowable(ex);
		}
		finally
		{
            IoUtils.closeQuietly(is);
		}

		// The fallback is cached too, so a missing or unreadable file, or a null context, is never
		// retried.
		if (TextUtils.isEmpty(cachedSdkVersion))
			cachedSdkVersion = "unknown";

		return cachedSdkVersion;
	}

	/**
	 * 通过反射读取 BuildConfig.VERSION_NAME 获取 shell 版本名
	 *
	 * @return (String)
	 */
	public static final String getBuildVersionName()
	{
	    if (!TextUtils.isEmpty(cachedBuildVersion))
	        return cachedBuildVersion;

        Class buildConfigClazz = null;
        try
        {
            // Tries the shell package's BuildConfig first, then cn.alletia.nga.BuildConfig. If
            // neither exists the result is null and nothing is cached, so the lookup repeats on
            // the next call.
            buildConfigClazz = Class.forName("cn.alletia.nga.shell.BuildConfig");
        }
        catch (ClassNotFoundException e)
        {
            try
            {
                buildConfigClazz = Class.forName("cn.alletia.nga.BuildConfig");
            }
            catch (ClassNotFoundException e1)
            {
            }
        }

        if (buildConfigClazz!=null)
        {
            try
            {
                Field field = buildConfigClazz.getDeclaredField("VERSION_NAME");
                field.setAccessible(true);
                // get(null) reads VERSION_NAME as a static field; any failure is logged and leaves
                // the result null.
                cachedBuildVersion = (String)field.get(null);
            }
            catch (Throwable e)
            {
                ShellLogger.errorThrowable(e);
            }
        }

        return cachedBuildVersion;
	}
}
