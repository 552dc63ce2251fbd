package com.selsano.openvpn;

import android.support.annotation.NonNull;

/**
 * Class representing a IP address
 * Only implements necessary functions for the purpose of this library
 */
public class Address implements Comparable<Address> {
    /**
     * Binary mask in a byte
     */
    private static int BYTE_MASK = 0xFF;

    /**
     * Index 0 holds the last octet and the highest index holds the first, so toString and
     * compareTo walk from the top index down. Each entry stays within 0 to 255.
     */
    private int[] bytes;

    /**
     * Create a new IP address from a String representation
     * @param address host address as a string
     */
    public Address(String address) {
        String[] bytesStr;
        // Decide if IPv6 or IPv4
        if(address.contains(":")) {
            // IPv6
            bytes = new int[16];
            bytesStr = address.split(":", -1);
            int groups = 0;
            for (String aBytesStr : bytesStr) {
                if (!aBytesStr.isEmpty()) {
                    groups ++;
                }
            }
            StringBuilder sb = new StringBuilder();
            for (String aBytesStr : bytesStr) {
                // Account for compressed zero characters in IPv6
                if (aBytesStr.isEmpty()) {
                    // The first empty piece from "::" is filled with groups of four zeros, one group
                    // for each group short of eight; the second one of a leading or trailing "::"
                    // adds none.
                    for (int j = groups; j < 8; j++) {
                        sb.append("0000");
                    }
                    groups = 8;
                } else {
                    // Each group is padded to four hex digits.
                    sb.append("0000".substring(aBytesStr.length())).append(aBytesStr);
                }
            }
            // Convert the IPv6 address to bytes
            String hex = sb.toString();
            int i = 0;
            for (i = 0; i < 16; i ++) {
                // The expanded string must hold 32 hex digits. Pairs are read from the end, so
                // bytes[0] is the last two digits.
                bytes[i] = Integer.parseInt(hex.substring(30 - 2 * i, 32 - 2 * i), 16);
            }
        } else {
            // IPv4 address
            bytesStr = address.split("\\.");
            StringBuilder sb = new StringBuilder();
            for (String aBytesStr : bytesStr) {
                // For each byte in the ipv4 address convert it to hex equivalent
                String hex = Integer.toHexString(Integer.parseInt(aBytesStr));
                // Each octet is padded to two hex digits so it has a fixed slot in the string read
                // below.
                if (hex.length() == 1) {
                    sb.append("0");
                }
                sb.append(hex);
            }
            String hex = sb.toString();
            // convert the hex representation to its binary value
            bytes = new int[4];
            for (int i = 0; i < 4; i ++) {
                bytes[i] = Integer.parseInt(hex.substring(6 - 2 * i, 8 - 2 * i), 16);
            }
        }
    }

    /**
     * Create a new IP address with bytes set to 0
     * @param isV4 If true the address has 4 bytes, otherwise 16
     */
    public Address(boolean isV4) {
        int limit = isV4 ? 4 : 16;
        bytes = new int[limit];
        for (int i = 0; i < limit; i ++) {
            bytes[i] = 0;
        }
    }

    /**
     * Create a new IP address with the bytes set to bytes from the given address
     * @param other The address with bytes we want to copy
     */
    public Address(Address other) {
        bytes = other.bytes.clone();
    }

    /**
     * Create a new netmask address with the highest prefix bits set
     * @param prefix Size of the network prefix
     * @param isV4 If true the address has 4 bytes, otherwise 16
     */
    public Address(int prefix, boolean isV4) {
        int size = isV4 ? 4 : 16;
        bytes = new int[size];
        for (int i = 0; i < size; i ++) {
            bytes[i] = 0;
        }
        if (prefix > 0) {
            // Bits are numbered from the lowest bit of bytes[0], so the prefix bits are the top
            // ones. Example: prefix 24 on IPv4 sets bits 8 to 31, giving bytes {0, 255, 255, 255},
            // printed as 255.255.255.0. Prefix 0 leaves all bits clear. A prefix above size * 8
            // gives a negative bit index and throws.
            setBits(size * 8 - prefix, size * 8 - 1, true);
        }
    }

    /**
     * @param bit
     * @return true if bit is set otherwise false
     */
    public boolean getBit(int bit) {
        // bit must be in 0 to 8 * length - 1. Bit 0 is the lowest bit of the last printed octet.
        int byteNum = bit / 8;
        return (bytes[byteNum] & (1 << (bit % 8))) != 0;
    }

    /**
     * Set the bit to value
     * @param bit
     * @param value true for 1 otherwise false
     */
    public void setBit(int bit, boolean value) {
        int byteNum = bit / 8;
        if (value) {
            bytes[byteNum] = bytes[byteNum] | (1 << (bit % 8));
        } else {
            // Masking with 0xFF minus the bit clears only that bit and keeps the value within a
            // byte.
            bytes[byteNum] = bytes[byteNum] & (BYTE_MASK - (1 << (bit % 8)));
        }
    }

    /**
     * Set a range of bits to value
     * @param startBit
     * @param endBit
     * @param value
     */
    public void setBits(int startBit, int endBit, boolean value) {
        for (int i = startBit; i <= endBit; i ++) {
            setBit(i, value);
        }
    }

    /**
     * Create a bitwise and of this address and the other address then set the address
     * @param other the other address
     */
    public void and(Address other) {
        // Both addresses must have the same length. A shorter other throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < bytes.length; i ++) {
            bytes[i] = bytes[i] & other.bytes[i];
        }
    }

    /**
     * Create a bitwise or of this address and the other address then set the address
     * @param other the other address
     */
    public void or(Address other) {
        for (int i = 0; i < bytes.length; i ++) {
            bytes[i] = bytes[i] | other.bytes[i];
        }
    }

    /**
     * Add the value to the byte representation of this address
     * @param value
     */
    public void add(int value) {
        int i = 0;
        while (true) {
            bytes[i] = bytes[i] + value;
            if (bytes[i] > BYTE_MASK) {
                value = bytes[i] >> 8;
                bytes[i] = bytes[i] & BYTE_MASK;
                i ++;
            } else {
                break;
            }
        }
    }

    /**
     * Invert all bits in the address
     */
    public void invert() {
        for (int i = 0; i < bytes.length; i ++) {
            // The ~ operator also sets the upper 24 bits of the int, so they are masked back off
            // to keep 0 to 255.
            bytes[i] = BYTE_MASK & (~bytes[i]);
        }
    }

    /**
     * String representation of the address in the form of 0.0.0.0
     * @return The string representation of the IP address
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Both lengths are printed in dotted decimal, most significant byte first.
        for (int i = bytes.length - 1; i >= 0; i --) {
            sb.append(bytes[i]);
            if (i > 0) {
                sb.append(".");
            }
        }
        return sb.toString();
    }

    /**
     * Compare this address to another address to determine which is 'greater'
     * @param o the other address
     * @return -1 if this address is 'less' than the other address 0 if equal and 1 otherwise
     */
    @Override
    public int compareTo(@NonNull Address o) {
        // Goes from the most significant byte down. Both addresses must have the same length.
        for (int i = bytes.length - 1; i >= 0; i--) {
            if (bytes[i] > o.bytes[i]) {
                return 1;
            } else if (bytes[i] < o.bytes[i]) {
                return -1;
            }
        }
        return 0;
    }
}
