import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Serves the files under filesystemRoot for the request paths under urlPrefix. A folder answers
 * with its index file; a missing file, or a path that resolves outside the root, gets 404.
 */
public class StaticFileHandler implements HttpHandler {

    private final String urlPrefix;
    private final Path root;
    private final String indexFile;

    public StaticFileHandler(String urlPrefix, String filesystemRoot, String indexFile) {
        this.urlPrefix = urlPrefix;
        // The root is kept absolute and normalized so the startsWith check below compares it with
        // a request path in the same form.
        this.root = Paths.get(filesystemRoot).toAbsolutePath().normalize();
        this.indexFile = indexFile;
    }

    public void handle(HttpExchange exchange) throws IOException {
        // getPath() decodes the request path, so an encoded "%2e%2e" is caught as ".." too
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(urlPrefix.length())).normalize();
        if (Files.isDirectory(file)) {
            file = file.resolve(indexFile);
        }
        // This check runs after the index file is added, so the served path is checked. startsWith
        // compares whole name elements, so root/../x is caught.
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // The whole file is read first so its exact length can go in the headers.
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // Java 8 does not know .js and .css by name
    private static String contentType(String name) {
        // These names are checked before the JDK guess, so they win over it.
        String type = name.endsWith(".js") ? "text/javascript"
                : name.endsWith(".css") ? "text/css" : URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }
}
