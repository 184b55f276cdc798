/*
 * Runs one scheduler against a served file with a temporary cache folder and checks the HTTP path:
 * ranged requests carrying caller headers, reuse of cached pieces without a new request, prompt
 * null results on failure, cleanup on destroy, and counters that stop at zero. The main looper is
 * idled before listener counts are checked.
 */
package com.galvilor.core.download;

import android.os.Looper;

import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.piece.Piece;
import com.galvilor.core.utils.ProxyHttpHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HttpCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final P2pConfig config = new P2pConfig();
    private final ServedFile.Counts counts = new ServedFile.Counts();
    private ServedFile file;
    private File cacheDir;
    private FileScheduler scheduler;

    @Before
    public void setUp() throws Exception {
        file = new ServedFile(3);
        cacheDir = tmp.newFolder();
        scheduler = file.scheduler(cacheDir, config, counts);
    }

    @After
    public void tearDown() throws Exception {
        scheduler.destroy();
        file.server.shutdown();
    }

    @Test
    public void loadsPieceOverHttpIntoTheCache() throws Exception {
        // A custom header is passed to check that caller headers reach the server.
        Piece piece = scheduler.loadPiece(file.piece(2), Collections.singletonMap("X-Token", "secret"));
        assertArrayEquals(file.bytes(2), piece.getBuffer());
        RecordedRequest request = file.server.takeRequest();
        // Piece 2 covers bytes 102400 to 204799 inclusive, 102400 bytes, which is the 100 KB the
        // counters report below.
        assertEquals("bytes=102400-204799", request.getHeader("Range"));
        assertEquals("secret", request.getHeader("X-Token"));
        ServedFile.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return counts.http == 100 && scheduler.getHttpDownloaded() == 100;
        });
        // The loaded piece is also written to the cache folder under its id.
        ServedFile.waitFor(() -> new File(cacheDir, "2").isFile());
    }

    @Test
    public void loadsPieceAgainFromTheCache() throws Exception {
        scheduler.loadPiece(file.piece(1), null);
        ServedFile.waitFor(() -> scheduler.getHttpDownloaded() == 100);
        // The second load is served from the cache: the server still saw one request and the HTTP
        // counter stayed at 100.
        assertArrayEquals(file.bytes(1), scheduler.loadPiece(file.piece(1), null).getBuffer());
        assertEquals(1, file.server.getRequestCount());
        assertEquals(100, scheduler.getHttpDownloaded());
    }

    @Test
    public void failingServerGivesNullBeforeTheTimeout() throws Exception {
        // All three failures below must come back well before this 5000 ms limit.
        config.setDownloadTimeout(5000);
        long start = System.currentTimeMillis();
        // A path other than the served file's must give null, not an exception.
        assertNull(scheduler.loadPiece(new Piece(file.server.url("/missing").toString(), 1, 0, 9), null));
        // Opening and closing a socket yields a local port with nothing listening, so the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            closed.close();
            assertNull(scheduler.loadPiece(new Piece("http://localhost:" + closed.getLocalPort() + "/", 2, 0, 9), null));
        }
        scheduler.loadPiece(file.piece(3), null);
        ServedFile.waitFor(() -> new File(cacheDir, "3").isFile());
        // The cached file is deleted behind the cache, and the next load of piece 3 must give
        // null.
        assertTrue(new File(cacheDir, "3").delete());
        assertNull(scheduler.loadPiece(file.piece(3), null));
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void destroyCancelsCallsDeletesCacheAndStopsChecks() throws Exception {
        scheduler.loadPiece(file.piece(1), null);
        ServedFile.waitFor(() -> new File(cacheDir, "1").isFile());
        // A socket that is never accepted from keeps the call open with no response until it is
        // cancelled.
        try (ServerSocket silent = new ServerSocket(0)) {
            Piece hanging = new Piece("http://localhost:" + silent.getLocalPort() + "/", 2, 0, 9);
            Future<Piece> result = Executors.newSingleThreadExecutor().submit(() -> scheduler.loadPiece(hanging, null));
            // Waits until the call is actually running in the shared client before destroying.
            ServedFile.waitFor(() -> ProxyHttpHelper.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 1);
            scheduler.destroy();
            // destroy must release the blocked loadPiece with null within two seconds.
            assertNull(result.get(2, TimeUnit.SECONDS));
        }
        // Loaded pieces are deleted from the cache folder.
        ServedFile.waitFor(() -> cacheDir.list().length == 0);
        shadowOf(Looper.getMainLooper()).idle();
        // No task is left scheduled on the main looper, so destroy also stopped the periodic
        // checks.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void countersSubtractAndStopAtZero() throws Exception {
        scheduler.loadPiece(file.piece(1), null);
        ServedFile.waitFor(() -> scheduler.getHttpDownloaded() == 100);
        // 100 - 30 = 70; taking 100 from 70 then stops at 0 instead of going negative.
        scheduler.decreHttpDownloadedBy(30);
        assertEquals(70, scheduler.getHttpDownloaded());
        scheduler.decreHttpDownloadedBy(100);
        assertEquals(0, scheduler.getHttpDownloaded());
    }
}
