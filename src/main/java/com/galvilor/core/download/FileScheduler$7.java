/*
 * Callback for an http range request that completes a piece partly received from a peer. The
 * received prefix and the returned range are joined, the piece is passed to GuardedObject and
 * stored, and it is then marked loaded and announced to peers. Only the range's size is added to
 * the http statistics.
 */
package com.galvilor.core.download;

import com.galvilor.core.piece.Piece;
import com.galvilor.core.piece.PieceRangeLoaderCallback;
import com.galvilor.core.utils.UtilFunc;
import com.orhanobut.logger.Logger;

class FileScheduler$7 implements PieceRangeLoaderCallback {
        final FileScheduler scheduler;
        final Piece piece;
        final byte bytes[];

        FileScheduler$7(final FileScheduler scheduler, final Piece piece, final byte[] bytes) {
            super();

            this.scheduler = scheduler;

            this.piece = piece;
            this.bytes = bytes;
        }

        @Override
        public void onFailure(final String pieceId, final boolean timeout) {
            Logger.w("PieceHttpLoader range request GuardedObject fireEvent null " + pieceId);
            GuardedObject.fireEvent(pieceId, null);
        }

        @Override
        public void onResponse(final byte[] rangeBytes) {
            Logger.d("receive piece from http size %d segId %s", rangeBytes.length, this.piece.getPieceId());

            // already loaded part followed by the range just received
            final byte[] byteBuffer = UtilFunc.mergeBytes(this.bytes, rangeBytes);

            this.piece.setBuffer(byteBuffer);
            GuardedObject.fireEvent(this.piece.getPieceId(), this.piece);

            scheduler.pieceIds.put(this.piece.getSN(), piece.getPieceId());

            // The first check avoids the lock for pieces already stored. The second check, under
            // the lock, is needed because destroy sets pieceManager to null from a pool thread.
            if (this.scheduler.pieceManager != null && !this.scheduler.pieceManager.containsPiece(this.piece.getPieceId())) {

                synchronized (scheduler.lock) {
                    if (this.scheduler.pieceManager != null) {
                        this.scheduler.pieceManager.addPiece(this.piece.getPieceId(), this.piece);
                    }
                }

            }

            // When the sn was already loaded, the piece is still delivered and stored, but it is
            // not counted or announced again.
            if (this.scheduler.loadedSNs.contains(this.piece.getSN())) {
                return;
            }

            this.scheduler.lastSN = this.piece.getSN();
            this.scheduler.markSNLoaded(this.piece.getSN());
            this.scheduler.notifyPeersHave(this.piece.getSN());

            // Counts only the bytes fetched by http, in whole KB. For example, a 300 KB prefix
            // plus a 200 KB range gives a 500 KB piece but adds 200.
            final long value = rangeBytes.length / 1024L;

            this.scheduler.httpDownloaded += value;

            if (this.scheduler.listener != null) {
                FileScheduler.handler.post(new FileScheduler$7$1(this, value));
            }
        }
    }
