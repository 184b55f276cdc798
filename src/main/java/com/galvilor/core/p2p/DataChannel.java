/*
 * Wraps one PeerLink. The constructor installs a listener that stamps dataExchangeTs, parses text
 * frames as JSON and dispatches them by event, and appends binary frames to the cache until the
 * size announced by the last PIECE message has arrived. At most one request is tracked, in
 * downloadSN, downloadPieceId and callback. startDownload sets them, and endDownload clears them
 * under the channel's lock, handing the callback to whichever of completion, PIECE_NOT_FOUND, link
 * close or the timer comes first, so each callback runs at most once. The scheduler learns of the
 * channel through handshakePeer and of the peer's SNs through addPeer.
 */
package com.galvilor.core.p2p;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.download.ByteArrayCache;
import com.galvilor.core.download.ByteArraySource;
import com.orhanobut.logger.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import webrtc.PeerLink;

// one peer connection: JSON messages with an "event" field, piece data as binary chunks after its PIECE message
public class DataChannel implements Comparable<DataChannel> {

    /**
     * Payload bytes per binary frame from sendBuffer; a 102400-byte piece goes out as 65536 then
     * 36864 bytes.
     */
    private static final int CHUNK_SIZE = 64 * 1024;
    /**
     * One timer thread shared by every channel, so timeout callbacks from loadBufferFromPeer run
     * on that thread, not on the link's.
     */
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    public final String remotePeerId;
    public volatile boolean connected;
    /**
     * Set to the current time on every frame received and every JSON message sent.
     */
    public volatile long dataExchangeTs;

    private final Scheduler scheduler;
    private final PeerLink link;
    private volatile DataChannelMsgListener listener;
    /**
     * SNs the remote peer has announced, filled from METADATA and edited by callers; a concurrent
     * set because link callbacks and callers reach it from different threads.
     */
    private final Set<Long> bitField = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private volatile boolean shareOnly;
    /**
     * Counts PIECE_NOT_FOUND replies and timeouts; compareTo sorts by it and checkIfNeedClose
     * closes the link at three.
     */
    private volatile int failures;

    // the download in progress, -1 when none
    private long downloadSN = -1;
    private String downloadPieceId;
    /**
     * Guarded by the channel's lock like downloadSN and downloadPieceId; only startDownload and
     * endDownload write them.
     */
    private LoaderCallback callback;

    // the piece now arriving, or last arrived
    private volatile long currentBufSN = -1;
    private String currentPieceId;
    private int currentSize;
    /**
     * Collects the bytes of the piece now arriving; each PIECE message replaces it with a fresh
     * cache.
     */
    private volatile ByteArrayCache cache = new ByteArrayCache();

    public DataChannel(String remotePeerId, Scheduler scheduler, PeerLink link) {
        this.remotePeerId = remotePeerId;
        this.scheduler = scheduler;
        this.link = link;
        link.setListener(new PeerLink.Listener() {
            @Override
            public void onMessage(String text) {
                dataExchangeTs = System.currentTimeMillis();
                onMsg(JSON.parseObject(text));
            }

            @Override
            public void onMessage(byte[] data) {
                dataExchangeTs = System.currentTimeMillis();
                onData(data);
            }

            @Override
            public void onClose() {
                onLinkClose();
            }
        });
        // Marked connected only once the listener is in place, then announced to the scheduler.
        connected = true;
        dataExchangeTs = System.currentTimeMillis();
        scheduler.handshakePeer(this);
    }

