/*
 * Handles Getui push service callbacks, of which only two do work. A client id is broadcast as
 * "clientIdArrivied". A transmitted message payload is parsed as JSON, posted as a notification
 * under the SDK's message id, and its "text" is broadcast as "receiveMessage".
 */
package com.garvalio.fm.plugins.push;

import android.content.Context;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class IntentService extends GTIntentService {

    @Override
    public void onReceiveServicePid(Context context, int pid) {

    }

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        Log.e("", "onToken: getui : " + clientId);
        Notification.sendBroadcast(context, "clientIdArrivied", clientId);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage gtTransmitMessage) {
        JSONObject jsonObject = new JSONObject();
        // The payload bytes are decoded with the platform default charset.
        String data = new String(gtTransmitMessage.getPayload());
        Log.e("", "onReceivePassThroughMessage: 个推"+data);
        try {
            jsonObject.put("data", data);
            jsonObject.put("taskId",gtTransmitMessage.getTaskId());
            jsonObject.put("msgId",gtTransmitMessage.getMessageId());
            jsonObject.put("appId",gtTransmitMessage.getAppid());
            JSONObject payLoad = new JSONObject(data);
            // The title falls back to the description when the payload has no "title" key, e.g.
            // {"description":"Hi","text":"x"} shows "Hi" as both title and content.
            String title = payLoad.has("title") ? payLoad.getString("title") : payLoad.getString("description");
            Notification.notification(context, title, payLoad.getString("description"), payLoad.toString(),null, gtTransmitMessage.getMessageId());
            Notification.sendBroadcast(context, "receiveMessage", payLoad.getString("text"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean b) {

    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage gtCmdMessage) {
        gtCmdMessage.getAction();
    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage gtNotificationMessage) {

    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage gtNotificationMessage) {

    }
}
