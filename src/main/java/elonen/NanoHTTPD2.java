/*
 * Runs one NanoHTTPD server that answers HTTP through the abstract serve and keeps a registry of
 * open websockets, each under a number. serveHttp merges the query and body parameters before it
 * calls serve. Each websocket gets the next number from a counter when it is opened, is put in the
 * shared map by onOpen and is taken out by onClose. sendWebSock, sendAllWebSock and the ping timer
 * all work from that map, and the timer lives only between start and stop.
 */
package elonen;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP + websocket server on one port, over NanoHTTPD / NanoWSD.
 * HTTP requests go to serve(uri, method, headers, params, files) (the client's address is in
 * headers under "http-client-ip"); each text message of a websocket goes to serveWebSock, whose
 * answer is sent back on that socket.
 */
public abstract class NanoHTTPD2 extends NanoWSD {
    // open sockets are pinged more often than NanoHTTPD's read timeout, so idle ones stay open
    private static final long PING_INTERVAL = SOCKET_READ_TIMEOUT / 2;

    /**
     * Written from websocket threads on open and close, and read by the timer and by callers of
     * the send methods, hence a concurrent map; a socket is in it only between onOpen and onClose.
     */
    private final Map<Integer, WebSocket> sockets = new ConcurrentHashMap<>();
    /**
     * incrementAndGet makes the first socket 1, the next 2, and so on.
     */
    private final AtomicInteger lastSockId = new AtomicInteger();
    /**
     * Null until start runs, which is why stop checks it.
     */
    private Timer pinger;

    public NanoHTTPD2(int port) {
        super(port);
    }

    /**
     * Every response built here carries Access-Control-Allow-Origin: *, so pages from any origin
     * may read it.
     */
    public static class Response extends NanoHTTPD.Response {
        public Response(String msg) {
            // The text is encoded once as UTF-8 and the byte count becomes the length, not the
            // character count: "é" is 1 char but 2 bytes.
            this(Status.OK, MIME_HTML + "; charset=UTF-8", msg.getBytes(StandardCharsets.UTF_8));
        }

        public Response(Status status, String mimeType, InputStream data) {
            // -1 marks the stream's length as unknown.
            super(status, mimeType, data, -1);
            addHeader("Access-Control-Allow-Origin", "*");
        }

        private Response(Status status, String mimeType, byte[] bytes) {
            super(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
            addHeader("Access-Control-Allow-Origin", "*");
        }
    }

    /**
     * Narrowed to this class's Response, so every HTTP answer gets the CORS header.
     */
    @Override
    public abstract Response serve(String uri, Method method, Map<String, String> headers,
                                   Map<String, String> params, Map<String, String> files);

    /** As NanoHTTPD's serve, but a name sent in the body takes the body's value over the query string's. */
    @Override
    protected NanoHTTPD.Response serveHttp(IHTTPSession session) {
        Map<String, String> files = new HashMap<>();
        // Read before the body is parsed, so it holds the query string's values.
        Map<String, String> params = session.getParms();
        if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) {
            // After this clear, the values getParms gives come from parseBody; putAll then lets
            // them replace query values of the same name, so ?a=1 with body a=2 gives a=2.
            session.getParameters().clear();
            try {
                session.parseBody(files);
            } catch (IOException | ResponseException e) {
                // A body that cannot be read or parsed ends the request with 400 and the
                // exception's message as plain text, and serve is not called.
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
            }
            params.putAll(session.getParms());
        }
        return serve(session.getUri(), session.getMethod(), session.getHeaders(), params, files);
    }

    /**
     * The default answers nothing; onMessage sends no reply for null.
     */
    public String serveWebSock(Map<String, String> headers, String message, int sockid) {
        return null;
    }

    /**
     * Called at most once per opened socket, after it has left the map, so sendWebSock to that
     * number does nothing by then.
     */
    public void serveWebSockDisconnected(int sockid) {
    }

    public void sendWebSock(int sockid, String message) {
        // A number never opened, or already closed, gives null, and the message is dropped without
        // error.
        WebSocket socket = sockets.get(sockid);
        if (socket != null) {
            try {
                socket.send(message);
            } catch (IOException e) {
                // the socket's reader sees the failure and closes it
            }
        }
    }

    public void sendAllWebSock(String message) {
        // The key set of a ConcurrentHashMap does not throw while sockets open and close; one that
        // closes mid-loop is skipped by sendWebSock's null check.
        for (Integer sockid : sockets.keySet()) {
            sendWebSock(sockid, message);
        }
    }

    @Override
    public void start() throws IOException {
        // The server starts first, so a failing start throws before any timer thread exists.
        super.start();
        // A daemon timer, so it does not keep the JVM alive.
        pinger = new Timer(true);
        pinger.schedule(new TimerTask() {
            @Override
            public void run() {
                for (WebSocket socket : sockets.values()) {
                    try {
                        // Empty payload; a failing socket is left to its own reader.
                        socket.ping(new byte[0]);
                    } catch (IOException e) {
                    }
                }
            }
        }, PING_INTERVAL, PING_INTERVAL);
    }

    @Override
    public void stop() {
        if (pinger != null) {
            pinger.cancel();
        }
        super.stop();
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        // The number is fixed at the handshake, but the socket is reachable by it only once onOpen
        // runs.
        return new WebSock(handshake, lastSockId.incrementAndGet());
    }

    private class WebSock extends WebSocket {
        private final int sockid;

        WebSock(IHTTPSession handshake, int sockid) {
            super(handshake);
            this.sockid = sockid;
        }

        @Override
        protected void onOpen() {
            // Registering here rather than in openWebSocket keeps handshakes that never complete
            // out of the map.
            sockets.put(sockid, this);
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            // remove is non-null only the first time, so a repeated close, or a close for a socket
            // never opened, skips serveWebSockDisconnected.
            if (sockets.remove(sockid) != null) {
                serveWebSockDisconnected(sockid);
            }
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            // Binary and other frames are dropped; only text reaches serveWebSock.
            if (frame.getOpCode() != WebSocketFrame.OpCode.Text) {
                return;
            }
            // The upgrade request's headers, including "http-client-ip", go with every message.
            String answer = serveWebSock(getHandshakeRequest().getHeaders(), frame.getTextPayload(), sockid);
            if (answer != null) {
                try {
                    send(answer);
                } catch (IOException e) {
                }
            }
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
        }
    }
}
