/*
 * Struct that pairs the device's GUID bytes and account id with a push token.
 */
package com.tencent.mtt.external.snifferconn.protocol;

import com.taf.JceStruct;

public class ReportDeviceTokenRequest extends JceStruct {
    public byte[] sGUID;
    public String sUin;
    public String sToken;
}
