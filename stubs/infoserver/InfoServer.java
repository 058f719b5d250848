// Stand-in for the app's message server (infoUrl): a loopback HTTP server that answers a POST
// whose key k is the MD5 hex of "pn-timestamp" with the key:value pairs of its file, joined by
// ";", and answers an empty body otherwise.
package infoserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class InfoServer {
    private final HttpServer server;

    private InfoServer(File pairs) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> fields = new HashMap<>();
            try (InputStream in = exchange.getRequestBody()) {
                for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
            }
            String answer = "";
            if ("POST".equals(exchange.getRequestMethod())
                    && md5(fields.get("pn") + "-" + fields.get("timestamp")).equals(fields.get("k"))) {
                answer = String.join(";", Files.readAllLines(pairs.toPath(), StandardCharsets.UTF_8)).trim();
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Serves the key:value pairs of the file, one pair a line. */
    public static InfoServer start(File pairs) throws IOException {
        return new InfoServer(pairs);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/get_info.php";
    }

    public void stop() {
        server.stop(0);
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
