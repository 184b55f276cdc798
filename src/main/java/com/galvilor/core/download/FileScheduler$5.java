/*
 * Callback for one piece requested from a single peer. A response stores the bytes in the piece
 * and passes the piece to GuardedObject under its id. A failure either finishes the piece with an
 * http range request, starting from the bytes the peer already sent, or reloads the whole piece
 * over http.
 */
package com.galvilor.core.download;

import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.LoaderCallback;
import com.galvilor.core.piece.Piece;
import com.orhanobut.logger.Logger;

import java.util.Map;

class FileScheduler$5 implements LoaderCallback {
    final FileScheduler scheduler;
    final DataChannel channel;
    final Piece piece;
    final Map map;

    FileScheduler$5(final FileScheduler scheduler, final DataChannel dataChannel, final Piece piece, final Map headers) {
        super();

        this.scheduler = scheduler;

        this.channel = dataChannel;
        this.piece = piece;
        this.map = headers;
    }

    @Override
    public void onFailure(final String pieceId, final boolean currentBufSN) {
        Logger.w("loadPieceByP2p onFailure " + pieceId);
        byte[] loadedData = new byte[0];
        try {
            loadedData = this.channel.getLoadedBuffer();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The range path needs three things: the channel must still be buffering this very sn, the
        // callback's flag must be set, and at least one byte must have arrived. If getLoadedBuffer
        // threw, the array stays empty and the whole piece goes over http.
        if (this.channel.getCurrentBufSN() == this.piece.getSN() && currentBufSN && loadedData.length > 0) {
            this.scheduler.loadPieceFromBuffer(loadedData, this.piece, this.map);
        } else {
            Logger.w("load piece " + pieceId + " FromPeerById failed, turn to http");
            this.scheduler.loadPieceByHttp(this.piece, this.map);
            this.channel.checkIfNeedClose();
        }
    }

    @Override
    public void onResponse(final byte[] buffer, final String segId) {
        Logger.d("loadPieceByP2p GuardedObject fireEvent " + this.piece.getPieceId());
        this.piece.setBuffer(buffer);
        GuardedObject.fireEvent(this.piece.getPieceId(), this.piece);
    }
}
