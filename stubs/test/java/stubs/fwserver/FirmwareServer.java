/*
 * Stand-in for the firmware update server that FwSyncService reads: the manifest mrupdate.json and
 * the firmware files under one base address. A plain HTTP server on 127.0.0.1 (an ephemeral port)
 * that serves the files of one folder; the test or the start fills the folder.
 */
package stubs.fwserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class FirmwareServer implements AutoCloseable {

    private final File root;
    private final HttpServer server;

    /** Serves the files of {@code root}: GET /NAME answers the file NAME, or 404. */
    public FirmwareServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** The base address the app's "server" setting takes, ending in a slash. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()
                    || !file.getPath().startsWith(root.getPath() + File.separator)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
