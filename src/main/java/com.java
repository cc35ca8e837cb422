/*
 * A WebSocket server that sends a serial port list to a browser client and switches
 * hang-up-on-close for a chosen port with stty. Opening a connection marks the browser as running
 * in task.tsk and cancels any pending kill timer. Closing marks it stopped, sets hupcl again on
 * the last used port, and schedules a kill of PID after the delay. Messages are comma-separated,
 * with the port name in field 0 and the mode in field 2.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.swing.Timer;

import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class com extends WebSocketServer {
	/**
	 * Set only after a message's port passes devicePath, so onClose always builds its /dev path
	 * from a checked name.
	 */
	private String usedComPort = null;
	private final int delay = 1000 * 30;//30 seconds
	private Timer t = null;
	private String comportlist = "";
	private long PID;
	private String Pfad = null;
	// stty names the device with -f on macOS and with -F on Linux (GNU stty)
	private static final String sttyDeviceFlag = QRSSB_Linux_Launcher.isMac() ? "-f" : "-F";

	public com(InetSocketAddress address, String portlist, long PID, String Pfad) {
		super(address);
		this.comportlist = portlist;
		this.PID = PID;
		this.Pfad = Pfad;
	}

	/**
	 * Runs once per close timer and kills PID, unless onOpen stopped the timer within the delay.
	 */
	ActionListener taskPerformer = new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			Runtime rt = Runtime.getRuntime();
			String bash_comm = "kill " + PID;
			try {
				rt.exec(bash_comm);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	};

	private void setBrowserRunning(boolean running) {
		try (BufferedReader br = new BufferedReader(new FileReader(Pfad + "/task.tsk"))) {
			String s = null;
			int i = 0;
			String browser = "";
			String browserpfad = "";
			while ((s = br.readLine()) != null) {
				if (i == 1) {
					browser = s;
				} else if (i == 2) {
					browserpfad = s;
				}
				i++;
			}
			try {
				File f = new File (Pfad + "/task.tsk");
				if(f.exists()){ 
					List<String> lines = null;
					if(running) {
						lines = Arrays.asList("true", browser, browserpfad);
					} else {
						lines = Arrays.asList("false", browser, browserpfad);
					}
					Path file = Paths.get(Pfad + "/task.tsk");
					Files.write(file, lines, Charset.forName("UTF-8"));
				}
			} catch(Throwable t){
				t.printStackTrace();
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onOpen(org.java_websocket.WebSocket conn, ClientHandshake handshake) {
		setBrowserRunning(true);
		if(t != null) {
			t.stop();
			t = null;
		}
		// Each new client receives the whole port list as one message.
		conn.send(comportlist);
	}

	@Override
	public void onClose(org.java_websocket.WebSocket conn, int code, String reason, boolean remote) {
		setBrowserRunning(false);
		String[] bash_comm = null;
		if(usedComPort != null){
			Runtime rt = Runtime.getRuntime();
			bash_comm = new String[] { "stty", sttyDeviceFlag, "/dev/" + usedComPort, "hupcl" };
			try {
				rt.exec(bash_comm);
			}catch(Throwable t){
				t.printStackTrace();
			}
		}
		
		// After a disconnect, the browser process PID is killed once the 30 second delay ends,
		// unless onOpen stops this timer first. A timer still pending from an earlier close is stopped.
		if(t != null) {
			t.stop();
		}
		// The zero delay here is replaced by setInitialDelay, and with repeats off the kill fires
		// just once.
		t = new Timer(0, taskPerformer);
		t.setInitialDelay(delay);
		t.setRepeats(false);
		t.start(); 
	}

	@Override
	public void onMessage(org.java_websocket.WebSocket conn, String message) {
		// A message with fewer than three fields throws here, before any command runs.
		String[] commands = message.split(",");
		String onoroff = commands[2];
		String comport = commands[0];
		String device = devicePath(comport);
		if (device == null) {
			return;
		}
		usedComPort = comport;
		// arguments passed separately so the port name cannot inject further stty options
		String[] bash_comm = null;
		// "on" clears hupcl so the line is not hung up on close; any other value sets it.
		if(onoroff.equals("on")){
			bash_comm = new String[] { "stty", sttyDeviceFlag, device, "-hupcl" };
		} else{
			bash_comm = new String[] { "stty", sttyDeviceFlag, device, "hupcl" };
		}
		Runtime rt = Runtime.getRuntime();
		try {
			rt.exec(bash_comm);
		}catch(Throwable t){
			t.printStackTrace();
		}
	}

	/**
	 * Returns null for names that leave /dev: "ttyUSB0" gives /dev/ttyUSB0, while "../etc"
	 * normalizes to /etc and "." to /dev itself, and both are rejected.
	 */
	private static String devicePath(String port) {
		try {
			Path base = Paths.get("/dev");
			Path dev = base.resolve(port).normalize();
			if (!dev.startsWith(base) || dev.equals(base)) {
				return null;
			}
			return dev.toString();
		} catch (java.nio.file.InvalidPathException e) {
			return null;
		}
	}

	@Override
	public void onError(org.java_websocket.WebSocket conn, Exception ex) {
		System.err.println("an error occured on connection " + (conn != null ? conn.getRemoteSocketAddress() : null) + ":" + ex);
	}

	@Override
	public void onStart() {
		System.out.println("server started successfully");
	}
}