    private void onMsg(JSONObject msg) {
        // Read for every event; fastjson's getLongValue gives 0 when the field is absent, as in
        // METADATA.
        long sn = msg.getLongValue("sn");
        String pieceId = msg.getString("pieceId");
        switch (msg.getString("event")) {
            case "METADATA":
                JSONArray sns = msg.getJSONArray("sns");
                for (int i = 0; i < sns.size(); i++) {
                    bitField.add(sns.getLong(i));
                }
                // The scheduler gets the raw array, while the channel keeps its own copy of the
                // SNs in bitField.
                scheduler.addPeer(this, sns);
                break;
            case "HAVE":
                listener.onDataChannelHaveSN(remotePeerId, sn);
                break;
            case "LOST":
                listener.onDataChannelLostSN(remotePeerId, sn);
                break;
            case "REQUEST":
                listener.onDataChannelRequest(remotePeerId, pieceId, sn, msg.getBooleanValue("flag"));
                break;
            case "PIECE":
                // PIECE only announces the transfer: it fixes the SN, id and byte count that the
                // following binary frames must fill.
                currentBufSN = sn;
                currentPieceId = pieceId;
                currentSize = msg.getIntValue("size");
                cache = new ByteArrayCache();
                listener.onDataChannelPiece(remotePeerId, pieceId, sn);
                break;
            case "PIECE_ACK":
                listener.onDataChannelPieceAck(remotePeerId, pieceId, sn, msg.getLongValue("size"));
                break;
            case "PIECE_NOT_FOUND":
                failures++;
                // Ends the download only if it is for this SN, so a late reply to an older request
                // leaves the current one running; the listener hears of it either way, and the
                // callback is told no data for it was arriving.
                LoaderCallback cb = endDownload(sn);
                listener.onDataChannelPieceNotFound(remotePeerId, pieceId, sn);
                if (cb != null) {
                    cb.onFailure(pieceId, false);
                }
                break;
            default:
                Logger.w("unknown message " + msg);
        }
    }

    private void onData(byte[] data) {
        cache.append(data, data.length);
        // Waits for the announced size: with size 102400, the first 65536-byte frame leaves 65536
        // < 102400 and returns, and the second reaches 102400 and completes the piece.
        if (cache.available() < currentSize) {
            return;
        }
        // Read once, so endDownload, the listener and the acknowledgement all use the same SN.
        long sn = currentBufSN;
        byte[] buffer = getLoadedBuffer();
        LoaderCallback cb = endDownload(sn);
        // Listener first, then the callback, then the acknowledgement carrying the byte count
        // actually received.
        listener.onDataChannelResponse(remotePeerId, buffer.length, sn, currentPieceId, buffer);
        if (cb != null) {
            cb.onResponse(buffer, currentPieceId);
        }
        send(msg("PIECE_ACK", sn).fluentPut("pieceId", currentPieceId).fluentPut("size", buffer.length));
    }

    private void onLinkClose() {
        connected = false;
        long sn;
        String pieceId;
        LoaderCallback cb;
        // The fields are read and cleared in one locked step, so a timer firing at the same moment
        // cannot also obtain the callback.
        synchronized (this) {
            sn = downloadSN;
            pieceId = downloadPieceId;
            cb = endDownload(sn);
        }
        // Only a download in progress is reported; the flag tells the callback whether this SN's
        // data had started arriving.
        if (sn >= 0) {
            if (listener != null) {
                listener.onDataChannelDownloadError(remotePeerId, pieceId, sn);
            }
            if (cb != null) {
                cb.onFailure(pieceId, currentBufSN == sn);
            }
        }
        // The scheduler is told of the close whether or not a download was pending.
        scheduler.notifyPeersChange(remotePeerId);
    }

    // ends the download of sn, if it is the one in progress, and hands back its callback
    private synchronized LoaderCallback endDownload(long sn) {
        // A stale event changes nothing: a timeout for SN 5 firing after SN 6 was started returns
        // null.
        if (downloadSN != sn) {
            return null;
        }
        LoaderCallback cb = callback;
        downloadSN = -1;
        downloadPieceId = null;
        callback = null;
        return cb;
    }

    private synchronized void startDownload(long sn, String pieceId, LoaderCallback callback) {
        downloadSN = sn;
        downloadPieceId = pieceId;
        this.callback = callback;
    }

    private static JSONObject msg(String event, long sn) {
        return new JSONObject().fluentPut("event", event).fluentPut("sn", sn);
    }

    private void send(JSONObject msg) {
        dataExchangeTs = System.currentTimeMillis();
        link.send(msg.toJSONString());
    }

