package com.selsano.keenowvpnsdk.interfaces;

public interface BytesUpdatedListener {

    /**
     * Receives inbound and outbound byte counts plus two difference values.
     */
    void updateByteCount(long inBytes,long outBytes,long inDiff,long outDiff);
}
