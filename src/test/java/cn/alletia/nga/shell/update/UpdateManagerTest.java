/*
 * Tests UpdateManager on a plugin root laid out by PluginDirManager: three update folders, stable
 * and updates links, and an update.ini naming the stable, updates and patch folders. A successful
 * update moves both links one folder on, verifies the new stable folder and deletes the old one.
 * Failures report UP_VERIFY_FAIL or put stable back, and rollback and patch refusal clear the
 * folders they touch.
 */
package cn.alletia.nga.shell.update;

import android.content.Context;

import cn.alletia.nga.shell.plugin.PluginDirManager;
import cn.alletia.nga.shell.stat.PluginError;
import cn.alletia.nga.shell.verify.VerifyHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private Context context;
    private String root;
    private File ini;

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Reads the link called name under root and returns only its target's folder name.
     */
    private String linkTarget(String name) throws Exception {
        return Files.readSymbolicLink(new File(root, name).toPath()).toFile().getName();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        PluginDirManager dirs = new PluginDirManager(context);
        dirs.ensureSoftLinks(); // update-1..3, stable -> update-1, updates -> update-2
        root = dirs.getRootPath();
        ini = new File(root, "update.ini");
        // The ini mirrors the links just created and names update-3 as the patch folder.
        write(ini, "stable=update-1\nupdates=update-2\npatch=update-3\n");
    }

    @Test
    public void applyUpdateMovesLinksToNextFolders() throws Exception {
        // A loader APK in the updates folder is all applyUpdate needs here; null means success.
        write(new File(root, "update-2/cn.alletia.adpsdk.loader.apk"), "apk");

        assertNull(new UpdateManager(root).applyUpdate("1.0.1"));

        assertEquals("update-2", linkTarget("stable"));
        assertEquals("update-3", linkTarget("updates"));
        assertTrue(new File(root, "stable/.verify").isFile());
        assertFalse(new File(root, "update-1").exists());
        assertFalse(ini.exists());
    }

    @Test
    public void applyUpdateFailsWhenStableTargetIsMissing() throws Exception {
        // update-2 is empty, so delete succeeds and leaves the updates link dangling; the new
        // stable target then can't be verified.
        assertTrue(new File(root, "update-2").delete());

        assertEquals(PluginError.UP_VERIFY_FAIL, new UpdateManager(root).applyUpdate("1.0.1"));
        assertFalse(ini.exists());
    }

    @Test
    public void applyUpdateRestoresStableLinkWhenVerifyFileFails() throws Exception {
        // A directory where the .verify file should be written makes the write fail, and stable
        // must point back at update-1.
        assertTrue(new File(root, "update-2/.verify").mkdirs());

        assertEquals(PluginError.UP_VERIFY_FAIL, new UpdateManager(root).applyUpdate("1.0.1"));
        assertEquals("update-1", linkTarget("stable"));
    }

    @Test
    public void applyUpdateReadsIniAgainAfterAFailedRead() throws Exception {
        // The same manager first fails on a missing ini; applyUpdate must read the rewritten file
        // again rather than keep that failure.
        UpdateManager manager = new UpdateManager(root);
        assertTrue(ini.delete());
        assertFalse(manager.loadIniFile());
        write(ini, "stable=update-1\nupdates=update-2\npatch=update-3\n");
        write(new File(root, "update-2/cn.alletia.adpsdk.loader.apk"), "apk");

        assertNull(manager.applyUpdate("1.0.1"));
    }

    @Test
    public void forcedRollbackCleansUpdatesUnderRoot() throws Exception {
        File stale = new File(root, "update-2/stale.apk");
        write(stale, "apk");

        // A forced rollback is expected to empty the updates folder, removing the stale file,
        // while stable stays on update-1.
        assertTrue(new UpdateManager(root).rollback());
        assertFalse(stale.exists());
        assertEquals("update-1", linkTarget("stable"));
    }

    @Test
    public void applyPatchRefusesMissingIniAndUnverifiedPatch() throws Exception {
        File patch = new File(root, "update-3");
        write(new File(patch, "cn.alletia.adpsdk.loader.apk"), "apk");
        write(new File(patch, "version.ini"), "ver=9.0.0\n");
        VerifyHelper helper = new VerifyHelper(patch.getPath());
        assertTrue(helper.writeVerifyFile(helper.getApkCode())); // only the APK's signature fails

        // The refused APK signature makes the patch fail, and the patch folder and the ini are
        // deleted; the second call then fails because no ini is left.
        assertFalse(new UpdateManager(root).applyPatch(context));
        assertFalse(patch.exists());
        assertFalse(ini.exists());

        assertFalse(new UpdateManager(root).applyPatch(context));
    }
}