    public void sendMetaData(Set<Long> sns) {
        send(new JSONObject().fluentPut("event", "METADATA").fluentPut("sns", sns));
    }

    public void sendMsgHave(long sn) {
        send(msg("HAVE", sn));
    }

    public void sendMsgLost(long sn) {
        send(msg("LOST", sn));
    }

    // a prefetch request: no callback and no timer of its own
    public void sendRequestSegmentMsg(long sn, boolean flag) {
        // Marks the channel busy for sn, so isAvailable is false until the piece arrives,
        // PIECE_NOT_FOUND comes or the link closes.
        startDownload(sn, null, null);
        send(msg("REQUEST", sn).fluentPut("flag", flag));
    }

    public void loadBufferFromPeer(final String pieceId, final long sn, LoaderCallback callback, long timeoutMs) {
        // Recorded before sending, so a fast reply already finds the download in progress.
        startDownload(sn, pieceId, callback);
        send(msg("REQUEST", sn).fluentPut("pieceId", pieceId).fluentPut("flag", false));
        // Fires once after timeoutMs and acts only if sn is still the download in progress,
        // counting a failure and passing whether partial data for sn had arrived.
        timer.schedule(new Runnable() {
            @Override
            public void run() {
                LoaderCallback cb = endDownload(sn);
                if (cb != null) {
                    Logger.w("download " + pieceId + " from " + remotePeerId + " timed out");
                    failures++;
                    cb.onFailure(pieceId, getCurrentBufSN() == sn);
                }
            }
        }, timeoutMs, TimeUnit.MILLISECONDS);
    }

    public void sendPieceNotFound(String pieceId, long sn) {
        send(msg("PIECE_NOT_FOUND", sn).fluentPut("pieceId", pieceId));
    }

    // sends the buffer's bytes from offset as a PIECE message and its chunks
    public void sendBuffer(byte[] buffer, String pieceId, long offset, long sn) {
        ByteArraySource source = new ByteArraySource(buffer);
        // Announces only the bytes from offset on: a 102400-byte buffer with offset 65536 gives
        // size 36864, sent as one frame.
        send(msg("PIECE", sn).fluentPut("pieceId", pieceId).fluentPut("size", source.length() - offset));
        source.open(offset);
        byte[] chunk = new byte[CHUNK_SIZE];
        int length;
        while ((length = source.read(chunk)) > 0) {
            // The chunk array is reused, so each frame gets a copy trimmed to the bytes actually
            // read.
            link.send(Arrays.copyOf(chunk, length));
        }
        source.close();
    }

    public void sendMsgClose() {
        link.close();
    }

    public byte[] getLoadedBuffer() {
        // Copies from one snapshot of the cache, so a PIECE message replacing it mid-copy cannot
        // mix two pieces.
        ByteArrayCache piece = cache;
        byte[] buffer = new byte[(int) piece.available()];
        piece.read(buffer, 0, buffer.length);
        return buffer;
    }

    public long getCurrentBufSN() {
        return currentBufSN;
    }

    public boolean bitFieldHasSN(long sn) {
        return bitField.contains(sn);
    }

    public void bitFieldAddSN(long sn) {
        bitField.add(sn);
    }

    public void bitFieldRemoveSN(long sn) {
        bitField.remove(sn);
    }

    public void setMsgListener(DataChannelMsgListener listener) {
        this.listener = listener;
    }

    public synchronized boolean isAvailable() {
        // Read under the lock so downloadSN is seen consistently with startDownload and
        // endDownload.
        return connected && !shareOnly && downloadSN < 0;
    }

    public void shareOnly() {
        shareOnly = true;
    }

    public void checkIfNeedClose() {
        if (failures >= 3) {
            Logger.i("close peer " + remotePeerId + " after " + failures + " failed downloads");
            sendMsgClose();
        }
    }

    @Override
    public int compareTo(DataChannel other) {
        // Fewer failures sort first, putting the peers with the fewest failures at the front.
        return Integer.compare(failures, other.failures);
    }
}
