/*
 * Stand-in for the app's outside servers (the site https://portal.example/, its file hosts
 * cdn.imweb.me and file.imweb.me, and the update feed https://updates.example/): a small HTTPS
 * file server on this machine's port 443. It serves root/<host>/<path> for the request's Host,
 * with its length and a type guessed from the name, and answers 302 where a redirect was set.
 * The run points those host names at 127.0.0.1 (a hosts file) and trusts the stub's certificate
 * (a trust store); both are made by the build with keytool (see pom.xml).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HttpsStub implements AutoCloseable {
    private final HttpsServer server;
    private final Path root;
    private final Map<String, String> redirects = new ConcurrentHashMap<>();

    /** Serves root on 127.0.0.1:443 with the key in keyStore (PKCS12, password changeit). */
    public HttpsStub(Path root, Path keyStore) throws Exception {
        this.root = root;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore.toFile())) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::serve);
        server.start();
    }

    /** Answers https://host/path with a 302 to location. */
    public void redirect(String host, String path, String location) { redirects.put(host + path, location); }

    /** Writes a file that the stub serves as https://host/path. */
    public Path put(String host, String path, byte[] content) throws IOException {
        Path file = root.resolve(host + path);
        Files.createDirectories(file.getParent());
        return Files.write(file, content);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            String location = redirects.get(host + path);
            if (location != null) {
                exchange.getResponseHeaders().set("Location", location);
                exchange.sendResponseHeaders(302, -1);
                return;
            }
            Path file = root.resolve(host + path).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.toString());
            exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = exchange.getResponseBody()) { Files.copy(file, out); }
        }
    }

    @Override public void close() { server.stop(0); }
}
