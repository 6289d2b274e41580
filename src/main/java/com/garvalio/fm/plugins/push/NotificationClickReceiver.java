/*
 * Records the tapped notification's msgid and click state in PushApi, then starts the app through
 * Notification's start intent carrying the notification's data.
 */
package com.garvalio.fm.plugins.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A tap on a system notification: keeps its msgid for getStartMsg and relaunches the app with
 * data and msgid.
 */
public class NotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String msgid = intent.getStringExtra("msgid");
        PushApi.setMsgid(msgid);
        PushApi.isClickon = true;
        context.startActivity(Notification.getStartIntent(context, intent.getStringExtra("data"), msgid));
    }
}
