/*
 * Stand-in for the Crashlytics crash-reporting library, written for this app. It has only the
 * member the app calls; crash reports are an outside service, so it logs locally instead.
 */
package com.crashlytics.android;

import android.util.Log;

/**
 * Logs the exceptions the app reports.
 */
public final class Crashlytics {

    private Crashlytics() {
    }

    /**
     * Writes the exception and its stack trace to the log. It never throws.
     */
    public static void logException(Throwable t) {
        Log.e("Crashlytics", "Reported exception", t);
    }
}
