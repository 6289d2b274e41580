/*
 * Receives Huawei push callbacks. A new token is stored in PushApi.huaweiClientId and broadcast
 * under "clientIdArrivied". A pass-through message is parsed as JSON, shown as a notification, and
 * its "text" field is broadcast as "receiveMessage".
 */
package com.garvalio.fm.plugins.push;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;

import org.json.JSONObject;

public class HuaweiPushReceiver extends PushReceiver {
    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        super.onEvent(context, event, extras);
        switch (event) {
            case NOTIFICATION_OPENED:
                break;
            default:
                break;
        }
    }

    /**
     * 获取到 token
     */
    @Override
    public void onToken(Context context, String s) {
        super.onToken(context, s);
        Log.e("", "onToken: huawei : " + s);
        PushApi.huaweiClientId = s;
        Notification.sendBroadcast(context, "clientIdArrivied", s);
    }

    /**
     * 收到透传消息
     */
    @Override
    public void onPushMsg(Context context, byte[] bytes, String s) {
        super.onPushMsg(context, bytes, s);
        try {
            JSONObject jsonObject = new JSONObject();
            // The payload is decoded as UTF-8; any failure from here on, such as invalid JSON or a
            // missing "description" or "text" key, is printed and the message dropped.
            String data = new String(bytes, "UTF-8");
            Log.e("", "onReceivePassThroughMessage: 华为"+data);
            jsonObject.put("data",data);
            JSONObject payLoad = new JSONObject(data);
            String title = payLoad.has("title") ? payLoad.getString("title") : payLoad.getString("description");
            // The notification id is made from the current time: "msgid_" followed by the epoch
            // milliseconds.
            Notification.notification(context,title,payLoad.getString("description"),payLoad.toString(),null, "msgid_"+System.currentTimeMillis());
            // Runs after the notification is posted, so a payload without "text" still shows a
            // notification but sends no broadcast.
            Notification.sendBroadcast(context, "receiveMessage", payLoad.getString("text"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 推送消息状态回调
     */
    @Override
    public void onPushState(Context context, boolean b) {
        super.onPushState(context, b);
    }
}
