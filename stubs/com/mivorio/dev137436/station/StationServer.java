// A small stand-in for the radio stations' servers named in res/values/arrays.xml, running on this
// machine: each live station on its own port, as a Shoutcast v1 server carries one stream, with
// its endless stream at /live/<name> and its own status page at /7.html; recorded shows at
// /shows/<name>.mp3. Plain Java, HTTP/1.0 style, no external libraries.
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

    /** The live stations of res/values/arrays.xml, in order, each on the port after the one before. */
    private static final String[] STATIONS = {"morning", "jazz"};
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
    private final String station;
    /** The next station's server, or null after the last. */
    private final StationServer next;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final Set<String> uniqueAddresses = ConcurrentHashMap.newKeySet();
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();

    private StationServer(ServerSocket serverSocket, String station, StationServer next) {
        this.serverSocket = serverSocket;
        this.station = station;
        this.next = next;
    }

    /**
     * Starts the stations on localhost: the first on the given port, which also serves the
     * recorded shows, and each next one on the next port (0 picks free ones).
     */
    public static StationServer start(int port) throws IOException {
        return start(port, 0);
    }

    private static StationServer start(int port, int index) throws IOException {
        ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
        StationServer server = new StationServer(serverSocket, STATIONS[index],
                index + 1 < STATIONS.length ? start(port == 0 ? 0 : port + 1, index + 1) : null);
        Thread acceptor = new Thread(server::acceptLoop, "station-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Stops this station and the ones after it.
     */
    public void stop() {
        if (next != null) {
            next.stop();
        }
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
                // the page as a Shoutcast v1 server writes it; the title is on air while someone listens
                int current = listeners.get();
                String body = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                        + current + ",1," + peakListeners.get() + "," + MAX_LISTENERS + ","
                        + uniqueAddresses.size() + "," + BITRATE + ","
                        + (current > 0 ? "Now playing: " + station : "")
                        + "</body></html>";
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: "
                        + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(bytes);
            } else if (path.equals("/live/" + station)) {
                live(socket, out);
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
    private void live(Socket socket, OutputStream out) throws IOException, InterruptedException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + station
                + "\r\nicy-br: " + BITRATE + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        uniqueAddresses.add(socket.getInetAddress().getHostAddress());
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
        for (StationServer server = start(port); server != null; server = server.next) {
            System.out.println("Station stand-in: http://localhost:" + server.getPort()
                    + "/live/" + server.station);
        }
        Thread.currentThread().join();
    }
}
