/*
 * STAND-IN: a small live-stream server (in the manner of a SHOUTcast v1 server) for tests and
 * trying the app by hand, because no real stream server can be had here. It is not part of the
 * app.
 *
 * It listens on the host and port it is given (use the loopback address, e.g. 127.0.0.1), streams
 * audio bytes in a loop to every listener of its stream path (a given file, or a generated
 * 440 Hz tone as an endless WAV), counts current, peak and unique listeners, and serves /7.html:
 *   <body>currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle</body>
 * from those live counts and the title it was started with.
 *
 * Run by hand:  java stubs/java/stubs/LiveStreamServer.java 127.0.0.1 8000 "Some Title" [audio file]
 * Stream:       http://127.0.0.1:8000/stream      Page: http://127.0.0.1:8000/7.html
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LiveStreamServer
{
    public static final String STREAM_PATH = "/stream";

    private static final int TONE_RATE = 8000;

    private final String host;
    private final int port;
    private final String title;
    private final byte[] audio;
    private final int loopStart;
    private final String contentType;
    private final int bitrate;
    private final int maxListeners;

    private final Set<String> uniqueAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    private HttpServer server;
    private ExecutorService executor;

    /**
     * @param audioFile the file to loop, or null for the generated tone
     * @param bitrate   the kbps reported on /7.html and used to pace the stream
     */
    public LiveStreamServer(String host, int port, String title, Path audioFile, int bitrate,
            int maxListeners) throws IOException
    {
        this.host = host;
        this.port = port;
        this.title = title;
        this.maxListeners = maxListeners;
        if (audioFile != null)
        {
            this.audio = Files.readAllBytes(audioFile);
            this.loopStart = 0;
            String type = Files.probeContentType(audioFile);
            this.contentType = (type != null) ? type : "audio/mpeg";
            this.bitrate = bitrate;
        } else
        {
            this.audio = tone();
            this.loopStart = 44;
            this.contentType = "audio/wav";
            this.bitrate = TONE_RATE * 8 / 1000;
        }
    }

    /** A server looping the generated tone (64 kbps), for up to 32 listeners. */
    public LiveStreamServer(String host, int port, String title) throws IOException
    {
        this(host, port, title, null, 0, 32);
    }

    public synchronized void start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/7.html", this::servePage);
        server.createContext(STREAM_PATH, this::serveStream);
        server.start();
    }

    public synchronized void stop()
    {
        if (server != null)
        {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public String getStreamUrl()
    {
        return "http://" + host + ":" + getPort() + STREAM_PATH;
    }

    public synchronized String page()
    {
        // The status field is always 1 and the title is the one fixed at construction, whereas a
        // SHOUTcast v1 server reports 0 while no source is connected and shows the song title its
        // source last sent.
        return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                + uniqueAddresses.size() + "," + bitrate + "," + title + "</body></html>";
    }

    private void servePage(HttpExchange exchange) throws IOException
    {
        byte[] body = page().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private void serveStream(HttpExchange exchange) throws IOException
    {
        synchronized (this)
        {
            if (currentListeners >= maxListeners)
            {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try (OutputStream out = exchange.getResponseBody())
        {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.getResponseHeaders().set("icy-name", title);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            // A plain HTTP 200 status line is sent and no in-stream title metadata is ever
            // inserted, unlike a SHOUTcast v1 server, which answers "ICY 200 OK" and interleaves
            // metadata every icy-metaint bytes when the client sends Icy-MetaData: 1.
            exchange.sendResponseHeaders(200, 0);
            // Send a tenth of a second of audio at a time, at the stream's pace.
            int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
            int offset = 0;
            while (!Thread.currentThread().isInterrupted())
            {
                int count = Math.min(chunk, audio.length - offset);
                out.write(audio, offset, count);
                out.flush();
                offset += count;
                if (offset == audio.length)
                {
                    offset = loopStart;
                }
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e)
        {
            // The listener went away or the server stops.
        } finally
        {
            synchronized (this)
            {
                currentListeners--;
            }
            exchange.close();
        }
    }

    /**
     * A WAV header claiming an endless length, then one second of a 440 Hz tone (8-bit mono);
     * the samples after the header are looped.
     */
    private static byte[] tone()
    {
        byte[] wav = new byte[44 + TONE_RATE];
        String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
        int[] at = {0, 8, 12, 36};
        for (int i = 0; i < tags.length; i++)
        {
            System.arraycopy(tags[i].getBytes(StandardCharsets.US_ASCII), 0, wav, at[i], 4);
        }
        putInt(wav, 4, -1);
        putInt(wav, 16, 16);
        wav[20] = 1;
        wav[22] = 1;
        putInt(wav, 24, TONE_RATE);
        putInt(wav, 28, TONE_RATE);
        wav[32] = 1;
        wav[34] = 8;
        putInt(wav, 40, -1);
        for (int i = 0; i < TONE_RATE; i++)
        {
            wav[44 + i] = (byte) (128 + 64 * Math.sin(2 * Math.PI * 440 * i / TONE_RATE));
        }
        return wav;
    }

    private static void putInt(byte[] b, int at, int value)
    {
        for (int i = 0; i < 4; i++)
        {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }

    /** Arguments: host port title [audio file [kbps]]. Runs until the process is stopped. */
    public static void main(String[] args) throws IOException
    {
        if (args.length < 3)
        {
            System.err.println("usage: LiveStreamServer host port title [audio file [kbps]]");
            System.exit(2);
        }
        Path file = (args.length > 3) ? Path.of(args[3]) : null;
        int kbps = (args.length > 4) ? Integer.parseInt(args[4]) : 128;
        LiveStreamServer server = new LiveStreamServer(args[0], Integer.parseInt(args[1]), args[2], file, kbps, 32);
        server.start();
        System.out.println("streaming " + server.getStreamUrl() + ", page http://" + args[0] + ":"
                + server.getPort() + "/7.html");
    }
}
