// Stand-in for the app's server (HttpRestClient.BASE_IP): the controller/hc/*.php endpoints, uploaded avatars and
// history files served by GET, and the real-time socket on HttpRestClient.SOCKET_PORT. Accounts, codes, bindings,
// family and coupon state live in memory, seeded from the data folder; reports, history files, news and version
// are read from it on each request. Format of the data folder: README.md, "Stand-ins".
package com.ralnonia.healthcare.standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Server {
	/** login.php info keys (StartAty.login reads them all) */
	static final String[] INFO = { "uid", "cid", "nickname", "truename", "sex", "birthday", "customer_type", "mobile",
			"account", "tel", "email", "address", "avatar", "age", "height", "weight", "hr_max", "hr_min", "rr_max", "rr_min" };
	/** what the modify.php callers send */
	static final String[] EDITABLE = { "nickname", "sex", "birthday", "age", "height", "weight" };
	static final String DEFAULT_DEVICE_TYPE = "0";

	final File dir;
	final Monitor monitor;
	final Map<String, JsonObject> accounts = new LinkedHashMap<String, JsonObject>();
	final Map<String, String> codes = new HashMap<String, String>(); // action + " " + account → code
	final Map<String, String> lastCode = new HashMap<String, String>();
	final Map<String, Map<String, String[]>> family = new HashMap<String, Map<String, String[]>>(); // me → member → {relation, comment}
	final Map<String, Map<String, String[]>> requests = new HashMap<String, Map<String, String[]>>(); // to → from → {relation, comment}
	final Map<String, List<String[]>> notices = new HashMap<String, List<String[]>>(); // account → {fromAccount, status}
	final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
	final JsonObject coupons;
	final SecureRandom random = new SecureRandom();
	final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());
	HttpServer http;
	ServerSocket socket;
	ExecutorService pool;

	Server(File dir, Monitor monitor) throws IOException {
		this.dir = dir;
		this.monitor = monitor;
		for (Map.Entry<String, JsonElement> e : read(dir, "accounts.json").entrySet())
			accounts.put(e.getKey(), profile(e.getKey(), e.getValue().getAsJsonObject()));
		coupons = read(dir, "coupons.json");
	}

	void start(InetSocketAddress web, InetSocketAddress realtime) throws IOException {
		pool = pool();
		http = HttpServer.create(web, 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
		socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(realtime);
		pool.execute(() -> {
			try {
				while (true) {
					Socket s = socket.accept();
					clients.add(s);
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
		synchronized (clients) {
			for (Socket s : clients)
				try {
					s.close();
				} catch (IOException e) {
				}
		}
		http.stop(0);
		pool.shutdownNow();
		awaitStop(pool);
	}

	/** A closed listening socket frees its port only once the thread in accept() has left it: wait for that. */
	static void awaitStop(ExecutorService pool) {
		try {
			pool.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ============================ HTTP ============================

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Matcher m = Pattern.compile("/controller/hc/(\\w+)\\.php").matcher(path);
			if (!m.matches()) {
				File f = new File(dir, path);
				boolean ok = path.matches("/(upload|history|static)/[^?]*") && !path.contains("..") && f.isFile();
				send(ex, ok ? 200 : 404, ok ? Files.readAllBytes(f.toPath()) : new byte[0], "application/octet-stream");
				return;
			}
			Map<String, String> q = new LinkedHashMap<String, String>(), p = new LinkedHashMap<String, String>();
			form(ex.getRequestURI().getRawQuery(), q);
			p.putAll(q);
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (type.startsWith("multipart/form-data"))
				multipart(body, type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), p, files);
			else
				form(new String(body, UTF_8), p);
			JsonObject answer;
			synchronized (this) {
				answer = php(m.group(1), q.get("action"), p, files, "http://" + ex.getRequestHeaders().getFirst("Host") + "/");
			}
			send(ex, 200, answer.toString().getBytes(UTF_8), "application/json; charset=utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, new byte[0], "text/plain");
		}
	}

	JsonObject php(String name, String action, Map<String, String> p, Map<String, byte[]> files, String base) throws IOException {
		String acc = p.get("account"), pwd = p.get("password");
		JsonObject u = acc == null ? null : accounts.get(acc);
		boolean pwdOk = u != null && u.get("password").getAsString().equals(String.valueOf(pwd));
		switch (name) {
		case "randcode": {
			boolean register = "register".equals(action);
			if (register ? u != null : u == null)
				return res(register ? 202 : 213);
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(action + " " + acc, code);
			lastCode.put(acc, code);
			File f = new File(dir, "sms/" + acc + ".txt");
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), (code + "\n").getBytes(UTF_8));
			System.out.println("[server stand-in] SMS to " + acc + ": " + code);
			return res(200);
		}
		case "checkcode":
			return res(codeOk(action, acc, p) ? 200 : 210);
		case "register":
			if (u != null)
				return res(202);
			if (!codeOk("register", acc, p))
				return res(210);
			codes.remove("register " + acc);
			JsonObject n = new JsonObject();
			n.addProperty("password", pwd);
			accounts.put(acc, profile(acc, n));
			return loginAnswer(acc);
		case "login":
			if (u == null)
				return res(213);
			if (!pwdOk)
				return res(209);
			if (p.containsKey("ClientID"))
				u.addProperty("cid", p.get("ClientID"));
			return loginAnswer(acc);
		case "mobilecheck": // reset codes go to known accounts only
			if (!codeOk("reset", acc, p))
				return res(210);
			codes.remove("reset " + acc);
			u.addProperty("password", pwd);
			return res(200);
		case "changepassword":
			if (!pwdOk)
				return res(209);
			if (pwd.equalsIgnoreCase(p.get("newpassword")))
				return res(208);
			u.addProperty("password", p.get("newpassword"));
			return res(200);
		case "modify":
			if (!pwdOk)
				return res(209);
			for (String k : EDITABLE)
				if (p.containsKey(k))
					u.addProperty(k, p.get(k));
			if (p.containsKey("ClientID"))
				u.addProperty("cid", p.get("ClientID"));
			return res(200);
		case "avatar": {
			if (!pwdOk)
				return res(209);
			if (!files.containsKey("uploadfile"))
				return res(206);
			String path = "upload/avatar/" + acc + "_" + System.currentTimeMillis();
			File f = new File(dir, path + ".jpg");
			for (int i = 1; f.exists(); i++)
				f = new File(dir, path + "_" + i + ".jpg");
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), files.get("uploadfile"));
			String url = dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
			u.addProperty("avatar", url);
			return res(200, "imageurl", url);
		}
		case "adddevice": {
			String mac = String.valueOf(p.get("device_mac")).toUpperCase();
			String owner = ownerOf(mac);
			if (owner != null && !owner.equals(acc))
				return res(271);
			if (u == null)
				return res(213);
			if (!u.get("device_mac").getAsString().isEmpty())
				return res(270);
			u.addProperty("device_mac", mac);
			return res(200, "device_type", deviceType(mac));
		}
		case "deldevice":
			if (u == null)
				return res(213);
			if (u.get("device_mac").getAsString().isEmpty() || !u.get("device_mac").getAsString().equalsIgnoreCase(p.get("device")))
				return res(201);
			u.addProperty("device_mac", "");
			return res(200);
		case "report": {
			JsonArray list = new JsonArray();
			for (JsonObject r : reports(acc, day(p.get("starttime")), day(p.get("endtime"))).values()) {
				JsonElement text = r.get("text");
				list.add(obj("account", acc, "starttime", r.get("starttime"), "endtime", r.get("endtime"), "text",
						text.isJsonPrimitive() ? text.getAsString() : text.toString()));
			}
			return res(200, "report", list);
		}
		case "history":
			return res(200, "history", history(acc, day(p.get("starttime")), day(p.get("endtime"))));
		case "family":
			return family(action, p.get("fromAccount"), p.get("toAccount"), p);
		case "news": {
			JsonElement day = read(dir, "news.json").get(day(p.get("datetime")).toString());
			if (day == null || day.getAsJsonArray().size() == 0)
				return res(261);
			JsonArray list = day.deepCopy().getAsJsonArray();
			for (JsonElement e : list)
				absolute(e.getAsJsonObject(), "imageurl", base);
			return res(200, "newscontent", obj("count", list.size(), "list", list));
		}
		case "coupon_back_detail":
		case "coupon_back_account": {
			String mac = p.get("device_id");
			JsonObject c = mac == null ? null : coupons.getAsJsonObject(mac.toUpperCase());
			if (c == null)
				return res(201);
			if (name.equals("coupon_back_detail")) {
				if (u == null || !mac.equalsIgnoreCase(u.get("device_mac").getAsString()))
					return res(212);
				JsonObject value = c.deepCopy();
				value.addProperty("count", String.valueOf(c.getAsJsonArray("record").size()));
				return res(200, "value", value);
			}
			for (JsonElement r : c.getAsJsonArray("record"))
				if (r.getAsJsonObject().get("state").getAsInt() == 0)
					r.getAsJsonObject().addProperty("state", "1");
			return res(200);
		}
		case "version": {
			JsonObject v = read(dir, "version.json");
			if (v.size() == 0)
				return res(201);
			absolute(v, "url", base);
			v.addProperty("resultcode", 200);
			return v;
		}
		case "feedback":
			feedback.add(p);
			Files.write(new File(dir, "feedback.txt").toPath(), (obj(p).toString() + "\n").getBytes(UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			return res(200);
		default:
			return res(206);
		}
	}

	boolean codeOk(String action, String acc, Map<String, String> p) {
		String code = codes.get(action + " " + acc);
		return code != null && code.equals(p.get("verifycode"));
	}

	JsonObject profile(String acc, JsonObject u) {
		Object[] defaults = { "uid", accounts.size() + 1, "mobile", acc, "account", acc, "hr_max", 100, "hr_min", 50,
				"rr_max", 24, "rr_min", 12, "device_mac", "" };
		for (String k : INFO)
			if (!u.has(k))
				u.addProperty(k, "");
		for (int i = 0; i < defaults.length; i += 2)
			if (!u.has((String) defaults[i]) || u.get((String) defaults[i]).getAsString().isEmpty())
				u.addProperty((String) defaults[i], String.valueOf(defaults[i + 1]));
		return u;
	}

	JsonObject loginAnswer(String acc) throws IOException {
		JsonObject u = accounts.get(acc), info = new JsonObject();
		for (String k : INFO)
			info.add(k, u.get(k));
		String mac = u.get("device_mac").getAsString();
		JsonArray list = new JsonArray();
		if (!mac.isEmpty())
			list.add(obj("device_mac", mac, "device_type", deviceType(mac)));
		return res(200, "info", info, "device_count", String.valueOf(list.size()), "device_list", list);
	}

	String ownerOf(String mac) {
		for (Map.Entry<String, JsonObject> e : accounts.entrySet())
			if (!mac.isEmpty() && e.getValue().get("device_mac").getAsString().equalsIgnoreCase(mac))
				return e.getKey();
		return null;
	}

	String deviceType(String mac) throws IOException {
		JsonElement t = read(dir, "devices.json").get(mac.toUpperCase());
		return t == null ? DEFAULT_DEVICE_TYPE : t.getAsString();
	}

	/** reports/<account>.json whose endtime day is in [from, to], the latest one per day */
	TreeMap<LocalDate, JsonObject> reports(String acc, LocalDate from, LocalDate to) throws IOException {
		TreeMap<LocalDate, JsonObject> days = new TreeMap<LocalDate, JsonObject>();
		File f = new File(dir, "reports/" + acc + ".json");
		if (acc == null || !f.isFile())
			return days;
		for (JsonElement e : JsonParser.parseString(Files.readString(f.toPath(), UTF_8)).getAsJsonArray()) {
			String end = e.getAsJsonObject().get("endtime").getAsString();
			LocalDate d = day(end);
			if ((from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to))
					&& (!days.containsKey(d) || days.get(d).get("endtime").getAsString().compareTo(end) < 0))
				days.put(d, e.getAsJsonObject());
		}
		return days;
	}

	/** history/<account>/* files (8-byte records) whose last record's day is in [from, to] */
	JsonArray history(String acc, LocalDate from, LocalDate to) throws IOException {
		JsonArray list = new JsonArray();
		File[] files = acc == null ? null : new File(dir, "history/" + acc).listFiles();
		if (files == null)
			return list;
		Arrays.sort(files);
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (File f : files) {
			byte[] b = Files.readAllBytes(f.toPath());
			if (b.length < 8)
				continue;
			long start = le32(b, 0), end = le32(b, b.length / 8 * 8 - 8);
			LocalDate d = java.time.Instant.ofEpochSecond(end).atZone(ZoneId.systemDefault()).toLocalDate();
			if ((from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to)))
				list.add(obj("file_url", "/history/" + acc + "/" + f.getName(), "file_size", String.valueOf(b.length),
						"starttime", fmt.format(start * 1000), "endtime", fmt.format(end * 1000)));
		}
		return list;
	}

	static long le32(byte[] b, int i) {
		return (b[i] & 0xffL) | (b[i + 1] & 0xffL) << 8 | (b[i + 2] & 0xffL) << 16 | (b[i + 3] & 0xffL) << 24;
	}

	/** yyyy-MM-dd, yyyyMMdd, yy-MM-dd, or a datetime starting with one of them */
	static LocalDate day(String s) {
		if (s == null || s.trim().isEmpty())
			return null;
		s = s.trim().split("[ T]")[0];
		if (s.matches("\\d{8}"))
			s = s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6);
		else if (s.matches("\\d{2}-\\d{2}-\\d{2}"))
			s = "20" + s;
		return LocalDate.parse(s);
	}

	JsonObject family(String action, String me, String other, Map<String, String> p) throws IOException {
		if (me == null || !accounts.containsKey(me))
			return res(213);
		if ("all".equals(action)) {
			JsonArray list = new JsonArray(), notify = new JsonArray();
			for (Map.Entry<String, String[]> e : family.getOrDefault(me, Collections.emptyMap()).entrySet()) {
				JsonObject m = accounts.get(e.getKey());
				if (m == null)
					continue;
				TreeMap<LocalDate, JsonObject> r = reports(e.getKey(), null, null);
				String grade = "0";
				if (!r.isEmpty()) {
					JsonElement t = r.lastEntry().getValue().get("text");
					grade = (t.isJsonPrimitive() ? JsonParser.parseString(t.getAsString()) : t).getAsJsonObject()
							.getAsJsonObject("grade").get("sleep").getAsString();
				}
				JsonObject f = obj("toAccount", e.getKey(), "relation", e.getValue()[0], "comment", e.getValue()[1],
						"status", "1", "sleep_grade", grade);
				for (String k : new String[] { "nickname", "device_mac", "hr_max", "hr_min", "rr_max", "rr_min", "age", "sex", "avatar" })
					f.add(k, m.get(k));
				list.add(f);
			}
			for (String from : requests.getOrDefault(me, Collections.emptyMap()).keySet())
				notify.add(obj("fromAccount", from, "status", "0"));
			List<String[]> once = notices.remove(me);
			if (once != null)
				for (String[] n : once)
					notify.add(obj("fromAccount", n[0], "status", n[1]));
			return res(200, "familylist", obj("family", list, "notify", notify));
		}
		if (other == null || !accounts.containsKey(other))
			return res(213);
		String[] link = family.getOrDefault(me, Collections.emptyMap()).get(other);
		switch (String.valueOf(action)) {
		case "add":
			if (link != null || requests.getOrDefault(other, Collections.emptyMap()).containsKey(me))
				return res(216);
			requests.computeIfAbsent(other, k -> new LinkedHashMap<String, String[]>()).put(me,
					new String[] { p.getOrDefault("relation", "0"), p.getOrDefault("comment", "") });
			return res(200);
		case "accept":
		case "reject": {
			String[] req = requests.getOrDefault(me, new HashMap<String, String[]>()).remove(other);
			if (req == null)
				return res(201);
			boolean accept = action.equals("accept");
			if (accept) {
				family.computeIfAbsent(other, k -> new LinkedHashMap<String, String[]>()).put(me, new String[] { req[0], req[1] });
				family.computeIfAbsent(me, k -> new LinkedHashMap<String, String[]>()).put(other, new String[] { "0", "" });
			}
			notices.computeIfAbsent(other, k -> new ArrayList<String[]>()).add(new String[] { me, accept ? "1" : "2" });
			return res(200);
		}
		case "modify":
			if (link == null)
				return res(201);
			link[0] = p.getOrDefault("relation", link[0]);
			link[1] = p.getOrDefault("comment", link[1]);
			return res(200);
		case "del":
			if (link == null)
				return res(201);
			family.get(me).remove(other);
			family.getOrDefault(other, new HashMap<String, String[]>()).remove(me);
			return res(200);
		default:
			return res(206);
		}
	}

	// ============================ real-time socket ============================

	/** FA D1 len [B1 n account][B2 01 00][C1 n mac] → FA D8 len [C3 01 hr][C4 01 rr][C7 01 move][C9 01 inbed][CB 01 stage] */
	void serve(Socket s) {
		try (Socket c = s) {
			InputStream in = c.getInputStream();
			OutputStream out = c.getOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				if (b != 0xFA)
					continue;
				int type = in.read(), len = in.read();
				byte[] body = in.readNBytes(Math.max(len, 0));
				if (type != 0xD1 || body.length < len)
					continue;
				String acc = null, mac = null;
				for (int i = 0; i + 1 < body.length; i += 2 + (body[i + 1] & 0xff)) {
					String v = new String(body, i + 2, Math.min(body[i + 1] & 0xff, body.length - i - 2), UTF_8);
					if ((body[i] & 0xff) == 0xB1)
						acc = v;
					else if ((body[i] & 0xff) == 0xC1)
						mac = v;
				}
				out.write(realtime(acc, mac));
				out.flush();
			}
		} catch (IOException closed) {
		} finally {
			clients.remove(s);
		}
	}

	byte[] realtime(String acc, String mac) {
		String owner;
		synchronized (this) {
			owner = mac == null ? null : ownerOf(mac);
		}
		int[] r = owner == null || !owner.equals(acc) ? null : monitor.readings(mac);
		byte[] tlv;
		if (r == null) // 3 unbound, 4 bound to someone else, 6 the monitor sends nothing
			tlv = new byte[] { (byte) 0xCB, 1, (byte) (owner == null ? 3 : owner.equals(acc) ? 6 : 4) };
		else
			tlv = new byte[] { (byte) 0xC3, 1, (byte) r[0], (byte) 0xC4, 1, (byte) r[1], (byte) 0xC7, 1, (byte) r[2],
					(byte) 0xC9, 1, (byte) r[3], (byte) 0xCB, 1, (byte) r[4] };
		byte[] frame = new byte[tlv.length + 3];
		frame[0] = (byte) 0xFA;
		frame[1] = (byte) 0xD8;
		frame[2] = (byte) tlv.length;
		System.arraycopy(tlv, 0, frame, 3, tlv.length);
		return frame;
	}

	// ============================ helpers ============================

	/** daemon threads: a stand-in left running never keeps a test JVM alive */
	static ExecutorService pool() {
		return Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in");
			t.setDaemon(true);
			return t;
		});
	}

	static JsonObject read(File dir, String name) throws IOException {
		File f = new File(dir, name);
		return f.isFile() ? JsonParser.parseString(Files.readString(f.toPath(), UTF_8)).getAsJsonObject() : new JsonObject();
	}

	static void absolute(JsonObject o, String key, String base) {
		if (o.has(key) && !o.get(key).getAsString().matches("(?i)https?://.*"))
			o.addProperty(key, base + o.get(key).getAsString().replaceFirst("^/", ""));
	}

	static JsonObject res(int code, Object... kv) {
		JsonObject o = obj(kv);
		JsonObject r = obj("resultcode", code);
		for (Map.Entry<String, JsonElement> e : o.entrySet())
			r.add(e.getKey(), e.getValue());
		return r;
	}

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2)
			put(o, (String) kv[i], kv[i + 1]);
		return o;
	}

	static JsonObject obj(Map<String, String> m) {
		JsonObject o = new JsonObject();
		for (Map.Entry<String, String> e : m.entrySet())
			o.addProperty(e.getKey(), e.getValue());
		return o;
	}

	static void put(JsonObject o, String k, Object v) {
		if (v instanceof JsonElement)
			o.add(k, (JsonElement) v);
		else if (v instanceof Number)
			o.addProperty(k, (Number) v);
		else
			o.addProperty(k, v == null ? null : v.toString());
	}

	static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			if (!kv.isEmpty())
				p.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), UTF_8), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), UTF_8));
		}
	}

	static void multipart(byte[] b, String boundary, Map<String, String> p, Map<String, byte[]> files) {
		String s = new String(b, ISO_8859_1), d = "--" + boundary; // ISO-8859-1 keeps one char per byte
		for (int i = s.indexOf(d), next; i >= 0 && (next = s.indexOf(d, i + d.length())) >= 0; i = next) {
			int head = s.indexOf("\r\n\r\n", i);
			if (head < 0 || head > next)
				break;
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(s.substring(i, head));
			byte[] value = Arrays.copyOfRange(b, head + 4, next - 2);
			if (!name.find())
				continue;
			if (s.substring(i, head).contains("filename="))
				files.put(name.group(1), value);
			else
				p.put(name.group(1), new String(value, UTF_8));
		}
	}

	static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
