package com.tencent.mtt.external.snifferconn.csinterface;

/**
 * One entry point, called with a numeric action id, between the host and the plug-in.
 */
public interface IProxy {
    <I, O> O doMethod(int actionId, I data);
}
