/*
 * Collects hardware, telephony, display, network and locale details for the current device from a
 * Context, and returns each as a string, number, map or NetworkType. Many getters compute their
 * value on first call and keep it in a field, recomputing while that field is still empty or
 * non-positive. Failures are turned into a logged error plus an empty or default value. The user
 * agent is requested in the constructor through fetchUserAgent, which may deliver it later on the
 * main thread, so getUserAgent can still find it empty and tries again. Telephony identifiers are
 * read only when the matching runtime permission is granted.
 */
package cn.alletia.nga.shell.device;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.alletia.nga.shell.logging.ShellLogger;
import cn.alletia.nga.shell.util.IdHelper;

import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 当前佩带的设备基本信息
 */
public class DeviceInfo {

    /**
     * Source of resources, system services and settings for the instance getters; the static MAC
     * helpers take their own Context.
     */
    private Context context;

    /**
     * 时间戳
     */
    private long timestamp;

    /**
     * 由AndroidId生成的设备Id
     */
    private String hashedDeviceId;

    /**
     * 手机AndroidId
     */
    private String androidId;

    /**
     * IMEI
     */
    private String imei;

    /**
     * IMSI
     */
    private String imsi;

    /**
     * 屏幕宽度，单位dp
     */
    private int widthDp = 0;

    /**
     * 屏幕高度，单位dp
     */
    private int heightDp = 0;

    /**
     * 单位像素密度
     */
    private int densityDpi = 0;

    /**
     * 屏幕宽度，单位pixel
     */
    private int widthPixels = 0;

    /**
     * 屏幕高度，单位pixel
     */
    private int heightPixels = 0;

    /**
     * 屏幕显示方向
     */
    private String orientation;

    /**
     * 网络运营商
     */
    private String networkOperator = "";

    /**
     * userAgent
     */
    private String userAgent;

    /**
     * 屏幕尺寸
     */
    private double screenInches = 0;

    /**
     * @param context
     */
    public DeviceInfo(Context context) {
        // Must be assigned before initUserAgent, because fetchUserAgent reads it.
        this.context = context;
        // Starts the user agent lookup eagerly; on API 17+ it completes here, while older versions
        // may complete later on the main thread.
        initUserAgent();
    }

    private void initUserAgent() {
        try {
            // The callback writes the field directly, so a result posted to the main thread lands
            // whenever that runnable runs; catching Throwable keeps a failure here from aborting
            // construction.
            fetchUserAgent(context, new UserAgentCallback() {
                @Override
                public void onUserAgent(String ua) {
                    userAgent = ua;
                }
            });
        } catch (Throwable e) {
            ShellLogger.errorThrowable(e);
        }
    }

    /**
     * 获取屏幕尺寸
     */
    public double getScreenInches() {
        // Zero means not yet computed; the tolerance compare avoids testing a double for exact
        // equality. A diagonal that really computed to 0 would be recomputed on every call.
        if (Math.abs(screenInches - 0.0) < 0.00001) {
            Point screenResolution = new Point();
            DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
            screenResolution.x = dm.widthPixels;
            screenResolution.y = dm.heightPixels;
            // Divides pixels by physical dots per inch to get each side in inches, then takes the
            // diagonal by Pythagoras; e.g. 1080×1920 px at 420 dpi gives 2.571 and 4.571 inches,
            // squares 6.61 and 20.90, and a diagonal of about 5.24.
            double x = Math.pow(screenResolution.x / dm.xdpi, 2);
            double y = Math.pow(screenResolution.y / dm.ydpi, 2);
            screenInches = Math.sqrt(x + y);
        }
        return screenInches;
    }

    /**
     * 获取userAgent
     */
    public String getUserAgent() {

        // Retries only while empty; on API 17+ the static lookup answers synchronously, while
        // older versions go through fetchUserAgent again and may return before its callback fires.
        if (TextUtils.isEmpty(userAgent)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                userAgent = WebUserAgent.getDefaultUserAgent(context);
            else
                fetchUserAgent(context, new UserAgentCallback() {
                    @Override
                    public void onUserAgent(String ua) {
                        userAgent = ua;
                    }
                });
        }
        return userAgent;
    }

