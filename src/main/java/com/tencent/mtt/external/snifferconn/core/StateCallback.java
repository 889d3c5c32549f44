/*
 * Registry by callbackid: each SnifferListener adds itself when created, and
 * SnifferManager.onTaskFinished removes it once its download finishes.
 */
package com.tencent.mtt.external.snifferconn.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A callback that the host's state reports reach by "callbackid".
 */
public abstract class StateCallback implements SnifferCallback {
    public static final Map<Long, StateCallback> listeners = new ConcurrentHashMap<Long, StateCallback>();
}
