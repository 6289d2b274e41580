// Stand-in for Xiaomi's MiPush SDK client, which no registry serves. No push server is rebuilt:
// it keeps on the device what the calls set and answers from it.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class MiPushClient {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
    }

    /**
     * Registers the app once: the registration id made then is kept.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        // The id is made at once, and no register result is sent to a receiver; MiPush registers
        // with its server and reports the result later.
        if (appId != null && appKey != null && getRegId(context) == null) {
            prefs(context).edit().putString("regId", UUID.randomUUID().toString()).apply();
        }
    }

    public static String getRegId(Context context) {
        return prefs(context).getString("regId", null);
    }

    public static void setAlias(Context context, String alias, String category) {
        prefs(context).edit().putString("alias", alias).apply();
    }

    public static void unsetAlias(Context context, String alias, String category) {
        if (alias.equals(prefs(context).getString("alias", null))) {
            prefs(context).edit().remove("alias").apply();
        }
    }

    public static void subscribe(Context context, String topic, String category) {
        Set<String> topics = new HashSet<>(prefs(context).getStringSet("topics", new HashSet<String>()));
        topics.add(topic);
        prefs(context).edit().putStringSet("topics", topics).apply();
    }

    public static void enablePush(Context context) {
        prefs(context).edit().putBoolean("enabled", true).apply();
    }

    public static void disablePush(Context context) {
        prefs(context).edit().putBoolean("enabled", false).apply();
    }
}
