/*
 * Covers plugin folders that rotate through the names in PluginConfig.UPDATE_FOLDER_NAMES, reached
 * through stable and updates symbolic links. Also covers plugin loading on a fresh app and the
 * .verify file check. Link targets are compared by folder name only.
 */
package cn.alletia.nga.shell.plugin;

import android.app.Application;

import cn.alletia.nga.shell.TestSdk;
import cn.alletia.nga.shell.config.PluginConfig;
import cn.alletia.nga.shell.stub.SdkServerStub;
import cn.alletia.nga.shell.verify.VerifyHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PluginLoaderTest {
    private static final List<String> FOLDERS = Arrays.asList(PluginConfig.UPDATE_FOLDER_NAMES);

    /**
     * Returns only the last element of the link's target, such as update-2, so it can be compared
     * with a folder name.
     */
    private static String linkTarget(String link) throws Exception {
        return Files.readSymbolicLink(new File(link).toPath()).toFile().getName();
    }

    @Test
    public void loadOnNewAppReleasesAssetsAndIsRefusedBySignatureCheck() throws Exception {
        SdkServerStub server = TestSdk.startServer();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Each await below polls for up to ten seconds, because the load is expected to report
            // its steps after invoke2 has returned null.
            assertNull(PluginLoader.getInstance().invoke2("init", app));

            assertNotNull(server.awaitLog(10000, "`action=load_plugin_start`"));
            String failure = server.awaitLog(10000, "`action=load_plugin_failure`");
            assertNotNull(failure);
            // The released loader APK is expected to be refused by the signature check with code
            // 203.
            assertTrue(failure.contains("`code=203`"));
            assertTrue(failure.contains("`msg=verify plugin signature fail`"));
            assertNotNull(server.awaitLog(10000, "`action=select_loader_apk_path_success`"));

            PluginDirManager dirs = new PluginDirManager(app);
            // Wherever stable points, updates must point at the next folder, wrapping by modulo;
            // with three folders, index 2 is followed by index 0.
            int stable = FOLDERS.indexOf(linkTarget(dirs.getStablePath()));
            assertTrue(stable >= 0);
            assertTrue(new File(dirs.getStablePath(), "cn.alletia.adpsdk.loader.apk").isFile());
            assertTrue(new File(dirs.getStablePath(), "version.ini").isFile());
            assertEquals(FOLDERS.get((stable + 1) % FOLDERS.size()), linkTarget(dirs.getUpdatePath()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void updatesLinkWrapsFromLastFolderToFirst() throws Exception {
        PluginDirManager dirs = new PluginDirManager(RuntimeEnvironment.getApplication());
        // Aiming stable at the last folder first checks the wrap case: ensureSoftLinks must keep
        // it and aim updates at update-1.
        File last = new File(dirs.getRootPath(), "update-3");
        assertTrue(last.mkdirs());
        Files.createSymbolicLink(new File(dirs.getStablePath()).toPath(), last.toPath());

        dirs.ensureSoftLinks();

        assertEquals("update-3", linkTarget(dirs.getStablePath()));
        assertEquals("update-1", linkTarget(dirs.getUpdatePath()));
    }

    @Test
    public void verifyFileDoesNotPassWhileApkSignatureIsRefused() throws Exception {
        PluginDirManager dirs = new PluginDirManager(RuntimeEnvironment.getApplication());
        dirs.ensureSoftLinks();
        // resetPlugin is expected to leave a .verify file in stable, yet checkVerifyFile fails
        // because the APK signature is refused, and it fails again once the file is deleted.
        dirs.resetPlugin();
        VerifyHelper helper = new VerifyHelper(dirs.getStablePath());
        assertTrue(new File(dirs.getStablePath(), ".verify").isFile());
        assertFalse(helper.checkVerifyFile(dirs.getContext()));

        assertTrue(new File(dirs.getStablePath(), ".verify").delete());
        assertFalse(helper.checkVerifyFile(dirs.getContext()));
    }
}
