/*
 * Holds the single started flag that SnifferManager.start sets and that release checks and clears.
 */
package com.tencent.mtt.external.snifferconn.core;

public class SnifferState {
    public static final SnifferState instance = new SnifferState();

    public boolean started = false;
}
