// Stand-in for a camera on the network: on 127.0.0.1 it serves the camera's HTTP API (plain and
// TLS, answered by CameraApi), answers the video player's RTSP DESCRIBE (checking its credentials),
// and takes push-to-talk audio (the first generation's port-22133 protocol "16K" -> "HI", then
// encoded frames; the second generation's /camera-cgi/audio/transmit.cgi stream). Each camera is
// registered under its device id, so the NAT tunnel stand-in (com.teltario.natapi.NatNativeAPI) can
// hand out its ports.
package stubs.camera;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CameraStandIn {

    private static final Map<String, CameraStandIn> REGISTRY = new ConcurrentHashMap<>();
    /** The account a camera streams to the accounts its owner shared it with. */
    public static final String VIEWER = "streamuser@vendor.example";

    public final String deviceId;
    /** "AiCam" or "AiCam_2"; it decides the credentials the camera accepts. */
    public final String generation;
    /** The camera's settings and answers. */
    public final CameraApi api;

    private final String user;
    private final String expectedPassword;
    private final List<ServerSocket> sockets = new ArrayList<>();
    private final java.util.Set<Socket> clients = java.util.Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    private final int httpPort, httpsPort, rtspPort, talkPort;
    private volatile boolean running = true;

    private final AtomicLong bytesIn = new AtomicLong();
    private final AtomicLong bytesOut = new AtomicLong();
    private final AtomicLong refused = new AtomicLong();
    private final AtomicLong talkBytes = new AtomicLong();
    private final AtomicLong talkSessions = new AtomicLong();
    private volatile int talkPeakLevel = 0;

    /**
     * Starts a camera and registers it under deviceId (replacing and stopping one registered
     * before). user is the account the app signs in with. secret is the account password for an
     * "AiCam" (checked as Basic user:password), or for an "AiCam_2" the key the app hashes
     * (AiCamManager.dmConfig.filePathRequestKey), checked as Basic user:md5(user + md5(user + key)).
     */
    public static CameraStandIn start(String deviceId, String deviceName, String generation,
                                      String user, String secret) throws IOException {
        CameraStandIn old = REGISTRY.remove(deviceId);
        if (old != null) old.stop();
        CameraStandIn camera = new CameraStandIn(deviceId, deviceName, generation, user, secret);
        REGISTRY.put(deviceId, camera);
        return camera;
    }

    /** The camera registered under deviceId, or null. */
    public static CameraStandIn find(String deviceId) {
        return deviceId == null ? null : REGISTRY.get(deviceId);
    }

    /** Stops and forgets every camera. */
    public static void stopAll() {
        for (CameraStandIn camera : REGISTRY.values()) camera.stop();
        REGISTRY.clear();
    }

    private CameraStandIn(String deviceId, String deviceName, String generation, String user,
                          String secret) throws IOException {
        this.deviceId = deviceId;
        this.generation = generation;
        this.user = user;
        this.expectedPassword = "AiCam_2".equals(generation) ? md5(user + md5(user + secret)) : secret;
        this.api = new CameraApi(deviceName, "1.0.0");
        InetAddress loopback = InetAddress.getByName("127.0.0.1");

        ServerSocket http = listen(new ServerSocket(0, 50, loopback), "http");
        httpPort = http.getLocalPort();
        SSLContext tls = tlsContext();
        if (tls != null) {
            httpsPort = listen(tls.getServerSocketFactory().createServerSocket(0, 50, loopback), "http").getLocalPort();
        } else {
            httpsPort = -1;
        }
        rtspPort = listen(new ServerSocket(0, 50, loopback), "rtsp").getLocalPort();
        talkPort = listen(new ServerSocket(0, 50, loopback), "talk").getLocalPort();
    }

    // ---- what the tunnel and the tests read ----

    public boolean isRunning() {
        return running;
    }

    public int httpPort() {
        return httpPort;
    }

    /** The TLS port of the same API, or -1 when the stand-in key store could not be read. */
    public int httpsPort() {
        return httpsPort;
    }

    public int rtspPort() {
        return rtspPort;
    }

    public int talkPort() {
        return talkPort;
    }

    /**
     * The local port behind one of the camera's own ports: "80" HTTP, "443" HTTPS, "554" RTSP,
     * "22133" talk; -1 for any other.
     */
    public int portFor(String remotePort) {
        switch (String.valueOf(remotePort)) {
            case "80":
                return httpPort;
            case "443":
                return httpsPort;
            case "554":
                return rtspPort;
            case "22133":
                return talkPort;
            default:
                return -1;
        }
    }

    /** UDP port of LAN discovery (the query stubs/native/DUTUtil-JNI.c broadcasts). */
    public static final int DISCOVERY_PORT = 9999;
    private static final AtomicInteger nextLanHost = new AtomicInteger(2);
    private volatile DatagramSocket discovery;

    /**
     * Puts the camera on the phone's LAN, the loopback net: on its own address 127.0.0.<n> it
     * serves the camera's own ports (80 and 443 API, 554 RTSP, 22133 talk) and answers LAN discovery with
     * its product, MAC address ("00:11:22:33:44:55") and firmware. Returns that address.
     */
    public synchronized String joinLan(final String macAddress) throws IOException {
        final InetAddress lan = InetAddress.getByName("127.0.0." + nextLanHost.getAndIncrement());
        listen(new ServerSocket(80, 50, lan), "http");
        SSLContext tls = tlsContext();
        if (tls != null) listen(tls.getServerSocketFactory().createServerSocket(443, 50, lan), "http");
        listen(new ServerSocket(554, 50, lan), "rtsp");
        listen(new ServerSocket(22133, 50, lan), "talk");
        final DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(DISCOVERY_PORT));
        discovery = socket;
        Thread responder = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[256];
                try (DatagramSocket answering = new DatagramSocket(0, lan)) {
                    while (running) {
                        DatagramPacket query = new DatagramPacket(buf, buf.length);
                        socket.receive(query);
                        if (!"DUT_DISCOVER".equals(new String(buf, 0, query.getLength(), StandardCharsets.US_ASCII))) continue;
                        byte[] answer = ("ProductID=" + ("AiCam_2".equals(generation) ? "AiCam 2" : "AiCam")
                                + "\nMacAddress=" + macAddress + "\nFirmwareVersion=" + api.firmwareVersion() + "\n")
                                .getBytes(StandardCharsets.US_ASCII);
                        answering.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // closed: the camera left the network
                }
            }
        }, "camera-" + deviceId + "-discovery");
        responder.setDaemon(true);
        responder.start();
        return lan.getHostAddress();
    }

    /** "127.0.0.1:<http port>", usable where the app takes the camera's LAN address. */
    public String localAddress() {
        return "127.0.0.1:" + httpPort;
    }

    /** Bytes the camera received and sent on all its ports. */
    public long bytesIn() {
        return bytesIn.get();
    }

    public long bytesOut() {
        return bytesOut.get();
    }

    /** HTTP API requests refused for wrong credentials. */
    public long refusedRequests() {
        return refused.get();
    }

    /** Encoded talk audio received, the number of talk sessions, and the loudest sample heard. */
    public long talkBytes() {
        return talkBytes.get();
    }

    public long talkSessions() {
        return talkSessions.get();
    }

    public int talkPeakLevel() {
        return talkPeakLevel;
    }

    /**
     * Takes the camera off the network, dropping the connections it holds (it stays registered,
     * as an offline camera).
     */
    public void stop() {
        running = false;
        if (discovery != null) discovery.close();
        synchronized (sockets) {
            for (ServerSocket socket : sockets) {
                try {
                    socket.close();
                } catch (IOException ignore) {
                }
            }
        }
        for (Socket client : clients) {
            try {
                client.close();
            } catch (IOException ignore) {
            }
        }
    }

    // ---- serving ----

    private ServerSocket listen(final ServerSocket server, final String kind) {
        synchronized (sockets) {
            sockets.add(server);
        }
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    final Socket client;
                    try {
                        client = server.accept();
                        clients.add(client);
                    } catch (IOException e) {
                        return;
                    }
                    Thread worker = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                switch (kind) {
                                    case "http":
                                        serveHttp(client);
                                        break;
                                    case "rtsp":
                                        serveRtsp(client);
                                        break;
                                    case "talk":
                                        serveTalk(client);
                                        break;
                                }
                            } catch (IOException ignore) {
                                // the peer went away
                            } finally {
                                clients.remove(client);
                                try {
                                    client.close();
                                } catch (IOException ignore) {
                                }
                            }
                        }
                    }, "camera-" + deviceId + "-" + kind);
                    worker.setDaemon(true);
                    worker.start();
                }
            }
        }, "camera-" + deviceId + "-accept-" + kind);
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    private void serveHttp(Socket client) throws IOException {
        client.setSoTimeout(60000);
        InputStream in = client.getInputStream();
        OutputStream out = client.getOutputStream();
        String requestLine = readLine(in);
        if (requestLine == null || requestLine.isEmpty()) return;
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) return;
        String method = parts[0].toUpperCase(Locale.ROOT);
        String target = parts[1];
        // An absolute target ("GET http://host/path") is reduced to its path.
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int slash = target.indexOf('/', target.indexOf("//") + 2);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        String path = target, query = null;
        int q = target.indexOf('?');
        if (q >= 0) {
            path = target.substring(0, q);
            query = target.substring(q + 1);
        }
        String authorization = null;
        int contentLength = 0;
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            if (name.equals("authorization")) authorization = value;
            else if (name.equals("content-length")) contentLength = Integer.parseInt(value);
        }

        if (path.equals("/camera-cgi/audio/transmit.cgi")) {
            if (!authorized(authorization)) {
                writeReply(out, new CameraApi.Reply(401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8)));
                return;
            }
            out.write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            receiveAdts(in);
            return;
        }

        byte[] body = new byte[contentLength];
        int read = 0;
        while (read < contentLength) {
            int n = in.read(body, read, contentLength - read);
            if (n < 0) break;
            read += n;
        }
        bytesIn.addAndGet(requestLine.length() + read);
        if (!authorized(authorization)) {
            refused.incrementAndGet();
            writeReply(out, new CameraApi.Reply(401, "application/json", "{\"code\":\"401\"}".getBytes(StandardCharsets.UTF_8)));
            return;
        }
        writeReply(out, api.handle(method, path, query, body));
    }

    private boolean authorized(String header) {
        return authorized(header, user, expectedPassword);
    }

    private static boolean authorized(String header, String user, String expectedPassword) {
        if (header == null || !header.startsWith("Basic ")) return false;
        try {
            String decoded = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.ISO_8859_1);
            return decoded.equals(user + ":" + expectedPassword);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void writeReply(OutputStream out, CameraApi.Reply reply) throws IOException {
        String head = "HTTP/1.1 " + reply.status + " " + reason(reply.status) + "\r\n"
                + "Content-Type: " + reply.contentType + "\r\n"
                + "Content-Length: " + reply.body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(reply.body);
        out.flush();
        bytesOut.addAndGet(head.length() + reply.body.length);
    }

    private static String reason(int status) {
        switch (status) {
            case 200:
                return "OK";
            case 401:
                return "Unauthorized";
            case 404:
                return "Not Found";
            default:
                return "Error";
        }
    }

    /** Reads ADTS AAC frames (sync word 0xFFF, 13-bit frame length) until the sender closes. */
    private void receiveAdts(InputStream in) throws IOException {
        talkSessions.incrementAndGet();
        byte[] header = new byte[7];
        while (readFully(in, header, 7)) {
            if ((header[0] & 0xff) != 0xff || (header[1] & 0xf0) != 0xf0) return;
            int frameLength = ((header[3] & 0x03) << 11) | ((header[4] & 0xff) << 3) | ((header[5] & 0xe0) >> 5);
            byte[] payload = new byte[Math.max(0, frameLength - 7)];
            if (!readFully(in, payload, payload.length)) return;
            talkBytes.addAndGet(frameLength);
            bytesIn.addAndGet(frameLength);
        }
    }

    /** First generation talk: "16K" in, "HI" (NUL-ended) out, then mu-law audio until close. */
    private void serveTalk(Socket client) throws IOException {
        client.setSoTimeout(60000);
        InputStream in = client.getInputStream();
        OutputStream out = client.getOutputStream();
        byte[] hello = new byte[3];
        if (!readFully(in, hello, 3) || !new String(hello, StandardCharsets.US_ASCII).equals("16K")) return;
        out.write(new byte[]{'H', 'I', 0});
        out.flush();
        talkSessions.incrementAndGet();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            talkBytes.addAndGet(n);
            bytesIn.addAndGet(n);
            for (int i = 0; i < n; i++) {
                int level = Math.abs(muLawToLinear(buffer[i]));
                if (level > talkPeakLevel) talkPeakLevel = level;
            }
        }
    }

    private static int muLawToLinear(byte encoded) {
        int u = ~encoded & 0xff;
        int sign = u & 0x80;
        int exponent = (u >> 4) & 0x07;
        int mantissa = u & 0x0f;
        int sample = (((mantissa << 3) + 0x84) << exponent) - 0x84;
        return sign != 0 ? -sample : sample;
    }

    /**
     * Answers the player's DESCRIBE: 200 for the owner's credentials or the camera's stream viewer
     * (VIEWER with md5(VIEWER + md5(owner + device id))), else 401 and the connection is dropped.
     * After a 200 the connection is held until the player closes it.
     */
    private void serveRtsp(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        String requestLine = readLine(in);
        String authorization = null, cseq = "1", line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.startsWith("authorization:")) authorization = line.substring(14).trim();
            else if (lower.startsWith("cseq:")) cseq = line.substring(5).trim();
        }
        if (requestLine == null) return;
        boolean ok = authorized(authorization) || authorized(authorization, VIEWER, md5(VIEWER + md5(user + deviceId)));
        client.getOutputStream().write(("RTSP/1.0 " + (ok ? "200 OK" : "401 Unauthorized") + "\r\nCSeq: " + cseq
                + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        client.getOutputStream().flush();
        if (!ok) return;
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytesIn.addAndGet(n);
        }
    }

    private static boolean readFully(InputStream in, byte[] target, int length) throws IOException {
        int read = 0;
        while (read < length) {
            int n = in.read(target, read, length - read);
            if (n < 0) return false;
            read += n;
        }
        return true;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') break;
            if (c != '\r') line.write(c);
        }
        if (c < 0 && line.size() == 0) return null;
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static SSLContext tlsContext() {
        String path = System.getProperty("stubs.keystore", "stubs/tls/standin.p12");
        char[] password = "standin".toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            return null;
        }
    }
}
