/*
 * Decides where each media piece comes from: first the local piece store, then a connected peer
 * that announced the sn, then plain http. Peers' requests are answered from the same store.
 * loadPiece starts one load and returns what a GuardedObject for the piece id yields within the
 * download timeout. Peer messages update per-peer bitfields, pendingCounts (announcements per
 * unloaded sn) and loadedSNs; a periodic main-thread task uses these to prefetch sns ahead of
 * currentSN from idle peers. Traffic is counted in KB and reported to the listener on the main
 * thread, and destroy stops the tasks and releases the store.
 */
package com.galvilor.core.download;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.DataChannelMsgListener;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.p2p.PeerManager;
import com.galvilor.core.p2p.Scheduler;
import com.galvilor.core.piece.Piece;
import com.galvilor.core.piece.PieceHttpLoader;
import com.galvilor.core.piece.PieceLoaderCallback;
import com.galvilor.core.piece.PieceManager;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.utils.FixedThreadPool;
import com.galvilor.core.utils.ProxyHttpHelper;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class FileScheduler implements DataChannelMsgListener, Scheduler {

    private Runnable peerCheckTask;
    private Runnable idleCheckTask;
    volatile PieceManager pieceManager;
    private long p2pUploaded;
    private long p2pDownloaded;
    long httpDownloaded;
    /**
     * sn of the last piece loaded by http or taken from the store. The prefetch scan waits for it
     * to be non-zero and stops once it equals endSN.
     */
    long lastSN;
    /**
     * Applied to each peer added after it is set.
     */
    private boolean shareOnly;
    private int maxScanCount;   // maximum number of sn to scan per prefetch check
    /**
     * Prefetch scans from currentSN plus this offset, so with 2 the sn right after currentSN is
     * not scanned.
     */
    private int prefetchOffset;
    /**
     * Non-null only while loadPiece waits for a prefetch of the same sn. A response, a not-found
     * reply or a download error for a requested sn counts it down, ending the wait early. Because
     * it is a single field, only one caller can wait at a time.
     */
    private CountDownLatch requestLatch;
    /**
     * sn most recently passed to loadPiece. It is volatile because the prefetch scan reads it on a
     * pool thread.
     */
    private volatile long currentSN;
    private long endSN = -1;
    /**
     * Last sn dropped from disk storage. The prefetch scan pauses while currentSN is at most 30
     * past it.
     */
    long removedSN = -1;
    /**
     * Number of peers asked during the last prefetch scan. It sets the delay before the next scan.
     */
    private int loadedPeers = 0;

    /**
     * sns this client holds, in a concurrent set because network callbacks, pool tasks and the
     * main thread all read and change it.
     */
    Set<Long> loadedSNs;

    PeerManager peerManager;
    Map<Long, Integer> pendingCounts;  // value means peers that have this sn
    /**
     * Maps sn to piece id for held pieces, so peer requests that carry only an sn can still be
     * served.
     */
    Map<Long, String> pieceIds;
    /**
     * An entry marks an outstanding prefetch. It is removed on a response, a not-found reply or a
     * download error, and loadPiece waits on it instead of asking a second time.
     */
    private Map<Long, String> requestingPeers;   // sn -> peerId
    P2pStatisticsListener listener;
    private final P2pConfig config;

    /**
     * Runs both periodic tasks and every listener callback on the Android main thread.
     */
    static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Serialises adds to pieceManager; each holder checks pieceManager for null again inside it.
     */
    final Object lock = new Object();

    public FileScheduler(P2pConfig config, P2pStatisticsListener listener) {

        this.listener = listener;
        this.config = config;

        // Each run takes the next delay from the previous scan's peer count, resets that count,
        // starts a scan on the pool and reposts itself. It repeats until destroy removes it.
        peerCheckTask = new Runnable() {
            @Override
            public void run() {
                long checkDelay = calculateCheckDelay();
                Logger.d("loaded peers " + loadedPeers + " next checkDelay is " + checkDelay);
                loadedPeers = 0;
                FixedThreadPool.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {

                        // No scan happens in these cases: before the first loaded piece, after the
                        // last sn, while currentSN is within 30 after a disk removal (e.g.
                        // removedSN 100 and currentSN 125), or when no peer is idle.
                        if (lastSN == 0 || lastSN == endSN || (removedSN > 0 && currentSN - removedSN <= 30) || !hasIdlePeers()) {
                            return;
                        }
                        Logger.d("-------check peers--------");

                        ArrayList<DataChannel> dataChannels = peerManager.getAvailablePeers();
                        long sn = currentSN+prefetchOffset;
                        HashSet<DataChannel> done = new HashSet<>();
                        int count = 0;
                        // The loop stops after 10 peers, after every available peer has one
                        // request, or after maxScanCount counted sns. Loaded sns are skipped
                        // without counting, so a long loaded run does not use up the scan budget.
                        while (done.size() < 10 && done.size() < dataChannels.size() && count < maxScanCount) {
                            // Returning here leaves loadedPeers at 0, so the next delay is 3000
                            // ms.
                            if (sn > endSN) return;
                            if (loadedSNs.contains(sn)) {
                                sn++;
                                continue;
                            }
                            // Skips the sn loadPiece is loading now, sns no peer has announced,
                            // and sns already being requested.
                            if (sn == currentSN || !pendingCounts.containsKey(sn) || requestingPeers.containsKey(sn)) {
                                sn++;
                                count++;
                                continue;
                            }
                            // Each peer gets at most one request per scan. The first unused peer
                            // holding the sn is chosen; if none holds it, the sn is passed over.
                            for (DataChannel dataChannel : dataChannels) {
                                if (!done.contains(dataChannel) && dataChannel.bitFieldHasSN(sn)) {
                                    Logger.i("request prefetch %d from peer %s", sn, dataChannel.remotePeerId);
                                    dataChannel.sendRequestSegmentMsg(sn, false);
                                    done.add(dataChannel);
                                    requestingPeers.put(sn, dataChannel.remotePeerId);
                                    break;
                                }
                            }
                            sn++;
                            count++;
                        }
                        loadedPeers = done.size();
                    }
                });
                handler.postDelayed(this, checkDelay);
            }
        };

        // Every 15 s, asks peers to close when no data has moved for over 300 s. This happens only
        // while the peer count is at least half of the configured maximum, using integer division:
        // a maximum of 9 means 4 or more peers.
        idleCheckTask = new Runnable() {
            @Override
            public void run() {
                FixedThreadPool.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        long now = System.currentTimeMillis();
                        for (DataChannel dc : peerManager.getPeers()) {
                            long idleSec = (now - dc.dataExchangeTs) / 1000;
                            if (idleSec > 300 && peerManager.getPeerCount() >= config.getMaxPeerConns()/2) {
                                Logger.i("peer " + dc.remotePeerId +" idle for " + idleSec + ", close it");
                                dc.sendMsgClose();
                            }
                        }
                    }
                });
                handler.postDelayed(this, 15000);
            }
        };

        maxScanCount = 150;
        prefetchOffset = 2;
        endSN = TrackerClient.getEndSN();
        // Both tasks are posted before the collections below are assigned. Their first runs come
        // only after 3000 ms and 15000 ms.
        handler.postDelayed(peerCheckTask, calculateCheckDelay());
        handler.postDelayed(idleCheckTask, 15000);
        final long maxBufferSize = config.getMaxBufferSize();
        loadedSNs = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
        peerManager = new PeerManager();
        pendingCounts = new ConcurrentHashMap<>();
        pieceIds = new ConcurrentHashMap<>();
        requestingPeers = new ConcurrentHashMap<>();
        Logger.d("scheduler cacheDir: " + TrackerClient.getCacheDir());
        pieceManager = new PieceManager(maxBufferSize, TrackerClient.getCacheDir());
        // Lets the scheduler react when the store drops a piece from disk.
        pieceManager.setObserver(new FileScheduler$10(this));
    }

    /**
     * No peers asked in the last scan gives 3000 ms. Otherwise the delay grows with the count:
     * roughly 1 s for one peer and roughly 3.97 s for ten.
     */
    private long calculateCheckDelay() {
        long checkDelay;
        if (loadedPeers == 0)
            checkDelay = 3000;
        else
            checkDelay = (long) ((0.67+0.33*loadedPeers)*1000);
        return checkDelay;
    }

    // DataChannelMsgListener implementation

    @Override
    public void onDataChannelHaveSN(final String remotePeerId, final long sn) {
        // Counts the announcement only for sns still missing here, so held sns do not gain
        // pendingCounts entries.
        Logger.d("dc %s have %d", remotePeerId, sn);
        DataChannel dataChannel = peerManager.getPeer(remotePeerId);
        if (dataChannel != null) {
            dataChannel.bitFieldAddSN(sn);
            if (!loadedSNs.contains(sn)) {
                increasePendingCount(sn);
            }
        }
    }

    @Override
    public void onDataChannelLostSN(String remotePeerId, long sn) {
        Logger.d("dc %s lost %d", remotePeerId, sn);
        DataChannel dataChannel = peerManager.getPeer(remotePeerId);
        if (dataChannel != null) dataChannel.bitFieldRemoveSN(sn);
        // Decrements even when the peer is unknown; an sn without an entry is left alone.
        decreasePendingCount(sn);
    }

    /**
     * Serves a peer from the local store. A request without a piece id is resolved through
     * pieceIds, and anything not found is answered with a not-found message.
     */
    @Override
    public void onDataChannelRequest(String remotePeerId, String pieceId, long sn, boolean obsolete) {
        Logger.d("onDataChannelRequest " + sn + " thread: " + Thread.currentThread().getName());
        DataChannel dataChannel = peerManager.getPeer(remotePeerId);
        if (dataChannel == null || pieceManager == null)
            return;
        if (pieceId == null) {
            pieceId = pieceIds.get(sn);
        }
        if (pieceId == null || !pieceManager.containsPiece(pieceId)) {
            dataChannel.sendPieceNotFound(pieceId, sn);
            return;
        }
        final Piece piece = pieceManager.getPiece(pieceId);
        if (piece != null) {
            dataChannel.sendBuffer(piece.getBuffer(), piece.getPieceId(), 0, piece.getSN());
        } else {
            // containsPiece reported the piece but getPiece returned null, so the store entry for
            // this sn is removed after the peer is told.
            dataChannel.sendPieceNotFound(pieceId, sn);
            Logger.i("notify piece removed " + sn);
            pieceManager.removePiece(sn);
        }
    }

    @Override
    public void onDataChannelPiece(String remotePeerId, String pieceId, long sn) {

    }

    /**
     * Handles a piece received from a peer. A piece already in the store is ignored, so duplicates
     * count no traffic.
     */
    @Override
    public void onDataChannelResponse(final String remotePeerId, int size, final long sn, final String pieceId, final byte[] buffer) {
        if (pieceManager != null && !pieceManager.containsPiece(pieceId)) {
            final Piece piece = new Piece(sn, buffer);
            // The sn is marked loaded and announced before the store write. The announcement skips
            // peers whose bitfield already has the sn.
            markSNLoaded(sn);
            notifyPeersHave(sn);
            // pieceManager is checked again under the lock, because destroy sets it to null from a
            // pool thread.
            synchronized (lock) {
                if (pieceManager != null) {
                    pieceManager.addPiece(pieceId, piece);  // write cache
                }
            }
            Logger.d("cacheManager add piece %s", pieceId);
            pieceIds.put(sn, pieceId);
            // When this sn was a prefetch, ends any loadPiece wait for it.
            if (requestingPeers.containsKey(sn)) {
                requestingPeers.remove(sn);
                CountDownLatch latch = requestLatch;
                if (latch != null) {
                    latch.countDown();
                }
            }
            // Whole KB by integer division: 1500 bytes count as 1 and 1023 bytes count as 0.
            long value = buffer.length/1024;   // KB
            p2pDownloaded += value;
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onP2pDownloaded(value);
                    }
                });
            }
        }

    }

    /**
     * Frees a prefetch slot the same way a response does. It also drops the sn from that peer's
     * bitfield and removes one from its announcement count.
     */
    @Override
    public void onDataChannelPieceNotFound(String remotePeerId, String pieceId, long sn) {
        DataChannel peerDc = peerManager.getPeer(remotePeerId);
        Logger.i("piece %d not found", sn);
        if (requestingPeers.containsKey(sn)) {
            requestingPeers.remove(sn);
            CountDownLatch latch = requestLatch;
            if (latch != null) {
                latch.countDown();
            }
        }
        if (peerDc != null) peerDc.bitFieldRemoveSN(sn);
        decreasePendingCount(sn);
    }


    /**
     * Counts the bytes a peer confirmed receiving as uploaded KB.
     */
    @Override
    public void onDataChannelPieceAck(String remotePeerId, String pieceId, long sn, long size) {
        long value = size /1024;  // KB
        p2pUploaded += value;
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onP2pUploaded(value);
                }
            });

        }
        Logger.i("Uploaded sn " + sn + " to " + remotePeerId);
    }

    /**
     * Only ends the prefetch wait; the peer's bitfield and the counts are kept.
     */
    @Override
    public void onDataChannelDownloadError(String remotePeerId, String segId, long sn) {
        Logger.w("datachannel download error " + sn + " from " + remotePeerId);
        if (requestingPeers.containsKey(sn)) {
            requestingPeers.remove(sn);
            CountDownLatch latch = requestLatch;
            if (latch != null) {
                latch.countDown();
            }
        }
    }

    // Scheduler implementation

    @Override
    public void loadSegment(Segment seg, Map<String, String> headers) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public int getPeersNum() {
        return peerManager.getPeerCount();
    }

    /**
     * Registers the peer, counts each announced sn that is not held yet, then reports the new peer
     * list.
     */
    @Override
    public void addPeer(DataChannel dataChannel, JSONArray peerSnArray) {
        peerManager.addPeer(dataChannel.remotePeerId, dataChannel);
        dataChannel.setMsgListener(this);
        if (shareOnly)
            dataChannel.shareOnly();
        for (int index = 0; index < peerSnArray.size(); index++) {
            Long sn = peerSnArray.getLong(index);
            if (!loadedSNs.contains(sn)) {
                increasePendingCount(sn);
            }
        }
        notifyPeerList();
    }

    @Override
    public void handshakePeer(DataChannel dc) {
        if (dc != null) {
            // Sends a snapshot of the held sns taken at this moment.
            dc.sendMetaData(new HashSet(loadedSNs));
        }
    }

    @Override
    public void notifyPeersChange(String remotePeerId) {
        peerManager.removePeer(remotePeerId);
        notifyPeerList();
    }

    /**
     * Cancels all in-flight OkHttp calls, stops both periodic tasks and releases the piece store
     * on a pool thread. pieceManager becomes null only after its destroy returns, which is why
     * every use checks it for null.
     */
    @Override
    public void destroy() {
        Logger.w("cancelAllRequests");
        ProxyHttpHelper.getInstance().getOkHttpClient().dispatcher().cancelAll();
        Logger.i("handler removeCallbacks");
        handler.removeCallbacks(peerCheckTask);
        handler.removeCallbacks(idleCheckTask);

        FixedThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (pieceManager != null) {
                    pieceManager.destroy();
                    pieceManager = null;
                }
            }
        });
        peerManager.clear();
        notifyPeerList();
        Logger.i("FileScheduler destroy");
    }

    @Override
    public void setP2pListener(P2pStatisticsListener listener) {
        this.listener = listener;
    }

    @Override
    public void setShareOnly(boolean value) {
        shareOnly = value;
    }

    @Override
    public long getP2pUploaded() {
        return p2pUploaded;
    }

    @Override
    public long getP2pDownloaded() {
        return p2pDownloaded;
    }

    @Override
    public long getHttpDownloaded() {
        return httpDownloaded;
    }

    /**
     * Clamps at zero: 5 minus 8 gives 0. The two methods below do the same for upload and p2p
     * download.
     */
    @Override
    public void decreHttpDownloadedBy(long value) {
        if (httpDownloaded >= value) {
            httpDownloaded -= value;
        } else {
            httpDownloaded = 0;
        }
    }

    @Override
    public void decreP2pUploadedBy(long value) {
        if (p2pUploaded >= value) {
            p2pUploaded -= value;
        } else {
            p2pUploaded = 0;
        }
    }

    @Override
    public void decreP2pDownloadedBy(long value) {
        if (p2pDownloaded >= value) {
            p2pDownloaded -= value;
        } else {
            p2pDownloaded = 0;
        }
    }

    private void notifyPeerList() {
        // The list is taken now, on the calling thread, and delivered later on the main thread.
        final ArrayList peers = peerManager.getPeerList();
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPeers(peers);
                }
            });
        }
    }

    /**
     * Removing the pendingCounts entry keeps loaded sns out of prefetch and out of peer selection
     * in loadPiece.
     */
    final void markSNLoaded(long sn) {
        if (loadedSNs.contains(sn))
            return;

        loadedSNs.add(sn);
        pendingCounts.remove(sn);
    }

    private void increasePendingCount(long sn) {
        if (!pendingCounts.containsKey(sn)) {
            pendingCounts.put(sn, 1);
        } else {
            Integer v = pendingCounts.get(sn);
            // Covers an entry removed by another thread between containsKey and get; that
            // announcement is then not counted.
            if (v == null) {
                return;
            }
            pendingCounts.put(sn, v+1);
        }
    }

    private void decreasePendingCount(long sn) {
        if (pendingCounts.containsKey(sn)) {
            Integer v = pendingCounts.get(sn);
            if (v == null) {
                return;
            }
            // An entry is removed at 1 rather than kept at 0, so containsKey means at least one
            // announcement remains.
            if (v == 1) {
                pendingCounts.remove(sn);
            } else {
                pendingCounts.put(sn, v-1);
            }
        }
    }

    final void notifyPeersHave(long sn) {
        Logger.d("notifyAllPeers " + sn);
        for (DataChannel dc : peerManager.getPeers()) {
            // Skips peers whose bitfield already has the sn, since they announced it themselves.
            if (dc.connected && !dc.bitFieldHasSN(sn)) {
                dc.sendMsgHave(sn);
            }
        }
    }

    /**
     * Loads the whole piece over http. On success the result goes to GuardedObject before the
     * bookkeeping below; on failure, null is passed under the piece id.
     */
    final void loadPieceByHttp(final Piece piece, final Map<String, String> headers) {
        PieceHttpLoader.loadPiece(piece, headers, new PieceLoaderCallback() {
            @Override
            public void onFailure(String pieceId, boolean timeout) {
                Logger.w("PieceHttpLoader GuardedObject fireEvent null " + pieceId);
                GuardedObject.fireEvent(pieceId,null);
            }

            @Override
            public void onResponse(Piece httpPiece) {
                Logger.d("GuardedObject fireEvent " + httpPiece.getPieceId());
                GuardedObject.fireEvent(httpPiece.getPieceId(), httpPiece);

                pieceIds.put(piece.getSN(), piece.getPieceId());
                if (pieceManager != null && !pieceManager.containsPiece(piece.getPieceId())) {
                    synchronized (lock) {
                        if (pieceManager != null) {
                            pieceManager.addPiece(piece.getPieceId(), piece);
                        }
                    }
                }
                // An sn that is already loaded is delivered but not counted or announced again.
                if (loadedSNs.contains(piece.getSN()))
                    return;
                lastSN = piece.getSN();
                markSNLoaded(piece.getSN());

                notifyPeersHave(piece.getSN());
                // Counted from the returned piece's buffer, in whole KB.
                long value = httpPiece.getBuffer().length/1024;   // KB
                httpDownloaded += value;
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onHttpDownloaded(value);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the stored piece on a pool thread and passes it to GuardedObject. If destroy has
     * already cleared pieceManager, nothing is passed.
     */
    private void useCachedPiece(final Piece piece) {
        Logger.i("hit cache " + piece.getPieceId());
        lastSN = piece.getSN();
        FixedThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (pieceManager != null) {
                    final Piece cachePiece = pieceManager.getPiece(piece.getPieceId());
                    GuardedObject.fireEvent(piece.getPieceId(), cachePiece);
                }
            }
        });
    }

    // fetches the rest of a partially loaded piece by an http range request
    final void loadPieceFromBuffer(final byte[] buffer, final Piece piece, Map<String, String> headers) {
        PieceHttpLoader.loadPieceRange(piece, headers, buffer.length, new FileScheduler$7(this, piece, buffer));
    }

    /**
     * Blocking, one call per piece. It sets currentSN for the prefetch scan and creates the guard
     * before starting any loader. It then picks one source: the store, a pending prefetch, a peer,
     * or http.
     */
    @Override
    public Piece loadPiece(final Piece piece, final Map<String, String> headers) {
        this.currentSN = piece.getSN();
        final GuardedObject<Piece> guard = GuardedObject.create(piece.getPieceId());
        if (pieceManager != null && pieceManager.containsPiece(piece.getPieceId())) {       // check cache
            useCachedPiece(piece);
        } else {        // cache not hit
            final long sn = piece.getSN();
            final String pieceId = piece.getPieceId();
            // A prefetch for this sn is already out, so with no other waiter it waits up to 3 s
            // rather than requesting the sn twice. A concurrent caller sees a non-null latch and
            // takes the peer or http branch instead.
            if (requestingPeers.containsKey(sn) && requestLatch == null) {
                Logger.i("waiting for requesting sn " + sn);
                requestLatch = new CountDownLatch(1);
                try {
                    long timeout = 3000;
                    Logger.i("latch await for " + timeout);
                    requestLatch.await(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // Cleared in finally, so that after a timeout or interrupt later calls can
                    // wait again.
                    requestLatch = null;
                }
                if (pieceManager != null && pieceManager.containsPiece(pieceId)) {
                    useCachedPiece(piece);
                } else {
                    final String remotePeerId = requestingPeers.get(sn);
                    DataChannel requestingDc = null;
                    if (remotePeerId != null) {
                        requestingDc = peerManager.getPeer(remotePeerId);
                    }
                    byte[] loadedData = new byte[0];
                    if (requestingDc != null) {
                        try {
                            loadedData = requestingDc.getLoadedBuffer();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Partial data is used only when the prefetching peer is still buffering this
                    // same sn; the rest then comes by a range request.
                    if (requestingDc != null && requestingDc.getCurrentBufSN() == sn && loadedData.length > 0) {
                        Logger.i("miss cache, target has loaded partial");
                        loadPieceFromBuffer(loadedData, piece, headers);
                    } else {
                        Logger.i("miss cache turn to http piece " + pieceId);
                        // Otherwise the peer channel checks whether to close, and the whole piece
                        // goes over http.
                        if (requestingDc != null) requestingDc.checkIfNeedClose();
                        loadPieceByHttp(piece, headers);
                    }
                }
            } else {
                DataChannel dataChannel = null;
                // Peers are tried only when one is idle and the sn has at least one announcement.
                // The first peer, after sorting, whose bitfield has the sn is used.
                if (hasIdlePeers() && pendingCounts.containsKey(sn)) {
                    ArrayList<DataChannel> dcs = peerManager.getAvailablePeers();
                    Collections.sort(dcs);
                    for (DataChannel dc : dcs) {
                        if (dc.bitFieldHasSN(sn)) {
                            dataChannel = dc;
                            Logger.i("found sn %d from peer %s", sn, dataChannel.remotePeerId);
                            break;
                        }
                    }
                }
                if (dataChannel != null) {
                    // Peer loads use their own timeout. On failure, FileScheduler$5 falls back to
                    // a range request or to http.
                    long timeoutMs = config.getDcDownloadTimeout();
                    Logger.i("request ts from peer %s timeout %d", dataChannel.remotePeerId, timeoutMs);
                    dataChannel.loadBufferFromPeer(piece.getPieceId(), piece.getSN(),
                            new FileScheduler$5(this, dataChannel, piece, headers), timeoutMs);
                } else {
                    Logger.i("loadPieceByHttp " + pieceId);
                    loadPieceByHttp(piece, headers);
                }
            }
        }

        // Returns what the guard yields within the download timeout; a failed loader passes null.
        return guard.get(config.getDownloadTimeout());
    }

    public boolean hasIdlePeers() {
        Logger.d("total peers " + getPeersNum());
        return peerManager.hasIdlePeers();
    }

}
