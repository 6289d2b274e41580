/*
 * Turns a Xiaomi pass-through message into a local notification and an in-app broadcast; the other
 * callbacks do nothing.
 */
package com.garvalio.fm.plugins.push;

import android.content.Context;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public final class MIPushReceiver extends PushMessageReceiver {
    /**
     * 透传接收
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
        // The content is already a string, parsed as a JSON object needing "description" and
        // "text"; "title" is optional and falls back to the description.
        String data = miPushMessage.getContent();
        Log.e("", "onReceivePassThroughMessage: 小米"+data);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("data", data);
            jsonObject.put("msgId",miPushMessage.getMessageId());
            JSONObject payLoad = new JSONObject(data);
            String title = payLoad.has("title") ? payLoad.getString("title") : payLoad.getString("description");
            // The Xiaomi message id is passed as the notification's msgid; a JSONException at any
            // step is printed and the message dropped.
            Notification.notification(context, title, payLoad.getString("description"), payLoad.toString(),null, miPushMessage.getMessageId());
            Notification.sendBroadcast(context, "receiveMessage", payLoad.getString("text"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {

    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {

    }
}
