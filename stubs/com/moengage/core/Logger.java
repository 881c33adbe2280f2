/*
 * Stand-in for the host SDK's logger: only the members the add-on calls, written to android.util.Log.
 */
package com.moengage.core;

import android.util.Log;

public final class Logger {
    private static final String TAG = "MoEngage";

    private Logger() {
    }

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    /**
     * A failure: logged as an error.
     */
    public static void f(String message) {
        Log.e(TAG, message);
    }

    public static void f(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
