/*
 * Updates the application-wide static network flag whenever a connectivity-change broadcast
 * arrives, and ignores any other action. The flag is true only while an active network is
 * connected.
 */
package com.briritra.wealth.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.briritra.wealth.MyApplication;
import com.briritra.wealth.util.NetUtils;

/**
 * 网络变化广播，更新MyApplication.networkState
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            MyApplication.networkState = NetUtils.isNetConnected(context);
        }
    }
}
