/*
 * Singleton that reads symbolic links through java.nio.file and builds a StatRecord for
 * native-library setup without loading any library.
 */
package cn.alletia.nga.shell.natives;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.alletia.nga.shell.stat.EventType;
import cn.alletia.nga.shell.stat.StatRecord;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 软链接工具。
 * SDK 原先通过自带的 so 库完成软链接操作，该 so 库无法获得；
 * 现在软链接由 java.nio.file 完成（见 FileUtils），因此 loadSo 无需加载任何库，
 * 只记录 CPU 指令集的判断步骤和加载成功。
 */
public class SoftLinkHelper {
    private static final SoftLinkHelper INSTANCE = new SoftLinkHelper();

    public static SoftLinkHelper getInstance() {
        return INSTANCE;
    }

    /**
     * @return 软链接指向的路径，path 不是软链接时返回空串
     */
    public String readLink(String path) {
        try {
            return Files.readSymbolicLink(Paths.get(path)).toString();
        } catch (Exception e) {
            // Any failure gives an empty string rather than an exception, including a path that is
            // not a link or does not exist.
            return "";
        }
    }

    public StatRecord<Boolean> loadSo(Context context) {
        StatRecord<Boolean> record = new StatRecord<>(true);
        record.setStartTime(System.currentTimeMillis());
        String abi = Build.CPU_ABI;
        if (TextUtils.isEmpty(abi)) {
            record.appendAction(EventType.GET_CPU_ABI_FAILURE);
        } else {
            record.putString("cpu_abi", abi);
            record.appendAction(EventType.GET_CPU_ABI_SUCCESS);
        }
        // Success is appended whatever the ABI outcome, so the record always ends with
        // LOAD_SO_LIB_SUCCESS after exactly one ABI action.
        record.appendAction(EventType.LOAD_SO_LIB_SUCCESS);
        return record;
    }
}
