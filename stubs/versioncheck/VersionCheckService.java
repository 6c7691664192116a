/*
 * Stand-in for the version server that Help > "Look for a new version" asks (the real one is not
 * available here). It answers, as plain text, the latest released version of the morphing editor
 * as written in a version file, read again on every request (so editing the file changes the
 * answer).
 *
 * Start (JDK only):  java stubs/versioncheck/VersionCheckService.java PORT [VERSION_FILE]
 * VERSION_FILE defaults to stubs/versioncheck/latest-version.txt. It serves any path, e.g.
 * http://localhost:PORT/version (the editor's setting NEW_VERSION_QUERY_URL points at it).
 * Reply: 200 with the version ("1.2"), or 500 when the file cannot be read.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class VersionCheckService {

    static Path versionFile;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        versionFile = Path.of((args.length > 1) ? args[1] : "stubs/versioncheck/latest-version.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", VersionCheckService::handle);
        server.start();
        System.out.println("Version check stand-in on http://localhost:" + port + "/version, file " + versionFile);
    }

    static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            body = Files.readString(versionFile, StandardCharsets.UTF_8).trim();
        } catch (IOException ex) {
            status = 500;
            body = "Cannot read " + versionFile + ": " + ex;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
