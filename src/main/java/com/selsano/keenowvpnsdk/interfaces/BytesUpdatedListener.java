package com.selsano.keenowvpnsdk.interfaces;

public interface BytesUpdatedListener {

    /**
     * Receives inbound and outbound byte counts plus the inbound and outbound bytes per second.
     */
    void updateByteCount(long inBytes,long outBytes,long inRate,long outRate);
}
