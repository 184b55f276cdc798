/*
 * Generates a file of random bytes, seeded by its piece count so equal counts give equal bytes,
 * and serves it from a local mock web server that answers Range requests. The file is cut into
 * fixed-size pieces numbered from 1: `piece` builds the `Piece` describing a piece's byte range,
 * `bytes` returns the expected content for comparison, and `scheduler` sets `TrackerClient`'s
 * static settings before building a `FileScheduler`. `waitFor` and `Counts` help tests wait on and
 * tally what a scheduler does.
 */
package com.galvilor.core.download;

import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.piece.Piece;
import com.galvilor.core.tracking.TrackerClient;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertTrue;

// a generated file of pieces 1..n that a local server serves by Range, for the tests and the example
public class ServedFile extends Dispatcher {
    public static final int PIECE_SIZE = 100 * 1024;
    public final MockWebServer server = new MockWebServer();
    private final byte[] bytes;

    public ServedFile(int pieces) throws IOException {
        bytes = new byte[pieces * PIECE_SIZE];
        new Random(pieces).nextBytes(bytes);
        // The dispatcher is set before the server starts, so every request goes through
        // `dispatch`.
        server.setDispatcher(this);
        server.start();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // Any path other than `/file` gets a 500 response.
        if (!request.getPath().equals("/file")) {
            return new MockResponse().setResponseCode(500);
        }
        // Reads a header such as `bytes=102400-204799` into start and end offsets.
        String[] range = request.getHeader("Range").substring("bytes=".length()).split("-");
        int start = Integer.parseInt(range[0]);
        int end = Integer.parseInt(range[1]);
        // The end offset is inclusive, so 102400-204799 sends 102400 bytes with a 206 Partial
        // Content response.
        return new MockResponse().setResponseCode(206).setBody(new Buffer().write(bytes, start, end - start + 1));
    }

    public Piece piece(long sn) {
        // Piece numbers start at 1, so piece 2 spans bytes 102400 to 204799, with an inclusive
        // end.
        return new Piece(server.url("/file").toString(), sn, (sn - 1) * PIECE_SIZE, sn * PIECE_SIZE - 1);
    }

    public byte[] bytes(long sn) {
        // `copyOfRange` excludes its end, so piece 2 copies bytes 102400 up to 204800, matching
        // the inclusive range from `piece`.
        return Arrays.copyOfRange(bytes, (int) (sn - 1) * PIECE_SIZE, (int) sn * PIECE_SIZE);
    }

    public FileScheduler scheduler(File cacheDir, P2pConfig config, P2pStatisticsListener listener) {
        // `bytes.length / PIECE_SIZE` equals the piece count; both statics are set before the
        // scheduler is constructed.
        TrackerClient.setEndSN(bytes.length / PIECE_SIZE);
        TrackerClient.setCacheDir(cacheDir);
        return new FileScheduler(config, listener);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 250 times, 20 ms apart (about 5 seconds), stopping early once the
        // condition holds.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        // Checks the condition once more, so a timeout fails the test.
        assertTrue(condition.getAsBoolean());
    }

    // adds up what a scheduler reports
    public static class Counts implements P2pStatisticsListener {
        public long http;
        public long p2pDownloaded;
        public long p2pUploaded;
        /**
         * Stays null until the first `onPeers` call, and after that holds only the most recent
         * list.
         */
        public List<String> peers;

        @Override
        public void onHttpDownloaded(long value) {
            http += value;
        }

        @Override
        public void onP2pDownloaded(long value) {
            p2pDownloaded += value;
        }

        @Override
        public void onP2pUploaded(long value) {
            p2pUploaded += value;
        }

        @Override
        public void onPeers(List<String> peerIds) {
            peers = peerIds;
        }
    }
}
