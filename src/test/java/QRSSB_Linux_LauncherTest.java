/*
 * Builds QRSSB_Linux_Launcher the way main() would: it sets java.class.path to a jar inside a
 * temporary install folder, constructs the launcher on the Swing event thread, and reads its
 * private fields by reflection. The update tests serve a zip from a local HttpServer and run the
 * launcher's update task on the test thread. The start tests press the start button and close the
 * modal message it shows. The last test runs main() in a child JVM against a prepared task.tsk.
 * java.class.path is changed for the whole JVM and never restored, so tests that read it must not
 * depend on its value.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QRSSB_Linux_LauncherTest {
    /**
     * Read once when the class loads, before any launcher() call overwrites the property, so
     * mainInChild can still hand the child JVM the real test class path.
     */
    private static final String CLASS_PATH = System.getProperty("java.class.path");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates missing parent folders first, so conf/conf.js can be written into a fresh install
     * folder.
     */
    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes());
    }

    /** Makes the launcher as main() does when the jar lies in install. */
    private static QRSSB_Linux_Launcher launcher(Path install) throws Exception {
        // The resulting class path names a jar inside install, so conf/conf.js written there
        // decides the launcher's status, as the status test shows.
        return launcher(install + "/QRSSB_Linux_Launcher.jar");
    }

    /** Makes the launcher as main() does when started by the given class path. */
    private static QRSSB_Linux_Launcher launcher(String classPath) throws Exception {
        // A JVM-wide setting that stays after the test; every later launcher() call overwrites it
        // again.
        System.setProperty("java.class.path", classPath);
        // A one-element array lets the event-thread lambda hand the object back, and invokeAndWait
        // guarantees made[0] is set before it is read.
        QRSSB_Linux_Launcher[] made = new QRSSB_Linux_Launcher[1];
        EventQueue.invokeAndWait(() -> made[0] = new QRSSB_Linux_Launcher());
        // the status line is set through invokeLater
        EventQueue.invokeAndWait(() -> { });
        return made[0];
    }

    /**
     * An unchecked cast whose T comes from the assignment or from a witness such as
     * this.<JTextField>field; a wrong type fails with ClassCastException at the caller.
     */
    private <T> T field(QRSSB_Linux_Launcher launcher, String name) throws Exception {
        Field field = QRSSB_Linux_Launcher.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(launcher);
    }

    @Test
    public void statusTellsWhetherQrssbCanStart() throws Exception {
        Path install = folder.newFolder("install").toPath();
        // A conf.js with a wsPort makes the launcher ready; the empty folder below has no conf.js,
        // so the start button stays disabled.
        write(install.resolve("conf/conf.js"), "var wsPort = 8081;\n");
        QRSSB_Linux_Launcher ready = launcher(install);
        assertEquals("  You can start qrssb", this.<JTextField>field(ready, "progress").getText());
        assertTrue(this.<JButton>field(ready, "startButton").isEnabled());

        QRSSB_Linux_Launcher unconfigured = launcher(folder.newFolder("empty").toPath());
        assertEquals("Error: config file not found", this.<JTextField>field(unconfigured, "progress").getText());
        assertFalse(this.<JButton>field(unconfigured, "startButton").isEnabled());
    }

    @Test
    public void launcherStartedInItsOwnFolderWorksThere() throws Exception {
        // A bare jar name with no folder part must resolve to the working directory, which new
        // File("").getAbsolutePath() gives.
        assertEquals(new File("").getAbsolutePath(), field(launcher("QRSSB_Linux_Launcher.jar"), "path"));
    }

    /** Runs the launcher's update against a download site that serves the zip made of the given entries. */
    private void update(Path install, String... entries) throws Exception {
        // Each entry's content is "new " plus its name; for example, QRSSB.html holds "new
        // QRSSB.html", so the asserts can tell unpacked files apart from ones written earlier.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(("new " + entry).getBytes());
            }
        }
        // Port 0 lets the system pick a free port, which is read back through getAddress() when
        // conf.js is written.
        HttpServer site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        site.createContext("/qrssb.zip", exchange -> {
            exchange.sendResponseHeaders(200, zip.size());
            try (OutputStream body = exchange.getResponseBody()) {
                zip.writeTo(body);
            }
        });
        site.start();
        try {
            // Written after the site starts so its port is known, and before launcher() so the
            // launcher reads this downloadURI.
            write(install.resolve("conf/conf.js"), "var downloadURI = \"http://localhost:" + site.getAddress().getPort() + "/qrssb.zip\";\n");
            // run() is called directly on the test thread, so the download and the unpacking are
            // finished before the event queue is drained.
            launcher(install).update.run();
            // the end of the update is shown on the event thread
            EventQueue.invokeAndWait(() -> { });
        } finally {
            // Stopped in finally, so a failing update does not leave the site bound.
            site.stop(0);
        }
    }

    @Test
    public void updateUnpacksTheDownloadAndDeletesIt() throws Exception {
        Path install = folder.newFolder("install").toPath();
        update(install, "QRSSB.html", "conf/conf.js");
        assertEquals("new QRSSB.html", new String(Files.readAllBytes(install.resolve("QRSSB.html"))));
        assertEquals("new conf/conf.js", new String(Files.readAllBytes(install.resolve("conf/conf.js"))));
        // The downloaded archive must not remain in the install folder after it is unpacked.
        assertFalse(Files.exists(install.resolve("qrssb.zip")));
    }

    @Test
    public void failedDownloadSaysSoAndLetsQrssbStart() throws Exception {
        Path install = folder.newFolder("install").toPath();
        // nothing listens on a port just freed
        write(install.resolve("conf/conf.js"), "var downloadURI = \"http://localhost:" + PageClient.freePort() + "/qrssb.zip\";\n");
        QRSSB_Linux_Launcher launcher = launcher(install);
        // No server answers, so run() must return normally and the status must fall back to
        // letting qrssb start.
        launcher.update.run();
        EventQueue.invokeAndWait(() -> { });
        assertEquals("  Update failed. You can start qrssb", this.<JTextField>field(launcher, "progress").getText());
        assertTrue(this.<JButton>field(launcher, "startButton").isEnabled());
    }

    @Test
    public void updateWritesNothingOutsideTheInstallFolder() throws Exception {
        // An entry named "../outside" would land beside install, in the temporary root that is
        // checked below.
        update(folder.newFolder("install").toPath(), "../outside");
        assertFalse(Files.exists(folder.getRoot().toPath().resolve("outside")));
    }

    private void clickStartAndCloseItsMessage(QRSSB_Linux_Launcher launcher) throws Exception {
        JButton start = field(launcher, "startButton");
        // invokeLater is needed because the modal message blocks the event-thread call that shows
        // it, so invokeAndWait would never return.
        EventQueue.invokeLater(start::doClick);
        // start() shows a modal message: close it as a user would
        JDialog message = null;
        // Polls for up to 100 × 100 ms = 10 s; if no dialog shows, message stays null and
        // message::dispose throws NullPointerException, which fails the test.
        for (int i = 0; i < 100 && message == null; i++) {
            Thread.sleep(100);
            message = (JDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null);
        }
        EventQueue.invokeAndWait(message::dispose);
        // Lets the events queued after the dialog closes run before the caller asserts.
        EventQueue.invokeAndWait(() -> { });
    }

    @Test
    public void startWithNoBrowserKeepsTheWindow() throws Exception {
        Path install = folder.newFolder("install").toPath();
        // wsPort is one above a port just found free; the page server uses wsPort − 1, so with
        // freePort() = 40000, wsPort is 40001 and the page is served on 40000.
        write(install.resolve("conf/conf.js"), "var wsPort = " + (PageClient.freePort() + 1) + ";\n");
        QRSSB_Linux_Launcher launcher = launcher(install);
        JFrame frame = field(launcher, "frame");
        JComboBox browsers = field(launcher, "browsers");
        EventQueue.invokeAndWait(() -> {
            // With no browser to choose, start has nothing to open, and the window must stay
            // visible.
            browsers.removeAllItems();
            frame.setVisible(true);
        });
        clickStartAndCloseItsMessage(launcher);
        assertTrue(frame.isVisible());
        EventQueue.invokeAndWait(frame::dispose);
    }

    @Test
    public void startServesThePageAndThePortList() throws Exception {
        int wsPort = PageClient.freePort() + 1;
        Path install = folder.newFolder("install").toPath();
        write(install.resolve("conf/conf.js"), "var wsPort = " + wsPort + ";\n");
        write(install.resolve("QRSSB.html"), "<html>qrssb</html>");
        QRSSB_Linux_Launcher launcher = launcher(install);
        String ports = field(launcher, "comPortString");
        // the list is built from dmesg, which names each port once in a row
        String[] list = ports.split(",");
        // Fails only when there are at least two entries and the last two are equal; for example,
        // "ttyS0,ttyUSB0,ttyUSB0" fails.
        assertFalse("last port repeated: " + ports, list.length > 1 && list[list.length - 1].equals(list[list.length - 2]));
        // "true" stands in for the browser: it takes the page's address and ends
        this.<JComboBox>field(launcher, "browsers").addItem(launcher.new Item("true", "True"));
        clickStartAndCloseItsMessage(launcher);

        // The page is served on wsPort − 1; the read timeout makes a hung server fail after 10 s
        // instead of blocking the test.
        URLConnection page = new URL("http://localhost:" + (wsPort - 1) + "/").openConnection();
        page.setReadTimeout(10000);
        // The body must match QRSSB.html byte for byte, and the port list must be the first
        // WebSocket message.
        assertArrayEquals(Files.readAllBytes(install.resolve("QRSSB.html")), page.getInputStream().readAllBytes());
        // left open: com was handed this JVM's pid and would end it 30 s after a close
        assertEquals(ports, PageClient.open(wsPort).messages.poll(10, TimeUnit.SECONDS));
    }

    private static int mainInChild(Path install) throws Exception {
        // Uses the same Java installation as the running tests.
        String java = System.getProperty("java.home") + "/bin/java";
        // started from the jar's own folder, as by "java -jar QRSSB_Linux_Launcher.jar" there
        Process child = new ProcessBuilder(java, "-cp", "QRSSB_Linux_Launcher.jar:" + CLASS_PATH, "QRSSB_Linux_Launcher").directory(install.toFile()).inheritIO().start();
        // waitFor returns false on timeout, so a child that hangs fails here rather than making
        // exitValue() throw.
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        return child.exitValue();
    }

    @Test
    public void secondStartReopensThePageOnlyWhenItWasClosed() throws Exception {
        Path install = folder.newFolder("install").toPath();
        Path opened = install.resolve("opened");
        Path task = install.resolve("task.tsk");
        // The first line is "true" here, and the child must exit 0 without creating opened.
        Files.write(task, Arrays.asList("true", "touch", " " + opened));
        assertEquals(0, mainInChild(install));
        assertFalse(Files.exists(opened));

        // With the first line set to "false", the second start must run the stored command and
        // create opened.
        Files.write(task, Arrays.asList("false", "touch", " " + opened));
        assertEquals(0, mainInChild(install));
        // The file may appear only after the child has exited, so this polls for up to 50 × 100 ms
        // = 5 s.
        for (int i = 0; i < 50 && !Files.exists(opened); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(opened));
    }
}
