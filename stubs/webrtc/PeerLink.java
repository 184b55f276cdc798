/*
 * Stand-in for a WebRTC data channel, which does not run on the JVM: two joined ends in one process.
 * Each end delivers what the other sent, in order, on a thread of its own, from when its listener is set.
 */
package webrtc;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PeerLink {

    public interface Listener {
        void onMessage(String text);

        void onMessage(byte[] data);

        void onClose();
    }

    private static final Object CLOSED = new Object();

    private final BlockingQueue<Object> inbox = new LinkedBlockingQueue<>();
    private PeerLink other;
    private boolean closed;

    public static PeerLink[] pair() {
        PeerLink a = new PeerLink();
        PeerLink b = new PeerLink();
        a.other = b;
        b.other = a;
        return new PeerLink[]{a, b};
    }

    public void send(String text) {
        other.deliver(text);
    }

    public void send(byte[] data) {
        other.deliver(data.clone());
    }

    private synchronized void deliver(Object message) {
        if (!closed) {
            closed = message == CLOSED;
            inbox.add(message);
        }
    }

    public void close() {
        deliver(CLOSED);
        other.deliver(CLOSED);
    }

    public void setListener(final Listener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Object message = inbox.take();
                        if (message == CLOSED) {
                            listener.onClose();
                            return;
                        } else if (message instanceof String) {
                            listener.onMessage((String) message);
                        } else {
                            listener.onMessage((byte[]) message);
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }, "PeerLink");
        thread.setDaemon(true);
        thread.start();
    }
}
