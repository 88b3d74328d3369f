// Stand-in for the analytics SDK (not served): it sends nothing, it logs each call (tag "AppLog").
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

public class AppLog {
    private static ILogger logger;

    static void log(String line) {
        Log.i("AppLog", line);
        if (logger != null) logger.log(line, null);
    }

    public static void init(Context context, InitConfig config) {
        logger = config.logger;
        log("init " + config.appId + " " + config.channel);
    }

    public static void onPause(Context context) {
        log("onPause");
    }

    public static void onResume(Context context) {
        log("onResume");
    }

    public static void setUserUniqueID(String id) {
        log("setUserUniqueID " + id);
    }
}
