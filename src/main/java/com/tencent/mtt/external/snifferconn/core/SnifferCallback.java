/*
 * Receives the outcome of a dialog, a task or a state report as one JSON object.
 */
package com.tencent.mtt.external.snifferconn.core;

import org.json.JSONObject;

public interface SnifferCallback {
    void onResult(JSONObject result);
}
