/*
 * Exposes push messaging to the script side under the name fm.push, picking a push SDK by device
 * manufacturer: MiPushClient on Xiaomi, HuaweiApiClient on Huawei, and PushManager elsewhere. The
 * ActivityEvent built in the constructor ties setup to the activity: onCreate registers the
 * broadcast receiver and then starts one SDK, while pause and resume flip the static bstart flag
 * that gates foreground delivery. Request handlers post local notifications, set the launcher
 * badge, bind aliases and tags, and switch push on or off, most of them branching on isMiui. The
 * static msgid and isClickon carry a tapped message's id to a later getStartMsg call.
 */
package com.garvalio.fm.plugins.push;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;
import com.garvalio.fm.plugins.push.alive.DeskService;
import me.leolin.shortcutbadger.ShortcutBadger;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.huawei.hms.support.api.push.TokenResult;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushApi extends PluginBase {

    /**
     * True while the activity is resumed: onPause clears it and onResume sets it. The receiver
     * passes non-notification messages to the script only while it is true. It starts true, so
     * messages that arrive before the first pause are delivered.
     */
    public static boolean bstart = true;
    /**
     * Returned by getClientId on Huawei devices; it starts as an empty string.
     */
    static String huaweiClientId = "";

    @Override
    public String name() {
        return "fm.push";
    }

    /**
     * Each PushApi creates one ActivityEvent whose callbacks use the plugin's context. The
     * receiver is registered before initSDK, so it is in place by the time any SDK starts work.
     */
    public PushApi() {
        new ActivityEvent() {
            @Override
            public void onCreate() {
                super.onCreate();
                context.registerReceiver(broadcastReceiver,
                        new IntentFilter(Notification.PUSH_ACTION));
                initSDK();
            }

            @Override
            public void onNewIntent(Intent intent) {
                super.onNewIntent(intent);
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                // Pairs with the registration in onCreate; unregistering a receiver that was never
                // registered throws, so the two callbacks must stay matched.
                context.unregisterReceiver(broadcastReceiver);
            }

            @Override
            public void onPause() {
                super.onPause();
                bstart = false;
            }

            @Override
            public void onResume() {
                super.onResume();
                bstart = true;
            }

        };
    }

    /**
     * True only in the app's main process. It finds this pid among the running processes and
     * checks that the process name equals the package name, so a secondary process such as one
     * named package:push answers false.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Manufacturer checks ignore case, so "Xiaomi" and "XIAOMI" both match.
     */
    private boolean isMiui() {
        return android.os.Build.MANUFACTURER.equalsIgnoreCase("xiaomi");
    }

    private boolean isHuawei() {
        return android.os.Build.MANUFACTURER.equalsIgnoreCase("huawei");
    }

    /**
     * Tests run in the order Xiaomi, Huawei, then the fallback, the same order getClientId uses.
     */
    private String getDeviceType() {
        if (isMiui()) {
            return "xiaomi";
        }
        if (isHuawei()) {
            return "huawei";
        }
        return "getui";
    }

    /**
     * Starts exactly one SDK. The Xiaomi branch needs both a Xiaomi device and the main process.
     * On a Xiaomi device in another process neither of the first two tests holds, so the
     * PushManager branch runs instead.
     */
    private void initSDK() {
        if (isMiui() && shouldInit()) {
            try {
                // The app id and key come from the manifest meta-data keys XiaoMiAppId and
                // XiaoMiAppKey; without GET_META_DATA, metaData would be null.
                ApplicationInfo appInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = appInfo.metaData;
                String appId = bundle.getString("XiaoMiAppId");
                String appKey = bundle.getString("XiaoMiAppKey");
                MiPushClient.registerPush(context, appId, appKey);

                Logger.disablePushFileLog(context);
                // Right after registerPush, any registration id the client already reports is
                // broadcast as clientIdArrivied; a null or empty id sends nothing.
                String clientId = MiPushClient.getRegId(context);
                if (clientId != null && !clientId.isEmpty()) {
                    Log.e("", "onToken: xiaomi : " + clientId);
                    Notification.sendBroadcast(context, "clientIdArrivied", clientId);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else if (isHuawei()) {
            // The listener is built before the client it serves, so the client is handed in
            // through setClient after build. onConnected then uses it to request a push token.
            class ConnectionListener implements HuaweiApiClient.ConnectionCallbacks,
                    HuaweiApiClient.OnConnectionFailedListener {
                private HuaweiApiClient client;

                private void setClient(HuaweiApiClient client) {
                    this.client = client;
                }

                @Override
                public void onConnected() {
                    HuaweiPush.HuaweiPushApi.getToken(client).setResultCallback(new ResultCallback<TokenResult>() {
                        @Override
                        public void onResult(TokenResult tokenResult) {

                        }
                    });
                }

                @Override
                public void onConnectionSuspended(int i) {
                }

                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                }
            }

            ConnectionListener connectionListener = new ConnectionListener();
            HuaweiApiClient client = new HuaweiApiClient.Builder(context)
                    .addApi(HuaweiPush.PUSH_API)
                    .addConnectionCallbacks(connectionListener)
                    .addOnConnectionFailedListener(connectionListener)
                    .build();
            connectionListener.setClient(client);
            // The token request is made only from onConnected, after this connection succeeds.
            client.connect(context);
        } else {
            // PushManager is initialized with the application context and is told which
            // IntentService class receives its callbacks.
            PushManager.getInstance().initialize(context.getApplicationContext(), null);
            PushManager.getInstance().registerPushIntentService(context, IntentService.class);
        }
    }

    private String getDeviceToken() {

        return "";
    }

    /**
     * Returns the id from whichever SDK matches the device, tested in the same order as initSDK.
     * For Huawei this is the static huaweiClientId field.
     */
    private String getClientId() {
        if (isMiui()) {
            return MiPushClient.getRegId(context);
        }
        if (isHuawei()) {
            return huaweiClientId;
        }
        return PushManager.getInstance().getClientid(context);
    }

    /**
     * Posts a local notification. Without icon it is posted at once with no bitmap. An icon
     * starting with / is a local file read after storage permission; any other icon is treated as
     * a URL and downloaded in a background block. data defaults to "{}", and each notification
     * gets the id msgid_ followed by the current time in milliseconds.
     */
    private void sendMessage(final PluginRequest request) {
        final String body = request.getString("body", "");
        final String title = request.getString("title", "");
        final String data = request.getString("data", "{}");
        if (!request.has("icon")) {
            Notification.notification(context, title, body, data, null,
                    "msgid_" + System.currentTimeMillis());
        } else {
            final String icon = request.getString("icon", "");
            if (icon.startsWith("/")) {
                // If permission is refused or the file is missing, only a log line is written and
                // no notification appears.
                requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
                    @Override
                    protected void onRequestPermissionsResult(boolean granted) {
                        if (!granted) {
                            FmLog.e("permission denied");
                            return;
                        }

                        File file = new File(icon);
                        if (!file.exists()) {
                            FmLog.e("file not found");
                            return;
                        }

                        // decodeFile returns null for an unreadable image, and the notification is
                        // then posted without a bitmap.
                        Bitmap bitmap = BitmapFactory.decodeFile(icon);
                        Notification.notification(context, title, body, data, bitmap, "msgid_" + System.currentTimeMillis());
                    }
                });
            } else {
                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        // An exception from the connection or the stream leaves run before the
                        // notification call, so no notification is shown.
                        URL url = new URL(icon);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        Bitmap bitmap;
                        try (InputStream inputStream = conn.getInputStream()) {
                            bitmap = BitmapFactory.decodeStream(inputStream);
                        } finally {
                            // disconnect sits in finally, so the connection is released even when
                            // reading fails; try-with-resources closes the stream before that.
                            conn.disconnect();
                        }
                        Notification.notification(context, title, body, data, bitmap, "msgid_" + System.currentTimeMillis());
                    }
                }, null);
            }
        }
    }

    /**
     * Sets the launcher badge. Negative counts become 0, so -3 clears the badge. On Xiaomi the
     * count is attached to a blank notification, and only on API 16 and above, where Builder.build
     * exists. Other devices use applyCountOrThrow. Any Throwable is only logged, so the caller
     * gets no error.
     */
    private void setBadger(PluginRequest request) {
        int badge = request.getInt("count", 0);
        badge = badge < 0 ? 0 : badge;
        try {
            if (isMiui()) {
                android.app.Notification.Builder builder = new android.app.Notification.Builder(
                        context.getApplicationContext()).setContentTitle("").setContentText("");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    android.app.Notification notification = builder.build();
                    ShortcutBadger.applyNotification(context, notification, badge);
                }
            } else {
                ShortcutBadger.applyCountOrThrow(context, badge);
            }
        } catch (Throwable ex) {
            FmLog.e(ex.getMessage());
        }
    }

    private void bindAlias(PluginRequest request, PluginResponse response) {
        aliasAction(request, true, response);
    }

    private void unbindAlias(PluginRequest request, PluginResponse response) {
        aliasAction(request, false, response);
    }

    /**
     * Shared by bindAlias and unbindAlias. The Xiaomi calls return nothing, so result stays true;
     * other devices, Huawei included, use PushManager's boolean. The reply carries an empty
     * sequence and error plus the action and result. On a JSONException the trace is printed and
     * no reply is sent.
     */
    private void aliasAction(PluginRequest request, final boolean set, PluginResponse response) {
        try {
            final String alias = request.getString("alias", "");
            boolean result = true;
            if (isMiui()) {
                if (set) {
                    MiPushClient.setAlias(context, alias, null);
                } else {
                    MiPushClient.unsetAlias(context, alias, null);
                }
            } else {
                if (set) {
                    result = PushManager.getInstance().bindAlias(context, alias);
                } else {
                    result = PushManager.getInstance().unBindAlias(context, alias, false);
                }
            }

            JSONObject object = new JSONObject();
            object.put("sequence", "");
            object.put("action", set ? "bindAlias" : "unbindAlias");
            object.put("result", result);
            object.put("error", "");
            response.onSuccess(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "true" or "false" as text. On Xiaomi only the first tag is subscribed, and an empty
     * array throws JSONException there, which is caught and gives "false". Elsewhere every entry
     * becomes a Tag, and setTag returning 0 is the only case that answers "true"; the Xiaomi
     * branch also ends at the final false.
     */
    private String setTags(PluginRequest request) {
        try {
            JSONArray tags = request.getJSONArray("tags", new JSONArray());
            if (isMiui()) {
                MiPushClient.subscribe(context, tags.getString(0), null);
            } else {
                Tag[] tag = new Tag[tags.length()];
                for (int i = 0; i < tags.length(); i++) {
                    tag[i] = new Tag();
                    tag[i].setName(tags.getString(i));
                }
                int result = PushManager.getInstance().setTag(context, tag, getClientId());
                if (result == 0) {
                    return String.valueOf(true);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return String.valueOf(false);
    }

    /**
     * enable defaults to true. The reply is hand-built JSON in which enable is a quoted string,
     * for example {"enable":"false","error":""}. Huawei devices use the PushManager calls.
     */
    private void setPushEnable(PluginRequest request, PluginResponse response) {
        boolean enable = request.getBoolean("enable", true);
        if (enable) {
            if (isMiui()) {
                MiPushClient.enablePush(context);
            } else {
                PushManager.getInstance().turnOnPush(context);
            }
        } else {
            if (isMiui()) {
                MiPushClient.disablePush(context);
            } else {
                PushManager.getInstance().turnOffPush(context);
            }
        }
        String callback = "{" + "\"enable\":\"" + enable + "\"," + "\"error\":\"\"" + "}";
        response.onSuccess(callback);
    }

    // ----------------------------------------  点击消息处理   -----------------------------------------  //

    public static String msgid = "";
    /**
     * msgid holds a tapped message's id and isClickon marks it as not yet read. Both are static,
     * and setMsgid is public static, so callers without an instance can set them before the script
     * asks.
     */
    public static boolean isClickon = false;

    public static void setMsgid(String id) {
        msgid = id;
    }

    /**
     * One-shot read: after a tap it returns msgid once and clears isClickon, so a second call
     * returns an empty string until the next tap.
     */
    private String getStartMsg() {
        if (isClickon) {
            isClickon = false;
            return msgid;
        }
        return "";
    }

    /**
     * Clears the stored msgid and returns the request's msg value as given, or "" when absent.
     */
    private String setStartMsg(PluginRequest request) {
        String msgId = request.getString("msg", "");
        msgid = "";
        return msgId;
    }

    /**
     * Handles PUSH_ACTION broadcasts. Messages not from a notification go to the script as
     * frontDeskReceiveMessage only while bstart is true, and are dropped otherwise. A notification
     * tap cancels that notification by its index extra, default 0, and then calls
     * Notification.resetIndex.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Notification.PUSH_ACTION.equals(intent.getAction())) {
                boolean fromNotify = intent.getBooleanExtra("fromNotify", false);
                if (!fromNotify) {
                    if (bstart) {
                        onResult("frontDeskReceiveMessage", intent.getStringExtra("value"));
                    }
                } else {
                    int index = intent.getIntExtra("index", 0);
                    NotificationManagerCompat.from(context).cancel(index);
                    Notification.resetIndex(context);
                    if (intent.hasExtra("fromHuaweiPush") && intent.getBooleanExtra("fromHuaweiPush", false)) {
                    }
                }
            }
        }
    };

    // ---------------------- alive model ---------------------- //

    private void startDeskService() {
        // Starts DeskService; calling again while it runs reuses the running instance instead of
        // creating a second one.
        Intent intent = new Intent(context, DeskService.class);
        context.startService(intent);
    }

    /**
     * Stops DeskService however many times it was started.
     */
    private void stopDeskService() {
        Intent intent = new Intent(context, DeskService.class);
        context.stopService(intent);
    }

}
