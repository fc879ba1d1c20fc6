/*
 * Answers connectivity questions through ConnectivityManager and defines a base receiver for
 * connectivity-change broadcasts. Each of the three private checks reads the active NetworkInfo
 * and requires it to be non-null and connected; the Wi-Fi and mobile variants also compare its
 * type. The register and unregister helpers attach a ConnectivityReceiver with its shared
 * CONNECTIVITY_ACTION filter and must be paired on the same Context and receiver instance. Unlike
 * the checks, the receiver inspects the Wi-Fi and mobile NetworkInfo separately rather than only
 * the active network.
 */
package com.calnenex.osdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil {

    /**
     * Private constructor: the class is used only through its static members.
     */
    private NetworkUtil() {
    
    }
    
    /*******************************************
     * 判定WIFI连接情况
     * @param context
     * 
     * */
    private static boolean hasWifiConnection(Context context) {
        // Starting from false means that no active network, or one that is not connected, yields
        // false.
        boolean ret = false;
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isConnected()) {
            // Only the active (default) network is consulted, so a Wi-Fi link that is connected
            // but not the default still yields false.
            ret = activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return ret;
    }
    
    /**
     * 判定手机网络连接情况
     * @param context
     * 
     * */
    private static boolean hasMobileConnection(Context context) {
        boolean ret = false;
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isConnected()) {
            // Same rule as the Wi-Fi check: a connected active network of any other type, e.g.
            // Wi-Fi, yields false.
            ret = activeInfo.getType() == ConnectivityManager.TYPE_MOBILE;
        }
        return ret;
    }
    
    /**
     * 检测网络连接
     * @oaram context
     * */
	private static boolean isNetworkConnected(Context context) {
		boolean isConncted = false;
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
        // isConnected is false for intermediate states such as CONNECTING, so only a usable link
        // counts.
        if (activeInfo != null && activeInfo.isConnected()) {
            isConncted = true;
        }

        return isConncted;
	}

    
    private static Intent registerConnectivityReceiver(Context context, ConnectivityReceiver connectivityReceiver) {
        // Returns the most recent sticky broadcast matching the filter, or null if there is none.
        return context.registerReceiver(connectivityReceiver, ConnectivityReceiver.connectivityFilter);
    }
    
    private static void unregisterConnectivityReceiver(Context context, ConnectivityReceiver connectivityReceiver) {
        // Android throws IllegalArgumentException if this receiver was not registered on this
        // context.
        context.unregisterReceiver(connectivityReceiver);
    }
    
    /**
     * Abstract network connectivity receiver.
     */
    public static abstract class ConnectivityReceiver extends BroadcastReceiver {
    
        /**
         * A single static filter instance is shared by every receiver subclass.
         */
        public static final IntentFilter connectivityFilter =
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    
        protected abstract void onNetworkConnected();
        protected abstract void onNetworkDisconnected();
    
        @Override
        public final void onReceive(Context context, Intent intent) {
            ConnectivityManager manager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            
            // getNetworkInfo returns null on devices without that network type, which the null
            // checks below handle.
            NetworkInfo wifiNetwork =
                    manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobNetwork =
                    manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            
            boolean isWifiNetworkConnectAvailable =
                    wifiNetwork != null && wifiNetwork.isConnected();
            boolean isMobNetworkConnectAvailable =
                    mobNetwork != null && mobNetwork.isConnected();
            
            // Example: Wi-Fi connected and mobile null gives true; both null gives false.
            boolean isAnyNetworkConnected =
                    isWifiNetworkConnectAvailable || isMobNetworkConnectAvailable;
            
            // the state is evaluated, but no callback is notified
            if (!isAnyNetworkConnected) {
                // A type counts as disconnected if it is absent or in state DISCONNECTED, so Wi-Fi
                // in CONNECTING with mobile null makes this false and skips the early return.
                boolean isWifiNetworkDisconnected =
                        wifiNetwork == null ||
                        (wifiNetwork != null && wifiNetwork.getState() == NetworkInfo.State.DISCONNECTED);
                boolean isMobNetworkDisconnected =
                        mobNetwork == null ||
                        (mobNetwork != null && mobNetwork.getState() == NetworkInfo.State.DISCONNECTED);
                
                if (isWifiNetworkDisconnected && isMobNetworkDisconnected) {
                    return;
                }
            }
        }
        
    }
}
