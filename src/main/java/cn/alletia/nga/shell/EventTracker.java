/*
 * Forwards technical-stat calls to one StatReporterImpl owned by a single eagerly built instance:
 * init passes the context, app id and debug flag straight through, and track hands a whole batch
 * of event maps to reportBatch.
 */
package cn.alletia.nga.shell;

import android.content.Context;

import cn.alletia.nga.shell.stat.StatReporter;
import cn.alletia.nga.shell.stat.StatReporterImpl;

import java.util.Collection;
import java.util.Map;

/**
 * 技术统计入口，持有唯一的 StatReporter；应用启动时调用一次 init
 */
public class EventTracker {
    private static final EventTracker INSTANCE = new EventTracker();

    private final StatReporter reporter = new StatReporterImpl();

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, boolean isDebug) {
        reporter.init(context, appId, isDebug);
    }

    public void track(Collection<Map<String, String>> events) {
        reporter.reportBatch(events);
    }
}
