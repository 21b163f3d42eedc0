/*
 * Provides named loggers, one per app area, each with its own level threshold. A log call joins
 * its arguments into one string and writes it to `android.util.Log`. When `enabled` is set, the
 * string also goes to `LogSink`, which forwards INFO and above to `Configuration.logMessage` and
 * reports throwables at ERROR. `globalLevel` does not filter messages; it decides whether the
 * caller's location is prefixed. `loadProperties` can override each logger's level from a
 * classpath resource.
 */
package com.mivevex.shared.util;

import android.util.Log;

import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import util.StringUtils;

public class BCLog {
    
    /**
     * Copied into each logger's `level` when the logger is constructed, so changing it later
     * affects only loggers created afterwards, not the static ones below.
     */
    public static LogLevel defaultLevel = LogLevel.INFO;
    
    /**
     * Only messages at or above this level get the caller location prefix; with WARN, warn calls
     * are prefixed and info or debug calls are not, and error calls are always prefixed.
     */
    public static LogLevel globalLevel = LogLevel.WARN;

    public static LogLevel getGlobalLevel() { return globalLevel; }
    public static void setGlobalLevel(LogLevel globalLevel) { BCLog.globalLevel = globalLevel; }

    public static final BCLog.LogSink sink = new LogSink();

    /**
     * Off by default: until `setEnabled(true)`, nothing reaches `LogSink`, although
     * `android.util.Log` still receives every message that passes the level check.
     */
    public static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        BCLog.enabled = enabled;
    }

    public static void sendToSink(LogLevel level, String tag, Throwable throwable, String formatted) {
        if (enabled) {
            sink.log(level, tag, throwable, formatted);
        }
    }

    public final String tag;

    public static final BCLog rootLog = new BCLog("bandcamp");
    
    public static final BCLog uiLog = new BCLog("ui");
    
    public static final BCLog httpLog = new BCLog("http");
    
    public static final BCLog apiLog = new BCLog("api");
    
    public static final BCLog loginLog = new BCLog("login");
    
    public static final BCLog dataLog = new BCLog("data");
    
    public static final BCLog playerLog = new BCLog("player");

    public static final BCLog audioCacheLog = new BCLog("audiocache");

    public static final BCLog checkoutLog = new BCLog("checkout");

    public static final BCLog imagesLog = new BCLog("images");

    public static final BCLog searchLog = new BCLog("search");
    
    /**
     * `loadProperties` iterates only this array, so a logger that is not listed here cannot be
     * configured from the properties file.
     */
    public static final BCLog[] allLogs = {rootLog, uiLog, httpLog, apiLog, loginLog, dataLog, playerLog, audioCacheLog, checkoutLog, imagesLog, searchLog};

    public BCLog(String tag) {
        this.tag = tag;
    }
    
    public LogLevel level = defaultLevel;

    /**
     * The resource is looked up relative to BCLog's package. Keys are "BCLog.tag." plus a logger
     * tag, and values must be exact LogLevel names; for example, "BCLog.tag.http=DEBUG" sets
     * `httpLog` to DEBUG. An unknown name makes `valueOf` throw IllegalArgumentException, which is
     * not caught here.
     */
    public static void loadProperties() {
        InputStream is = BCLog.class.getResourceAsStream("BCLog.properties");
        if (is == null) {
            try {
                Log.d(rootLog.getTag(), "No BCLog.properties resource found");
            } catch (Exception e) {
                if (!StringUtils.isEmpty(e.getMessage()) && (e.getMessage().contains("not mocked.") || "Stub!".equals(e.getMessage()))) {
                    // android.util.Log is only stubbed here (e.g. local unit tests); ignore
                } else {
                    // Any exception that does not come from a stubbed Log implementation is
                    // propagated to the caller.
                    throw e;
                }
            }
            return;
        }
        try {
            Log.d(rootLog.getTag(), "Loading BCLog.properties");
            Properties props = new Properties();
            props.load(is);
            for (BCLog l : allLogs) {
                String levelKey = "BCLog.tag." + l.getTag();
                String level = props.getProperty(levelKey);
                if (level != null) {
                    LogLevel p = LogLevel.valueOf(level);
                    Log.d(rootLog.getTag(), "Setting " + l.getTag() + " to " + p);
                    l.setLevel(p);
                }
            }
        } catch (IOException e) {
            // Levels applied before the read failed stay in effect.
            rootLog.warn(e, "Failed to load BCLog.properties:");
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }
    
    public String getTag() {
        return tag;
    }
    
    public final void setLevel(LogLevel level) {
        this.level = level;
    }
    
    /**
     * Compares enum ordinals in the declared order VERBOSE, DEBUG, INFO, WARN, ERROR; a logger at
     * INFO (ordinal 2) accepts WARN (3) but rejects DEBUG (1).
     */
    public boolean isLoggable(LogLevel otherLevel) {
        return otherLevel.ordinal() >= this.level.ordinal();
    }

    /**
     * Each thread reuses its own builder, so concurrent log calls never write into the same one.
     */
    public static final ThreadLocal<StringBuilder> threadBuilder = new ThreadLocal<StringBuilder>() {
        @Override
        public StringBuilder initialValue() {
            return new StringBuilder();
        }
    };
    
    /**
     * Joins the arguments with single spaces, writes null as "null" and renders an Object[] as
     * "[a, b]". For example, ("x", null, new Object[]{1, null}) without a caller prefix gives "x
     * null [1, null]". Primitive arrays are not Object[] and fall through to `toString`.
     */
    public static String formatMessage(boolean includeCaller, Object[] args) {
        StringBuilder builder = BCLog.threadBuilder.get();
        builder.setLength(0);
        if (includeCaller) {
            builder.append(callerLocation());
        }
        for (Object o : args) {
            // The separator is added only after existing text, so there is no leading space when
            // there is no caller prefix or when `callerLocation` returned an empty string.
            if (builder.length() > 0) {
                builder.append(' ');
            }
            if (o == null) {
                builder.append("null");
            } else if (o instanceof Object[]) {
                builder.append("[");
                Object[] arry = (Object[]) o;
                boolean firstDone = false;
                for (Object obj : arry) {
                    if (firstDone) {
                        builder.append(", ");
                    }
                    if (obj != null) {
                        builder.append(obj.toString());
                    } else {
                        builder.append("null");
                    }
                    firstDone = true;
                }
                builder.append("]");
            } else {
                builder.append(o.toString());
            }
        }
        return builder.toString();
    }

    /**
     *  Gets the file, line, and method of the caller of log#warn, #info, etc
     */
    public static CharSequence callerLocation() {
        StackTraceElement[] all = Thread.currentThread().getStackTrace();
        if (all.length < 6) {
            return "";
        }
        
        int lastLine = -1;
        // Finds the last frame in the first run of frames whose class name ends in BCLog or
        // BCLog2; the frame just after that run is the caller. The loop stops one frame short of
        // the end, so `lastLine + 1` stays within the array. If no such frame exists, `lastLine`
        // is -1 and frame 0 is reported.
        for (int i = 0; i < all.length - 1; i++) {
            StackTraceElement current = all[i];
            boolean lastWasLog = current.getClassName() != null
                    && (current.getClassName().endsWith("BCLog") || current.getClassName().endsWith("BCLog2"));
            if (lastWasLog) {
                lastLine = i;
            } else if (lastLine >= 0) {
                break;
            }
        }
        lastLine = lastLine + 1;
        StackTraceElement current = all[lastLine];
        StringBuilder builder = new StringBuilder();
        String className = current.getClassName();
        // Keeps only the simple class name; "com.a.Foo" becomes "Foo".
        builder.append(className != null ? className.substring(className.lastIndexOf('.') + 1) : "native");
        builder.append("#");
        builder.append(current.getMethodName() == null ? "?" : current.getMethodName());
        if (current.getFileName() != null) {
            builder
                    .append("(")
                    .append(current.getFileName())
                    .append(":")
                    .append(current.getLineNumber())
                    .append(")");
        }
        return builder;
    }
    
    /**
     * The logger's own level gates both outputs, while the global level only adds the caller
     * location.
     */
    public void info(Object ... args) {
        if (isLoggable(LogLevel.INFO)) {
            String formatted = formatMessage(meetsGlobalLevel(LogLevel.INFO), args);
            sendToSink(LogLevel.INFO, tag, null, formatted);
            Log.i(tag, formatted);
        }
    }

    public void debug(Object ... args) {
        if (isLoggable(LogLevel.DEBUG)) {
            String formatted = formatMessage(meetsGlobalLevel(LogLevel.DEBUG), args);
            sendToSink(LogLevel.DEBUG, tag, null, formatted);
            Log.d(tag, formatted);
        }
    }

    /**
     * The throwable goes only to `Log.d`; the sink receives null, and it would drop DEBUG messages
     * anyway.
     */
    public void debug(Throwable throwable, Object ... args) {
        if (isLoggable(LogLevel.DEBUG)) {
            String formatted = formatMessage(meetsGlobalLevel(LogLevel.DEBUG), args);
            sendToSink(LogLevel.DEBUG, tag, null, formatted);
            Log.d(tag, formatted, throwable);
        }
    }

    public void verbose(Object ... args) {
        if (isLoggable(LogLevel.VERBOSE)) {
            String formatted = formatMessage(meetsGlobalLevel(LogLevel.VERBOSE), args);
            sendToSink(LogLevel.VERBOSE, tag, null, formatted);
            Log.v(tag, formatted);
        }
    }

    public void warn(Object ... args) {
        if (isLoggable(LogLevel.WARN)) {
            String formatted = formatMessage(meetsGlobalLevel(LogLevel.WARN), args);
            sendToSink(LogLevel.WARN, tag, null, formatted);
            Log.w(tag, formatted);
        }
    }
    
    public void warn(Throwable throwable, Object ... args) {
        if (isLoggable(LogLevel.WARN)) {
            String formatted = formatMessage(meetsGlobalLevel(LogLevel.WARN), args);
            sendToSink(LogLevel.WARN, tag, throwable, formatted);
            Log.w(tag, formatted, throwable);
        }
    }

    /**
     * Has no level check: errors are always formatted with the caller location and sent to both
     * outputs.
     */
    public void error(Object ... args) {
        String formatted = formatMessage(true, args);
        sendToSink(LogLevel.ERROR, tag, null, formatted);
        Log.e(tag, formatted);
    }
    
    public void error(Throwable throwable, Object ... args) {
        String formatted = formatMessage(true, args);
        sendToSink(LogLevel.ERROR, tag, throwable, formatted);
        Log.e(tag, formatted, throwable);
    }
    
    public final boolean meetsGlobalLevel(LogLevel level) {
        return level.ordinal() >= getGlobalLevel().ordinal();
    }

    public static class LogSink {

        /**
         * Drops VERBOSE and DEBUG, and needs `Platform.init` to have run. A throwable is reported
         * only at ERROR, so `warn(throwable, ...)` logs its text without reporting the throwable.
         */
        public void log(LogLevel level, String tag, Throwable throwable, String formatted) {
            if (level.ordinal() < LogLevel.INFO.ordinal()) {
                return;
            }
            Configuration config = Platform.getConfiguration();
            config.logMessage(formatted);
            if (throwable != null && level.ordinal() >= LogLevel.ERROR.ordinal()) {
                config.reportError(throwable);
            }
        }
    }

    /**
     * Level comparisons in this class use the declaration order of these constants, not
     * `androidLogLevel`, so reordering them changes which messages get through.
     */
    public static enum LogLevel {
        VERBOSE(android.util.Log.VERBOSE),
        DEBUG(android.util.Log.DEBUG),
        INFO(android.util.Log.INFO),
        WARN(android.util.Log.WARN),
        ERROR(android.util.Log.ERROR);

        public final int androidLogLevel;

        LogLevel(int androidLogLevel) {
            this.androidLogLevel = androidLogLevel;
        }
    }
}
