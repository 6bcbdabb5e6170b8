package cn.alletia.nga.shell;

import cn.alletia.nga.shell.api.SdkConfig;
import cn.alletia.nga.shell.crypto.RsaKeyHolder;
import cn.alletia.nga.shell.stub.SdkServerStub;

import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/** Starts the stand-in server and points the SDK, as the app does, at it with a fresh app id. */
public class TestSdk {

    /**
     * URL and key are set before init. A random appId makes init run again even if an earlier test
     * already initialized.
     */
    public static SdkServerStub startServer(String... forbiddenActions) throws Exception {
        SdkServerStub server = new SdkServerStub(forbiddenActions);
        SdkConfig.BASE_URL = server.getUrl();
        RsaKeyHolder.getInstance().loadPublicKey(server.getKeyInfo());
        EventTracker.getInstance().init(RuntimeEnvironment.getApplication(), UUID.randomUUID().toString(), true);
        return server;
    }
}
