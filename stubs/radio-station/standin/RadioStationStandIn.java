/*
 * Stand-in for a radio station's server, which can't be had here; the station arrays name
 * Radio87644's as http://127.0.0.1:8764 (Radio87644_track_files) and Radio87645's as
 * http://127.0.0.1:8765 (Radio87645_track_files). An HTTP server on 127.0.0.1 answering from a
 * small station data file (station.tsv, read again on every request):
 * the SHOUTcast live stream /stream (audio with ICY metadata: StreamTitle from the playing record),
 * its status line /7.html (current listeners, status, peak, max, unique listeners, bitrate, song
 * title, from the status and playing records; 404 with no status record), the shows playlist
 * /shows.pls (the show records in file order, as absolute URLs on the station's address) and the
 * shows it names (silent bytes; other paths 404).
 *
 * Start: java stubs/radio-station/standin/RadioStationStandIn.java [port] [data file]
 * (defaults 8764 and stubs/radio-station/station.tsv).
 * Tests and the start runner call startForStation(address[, data file]) (startForStation() for
 * 127.0.0.1:8764): it listens on a free port and, while it runs, sends the JVM's HTTP connections
 * for the station's address to it through a proxy selector, leaving other addresses to the
 * selector before it.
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class RadioStationStandIn {

    public static final String STATION = "http://127.0.0.1:8764";

    public static final Path DATA = Paths.get("stubs/radio-station/station.tsv");

    /** How many times the shows playlist was fetched */
    public final AtomicInteger playlistFetches = new AtomicInteger();

    private final HttpServer server;

    private ProxySelector previousSelector;

    private final String station;

    private final Path data;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8764;
        RadioStationStandIn station = new RadioStationStandIn(port, "http://127.0.0.1:" + port,
                args.length > 1 ? Paths.get(args[1]) : DATA);
        station.server.start();
        System.out.println("Radio station stand-in on http://127.0.0.1:" + station.server.getAddress().getPort());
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
        return startForStation(stationAddress, DATA);
    }

    /**
     * Starts the stand-in on a free port over this data file and sends the connections for the
     * station's address to it
     */
    public static RadioStationStandIn startForStation(String stationAddress, Path data) throws IOException {
        RadioStationStandIn station = new RadioStationStandIn(0, stationAddress, data);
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

    private RadioStationStandIn(int port, String station, Path data) throws IOException {
        this.station = station;
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange);
            } finally {
                exchange.close();
            }
        });
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        List<String[]> records = new ArrayList<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) records.add(line.split("\t", -1));
        }
        String title = "";
        String[] status = null;
        StringBuilder shows = new StringBuilder();
        int count = 0;
        boolean show = false;
        for (String[] r : records) {
            if (r[0].equals("playing")) {
                title = r[1];
            } else if (r[0].equals("status")) {
                status = r;
            } else if (r[0].equals("show")) {
                count++;
                shows.append("File").append(count).append('=').append(station).append(r[1]).append('\n')
                        .append("Title").append(count).append('=').append(r[2]).append('\n');
                show |= r[1].equals(path);
            }
        }
        if (path.equals("/7.html") && status != null) {
            String line = status[1] + ",1," + status[2] + "," + status[3] + "," + status[4] + "," + status[5] + "," + title;
            send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/stream")) {
            // 16 bytes of audio, the metadata's length in 16-byte blocks, the metadata padded to
            // whole blocks, more audio
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(new byte[16]);
            byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
            byte[] meta = new byte[(text.length + 15) / 16 * 16];
            System.arraycopy(text, 0, meta, 0, text.length);
            body.write(meta.length / 16);
            body.write(meta);
            body.write(new byte[64]);
            exchange.getResponseHeaders().add("icy-name", "Radio 87644");
            exchange.getResponseHeaders().add("icy-metaint", "16");
            send(exchange, 200, "audio/mpeg", body.toByteArray());
        } else if (path.equals("/shows.pls")) {
            playlistFetches.incrementAndGet();
            String playlist = "[playlist]\nNumberOfEntries=" + count + "\n" + shows + "Version=2\n";
            send(exchange, 200, "audio/x-scpls", playlist.getBytes(StandardCharsets.UTF_8));
        } else if (show) {
            send(exchange, 200, "audio/mpeg", new byte[256]);
        } else {
            send(exchange, 404, "text/html", new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
