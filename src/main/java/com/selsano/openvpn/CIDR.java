package com.selsano.openvpn;

/**
 * Class representing an IPV4 network using CIDR notation
 */
public class CIDR {
    private String address;
    private int mask;

    public CIDR(String address, String mask) {
        this.address = address;
        this.mask = toPrefixLength(mask);
    }

    public CIDR(String address, int mask) {
        this.address = address;
        this.mask = mask;
    }

    /**
     * Convert a subnet mask to a prefix length
     * @param netmask the subnet mask in x.x.x.x format
     * @return prefix length
     */
    private int toPrefixLength(String netmask) {
        return Long.bitCount(toLong(netmask));
    }

    /**
     * @return The mask for the IPv4 Network
     */
    public int getMask() {
        return mask;
    }

    /**
     * @return The address of the IPv4 network
     */
    public String getAddress() { return address; }

    /**
     * Convert a subnet mask or ip address to a long number
     * @param netmask
     * @return the number made of the hex digits of each part
     */
    public static long toLong(String netmask) {
        String bits = "";
        String[] bytes = netmask.split("\\.");
        for (String aByte : bytes) {
            bits += Integer.toHexString(Integer.parseInt(aByte));
        }
        return Long.parseLong(bits, 16);
    }

    @Override
    public String toString() {
        return address + "/" + mask;
    }
}
