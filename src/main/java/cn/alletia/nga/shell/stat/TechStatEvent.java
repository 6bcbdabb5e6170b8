/*
 * Builds one report event as a collection of string maps: the event's own params map plus any
 * child maps, all tagged with the tech-stat category. Callers fill params through the put methods,
 * attach child maps with addStatMaps, and then call build. build adds storage info and returns the
 * collection for tracking.
 */
package cn.alletia.nga.shell.stat;

import android.text.TextUtils;
import android.util.Log;

import cn.alletia.nga.shell.logging.ShellLogger;
import cn.alletia.nga.shell.util.StorageUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class TechStatEvent {

    public static final String KEY_CODE = "code";
    public static final String KEY_MSG = "msg";
    public static final String KEY_CATEGORY = "ct";
    public static final String KEY_ACTION = "action";
    public static final String KEY_COST_TIME = "costTime";
    public static final String KEY_EXCEPTION = "exception";

    public static final String KEY_PLUGIN_VER = "pluginVer";
    public static final String KEY_DOWNLOAD_TIME = "downloadTime";
    public static final String KEY_SD_AVAILABLE = "sd_available";
    public static final String KEY_SDCARD_FREE = "sdcard_free";
    public static final String KEY_SDCARD_TOTAL = "sdcard_total";
    public static final String KEY_FILE_SIZE = "file_size";

    public static final String KEY_TECH_STAT = "techStat";

    /**
     * Result codes: 1xx in progress, 2xx success variants and 3xx failure.
     */
    public static final int RESULT_PENDING = 100;
    public static final int RESULT_PROCESSING = 101;

    public static final int RESULT_SUCCESS = 200;
    public static final int RESULT_SUCCESS_CACHED = 201;
    public static final int RESULT_SUCCESS_UPDATED = 202;

    public static final int RESULT_FAILED = 300;

    private final EventType type;
    private final Map<String, String> params;
    /**
     * Held in a HashSet, so maps with equal contents are kept once.
     */
    private final Collection<Map<String, String>> statMaps;

    /**
     * The params map itself goes into statMaps, so values put after construction still appear in
     * the output of build.
     */
    public TechStatEvent(EventType type) {
        this.statMaps = new HashSet<>();
        this.params = new HashMap<>();
        this.type = type;
        this.params.put(KEY_CATEGORY, KEY_TECH_STAT);
        this.params.put(KEY_ACTION, this.type.getAction());
        this.statMaps.add(params);
    }

    public EventType getType() {
        return type;
    }

    // technical stat
    public void putInt(String key, int value) {
        params.put(key, String.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        params.put(key, String.valueOf(value));
    }

    public void putLong(String key, long value) {
        params.put(key, String.valueOf(value));
    }

    public void putString(String key, String value) {
        params.put(key, value);
    }

    public void putObject(String key, Object obj) {
        if (obj != null) {
            params.put(key, String.valueOf(obj));
        }
    }

    /**
     * msgFormat follows String.format; for example, ("load %s", "ok") stores msg "load ok".
     */
    public void putCodeAndMessage(int code, String msgFormat, Object... args) {
        params.put(KEY_CODE, String.valueOf(code));
        params.put(KEY_MSG, String.format(msgFormat, args));
    }

    public void putCostTime(long costTime) {
        params.put(KEY_COST_TIME, String.valueOf(costTime));
    }

    /**
     * Flattens the stack trace as in StatRecord: newlines become <br>, carriage returns are
     * removed and commas become apostrophes.
     */
    public void putException(Throwable throwable) {
        String content = Log.getStackTraceString(throwable);
        if (!TextUtils.isEmpty(content)) {
            content = content.replace("\n", "<br>")
                    .replace("\r", "")
                    .replace(",", "'");
        }
        params.put(KEY_EXCEPTION, content);
    }

    /**
     * Null is ignored. Keys in statMap overwrite existing params, including ct and action.
     */
    public void putAllParams(Map<String, String> statMap) {
        if (statMap != null) {
            params.putAll(statMap);
        }
    }

    /**
     * Tags each caller-owned map in place with the tech-stat category before adding it, so the
     * caller's maps are changed too.
     */
    public void addStatMaps(Collection<Map<String, String>> statMapList) {
        if (statMapList != null) {
            for (Map<String, String> map : statMapList) {
                map.put(KEY_CATEGORY, KEY_TECH_STAT);
            }
            statMaps.addAll(statMapList);
        }

    }

    /**
     * Each call refreshes the storage keys in params and returns the live collection, not a copy.
     */
    public Collection<Map<String, String>> build() {
        addDeviceInfo();
        return statMaps;
    }

    /**
     * Records whether external storage is mounted, plus its free and total bytes. Any failure is
     * logged and leaves in place the keys set so far.
     */
    private void addDeviceInfo() {
        try {
            params.put(KEY_SD_AVAILABLE, String.valueOf(StorageUtils.isExternalStorageMounted()));
            StorageUtils.StorageInfo storageInfo = StorageUtils.getStorageInfo();
            params.put(KEY_SDCARD_FREE, String.valueOf(storageInfo.availableBytes));
            params.put(KEY_SDCARD_TOTAL, String.valueOf(storageInfo.totalBytes));
        } catch (Throwable ignore) {
            ShellLogger.errorThrowable(ignore);
        }
    }
}
