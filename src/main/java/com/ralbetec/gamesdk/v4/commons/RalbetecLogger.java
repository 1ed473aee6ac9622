/*
 * Wraps android.util.Log and reads the debug flag from RalbetecPreferences on every call. A
 * check-in that changes the flag therefore affects the next message without rebuilding the logger.
 * The flag is off by default, so logging stays silent until a check-in enables it.
 */
package com.ralbetec.gamesdk.v4.commons;

import android.util.Log;

/**
 * The SDK's log: it writes only while the saved debug flag (check-in's "debug") is on.
 */
public class RalbetecLogger {
    private final RalbetecPreferences preferences;

    public RalbetecLogger(RalbetecPreferences preferences) {
        this.preferences = preferences;
    }

    public void debug(String tag, String message) {
        if (preferences.isDebugEnabled()) {
            Log.d(tag, message);
        }
    }

    public void info(String tag, String message) {
        if (preferences.isDebugEnabled()) {
            Log.i(tag, message);
        }
    }

    public void error(String tag, String message) {
        if (preferences.isDebugEnabled()) {
            Log.e(tag, message);
        }
    }

    public void verbose(String tag, String message) {
        if (preferences.isDebugEnabled()) {
            Log.v(tag, message);
        }
    }
}