    private void fetchUserAgent(final Context context, final UserAgentCallback callback) {
        // Without a callback there is nowhere to deliver the result.
        if (callback == null) {
            return;
        }
        String ua = null;
        // API 17 (JELLY_BEAN_MR1) is the first level with WebSettings.getDefaultUserAgent; earlier
        // versions leave ua null and take the reflective path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            ua = WebUserAgent.getDefaultUserAgent(context);
        if (!TextUtils.isEmpty(ua)) {
            callback.onUserAgent(WebUserAgent.getDefaultUserAgent(context));
        } else {
            try {
                // Builds a WebSettings through its non-public (Context, WebView) constructor so
                // that no WebView has to be created; the constructor is made accessible only for
                // this call and reset in finally.
                Constructor<WebSettings> c = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
                c.setAccessible(true);
                try {
                    WebSettings settings = c.newInstance(context, null);
                    callback.onUserAgent(settings.getUserAgentString());
                } finally {
                    c.setAccessible(false);
                }
            } catch (Exception e) {
                // If reflection fails, the fallback creates a real WebView, which is done on the
                // main looper, so the callback runs later; if that also fails, the callback
                // receives null.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onUserAgent(new WebView(context).getSettings().getUserAgentString());
                        } catch (Exception e2) {
                            ShellLogger.errorThrowable(e2);
                            callback.onUserAgent(null);
                        }
                    }
                });
            }
        }
    }

    /**
     * 获取手机设备的imei
     *
     * @return
     */
    public String getImei() {
        // Queried only while the cached value is empty; without READ_PHONE_STATE or a
        // TelephonyManager the field stays unset.
        if (TextUtils.isEmpty(imei)) {
            try {
                if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager tm = (TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE));
                    if (tm != null) {
                        // API 26 (O) added getImei; older versions use getDeviceId.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            imei = tm.getImei();
                        } else {
                            imei = tm.getDeviceId();
                        }
                        if (!TextUtils.isEmpty(imei)) {
                            // Lower-cased with the default locale here, while getImsi uses
                            // Locale.US.
                            imei = imei.toLowerCase();
                        }
                    }
                }
            } catch (Exception e) {
                ShellLogger.errorThrowable(e);
            }
        }

        // Turns null into "" so callers never get null; the empty result also makes the next call
        // try again.
        imei = imei == null ? "" : imei;

        return imei;
    }

    /**
     * 获取IMSI
     */
    public String getImsi() {
        // Same permission-gated, retry-while-empty pattern as getImei, applied to the subscriber
        // id.
        if (TextUtils.isEmpty(imsi)) {
            try {
                if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager tm = (TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE));
                    if (tm != null) {
                        imsi = tm.getSubscriberId();
                        if (!TextUtils.isEmpty(imsi)) {
                            imsi = imsi.toLowerCase(Locale.US);
                        }
                    }
                }
            } catch (Exception e) {
                ShellLogger.errorThrowable(e);
            }
        }

        imsi = imsi == null ? "" : imsi;

        return imsi;
    }

    /**
     * 获取手机设备当前的sdk版本
     *
     * @return android版本
     */
    public int getSdkVersion() {
        try {
            return Build.VERSION.SDK_INT;
        } catch (Exception e) {
            return Build.VERSION_CODES.CUPCAKE;
        }
    }

    /**
     * 获取手机AndroidId
     *
     * @return
     */
    public String getAndroidId() {
        try {
            // Not cached: each call re-reads the setting and overwrites androidId; on an
            // exception, the previously stored value is returned.
            String id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(id)) {
                // Retries the same key in the System settings table when the Secure table gives
                // nothing.
                id = Settings.System.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
            androidId = id;
        } catch (Exception e) {
            ShellLogger.errorThrowable(e);
        }
        return androidId;
    }

    /**
     * 获取由AndroidId生成的设备Id，AndroidId为空时使用固定值emulator生成，出现异常时返回空串
     *
     * @return 手机id
     */
    public String getDeviceId() {

        try {
            // Hashed once and reused; an empty Android ID hashes the fixed string "emulator"
            // instead.
            if (TextUtils.isEmpty(hashedDeviceId)) {
                String did = getAndroidId();
                if (TextUtils.isEmpty(did)) {
                    hashedDeviceId = IdHelper.hash("emulator");
                } else {
                    hashedDeviceId = IdHelper.hash(did);
                }
            }
            return hashedDeviceId;
        } catch (Exception e) {
            // Returns "" if logging itself throws; otherwise execution falls through to the final
            // "" after logging.
            try {
                ShellLogger.errorThrowable(e);
            } catch (Exception e1) {
                return "";
            }
        }
        return "";
    }

    /**
     * 获取本机屏幕宽度，单位dp
     */
    public int getScreenWidthDp() {
        // A non-positive value means not yet computed.
        if (widthDp <= 0) {
            DisplayMetrics dm;
            dm = context.getResources().getDisplayMetrics();
            // On SDK versions above CUPCAKE the pixel count goes through scaleByDensity; on
            // CUPCAKE itself the raw pixel count is kept.
            if (getSdkVersion() > Build.VERSION_CODES.CUPCAKE) {
                widthDp = scaleByDensity(dm.density, dm.widthPixels);
            } else {
                widthDp = dm.widthPixels;
            }
        }
        return widthDp;
    }

    /**
     * 获取本机屏幕高度，单位dp
     */
    public int getScreenHeightDp() {
        if (heightDp <= 0) {
            DisplayMetrics dm;
            dm = context.getResources().getDisplayMetrics();
            if (getSdkVersion() > Build.VERSION_CODES.CUPCAKE) {
                heightDp = scaleByDensity(dm.density, dm.heightPixels);
            } else {
                heightDp = dm.heightPixels;
            }
        }
        return heightDp;
    }

    /**
     * 获取本机屏幕宽度，单位pixel
     */
    public int getScreenWidthPixels() {
        if (widthPixels <= 0) {
            DisplayMetrics dm;
            dm = context.getResources().getDisplayMetrics();

            // Also fills densityDpi as a side effect, although the returned value is the raw pixel
            // width.
            densityDpi = getDensityDpi();
            widthPixels = dm.widthPixels;
        }
        return widthPixels;
    }

    /**
     * 获取本机屏幕高度，单位pixel
     */
    public int getScreenHeightPixels() {
        if (heightPixels <= 0) {
            DisplayMetrics dm;
            dm = context.getResources().getDisplayMetrics();

            densityDpi = getDensityDpi();
            heightPixels = dm.heightPixels;
        }
        return heightPixels;
    }

    /**
     * 获取屏幕的密度(DPI)
     *
     * @return
     */
    private int getDensityDpi() {
        // Falls back to DENSITY_LOW on CUPCAKE, where densityDpi is unavailable, per the comment
        // below.
        if (densityDpi <= 0) {
            DisplayMetrics dm;
            dm = context.getResources().getDisplayMetrics();

            // densityDpi参数在Android 1.6(SDK 4)以后才有
            int sdkVersion = getSdkVersion();
            if (sdkVersion > Build.VERSION_CODES.CUPCAKE) {
                densityDpi = dm.densityDpi;
            } else {
                densityDpi = DisplayMetrics.DENSITY_LOW;
            }
        }
        return densityDpi;
    }

    /**
     * 获取屏幕方向
     */
    public String getOrientation() {
        try {
            // Stores "l" for landscape and "p" for portrait; any other orientation returns the
            // value stored by an earlier call, or null if there is none.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientation = "l";
            } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                orientation = "p";
            }
            return orientation;
        } catch (Exception e) {
            ShellLogger.errorThrowable(e);
            return "";
        }
    }

    /**
     * 获取服务供应商（运营商）
     */
    public String getNetworkOperator() {
        try {
            // Cached once non-empty; the value is TelephonyManager's numeric operator string, and
            // null becomes "" below.
            if (TextUtils.isEmpty(networkOperator)) {
                TelephonyManager tm = (TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE));
                if (tm != null) {
                    networkOperator = tm.getNetworkOperator();
                }
            }
        } catch (Exception e) {
            ShellLogger.errorThrowable(e);
        }
        networkOperator = networkOperator == null ? "" : networkOperator;
        return networkOperator;
    }


    /**
     * 获取网络类型
     *
     * @return 返回TelephonyManager的网络类型编号
     */
    public String getNetworkType() {
        try {
            TelephonyManager tm = (TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE));
            if (tm != null) {
                // The integer network type code from TelephonyManager, turned into a string; ""
                // when the service is missing or throws.
                return tm.getNetworkType() + "";
            }
        } catch (Exception e) {
            ShellLogger.errorThrowable(e);
        }
        return "";
    }


    /**
     * Short codes used by getIpAddress: "ed" for mobile, "wi" for Wi-Fi, "unknown" for other
     * types, and "" when there is no active network or the lookup throws.
     */
    private String getActiveNetworkType() {
        NetworkInfo info;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            info = cm.getActiveNetworkInfo();
        } catch (Exception e) {
            return "";
        }
        if (info == null) {
            return "";
        }
        String netType = "unknown";
        switch (info.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                netType = "ed";
                break;
            case ConnectivityManager.TYPE_WIFI:
                netType = "wi";
                break;
        }
        return netType;
    }

    /**
     * 像素根据密度变为dpi
     *
     * @param density     屏幕密度
     * @param dimenPixels 原尺寸，单位pixel
     * @return 转换后的尺寸，单位dpi
     */
    private int scaleByDensity(float density, int dimenPixels) {
        // application的flag中如果有FLAG_SUPPORTS_SCREEN_DENSITIES
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_SUPPORTS_SCREEN_DENSITIES) != 0) {
            // The cast truncates, so 1080 px at density 2.625 gives 411.43, returned as 411; apps
            // without FLAG_SUPPORTS_SCREEN_DENSITIES get the pixels back unchanged.
            return (int) (dimenPixels / density);
        }

        return dimenPixels;
    }

    /**
     * 获取CellInfo
     *
     * @return
     */
    public Map<String, String> getCellInfo() {
        String operator = getNetworkOperator();
        Map<String, String> cellIdMap = new HashMap<String, String>(2);
        // No operator, including the literal text "null", yields an empty map with no lac or
        // cellid keys.
        if (TextUtils.isEmpty(operator) || "null".equalsIgnoreCase(operator)) {
            return cellIdMap;
        }
        int lac = 0;
        int cellid = 0;

        try {
            // Either location permission is enough; without one, the map still gets "0" for both
            // keys.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE));
                if (tm != null) {
                    CellLocation cellLocation = tm.getCellLocation();
                    if (cellLocation instanceof GsmCellLocation) {
                        // GSM cells give location area code and cell id; CDMA cells put network id
                        // and base station id into the same keys.
                        lac = ((GsmCellLocation) cellLocation).getLac();
                        cellid = ((GsmCellLocation) cellLocation).getCid();
                    } else if (cellLocation instanceof CdmaCellLocation) {
                        lac = ((CdmaCellLocation) cellLocation).getNetworkId();
                        cellid = ((CdmaCellLocation) cellLocation).getBaseStationId();
                    }
                }
            }

            cellIdMap.put("lac", "" + lac);
            cellIdMap.put("cellid", "" + cellid);

        } catch (Throwable ignored) {
            // After a failure the map may be empty or only partly filled.
            ShellLogger.errorThrowable(ignored);
        }

        return cellIdMap;
    }

    /**
     * Gets the type of network we're connected to.
     *
     * @return The network type.
     */
    public NetworkType getNetworkClass() {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null) {
            return NetworkType.UNKNOWN;
        }

        NetworkInfo info = conMgr.getActiveNetworkInfo();
        // A missing or disconnected network is reported as UNKNOWN rather than as a radio class.
        if (info == null || !info.isConnected()) {
            return NetworkType.UNKNOWN;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.WIFI;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            String subTypeName = info.getSubtypeName();
            int subType = info.getSubtype();

            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_GPRS: //2G
                case TelephonyManager.NETWORK_TYPE_EDGE: //2G
                case TelephonyManager.NETWORK_TYPE_1xRTT: //2G
                case TelephonyManager.NETWORK_TYPE_CDMA: //2G
                case TelephonyManager.NETWORK_TYPE_IDEN: //2G
                    return NetworkType.NET_2G;
                case TelephonyManager.NETWORK_TYPE_EVDO_0: //3G
                case TelephonyManager.NETWORK_TYPE_EVDO_A: //3G
                case TelephonyManager.NETWORK_TYPE_UMTS: //3G
                case TelephonyManager.NETWORK_TYPE_HSDPA: //3G
                case TelephonyManager.NETWORK_TYPE_HSPA: //3G
                case TelephonyManager.NETWORK_TYPE_HSUPA: //3G
                case TelephonyManager.NETWORK_TYPE_EVDO_B: //3G
                case TelephonyManager.NETWORK_TYPE_EHRPD: //3G
                case TelephonyManager.NETWORK_TYPE_HSPAP: //3G
                    return NetworkType.NET_3G;
                case TelephonyManager.NETWORK_TYPE_LTE: //4G
                    return NetworkType.NET_4G;
                // Unlisted subtypes fall back to matching the subtype name; only these three 3G
                // names are recognised, and anything else ends at UNKNOWN after the switch.
                default:
                    if (TextUtils.isEmpty(subTypeName)) {
                        return NetworkType.UNKNOWN;
                    }
                    subTypeName = subTypeName.toUpperCase();
                    if ("TD-SCDMA".equals(subTypeName) || "WCDMA".equals(subTypeName) || "CDMA2000".equals(subTypeName)) {
                        return NetworkType.NET_3G;
                    }
            }
        }
        return NetworkType.UNKNOWN;
    }

    /**
     * 获取当前网络环境下的ip地址
     */
    public String getIpAddress() {
        String activeNetType = getActiveNetworkType();
        String address = "";
        // On Wi-Fi the address comes from WifiInfo as an int and is formatted as dotted IPv4.
        if ("wi".equals(activeNetType)) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            address = Formatter.formatIpAddress(wifiInfo.getIpAddress());
        } else {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        boolean flag = !inetAddress.isLoopbackAddress() && (address.isEmpty() || address.contains(":"));
                        if (flag) {
                            address = inetAddress.getHostAddress();
                            // Strips the IPv6 zone suffix, so "fe80::1%wlan0" becomes "fe80::1".
                            if (address.contains("%")) {//get rid of %wlan0
                                address = address.substring(0, address.indexOf("%"));
                            }
                        }
                    }
                }
            } catch (SocketException ex) {
                ShellLogger.errorThrowable(ex);
                // A socket error discards any partial result.
                address = "";
            }
        }
        return address;
    }

    public String getMacAddress() {
        String ret;
        try {
            // Wraps the static helper so that failures give "" and are logged.
            ret = getWifiMacAddress(context);
        } catch (Exception ex) {
            ret = "";
            ShellLogger.errorThrowable(ex);
        }
        return ret;
    }

    public static String getWifiMacAddress(Context context) {
        try {
            // From API 23 (M) the address is read from the network interfaces instead of from
            // WifiManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//android 6.0
                return getMacAddressFromInterfaces(context);
            } else {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
                    return wifiManager.getConnectionInfo().getMacAddress();
                } else {
                    return "";
                }
            }
        } catch (Exception ex) {
            ShellLogger.errorThrowable(ex);
        }
        return "";
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static String getMacAddressFromInterfaces(Context context) {
        // wlan0 is tried first, and eth0 only if wlan0 gives an empty result.
        String macAddr = getMacByInterface("wlan0");
        if (TextUtils.isEmpty(macAddr)) {
            macAddr = getMacByInterface("eth0");
        }
        return macAddr;
    }

    private static String getMacByInterface(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // An empty name matches the first interface; the first match decides the result,
                // so a matching interface with no hardware address returns "" without checking the
                // others.
                if (TextUtils.isEmpty(interfaceName) || intf.getName().equalsIgnoreCase(interfaceName)) {
                    byte[] bs = intf.getHardwareAddress();
                    if (bs == null) {
                        return "";
                    }
                    StringBuilder res1 = new StringBuilder();
                    for (byte b : bs) {
                        // Masks each byte to 0–255 so negative bytes format correctly, and pads
                        // values below 16 with a leading zero; e.g. bytes 0x0A and 0xFF become
                        // "0a:ff" once the trailing colon is removed.
                        int value = b & 0xFF;
                        // pad single hex digits with a leading zero
                        if (value / 16 == 0)
                            res1.append(0);
                        res1.append(Integer.toHexString(value)).append(":");
                    }
                    // Removes the trailing colon; an empty address array gives "".
                    if (res1.length() > 0)
                        res1.deleteCharAt(res1.length() - 1);
                    return res1.toString();
                }
            }
        } catch (Exception ex) {
            ShellLogger.errorThrowable(ex);
        }
        return "";
    }

    /**
     * 获取时间戳
     */
    public long getTimestamp() {
        // Set only through setTimestamp; 0 until then.
        return timestamp;
    }

    /**
     * 设置时间戳
     *
     * @param td 时间戳
     */
    public void setTimestamp(long td) {
        this.timestamp = td;
    }

    public String getChannel() {
        String res = "";
        try {
            // Any exception from the lookup yields "".
            res = UtdidHelper.getUtdid(context);
        } catch (Exception ignored) {
        }
        return res;
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static class WebUserAgent {

        /**
         * Wraps the API 17 static lookup so a thrown exception becomes a logged null.
         */
        static String getDefaultUserAgent(Context context) {
            String ua = null;
            try {
                ua = WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
                ShellLogger.errorThrowable(e);
            }
            return ua;
        }
    }

    /**
     * 是否是平板设备
     *
     * @return 1/0
     */
    public int isTablet() {
        try {
            // The size bits of screenLayout at LARGE or above count as a tablet.
            boolean isTablet = (context.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK)
                    >= Configuration.SCREENLAYOUT_SIZE_LARGE;
            return isTablet ? 1 : 0;
        } catch (Exception e) {
            ShellLogger.errorThrowable(e);
        }
        return 0;
    }

    /**
     * 获取语言
     */
    public String getLanguage() {
        String language = "";
        try {
            Locale locale = getLocale();
            if (locale != null) {
                language = locale.getLanguage();
            }
        } catch (Throwable e) {
            ShellLogger.errorThrowable(e);
        }
        return language;
    }


    private Locale getLocale() {
        Locale locale = null;
        try {
            // From API 24 (N) the first entry of the configuration's locale list is used, and
            // earlier versions read the single locale field; Locale.getDefault covers a null, so
            // null is returned only after an exception.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = context.getResources().getConfiguration().locale;
            }
            if (locale == null) {
                locale = Locale.getDefault();
            }
        } catch (Throwable e) {
            ShellLogger.errorThrowable(e);
        }
        return locale;
    }

    /*
     * 获取国家/地区
     */
    public String getCountry() {
        String country = "";
        try {
            Locale locale = getLocale();
            if (locale != null) {
                country = locale.getCountry();
            }
        } catch (Throwable e) {
            ShellLogger.errorThrowable(e);
        }
        return country;
    }

    /**
     * Receives the user agent, possibly null, either before fetchUserAgent returns or later on the
     * main thread.
     */
    public interface UserAgentCallback {
        void onUserAgent(String ua);
    }
}
