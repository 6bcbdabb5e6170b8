/*
 * Reads a module's version from the "ver" key of a version.ini under a directory, either from
 * assets or from the file system, and compares dotted numeric versions part by part. Validation
 * and comparison are independent: hasValidVersion checks the file copy against a
 * three-or-four-part pattern, while compareVersions accepts any string of digits and dots.
 */
package cn.alletia.nga.shell.util;

import android.content.Context;

import cn.alletia.nga.shell.logging.ShellLogger;
import cn.alletia.nga.shell.plugin.AssetCopier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 组件版本读取与比较工具
 */
public final class VersionUtils {

	/** 版本文件名 */
	private final static String VERSION_FILE_NAME = "version.ini";

	/** 版本文件中的版本键 */
	private final static String VERSION_KEY = "ver";

	/**
	 * @param context
	 * @param assetPath
	 * @return 文件中的版本是否合法
	 */
	public static final boolean hasValidVersion(final Context context, final String assetPath) {
		return isValidVersion(getFileVersion(context, assetPath));
	}

	/**
	 * 从assets中获取组件的版本信息
	 *
	 * @param context
	 * @param assetPath
	 * @return
	 */
	public static String getAssetVersion(Context context, String assetPath) {
		return readVersion(context, assetPath, true);
	}

	/**
	 * 从文件中获取组件的版本信息
	 *
	 * @param context
	 * @param assetPath
	 * @return
	 */
	public static String getFileVersion(Context context, String assetPath) {
		return readVersion(context, assetPath, false);
	}

	/**
	 * @param context
	 * @param moduleDirectory
	 * @param isDefault 为true时从assets读取，否则从文件读取
	 * @return
	 */
	private static String readVersion(Context context, String moduleDirectory, boolean isDefault) {
		// The file path goes through getRelativePath, so a scheme root in moduleDirectory is
		// dropped and the path starts with a separator.
		FilePath filePath = new FilePath(moduleDirectory).append(VERSION_FILE_NAME);
		String version = "";
		Properties ini = new Properties();
		InputStream input = null;
		try {
			if (isDefault) {
				input = AssetCopier.openAsset(context, filePath);
			}
			else {
				input = new FileInputStream(filePath.getRelativePath());
			}

			ini.load(input);
			// Yields null when the file loads but has no "ver" key, while a read failure leaves
			// "".
			version = ini.getProperty(VERSION_KEY);
		} catch (IOException e) {
			ShellLogger.warn("getVersion: %s", "version.ini not found, path: " + filePath);
		} finally {
			IoUtils.closeQuietly(input);
		}
		return version;
	}

	/**
	 *
	 * @param assetVersion
	 * @param patchVersion
	 * @return assetVersion 是否不低于 patchVersion
	 */
	public static final boolean isVersionAtLeast(final String assetVersion, final String patchVersion)  {
		return compareVersions(assetVersion, patchVersion) >= 0;
	}

	/**
	 * 获取补丁版本
	 *
	 * @param context
	 * @param assetDirectory
	 * @param patchDirectory
	 * @return
	 */
	public static final String getPatchVersion(Context context, String assetDirectory, String patchDirectory) {
		// Always read from the file system, not assets, under assetDirectory joined with
		// patchDirectory.
		return getFileVersion(context, assetDirectory + File.separator + patchDirectory);
	}

	/**
	 * 检查版本号是否符合要求
	 *
	 * @param version 版本号
	 * @return 合法返回true，不合法返回false
	 */
	private static final boolean isValidVersion(String version) {
		boolean ret = false;

		if (version != null) {
			//正则表达式，格式为"1.1.1"至"1.1.1.1"
			String pattern = "\\d+(\\.\\d+){2,3}";
			ret = Pattern.matches(pattern, version);
		}

		return ret;
	}

	/**
	 * 大于0，v1较新；
	 * 等于0，相等；
	 * 小于0，v2较新。
	 *
	 * @param v1 版本号
	 * @param v2 版本号
	 *
	 * @return 整数
	 */
	public static int compareVersions(String v1, String v2) {
		if (v1 == null) {
			v1 = "";
		}

		if (v2 == null) {
			v2 = "";
		}

		//去掉所有的.以便判断是否为数字
		String tempV1 = v1.replaceAll("\\.", "");
		String tempV2 = v2.replaceAll("\\.", "");

		// 非法版本按空字符串处理，合法字符串大于非法字符串
		if(!isDigitsOnly(tempV1)) {
			v1 = "";
		}

		if(!isDigitsOnly(tempV2)) {
			v2 = "";
		}

		// Two invalid or missing versions compare equal here.
		if (v1.equals(v2)) {
			return 0;
		}

		if (v1.length() == 0) {
			return -1;
		}

		if (v2.length() == 0) {
			return 1;
		}

		String v1Array[] = v1.split("\\.");
		String v2Array[] = v2.split("\\.");

		// The shared leading parts are compared numerically, so "1.2.3" against "1.2.10" stops at
		// 3 - 10 and returns -1.
		int minLen = Math.min(v1Array.length, v2Array.length);
		int diff = 0;
		int index = 0;

		// 版本比较，v1Array[index] - v2Array[index] > 0, v1较新
		for (; index < minLen
				&& (diff = Integer.parseInt(v1Array[index])
				- Integer.parseInt(v2Array[index])) == 0; index++) {
		}

		if (diff != 0) {
			return diff > 0 ? 1 : -1;
		}

		// 数组长度的比较
		for (; index < v1Array.length; index++) {
			if (Integer.parseInt(v1Array[index]) > 0) {
				return 1;
			}
		}

		for (; index < v2Array.length; index++) {
			if (Integer.parseInt(v2Array[index]) > 0) {
				return -1;
			}
		}

		return 0;
	}

	/**
	 * 判断是否为一串数字
	 *
	 * @param str 数字字符串
	 *
	 * @return 数字串返回true，非数字串返回false
	 */
	public static boolean isDigitsOnly(String str) {
		// The * also matches an empty string, so an empty version passes here and is ranked by the
		// length checks instead.
		Pattern p = Pattern.compile("[0-9]*");
		Matcher m = p.matcher(str);
		return m.matches();
	}

}
