/*
 * Starts with a token, enables both servers, runs the looper for the set time and then stops the
 * plug-in with action 11.
 */
package com.tencent.mtt.external.snifferconn;

import org.junit.Test;

/**
 * The plug-in as a host runs it, for a PC on 127.0.0.1: PCs find it on UDP port 8787 and bind
 * on TCP port 8786 while the main looper runs for -Dsniffer.seconds (30 by default).
 */
public class SnifferHostExample extends SnifferTestBase {
    @Test
    public void run() throws Exception {
        startWithToken();
        // Mask 3 starts both servers, and the current time gives the control message its
        // timestamp.
        control(1, 3, System.currentTimeMillis());
        runLooper(1000L * Integer.getInteger("sniffer.seconds", 30));
        plugin.doMethod(11, null);
    }
}
