/*
 * Runs the SDK end to end under Robolectric against a local stub server. It first points SdkConfig
 * at the stub's URL and loads the stub's public key. It then starts tracking and asks the plugin
 * loader to init, and waits for the stub to log the plugin load start and failure. Last, it sends
 * one log batch synchronously and prints the data, client info and response the stub saw.
 */
package cn.alletia.nga.shell;

import android.app.Application;

import cn.alletia.nga.shell.api.ApiManager;
import cn.alletia.nga.shell.api.SdkConfig;
import cn.alletia.nga.shell.crypto.RsaKeyHolder;
import cn.alletia.nga.shell.http.HttpResponse;
import cn.alletia.nga.shell.plugin.PluginLoader;
import cn.alletia.nga.shell.stub.SdkServerStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: an app that uses the SDK, against the stand-in server on this machine.
 * Run it with: mvn -q test -Dtest=ShellExample
 */
@RunWith(RobolectricTestRunner.class)
public class ShellExample {

    @Test
    public void run() throws Exception {
        SdkServerStub server = new SdkServerStub();
        // Both the address and the key are set here, before any SDK call below, so that those
        // calls go to the stub.
        SdkConfig.BASE_URL = server.getUrl();
        RsaKeyHolder.getInstance().loadPublicKey(server.getKeyInfo());
        Application app = RuntimeEnvironment.getApplication();

        EventTracker.getInstance().init(app, "example-app", true);
        Object result = PluginLoader.getInstance().invoke2("init", app);
        System.out.println("invoke2 returned " + result + "; the plugin loads in the background");
        // The plugin loads in the background, so the test blocks with a 10000 timeout until the
        // stub has recorded each action in turn.
        server.awaitLog(10000, "action=load_plugin_start");
        server.awaitLog(10000, "action=load_plugin_failure");
        for (String log : server.getLogs()) {
            System.out.println("server received log: " + log);
        }

        // The logs array holds one backtick-delimited entry with a ct and an action field.
        JSONObject params = new JSONObject().put("logs", new JSONArray().put("`ct=example`action=hello`"));
        HttpResponse response = ApiManager.getInstance().requestSync("sdk.shell.log", params);
        // The request just sent by requestSync is the last one in the stub's list.
        SdkServerStub.Received last = server.getRequests().get(server.getRequests().size() - 1);
        System.out.println("server received data: " + last.data);
        System.out.println("server received client: " + last.client);
        System.out.println("response: " + response);
        server.stop();
    }
}
