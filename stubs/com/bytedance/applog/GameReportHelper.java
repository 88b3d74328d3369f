// Stand-in for the analytics SDK's game events (the SDK is not served): it logs each event (tag "AppLog").
package com.bytedance.applog;

public class GameReportHelper {
    public static void onEventRegister(String method, boolean isSuccess) {
        AppLog.log("onEventRegister " + method + " " + isSuccess);
    }
}
