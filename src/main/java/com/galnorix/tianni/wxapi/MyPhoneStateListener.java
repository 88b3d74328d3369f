/*
 * Reports network signal and battery level to Unity each time the signal strength changes, as a
 * caret-separated string sent to ShowSigna on CustomManager. SetPower must run before the listener
 * is registered, because the callback reads the intent, context and wifiManager it stores.
 */
package com.galnorix.tianni.wxapi;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.unity3d.player.UnityPlayer;

/**
 * 信号类监听类
 */
public class MyPhoneStateListener extends PhoneStateListener {

    boolean isPowerSet = false;
    Intent intent = null;
    Context context = null;
    WifiManager wifiManager = null;
    /** Wifi网络 */
    public static final String WIFI = "WIFI";
    /** 3G中国移动网络CMNET */
    public static final String MOBILE_CMNET = "CMNET";
    /** 3G中国移动网络CMWAP */
    public static final String MOBILE_CMWAP = "CMWAP";
    /** 3G联通网络 */
    public static final String MOBILE = "MOBILE";

    public void SetPower(Intent intent, Context context) {
        this.intent = intent;
        isPowerSet = true;
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);

        // Read from the battery snapshot stored by SetPower, with 0 when the extra is absent.
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        // On Wi-Fi, an RSSI of -55 with battery 80 sends "Wifi^55^80". With no active network, or
        // a non-Wi-Fi one, the cellular level, such as 3, is sent as "Mobile^3^80".
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiInfo mWifiInfo = wifiManager.getConnectionInfo();
            UnityPlayer.UnitySendMessage("CustomManager", "ShowSigna",  "Wifi^" + Integer.toString(Math.abs(mWifiInfo.getRssi()))+  "^"+Integer.toString(level));

        } else {
            UnityPlayer.UnitySendMessage("CustomManager", "ShowSigna",  "Mobile^" + Integer.toString(signalStrength.getLevel())+  "^"+Integer.toString(level))  ;
        }
    }
}
