/*
 * Contract for a statistics reporter: it is set up once with an app id, then sends single events,
 * batches or crash stacks.
 */
package cn.alletia.nga.shell.stat;

import android.content.Context;

import java.util.Collection;
import java.util.Map;

public interface StatReporter {
    void init(Context context, String appId, boolean isDebug);

    void report(Map<String, String> params);

    void reportBatch(Collection<Map<String, String>> paramsArray);

    void reportCrash(String stack);
}
