/*
 * Mutable peer and download settings with defaults; setters store values unchecked.
 */
package com.galvilor.core.p2p;

public class P2pConfig {

    private int maxPeerConns = 10;
    /**
     * 512 * 1024 * 1024 = 536870912, which still fits in int arithmetic before widening to long.
     */
    private long maxBufferSize = 512 * 1024 * 1024;   // bytes
    /**
     * Milliseconds; kept apart from downloadTimeout so that the two limits can be set
     * independently.
     */
    private long dcDownloadTimeout = 4000;   // ms
    private long downloadTimeout = 10000;   // ms

    public int getMaxPeerConns() {
        return maxPeerConns;
    }

    public void setMaxPeerConns(int maxPeerConns) {
        this.maxPeerConns = maxPeerConns;
    }

    public long getMaxBufferSize() {
        return maxBufferSize;
    }

    public void setMaxBufferSize(long maxBufferSize) {
        this.maxBufferSize = maxBufferSize;
    }

    public long getDcDownloadTimeout() {
        return dcDownloadTimeout;
    }

    public void setDcDownloadTimeout(long dcDownloadTimeout) {
        this.dcDownloadTimeout = dcDownloadTimeout;
    }

    public long getDownloadTimeout() {
        return downloadTimeout;
    }

    public void setDownloadTimeout(long downloadTimeout) {
        this.downloadTimeout = downloadTimeout;
    }
}
