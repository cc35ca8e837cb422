/*
 * Tests StaticFileHandler through a real HttpServer on a free local port, mounted at "/" over a
 * temporary install folder that holds QRSSB.html and conf/conf.js. A file named secret sits one
 * level above that root. Each test fetches a path with HttpURLConnection and checks the status,
 * the content type or the body bytes. Every test gets a fresh folder and server, and the server is
 * stopped after each one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StaticFileHandlerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private Path root;

    @Before
    public void serve() throws Exception {
        root = folder.newFolder("install").toPath();
        Files.write(root.resolve("QRSSB.html"), "<html>qrssb</html>".getBytes());
        Files.createDirectories(root.resolve("conf"));
        Files.write(root.resolve("conf/conf.js"), "var wsPort = 8081;".getBytes());
        // Placed in the temporary root, the parent of install, so any path that escapes the
        // handler's root would reach it.
        Files.write(folder.getRoot().toPath().resolve("secret"), "outside".getBytes());
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // With prefix "/", the remainder of each request path is resolved against root.
        server.createContext("/", new StaticFileHandler("/", root.toString(), "QRSSB.html"));
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private HttpURLConnection get(String path) throws Exception {
        return (HttpURLConnection) new URL("http://localhost:" + server.getAddress().getPort() + path).openConnection();
    }

    @Test
    public void folderAnswersWithItsIndexFileAsHtml() throws Exception {
        HttpURLConnection page = get("/");
        assertEquals(200, page.getResponseCode());
        // startsWith allows a charset parameter after the type.
        assertTrue(page.getContentType().startsWith("text/html"));
        assertArrayEquals(Files.readAllBytes(root.resolve("QRSSB.html")), page.getInputStream().readAllBytes());
    }

    @Test
    public void fileInSubfolderIsServed() throws Exception {
        assertArrayEquals(Files.readAllBytes(root.resolve("conf/conf.js")), get("/conf/conf.js").getInputStream().readAllBytes());
    }

    @Test
    public void missingFileIsNotFound() throws Exception {
        assertEquals(404, get("/conf/missing.js").getResponseCode());
    }

    @Test
    public void pathOutsideTheRootIsNotFound() throws Exception {
        // Both the plain and the percent-encoded parent step must be refused, not just the literal
        // one.
        assertEquals(404, get("/../secret").getResponseCode());
        assertEquals(404, get("/%2e%2e/secret").getResponseCode());
    }
}
