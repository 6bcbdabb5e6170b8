/*
 * Builds the client JSON object added to every request body, with platform and app identifiers at
 * the top level and device details under ex. Values come from the AppInfo and DeviceInfo passed
 * in, from VersionUtil and from android.os.Build. putOpt skips null values, so any field whose
 * source returns null is absent rather than sent as null.
 */
package cn.alletia.nga.shell.api;

import android.os.Build;

import cn.alletia.nga.shell.device.AppInfo;
import cn.alletia.nga.shell.device.DeviceInfo;
import cn.alletia.nga.shell.logging.ShellLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共参数构造工具
 */
class ClientParams
{
    private static final String EXTRA_KEY = "ex";

    /**
     * 获取平台公共参数 1.公共参数放到client内 2.附加参数放到ex内
     *
     * @param appStatus 应用状态信息
     *
     * @param deviceStatus 设备状态信息
     *
     * @return 平台公共参数，永远非空。 异常情况下返回已填入部分的json对象
     * @throws JSONException JSON 处理异常
     */
    static JSONObject buildClientParams(AppInfo appStatus, DeviceInfo deviceStatus) throws JSONException
    {
        JSONObject clientParam = new JSONObject();
        JSONObject extra = new JSONObject();

        // Any exception, such as from a null appStatus or deviceStatus, is logged and the partly
        // filled object is returned, so the declared JSONException never reaches callers. A null
        // deviceStatus fails on the first put and yields an empty object.
        try
        {
            clientParam.putOpt("did", deviceStatus.getChannel());
            clientParam.putOpt("shellVer", VersionUtil.getBuildVersionName());
            // getBuildVersionName can return null, in which case shellVer is simply left out.
            clientParam.putOpt("shellBaseVer", VersionUtil.getSdkVersion(appStatus.getContext()));
            clientParam.putOpt("sdkVer", "unknown");
            clientParam.putOpt("pkgName", appStatus.getPackageName());
            clientParam.putOpt("apiVer", "V2");
            clientParam.putOpt("caller", "android_sdk");
            clientParam.putOpt("os", appStatus.getOsType());
            clientParam.putOpt("sid", deviceStatus.getDeviceId());
            clientParam.putOpt("osVer", appStatus.getOsVersion());
            // The current time in milliseconds plus the value from getTimestamp, so it changes
            // every time the params are built.
            clientParam.putOpt("t", System.currentTimeMillis() + deviceStatus.getTimestamp());
            clientParam.putOpt("ch", "unknown");
            clientParam.putOpt("appId", appStatus.getAppId());
            clientParam.putOpt("cpVC", appStatus.getVersionCode()); //内部应用版本Code
            clientParam.putOpt("cpVN", appStatus.getCachedVersionName());


            // 以下为和设备相关的参数放入附加参数ex中
            extra.putOpt("res", deviceStatus.getScreenWidthPixels() + "*" + deviceStatus.getScreenHeightPixels());
            String ori = deviceStatus.getOrientation(); // "l" 时记为 1，否则记为 2
            extra.putOpt("orientation", "l".equals(ori) ? 1 : 2);
            extra.putOpt("ip", deviceStatus.getIpAddress());
            extra.putOpt("imei", deviceStatus.getImei());
            extra.putOpt("imsi", deviceStatus.getImsi());
            extra.putOpt("mac", deviceStatus.getMacAddress());
            // getNetworkClass() must be non-null; a null throws, and because ex is attached only
            // at the end, the whole ex block is then missing.
            extra.putOpt("network", deviceStatus.getNetworkClass().toString());
            extra.putOpt("model", Build.MODEL);
            extra.putOpt("brand", Build.MANUFACTURER);
            extra.putOpt("ppi", deviceStatus.getScreenInches());
            extra.putOpt("apiLevel", Build.VERSION.SDK_INT);
            extra.putOpt("build", 181228202150L);
            // Sent as the boolean returned by isTablet.
            extra.putOpt("deviceType", deviceStatus.isTablet());
            extra.putOpt("androidId", deviceStatus.getAndroidId());
            extra.putOpt("operator", deviceStatus.getNetworkOperator());
            extra.putOpt("ua", deviceStatus.getUserAgent());
            extra.putOpt("language", deviceStatus.getLanguage());
            extra.putOpt("country", deviceStatus.getCountry());
            clientParam.put(EXTRA_KEY, extra);
        }
        catch (Exception e)
        {
            ShellLogger.errorThrowable(e);
        }
        return clientParam;
    }

}
