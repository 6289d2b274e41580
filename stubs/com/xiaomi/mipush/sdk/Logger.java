// Stand-in for Xiaomi's MiPush SDK logger, which no registry serves: this stand-in keeps no log
// file, so there is nothing to turn off.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class Logger {

    public static void disablePushFileLog(Context context) {
    }
}
