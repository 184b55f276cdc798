/*
 * Result of a whole-piece load: the filled piece, or id and timeout flag.
 */
package com.galvilor.core.piece;

public interface PieceLoaderCallback {

    void onFailure(String pieceId, boolean timeout);

    void onResponse(Piece piece);
}
