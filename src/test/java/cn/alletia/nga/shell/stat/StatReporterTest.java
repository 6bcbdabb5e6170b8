/*
 * Drives StatReporterImpl against a local server and reads back the log lines it receives, each a
 * run of backtick-separated key=value fields. Every action carries a short random id, so only this
 * test's events match. Also covers StatRecord merging and code parsing, and RsaConfigLoader
 * refusing a missing NGLog.conf or one not produced with the SDK key.
 */
package cn.alletia.nga.shell.stat;

import cn.alletia.nga.shell.TestSdk;
import cn.alletia.nga.shell.stat.config.Prefs;
import cn.alletia.nga.shell.stat.config.RsaConfigLoader;
import cn.alletia.nga.shell.stub.SdkServerStub;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StatReporterTest {
    private final String id = UUID.randomUUID().toString().substring(0, 8);
    private SdkServerStub server;

    /**
     * Tests that build no reporter leave server null, so there is nothing to stop.
     */
    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Starts a server that forbids the given actions, then inits a new reporter with a per-test
     * app id and debug off.
     */
    private StatReporterImpl reporter(String... forbiddenActions) throws Exception {
        server = TestSdk.startServer(forbiddenActions);
        StatReporterImpl reporter = new StatReporterImpl();
        reporter.init(RuntimeEnvironment.getApplication(), "app-" + id, false);
        return reporter;
    }

    /**
     * Pairs alternating keys and values into a map; an odd count would throw on the last index.
     */
    private static Map<String, String> event(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Counts matching log lines received so far, without waiting, so call it only after an await
     * has passed.
     */
    private int count(String part) {
        int n = 0;
        for (String log : server.getLogs()) {
            n += log.contains(part) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void eventsReachServerAsKeyValueLines() throws Exception {
        StatReporterImpl reporter = reporter();
        PluginStats.reportLoadStart();
        reporter.report(event("action", "single_" + id, "k", "v"));
        reporter.reportBatch(Arrays.asList(event("action", "first_" + id), event("action", "second_" + id)));
        // A newline in the crash text is expected to arrive as <br>, with the content field placed
        // before ts.
        reporter.reportCrash("line1\nline2");

        // Reporting the plugin load start is expected to produce a line tagged ct=techStat.
        assertNotNull(server.awaitLog(10000, "`ct=techStat`", "`action=load_plugin_start`"));
        assertNotNull(server.awaitLog(10000, "`action=single_" + id + "`", "`k=v`"));
        assertNotNull(server.awaitLog(10000, "`action=first_" + id + "`"));
        assertNotNull(server.awaitLog(10000, "`action=second_" + id + "`"));
        assertNotNull(server.awaitLog(10000, "ct=techStat`action=catchCrash`content=line1<br>line2`ts="));
    }

    @Test
    public void emptyMapsAndEmptyValuesAreLeftOut() throws Exception {
        StatReporterImpl reporter = reporter();
        Collection<Map<String, String>> batch = new ArrayList<>();
        batch.add(new HashMap<String, String>());
        // Both the empty map and the blank value should be dropped: the kept line has no blank
        // key, and its request carries exactly one log line.
        batch.add(event("action", "kept_" + id, "blank", ""));
        reporter.reportBatch(batch);

        String line = server.awaitLog(10000, "`action=kept_" + id + "`");
        assertNotNull(line);
        assertFalse(line.contains("blank"));
        for (SdkServerStub.Received request : server.getRequests()) {
            JSONArray logs = request.data.getJSONArray("logs");
            if (logs.toString().contains("kept_" + id)) {
                assertEquals(1, logs.length());
            }
        }
    }

    @Test
    public void forbiddenActionIsNotSentAgain() throws Exception {
        String forbidden = "forbidden_" + id;
        StatReporterImpl reporter = reporter(forbidden);
        reporter.report(event("action", forbidden));
        assertNotNull(server.awaitLog(10000, "`action=" + forbidden + "`"));
        // The pause lets the reporter take in the server's 50000012 answer, which lists this
        // action, before the action is reported again.
        Thread.sleep(1500); // the client handles the server's answer

        reporter.report(event("action", forbidden));
        reporter.report(event("action", "after_" + id));
        assertNotNull(server.awaitLog(10000, "`action=after_" + id + "`"));
        // Only the first report may reach the server; the repeat must be dropped, while the later
        // action still arrives.
        assertEquals(1, count("`action=" + forbidden + "`"));
    }

    @Test
    public void actionInShellLogConfigIsNotSent() throws Exception {
        StatReporterImpl reporter = reporter();
        // shellLogConfig holds a comma-separated list of actions to mute; this test's action is
        // the second entry.
        Prefs.putString("shellLogConfig", "other,muted_" + id);
        reporter.report(event("action", "muted_" + id));
        reporter.report(event("action", "after_" + id));
        // Removing the key keeps the mute from leaking into later tests.
        Prefs.remove("shellLogConfig");

        assertNotNull(server.awaitLog(10000, "`action=after_" + id + "`"));
        assertEquals(0, count("muted_" + id));
    }

    @Test
    public void recordKeepsChildParamsAndReadsBadCodeAsZero() {
        StatRecord<Boolean> child = new StatRecord<>(true);
        child.putString("cpu_abi", "x86");
        child.appendAction(EventType.LOAD_SO_LIB_SUCCESS);
        StatRecord<Object> record = new StatRecord<>(null);
        record.appendAction(EventType.CREATE_SOFT_LINK_SUCCESS);
        // merge is expected to copy the child's params and to append the child's actions after the
        // parent's.
        record.merge(child);

        assertEquals("x86", record.getParams().get("cpu_abi"));
        List<String> actions = new ArrayList<>();
        for (Map<String, String> params : record.collectParams()) {
            actions.add(params.get(TechStatEvent.KEY_ACTION));
        }
        assertEquals(Arrays.asList("create_soft_link_success", "load_so_success"), actions);

        // A code that is not a number, here abc, is read as 0 rather than throwing.
        record.putString(TechStatEvent.KEY_CODE, "abc");
        assertEquals(0, record.getCode());
    }

    @Test
    public void logConfigFailsWhenMissingOrNotSignedWithSdkKey() throws Exception {
        File conf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "NGLog.conf");
        // No file exists yet, so loading must fail.
        assertFalse(RsaConfigLoader.loadConfigFile(conf.getPath()));

        // An arbitrary Base64 line that wasn't produced with the SDK's key must also be refused.
        Files.write(conf.toPath(), "bm90IGVuY3J5cHRlZA==\n".getBytes("UTF-8"));
        assertFalse(RsaConfigLoader.loadConfigFile(conf.getPath()));
    }
}
