/*
 * Static helpers that the core shares: UDP sending on short-lived threads, the fixed key text, the
 * registry of downloads waiting to be installed, handing auto-open requests to the host, and
 * playing the notification sound. sendMessage encrypts a result JSON and sends it to the PC named
 * in its "host". HostBroadcaster uses sendDatagram too.
 */
package com.tencent.mtt.external.snifferconn.core;

import android.media.Ringtone;
import android.media.RingtoneManager;

import com.tencent.mtt.external.snifferconn.proxy.SnifferApi;
import com.tencent.mtt.external.snifferconn.util.CryptoUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class SnifferHelper {
    /**
     * Downloaded apps waiting to be installed, by package name.
     */
    public static final Map<String, SnifferListener> pendingInstalls = new ConcurrentHashMap<String, SnifferListener>();

    /**
     * The AES key of the LAN link. PCs decrypt with it, so it is the same on every device.
     */
    public static String createCryptKey() {
        return "snifferconn-lan-5";
    }

    /**
     * One datagram of the encrypted js to js's "host" ("ip:port").
     */
    public static void sendMessage(JSONObject js) {
        try {
            // A missing "host", a host without a colon or a bad port throws, and the message is
            // dropped without a trace.
            String host = js.getString("host");
            int colon = host.lastIndexOf(':');
            sendDatagram(CryptoUtil.encrypt(js.toString(), DeviceSnifferManager.cryptKey),
                    host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)));
        } catch (Exception e) {
        }
    }

    static void sendDatagram(final String text, final String ip, final int port) {
        // Each datagram gets its own thread and socket, so callers on the main thread never wait
        // on the network.
        new Thread("snifferSend") {
            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    byte[] data = text.getBytes("UTF-8");
                    socket = new DatagramSocket();
                    // Needed for sends to a .255 address, such as the ones HostBroadcaster makes.
                    socket.setBroadcast(true);
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
                } catch (IOException e) {
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        }.start();
    }

    /**
     * The host downloads and opens the app, and reports its states by "callbackid".
     */
    public static void startAutoOpen(JSONObject request, SnifferListener task) {
        SnifferApi.sendJsonRequest(request);
    }

    public static void playSound() {
        Ringtone ringtone = RingtoneManager.getRingtone(SnifferApi.getContext(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // getRingtone returns null when no ringtone can be made, and then nothing plays.
        if (ringtone != null) {
            ringtone.play();
        }
    }
}
