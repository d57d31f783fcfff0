package com.jalrimex.android.yjg.stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the line server, on loopback, over TCP and over WebSocket. It speaks the tunnel
 * protocol of ToyVpnService: a 48-byte header (magic 2020, command, body length, each
 * little-endian, then a 36-byte token) and an AES body. A login gets an address from its own pool,
 * a DNS address and a fresh token; PING gets PONG, JOIN gets JOIN_RES; each IPv4 packet of a single
 * (100) or batched (101) message is answered as a tunnel endpoint would where it can: an ICMP echo
 * request gets its echo reply, sent back as OK (200). One device a user number: a second login of
 * the same user ends the first with 40302.
 */
public class LineServer {
    public static final int LOGIN = 0, VALIDATE = 1, PING = 2, PONG = 3, JOIN = 4, JOIN_RES = 5,
            PACKET = 100, BATCH = 101, OK = 200, DEVICE_LIMIT = 40302;
    /**
     * One fixed key and IV serve every session and every frame, so each body decrypts on its own
     * and no cipher state is kept between frames.
     */
    private static final byte[] KEY = "AES_KEY_16_BYTES".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "AES_IV_16_BYTES_".getBytes(StandardCharsets.UTF_8);

    /** Paths that extra WebSocket sockets joined with. */
    public final List<String> joinedPaths = Collections.synchronizedList(new ArrayList<String>());
    /** The bodies of the logins received. */
    public final List<String> logins = Collections.synchronizedList(new ArrayList<String>());
    /** When set, the next login gets no answer, as from a server too busy to reply. */
    public volatile boolean ignoreNextLogin;
    /** While set, pings get no pong, so that a device hears only what sendRaw sends. */
    public volatile boolean holdPongs;
    private final ServerSocket tcp;
    private final WebSocketServer ws;
    private final AtomicInteger nextAddress = new AtomicInteger(101);
    private final Map<String, Session> sessionByUser = new ConcurrentHashMap<>();
    private final Map<String, Session> sessionByToken = new ConcurrentHashMap<>();

    private interface Peer {
        void send(byte[] message) throws IOException;
    }

    private static class Session {
        String user;
        String token;
        Peer peer;
    }

