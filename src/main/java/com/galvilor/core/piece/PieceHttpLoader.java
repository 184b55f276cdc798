/*
 * Fetches piece bytes asynchronously over HTTP through the shared OkHttp client, asking for a byte
 * range with a Range header. loadPiece is loadPieceRange from offset 0 that stores the bytes in
 * the piece before reporting. Only a 206 reply counts as success, and the timeout flag is set only
 * for a SocketTimeoutException. Callbacks run on OkHttp's threads.
 */
package com.galvilor.core.piece;

import com.galvilor.core.utils.ProxyHttpHelper;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class PieceHttpLoader {

    public static void loadPiece(final Piece piece, Map<String, String> headers, final PieceLoaderCallback callback) {
        loadPieceRange(piece, headers, 0, new PieceRangeLoaderCallback() {
            @Override
            public void onFailure(String pieceId, boolean timeout) {
                callback.onFailure(pieceId, timeout);
            }

            @Override
            public void onResponse(byte[] buffer) {
                piece.setBuffer(buffer);
                callback.onResponse(piece);
            }
        });
    }

    // loads the piece's bytes from start + offset to its end
    public static void loadPieceRange(final Piece piece, Map<String, String> headers, long offset, final PieceRangeLoaderCallback callback) {
        Request.Builder builder = new Request.Builder().url(piece.url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // header replaces any same-named value, so a caller's own Range header is
                // overwritten below.
                builder.header(header.getKey(), header.getValue());
            }
        }
        // Both ends are inclusive: start 102400, offset 65536 and end 204799 give
        // bytes=167936-204799.
        builder.header("Range", "bytes=" + (piece.start + offset) + "-" + piece.end);
        ProxyHttpHelper.getInstance().getOkHttpClient().newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.w("piece " + piece.getPieceId() + " http failure " + e);
                callback.onFailure(piece.getPieceId(), e instanceof SocketTimeoutException);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A plain 200 reply is treated as failure, so a server that ignores Range
                    // cannot hand back a whole file as the piece.
                    if (response.code() == 206) {
                        callback.onResponse(response.body().bytes());
                    } else {
                        Logger.w("piece " + piece.getPieceId() + " http status " + response.code());
                        callback.onFailure(piece.getPieceId(), false);
                    }
                } catch (IOException e) {
                    // A body that fails to read is reported the same way as a network failure.
                    onFailure(call, e);
                } finally {
                    // Runs on every path, releasing the connection even after a failure.
                    response.close();
                }
            }
        });
    }
}
