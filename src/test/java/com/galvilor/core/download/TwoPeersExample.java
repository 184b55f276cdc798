/*
 * Runs two `FileScheduler` peers, A and B, against one served file of 4 pieces. Each peer gets its
 * own temporary cache directory, and the two are joined by a pair of `PeerLink` ends wrapped in
 * `DataChannel`s. A loads every piece, then B loads every piece. For each piece the example prints
 * where it came from and whether its content matches the file, then prints each peer's totals and
 * shuts everything down.
 */
package com.galvilor.core.download;

import android.os.Looper;

import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.piece.Piece;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import webrtc.PeerLink;

import static org.robolectric.Shadows.shadowOf;

// An example, not a test: peers A and B share a file that a local server serves by Range.
// Robolectric hosts the Android code; run it with the README's example command.
@RunWith(RobolectricTestRunner.class)
public class TwoPeersExample {
    private static final int PIECES = 4;

    @Test
    public void run() throws Exception {
        ServedFile file = new ServedFile(PIECES);
        FileScheduler a = peer("A", file);
        FileScheduler b = peer("B", file);
        PeerLink[] link = PeerLink.pair();
        // Each scheduler's channel is given the other peer's name together with one end of the
        // linked pair.
        new DataChannel("B", a, link[0]);
        new DataChannel("A", b, link[1]);
        // Loading starts only after each scheduler counts at least one peer.
        while (a.getPeersNum() == 0 || b.getPeersNum() == 0) {
            Thread.sleep(10);
        }
        // A loads every piece before B starts, so each piece B asks for has already been loaded by
        // A.
        load("A", a, file);
        load("B", b, file);
        print("A", a);
        print("B", b);
        a.destroy();
        b.destroy();
        // Runs whatever is still queued on the main looper before the server shuts down.
        shadowOf(Looper.getMainLooper()).idle();
        file.server.shutdown();
    }

    private static FileScheduler peer(final String name, ServedFile file) throws Exception {
        // A separate temporary directory per peer keeps each peer's cache apart from the other's.
        return file.scheduler(Files.createTempDirectory("peer" + name).toFile(), new P2pConfig(), new P2pStatisticsListener() {
            @Override
            public void onHttpDownloaded(long value) {
                System.out.println(name + " told: " + value + " KB over HTTP");
            }

            @Override
            public void onP2pDownloaded(long value) {
                System.out.println(name + " told: " + value + " KB from peers");
            }

            @Override
            public void onP2pUploaded(long value) {
                System.out.println(name + " told: " + value + " KB to peers");
            }

            @Override
            public void onPeers(List<String> peerIds) {
                System.out.println(name + " told: peers " + peerIds);
            }
        });
    }

    private static void load(String name, FileScheduler scheduler, ServedFile file) throws Exception {
        for (long sn = 1; sn <= PIECES; sn++) {
            // The counters are read before the load so their growth shows which source supplied
            // the piece.
            long http = scheduler.getHttpDownloaded();
            long p2p = scheduler.getP2pDownloaded();
            Piece piece = scheduler.loadPiece(file.piece(sn), null);
            Thread.sleep(100);   // the counters are updated just after the piece is handed over
            // Growth in the HTTP counter wins, then growth in P2P; if neither counter grew, the
            // piece is reported as coming from the cache.
            String from = scheduler.getHttpDownloaded() > http ? "HTTP" : scheduler.getP2pDownloaded() > p2p ? "P2P" : "cache";
            // A null piece counts as not matching.
            boolean same = piece != null && Arrays.equals(file.bytes(sn), piece.getBuffer());
            System.out.println(name + " loaded piece " + sn + " from " + from + ", same as the file: " + same);
            // Queued main-looper tasks run after each piece, before the next load starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(String name, FileScheduler scheduler) {
        System.out.println(name + ": HTTP " + scheduler.getHttpDownloaded() + " KB, P2P down " + scheduler.getP2pDownloaded()
                + " KB, P2P up " + scheduler.getP2pUploaded() + " KB");
    }
}
