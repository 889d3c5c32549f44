/*
 * Holds the uuid of the PC a bind reply goes to and two integers, and copies all three into the
 * report object that MessagePusher.send then encrypts.
 */
package com.tencent.mtt.external.snifferconn.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whom a bind reply goes to, and the two numbers it carries.
 */
public class BindResponse {
    /**
     * Package-private because MessagePusher.send uses it to find the PC's socket and binding.
     */
    final String uuid;
    private final int arg1;
    private final int arg2;

    public BindResponse(String uuid, int arg1, int arg2) {
        this.uuid = uuid;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    void writeTo(JSONObject report) throws JSONException {
        report.put("uuid", uuid);
        report.put("arg1", arg1);
        report.put("arg2", arg2);
    }
}
