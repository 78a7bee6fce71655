/*
 * Stand-in for the servers the app talks to, which don't exist here:
 * - the list host www.senderliste.example and the logo host logos.example, over https on
 *   127.0.0.1:443: files from the folder www (stubs/www/<host>/<path>);
 * - the radio stations that the list file stubs/www/www.senderliste.example/listupdate.txt names
 *   on http://127.0.0.1:8000/, and on port 80 for the addresses without a port: icy-name, icy-genre, icy-br and icy-url from the station's line,
 *   icy-metaint when asked for metadata, and a WAV body (16-bit PCM, stereo, at the station's
 *   bitrate) made as it is sent and paced at its byte rate, with a "StreamTitle='…';" block every
 *   icy-metaint bytes whose title changes every few seconds. A station whose address ends in
 *   "?end=N" stops after N seconds; an address the list doesn't name answers 404.
 * The JVM reaches it by settings only (see README): a hosts file for its hosts, and a trust
 * store for the key that the build makes.
 */
package stationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StationServer {

    public static final Path STUBS = Paths.get(System.getProperty("stubs.dir", "stubs"));
    public static final Path LIST = Paths.get("www.senderliste.example", "listupdate.txt");
    private static final char[] PASSWORD = "stations".toCharArray();
    private static final int META_INT = 8192;
    private static final int TITLE_SECONDS = 3;

    /** The folder the https hosts serve their files from. */
    public static volatile Path www = STUBS.resolve("www");

    private static HttpsServer files;
    private static HttpServer stations, defaultPort;
    private static final Map<String, Station> streams = new HashMap<>();

    private StationServer() {
    }

    private static final class Station {
        final String name, genre, bitrate, link;
        final int seconds;

        Station(String[] line, String query) {
            name = line[1];
            genre = line[3];
            bitrate = line[7];
            link = line[8];
            seconds = query != null && query.startsWith("end=") ? Integer.parseInt(query.substring(4)) : 0;
        }
    }

    public static synchronized void start() throws Exception {
        if (files != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stations.keystore")))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        List<String> lines = Files.readAllLines(STUBS.resolve("www").resolve(LIST), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            String[] fields = line.split("²");
            URI address = URI.create(fields[2]);
            if (address.getPort() == 8000 || address.getPort() == -1) streams.put(address.getPath(), new Station(fields, address.getQuery()));
        }

        InetAddress loopback = InetAddress.getLoopbackAddress();
        files = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        files.setHttpsConfigurator(new HttpsConfigurator(ssl));
        files.createContext("/", StationServer::file);
        files.setExecutor(Executors.newCachedThreadPool());
        files.start();
        stations = streamServer(loopback, 8000);
        defaultPort = streamServer(loopback, 80);
    }

    private static HttpServer streamServer(InetAddress address, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", StationServer::stream);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static synchronized void stop() {
        if (files == null) return;
        files.stop(0);
        stations.stop(0);
        defaultPort.stop(0);
        files = null;
        stations = null;
        defaultPort = null;
    }

    private static void file(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        Path file = www.resolve(host).resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(www) || !Files.isRegularFile(file)) {
            notFound(exchange);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String name = file.getFileName().toString();
        // Logos go out untyped: for image/* the JVM's URL.getContent() makes an image source, where
        // Android hands MainActivity the InputStream that it reads.
        exchange.getResponseHeaders().set("Content-Type",
                name.endsWith(".txt") ? "text/plain; charset=UTF-8" : "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        byte[] body = "404 Not Found".getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void stream(HttpExchange exchange) throws IOException {
        Station station = streams.get(exchange.getRequestURI().getPath());
        if (station == null) {
            notFound(exchange);
            return;
        }
        boolean meta = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", station.name);
        exchange.getResponseHeaders().set("icy-genre", station.genre);
        exchange.getResponseHeaders().set("icy-br", station.bitrate);
        exchange.getResponseHeaders().set("icy-url", station.link);
        if (meta) exchange.getResponseHeaders().set("icy-metaint", Integer.toString(META_INT));
        exchange.sendResponseHeaders(200, 0);

        int rate = Integer.parseInt(station.bitrate) * 1000 / 32; // 16-bit stereo: 32 bits a frame

        try (OutputStream out = exchange.getResponseBody()) {
            IcyWriter writer = new IcyWriter(out, meta, station.name);
            writer.write(waveHeader(rate), 0);
            long start = System.nanoTime();
            long frame = 0;
            while (station.seconds == 0 || frame < (long) rate * station.seconds) {
                long due = (System.nanoTime() - start) * rate / 1_000_000_000L + rate / 20;
                ByteBuffer samples = ByteBuffer.allocate((int) (due - frame) * 4).order(ByteOrder.LITTLE_ENDIAN);
                for (; frame < due; frame++) {
                    double wave = Math.sin(2 * Math.PI * 440 * frame / rate);
                    samples.putShort((short) (wave * 16000)).putShort((short) (wave * 8000));
                }
                writer.write(samples.array(), frame / rate);
                out.flush();
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        }
        exchange.close();
    }

    /** The header of an endless WAV body: 16-bit PCM, stereo, at the given frame rate. */
    public static byte[] waveHeader(int rate) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 2).putInt(rate).putInt(rate * 4)
                .putShort((short) 4).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return header.array();
    }

    /** Writes the body with a metadata block after every META_INT bytes, when asked for one. */
    private static final class IcyWriter {
        private final OutputStream out;
        private final boolean meta;
        private final String name;
        private int untilMeta = META_INT;
        private String sentTitle;

        IcyWriter(OutputStream out, boolean meta, String name) {
            this.out = out;
            this.meta = meta;
            this.name = name;
        }

        void write(byte[] data, long second) throws IOException {
            for (int off = 0; off < data.length; ) {
                int n = meta ? Math.min(untilMeta, data.length - off) : data.length - off;
                out.write(data, off, n);
                off += n;
                untilMeta -= n;
                if (meta && untilMeta == 0) {
                    String title = name + " - Song " + (1 + second / TITLE_SECONDS);
                    byte[] block = title.equals(sentTitle) ? new byte[0]
                            : ("StreamTitle='" + title + "';").getBytes(StandardCharsets.ISO_8859_1);
                    int blocks = (block.length + 15) / 16;
                    out.write(blocks);
                    out.write(block);
                    out.write(new byte[blocks * 16 - block.length]);
                    sentTitle = title;
                    untilMeta = META_INT;
                }
            }
        }
    }
}
