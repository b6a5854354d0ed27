/*
 * Thin wrapper over android.util.Log with a single tag. The tests read messages for TAG through
 * ShadowLog and match their prefixes, so TAG and the message texts are part of what the tests
 * check.
 */
package jp.obnotia.vamp.util;

import android.util.Log;

public final class Logger {
    public static final String TAG = "VAMP";

    private Logger() {
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    /**
     * Same as error with a throwable.
     */
    public static void exception(String message, Throwable throwable) {
        error(message, throwable);
    }
}
