package com.galvilor.core.piece;

public class Piece {

    private final long sn;
    private byte[] buffer;
    final String url;
    final long start;   // first byte of the piece in the file
    final long end;     // last byte, inclusive

    // a piece received from a peer
    public Piece(long sn, byte[] buffer) {
        this(null, sn, 0, buffer.length - 1);
        this.buffer = buffer;
    }

    // a piece to load from url
    public Piece(String url, long sn, long start, long end) {
        this.url = url;
        this.sn = sn;
        this.start = start;
        this.end = end;
    }

    public long getSN() {
        return sn;
    }

    public String getPieceId() {
        return String.valueOf(sn);
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }
}
