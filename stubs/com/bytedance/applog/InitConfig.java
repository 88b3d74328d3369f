// Stand-in for the analytics SDK's start settings (the SDK is not served): it keeps what AppLog.init reads.
package com.bytedance.applog;

public class InitConfig {
    final String appId;
    final String channel;
    ILogger logger;

    public InitConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
        AppLog.log("InitConfig " + appId + " " + channel);
    }

    public void setUriConfig(int uriConfig) {
        AppLog.log("setUriConfig " + uriConfig);
    }

    public void setLogger(ILogger logger) {
        this.logger = logger;
        AppLog.log("setLogger");
    }

    public void setEnablePlay(boolean enable) {
        AppLog.log("setEnablePlay " + enable);
    }

    public void setAbEnable(boolean enable) {
        AppLog.log("setAbEnable " + enable);
    }

    public void setAutoStart(boolean autoStart) {
        AppLog.log("setAutoStart " + autoStart);
    }
}
