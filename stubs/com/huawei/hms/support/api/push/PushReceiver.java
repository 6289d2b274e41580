// Stand-in for Huawei's HMS push receiver, which no registry serves. The token arrives as the
// broadcast REGISTRATION with "device_token"; a pass-through message as RECEIVE with the bytes
// "msg_data".
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class PushReceiver extends BroadcastReceiver {

    public static final String REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";

    public enum Event {
        NOTIFICATION_OPENED
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String token = intent.getStringExtra("device_token");
        if (REGISTRATION.equals(intent.getAction())) {
            onToken(context, token);
        } else {
            onPushMsg(context, intent.getByteArrayExtra("msg_data"), token);
        }
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    public void onToken(Context context, String token) {
    }

    public void onPushMsg(Context context, byte[] msg, String token) {
    }

    public void onPushState(Context context, boolean connected) {
    }
}
