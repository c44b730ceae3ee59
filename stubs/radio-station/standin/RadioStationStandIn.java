/*
 * Stand-in for a radio station's server, which can't be had here; the station arrays name
 * Radio87644's as http://127.0.0.1:8764 (Radio87644_track_files) and Radio87645's as
 * http://127.0.0.1:8765 (Radio87645_track_files). An HTTP server on 127.0.0.1 answering
 * the SHOUTcast live stream /stream (audio with ICY metadata: StreamTitle), its status line /7.html
 * (listeners, status, peak, max, unique listeners, bitrate, song title), the shows playlist
 * /shows.pls and the two shows it lists (/shows/*.mp3, silent bytes).
 *
 * Start: java stubs/radio-station/standin/RadioStationStandIn.java [port] (default 8764).
 * Tests and the start runner call startForStation(address) (startForStation() for 127.0.0.1:8764):
 * it listens on a free port and, while it runs, sends the JVM's HTTP connections for the station's
 * address to it through a proxy selector, leaving other addresses to the selector before it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class RadioStationStandIn {

    public static final String STATION = "http://127.0.0.1:8764";

    public static final String STREAM_TITLE = "Morning Show";

    /** Current listeners, status, peak, max, unique listeners, bitrate, song title */
    public static final String STATUS_LINE = "12,1,25,100,9,128," + STREAM_TITLE;

    /** The shows playlist of the station at the given address */
    public static String shows(String station) {
        return "[playlist]\nNumberOfEntries=2\n"
            + "File1=" + station + "/shows/monday.mp3\nTitle1=Monday show\n"
            + "File2=" + station + "/shows/tuesday.mp3\nTitle2=Tuesday show\nVersion=2\n";
    }

    /** Set to make the status page answer 404 */
    public volatile boolean statusPageFails;

    /** How many times the shows playlist was fetched */
    public final AtomicInteger playlistFetches = new AtomicInteger();

    private final HttpServer server;

    private ProxySelector previousSelector;

    private final String station;

    public static void main(String[] args) throws IOException {
        RadioStationStandIn station = start(args.length > 0 ? Integer.parseInt(args[0]) : 8764);
        System.out.println("Radio station stand-in on http://127.0.0.1:" + station.server.getAddress().getPort());
    }

    public static RadioStationStandIn start(int port) throws IOException {
        RadioStationStandIn station = new RadioStationStandIn(port, "http://127.0.0.1:" + port);
        station.server.start();
        return station;
    }

    /**
     * Starts the stand-in on a free port and sends the station's connections (127.0.0.1:8764) to it
     */
    public static RadioStationStandIn startForStation() throws IOException {
        return startForStation(STATION);
    }

    /**
     * Starts the stand-in on a free port and sends the connections for the station's address to it
     */
    public static RadioStationStandIn startForStation(String stationAddress) throws IOException {
        RadioStationStandIn station = new RadioStationStandIn(0, stationAddress);
        station.server.start();
        final ProxySelector previous = station.previousSelector = ProxySelector.getDefault();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, station.server.getAddress());
        final URI address = URI.create(stationAddress);
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                boolean toStation = address.getHost().equals(uri.getHost()) && address.getPort() == uri.getPort();
                return toStation ? Collections.singletonList(proxy) : previous.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        return station;
    }

    public void stop() {
        if (previousSelector != null) ProxySelector.setDefault(previousSelector);
        server.stop(0);
    }

    private RadioStationStandIn(int port, String station) throws IOException {
        this.station = station;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/7.html", exchange -> {
            if (statusPageFails) {
                send(exchange, 404, "text/html", new byte[0]);
            } else {
                send(exchange, 200, "text/html", ("<html><body>" + STATUS_LINE + "</body></html>").getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/stream", exchange -> {
            // 16 bytes of audio, the metadata's length in 16-byte blocks, the metadata, more audio
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(new byte[16]);
            byte[] meta = new byte[32];
            byte[] text = ("StreamTitle='" + STREAM_TITLE + "';").getBytes(StandardCharsets.UTF_8);
            System.arraycopy(text, 0, meta, 0, text.length);
            body.write(meta.length / 16);
            body.write(meta);
            body.write(new byte[64]);
            exchange.getResponseHeaders().add("icy-name", "Radio 87644");
            exchange.getResponseHeaders().add("icy-metaint", "16");
            send(exchange, 200, "audio/mpeg", body.toByteArray());
        });
        server.createContext("/shows.pls", exchange -> {
            playlistFetches.incrementAndGet();
            send(exchange, 200, "audio/x-scpls", shows(station).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/shows/", exchange -> send(exchange, 200, "audio/mpeg", new byte[256]));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
