/*
 * The host reads the plug-in's version and hands in its own IProxy and a Context, so calls can go
 * both ways through doMethod.
 */
package com.tencent.mtt.external.snifferconn.csinterface;

import android.content.Context;

/**
 * What the host loads: the plug-in's version, and the host's proxy handed in.
 */
public interface IPlugin extends IProxy {
    String getVersion();

    void setClient(IProxy client, Context cxt);
}
