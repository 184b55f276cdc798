/*
 * Connects two schedulers, A and B, that share one served file, through a paired PeerLink and
 * checks the peer path: SN exchange on join, loading from a peer, falling back to or finishing
 * over HTTP, prefetching, peer removal on close or idleness, share-only mode and reporting of
 * evicted pieces. join builds one DataChannel per side and waits until each scheduler counts the
 * other.
 */
package com.galvilor.core.download;

import android.os.Looper;

import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.P2pConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import webrtc.PeerLink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class P2pTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final P2pConfig configA = new P2pConfig();
    private final P2pConfig configB = new P2pConfig();
    private final ServedFile.Counts countsA = new ServedFile.Counts();
    private final ServedFile.Counts countsB = new ServedFile.Counts();
    private ServedFile file;
    private File dirA;
    private FileScheduler a;
    private FileScheduler b;
    private DataChannel dcA;   // A's channel to B
    private DataChannel dcB;   // B's channel to A

    @Before
    public void setUp() throws Exception {
        file = new ServedFile(5);
        dirA = tmp.newFolder();
        a = file.scheduler(dirA, configA, countsA);
        b = file.scheduler(tmp.newFolder(), configB, countsB);
    }

    @After
    public void tearDown() throws Exception {
        a.destroy();
        b.destroy();
        file.server.shutdown();
    }

    private void join() throws Exception {
        // One link whose two ends go to A's and B's channels.
        PeerLink[] link = PeerLink.pair();
        dcA = new DataChannel("B", a, link[0]);
        dcB = new DataChannel("A", b, link[1]);
        // Each DataChannel constructor starts the handshake; the wait covers it finishing on both
        // sides.
        ServedFile.waitFor(() -> a.getPeersNum() == 1 && b.getPeersNum() == 1);
        // Idling the main looper here lets tests check the listener counts right after joining.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private byte[] load(FileScheduler scheduler, long sn) {
        // Goes through the scheduler, which may use its cache, a peer or HTTP.
        return scheduler.loadPiece(file.piece(sn), null).getBuffer();
    }

    @Test
    public void joiningExchangesLoadedSNs() throws Exception {
        // Pieces loaded before joining travel in METADATA: B's channel to A then holds SN 1 and
        // A's channel to B holds SN 2.
        load(a, 1);
        load(b, 2);
        join();
        assertEquals(Collections.singletonList("B"), countsA.peers);
        assertEquals(Collections.singletonList("A"), countsB.peers);
        assertTrue(dcB.bitFieldHasSN(1));
        assertTrue(dcA.bitFieldHasSN(2));
        // A piece loaded after joining is announced separately and must reach B's side too.
        load(a, 3);
        ServedFile.waitFor(() -> dcB.bitFieldHasSN(3));
    }

    @Test
    public void loadsPieceFromPeer() throws Exception {
        join();
        load(a, 2);
        // Waits until B knows A has SN 2, so B's load can pick A.
        ServedFile.waitFor(() -> dcB.bitFieldHasSN(2));
        assertArrayEquals(file.bytes(2), load(b, 2));
        // Only A's load reached the server; B's 100 KB came from A.
        assertEquals(1, file.server.getRequestCount());
        assertEquals(100, b.getP2pDownloaded());
        ServedFile.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            // Both schedulers and both listeners must record the same 100 KB transfer.
            return a.getP2pUploaded() == 100 && countsA.p2pUploaded == 100 && countsB.p2pDownloaded == 100;
        });
        // 100 - 40 = 60; 100 - 500 stops at 0.
        b.decreP2pDownloadedBy(40);
        assertEquals(60, b.getP2pDownloaded());
        a.decreP2pUploadedBy(500);
        assertEquals(0, a.getP2pUploaded());
    }

    @Test
    public void peerWithoutPieceTurnsToHttp() throws Exception {
        join();
        load(a, 2);
        ServedFile.waitFor(() -> dcB.bitFieldHasSN(2));
        // With A's cached file gone, A cannot serve the piece B believes it has.
        assertTrue(new File(dirA, "2").delete());
        assertArrayEquals(file.bytes(2), load(b, 2));
        // B fell back to HTTP, making a second request, and forgot that A has SN 2.
        assertEquals(2, file.server.getRequestCount());
        assertFalse(dcB.bitFieldHasSN(2));
    }

    @Test
    public void partialPieceIsCompletedOverHttp() throws Exception {
        // A short peer timeout, so B gives up on the stalled transfer quickly.
        configB.setDcDownloadTimeout(500);
        PeerLink[] link = PeerLink.pair();
        // A hand-driven peer: on any REQUEST it announces the full piece but sends only its first
        // 65536 bytes.
        link[0].setListener(new PeerLink.Listener() {
            @Override
            public void onMessage(String text) {
                if (text.contains("REQUEST")) {
                    link[0].send("{\"event\":\"PIECE\",\"sn\":2,\"pieceId\":\"2\",\"size\":" + ServedFile.PIECE_SIZE + "}");
                    link[0].send(Arrays.copyOf(file.bytes(2), 65536));
                }
            }

            @Override
            public void onMessage(byte[] data) {
            }

            @Override
            public void onClose() {
            }
        });
        // Tells B that this fake peer has SN 2.
        link[0].send("{\"event\":\"METADATA\",\"sns\":[2]}");
        new DataChannel("X", b, link[1]);
        ServedFile.waitFor(() -> b.getPeersNum() == 1);
        assertArrayEquals(file.bytes(2), load(b, 2));
        // B asks the server only for the rest: 102400 + 65536 = 167936 up to the piece's last
        // byte, 204799.
        assertEquals("bytes=167936-204799", file.server.takeRequest().getHeader("Range"));
        // That range request is the only one, so the 65536 bytes from the peer were kept.
        assertEquals(1, file.server.getRequestCount());
    }

    @Test
    public void prefetchesNextSNsFromPeer() throws Exception {
        // B holds SN 1 and A holds 2 to 4, which makes four HTTP requests in all.
        load(b, 1);
        for (long sn = 2; sn <= 4; sn++) {
            load(a, sn);
        }
        join();
        // Advances the main looper three seconds so a scheduled prefetch can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ServedFile.waitFor(() -> b.getP2pDownloaded() == 100);
        // Loading SN 3 adds neither an HTTP request nor peer traffic, so SN 3 is the piece B
        // prefetched.
        assertArrayEquals(file.bytes(3), load(b, 3));
        assertEquals(4, file.server.getRequestCount());
        assertEquals(100, b.getP2pDownloaded());
    }

    @Test
    public void closedLinksRemovePeers() throws Exception {
        join();
        // Closing from B's side must remove the peer on both schedulers.
        dcB.sendMsgClose();
        ServedFile.waitFor(() -> a.getPeersNum() == 0 && b.getPeersNum() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), countsA.peers);
        // Events about a peer that is gone must be handled without throwing.
        b.onDataChannelLostSN("A", 1);
        b.onDataChannelPieceNotFound("A", "1", 1);

        configA.setMaxPeerConns(2);
        join();
        // Backdating A's last exchange makes the link look idle; fifteen seconds of looper time
        // let the periodic check drop it on both sides.
        dcA.dataExchangeTs = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        ServedFile.waitFor(() -> a.getPeersNum() == 0 && b.getPeersNum() == 0);

        join();
        // Destroying A must also end its links, so B loses the peer.
        a.destroy();
        ServedFile.waitFor(() -> b.getPeersNum() == 0);
    }

    @Test
    public void shareOnlyPeerLoadsOverHttpButServes() throws Exception {
        b.setShareOnly(true);
        load(a, 1);
        join();
        assertArrayEquals(file.bytes(1), load(b, 1));
        // B ignored A's copy of SN 1 and made a second request.
        assertEquals(2, file.server.getRequestCount());
        load(b, 2);
        ServedFile.waitFor(() -> dcA.bitFieldHasSN(2));
        // A gets SN 2 from B, so the count stays at 3, while B took nothing from peers.
        assertArrayEquals(file.bytes(2), load(a, 2));
        assertEquals(3, file.server.getRequestCount());
        assertEquals(0, b.getP2pDownloaded());
    }

    @Test
    public void evictedPieceIsReportedLost() throws Exception {
        // Room for two pieces; A is destroyed and built again so the new limit takes effect.
        configA.setMaxBufferSize(2 * ServedFile.PIECE_SIZE);
        a.destroy();
        a = file.scheduler(dirA, configA, countsA);
        join();
        for (long sn = 1; sn <= 3; sn++) {
            load(a, sn);
        }
        // SN 3 pushes A over the limit, so SN 1, the oldest, is evicted and B hears it is lost.
        ServedFile.waitFor(() -> dcB.bitFieldHasSN(3) && !dcB.bitFieldHasSN(1));
        assertFalse(new File(dirA, "1").exists());
        // A's own record of loaded SNs drops SN 1 too.
        assertFalse(a.loadedSNs.contains(1L));
    }
}
