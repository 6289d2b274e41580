/*
 * Is the base that each plugin extends: MainActivity looks a plugin up by name() and gives it
 * context. The plugin then works through the helpers here, which run work off the UI thread, start
 * activities and ask for permissions, with results delivered back through MainActivity's receiver
 * maps, and push events to the page.
 */
package com.garvalio.fm.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONObject;

/**
 * A plugin that the page calls by name(). Its actions are its own methods, taking a
 * PluginRequest, a PluginResponse, both or neither; a returned value is the answer.
 */
public abstract class PluginBase {

    /**
     * The Activity that created this plugin.
     */
    protected Activity context;

    /**
     * The key the page uses in FmBridge.call to reach this plugin.
     */
    public abstract String name();

    /**
     * May throw anything; async catches it, so a failure never escapes the worker thread.
     */
    public interface AsyncBlock {
        void run() throws Throwable;
    }

    /**
     * Same as the other overload, with the arguments in the other order.
     */
    protected void async(PluginResponse response, AsyncBlock block) {
        async(block, response);
    }

    /**
     * Runs the block off the UI thread. A throw answers onError where there is a response.
     */
    protected void async(final AsyncBlock block, final PluginResponse response) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Success answers nothing by itself; the block must call the response.
                    block.run();
                } catch (Throwable ex) {
                    // Every failure is logged; it is answered only when response is non-null.
                    FmLog.e(ex.getMessage());
                    if (response != null) {
                        response.onError(String.valueOf(ex.getMessage()));
                    }
                }
            }
        }).start();
    }

    /**
     * Width in pixels of the current display metrics.
     */
    protected int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Files the receiver before starting, so MainActivity can find it when the result comes back;
     * context must be the MainActivity.
     */
    protected void startActivityForResult(ActivityEvent.ActivityReceiver receiver) {
        ((MainActivity) context).activityReceivers.put(receiver.requestCode, receiver);
        startActivityForResult(receiver.intent, receiver.requestCode);
    }

    /**
     * Posts to the UI thread, so it can be called from an async block.
     */
    protected void startActivityForResult(final Intent intent, final int requestCode) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.startActivityForResult(intent, requestCode);
            }
        });
    }

    /**
     * Answers at once when every permission is already granted, else asks the user.
     */
    protected void requestPermissions(final String[] permissions, final int requestCode,
                                      Permission.PermissionReceiver receiver) {
        for (String permission : permissions) {
            // The first permission not yet granted triggers a request for the whole array,
            // including the ones already granted.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                ((MainActivity) context).permissionReceivers.put(requestCode, receiver);
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        context.requestPermissions(permissions, requestCode);
                    }
                });
                return;
            }
        }
        // Reached only when all are granted; the receiver then runs at once on the caller's thread
        // instead of through MainActivity.
        receiver.onRequestPermissionsResult(true);
    }

    /**
     * Sends an event to the page: fm.result(event, value).
     */
    protected void onResult(String event, String value) {
        ((MainActivity) context).evaluate("fm.result(" + JSONObject.quote(event) + ","
                + JSONObject.quote(value) + ")");
    }
}
