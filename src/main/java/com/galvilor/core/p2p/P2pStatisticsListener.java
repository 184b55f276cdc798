/*
 * Receives traffic totals in kilobytes and the current list of peer ids.
 */
package com.galvilor.core.p2p;

import java.util.List;

public interface P2pStatisticsListener {

    void onHttpDownloaded(long value);   // KB

    void onP2pDownloaded(long value);   // KB

    void onP2pUploaded(long value);   // KB

    void onPeers(List<String> peerIds);
}
