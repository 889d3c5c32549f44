/*
 * DeviceTest shows that a message whose iTimestamp is older than the stored one changes nothing.
 */
package com.tencent.mtt.external.snifferconn.protocol;

import com.taf.JceStruct;

/**
 * Turns the LAN parts on (iCmd bit 1) or off; mask bit 1 is the broadcaster, bit 2 the pusher.
 */
public class DeviceCtrlMsg extends JceStruct {
    public int iCmd;
    public int mask;
    public long iTimestamp;
}
