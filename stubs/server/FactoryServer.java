/*
 * Stand-in for the factory's server (which cannot be had here): answers GET / with 200 and
 * POST /factoryServer/getBoxMessage {"mac": "..."} with the records of that MAC, looked up in a
 * data file of JSON objects, one a line, each holding its "mac".
 *
 *   java stubs/server/FactoryServer.java PORT RECORDS_FILE
 *
 * Listens on 127.0.0.1 only, and prints "listening on PORT" once it does.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FactoryServer {
    private static final Pattern MAC = Pattern.compile("\"mac\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        Path records = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> reply(exchange, "ok"));
        server.createContext("/factoryServer/getBoxMessage", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher mac = MAC.matcher(body);
            if (!"POST".equals(exchange.getRequestMethod()) || !mac.find()) {
                reply(exchange, "{\"code\":0,\"msg\":\"mac missing\",\"data\":[]}");
                return;
            }
            List<String> found = new ArrayList<>();
            for (String line : Files.readAllLines(records, StandardCharsets.UTF_8)) {
                Matcher recordMac = MAC.matcher(line);
                if (recordMac.find() && recordMac.group(1).equalsIgnoreCase(mac.group(1))) {
                    found.add(line.trim());
                }
            }
            reply(exchange, "{\"code\":1,\"msg\":\"" + (found.isEmpty() ? "no record" : "ok")
                    + "\",\"data\":[" + String.join(",", found) + "]}");
        });
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
