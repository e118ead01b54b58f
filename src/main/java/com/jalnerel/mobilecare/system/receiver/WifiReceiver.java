/*
 * Watches Wi-Fi network state broadcasts and runs a Wi-Fi security check through
 * WifiSecurityHelper ten seconds after a new connection. The connected field remembers the last
 * reported state, so repeated CONNECTED broadcasts do not schedule more checks; a DISCONNECTED
 * broadcast arms it again. Nothing happens while the ScanSettings gate reports disabled.
 */
package com.jalnerel.mobilecare.system.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.security.paymentsecurity.helper.WifiSecurityHelper;

import wifi.ScanSettings;

public class WifiReceiver extends BroadcastReceiver {

    private final ScanSettings stateGuard = new ScanSettings();
    /**
     * Bound to the main looper, so the delayed check runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Prefers the NetworkInfo carried by the broadcast. If reading it throws or it is not a
     * NetworkInfo, falls back to the currently active network, and returns null when no
     * ConnectivityManager is available.
     */
    private NetworkInfo getNetworkInfo(Intent intent) {
        Object o = null;
        try {
            o = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (o instanceof NetworkInfo) {
            return (NetworkInfo) o;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) DeviceUtils
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            return connectivityManager.getActiveNetworkInfo();
        }

        return null;
    }

    /**
     * Held per receiver instance, so duplicate CONNECTED broadcasts are caught only while the same
     * instance receives them.
     */
    private boolean connected;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (!stateGuard.isEnabled()) {
            return;
        }

        String action = intent.getAction();
        LogUtils.logInfoTagged("netStateChanged", action);
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = getNetworkInfo(intent);
            if (networkInfo != null) {
                LogUtils.logInfoTagged("netStateChanged", networkInfo.getState().name());
                if (!connected && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
// 网络连接
                    LogUtils.logInfoTagged("netStateChanged", "State.CONNECTED");
                    connected = true;
                    // Clears any pending check, such as one left from a connection that dropped
                    // within ten seconds, so only the latest connection's check runs.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WifiSecurityHelper.getInstance().setContext(context);
                            WifiSecurityHelper.getInstance().checkWifiSecurity(true);
                        }
                    }, 10 * 1000L);
                } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
// 网络断开
                    LogUtils.logInfoTagged("netStateChanged", "State.DISCONNECTED");
                    // Only DISCONNECTED resets the flag; states such as CONNECTING or SUSPENDED
                    // leave it unchanged.
                    connected = false;
                }
            }
        }
    }

}
