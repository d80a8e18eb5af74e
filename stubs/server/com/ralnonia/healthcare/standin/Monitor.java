// Stand-in for the sleep monitor: the web server of its WiFi module at HttpRestClient.DEVICE_IP (HTTP Basic login
// on /, and its command page do_cmd_cn.html, which keeps every field posted to it) and the live readings it reports
// per MAC (heart rate, breathing rate, movement, in bed, stage), which the server stand-in's real-time socket hands out.
package com.ralnonia.healthcare.standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Monitor {
	/** HttpRestClient.BASE_WIFI_URL: every setup step is posted here (its Referer names the setup page) */
	static final String COMMANDS = "do_cmd_cn.html";
	/** name:password of the module's web login */
	final String login = System.getProperty("healthcare.device.login", "admin:admin");
	/** page (COMMANDS, "" for /) → every form field posted to it */
	final Map<String, Map<String, String>> posted = new ConcurrentHashMap<String, Map<String, String>>();
	/** MAC → {hr, rr, move, inbed, stage} */
	final Map<String, int[]> readings = new ConcurrentHashMap<String, int[]>();
	final ExecutorService pool = Server.pool();
	ServerSocket socket;

	/** readings.json: {"MAC": {"hr":62, "rr":16, "move":0, "inbed":1, "stage":0}} */
	Monitor(JsonObject seed) {
		for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
			JsonObject r = e.getValue().getAsJsonObject();
			setReadings(e.getKey(), r.get("hr").getAsInt(), r.get("rr").getAsInt(), r.has("move") ? r.get("move").getAsInt() : 0,
					r.has("inbed") ? r.get("inbed").getAsInt() : 1, r.has("stage") ? r.get("stage").getAsInt() : 0);
		}
	}

	void start(InetSocketAddress address) throws IOException {
		socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(address);
		pool.execute(() -> {
			try {
				while (true) {
					Socket s = socket.accept();
					pool.execute(() -> serve(s));
				}
			} catch (IOException closed) {
			}
		});
	}

	void stop() {
		try {
			socket.close();
		} catch (IOException e) {
		}
		pool.shutdownNow();
		Server.awaitStop(pool);
	}

	void setReadings(String mac, int hr, int rr, int move, int inBed, int stage) {
		readings.put(mac.toUpperCase(), new int[] { hr, rr, move, inBed, stage });
	}

	int[] readings(String mac) {
		return readings.get(mac.toUpperCase());
	}

	/** One request per connection: 401 without the module's login, else the page's fields are kept. */
	void serve(Socket s) {
		try (Socket c = s) {
			c.setSoTimeout(10000);
			InputStream in = c.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			for (int b, last = 0; (last = last << 8 | (b = in.read())) != 0x0D0A0D0A; head.write(b))
				if (b < 0)
					return;
			String[] lines = head.toString(UTF_8).split("\r\n"), request = lines[0].split(" ");
			Map<String, String> h = new HashMap<String, String>(), p = new LinkedHashMap<String, String>();
			for (String line : lines)
				if (line.indexOf(':') > 0)
					h.put(line.substring(0, line.indexOf(':')).trim().toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
			String page = (request.length > 1 ? request[1] : "").replaceFirst("^\\w+://[^/]*", "").replaceAll("^/|\\?.*", "");
			Server.form(new String(in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0"))), UTF_8), p);
			int status = 200;
			String user = null;
			try {
				if (h.getOrDefault("authorization", "").startsWith("Basic "))
					user = new String(Base64.getDecoder().decode(h.get("authorization").substring(6).trim()), UTF_8);
			} catch (IllegalArgumentException e) {
			}
			boolean post = request[0].equals("POST");
			if (page.equals("readings") && post) // set by a run, not part of the module
				setReadings(p.get("mac"), Integer.parseInt(p.get("hr")), Integer.parseInt(p.get("rr")), Integer.parseInt(p.getOrDefault("move", "0")),
						Integer.parseInt(p.getOrDefault("inbed", "1")), Integer.parseInt(p.getOrDefault("stage", "0")));
			else if (!login.equals(user))
				status = 401;
			else if (!page.isEmpty() && !page.equals(COMMANDS))
				status = 404;
			else if (post && !p.isEmpty())
				posted.computeIfAbsent(page, k -> new ConcurrentHashMap<String, String>()).putAll(p);
			byte[] body = (status == 200 ? "ok" : String.valueOf(status)).getBytes(UTF_8);
			OutputStream out = c.getOutputStream();
			out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : status == 401 ? " Unauthorized" : " Not Found")
					+ (status == 401 ? "\r\nWWW-Authenticate: Basic realm=\"device\"" : "") + "\r\nContent-Type: text/html; charset=utf-8"
					+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
			out.write(body);
			out.flush();
		} catch (IOException | RuntimeException e) {
		}
	}
}
