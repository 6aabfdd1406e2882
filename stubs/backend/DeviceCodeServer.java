/*
 * Replacement, written for this project, for the app backend's DeviceCode function, which cannot
 * be reached from here. It runs on this machine (loopback) and issues one code per user, the same
 * code each time that user asks: GET <base>/_functions-dev/DeviceCode/<uid> answers the code as
 * text. Point the app's "backend_url" setting at getBaseUrl().
 */
package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class DeviceCodeServer {
    private final HttpServer server;
    private final Map<String, String> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public DeviceCodeServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/_functions-dev/DeviceCode/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String uid = path.substring(path.lastIndexOf('/') + 1);
            byte[] body;
            int status = 200;
            if (uid.isEmpty()) {
                status = 400;
                body = "missing user".getBytes(StandardCharsets.UTF_8);
            } else {
                body = codeFor(uid).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private synchronized String codeFor(String uid) {
        String code = codes.get(uid);
        if (code == null) {
            do {
                code = String.format("%06d", random.nextInt(1000000));
            } while (codes.containsValue(code));
            codes.put(uid, code);
        }
        return code;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
