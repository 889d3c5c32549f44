/*
 * Sends one UDP datagram of the encrypted device info to the network's .255 address every INTERVAL
 * milliseconds, on the given Handler's thread. Each run posts the next one, so the loop lasts
 * until stop removes it.
 */
package com.tencent.mtt.external.snifferconn.core;

import android.os.Handler;

import com.tencent.mtt.external.snifferconn.proxy.SnifferApi;
import com.tencent.mtt.external.snifferconn.util.NetUtil;

/**
 * Lets PCs find the device: every few seconds one datagram of the device info to the broadcast
 * address of the Wi-Fi network.
 */
public class HostBroadcaster {
    /**
     * The PCs' UDP port.
     */
    public static final Integer port = 8787;
    static final int INTERVAL = 3000;

    private final Handler handler;
    private final Runnable broadcast = new Runnable() {
        @Override
        public void run() {
            String ip = NetUtil.getLocalIp(SnifferApi.getContext());
            if (ip != null) {
                try {
                    SnifferHelper.sendDatagram(DeviceSnifferManager.getInstance().buildDeviceInfo(),
                            ip.substring(0, ip.lastIndexOf('.')) + ".255", port);
                } catch (Exception e) {
                }
            }
            // Rescheduled even without a Wi-Fi address or after a failed send, so broadcasting
            // resumes when Wi-Fi returns.
            handler.postDelayed(this, INTERVAL);
        }
    };

    public HostBroadcaster(Handler handler) {
        this.handler = handler;
    }

    public void start() {
        // Removing first keeps a second start from running two loops at once.
        handler.removeCallbacks(broadcast);
        handler.post(broadcast);
    }

    public void stop() {
        handler.removeCallbacks(broadcast);
    }
}
