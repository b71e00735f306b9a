/*
 * Logs messages through android.util.Log, using the fixed tag "superFileLog" unless a tag is
 * given. Each method logs only while DEBUG is true and the message, and any tag passed in, is
 * non-empty, so a null or empty value is dropped without error.
 */
package com.melnebex.hseq.document;

import android.text.TextUtils;
import android.util.Log;

public final class TLog {
    /**
     * Not final and has no setter in this class, so logging stays on unless this initial value is
     * changed.
     */
    private static boolean DEBUG = true;
    private static final String LOG_TAG = "superFileLog";

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private TLog() {
    }

    public static void e(String message) {
        if (DEBUG && !TextUtils.isEmpty(message)) {
            Log.e(LOG_TAG, message);
        }
    }

    public static void i(String message) {
        if (DEBUG && !TextUtils.isEmpty(message)) {
            Log.i(LOG_TAG, message);
        }
    }

    public static void i(String tag, String message) {
        if (DEBUG && !TextUtils.isEmpty(tag) && !TextUtils.isEmpty(message)) {
            Log.i(tag, message);
        }
    }

    public static void d(String tag, String message) {
        if (DEBUG && !TextUtils.isEmpty(tag) && !TextUtils.isEmpty(message)) {
            Log.d(tag, message);
        }
    }

    public static void d(String message) {
        if (DEBUG && !TextUtils.isEmpty(message)) {
            Log.d(LOG_TAG, message);
        }
    }

    public static void e(String tag, String message) {
        if (DEBUG && !TextUtils.isEmpty(tag) && !TextUtils.isEmpty(message)) {
            Log.e(tag, message);
        }
    }


}
