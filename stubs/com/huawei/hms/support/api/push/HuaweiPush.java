// Stand-in for Huawei's HMS push API (2.x), which no registry serves. The token is made once and
// kept on the device; like HMS, it reaches the app's PushReceiver as the broadcast
// "com.huawei.android.push.intent.REGISTRATION" with "device_token".
package com.huawei.hms.support.api.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;

import java.util.UUID;

public class HuaweiPush {

    public static final Object PUSH_API = "HuaweiPush.API";

    public static class HuaweiPushApi {

        public static PendingResult<TokenResult> getToken(HuaweiApiClient client) {
            Context context = client.getContext();
            SharedPreferences prefs = context.getSharedPreferences("hms", Context.MODE_PRIVATE);
            if (!prefs.contains("token")) {
                prefs.edit().putString("token", UUID.randomUUID().toString()).apply();
            }
            context.sendBroadcast(new Intent(PushReceiver.REGISTRATION).setPackage(context.getPackageName())
                    .putExtra("device_token", prefs.getString("token", "")));
            return new PendingResult<>(new TokenResult());
        }
    }
}
