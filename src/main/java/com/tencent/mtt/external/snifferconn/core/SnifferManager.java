/*
 * Singleton facade for the host's calls, where each method forwards to DeviceSnifferManager, often
 * through its handler. start sets the shared started flag, sends the sniffer request and writes
 * the device info file. release destroys the manager only if start ran. onTaskFinished moves a
 * finished download from the state-report registry to pendingInstalls and opens the system
 * installer on the file.
 */
package com.tencent.mtt.external.snifferconn.core;

import android.content.Intent;
import android.net.Uri;

import com.tencent.mtt.external.snifferconn.proxy.SnifferApi;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the host's calls reach; each hands on to DeviceSnifferManager.
 */
public class SnifferManager {
    /**
     * The bound PCs, uuid to address.
     */
    public static final Map<String, String> sharedData = MessagePusher.hostMap;
    /**
     * Thirty seconds, in milliseconds, before the retry in onRequestFailed.
     */
    static final int RETRY_DELAY = 30000;

    private static final SnifferManager instance = new SnifferManager();

    public static SnifferManager getInstance() {
        return instance;
    }

    public void start() {
        // Set before any work, so release still tears down if starting fails part way.
        SnifferState.instance.started = true;
        DeviceSnifferManager.getInstance().sendSnifferRequest();
        // The USB side reads the device info from the host's sniffer folder.
        DeviceSnifferManager.getInstance().writeDeviceInfo(SnifferApi.getSnifferFile().getAbsolutePath());
    }

    /**
     * req is handled as a request from a PC.
     */
    public void handleJson(JSONObject req) {
        // Posted as message what 0, the same form in which MessagePusher posts a PC's request.
        DeviceSnifferManager.getInstance().handler.obtainMessage(0, req).sendToTarget();
    }

    public void handleCommand(String data) throws JSONException {
        DeviceSnifferManager.getInstance().handleCommand(new JSONObject(data));
    }

    public void handleEvent(String token) {
        DeviceSnifferManager.getInstance().reportToken(token);
    }

    public void handleData(byte[] data) {
        DeviceSnifferManager.getInstance().handleControlMessage(data);
    }

    public void onIpcMessage(IpcMessage ipc) {
        DeviceSnifferManager.getInstance().handleAuthRequest(ipc.getRequest());
    }

    public void requestToken() {
        DeviceSnifferManager.getInstance().requestTokenIfNeeded();
    }

    /**
     * Sends the sniffer request again after a delay, the last one forgotten first.
     */
    public void onRequestFailed() {
        final DeviceSnifferManager manager = DeviceSnifferManager.getInstance();
        manager.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    manager.handleCommand(new JSONObject().put("type", "setting_pref"));
                } catch (JSONException e) {
                }
            }
        }, RETRY_DELAY);
    }

    /**
     * call's download is done: it waits for its package to be installed, and the installer opens
     * on the downloaded file.
     */
    public void onTaskFinished(JSONObject result, StateCallback call) {
        // call must be a SnifferListener; any other StateCallback throws ClassCastException here.
        SnifferListener listener = (SnifferListener) call;
        // Removed from listeners, so no later report by callbackid reaches it; it waits in
        // pendingInstalls under its pkgName instead.
        StateCallback.listeners.remove(listener.getId());
        SnifferHelper.pendingInstalls.put(listener.getJson().optString("pkgName"), listener);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(result.optString("path"))),
                "application/vnd.android.package-archive");
        // Needed to start an activity from a context that may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SnifferApi.getContext().startActivity(intent);
    }

    public void release() {
        // The flag makes repeated release calls, or a release without a start, do nothing.
        if (SnifferState.instance.started) {
            DeviceSnifferManager.getInstance().destroy();
            SnifferState.instance.started = false;
        }
    }
}
