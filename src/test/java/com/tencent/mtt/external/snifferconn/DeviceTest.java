/*
 * Tests the device info text, the handling of control messages and the resend on a connectivity
 * change, through the plug-in's doMethod and the recorded host calls.
 */
package com.tencent.mtt.external.snifferconn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;

import com.tencent.mtt.external.snifferconn.core.DeviceSnifferManager;
import com.tencent.mtt.external.snifferconn.protocol.DeviceCtrlMsg;
import com.tencent.mtt.external.snifferconn.util.BytesCodec;
import com.tencent.mtt.external.snifferconn.util.CryptoUtil;
import com.tencent.mtt.external.snifferconn.util.MessageCodec;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class DeviceTest extends SnifferTestBase {
    @Test
    public void deviceInfoDecryptsToTheDevicesJson() throws Exception {
        String text = DeviceSnifferManager.getInstance().buildDeviceInfo();
        // The device info is text that decrypts with cryptKey to one JSON object; the expected
        // values come from the test environment.
        JSONObject info = new JSONObject(CryptoUtil.decrypt(text, DeviceSnifferManager.cryptKey));
        assertEquals("127.0.0.1", info.get("ip"));
        assertEquals(DeviceSnifferManager.port, info.get("port"));
        assertEquals(Build.MODEL, info.get("name"));
        assertEquals("02:00:00:00:00:02", info.get("mac"));
        assertEquals("02:00:00:00:00:01", info.get("gatewayMac"));
        assertEquals("10001", info.get("qq"));
        assertEquals("guid-1", info.get("guid"));
        assertEquals("qua", info.get("qua"));
    }

    @Test
    public void newestControlMessageTurnsTheLanPartsOnAndOff() throws Exception {
        // The control arguments are iCmd, mask and iTimestamp, so 1, 3, 100 turns both LAN parts
        // on.
        control(1, 3, 100);
        assertTrue(pushServerListens());
        // The stored value is the Base64 of the serialized DeviceCtrlMsg, taken from the last
        // recorded host call of id 6.
        String stored = stored();
        assertEquals(100, MessageCodec.decode(DeviceCtrlMsg.class, BytesCodec.decodeBytes(stored)).iTimestamp);

        control(0, 3, 50); // older than the stored one
        plugin.doMethod(7, new byte[] { 1, 2, 3 }); // no DeviceCtrlMsg
        // Neither the older message nor the undecodable bytes change what is stored or stop the
        // server.
        assertEquals(stored, stored());
        assertTrue(pushServerListens());

        // A newer message with iCmd 0 and mask 2 turns the pusher off.
        control(0, 2, 200);
        assertFalse(pushServerListens());
    }

    private String stored() {
        List<Object> sets = calls(6);
        return ((Bundle) sets.get(sets.size() - 1)).getString("value");
    }

    @Test
    public void connectivityChangeSendsTheRequestAgain() throws Exception {
        startWithToken();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runLooper(300);
        assertEquals(1, requests("DeviceSnifferHandle").size()); // the same request is not sent twice

        // A new gateway MAC changes the request, so a second one is sent; the loop waits up to
        // five seconds for it.
        joinWifi("02:00:00:00:00:03");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (int i = 0; i < 50 && requests("DeviceSnifferHandle").size() < 2; i++) {
            runLooper(100);
        }
        assertEquals(2, requests("DeviceSnifferHandle").size());
    }
}
