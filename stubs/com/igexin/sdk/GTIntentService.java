// Stand-in for Getui's push SDK service, which no registry serves. Starting it with "clientid"
// hands on the client id; with the bytes "payload" (and "taskid", "messageid", "appid"), a
// pass-through message.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the client id and pass-through messages reach the service here; the other
        // callbacks, such as online state and notification clicks, are never called, unlike Getui.
        if (intent.hasExtra("clientid")) {
            onReceiveClientId(this, intent.getStringExtra("clientid"));
        } else if (intent.hasExtra("payload")) {
            onReceiveMessageData(this, new GTTransmitMessage(intent.getByteArrayExtra("payload"),
                    intent.getStringExtra("taskid"), intent.getStringExtra("messageid"),
                    intent.getStringExtra("appid")));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveClientId(Context context, String clientId);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage message);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage message);

    public abstract void onNotificationMessageArrived(Context context, GTNotificationMessage message);

    public abstract void onNotificationMessageClicked(Context context, GTNotificationMessage message);
}
