/*
 * Reads the Wi-Fi address, the gateway BSSID and the active network type from Android's managers;
 * DeviceInfo also uses wifiInfo.
 */
package com.tencent.mtt.external.snifferconn.util;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Network facts from Android's APIs alone.
 */
public class NetUtil {
    /**
     * The Wi-Fi address, dotted, or null while there is none.
     */
    public static String getLocalIp(Context ctx) {
        int ip = wifiInfo(ctx).getIpAddress();
        // getIpAddress gives 0 when there is no Wi-Fi address.
        if (ip == 0) {
            return null;
        }
        // The int holds the first octet in its low byte, so 0x0101A8C0 becomes 192.168.1.1.
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
    }

    public static String getConnectType(Context ctx) {
        NetworkInfo info = NetworkUtils.activeNetwork(ctx);
        return info == null ? null : info.getTypeName();
    }

    public static String getGatewayMac(Context ctx) {
        return wifiInfo(ctx).getBSSID();
    }

    static WifiInfo wifiInfo(Context ctx) {
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm.getConnectionInfo();
    }
}
