/*
 * Plays the PC side of the LAN protocol against the plug-in's two servers: a UDP broadcaster heard
 * on HostBroadcaster.port and a TCP push server on DeviceSnifferManager.port where PCs bind.
 * Control messages start and stop each server by mask. PC requests go in as encrypted lines
 * through sendLine. The device answers either with a line on the same socket or with a datagram to
 * the PC port named in the request's host field. Effects on the host side, such as the confirm
 * event or the dialog, are read from the recorded host calls.
 */
package com.tencent.mtt.external.snifferconn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mtt.external.snifferconn.core.DeviceSnifferManager;
import com.tencent.mtt.external.snifferconn.core.MessagePusher;

import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class LanLinkTest extends SnifferTestBase {
    @Test
    public void pcsFindTheDeviceWhileTheBroadcasterRuns() throws Exception {
        DatagramSocket pc = pcPort();
        // Mask 1 starts the broadcaster alone. 100 ms of looper and real time let the first
        // datagram go out.
        control(1, 1, 1);
        runLooper(100);
        assertEquals("127.0.0.1", receive(pc).get("ip"));
        // Three more seconds of looper time bring a datagram whose reqtype is devinfo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("devinfo", receive(pc).get("reqtype"));

        // Command 0 with a later timestamp stops the broadcaster. Ten seconds of looper time then
        // produce nothing within the one real second that assertNothingArrives waits.
        control(0, 1, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNothingArrives(pc);
    }

    @Test
    public void boundPcGetsTheReportAndUninstallsUntilTheServerStops() throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.app";
        pi.applicationInfo = new ApplicationInfo();
        // A system package signed with the two bytes 01 02, so the report can show its system flag
        // and signature digest.
        pi.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        pi.signatures = new Signature[] { new Signature("0102") };
        shadowOf(app.getPackageManager()).installPackage(pi);
        DatagramSocket pcPort = pcPort();
        // Mask 2 starts the push server alone.
        control(1, 2, 1);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra("level", 40);
        battery.putExtra("scale", 100);
        // With scale 100 the level and the percentage are both 40, so the report's battery_Level
        // of 40 does not tell which of them is sent.
        app.sendBroadcast(battery);

        Socket pc = connectPc();
        sendLine(pc, "{\"reqtype\":\"bind\",\"code\":\"1234\"," + PC + "}");
        JSONObject report = readLine(pc);
        assertEquals("ok", report.get("ret"));
        assertEquals("pc-1", report.get("uuid"));
        assertEquals(DeviceSnifferManager.port, report.get("comet_port"));
        assertTrue(report.getLong("total_space") > 0);
        assertEquals(40, report.get("battery_Level"));
        JSONArray apps = report.getJSONArray("obj");
        // This local shadows the application field, hence this.app below. If the package is
        // missing, it stays null and the digest check fails with a NullPointerException.
        JSONObject app = null;
        for (int i = 0; i < apps.length(); i++) {
            if ("com.example.app".equals(apps.getJSONObject(i).get("pkgName"))) {
                app = apps.getJSONObject(i);
            }
        }
        assertEquals("0cb988d042a7f28dd5fe2b55b3f5ac7a", app.get("signedMd5")); // MD5 of 01 02
        assertEquals(true, app.get("isSystemApp"));
        assertEquals("127.0.0.1", MessagePusher.hostMap.get("pc-1"));

        // Removing the package makes the plug-in send an uninstall datagram to the host address
        // the bound PC gave in its PC fields.
        this.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.app")));
        runLooper(100);
        JSONObject uninstall = receive(pcPort);
        assertEquals("uninstall", uninstall.get("reqtype"));
        assertEquals("com.example.app", uninstall.get("pkgName"));

        // Stopping with mask 2 forgets the bound PCs and closes the push server's port.
        control(0, 2, 2);
        assertTrue(MessagePusher.hostMap.isEmpty());
        assertFalse(pushServerListens());
    }

    @Test
    public void confirmationsGoBackToThePc() throws Exception {
        DatagramSocket pcPort = pcPort();
        control(1, 2, 1);
        Socket pc = connectPc();
        // A confirm without needConfirm is answered at once, by datagram rather than on the
        // socket.
        sendLine(pc, "{\"reqtype\":\"confirm\"," + PC + "}");
        assertEquals("confirm", receive(pcPort).get("reqtype"));

        // With needConfirm and mode 0, the host gets call 20 carrying the code and uuid. The reply
        // is held until the host sends its sendBindRsp message.
        sendLine(pc, "{\"reqtype\":\"confirm\",\"needConfirm\":true,\"mode\":0,\"name\":\"PC\",\"code\":\"5678\"," + PC + "}");
        Bundle event = (Bundle) calls(20).get(0);
        assertEquals("5678", event.getString("code"));
        assertEquals("pc-1", event.getString("uuid"));
        plugin.doMethod(5, "{\"type\":\"sendBindRsp\"}");
        assertEquals("5678", receive(pcPort).get("code"));

        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is in place before the mode 2 request is handled.
        shadowOf(sensors).addSensor(accelerometer);
        sendLine(pc, "{\"reqtype\":\"confirm\",\"needConfirm\":true,\"mode\":2,\"times\":2,\"code\":\"1\"," + PC + "}");
        // Mode 2 with times 2 needs two readings, here 20 along x each, before the code goes back.
        for (int i = 0; i < 2; i++) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[] { 20, 0, 0 }).build());
        }
        assertEquals("1", receive(pcPort).get("code"));

        // Mode 1 with a 1000 ms timeout: once a second of looper time has passed, a late
        // sendBindRsp sends nothing.
        sendLine(pc, "{\"reqtype\":\"confirm\",\"needConfirm\":true,\"mode\":1,\"timeout\":1000,\"code\":\"2\"," + PC + "}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        plugin.doMethod(5, "{\"type\":\"sendBindRsp\"}");
        assertNothingArrives(pcPort);
    }

    @Test
    public void notifyShowsTheHostDialog() throws Exception {
        control(1, 2, 1);
        sendLine(connectPc(), "{\"reqtype\":\"notify\",\"title\":\"hello\"," + PC + "}");
        // A notify becomes host call 19, the same call that shows the confirm dialog in
        // HostLinkTest.
        assertEquals("hello", ((JSONObject) calls(19).get(0)).get("title"));
    }

    /**
     * Passes only if no datagram comes within one real second. It also shortens that socket's
     * timeout from 5 s for any later receive.
     */
    private static void assertNothingArrives(DatagramSocket pc) throws Exception {
        pc.setSoTimeout(1000);
        try {
            receive(pc);
            throw new AssertionError("a datagram arrived");
        } catch (SocketTimeoutException expected) {
        }
    }
}
