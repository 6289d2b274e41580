/*
 * Writes plugin errors to Android's log under the tag "fm", turning a null message into "null".
 */
package com.garvalio.fm.core;

import android.util.Log;

/**
 * The plugins' error log.
 */
public final class FmLog {

    public static void e(String message) {
        Log.e("fm", String.valueOf(message));
    }
}
