import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class comTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Polls for up to 100 × 100 ms = 10 s, then asserts one final call, so a condition that turns
     * true on the last try still passes.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    private static List<String> sttySettings(String device) throws Exception {
        Process stty = new ProcessBuilder("stty", "-F", device, "-a").start();
        // Splitting into whitespace-separated tokens makes contains() match whole settings, so
        // "hupcl" does not match inside "-hupcl".
        return Arrays.asList(new String(stty.getInputStream().readAllBytes()).split("\\s+"));
    }

    @Test
    public void sessionSendsPortsKeepsTaskFileAndSetsHupcl() throws Exception {
        // onClose kills the pid it was given 30 s later: hand it a sleep, never this JVM
        Process browser = new ProcessBuilder("sleep", "60").start();
        // script gives the sleep a pseudo-terminal, and tty prints its device path as the first
        // output line; trim drops any line-end characters the terminal adds.
        Process terminal = new ProcessBuilder("script", "-qfc", "tty; sleep 60", "/dev/null").start();
        String device = new BufferedReader(new InputStreamReader(terminal.getInputStream())).readLine().trim();
        Path task = folder.getRoot().toPath().resolve("task.tsk");
        Files.write(task, Arrays.asList("false", "touch", " http://localhost:8080"));
        int port = PageClient.freePort();
        com server = new com(new InetSocketAddress("localhost", port), "ttyS0,ttyUSB0", browser.pid(), folder.getRoot().getPath());
        server.start();
        try {
            PageClient page = PageClient.open(port);
            assertEquals("ttyS0,ttyUSB0", page.messages.poll(10, TimeUnit.SECONDS));
            assertEquals(Arrays.asList("true", "touch", " http://localhost:8080"), Files.readAllLines(task));

            // The device is named without "/dev/"; for example, /dev/pts/3 is sent as "pts/3,,on".
            page.send(device.substring("/dev/".length()) + ",,on");
            waitFor(() -> sttySettings(device).contains("-hupcl"));
            page.closeBlocking();
            // com rewrites task.tsk in place: an empty read is a write under way
            waitFor(() -> Files.readAllLines(task).equals(Arrays.asList("false", "touch", " http://localhost:8080")));
            waitFor(() -> sttySettings(device).contains("hupcl"));
        } finally {
            // Stopped in finally, so the port and the terminal are released even when an assertion
            // fails.
            server.stop();
            terminal.destroy();
        }
    }

    @Test
    public void killsTheBrowserOnceThirtySecondsAfterTheLastClose() throws Exception {
        // a browser that outlives kill and says each time it is told to end
        Process browser = new ProcessBuilder("sh", "-c", "trap 'echo TERM' TERM; while :; do sleep 0.1; done").start();
        int port = PageClient.freePort();
        com server = new com(new InetSocketAddress("localhost", port), "ttyS0", browser.pid(), folder.getRoot().getPath());
        server.start();
        try {
            PageClient first = PageClient.open(port);
            PageClient second = PageClient.open(port);
            first.closeBlocking();
            second.closeBlocking();
            // a reconnect cancels the kill of both closes; the kill comes 30 s after the next close
            PageClient reopened = PageClient.open(port);
            // The reconnected page stays open 2 s, then the wait of 32 s passes the 30 s delay
            // with some margin.
            Thread.sleep(2000);
            reopened.closeBlocking();
            Thread.sleep(32000);
            InputStream said = browser.getInputStream();
            // available() reads only what is already buffered, without blocking; a second kill
            // would show up as a second "TERM" line.
            assertEquals("TERM\n", new String(said.readNBytes(said.available())));
        } finally {
            server.stop();
            // A plain destroy sends TERM, which the trap catches, so the process is killed
            // forcibly.
            browser.destroyForcibly();
        }
    }

    @Test
    public void devicePathStaysInsideDev() throws Exception {
        Method devicePath = com.class.getDeclaredMethod("devicePath", String.class);
        devicePath.setAccessible(true);
        // A bare name maps into /dev, while a parent step, an absolute path or an empty name must
        // each give null.
        assertEquals("/dev/ttyUSB0", devicePath.invoke(null, "ttyUSB0"));
        assertNull(devicePath.invoke(null, "../etc/x"));
        assertNull(devicePath.invoke(null, "/etc/x"));
        assertNull(devicePath.invoke(null, ""));
    }
}
