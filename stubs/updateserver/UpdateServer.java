/*
 * Stand-in for the update server at https://updates.example/, which is not part of this project:
 * a small HTTPS file server. It serves the files of one folder (for the app: cast/app-version.json
 * and the APK that its apkUrl names) with their real Content-Length, ignores query strings, and
 * answers 404 for a missing file. It listens on this machine's loopback address; a hosts file and
 * a trust store given to the JVM (see README) point updates.example at it.
 *
 * Run on its own: java stubs/updateserver/UpdateServer.java FOLDER KEYSTORE.p12 PASSWORD [PORT]
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer implements AutoCloseable {
    private final Path root;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public UpdateServer(Path root, Path keystore, char[] password, int port) throws Exception {
        this.root = root.toAbsolutePath().normalize();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::serve);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        boolean found = file.startsWith(root) && Files.isRegularFile(file);
        System.out.println("update server: " + exchange.getRequestMethod() + " "
                + exchange.getRequestURI() + " -> " + (found ? 200 : 404));
        if (!found) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        } catch (IOException clientGone) {
            // The app cancels a download by closing the connection.
        } finally {
            exchange.close();
        }
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        UpdateServer server = new UpdateServer(Paths.get(args[0]), Paths.get(args[1]), args[2].toCharArray(), port);
        System.out.println("update server: serving " + server.root + " on port " + server.getPort());
    }
}
