/*
 * Process-wide static logger over android.util.Log with one numeric threshold. A message at level
 * L is written only when L is at or above currentLevel. That threshold starts at 255, so nothing
 * is written until setLevel, setLevelByName or loadConfig lowers it. Formatting happens only after
 * that check, and each line is prefixed with the calling class, method and line number read from
 * the stack. loadConfig also stores string settings in a cache that getConfig reads by exact key
 * or key prefix. Only that cache is guarded by a lock.
 */
package cn.alletia.nga.shell.logging;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class ShellLogger {
    /**
     * Levels grow with severity; a higher threshold lets fewer messages pass isLoggable.
     */
    private static final int LEVEL_ALL = 0;
    private static final int LEVEL_TRACE = 1;
    private static final int LEVEL_DEBUG = 2;
    private static final int LEVEL_INFO = 4;
    private static final int LEVEL_WARN = 8;
    private static final int LEVEL_ERROR = 16;
    private static final int LEVEL_FATAL = 32;
    /**
     * Above every message level, so it silences all output.
     */
    private static final int LEVEL_NONE = 255;
    private static final String LABEL_TRACE = "TRACE";
    private static final String LABEL_DEBUG = "DEBUG";
    private static final String LABEL_INFO = "INFO";
    private static final String LABEL_WARN = "WARN";
    private static final String LABEL_ERROR = "ERROR";
    private static final String LABEL_FATAL = "FATAL";
    private static final String LABEL_NO_LOG = "NO_LOG";
    /**
     * Written by loadConfig and read by getConfig, both times under its own monitor.
     */
    private static final Map<String, String> configCache = new HashMap<String, String>();
    private static int currentLevel = LEVEL_NONE;
    private static String tag = "ShellLogger";

    /**
     * Return whether or not debug logging is enabled.
     *
     * @return true if the log level is LEVEL_DEBUG or lower, false otherwise.
     */
    public static boolean isDebugEnabled() {
        // True for the ALL, TRACE and DEBUG thresholds, e.g. 2 <= 2; INFO and above give false.
        return currentLevel <= LEVEL_DEBUG;
    }

    public static void setTag(String logTag) {
        tag = logTag;
    }

    public static String getLevelName() {
        return levelName(currentLevel);
    }

    public static void setLevelByName(String newLog) {
        // An unrecognized name leaves the level unchanged, but the new-level line is still written
        // to Log.d.
        currentLevel = parseLevel(newLog);
        Log.d(tag, "new log level = " + newLog);
    }

    public static void setLevel(int newLevel) {
        currentLevel = newLevel;
        // Any int is accepted as a threshold, even one between the named levels, though levelName
        // then shows it as an empty string.
        Log.d(tag, "new log level = " + levelName(newLevel));
    }

    private static String levelName(int level) {
        String ret = "";
        // ALL and TRACE both read as TRACE, and a value with no label gives an empty string.
        if (level == LEVEL_ALL) {
            ret = LABEL_TRACE;
        } else if (level == LEVEL_TRACE) {
            ret = LABEL_TRACE;
        } else if (level == LEVEL_DEBUG) {
            ret = LABEL_DEBUG;
        } else if (level == LEVEL_INFO) {
            ret = LABEL_INFO;
        } else if (level == LEVEL_WARN) {
            ret = LABEL_WARN;
        } else if (level == LEVEL_ERROR) {
            ret = LABEL_ERROR;
        } else if (level == LEVEL_FATAL) {
            ret = LABEL_FATAL;
        } else if (level == LEVEL_NONE) {
            ret = LABEL_NO_LOG;
        }

        return ret;
    }

    private static int parseLevel(String newLog) {
        // Starts from the current level, so a null or unknown name changes nothing, and so does
        // "ALL"; e.g. "WARN" gives 8.
        int ret = currentLevel;

        if (LABEL_TRACE.equals(newLog)) {
            ret = LEVEL_TRACE;
        } else if (LABEL_DEBUG.equals(newLog)) {
            ret = LEVEL_DEBUG;
        } else if (LABEL_INFO.equals(newLog)) {
            ret = LEVEL_INFO;
        } else if (LABEL_WARN.equals(newLog)) {
            ret = LEVEL_WARN;
        } else if (LABEL_ERROR.equals(newLog)) {
            ret = LEVEL_ERROR;
        } else if (LABEL_FATAL.equals(newLog)) {
            ret = LEVEL_FATAL;
        } else if (LABEL_NO_LOG.equals(newLog)) {
            ret = LEVEL_NONE;
        }

        return ret;
    }

    public static String getConfig(String key) {
        synchronized (configCache) {
            String value = configCache.get(key);
            // When the exact value is missing or empty, falls back to the first cached key that
            // starts with the given key. If several keys match, HashMap order decides which one
            // wins.
            if (TextUtils.isEmpty(value)) {
                for(Map.Entry<String, String> entry : configCache.entrySet()) {
                    if (entry.getKey().startsWith(key)) {
                        value = entry.getValue();
                        break;
                    }
                }
            }
            return value;
        }
    }

    public static boolean loadConfig(Map<String, String> configMap) {
        // Returns false only for a null or empty map, and true even when every entry is skipped.
        boolean bReload = true;
        String shellLoggerClazzName = ShellLogger.class.getName();

        if (configMap == null || configMap.isEmpty()) {
            bReload = false;
        } else {
            for(Map.Entry<String, String> entry : configMap.entrySet()) {
                // Key and value are trimmed, and a pair left empty is ignored entirely.
                String key = entry.getKey().trim();
                String value = entry.getValue().trim();
                if (!(TextUtils.isEmpty(key) || TextUtils.isEmpty(value))) {
                    // A key that is a prefix of this class's full name, such as its package, also
                    // sets the log level from its value.
                    if (shellLoggerClazzName.startsWith(key)) {
                        ShellLogger.setLevelByName(value);
                    }

                    synchronized (configCache) {
                        configCache.put(key, value);
                    }
                }
            }
        }

        return bReload;
    }

    private static boolean isLoggable(int level) {
        // E.g. with threshold WARN (8), error (16) passes and debug (2) does not.
        return level >= currentLevel;
    }

    /**
     * Send a {@link #LEVEL_DEBUG} log message.
     *
     * @param message
     *          message format
     * @param arguments
     *          message arguments
     */
    public static void debug(String message, Object... arguments) {
        boolean isLog = isLoggable(LEVEL_DEBUG);

        if (isLog) {
            // Formatting only after the level check means a disabled call never pays for
            // String.format or the stack walk.
            String arg = formatMessage(message, arguments);
            Log.d(tag, String.format("%s %s", callerTag(), arg));
        }
    }

    /**
     * Send a {@link #LEVEL_INFO} log message.
     *
     * @param message
     *          message format
     * @param arguments
     *          message arguments
     */
    public static void info(String message, Object... arguments) {
        boolean isLog = isLoggable(LEVEL_INFO);

        if (isLog) {
            String arg = formatMessage(message, arguments);
            Log.i(tag, String.format("%s %s", callerTag(), arg));
        }
    }

    /**
     * Send a {@link #LEVEL_WARN} log message.
     *
     * @param message
     *          message format
     * @param arguments
     *          message arguments
     */
    public static void warn(
            String message
            , Object... arguments) {
        boolean isLog = isLoggable(LEVEL_WARN);

        if (isLog) {
            String arg = formatMessage(message, arguments);
            Log.w(tag, String.format("%s %s", callerTag(), arg));
        }
    }

    /**
     * Send a {@link #LEVEL_WARN} log message.
     *
     * @param t
     *          Throwable object
     */
    public static void warnThrowable(Throwable t) {
        boolean bThrowable = isLoggable(LEVEL_WARN);

        if (bThrowable) {
            Log.w(tag, String.format("%s Throwable:\n%s", callerTag(), Log.getStackTraceString(t)));
        }
    }

    /**
     * Send a warning log message with a throwable. It is logged only when
     * the current level is {@link #LEVEL_ERROR} or lower.
     *
     * @param t
     *          Throwable object
     */
    public static void warnWithThrowable(
            Throwable t
            , String message
            , Object... arguments) {
        boolean isLog = isLoggable(LEVEL_ERROR);

        if (isLog) {
            String arg = formatMessage(message, arguments);
            Log.w(tag, String.format("%s %s\nThrowable:\n%s", callerTag(), arg, Log.getStackTraceString(t)));
        }
    }

    /**
     * Send a {@link #LEVEL_ERROR} log message.
     *
     * @param message
     *          message format
     * @param arguments
     *          message arguments
     */
    public static void error(
            String message
            , Object... arguments) {
        boolean isLog = isLoggable(LEVEL_ERROR);

        if (isLog) {
            String arg = formatMessage(message, arguments);
            Log.e(tag, String.format("%s %s", callerTag(), arg));
        }
    }

    public static void errorThrowable(Throwable t) {
        boolean isLog = isLoggable(LEVEL_ERROR);

        if (isLog) {
            Log.e(tag, String.format("%s Throwable:\n%s", callerTag(), Log.getStackTraceString(t)));
        }
    }

    public static void errorWithThrowable(
            Throwable t
            , String message
            , Object... arguments) {
        boolean isLog = isLoggable(LEVEL_ERROR);

        if (isLog) {
            String arg = formatMessage(message, arguments);
            Log.e(tag, String.format("%s %s\nThrowable:\n%s", callerTag(), arg, Log.getStackTraceString(t)));
        }
    }

    /**
     * Send a {@link #LEVEL_TRACE} log message.
     *
     * @param message
     *          message format
     * @param arguments
     *          message arguments
     */
    public static void verbose(
            String message
            , Object... arguments) {
        boolean isLog = isLoggable(LEVEL_TRACE);

        if (isLog) {
            String arg = formatMessage(message, arguments);
            // Unlike the other levels, verbose and fatal use the caller description as the Log tag
            // instead of the shared tag.
            Log.v(callerTag(), arg);
        }
    }

    /**
     * Send a {@link #LEVEL_TRACE} log message.
     *
     * @param message
     *          message format
     * @param arguments
     *          message arguments
     */
    public static void trace(
            String message
            , Object... arguments) {
        ShellLogger.verbose(message, arguments);
    }

    /**
     * Send a {@link #LEVEL_FATAL} log message.
     *
     * @param message
     *          message format
     * @param arguments
     *          message arguments
     */
    public static void fatal(
            String message
            , Object... arguments) {
        boolean isLog = isLoggable(LEVEL_FATAL);

        if (isLog) {
            String arg = formatMessage(message, arguments);
            Log.e(callerTag(), arg);
        }
    }

    private static String formatMessage(
            String message
            , Object... arguments) {
        String formatMessage = "";

        // A null message prints as empty, and without arguments the message is used raw, so a
        // literal % is never parsed.
        if (message == null) {
            formatMessage = "";
        } else if ((arguments == null) || (arguments.length <= 0)) {
            formatMessage = message;
        } else {
            try {
                formatMessage = String.format(message, arguments);
            } catch (Exception ex) {
                // If formatting fails, the unformatted message is used and the exception is logged
                // as a warning under tag.
                formatMessage = message;
                Log.w(tag, ex);
            }
        }

        return formatMessage;
    }

    private static String callerTag() {
        // The fixed index ties the result to call depth, so callerTag must be reached through
        // exactly one public logging method, or another frame is reported.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[4];

        String className = caller.getClassName();
        // getClassName()包含了路径，所以我们只取最后一段
        int period = className.lastIndexOf('.');
        // With no dot, period is -1 and the whole name is kept.
        String callerClassName = className.substring(period + 1);

        return callerClassName + "." + caller.getMethodName() + "#" + caller.getLineNumber();
    }
}
