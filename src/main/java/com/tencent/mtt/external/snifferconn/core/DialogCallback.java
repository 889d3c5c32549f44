package com.tencent.mtt.external.snifferconn.core;

/**
 * The answer to a host dialog, such as {"ret": "positive"}.
 */
public interface DialogCallback extends SnifferCallback {
}
