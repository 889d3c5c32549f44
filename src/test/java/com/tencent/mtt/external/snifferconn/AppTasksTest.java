/*
 * End-to-end tests of install tasks through the plug-in's doMethod: a PC's install request over
 * TCP runs through state reports to the installer and the package-added broadcast, a request
 * without autoOpen asks the user, and encrypted files in the sniffer folder raise dialogs on boot.
 * Host calls are checked by their recorded ids, and the PC's side by the datagrams that arrive on
 * its UDP port.
 */
package com.tencent.mtt.external.snifferconn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.tencent.mtt.external.snifferconn.core.DeviceSnifferManager;
import com.tencent.mtt.external.snifferconn.core.SnifferListener;
import com.tencent.mtt.external.snifferconn.util.CryptoUtil;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramSocket;

import org.json.JSONObject;
import org.junit.Test;

public class AppTasksTest extends SnifferTestBase {
    @Test
    public void installRequestRunsUntilThePackageIsAdded() throws Exception {
        DatagramSocket pc = pcPort();
        // Turns the pusher on (mask 2) with timestamp 1 so a PC can connect over TCP.
        control(1, 2, 1);
        sendLine(connectPc(), "{\"reqtype\":\"install\",\"autoOpen\":true,\"pkgName\":\"com.example.app\","
                + PC + "}");
        assertEquals(3, receive(pc).get("state"));
        // The callbackid the task stamped into its JSON, read from the first recorded host call of
        // id 16.
        long id = ((JSONObject) calls(16).get(0)).getLong("callbackid");

        // State reports sent to the plug-in with that callbackid are merged and forwarded to the
        // PC.
        plugin.doMethod(1, new JSONObject().put("callbackid", id).put("state", 4));
        assertEquals(4, receive(pc).get("state"));
        plugin.doMethod(1, new JSONObject().put("callbackid", id).put("state", 5).put("path", "/sdcard/app.apk"));
        assertEquals(5, receive(pc).get("state"));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("/sdcard/app.apk", installer.getData().getPath());
        assertEquals("application/vnd.android.package-archive", installer.getType());

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));
        runLooper(100);
        assertEquals(7, receive(pc).get("state"));
        // After the package-added broadcast, the PC gets state 7 and the task leaves pendingTasks.
        assertFalse(SnifferListener.pendingTasks.containsKey(id));
    }

    @Test
    public void installRequestWithoutAutoOpenAsksTheUser() throws Exception {
        // Without autoOpen the request leads to a host call of id 19 carrying pkgName, and to no
        // call of id 16.
        plugin.doMethod(3, "{\"reqtype\":\"install\",\"playSound\":true,\"pkgName\":\"com.example.app\"}");
        runLooper(100);
        assertEquals("com.example.app", ((JSONObject) calls(19).get(0)).get("pkgName"));
        assertTrue(calls(16).isEmpty());
    }

    @Test
    public void usbFilesAskTheHostOnBoot() throws Exception {
        // Encrypted with cryptKey, the key the reading side decrypts with.
        File download = write(".tmp536482", "{\"pkgName\":\"com.example.usb\",\"autoOpen\":true}");
        write(".temp050225", "qb://bind?id=1");
        plugin.doMethod(5, "{\"type\":\"qb_state\",\"state\":\"boot\"}");
        // Polls up to 100 times at 50 ms, about five seconds, because the boot files are handled
        // off the test thread.
        for (int i = 0; i < 100 && calls(19).size() < 2; i++) {
            Thread.sleep(50);
        }
        JSONObject dialog = (JSONObject) calls(19).get(0);
        assertEquals("qb://bind?id=1", ((JSONObject) calls(19).get(1)).get("bindUrl"));

        // A positive answer to the first dialog, matched by its snifferCallback, leads to host
        // call 16 with bindName USB and deletes the file.
        plugin.doMethod(3, new JSONObject().put("snifferCallback", dialog.get("snifferCallback"))
                .put("ret", "positive").toString());
        JSONObject request = (JSONObject) calls(16).get(0);
        assertEquals("com.example.usb", request.get("pkgName"));
        assertEquals("USB", request.get("bindName"));
        assertFalse(download.exists());
    }

    private File write(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        FileWriter out = new FileWriter(file);
        out.write(CryptoUtil.encrypt(content, DeviceSnifferManager.cryptKey));
        out.close();
        return file;
    }
}
