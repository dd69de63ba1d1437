/*
 * Sends messages to the Android log under one fixed tag, choosing the info, warning or error call
 * by level and discarding DEBUG; the one-letter helpers format with String.format and then
 * dispatch by level.
 */
package com.mivania.smedia;

class Log {

    public enum Level {
        DEBUG,
        MESSAGE,
        WARNING,
        ERROR
    }

    private static String TAG = "com.mivania.smedia-TAG";

    public static void log(Level level, String msg) {
        // ERROR and any other non-listed level go to the error output.
        switch (level) {
            case DEBUG:
            {
                // debug output is suppressed
                break;
            }
            case MESSAGE:
            {
                android.util.Log.i(TAG, msg);
                break;
            }
            case WARNING:
            {
                android.util.Log.w(TAG, msg);
                break;
            }
            default:
            {
                android.util.Log.e(TAG, msg);
                break;
            }
        }
    }

    public static void logFormat(Level level, String fmt, Object...args) {
        // Formatting runs before the level is checked, so a bad format string throws even for
        // suppressed debug messages.
        String msg = String.format(fmt, args);
        log(level, msg);
    }

    public static void d(String fmt, Object... args) {
        logFormat(Level.DEBUG, fmt, args);
    }

    public static void m(String fmt, Object... args) {
        logFormat(Level.MESSAGE, fmt, args);
    }

    public static void w(String fmt, Object... args) {
        logFormat(Level.WARNING, fmt, args);
    }

    public static void e(String fmt, Object... args) {
        logFormat(Level.ERROR, fmt, args);
    }
}
