package com.selsano.openvpn;

import android.support.annotation.NonNull;

/**
 * Simple model class for a network with a base address and subnet
 */
public class Network implements Comparable<Network> {
    /**
     * Base address of the network address
     */
    private Address base;
    /**
     * The mask of the subnet
     */
    private int mask;
    /**
     * The binary form of the subnet mask
     */
    private Address binaryMask;
    /**
     * Represents whether or not a route is to be used for the VPN connection
     */
    private boolean included;

    public Network(CIDR network, boolean isIncluded) {
        included = isIncluded;
        // Extract subnet mask and address from the CIDR
        mask = network.getMask();
        base = new Address(network.getAddress());
        // Convert mask to get a binary representation
        binaryMask = new Address(mask, true);
    }

    public Network(Address base, int mask, boolean isIncluded) {
        this.base = base;
        this.mask = mask;
        binaryMask = new Address(mask, true);
        included = isIncluded;
    }

    /**
     * Create a network signature for the network to put into the config file
     * @return network signature in the form of network base address/prefix length
     */
    public String signature() {
        return base.toString() + "/" + mask;
    }

    /**
     * @return The first address in this range <started from 0>
     */
    public Address getFirstAddress() {
        Address firstAddress = new Address(base);
        firstAddress.and(binaryMask);
        return firstAddress;
    }

    /**
     * @return The last address in this network
     */
    public Address getLastAddress() {
        Address lastAddress = getFirstAddress();
        Address tempMask = new Address(binaryMask);
        tempMask.invert();
        lastAddress.or(tempMask);
        return lastAddress;
    }

    /**
     * @return The mask of the range
     */
    public int getMask() {
        return mask;
    }

    /**
     * @return The inclusion state of the route
     */
    public boolean isIncluded() {
        return included;
    }

    /**
     * Know how to split into another mask size
     * @return An array of two of the next level of CIDR's
     */
    public Network[] split() {
        Network[] networks = new Network[2];
        Network network1 = new Network(getFirstAddress(), mask + 1, included);
        Address middle = network1.getLastAddress();
        middle.add(1);
        networks[0] = network1;
        networks[1] = new Network(middle, mask + 1, included);
        return networks;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Network)) {
            return false;
        }
        Network other = (Network) obj;
        if ((other.base.compareTo(base) != 0)) {
            return false;
        }
        return mask == other.mask;
    }

    /**
     * Compare another network to this network to determine if this network comes first
     * @param o The network we are comparing this too
     * @return -1 if this network comes first, 0 if they are the same and 1 if this network comes second
     */
    @Override
    public int compareTo (@NonNull Network o) {
        Address first = getFirstAddress();
        Address fo = o.getFirstAddress();
        int comparison = first.compareTo(fo);
        if (comparison != 0) {
            return comparison;
        }
        // At the same start the longer prefix, which is the smaller network, sorts first.
        if (mask > o.mask) {
            return -1;
        } else if (mask < o.mask) {
            return 1;
        }
        return 0;
    }

    /**
     * @param other
     * @return  True if this range contains all the addresses of the other range
     *          otherwise false
     */
    public boolean contains(Network other) {
        Address thisFirst = getFirstAddress();
        Address thisLast = getLastAddress();
        Address thatFirst = other.getFirstAddress();
        Address thatLast = other.getLastAddress();
        // True when this range starts no later and ends no earlier than the other one. Two equal
        // ranges contain each other.
        return !(thisFirst.compareTo(thatFirst) == 1 || thisLast.compareTo(thatLast) == -1);
    }
}
