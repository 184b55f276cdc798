/*
 * Receives the events a DataChannel decodes from its peer, each with the remote peer's id;
 * DataChannel calls these before running any download callback.
 */
package com.galvilor.core.p2p;

public interface DataChannelMsgListener {

    void onDataChannelHaveSN(String remotePeerId, long sn);

    void onDataChannelLostSN(String remotePeerId, long sn);

    /**
     * DataChannel passes the request message's flag field here.
     */
    void onDataChannelRequest(String remotePeerId, String pieceId, long sn, boolean obsolete);

    void onDataChannelPiece(String remotePeerId, String pieceId, long sn);

    void onDataChannelResponse(String remotePeerId, int size, long sn, String pieceId, byte[] buffer);

    void onDataChannelPieceNotFound(String remotePeerId, String pieceId, long sn);

    void onDataChannelPieceAck(String remotePeerId, String pieceId, long sn, long size);

    void onDataChannelDownloadError(String remotePeerId, String segId, long sn);
}
