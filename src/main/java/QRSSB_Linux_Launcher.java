/*
 * A desktop launcher that collects serial port names, finds which of three browsers are installed,
 * reads ports, version and update addresses from conf/conf.js in the install folder, and shows a
 * small Swing window. When the update host answers, it compares the local build number with the
 * published one and can download a newer zip and unpack it over the install folder. Pressing Start
 * serves the install folder over HTTP on the configured port minus one, starts a com server on
 * that port with the port list, hides the window and opens the page in the chosen browser. A
 * task.tsk file marks a session: if main finds it, main reruns the recorded browser or just exits,
 * start writes the browser and address into it, and closing the window or shutting down the JVM
 * deletes it.
 */
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Vector;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class QRSSB_Linux_Launcher {

    /**
     * Lowercased with an English locale so the substring checks in isMac do not depend on the
     * default locale's case rules.
     */
    private static final String OS = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
    private JButton startButton;
    private JFrame frame;
    private JTextField progress = null;
    private JTextField inf = null;
    private static final String[] browserList = { "Firefox", "Chrome", "Chromium" };
    private JComboBox browsers;
    /**
     * Install folder: the first class path entry with the jar name removed, made absolute. conf,
     * task.tsk, qrssb.zip and QRSSB.html are all resolved against it.
     */
    private String path = null;
    /**
     * Comma-joined serial port names gathered by the constructor, handed to com in start and then
     * set to null.
     */
    private String comPortString = "";
    /**
     * Port from the wsPort line of the config. The com server binds to it and the HTTP server to
     * port - 1.
     */
    private int port;
    private int version;
    private String versionComplete = "";
    /**
     * Host part of updateURL, which isOnline probes on port 80 before any update check.
     */
    private String topLevelURL = "";
    /**
     * Raw text after '=' in the config, which may still end in ';'. checkUpdate and the update
     * task strip that before building a URL.
     */
    private String updateURL = "";
    private long pid;
    private String latestBrowser = "";
    private boolean isOSX = false;
    private String downlaodURL = "";
    private boolean updateChecked = false;
    /**
     * Set when conf/conf.js is missing. It disables Start and replaces the ready message with an
     * error.
     */
    private boolean isError = false;
    /**
     * Argument appended to the browser command, always beginning with a space. It is either the
     * local HTTP address or the path of QRSSB.html.
     */
    private String openPath = "";

    /**
     * Splits the JVM runtime name at '@' and parses the part before it, so "12345@host" gives
     * 12345. A name without a numeric prefix makes parseInt throw NumberFormatException.
     */
    private static int getProcessOwnID() {
        String pName = ManagementFactory.getRuntimeMXBean().getName();
        return Integer.parseInt(pName.split("@")[0]);
    }

    /**
     * Combo box entry: id is the executable name passed to exec, and description is the label the
     * combo box shows through toString.
     */
    class Item {
        private String id;
        private String description;

        public Item(String id, String description) {
            this.id = id;
            this.description = description;
        }

        public String getId() {
            return this.id;
        }

        public String getDescription() {
            return this.description;
        }

        public String toString() {
            return this.description;
        }
    }

    /**
     * Launch the application.
     */
    public static void main(String[] args) {
       
                EventQueue.invokeLater(new Runnable() {
            public void run() {
                    try {
						// Same install-folder derivation as the constructor:
						// "/opt/qrssb/QRSSB_Linux_Launcher.jar" becomes "/opt/qrssb/", which
						// getAbsolutePath then turns into "/opt/qrssb".
						String p = System.getProperty("java.class.path");
         				String[] classpathEntries = p.split(":");
                		p = classpathEntries[0];
						p = new File(p.replace("QRSSB_Linux_Launcher.jar", "")).getAbsolutePath();

                File f = new File(p +"/task.tsk");
                if(f.exists() && !f.isDirectory()) {    
                
                try (BufferedReader br = new BufferedReader(new FileReader(p +"/task.tsk")))
		{
			String s = null;
			int i = 0;
			String browser = "";
			String browserPath = "";
			String running = "";

			
			while ((s = br.readLine()) != null) {
				if (i == 0){
					running = s;
				}else if (i == 1){
					browser = s;
				}else{
					browserPath = s;
				}
				i++;
			}
			// Both branches end the process without opening the window. Only "false" relaunches
			// the recorded browser with its saved address first.
			if (running.equals("false")){
				startBrowser(browser, browserPath);
				System.exit(0);

			}else{				
				System.exit(0);
			}		
		} catch (Throwable t) {
			// If reading the file throws, control falls through and the launcher window is still
			// created.
			t.printStackTrace();
		}
                }else{
					// With no task file, an empty one is created so that start later finds it and
					// records the session in it.
					try{
						
						f.getParentFile().mkdirs(); 
						f.createNewFile();
					}	 catch (IOException ioe) {
					System.out.println("Error while creating a new empty file :" + ioe);
					}
                }              	
                    QRSSB_Linux_Launcher window = new QRSSB_Linux_Launcher();
                    window.frame.setVisible(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns a new array one element longer with push at the end. The input array is left
     * unchanged.
     */
    private static String[] push(String[] array, String push) {
        String[] longer = new String[array.length + 1];
        System.arraycopy(array, 0, longer, 0, array.length);
        longer[array.length] = push;
        return longer;
    }

    /**
     * Shifts every element after removedIdx one place left in place without shrinking the array,
     * so the last slot keeps its old value. The caller trims it with Arrays.copyOf. On an empty
     * array the copy length is -1 and arraycopy throws.
     */
    private void removeElement(Object[] arr, int removedIdx) {
        System.arraycopy(arr, removedIdx + 1, arr, removedIdx, arr.length - 1 - removedIdx);
    }

    /**
     * Reachability test: a TCP connection to port 80 of the host either opens and closes, giving
     * true, or any IOException, including an unknown host, gives false.
     */
    private static boolean isOnline(String SERVER_ADDRESS) {
        try {
            try (Socket s = new Socket(SERVER_ADDRESS, 80)) {
                return true;
            }
        } catch (IOException ex) {
        }
        return false;
    }

    /**
     * Returns the JOptionPane result: OK_OPTION, CANCEL_OPTION, or CLOSED_OPTION when the dialog
     * is dismissed.
     */
    public static int okcancel(String theMessage) {
        int result = JOptionPane.showConfirmDialog(null, theMessage, "alert", JOptionPane.OK_CANCEL_OPTION);
        return result;
    }

    public static boolean isMac() {
        return (OS.indexOf("mac") >= 0) || (OS.indexOf("darwin") >= 0);
    }

    /**
     * Create the application.
     */
    public QRSSB_Linux_Launcher() {

        pid = getProcessOwnID();
        isOSX = isMac();

        /*
         * When running under Mac OS the serial ports are looked up in the
         * /dev/tty.* and /dev/cu.* entries. On Linux and others they are taken
         * from the dmesg output.
         */
        String[] serialPorts = new String[0];
        Runtime rt = Runtime.getRuntime();
        Process proc;
        String s = null;
        String[] cmd;
        BufferedReader stdInput;
        // bash expands the braces, so each output line is a device path like "/dev/tty.usbserial".
        // Splitting on '/' gives "", "dev" and the name at index 2.
        if (isOSX) {
            try {
                cmd = new String[] { "bash", "-c", "ls /dev/{tty,cu}.*" };
                proc = rt.exec(cmd);
                proc.waitFor();
                stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                String PortName = "null";
                String lastComPortname = "";
                while ((s = stdInput.readLine()) != null) {
                    String[] comPortStringArray = s.split("/");
                    PortName = comPortStringArray[2];
                    // Only a name equal to the immediately preceding one is skipped, so
                    // non-adjacent repeats are still added.
                    if (!lastComPortname.equals(PortName)) {
                        lastComPortname = PortName;
                        serialPorts = push(serialPorts, PortName);
                    }
                }
                comPortString = String.join(",", serialPorts);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else {
            try {
                // Each dmesg line mentioning tty is scanned for its first word that contains "tty"
                // but no '['. Its colon is removed, so "ttyS0:" gives "ttyS0".
                cmd = new String[] { "bash", "-c", "dmesg | grep tty" };
                proc = rt.exec(cmd);
                proc.waitFor();
                stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                String PortName = "null";
                String lastComPortname = "";
                while ((s = stdInput.readLine()) != null) {
                    String words[] = s.split(" ");
                    for (int i = 0; i < words.length; i++) {
                        if (words[i].contains("tty") && !words[i].contains("[")) {
                            PortName = words[i];
                            PortName = PortName.replace(":", "");
                            break;
                        }
                    }
                    // If a line has no qualifying word, PortName keeps its previous value and the
                    // duplicate check skips it. If this happens on the very first line, the
                    // placeholder "null" is added.
                    if (!lastComPortname.equals(PortName)) {
                        lastComPortname = PortName;
                        serialPorts = push(serialPorts, PortName);
                    }
                }
                // Together with the copyOf below, this drops the first collected entry. If nothing
                // was collected, removeElement throws, the catch swallows it, and comPortString
                // stays "".
                removeElement(serialPorts, 0);
                serialPorts = Arrays.copyOf(serialPorts, serialPorts.length - 1);
                comPortString = String.join(",", serialPorts);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // The install folder must be known before the config is read and before start uses it for
        // the server root and task file.
        path = System.getProperty("java.class.path");
        String[] classpathEntries = path.split(":");
        path = classpathEntries[0];
        path = new File(path.replace("QRSSB_Linux_Launcher.jar", "")).getAbsolutePath();

        Vector model = new Vector();
        for (int i = 0; i < browserList.length; i++) {
            String browserLower = browserList[i].toLowerCase();

            // "chromium" maps to "chromium-browser" and "chrome" to "google-chrome". The second
            // test does not match "chromium-browser", so the two never clash. Firefox keeps its
            // lowercase name.
            if (browserLower.indexOf("chromium") != -1) {
                browserLower = "chromium-browser";
            }
            if (browserLower.indexOf("chrome") != -1) {
                browserLower = "google-chrome";
            }
            try {
                // which prints the executable's path when it is on PATH. An item is added only if
                // an output line contains the name, so browsers that are not installed never
                // appear in the combo box.
                proc = rt.exec("which " + browserLower);
                proc.waitFor();
                stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                s = null;
                while ((s = stdInput.readLine()) != null) {
                    if (s.indexOf(browserLower) != -1) {
                        model.addElement(new Item(browserLower, browserList[i]));
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        browsers = new JComboBox(model);

        File file = new File(path + "/conf/conf.js");

        if (file.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(path + "/conf/conf.js"))) {
                s = null;
                while ((s = br.readLine()) != null) {
                    // Quotes are removed first, so `wsPort = "8080";` becomes `wsPort = 8080;`.
                    // Each key check below is independent and matches the substring anywhere in
                    // the line.
                    s = s.replaceAll("\"", "");

                    if (s.contains("wsPort")) {
                        String[] portstr = s.split("=");
                        // Keeps only the digits after '=': " 8080;" gives 8080. A line with no
                        // digits there throws, and the catch then abandons the rest of the file.
                        port = Integer.parseInt(portstr[1].replaceAll("[^0-9]+", ""));

                    }
                    if (s.contains("version")) {
                        String[] versionstr = s.split("=");
                        versionComplete = versionstr[1].trim().replace(";", "");
                        String[] versionStringNr = versionstr[1].trim().split("\\.");
                        versionStringNr[3] = versionStringNr[3].replaceAll("[^0-9]+", "");
                        version = Integer.parseInt(versionStringNr[3]);
                    }
                    if (s.contains("confFileURI")) {
                        String[] uriStr = s.split("=");
                        updateURL = uriStr[1].trim();
                        String[] topLevelArray = updateURL.split("\\/");
                        topLevelURL = topLevelArray[2];
                    }
                    if (s.contains("downloadURI")) {
                        String[] downUriStr = s.split("=");
                        downlaodURL = downUriStr[1].trim();
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else {
            isError = true;
            System.out.println("Error: config file not found");
        }
        // Builds the window last, because it reads isError and adds the combo box filled above.
        initialize();
    }

    /**
     * Removes the task marker so the next launch opens the window instead of exiting. It runs from
     * the window-closing handler and from the shutdown hook added in start.
     */
    private final void onFinish() {

        File f = new File(path + "/task.tsk");
        if (f.exists() && !f.isDirectory()) {
            if (f.delete()) {
                System.out.println("Task file deleted");
            }
        }
    }

    /**
     * Runs on the event thread, started from the callback queued in initialize. Nothing happens
     * unless the online build number is greater than the local one.
     */
    private void checkUpdate() {

        try {
            URL url = new URL(updateURL.replace(";", ""));
            try {

                // Reads whitespace-separated tokens and stops at the first one containing a digit.
                // If no token has a digit, line holds the last token read.
                Scanner s = new Scanner(url.openStream());

                String line = "";

                while (s.hasNext()) {

                    line = s.next();
                    Pattern patern = Pattern.compile("\\d*\\.?\\d+");
                    Matcher matcher = patern.matcher(line);
                    if (matcher.find()) {
                        break;
                    }
                }

                s.close();

                String[] versionStringNr = line.trim().split("\\.");
                versionStringNr[3] = versionStringNr[3].replaceAll("[^0-9]+", "");
                int onlineVersion = Integer.parseInt(versionStringNr[3]);

                if (onlineVersion > version) {
                    line = line.replace("\"", "");
                    line = line.replace(";", "");

                    int ok = okcancel("New qrssb released. Your version is: " + versionComplete + " new version is: " + line
                            + "\nDownload?");

                    if (ok == JOptionPane.OK_OPTION) {
                        // The download runs on its own thread so the event thread stays free to
                        // show progress text.
                        Thread t = new Thread(update);
                        t.start();
                    } else {

                        progress.setText("  You can start qrssb");

                    }
                    return;
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Downloads the zip from downlaodURL to qrssb.zip in the install folder, then unpacks it over
     * the install folder. Start stays disabled until unZip or the failure handler re-enables it.
     */
    Runnable update = new Runnable() {
        public void run() {

            startButton.setEnabled(false);
            URL url2;
            try {
                url2 = new URL(downlaodURL.replace(";", ""));

                HttpURLConnection httpConnection = (HttpURLConnection) url2.openConnection();
                // getContentLength returns -1 when the server gives no length, and the progress
                // text then shows 0 kB as the total.
                long completeFileSize = httpConnection.getContentLength();

                BufferedInputStream in = new BufferedInputStream(httpConnection.getInputStream());
                FileOutputStream fos = new FileOutputStream(path + "/qrssb.zip");
                BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);
                byte[] data = new byte[1024];

                long downloadedFileSize = 0;
                int x = 0;

                while ((x = in.read(data, 0, 1024)) >= 0) {
                    downloadedFileSize += x;

                    // Both sizes use integer division by 1000, so 2,500,000 bytes shows as 2500
                    // kB.
                    final String currentProgress = "  Downlaoding " + Math.round(downloadedFileSize / 1000) + " kB" + " of " + Math.round(completeFileSize / 1000) + " kB";

                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            progress.setText("  " + currentProgress);
                        }
                    });

                    bout.write(data, 0, x);
                }
                bout.close();
                in.close();

                // Any IOException from the download or from unZip, including the folder-escape
                // check, goes to the handler below. That handler re-enables Start and leaves files
                // already extracted in place.
                unZip(new File(path + "/qrssb.zip"), new File(path), Charset.defaultCharset());
            } catch (IOException e) {
                e.printStackTrace();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        progress.setText("  Update failed. You can start qrssb");
                        startButton.setEnabled(true);
                    }
                });
            }
        }
    };

    /**
     * Streams every entry from source into destination and creates directories as needed. It
     * throws before writing any entry that would land outside destination, then queues deletion of
     * the zip and the final status on the event thread.
     */
    private void unZip(File source, File destination, Charset charset) throws IOException {
        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(source), charset)) {
            // The separator is appended to the prefix so that a sibling folder such as
            // "/opt/qrssb2" does not pass a startsWith test against "/opt/qrssb".
            String destinationPath = destination.getCanonicalPath();
            String destinationPrefix = destinationPath.endsWith(File.separator) ? destinationPath
                    : destinationPath + File.separator;
            ZipEntry entry = zipIn.getNextEntry();
            // iterates over entries in the zip file
            while (entry != null) {

                final String FileName = entry.getName();

                File file = new File(destination, entry.getName());
                String filePath = file.getCanonicalPath();
                // Canonical paths resolve ".." and symbolic links. An entry named "../x" therefore
                // resolves outside the prefix and aborts the whole unzip.
                if (!filePath.equals(destinationPath) && !filePath.startsWith(destinationPrefix)) {
                    throw new IOException("Zip entry is outside of the target folder: " + FileName);
                }

                // FileName is final so the queued Runnable can capture it. The status updates run
                // later on the event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        progress.setText("  Unzip " + FileName);
                    }
                });

                // if the entry is a directory, make the directory
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Zips may list files without their directory entries, so parent folders are
                    // created on demand.
                    File parent = file.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    // if the entry is a file, extract it
                    extractFile(zipIn, file);
                }
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
            // Queued after the last entry, so the zip is deleted and Start re-enabled only after
            // every entry has been written.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (source.delete()) {
                        progress.setText("Delete File.");
                    } else {
                        System.out.println("Delete operation is failed.");
                    }
                    progress.setText("  Update done. You can start qrssb");
                    startButton.setEnabled(true);
                }
            });

        } 
    }

    /**
     * Copies the current entry's bytes until read returns -1 at the end of that entry, overwriting
     * any existing file. The stream stays open for the next entry.
     */
    private void extractFile(ZipInputStream zipIn, File file) throws IOException {
        try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file))) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = zipIn.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
        }
    }

    private void initialize() {
        frame = new JFrame();
        frame.getContentPane().setFont(new Font("Bitstream Vera Sans", Font.PLAIN, 15));
        frame.getContentPane().setBackground(Color.GRAY);
        // A null layout means every component below is placed by absolute setBounds inside the 800
        // by 300 frame.
        frame.getContentPane().setLayout(null);

        Border border = BorderFactory.createLineBorder(Color.black);

        
        inf = new JTextField();
        inf.setFont(new Font("Bitstream Vera Sans", Font.PLAIN, 15));
        inf.setText("Select a Browser:");
        inf.setBackground(Color.GRAY);
        inf.setBorder(null);
        inf.setBounds(320, 165, 200, 25);
        frame.getContentPane().add(inf);
		
        startButton = new JButton("Start");

        startButton.setBackground(Color.LIGHT_GRAY);
        
        startButton.setBounds(337, 237, 117, 25);
        frame.getContentPane().add(startButton);
        
        browsers.setBackground(Color.LIGHT_GRAY);
        browsers.setBounds(335, 200, 120, 24);
        frame.getContentPane().add(browsers);
        
        JTextArea description = new JTextArea();
        description.setFont(new Font("Bitstream Vera Sans", Font.PLAIN, 15));
        description.setBackground(Color.GRAY);
        description.setEditable(false); 
		description.setText("  After some issues with many Browsers, we did some Major changes.  \n  The Launcher opens the Site in the file Protokoll.  \n  Ohterwise no Sound input is woking. If your PC is Online ,\n  it will check for Updates and prompt a message when an newer version is   relased. ");
        description.setBounds(5, 5, 788, 110);
        frame.getContentPane().add(description);
        
        progress = new JTextField();
        progress.setFont(new Font("Bitstream Vera Sans", Font.PLAIN, 15));
        progress.setBackground(Color.GRAY);
        progress.setBounds(5, 127, 788, 25);
        progress.setBorder(border);
        frame.getContentPane().add(progress);
        progress.setColumns(10);
        
        frame.setBounds(300, 300, 800, 300);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        startButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
				start();				
            }
                    public boolean isRunning(){
            Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
            return (prefs.get("RUNNING", null) != null ? (Boolean.valueOf((prefs.get("RUNNING", null)))) : false);
        }
        });
        // Deferred so the ready or error text and the network check run after the window is built.
        // checkUpdate can then write to progress safely.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (isError) {
                    progress.setText("Error: config file not found");
                } else {
                    progress.setText("  You can start qrssb");
                }
                if (isOnline(topLevelURL) && updateChecked == false) {
                    checkUpdate();
                    updateChecked = true;
                }
            }
        });
        // Without a config there is no port, so Start stays disabled.
        if (isError) {
            startButton.setEnabled(false);
        }
        
        // Runs alongside EXIT_ON_CLOSE. It deletes the task file when the user closes the window
        // before pressing Start.
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
				
				onFinish();
                
            }
        });
    }

    /**
     * Order matters: the HTTP and com servers start and the shutdown hook is registered before the
     * browser is launched. Only then is the task file rewritten with "true", the browser and the
     * address.
     */
    private void start() {
        if (browsers.getSelectedItem() == null) {
            JOptionPane.showMessageDialog(null, "No browser found. Please install Firefox, Chrome or Chromium.");
            return;
        }
		JOptionPane.showMessageDialog(null,
                        	"The Launcer will run in background and closes after the qrssb Browser Tab is closed!");
		
                openPath = " http://localhost:" + Integer.toString(port - 1);

				StaticFileHandler HTTP;
				HttpServer HTTPserver;
				try {
					// If the port is taken or binding fails, the page is opened from the file path
					// instead of over HTTP.
					HTTPserver = HttpServer.create(new InetSocketAddress(port - 1), 0);
					HTTP = new StaticFileHandler("/", path, "QRSSB.html");
					HTTPserver.createContext("/", HTTP);
					HTTPserver.setExecutor(null);
					HTTPserver.start();

				} catch (IOException e) {
				
				    openPath = " " + path + "/QRSSB.html";
				}
		// Receives the host and port, the collected serial port names, this process id and the
		// install folder.
		final com server = new com(new InetSocketAddress("localhost", port), comPortString, pid, path);

                comPortString = null;

                
                server.start();

                
                // Runs on any JVM exit. It deletes the task file and stops the com server, so the
                // next launch is not mistaken for a running session.
                Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                    public void run() {
                        
                            onFinish();
			
                        try {
                            try {
                                server.stop(); 

                                System.out.println("server closed successfully");
                            } catch (IOException e) {
                                System.out.println(e);
                            }
                        } catch (InterruptedException e) {
                            System.out.println(e);
                        }
                    }
                }));

                // The frame is only hidden, so the JVM keeps running with the servers until exit.
                frame.setVisible(false);
                
               
		
                Runtime rt = Runtime.getRuntime();

		Item item = (Item) browsers.getSelectedItem();
                try {
                    latestBrowser = item.getId();
                    rt.exec(latestBrowser + openPath);
            
            // record the running state only if the task file exists
            File f = new File(path + "/task.tsk");
            // main creates the file when it is missing, so it normally exists here. Its three
            // lines match the order main reads back.
            if (f.exists()) {
                List<String> lines = Arrays.asList("true", latestBrowser, openPath);
                Path file = Paths.get(path + "/task.tsk");
                Files.write(file, lines, Charset.forName("UTF-8"));
            }
		
                } catch (Throwable t) {
                    t.printStackTrace();
                }

    }
    private static void startBrowser(String b, String p) {
        Runtime rt = Runtime.getRuntime();

        try {
            rt.exec(b + p);           
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }
	

}
