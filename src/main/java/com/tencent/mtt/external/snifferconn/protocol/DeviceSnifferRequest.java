/*
 * Struct of the device's sniffer request with value equality over every field, so two requests
 * built separately from the same state compare equal.
 */
package com.tencent.mtt.external.snifferconn.protocol;

import com.taf.JceStruct;

import java.util.Arrays;
import java.util.Objects;

public class DeviceSnifferRequest extends JceStruct {
    public byte[] sGUID;
    public String sUin;
    public String sIp;
    public String sGatewayMac;
    public String sDeviceName;
    public int iStatus;
    public String exArg;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DeviceSnifferRequest)) {
            return false;
        }
        DeviceSnifferRequest r = (DeviceSnifferRequest) o;
        // Arrays.equals compares sGUID by content; equals on arrays compares only identity.
        return Arrays.equals(sGUID, r.sGUID) && Objects.equals(sUin, r.sUin)
                && Objects.equals(sIp, r.sIp) && Objects.equals(sGatewayMac, r.sGatewayMac)
                && Objects.equals(sDeviceName, r.sDeviceName) && iStatus == r.iStatus
                && Objects.equals(exArg, r.exArg);
    }

    @Override
    public int hashCode() {
        // Hashes the array's content as well, to stay consistent with equals.
        return Objects.hash(Arrays.hashCode(sGUID), sUin, sIp, sGatewayMac, sDeviceName, iStatus, exArg);
    }
}
