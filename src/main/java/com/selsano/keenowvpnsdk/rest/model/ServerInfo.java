/*
 * One server list entry, filled by Gson from the JSON keys named in each SerializedName. Fields
 * are package-private and exposed through getters, with a flag URL derived from the country. The
 * tcp, udp and xor port lists arrive as string arrays.
 */
package com.selsano.keenowvpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;
import com.selsano.keenowvpnsdk.rest.Utils;

public class ServerInfo {
    @SerializedName("ip")
    String serverIP;

    @SerializedName("name")
    String serverName;

    @SerializedName("country")
    String country;

    @SerializedName("cipher")
    String[] cipher;

    @SerializedName("cipher_tcp_ports")
    String[] tcpPorts;

    @SerializedName("cipher_udp_ports")
    String[] udpPorts;

    @SerializedName("xor")
    boolean isXor;

    @SerializedName("xor_ports")
    String[] xorPorts;

    @SerializedName("smart_dns_id")
    String smartDnsId;


    public String getServerIP() {
        return serverIP;
    }

    public String getServerName() {
        return serverName;
    }

    public String getCountry() {
        return country;
    }

    /**
     * The getters return the parsed arrays themselves, so a caller that changes their elements
     * changes this object.
     */
    public String [] getCipher() {
        return cipher;
    }

    public String[] getTcpPorts() {
        return tcpPorts;
    }

    public String[] getUdpPorts() {
        return udpPorts;
    }

    public boolean isXor() {
        return isXor;
    }

    public String[] getXorPorts() {
        return xorPorts;
    }

    public String getSmartDnsId(){ return smartDnsId;}

    /**
     * Computed on each call from country; a null country fails at toLowerCase inside
     * Utils.getFlag.
     */
    public String getFlag() {
        return Utils.getFlag(country);
    }

    /**
     * Returns the server name, so an ArrayAdapter showing ServerInfo objects displays that name,
     * or null when it is absent.
     */
    @Override
    public String toString() {
        return this.serverName;
    }
}
