/*
 * Wraps an appId and an Android Context, and reads facts about the host app and the device from
 * the PackageManager and the http.agent system property. Most lookups go through getPackageName,
 * so a failure there gives an empty name, and the later lookups then fall back to null. Errors are
 * logged or swallowed rather than thrown, so callers get null, an empty string or a default.
 * Version code and version name are cached together by loadVersionInfo the first time either
 * caching getter finds its field empty. getUserApps turns every non-system installed package into
 * one delimited string.
 */
package cn.alletia.nga.shell.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.alletia.nga.shell.logging.ShellLogger;

import java.util.List;

/**
 * Application Info 封装
 */
public class AppInfo {

    private Context context;

    private String appId;

    public AppInfo(String appId, Context context) {
        this.appId = appId;
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * 获取包名
     *
     * @return
     */
    public String getPackageName() {
        // Starts as "" so a failing lookup returns an empty string; getVersionName and
        // getFirstInstallTime test for that before querying the PackageManager.
        String packageName = "";
        try {
            packageName = context.getPackageName();
        } catch (Exception e) {
            ShellLogger.errorThrowable(e);
        }
        return packageName;
    }

    /**
     * 获取app名称
     *
     * @return
     */
    public String getAppName() {
        // Both stay null when the package lookup throws NameNotFoundException, and the ternary
        // below then returns null without touching packageManager.
        ApplicationInfo applicationInfo = null;
        PackageManager packageManager = null;
        try {
            packageManager = context.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {

        }
        return applicationInfo != null ? (String) packageManager.getApplicationLabel(applicationInfo) : null;
    }

    /**
     * 获取版本号
     *
     * @return
     */
    public String getVersionName() {
        String versionName = null;
        String packageName = getPackageName();
        if (!TextUtils.isEmpty(packageName)) {
            try {
                versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            } catch (Exception e) {
                //ignore
            }
        }
        return versionName;
    }

    /**
     * 获取非系统应用
     *
     * @return
     */
    public String getUserApps() {
        StringBuilder apps = new StringBuilder();
        // Lists every installed package, system ones included; the system filter is applied inside
        // the loop.
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        AppEntry appEntry;

        for (PackageInfo packageInfo : packageInfos) {
            // An entry is built for each package, but only non-system ones are appended.
            appEntry = new AppEntry();
            appEntry.label = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
            appEntry.packageName = packageInfo.packageName;
            appEntry.versionCode = String.valueOf(packageInfo.versionCode);
            appEntry.versionName = packageInfo.versionName;
            appEntry.firstInstallTime = String.valueOf(packageInfo.firstInstallTime);
            // A clear FLAG_SYSTEM bit keeps the package; each kept entry is written as
            // label_package_versionCode_versionName_firstInstallTime followed by "|".
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {//非系统应用
                apps.append(appEntry.label).append("_").append(appEntry.packageName).append("_")
                        .append(appEntry.versionCode).append("_").append(appEntry.versionName).append("_")
                        .append(appEntry.firstInstallTime).append("|");
            }
        }
        // Drops the trailing "|"; e.g. "A_a.b_3_1.0_100|B_c.d_7_2.1_200|" becomes
        // "A_a.b_3_1.0_100|B_c.d_7_2.1_200". Returns null when no non-system package was found.
        return apps.length() > 0 ? apps.toString().substring(0, apps.length() - 1) : null;
    }

    /**
     * 获取设备操作系统类型
     *
     * @return
     */
    public String getOsType() {
        // The default is returned when the user agent lacks the key, or when reading it throws,
        // for example when http.agent is unset and ua is null.
        String tag = "Android";
        try {
            String ua = System.getProperty("http.agent");
            String yunOSKey = "YunOS";
            if (ua.contains(yunOSKey)) {
                tag = yunOSKey;
            }
        } catch (Exception e) {
            ShellLogger.errorThrowable(e);
        }
        return tag;
    }

    /**
     * 获取设备os版本号
     *
     * @return
     */
    public String getOsVersion() {
        String osVersion = "";
        try {
            String ua = System.getProperty("http.agent");
            String yunOSKey = "YunOS";
            if (ua.contains(yunOSKey)) {
                int yunOSIndex = ua.indexOf(yunOSKey);
                // Skips the five-letter key plus one separator character and keeps the next three
                // characters, so a user agent containing "YunOS/3.0.1" yields "3.0". A user agent
                // too short for that range throws, which is caught and leaves "".
                osVersion = ua.substring(yunOSIndex + 6, yunOSIndex + 9);
            } else {
                osVersion = android.os.Build.VERSION.RELEASE;
            }
        } catch (Exception e) {
            ShellLogger.errorThrowable(e);
        }
        return osVersion;
    }

    /**
     * 获取app的安装时间
     *
     * @return
     */
    public String getFirstInstallTime() {
        // Stays null when the package name is empty or the lookup fails; otherwise it becomes the
        // install time in milliseconds as a decimal string.
        String firstInstallTime = null;
        String packageName = getPackageName();
        if (!TextUtils.isEmpty(packageName)) {
            try {
                firstInstallTime = String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime);
            } catch (Exception e) {
                //ignore
            }
        }
        return firstInstallTime;
    }

    /**
     * Holds one package's fields as strings while getUserApps formats it; as a non-static inner
     * class it is tied to an AppInfo instance.
     */
    public class AppEntry {
        public String label = "";
        public String packageName = "";
        public String versionCode = "";
        public String versionName = "";
        public String firstInstallTime = "";
    }

    /**
     * Filled together by loadVersionInfo; while either one is null, every call to its getter
     * retries the lookup.
     */
    private String cachedVersionCode;
    private String cachedVersionName;

    private void loadVersionInfo() {
        try {
            String packageName = getPackageName();
            // Reads the package info once for each field; if the second read throws, the code
            // stays cached while the name stays null.
            cachedVersionCode = String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
            cachedVersionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Throwable ignored) {
        }
    }


    /**
     * 获取versionCode
     */
    public String getVersionCode() {
        String result;
        // A cache hit skips the PackageManager; a null or empty value triggers a reload, whose
        // result may again be null.
        if (!TextUtils.isEmpty(cachedVersionCode)) {
            result = cachedVersionCode;
        } else {
            loadVersionInfo();
            result = cachedVersionCode;
        }
        return result;
    }

    /**
     * 获取version name
     */
    public String getCachedVersionName() {
        String result;
        // Same lazy pattern as getVersionCode; because both share loadVersionInfo, one load fills
        // both caches.
        if (!TextUtils.isEmpty(cachedVersionName)) {
            result = cachedVersionName;
        } else {
            loadVersionInfo();
            result = cachedVersionName;
        }
        return result;
    }


}
