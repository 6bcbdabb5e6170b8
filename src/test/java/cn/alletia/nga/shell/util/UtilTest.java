/*
 * Covers VersionUtils comparison and version.ini checks, FilePath splitting of a scheme root from
 * a relative path, and the result codes of FileUtils.copyFile.
 */
package cn.alletia.nga.shell.util;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private static File write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /**
     * Writes ver=version into files/version.ini and asks whether that folder holds a valid
     * version; per the asserts, only three or four parts pass.
     */
    private static boolean hasValidVersion(String version) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        write(new File(context.getFilesDir(), "version.ini"), "ver=" + version + "\n");
        return VersionUtils.hasValidVersion(context, context.getFilesDir().getPath());
    }

    @Test
    public void versionsCompareNumerically() throws Exception {
        // Parts are expected to compare as numbers, so 10 beats 9, a missing part equals zero, and
        // 1.0.x sorts below 0.0.1.
        assertEquals(1, VersionUtils.compareVersions("1.10.0", "1.9.0"));
        assertEquals(0, VersionUtils.compareVersions("1.0", "1.0.0"));
        assertEquals(-1, VersionUtils.compareVersions("1.0.x", "0.0.1"));

        assertTrue(hasValidVersion("1.2.3"));
        assertTrue(hasValidVersion("1.2.3.4"));
        assertFalse(hasValidVersion("1.2"));
        assertFalse(hasValidVersion("1.2.3.4.5"));
    }

    @Test
    public void filePathKeepsSchemeApartAndFoldsSeparators() {
        FilePath path = new FilePath("assets://adpsdk//modules/");
        assertEquals("assets://", path.getRoot());
        assertEquals("/adpsdk/modules", path.getRelativePath());
        assertEquals("modules", path.getName());
        assertEquals("list", path.copy().append("/list").getName());
        // The parent of a bare root, with list appended, is expected to print as /list, without
        // the scheme.
        assertEquals("/list", new FilePath("assets://").getParent().append("list").toString());
    }

    @Test
    public void copyFileResults() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File source = write(new File(dir, "source"), "data");
        String target = new File(dir, "target").getPath();

        // copyFile is expected to give -1 for a missing source, 1 for a first copy and 2 when the
        // same copy is repeated with the target already there.
        assertEquals(-1, FileUtils.copyFile(new File(dir, "missing").getPath(), target, false));
        assertEquals(1, FileUtils.copyFile(source.getPath(), target, false));
        assertEquals(2, FileUtils.copyFile(source.getPath(), target, false));
    }
}
