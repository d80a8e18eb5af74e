// Starts the stand-ins for the app's server and real-time socket (Server) and for the sleep monitor (Monitor) on
// the addresses the app is pointed at: healthcare.server (host:port), healthcare.socket.port, healthcare.device
// (host:port), with the data folder healthcare.data. main() for a run by hand; start/stop and getters for tests.
package com.ralnonia.healthcare.standin;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StandIns {
	static Server server;
	static Monitor monitor;

	public static void main(String[] args) throws Exception {
		start(new File(System.getProperty("healthcare.data", "stubs/server/data")));
		System.out.println("[stand-ins] server http://" + server.http.getAddress().getHostString() + ":" + server.http.getAddress().getPort()
				+ ", socket " + server.socket.getLocalPort() + ", monitor http://" + monitor.socket.getInetAddress().getHostAddress() + ":"
				+ monitor.socket.getLocalPort() + ", data " + server.dir.getAbsolutePath());
		Thread.currentThread().join();
	}

	/** Starts (or restarts) all three with the data folder dataDir. */
	public static synchronized void start(File dataDir) throws IOException {
		stop();
		InetSocketAddress web = address(System.getProperty("healthcare.server", "127.0.0.1:18080"));
		boolean started = false;
		try {
			monitor = new Monitor(Server.read(dataDir, "readings.json"));
			monitor.start(address(System.getProperty("healthcare.device", "127.0.0.1:18081")));
			server = new Server(dataDir, monitor);
			server.start(web, new InetSocketAddress(web.getAddress(), Integer.getInteger("healthcare.socket.port", 18082)));
			started = true;
		} finally {
			if (!started)
				stop();
		}
	}

	/** Stops all three and frees their ports. */
	public static synchronized void stop() {
		if (server != null && server.http != null)
			server.stop();
		if (monitor != null && monitor.socket != null)
			monitor.stop();
		server = null;
		monitor = null;
	}

	static InetSocketAddress address(String hostPort) {
		int colon = hostPort.lastIndexOf(':');
		return colon < 0 ? new InetSocketAddress(hostPort, 80)
				: new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
	}

	/** The last code randcode.php "sent by SMS" to account, or null. */
	public static String smsCode(String account) {
		synchronized (server) {
			return server.lastCode.get(account);
		}
	}

	/** Every feedback.php request so far, as its form fields. */
	public static List<Map<String, String>> feedback() {
		synchronized (server) {
			return new ArrayList<Map<String, String>>(server.feedback);
		}
	}

	/** account's family members as the server holds them, each with account's remark for it. */
	public static Map<String, String> family(String account) {
		synchronized (server) {
			Map<String, String> members = new HashMap<String, String>();
			for (Map.Entry<String, String[]> e : server.family.getOrDefault(account, new HashMap<String, String[]>()).entrySet())
				members.put(e.getKey(), e.getValue()[1]);
			return members;
		}
	}

	/** The accounts whose requests to join account's family still wait for an answer. */
	public static Set<String> requests(String account) {
		synchronized (server) {
			return new HashSet<String>(server.requests.getOrDefault(account, new HashMap<String, String[]>()).keySet());
		}
	}

	/** The form fields posted to a monitor page, "do_cmd_cn.html" ("" for /). */
	public static Map<String, String> devicePosted(String page) {
		return new HashMap<String, String>(monitor.posted.getOrDefault(page, new HashMap<String, String>()));
	}

	/** The monitor's live readings for mac: in bed 0 = left the bed, move 1 = moving, stage 0..2 ok, 5 no signal. */
	public static void setReadings(String mac, int hr, int rr, int move, int inBed, int stage) {
		monitor.setReadings(mac, hr, rr, move, inBed, stage);
	}
}
