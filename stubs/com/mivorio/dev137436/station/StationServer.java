// A small stand-in for the radio stations' servers named in res/values/arrays.xml, running on this
// machine: endless live streams at /live/<name>, a Shoutcast v1 status page at /7.html and
// recorded shows at /shows/<name>.mp3. Plain Java, HTTP/1.0 style, no external libraries.
package com.mivorio.dev137436.station;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StationServer {

    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 128;
    private static final int SHOW_SIZE = 256 * 1024;
    /** One silent MPEG-1 Layer III frame: 128 kbps, 44.1 kHz, mono, no padding (417 bytes). */
    private static final byte[] FRAME = new byte[417];
    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC0;
    }

    private final ServerSocket serverSocket;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final Set<String> uniqueAddresses = ConcurrentHashMap.newKeySet();
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private volatile String onAir = "";

    private StationServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    /**
     * Starts serving on localhost at the given port (0 picks a free one).
     */
    public static StationServer start(int port) throws IOException {
        StationServer server = new StationServer(
                new ServerSocket(port, 50, InetAddress.getByName("localhost")));
        Thread acceptor = new Thread(server::acceptLoop, "station-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Socket client : clients) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                clients.add(client);
                Thread worker = new Thread(() -> serve(client), "station-client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed by stop(), or a failed accept; the loop condition decides
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // headers are not needed
            }
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            String path = parts.length >= 2 ? parts[1].replaceFirst("\\?.*", "") : "";
            OutputStream out = socket.getOutputStream();
            if (parts.length < 2 || !"GET".equals(parts[0])) {
                notFound(out);
            } else if (path.equals("/7.html")) {
                // the page as a Shoutcast v1 server writes it
                String body = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                        + listeners.get() + ",1," + peakListeners.get() + ","
                        + MAX_LISTENERS + "," + uniqueAddresses.size() + "," + BITRATE + "," + onAir
                        + "</body></html>";
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: "
                        + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(bytes);
            } else if (path.startsWith("/live/") && path.length() > "/live/".length()) {
                live(socket, out, path.substring("/live/".length()));
            } else if (path.startsWith("/shows/") && path.endsWith(".mp3")
                    && path.length() > "/shows/.mp3".length()) {
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: "
                        + SHOW_SIZE + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                for (int sent = 0; sent < SHOW_SIZE; sent += FRAME.length) {
                    out.write(FRAME, 0, Math.min(FRAME.length, SHOW_SIZE - sent));
                }
            } else {
                notFound(out);
            }
            out.flush();
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            clients.remove(client);
        }
    }

    /**
     * Streams silent frames at about the stream's bitrate until the client disconnects; the
     * client counts as a listener meanwhile.
     */
    private void live(Socket socket, OutputStream out, String station)
            throws IOException, InterruptedException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + station
                + "\r\nicy-br: " + BITRATE + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        uniqueAddresses.add(socket.getInetAddress().getHostAddress());
        onAir = "Now playing: " + station;
        peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        try {
            while (true) {
                // ten frames are about 261 ms of audio
                for (int i = 0; i < 10; i++) {
                    out.write(FRAME);
                }
                out.flush();
                Thread.sleep(261);
            }
        } finally {
            listeners.decrementAndGet();
        }
    }

    private static void notFound(OutputStream out) throws IOException {
        out.write("HTTP/1.0 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: 10\r\n\r\nNot found\n"
                .getBytes(StandardCharsets.ISO_8859_1));
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("station.port", "8461"));
        StationServer server = start(port);
        System.out.println("Station stand-in on http://localhost:" + server.getPort() + "/");
        Thread.currentThread().join();
    }
}
