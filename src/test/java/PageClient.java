import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/** Stands in the place of the qrssb page on the launcher's WebSocket: keeps what it is sent. */
class PageClient extends WebSocketClient {
    /**
     * A blocking queue lets the test thread poll with a timeout while the client's own thread adds
     * messages.
     */
    final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

    private PageClient(int port) throws Exception {
        super(new URI("ws://localhost:" + port));
    }

    /** Connects, trying again while the server, which binds on a thread of its own, is not up yet. */
    static PageClient open(int port) throws Exception {
        PageClient page = new PageClient(port);
        // This returns false while nothing listens. The loop tries again on the same client up to
        // 50 times at 100 ms, about 5 s.
        boolean open = page.connectBlocking();
        for (int i = 0; i < 50 && !open; i++) {
            Thread.sleep(100);
            open = page.reconnectBlocking();
        }
        assertTrue("no WebSocket server on " + port, open);
        return page;
    }

    /**
     * The port is only known free at this moment. The socket closes on return so a server can bind
     * it.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * WebSocketClient requires these callbacks; the tests only use received messages.
     */
    public void onOpen(ServerHandshake handshake) {
    }

    public void onMessage(String message) {
        messages.add(message);
    }

    public void onClose(int code, String reason, boolean remote) {
    }

    public void onError(Exception ex) {
    }
}
