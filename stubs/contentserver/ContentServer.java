// Stand-in for the app's content server (the address SlotStore.decryptSecret() names): a small HTTP server on
// 127.0.0.1 and a free port serving models.json and characters/<id>/<file> from a folder. The app uses it when the
// system property wallpaper.content.server holds its url().
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ContentServer {
    private final HttpServer server;

    /** Starts serving the files under {@code root}. */
    public ContentServer(final File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                File file = new File(root, path);
                boolean served = exchange.getRequestMethod().equals("GET")
                        && (path.equals("/models.json") || path.matches("/characters/[^/]+/[^/]+"))
                        && !path.contains("..") && file.isFile();
                byte[] body = served ? Files.readAllBytes(file.toPath()) : new byte[0];
                exchange.sendResponseHeaders(served ? 200 : 404, served ? body.length : -1);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    /** The base address, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
