/*
 * Plain IPC struct with public, unchecked fields; MessageCodec.decode reads it and IpcMessage
 * turns it into bind text.
 */
package com.tencent.mtt.external.snifferconn.protocol;

import com.taf.JceStruct;

/**
 * A message from the host's IPC. eType 7 asks to start sniffing; eType 8 is a bind request of a
 * PC, by account id (eMode 1) or by code.
 */
public class Message extends JceStruct {
    public int eType;
    public int eMode;
    public String sUuid;
    public String sUin;
    public String sCode;
}
