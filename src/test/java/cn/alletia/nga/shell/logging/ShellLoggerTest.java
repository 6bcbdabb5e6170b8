/*
 * Calls ShellLogger.loadConfig twice. A key equal to the logging package name sets the level, so
 * WARN turns debug off. A key that only starts with the requested name, loggerTestKey.suffix, is
 * still found by getConfig.
 */
package cn.alletia.nga.shell.logging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ShellLoggerTest {

    @Test
    public void configKeyPrefixSetsLevelAndFindsValue() {
        ShellLogger.loadConfig(Collections.singletonMap("cn.alletia.nga.shell.logging", "WARN"));
        assertEquals("WARN", ShellLogger.getLevelName());
        assertFalse(ShellLogger.isDebugEnabled());

        ShellLogger.loadConfig(Collections.singletonMap("loggerTestKey.suffix", "value"));
        assertEquals("value", ShellLogger.getConfig("loggerTestKey"));
    }
}
