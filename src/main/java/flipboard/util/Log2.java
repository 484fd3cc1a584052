/*
 * Wraps Android logcat behind named loggers: a shared one under the tag "app" (main, MAIN and log
 * all point to the same instance, so disabling one disables all three) or new ones from getLogger.
 * Each logger writes info and warn messages to logcat under its own name, and only while it is
 * enabled.
 */
package flipboard.util;

import android.util.Log;

import java.util.Locale;

/**
 * A named logger. Messages are formatted with String.format and go to logcat under the logger's
 * name when it is enabled.
 */
public class Log2 {
    public static final String tag = "app";
    public static final Log2 main = new Log2(tag);
    public static final Log2 MAIN = main;
    public static final Log2 log = main;

    private final String name;
    private boolean enabled = true;

    public Log2(String name) {
        this.name = name;
    }

    public static String getTag() {
        return tag;
    }

    public static String defaultTag() {
        return tag;
    }

    public static Log2 getLogger(String name) {
        return new Log2(name);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String name() {
        return name;
    }

    public String getName() {
        return name;
    }

    public void info(String format, Object... args) {
        if (enabled) {
            Log.i(name, format(format, args));
        }
    }

    public void warn(String format, Object... args) {
        if (enabled) {
            Log.w(name, format(format, args));
        }
    }

    private static String format(String format, Object... args) {
        // With no arguments the message is logged as it is, so a plain message containing "%" does
        // not go through String.format. Locale.US makes numbers come out in the same form on every
        // device.
        return args.length == 0 ? format : String.format(Locale.US, format, args);
    }
}
