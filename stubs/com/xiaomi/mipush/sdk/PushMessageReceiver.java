// Stand-in for Xiaomi's MiPush SDK receiver, which no registry serves. A pass-through message
// arrives as the broadcast "com.xiaomi.mipush.RECEIVE_MESSAGE" with "content" and "messageId".
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast, whatever its action, is taken as a pass-through message here.
        onReceivePassThroughMessage(context,
                new MiPushMessage(intent.getStringExtra("content"), intent.getStringExtra("messageId")));
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }
}
