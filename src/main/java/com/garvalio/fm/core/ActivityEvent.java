/*
 * Lets a plugin hear the host Activity's lifecycle by subclassing ActivityEvent and overriding the
 * empty callbacks. Each instance adds itself to the static registry, which MainActivity points at
 * its own list only while it builds plugins, and every later lifecycle call reaches the listed
 * events in the order they registered. ActivityReceiver pairs an intent with a request code, so
 * the one matching result can be handed to it.
 */
package com.garvalio.fm.core;

import android.content.Intent;

import java.util.List;

/**
 * The host Activity's lifecycle, heard by a plugin. One made in a plugin's constructor belongs to
 * the Activity that is creating that plugin.
 */
public class ActivityEvent {

    /**
     * The events of the Activity that is creating its plugins, set only while it does.
     */
    static List<ActivityEvent> registry;

    /**
     * Must run while registry is set, which means inside a plugin's constructor during
     * MainActivity.onCreate.
     */
    public ActivityEvent() {
        registry.add(this);
    }

    public void onCreate() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    /**
     * Called for every result, including one already passed to the ActivityReceiver filed under
     * the same request code.
     */
    public void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
    }

    /**
     * Starts an intent and hears the result of its request code.
     */
    public abstract static class ActivityReceiver {
        final Intent intent;
        final int requestCode;

        public ActivityReceiver(Intent intent, int requestCode) {
            this.intent = intent;
            this.requestCode = requestCode;
        }

        protected abstract void onActivityResult(Integer requestCode, Integer resultCode, Intent data);
    }
}