    public LineServer() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tcp = new ServerSocket(0, 50, loopback);
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!tcp.isClosed()) {
                    try {
                        serveTcp(tcp.accept());
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "line-tcp");
        accept.setDaemon(true);
        accept.start();
        ws = new WebSocketServer(new InetSocketAddress(loopback, 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                // An extra socket is only recorded when its path ends in digits. It gets no
                // session until it sends a frame, and nothing ties it to an earlier login.
                if (handshake.getResourceDescriptor().matches(".*/\\d+$")) {
                    joinedPaths.add(handshake.getResourceDescriptor());
                }
            }

            @Override
            public void onMessage(final WebSocket conn, ByteBuffer message) {
                Session session = conn.getAttachment();
                if (session == null) {
                    session = new Session();
                    session.peer = new Peer() {
                        @Override
                        public void send(byte[] bytes) {
                            conn.send(bytes);
                        }
                    };
                    conn.setAttachment(session);
                }
                byte[] bytes = new byte[message.remaining()];
                message.get(bytes);
                ByteBuffer frames = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
                try {
                    // A tail shorter than 48 bytes is dropped without notice. A body cut short
                    // throws, which closes the connection, so no frame is carried over into the
                    // next message.
                    while (frames.remaining() >= 48) {
                        int command = frames.getInt(frames.position() + 4);
                        byte[] body = new byte[frames.getInt(frames.position() + 8)];
                        frames.position(frames.position() + 48);
                        frames.get(body);
                        handle(session, command, aes(Cipher.DECRYPT_MODE, body));
                    }
                } catch (Exception e) {
                    conn.close();
                }
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                end(conn.<Session>getAttachment());
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
            }
        };
        ws.setReuseAddr(true);
        ws.start();
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    /** The WebSocket port; waits until the server listens. */
    public int wsPort() throws InterruptedException {
        while (ws.getPort() == 0) {
            Thread.sleep(10);
        }
        return ws.getPort();
    }

    public void stop() throws Exception {
        tcp.close();
        ws.stop(1000);
    }

    /** Drops every WebSocket connection, as a broken network would. */
    public void dropWebSockets() {
        for (WebSocket conn : ws.getConnections()) {
            conn.closeConnection(1006, "dropped");
        }
    }

    /** Sends raw messages to the session that holds this token, as the server's own frames would be. */
    public void sendRaw(String token, byte[]... messages) throws IOException {
        for (byte[] message : messages) {
            sessionByToken.get(token).peer.send(message);
        }
    }

    /** One protocol frame: header and AES body. */
    public static byte[] frame(int command, String token, byte[] body) throws Exception {
        byte[] encrypted = aes(Cipher.ENCRYPT_MODE, body);
        ByteBuffer frame = ByteBuffer.allocate(48 + encrypted.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(2020).putInt(command).putInt(encrypted.length);
        frame.put(String.format("%-36s", token == null ? "" : token).getBytes(StandardCharsets.US_ASCII), 0, 36);
        return frame.put(encrypted).array();
    }

    private static byte[] aes(int mode, byte[] bytes) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher.doFinal(bytes);
    }

    private void serveTcp(final Socket socket) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Session session = new Session();
                try (Socket s = socket) {
                    final OutputStream out = s.getOutputStream();
                    session.peer = new Peer() {
                        @Override
                        public void send(byte[] bytes) throws IOException {
                            synchronized (out) {
                                out.write(bytes);
                                out.flush();
                            }
                        }
                    };
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    byte[] header = new byte[48];
                    while (true) {
                        in.readFully(header);
                        ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                        byte[] body = new byte[h.getInt(8)];
                        in.readFully(body);
                        handle(session, h.getInt(4), aes(Cipher.DECRYPT_MODE, body));
                    }
                } catch (Exception e) {
                    end(session);
                }
            }
        }, "line-session");
        thread.setDaemon(true);
        thread.start();
    }

    private void end(Session session) {
        if (session != null && session.user != null) {
            // Ending a session frees only its user number, and only if a newer login has not taken
            // it. Its token stays in sessionByToken.
            sessionByUser.remove(session.user, session);
        }
    }

    private void handle(Session session, int command, byte[] body) throws Exception {
        switch (command) {
            case LOGIN:
                // user number, line id, device id, "Android", brand, SDK level, version
                String login = new String(body, StandardCharsets.UTF_8);
                logins.add(login);
                if (ignoreNextLogin) {
                    ignoreNextLogin = false;
                    break;
                }
                // Only the first tab field, the user number, is used. Nothing else in the login is
                // checked, and the magic and token in the header are never read.
                session.user = login.split("\t")[0];
                session.token = UUID.randomUUID().toString();
                sessionByToken.put(session.token, session);
                Session previous = sessionByUser.put(session.user, session);
                if (previous != null) {
                    previous.peer.send(frame(DEVICE_LIMIT, previous.token, "device limit".getBytes()));
                }
                String validate = "127.8.0." + nextAddress.getAndIncrement() + ",127.8.0.1," + session.token;
                session.peer.send(frame(VALIDATE, session.token, validate.getBytes(StandardCharsets.UTF_8)));
                break;
            case PING:
                if (!holdPongs) {
                    session.peer.send(frame(PONG, session.token, "pong".getBytes()));
                }
                break;
            case JOIN:
                session.peer.send(frame(JOIN_RES, session.token, "join".getBytes()));
                break;
            case PACKET:
                answer(session, body);
                break;
            case BATCH:
                ByteBuffer batch = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                while (batch.remaining() >= 2) {
                    byte[] packet = new byte[batch.getShort() & 0xffff];
                    batch.get(packet);
                    answer(session, packet);
                }
                break;
            default:
                break;
        }
    }

    private void answer(Session session, byte[] packet) throws Exception {
        // Only ICMP echo requests get an answer. Any other packet is dropped here and is not
        // passed on to any other host.
        byte[] reply = echoReply(packet);
        if (reply != null) {
            session.peer.send(frame(OK, session.token, reply));
        }
    }

    /** The echo reply to an IPv4 ICMP echo request, or null for any other packet. */
    public static byte[] echoReply(byte[] packet) {
        if (packet.length < 28 || (packet[0] >> 4) != 4 || packet[9] != 1) {
            return null;
        }
        int ihl = (packet[0] & 0x0f) * 4;
        if (packet.length < ihl + 8 || packet[ihl] != 8) {
            return null;
        }
        byte[] reply = packet.clone();
        System.arraycopy(packet, 16, reply, 12, 4);
        System.arraycopy(packet, 12, reply, 16, 4);
        reply[ihl] = 0;
        checksum(reply, ihl, reply.length - ihl, ihl + 2);
        checksum(reply, 0, ihl, 10);
        return reply;
    }

    private static void checksum(byte[] b, int offset, int length, int at) {
        b[at] = 0;
        b[at + 1] = 0;
        int sum = 0;
        for (int i = 0; i < length; i += 2) {
            sum += ((b[offset + i] & 0xff) << 8) | (i + 1 < length ? b[offset + i + 1] & 0xff : 0);
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        b[at] = (byte) (~sum >> 8);
        b[at + 1] = (byte) ~sum;
    }
}
