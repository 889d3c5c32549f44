/*
 * Reads the model, the IMEI and the Wi-Fi MAC from Android to describe the device.
 */
package com.tencent.mtt.external.snifferconn.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class DeviceInfo {
    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * Empty where the system refuses it.
     */
    public static String getImei(Context ctx) {
        try {
            String imei = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            // A null IMEI also becomes empty, so callers never see null.
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getMacAddress(Context ctx) {
        return NetUtil.wifiInfo(ctx).getMacAddress();
    }
}
