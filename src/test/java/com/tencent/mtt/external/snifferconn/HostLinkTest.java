package com.tencent.mtt.external.snifferconn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mtt.external.snifferconn.core.DeviceSnifferManager;
import com.tencent.mtt.external.snifferconn.core.SnifferListener;
import com.tencent.mtt.external.snifferconn.core.SnifferState;
import com.tencent.mtt.external.snifferconn.protocol.DeviceSnifferRequest;
import com.tencent.mtt.external.snifferconn.protocol.Message;
import com.tencent.mtt.external.snifferconn.protocol.ReportDeviceTokenRequest;
import com.tencent.mtt.external.snifferconn.util.CryptoUtil;
import com.tencent.mtt.external.snifferconn.util.FileUtil;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class HostLinkTest extends SnifferTestBase {
    @Test
    public void startSendsTheDeviceRequestOnceAndWritesTheDeviceInfo() throws Exception {
        assertEquals("5.7", plugin.doMethod(10, null));
        // A start before any token sends no device request. The next lines give the token and then
        // report success as reqType 7, and only after that does a second start send the request.
        plugin.doMethod(4, null);
        assertEquals(1, calls(9).size()); // no token yet: the host is asked for its config
        assertTrue(requests("DeviceSnifferHandle").isEmpty());

        plugin.doMethod(6, "token-1");
        assertEquals("token-1", ((ReportDeviceTokenRequest) requests("ReportDeviceToken").get(0)).sToken);
        plugin.doMethod(0, result(7, true));
        plugin.doMethod(4, null);

        List<Object> sent = requests("DeviceSnifferHandle");
        // Exactly one request across both starts, because the first, tokenless start sent none.
        assertEquals(1, sent.size());
        DeviceSnifferRequest req = (DeviceSnifferRequest) sent.get(0);
        // Each field comes from the test setup: the GUID bytes from the host's action 10 answer,
        // and the IP and gateway MAC from joinWifi, the MAC being its BSSID.
        assertArrayEquals(new byte[] { 1, 2, 3 }, req.sGUID);
        assertEquals("127.0.0.1", req.sIp);
        assertEquals("02:00:00:00:00:01", req.sGatewayMac);
        assertEquals(Build.MODEL, req.sDeviceName);
        assertEquals(1, req.iStatus);
        assertEquals("Android", new JSONObject(req.exArg).getString("devtype"));
        assertTrue(((SnifferState) plugin.doMethod(9, null)).started);

        // The info file is written in the host's folder (action 22) off the test thread. The loop
        // therefore polls up to 100 times at 50 ms, about 5 s, until the file has content.
        File info = new File(folder.getRoot(), ".temp256314896");
        for (int i = 0; i < 100 && info.length() == 0; i++) {
            Thread.sleep(50);
        }
        String text = FileUtil.readFile(info.getPath());
        // The content is encrypted under cryptKey, the same key the PC lines and datagrams use.
        assertEquals("127.0.0.1", new JSONObject(CryptoUtil.decrypt(text, DeviceSnifferManager.cryptKey)).get("ip"));
    }

    @Test
    public void failedRequestIsSentAgainLaterAndCode1014AsksForAToken() throws Exception {
        startWithToken();
        // reqType 6 answers the device request, and a failure schedules a resend on the main
        // looper.
        plugin.doMethod(0, result(6, false));
        // After 29 s of looper time nothing has been resent, and by 31 s one resend has gone out,
        // so the delay lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(1, requests("DeviceSnifferHandle").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, requests("DeviceSnifferHandle").size());

        Bundle needsToken = result(6, true);
        needsToken.putInt("ret", 1014);
        // Code 1014 in a successful answer makes the plug-in ask the host again. Host call 9 goes
        // from 1, made by the tokenless start inside startWithToken, to 2.
        plugin.doMethod(0, needsToken);
        assertEquals(2, calls(9).size());
    }

    @Test
    public void disabledCommandStopsTheLanParts() throws Exception {
        startWithToken();
        // Command 1 with mask 3 starts both the broadcaster and the push server.
        control(1, 3, 1);
        assertTrue(pushServerListens());
        Bundle off = new Bundle();
        off.putString("key", "key_enable_sniffer");
        off.putBoolean("value", false);
        // Written straight into the host's settings, bypassing the plug-in, so the plug-in's
        // reaction shows only after the cmd message below.
        host.doMethod(8, off);

        plugin.doMethod(5, "{\"type\":\"cmd\"}");
        assertEquals(1, calls(13).size());
        assertFalse(pushServerListens());
    }

    @Test
    public void dialogAnswerReachesItsCallbackOnceAndOtherJsonIsAPcRequest() throws Exception {
        final List<JSONObject> answers = new ArrayList<JSONObject>();
        SnifferListener listener = new SnifferListener(new JSONObject()) {
            @Override
            public void execute() {
            }

            @Override
            public void onResult(JSONObject result) {
                answers.add(result);
            }
        };
        // The host shows the dialog through call 19. Its JSON carries the snifferCallback key that
        // ties an answer to this listener.
        DeviceSnifferManager.getInstance().showConfirmDialog(listener, new JSONObject());
        String key = ((JSONObject) calls(19).get(0)).getString("snifferCallback");
        String answer = new JSONObject().put("snifferCallback", key).put("ret", "negative").toString();
        plugin.doMethod(3, answer);
        // The second, identical answer finds no callback left under that key, so onResult runs
        // only once.
        plugin.doMethod(3, answer);
        assertEquals(1, answers.size());
        assertEquals("negative", answers.get(0).get("ret"));

        // JSON without a snifferCallback key is handled as a PC request. Once the looper has run,
        // the cancel reaches the host as call 21 with its uuid.
        plugin.doMethod(3, "{\"reqtype\":\"cancel\",\"uuid\":\"pc-1\"}");
        runLooper(100);
        assertEquals("pc-1", calls(21).get(0));
    }

    @Test
    public void ipcMessagesStartSniffingOrBindAPc() throws Exception {
        startWithToken();
        control(1, 3, 1);
        Message start = new Message();
        // eType 7 starts sniffing: the plug-in answers true and makes host call 18.
        start.eType = 7;
        assertEquals(true, plugin.doMethod(8, serialize(start)));
        assertEquals(1, calls(18).size());
        // Bytes that are not a serialized Message give false, and no exception reaches the caller.
        assertEquals(false, plugin.doMethod(8, new byte[] { 1, 2 }));

        Socket pc = connectPc();
        // A bind request that carries no code gets a refuse line on the same socket straight away.
        sendLine(pc, "{\"reqtype\":\"bind\",\"uuid\":\"pc-1\",\"qq\":\"other\"}");
        assertEquals("refuse", readLine(pc).get("ret"));
        Message bind = new Message();
        bind.eType = 8;
        bind.eMode = 1;
        bind.sUuid = "pc-1";
        bind.sUin = "other";
        bind.sCode = "1234";
        plugin.doMethod(8, serialize(bind)); // by account id, which must match: the code is not read
        assertEquals("refuse", readLine(pc).get("ret"));
        // Once this matches the host's identifier 10001 from SnifferTestBase, the bind succeeds
        // and the PC's address enters the map that action 2 returns.
        bind.sUin = "10001";
        assertEquals(true, plugin.doMethod(8, serialize(bind)));
        assertEquals("ok", readLine(pc).get("ret"));
        assertEquals("127.0.0.1", ((Map<?, ?>) plugin.doMethod(2, null)).get("pc-1"));

        // Action 11 stops everything: the started flag is cleared, and the bound PCs and every
        // receiver registered on the application are gone.
        plugin.doMethod(11, null);
        assertFalse(((SnifferState) plugin.doMethod(9, null)).started);
        assertTrue(((Map<?, ?>) plugin.doMethod(2, null)).isEmpty());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}
