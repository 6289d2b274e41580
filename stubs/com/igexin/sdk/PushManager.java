// Stand-in for Getui's push SDK, which no registry serves. No push server is rebuilt: it keeps on
// the device what the calls set and answers from it; like Getui, it hands the client id to the
// registered GTIntentService by starting it with "clientid".
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("getui", Context.MODE_PRIVATE);
    }

    public void initialize(Context context, Class<?> userServiceClass) {
        if (getClientid(context) == null) {
            prefs(context).edit().putString("clientid", UUID.randomUUID().toString().replace("-", "")).apply();
        }
    }

    /**
     * The service starts only if initialize has already kept a client id, and it starts at once;
     * Getui hands over the id later, after reaching its server.
     */
    public void registerPushIntentService(Context context, Class<? extends GTIntentService> service) {
        if (getClientid(context) != null) {
            context.startService(new Intent(context, service).putExtra("clientid", getClientid(context)));
        }
    }

    public String getClientid(Context context) {
        return prefs(context).getString("clientid", null);
    }

    public boolean bindAlias(Context context, String alias) {
        prefs(context).edit().putString("alias", alias).apply();
        return getClientid(context) != null;
    }

    public boolean unBindAlias(Context context, String alias, boolean isSelf) {
        boolean bound = alias.equals(prefs(context).getString("alias", null));
        if (bound) {
            prefs(context).edit().remove("alias").apply();
        }
        return bound;
    }

    /**
     * Answers 0 when the tags are kept, 1 before initialize.
     */
    public int setTag(Context context, Tag[] tags, String sn) {
        if (getClientid(context) == null) {
            return 1;
        }
        Set<String> names = new HashSet<>();
        for (Tag tag : tags) {
            names.add(tag.name);
        }
        prefs(context).edit().putStringSet("tags", names).apply();
        return 0;
    }

    public void turnOnPush(Context context) {
        prefs(context).edit().putBoolean("push", true).apply();
    }

    /**
     * Only a flag is kept; nothing here stops delivery, unlike Getui, which stops pushes.
     */
    public void turnOffPush(Context context) {
        prefs(context).edit().putBoolean("push", false).apply();
    }
}
