/*
 * Reacts when the piece store drops a piece from disk. It records the sn in removedSN, which
 * pauses prefetch while currentSN is at most 30 past it. If that sn was loaded, it forgets the sn
 * and sends each connected peer a lost message for it.
 */
package com.galvilor.core.download;

import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.piece.PieceManager;

class FileScheduler$10 implements PieceManager.Observer {

    final FileScheduler scheduler;

    FileScheduler$10(final FileScheduler scheduler) {
        super();
        this.scheduler = scheduler;
    }

    @Override
    public void onDiskPieceRemoved(final long removedSN) {
        this.scheduler.removedSN = removedSN;
        if (this.scheduler.loadedSNs.contains(removedSN)) {
            this.scheduler.loadedSNs.remove(removedSN);
            this.scheduler.pendingCounts.remove(removedSN);
            this.scheduler.pieceIds.remove(removedSN);

            for (DataChannel dc : scheduler.peerManager.getPeers()) {
                if (dc.connected) {
                    dc.sendMsgLost(removedSN);
                }
            }
        }
    }
}
