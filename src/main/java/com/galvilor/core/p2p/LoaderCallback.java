package com.galvilor.core.p2p;

public interface LoaderCallback {

    // currentBufSN: the failure came while this SN's data was arriving
    void onFailure(String pieceId, boolean currentBufSN);

    void onResponse(byte[] buffer, String pieceId);
}
