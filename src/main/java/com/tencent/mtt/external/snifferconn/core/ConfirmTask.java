/*
 * A SnifferListener whose execute passes its JSON, already stamped with its callbackid, and itself
 * to DeviceSnifferManager.handleAutoOpen.
 */
package com.tencent.mtt.external.snifferconn.core;

import org.json.JSONObject;

/**
 * An app to download and open, straight away or after the user confirms it.
 */
public class ConfirmTask extends SnifferListener {
    public ConfirmTask(JSONObject json) {
        super(json);
    }

    @Override
    public void execute() {
        DeviceSnifferManager.getInstance().handleAutoOpen(getJson(), this);
    }
}
