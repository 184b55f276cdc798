/*
 * Result of a range load: raw bytes, or id and timeout flag.
 */
package com.galvilor.core.piece;

public interface PieceRangeLoaderCallback {

    void onFailure(String pieceId, boolean timeout);

    void onResponse(byte[] buffer);
}
