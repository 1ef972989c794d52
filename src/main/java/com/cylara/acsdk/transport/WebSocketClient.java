/*
 * connect builds the url, makes a new Connection the current one, closes the previous one and runs
 * the new one on a daemon thread. That thread does the TCP or TLS connect and the HTTP upgrade
 * handshake, then loops reading frames until a close frame or an error. Callbacks fire only while
 * current() holds, meaning the Connection is still the field's value and was not closed by the
 * client. Sends from any thread, and the reader's pong and close replies, all go through the
 * Connection's synchronized frame method.
 */
package com.cylara.acsdk.transport;

import android.util.Base64;

import com.cylara.utils.Log;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A WebSocket client (RFC 6455) over a plain or TLS socket: connects to a ws:// or wss:// url with
 * query parameters, sends text and binary messages, and hands what arrives to the overridable
 * callbacks below, from its reader thread. Only the connection in force reports: one that the
 * client closed or replaced says nothing more.
 */
public class WebSocketClient {
    /**
     * The fixed key suffix of the protocol, hashed with the client key to check the server's
     * Sec-WebSocket-Accept.
     */
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /**
     * Supplies the handshake nonce and the per-frame masks.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The connection in force (null before the first connect). */
    public Connection connection;
    /**
     * Used in the shown code only for log text and the reader thread's name.
     */
    protected final String address;
    /**
     * When null, wss connections use the platform's default TLS socket factory.
     */
    private SSLContext tlsContext;

    public WebSocketClient(String address) {
        this.address = address;
    }

    /** TLS for wss urls: the context's trust decides which servers are accepted. The key password
     * is for a context built here from a key store; one that arrives built needs none. */
    public void setTls(SSLContext context, String password) {
        tlsContext = context;
    }

