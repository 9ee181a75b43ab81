/*
 * Stand-in for the box's karaoke level daemon (a device service): answers
 * GET /karaoke/api/music/level with the level held in a file, re-read at each request, and with
 * 404 while there is no such file.
 *
 *   java stubs/server/KaraokeLevel.java 9090 LEVEL_FILE
 *
 * Listens on 127.0.0.1 only, and prints "listening on PORT" once it does.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class KaraokeLevel {
    public static void main(String[] args) throws IOException {
        Path level = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(args[0])), 0);
        server.createContext("/karaoke/api/music/level", exchange -> {
            byte[] body = Files.isRegularFile(level) ? Files.readAllBytes(level) : new byte[0];
            exchange.sendResponseHeaders(Files.isRegularFile(level) ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }
}
