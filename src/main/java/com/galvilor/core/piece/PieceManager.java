/*
 * Stores each piece as a file named by its id in cacheDir, with sizes keeping the byte counts in
 * insertion order and totalSize their sum. addPiece writes the file, then evicts from the head of
 * sizes until the total fits, and each eviction deletes the file and tells the observer. Every
 * public method is synchronized on the manager, and the observer is called while that lock is
 * held.
 */
package com.galvilor.core.piece;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;

// the disk cache of loaded pieces, one file each, oldest removed first
public class PieceManager {

    public interface Observer {
        void onDiskPieceRemoved(long sn);
    }

    private final long maxBufferSize;
    private final File cacheDir;
    private final LinkedHashMap<String, Long> sizes = new LinkedHashMap<>();   // pieceId -> bytes, oldest first
    private long totalSize;
    private Observer observer;

    public PieceManager(long maxBufferSize, File cacheDir) {
        this.maxBufferSize = maxBufferSize;
        this.cacheDir = cacheDir;
    }

    public synchronized void setObserver(Observer observer) {
        this.observer = observer;
    }

    public synchronized void addPiece(String pieceId, Piece piece) {
        cacheDir.mkdirs();
        try {
            // The file is written before the bookkeeping, so a failed write leaves no entry
            // behind.
            Files.write(new File(cacheDir, pieceId).toPath(), piece.getBuffer());
        } catch (IOException e) {
            Logger.e(e, "write piece " + pieceId);
            return;
        }
        sizes.put(pieceId, (long) piece.getBuffer().length);
        totalSize += piece.getBuffer().length;
        // With a limit of 204800 and 102400-byte pieces, a third add reaches 307200 and evicts the
        // oldest, leaving 204800; a single piece over the limit ends up evicting itself.
        while (totalSize > maxBufferSize) {
            remove(sizes.keySet().iterator().next());
        }
    }

    public synchronized boolean containsPiece(String pieceId) {
        return sizes.containsKey(pieceId);
    }

    public synchronized Piece getPiece(String pieceId) {
        try {
            // Reads the file whether or not sizes lists it; the id must parse as a long, and a
            // read error gives null.
            return new Piece(Long.parseLong(pieceId), Files.readAllBytes(new File(cacheDir, pieceId).toPath()));
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized void removePiece(long sn) {
        remove(String.valueOf(sn));
    }

    private void remove(String pieceId) {
        Long size = sizes.remove(pieceId);
        // An unknown id is a no-op.
        if (size == null) {
            return;
        }
        totalSize -= size;
        new File(cacheDir, pieceId).delete();
        if (observer != null) {
            observer.onDiskPieceRemoved(Long.parseLong(pieceId));
        }
    }

    /**
     * Deletes the files without telling the observer; the folder itself stays.
     */
    public synchronized void destroy() {
        for (String pieceId : sizes.keySet()) {
            new File(cacheDir, pieceId).delete();
        }
        sizes.clear();
        totalSize = 0;
    }
}
