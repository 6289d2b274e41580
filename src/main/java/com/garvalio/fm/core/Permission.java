/*
 * Holds the permission arrays that plugins pass to PluginBase.requestPermissions, plus merge to
 * join two groups into one request and a receiver type that hears a single yes or no for all of
 * them.
 */
package com.garvalio.fm.core;

import android.Manifest;

/**
 * Groups of Android permissions that the plugins ask for together.
 */
public final class Permission {

    public static final String[] CAMERA = {Manifest.permission.CAMERA};
    public static final String[] MICROPHONE = {Manifest.permission.RECORD_AUDIO};
    public static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Copies first, then second, into a new array; duplicates are kept. For example, merge(CAMERA,
     * MICROPHONE) gives [CAMERA, RECORD_AUDIO].
     */
    public static String[] merge(String[] first, String[] second) {
        String[] merged = new String[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }

    /**
     * Hears whether all of the permissions asked for are granted.
     */
    public abstract static class PermissionReceiver {
        /**
         * Called with true only when every permission in the request was granted; MainActivity
         * calls it once and then drops it.
         */
        protected abstract void onRequestPermissionsResult(boolean granted);
    }
}
