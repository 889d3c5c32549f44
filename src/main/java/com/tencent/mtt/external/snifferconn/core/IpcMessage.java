/*
 * Builds the bind request JSON from a Message once, in the constructor, so getRequest only returns
 * the stored text for DeviceSnifferManager.handleAuthRequest.
 */
package com.tencent.mtt.external.snifferconn.core;

import com.tencent.mtt.external.snifferconn.protocol.Message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bind request of an IPC message of eType 8, as the JSON text that handleAuthRequest reads:
 * the account id in eMode 1, the code otherwise.
 */
public class IpcMessage {
    private final String request;

    public IpcMessage(Message msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", msg.sUuid);
            if (msg.eMode == 1) {
                json.put("qq", msg.sUin);
            } else {
                json.put("code", msg.sCode);
            }
        } catch (JSONException e) {
        }
        // Reached even after a JSONException, with whatever fields were put before it.
        request = json.toString();
    }

    public String getRequest() {
        return request;
    }
}
