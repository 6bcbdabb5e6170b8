/*
 * Turns event maps and crash stacks into backtick-delimited log lines and posts them as a JSON
 * array to the "sdk.shell.log" API. An event is dropped if its action is in the server-supplied
 * forbidden set or in the comma list stored in preferences. The reply, handled asynchronously, can
 * add to that forbidden set. init must run first, because it sets the app id and the preferences
 * context that the forbidden check reads.
 */
package cn.alletia.nga.shell.stat;

import android.content.Context;
import android.text.TextUtils;

import cn.alletia.nga.shell.http.HttpRequest;
import cn.alletia.nga.shell.http.HttpResponse;
import cn.alletia.nga.shell.http.RequestExecutor;
import cn.alletia.nga.shell.logging.ShellLogger;
import cn.alletia.nga.shell.api.ApiManager;
import cn.alletia.nga.shell.api.ApiResponse;
import cn.alletia.nga.shell.api.SdkConfig;
import cn.alletia.nga.shell.stat.config.Prefs;
import cn.alletia.nga.shell.stat.config.RsaConfigLoader;
import cn.alletia.nga.shell.device.AppInfo;
import cn.alletia.nga.shell.device.DeviceInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatReporterImpl implements StatReporter {
    private static final String FORBIDDEN_ACTIONS_KEY = "forbiddenActions";
    private static final int OK_CODE = 50000012;
    private static final String SHELL_LOG_CONFIG_KEY = "shellLogConfig";
    /**
     * Static, so actions learned from one instance's responses block events in every instance.
     * CopyOnWriteArraySet lets the response callback add entries while isForbidden iterates a
     * snapshot.
     */
    private static Set<String> forbiddenActionSet = new CopyOnWriteArraySet<>();
    private String appId;

    // Remembers the actions the server lists as no longer accepted.
    private void handleResponse(ApiResponse response) {
        // Entries are recorded only when the response is not a success, its state code equals
        // OK_CODE and it carries data. Any other reply leaves the set unchanged.
        if (!response.isSuccess() && response.getState() != null && response.getState().getCode() == OK_CODE && response.getData() != null) {
            JSONArray arr = response.getData().optJSONArray(FORBIDDEN_ACTIONS_KEY);
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    forbiddenActionSet.add(arr.optString(i));
                }
            }
        }
    }

    @Override
    public void reportCrash(String stack) {
        try {
            // Flattens the stack so it fits on one line: "a\r\nb,c" becomes "a<br>b'c", with
            // newlines turned into <br>, carriage returns dropped and commas turned into
            // apostrophes. A null stack is left as is and is written as content=null.
            if (!TextUtils.isEmpty(stack)) {
                stack = stack.replace("\n", "<br>").replace("\r", "").replace(",", "'");
            }
            StringBuilder sb = new StringBuilder();
            // Crash lines skip isForbidden, so they are sent even when catchCrash is in a
            // forbidden list.
            sb.append("ct=techStat").append("`").append("action").append("=").append("catchCrash");
            sb.append("`").append("content").append("=").append(stack);
            sb.append('`').append("ts").append("=").append(System.currentTimeMillis());
            sb.append("`");
            JSONArray array = new JSONArray();
            array.put(sb.toString());
            send(array);
        } catch (Exception e) {
            ShellLogger.errorThrowable(e);
        }
    }

    @Override
    public void report(Map<String, String> params) {
        try {
            // Null, empty or forbidden maps are ignored silently. Any exception, including one
            // from send, is logged rather than thrown.
            if (params != null) {
                if (!params.isEmpty()) {
                    if (!isForbidden(params)) {
                        StringBuilder logSb = new StringBuilder();
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            // Entries with null or empty values are skipped, so {action=open,
                            // page=""} yields "`action=open`". Key order follows the map's
                            // iteration order.
                            if (!TextUtils.isEmpty(entry.getValue())) {
                                logSb.append("`").append(entry.getKey()).append("=").append(entry.getValue());
                            }
                        }
                        logSb.append("`");
                        JSONArray array = new JSONArray();
                        array.put(logSb.toString());
                        send(array);
                    }
                }
            }
        } catch (Exception e) {
            ShellLogger.errorThrowable(e);
        }
    }

    @Override
    public void reportBatch(Collection<Map<String, String>> paramsArray) {
        if (paramsArray != null) {
            try {
                JSONArray array = new JSONArray();
                for (Map<String, String> params : paramsArray) {
                    if (params != null) {
                        if (!params.isEmpty()) {
                            if (!isForbidden(params)) {
                                StringBuilder logSb = new StringBuilder();
                                for (Map.Entry<String, String> entry : params.entrySet()) {
                                    if (!TextUtils.isEmpty(entry.getValue())) {
                                        logSb.append("`").append(entry.getKey()).append("=").append(entry.getValue());
                                    }
                                }
                                logSb.append("`");
                                array.put(logSb.toString());
                            }
                        }
                    }
                }
                // Nothing is posted when every map was null, empty or forbidden.
                if (array.length() > 0) {
                    send(array);
                }
            } catch (Exception e) {
                ShellLogger.errorThrowable(e);
            }
        }
    }

    /**
     * Wraps the lines as {"logs": [...], "appId": ...} and returns once the request is handed off.
     * The outcome arrives only through the listener, and errors passed to onError are dropped.
     */
    public void send(JSONArray logData) throws Exception {
        if (logData == null) {
            ShellLogger.error("Stat# send no data");
            return;
        }
        JSONObject body = new JSONObject();
        body.put("logs", logData);
        body.put("appId", this.appId);
        ApiManager.getInstance().requestAsync("sdk.shell.log", body, new RequestExecutor.ResponseListener() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response) {
                if (response instanceof ApiResponse) {
                    StatReporterImpl.this.handleResponse((ApiResponse) response);
                }
            }

            @Override
            public void onError(Exception error) {
            }
        });
    }

    private boolean isForbidden(Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return false;
        }
        // The action key may be absent; a null action matches neither list.
        String action = params.get("action");
        for (String forbiddenAction : forbiddenActionSet) {
            if (TextUtils.equals(action, forbiddenAction)) {
                return true;
            }
        }
        // Reads a comma list such as "open,close". Items are compared exactly, so " close" in
        // "open, close" would not block "close". Needs Prefs.init to have run; otherwise the read
        // throws and the caller logs the exception.
        String config = Prefs.getString(SHELL_LOG_CONFIG_KEY, "");
        if (TextUtils.isEmpty(config)) {
            return false;
        }
        for (String item : config.split(",")) {
            if (TextUtils.equals(action, item)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void init(Context context, String appId, boolean isDebug) {
        // Repeated calls with the same non-empty app id do nothing; a new id reruns the whole
        // setup.
        if (TextUtils.isEmpty(this.appId) || !TextUtils.equals(this.appId, appId)) {
            this.appId = appId;
            ApiManager.getInstance().setAppStatus(new AppInfo(appId, context));
            ApiManager.getInstance().setDeviceStatus(new DeviceInfo(context));
            // Prefs.init comes after applyLogConfig, so code reached from applyLogConfig cannot
            // rely on Prefs during the first init.
            applyLogConfig(context, isDebug);
            Prefs.init(context.getApplicationContext());
        }
    }

    private void applyLogConfig(Context context, boolean isDebug) {
        // The app's private files directory is tried first, and /sdcard/NGLog.conf only when that
        // fails to load.
        boolean isLocalConf = RsaConfigLoader.loadConfigFile(context.getFilesDir() + "/NGLog.conf");
        if (!isLocalConf) {
            isLocalConf = RsaConfigLoader.loadConfigFile("/sdcard/NGLog.conf");
        }
        if (isLocalConf) {
            HashMap<String, String> config = RsaConfigLoader.getConfig();
            // getConfig returns the loader's own map, so this put also changes what later
            // getConfig calls see. "c" is forced to TRACE whatever the file said.
            config.put("c", "TRACE");
            ShellLogger.loadConfig(config);
        } else if (isDebug) {
            Map<String, String> config2 = new HashMap<>();
            config2.put("c", "TRACE");
            ShellLogger.loadConfig(config2);
        }
        // Only when isDebug is set can logger config redirect the SDK: ServerHttpUrl replaces
        // BASE_URL when it starts with "http", and a non-empty sdkFlavor replaces FLAVOR_KEY.
        if (isDebug) {
            String host = ShellLogger.getConfig("ServerHttpUrl");
            if (!TextUtils.isEmpty(host) && host.startsWith("http")) {
                SdkConfig.BASE_URL = host;
            }
            String flavor = ShellLogger.getConfig("sdkFlavor");
            if (!TextUtils.isEmpty(flavor)) {
                SdkConfig.FLAVOR_KEY = flavor;
            }
        }
    }
}
