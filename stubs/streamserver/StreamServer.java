/*
 * Serves generated WAV tones, an endless looping stream with optional ICY titles, a
 * Shoutcast-style status line and a playlist over loopback HTTP, keeping its listener counts under
 * its own lock.
 */
package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the stream server and web server the app's track arrays point at, on 127.0.0.1.
 * It serves:
 * <ul>
 * <li>/tracks/NAME.wav: a short generated tone (the remote FILE tracks);</li>
 * <li>/stream: a live stream that plays /tracks/remote_stream.wav over and over, with ICY
 * metadata naming that file when the client asks for it;</li>
 * <li>/7.html: the Shoutcast status line of that stream, from its own live figures;</li>
 * <li>/stream.pls: a playlist listing the stream.</li>
 * </ul>
 * Run it with {@code java stubs/streamserver/StreamServer.java [port]}; the tests and the start
 * run it in-process.
 */
public final class StreamServer {
    public static final int DEFAULT_PORT = 47613;
    private static final String STREAM_FILE = "remote_stream.wav";
    private static final int META_INTERVAL = 4096;
    private static final int MAX_LISTENERS = 32;
    private static final int SAMPLE_RATE = 8000;

    private static StreamServer running;

    private final HttpServer server;
    private final int port;
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;

    private StreamServer(int port) throws IOException {
        this.port = port;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StreamServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server on the port unless it already serves there, in this process or another.
     */
    public static synchronized void ensureRunning(int port) throws IOException {
        if (running == null) {
            try {
                running = new StreamServer(port);
            } catch (BindException e) {
                // already served on this port
            }
        }
    }

    /**
     * Stops the server this process started, so that clients can't reach it.
     */
    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new StreamServer(port);
        System.out.println("Serving on http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, "text/html", status().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream.pls")) {
                send(exchange, "audio/x-scpls", ("[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:" + port
                        + "/stream\nTitle1=Live radio\nLength1=-1\nVersion=2\n").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/tracks/") && path.endsWith(".wav")) {
                send(exchange, "audio/wav", tone(path.substring("/tracks/".length())));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * current listeners, status, peak, max, unique listeners, bitrate, song title.
     */
    private synchronized String status() {
        // Stream status is always 1 here, whereas a Shoutcast server reports 0 in that field when
        // no source is feeding the stream.
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + SAMPLE_RATE * 8 / 1000 + "," + STREAM_FILE + "</body></html>";
    }

    private void stream(HttpExchange exchange) throws IOException {
        boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", "Live radio");
        if (metadata) {
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INTERVAL));
        }
        exchange.sendResponseHeaders(200, 0);
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        byte[] audio = tone(STREAM_FILE);
        OutputStream out = exchange.getResponseBody();
        try {
            for (int offset = 0; ; offset = (offset + META_INTERVAL) % audio.length) {
                for (int i = 0; i < META_INTERVAL; i++) {
                    out.write(audio[(offset + i) % audio.length]);
                }
                if (metadata) {
                    byte[] text = ("StreamTitle='" + STREAM_FILE + "';").getBytes(StandardCharsets.UTF_8);
                    int blocks = (text.length + 15) / 16;
                    out.write(blocks);
                    out.write(text);
                    out.write(new byte[blocks * 16 - text.length]);
                }
                out.flush();
                // About real time: META_INTERVAL bytes are half a second of 8 kHz 8-bit audio.
                Thread.sleep(500);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * One second of 8 kHz, 8-bit mono WAV, its pitch taken from the name.
     */
    static byte[] tone(String name) {
        int samples = SAMPLE_RATE;
        double frequency = 300 + Math.abs(name.hashCode() % 600);
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        writeAscii(wav, "RIFF");
        writeInt(wav, 36 + samples);
        writeAscii(wav, "WAVEfmt ");
        writeInt(wav, 16);
        writeShort(wav, 1);
        writeShort(wav, 1);
        writeInt(wav, SAMPLE_RATE);
        writeInt(wav, SAMPLE_RATE);
        writeShort(wav, 1);
        writeShort(wav, 8);
        writeAscii(wav, "data");
        writeInt(wav, samples);
        for (int i = 0; i < samples; i++) {
            wav.write((int) (128 + 100 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE)));
        }
        return wav.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        writeShort(out, value & 0xffff);
        writeShort(out, value >>> 16);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write((value >>> 8) & 0xff);
    }
}
