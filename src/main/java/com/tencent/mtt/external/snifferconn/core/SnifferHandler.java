/*
 * Dispatches each request JSON posted to it to the DeviceSnifferManager method for its reqtype; an
 * install request becomes a ConfirmTask that the manager runs.
 */
package com.tencent.mtt.external.snifferconn.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;

/**
 * Runs the requests of PCs on the main thread, by their "reqtype".
 */
public class SnifferHandler extends Handler {
    private final DeviceSnifferManager manager;

    public SnifferHandler(DeviceSnifferManager manager) {
        // The main looper makes every manager call below run on the main thread, whichever thread
        // posted the message.
        super(Looper.getMainLooper());
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        JSONObject request = (JSONObject) msg.obj;
        // A missing reqtype gives an empty string, which matches no branch, so the request is
        // dropped.
        String type = request.optString("reqtype");
        if ("bind".equals(type)) {
            manager.handleAuthRequest(request.toString());
        } else if ("confirm".equals(type)) {
            manager.handleConfirmRequest(request);
        } else if ("cancel".equals(type)) {
            manager.cancelByUuid(request);
        } else if ("notify".equals(type)) {
            manager.handlePlaySound(msg.what, request);
        } else if ("install".equals(type)) {
            manager.runTask(new ConfirmTask(request));
        }
    }
}
