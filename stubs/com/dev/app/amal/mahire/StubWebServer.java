package com.dev.app.amal.mahire;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in web server (not part of the app): the remote side of the sample playlists, on this
 * machine only. It serves the audio files of stubs/www/audio under /audio/, a podcast feed
 * (/feed.xml) whose items point at those files, a live stream (/stream) and the Shoutcast v1
 * status page of that stream (/7.html). The start command and the tests run it on localhost.
 */
public class StubWebServer
{
    private static final String AUDIO_DIR = "stubs/www/audio";

    private final HttpServer server;

    private StubWebServer(HttpServer server)
    {
        this.server = server;
    }

    /** Starts the server on localhost; port 0 takes any free port. */
    public static StubWebServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/audio/", StubWebServer::audio);
        server.createContext("/feed.xml", StubWebServer::feed);
        server.createContext("/stream", StubWebServer::stream);
        server.createContext("/7.html", StubWebServer::status);
        server.start();
        return new StubWebServer(server);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private static void audio(HttpExchange exchange) throws IOException
    {
        String name = exchange.getRequestURI().getPath().substring("/audio/".length());
        File file = new File(audioDir(), name);
        if (name.contains("/") || !file.isFile())
        {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "audio/x-wav", Files.readAllBytes(file.toPath()));
    }

    // An RSS 2.0 podcast feed: one item per audio file, enclosures on this host and port
    private static void feed(HttpExchange exchange) throws IOException
    {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/audio/";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\"><channel><title>Stub Podcast</title>\n");
        String[] names = audioDir().list();
        java.util.Arrays.sort(names);
        int episode = 1;
        for (String name : names)
        {
            xml.append("<item><title>Episode ").append(episode).append("</title>")
                    .append("<description>Stub episode ").append(episode++).append("</description>")
                    .append("<enclosure url=\"").append(base).append(name)
                    .append("\" type=\"audio/x-wav\"/></item>\n");
        }
        xml.append("</channel></rss>\n");
        send(exchange, 200, "application/rss+xml", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    // The live stream: the first audio file over and over, a bounded number of times
    private static void stream(HttpExchange exchange) throws IOException
    {
        byte[] chunk = Files.readAllBytes(new File(audioDir(), "song1.wav").toPath());
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody())
        {
            // Sends song1.wav thirty times and then ends the response, whereas a live stream keeps
            // sending until the listener disconnects.
            for (int i = 0; i < 30; i++)
            {
                out.write(chunk);
            }
        }
        catch (IOException closedByClient)
        {
            // the player went away
        }
    }

    // Shoutcast v1: current listeners, stream status, peak, max, unique listeners, bitrate, song
    private static void status(HttpExchange exchange) throws IOException
    {
        // Returns the same counts and song title on every request, whereas a real Shoutcast server
        // reports its current listeners and song.
        String page = "<html><body>2,1,5,100,3,128,Stub Radio - Test Tone</body></html>";
        send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    private static File audioDir()
    {
        String root = System.getProperty("stubs.root", ".");
        return new File(root, AUDIO_DIR);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        start(port);
        System.out.println("Stand-in web server on http://localhost:" + port + "/");
    }
}
