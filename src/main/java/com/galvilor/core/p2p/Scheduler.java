/*
 * Contract linking loaders, channels and statistics: it loads segments and pieces, tracks peers
 * that channels register through handshakePeer and addPeer and drop through notifyPeersChange, and
 * keeps upload and download counters that the decre methods lower.
 */
package com.galvilor.core.p2p;

import com.alibaba.fastjson.JSONArray;
import com.galvilor.core.piece.Piece;
import com.galvilor.core.segment.Segment;

import java.util.Map;

public interface Scheduler {

    void loadSegment(Segment seg, Map<String, String> headers);

    Piece loadPiece(Piece piece, Map<String, String> headers);

    int getPeersNum();

    void addPeer(DataChannel dataChannel, JSONArray peerSnArray);

    void handshakePeer(DataChannel dc);

    void notifyPeersChange(String remotePeerId);

    void destroy();

    void setP2pListener(P2pStatisticsListener listener);

    void setShareOnly(boolean value);

    long getP2pUploaded();

    long getP2pDownloaded();

    long getHttpDownloaded();

    void decreHttpDownloadedBy(long value);

    void decreP2pUploadedBy(long value);

    void decreP2pDownloadedBy(long value);
}