    /** Opens the connection on a thread of its own (ending the one before); the open callback
     * follows the handshake. */
    public void connect(String url, Map<String, String> query) {
        StringBuilder full = new StringBuilder(url);
        char sep = url.indexOf('?') < 0 ? '?' : '&';
        try {
            for (Map.Entry<String, String> e : query.entrySet()) {
                full.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
                sep = '&';
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The new connection is made current before the old one is closed, so the old reader finds
        // current() false and stays silent.
        Connection c = new Connection(), old = connection;
        connection = c;
        if (old != null) {
            old.close();
        }
        Thread t = new Thread(() -> c.run(URI.create(full.toString())), "ws-" + address);
        // A daemon thread does not keep the process alive on its own.
        t.setDaemon(true);
        t.start();
    }

    public boolean isOpen() {
        // Reads the field once, so a concurrent connect cannot swap it between the null check and
        // the read.
        Connection c = connection;
        return c != null && c.open;
    }

    public void sendText(String text) {
        try {
            // Before the first connect the field is null, and before the socket stream exists
            // frame throws; either way the failure is only logged.
            connection.send(text);
        } catch (Exception e) {
            Log.error("WebSocketClient", "send text: " + e);
        }
    }

    public void sendBinary(ByteBuffer data) {
        try {
            connection.send(data);
        } catch (Exception e) {
            Log.error("WebSocketClient", "send binary: " + e);
        }
    }

    public void onOpen() {
        Log.info("WebSocketClient", "open " + address);
    }

    public void onError(Exception e) {
        Log.error("WebSocketClient", address + " error: " + e);
    }

    public void onBinaryMessage(ByteBuffer message) {
    }

    public void onMessage(JSONObject message) {
        Log.debug("WebSocketClient", "message " + message);
    }

    public void onClose(int code, String reason) {
        Log.info("WebSocketClient", address + " closed " + code + " " + reason);
    }

    /** One socket and its handshake, frames and close. */
    public class Connection {
        volatile boolean open, closing;
        private Socket socket;
        private OutputStream out;

        void run(URI uri) {
            try {
                boolean tls = "wss".equals(uri.getScheme());
                // Uses the url's port if given, else 443 for wss and 80 otherwise.
                int port = uri.getPort() > 0 ? uri.getPort() : tls ? 443 : 80;
                Socket s = new Socket();
                // Stored before connecting, so a close() from another thread can close the socket
                // and end a pending connect.
                socket = s;
                s.connect(new InetSocketAddress(uri.getHost(), port), 10000);
                if (tls) {
                    SSLSocketFactory f = tlsContext != null ? tlsContext.getSocketFactory() : (SSLSocketFactory) SSLSocketFactory.getDefault();
                    // Layers TLS over the already connected socket; the true flag makes closing
                    // the TLS socket close the plain one too.
                    s = f.createSocket(s, uri.getHost(), port, true);
                    socket = s;
                    ((SSLSocket) s).startHandshake();
                }
                InputStream in = new BufferedInputStream(s.getInputStream());
                out = s.getOutputStream();
                // The Sec-WebSocket-Key is 16 random bytes in Base64, without line breaks.
                byte[] nonce = new byte[16];
                RANDOM.nextBytes(nonce);
                String key = Base64.encodeToString(nonce, Base64.NO_WRAP);
                out.write(("GET " + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + " HTTP/1.1\r\n"
                        + "Host: " + uri.getHost() + ":" + port + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Key: " + key + "\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                // Reads the status line, then headers up to the blank line; header names are
                // matched ignoring case.
                String status = line(in), accept = null;
                for (String h; !(h = line(in)).isEmpty(); ) {
                    if (h.toLowerCase().startsWith("sec-websocket-accept:")) {
                        accept = h.substring(h.indexOf(':') + 1).trim();
                    }
                }
                // The expected accept value is Base64 of the SHA-1 of key+GUID; both this and the
                // 101 status must match, or the connection fails as a handshake error.
                String expected = Base64.encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((key + GUID).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
                if (!status.startsWith("HTTP/1.1 101") || !expected.equals(accept)) {
                    throw new IOException("handshake refused: " + status);
                }
                // Set before onOpen so that the callback can already send.
                open = true;
                if (current()) {
                    onOpen();
                }
                // Blocks on this thread until a close frame, a stale connection or an error.
                read(in);
            } catch (Exception e) {
                open = false;
                if (current()) {
                    onError(e);
                    // 1006 is the protocol's code for a connection that ended without a close
                    // frame.
                    onClose(1006, String.valueOf(e.getMessage()));
                }
            } finally {
                open = false;
                // Runs on every exit path, so the socket is closed whether the connection ended
                // normally or by an exception.
                quietClose();
            }
        }

        private boolean current() {
            return !closing && connection == this;
        }

        private void read(InputStream in) throws Exception {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            int messageOp = 0;
            while (true) {
                // After end of stream both reads return -1, so testing b1 covers both.
                int b0 = in.read(), b1 = in.read();
                if (b1 < 0) {
                    throw new EOFException("connection lost");
                }
                // A 7-bit length of 126 means the next 2 bytes hold it, and 127 means the next 8;
                // for example 126 followed by 0x01 0x00 gives 256.
                long len = b1 & 0x7f;
                if (len >= 126) {
                    len = 0;
                    for (int i = (b1 & 0x7f) == 126 ? 2 : 8; i > 0; i--) {
                        len = len << 8 | in.read();
                    }
                }
                // Server frames are normally unmasked, but a mask is applied if the bit is set.
                byte[] mask = (b1 & 0x80) != 0 ? bytes(in, 4) : null;
                byte[] data = bytes(in, (int) len);
                for (int i = 0; mask != null && i < data.length; i++) {
                    data[i] ^= mask[i & 3];
                }
                int op = b0 & 0x0f;
                if (op == 8) {
                    // The close code is the first two payload bytes, big-endian, or 1005 (no code)
                    // when absent; the payload is echoed back as the reply close frame.
                    int code = data.length >= 2 ? (data[0] & 0xff) << 8 | (data[1] & 0xff) : 1005;
                    String reason = data.length > 2 ? new String(data, 2, data.length - 2, StandardCharsets.UTF_8) : "";
                    frame(8, data);
                    open = false;
                    if (current()) {
                        onClose(code, reason);
                    }
                    return;
                } else if (op == 9) {
                    // Answers a ping with a pong carrying the same payload; other control opcodes
                    // such as pong are ignored.
                    frame(10, data);
                } else if (op < 3) {
                    // Opcode 0 continues a fragmented message and keeps the opcode of its first
                    // fragment (1 text, 2 binary).
                    messageOp = op == 0 ? messageOp : op;
                    message.write(data);
                    // The FIN bit ends a message; only then is the joined payload delivered.
                    if ((b0 & 0x80) != 0) {
                        byte[] whole = message.toByteArray();
                        message.reset();
                        // A replaced or client-closed connection stops reading without any
                        // callback.
                        if (!current()) {
                            return;
                        }
                        if (messageOp == 2) {
                            onBinaryMessage(ByteBuffer.wrap(whole));
                        } else {
                            try {
                                // Text messages are delivered only as JSON objects; other text is
                                // logged and dropped.
                                onMessage(new JSONObject(new String(whole, StandardCharsets.UTF_8)));
                            } catch (org.json.JSONException e) {
                                Log.warn("WebSocketClient", "not a JSON message: " + e.getMessage());
                            }
                        }
                    }
                }
            }
        }

        public void send(String text) throws IOException {
            frame(1, text.getBytes(StandardCharsets.UTF_8));
        }

        void send(ByteBuffer data) throws IOException {
            byte[] b = new byte[data.remaining()];
            // Copies through a duplicate, so the caller's buffer position is left unchanged.
            data.duplicate().get(b);
            frame(2, b);
        }

        /** Ends the connection: a close frame, then the socket; no callback follows. */
        public void close() {
            // Set first, so anything the reader thread does next finds current() false.
            closing = true;
            try {
                if (open) {
                    // Sends close code 1000, normal closure, only if the handshake completed.
                    frame(8, new byte[]{0x03, (byte) 0xe8});
                }
            } catch (IOException ignored) {
                // the socket is closed below either way
            }
            open = false;
            quietClose();
        }

        /** A client frame: final, masked as the protocol requires. */
        private synchronized void frame(int op, byte[] data) throws IOException {
            if (out == null) {
                throw new IOException("not connected");
            }
            // 14 bytes is the largest header: 2 fixed, 8 for length and 4 for the mask.
            ByteArrayOutputStream f = new ByteArrayOutputStream(data.length + 14);
            f.write(0x80 | op);
            // Example: a 300-byte payload is written as 0xFE then 0x01 0x2C; with the 8-byte form
            // the upper four bytes are zero, since an array length fits in 32 bits.
            if (data.length < 126) {
                f.write(0x80 | data.length);
            } else if (data.length < 65536) {
                f.write(0x80 | 126);
                f.write(data.length >> 8);
                f.write(data.length);
            } else {
                f.write(0x80 | 127);
                for (int i = 7; i >= 0; i--) {
                    f.write(i > 3 ? 0 : data.length >>> (8 * i));
                }
            }
            // A fresh random mask is drawn for each frame, and the whole frame is then sent in a
            // single write.
            byte[] mask = new byte[4];
            RANDOM.nextBytes(mask);
            f.write(mask);
            for (int i = 0; i < data.length; i++) {
                f.write(data[i] ^ mask[i & 3]);
            }
            out.write(f.toByteArray());
            out.flush();
        }

        private void quietClose() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    /**
     * Reads one header line byte by byte up to LF, dropping CR; end of stream before LF throws.
     */
    static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new EOFException("connection closed during the handshake");
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    static byte[] bytes(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        // Loops because a single read may return fewer bytes than asked for; it ends only when all
        // n bytes are in or the stream ends.
        for (int off = 0, r; off < n; off += r) {
            if ((r = in.read(b, off, n - off)) < 0) {
                throw new EOFException("connection lost");
            }
        }
        return b;
    }
}
