/*
 * Static logging helpers over android.util.Log under one tag: messages at warning level,
 * exceptions at error level with their stack traces; the class cannot be instantiated.
 */
package com.soldanor.catchexception;

import android.util.Log;

/**
 * Reports messages and caught exceptions to the system log.
 */
public final class CatchException {
    private static final String TAG = "CatchException";

    private CatchException() {
    }

    /** Logs a breadcrumb message; null is logged as "null". */
    public static void log(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    /** Logs a caught exception with its stack trace. */
    public static void logException(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
