/*
 * Each new listener takes a unique id, stamps it into its JSON as "callbackid", and registers
 * itself in both StateCallback.listeners and pendingTasks. Every result the host reports is merged
 * into that JSON, and the whole object is sent to the PC named in its "host".
 */
package com.tencent.mtt.external.snifferconn.core;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request from a PC or the USB file; its results go back to the PC in its "host".
 */
public abstract class SnifferListener extends StateCallback {
    public static final Map<Long, SnifferListener> pendingTasks = new ConcurrentHashMap<Long, SnifferListener>();
    /**
     * Seeded with the clock, so the ids of one run differ from those of an earlier run.
     */
    private static final AtomicLong lastId = new AtomicLong(System.currentTimeMillis());

    private final long id = lastId.incrementAndGet();
    private final JSONObject json;

    public SnifferListener(JSONObject json) {
        this.json = json;
        try {
            json.put("callbackid", id);
        } catch (JSONException e) {
        }
        listeners.put(id, this);
        pendingTasks.put(id, this);
    }

    public long getId() {
        return id;
    }

    public JSONObject getJson() {
        return json;
    }

    public abstract void execute();

    @Override
    public void onResult(JSONObject result) {
        try {
            Iterator<String> keys = result.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Later keys overwrite earlier ones: a result with state 4 replaces state 3, and
                // the merged JSON keeps growing.
                json.put(key, result.get(key));
            }
        } catch (JSONException e) {
        }
        SnifferHelper.sendMessage(json);
    }
}
