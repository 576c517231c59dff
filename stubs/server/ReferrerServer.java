// Replacement for the referrer registration server that the manifest's referrer.url names, on localhost only.
// Takes a form POST of referrer_type and device_id and answers {"deviceId": ...}: the id that was sent,
// or a new one that it makes. Start: java stubs/server/ReferrerServer.java [port]
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ReferrerServer {
    /** The port of the manifest's referrer.url. */
    public static final int DEFAULT_PORT = 8931;
    /** Each registration kept: device id to referrer_type. */
    public static final Map<String, String> registrations = new ConcurrentHashMap<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue.length == 2) form.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
            String deviceId = form.getOrDefault("device_id", "");
            if (deviceId.isEmpty()) deviceId = UUID.randomUUID().toString();
            String referrerType = form.getOrDefault("referrer_type", "");
            registrations.put(deviceId, referrerType);
            System.out.println("registered referrer_type=" + referrerType + " deviceId=" + deviceId);
            byte[] body = ("{\"deviceId\":\"" + deviceId + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("referrer server on http://localhost:" + port + "/");
    }
}
