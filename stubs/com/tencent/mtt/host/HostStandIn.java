package com.tencent.mtt.host;

import android.os.Bundle;

import com.tencent.mtt.external.snifferconn.csinterface.IProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host app, which can't be had here. It keeps settings (4, 6, 7, 8) in a map and
 * answers the caller's default while one is unset; it answers the identifier (1), GUID (2),
 * QUA (3), GUID bytes (10) and file folder (22) it was given; it records and prints
 * every call, and answers null to the rest.
 */
public class HostStandIn implements IProxy {
    /**
     * Every call: { action id, data }.
     */
    public final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());

    private final Map<String, Object> settings = new HashMap<String, Object>();
    private final String identifier;
    private final String guid;
    private final String qua;
    private final byte[] guidBytes;
    private final File folder;

    public HostStandIn(String identifier, String guid, String qua, byte[] guidBytes, File folder) {
        this.identifier = identifier;
        this.guid = guid;
        this.qua = qua;
        this.guidBytes = guidBytes;
        this.folder = folder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <I, O> O doMethod(int actionId, I data) {
        calls.add(new Object[] { actionId, data });
        System.out.println("host call " + actionId + ": " + data);
        switch (actionId) {
        case 1:
            return (O) identifier;
        case 2:
            return (O) guid;
        case 3:
            return (O) qua;
        case 10:
            return (O) guidBytes;
        case 22:
            return (O) folder;
        case 4:
        case 7:
            Bundle query = (Bundle) data;
            String key = query.getString("key");
            return (O) (settings.containsKey(key) ? settings.get(key) : query.get("default"));
        case 6:
        case 8:
            Bundle setting = (Bundle) data;
            settings.put(setting.getString("key"), setting.get("value"));
            return null;
        default:
            return null;
        }
    }
}
