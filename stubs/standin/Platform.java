// Stand-in platform (not part of the app): the sign-in and account service, the device servers,
// the alarm server and the devices' LAN API that the app talks to, in one plain Java program on
// 127.0.0.1. It speaks what the app's code sends and parses (shared/protocol.md) and answers from
// stubs/standin/platform.json (or -Dstandin.data=<file>); what the app changes lasts for the run.
//
// In-process:  Platform p = Platform.start();  ...  p.stop();
//   random free ports; the fixed hosts in the app's code reach p.port through the JVM proxy
//   properties it sets (http.proxyHost / http.proxyPort). The LAN API is on 127.0.0.1:8080.
// On its own:  java -cp <classpath> standin.Platform [platformPort [devicePort [alarmPort]]]
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static standin.Json.obj;

/**
 * Loads the data file once into nested maps and lists, sets the PeriodID counter to the highest ID
 * found there, then starts the servers; every later reply is read from, and every change written
 * into, that same tree. Each HTTP request goes through serve, which hands the path, raw query and
 * body to a handler while holding the Platform's lock, the same lock device() takes, and answers
 * 404 when the handler returns null. The platform handler merges query and form body into one map,
 * the body's fields replacing the query's. Sign-in and the channel, period, password and device
 * calls check name and password anew on each request.
 */
public final class Platform {
	public static final int LAN_PORT = 8080;

	/** The platform's HTTP port (the JVM proxy), the device server's and the alarm server's. */
	public final int port, devicePort, alarmPort;
	/** 8080, or 0 when that port was taken and the LAN API is not served. */
	public final int lanPort;

	final Map<String, Object> data;
	private int periodSeq;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "standin-http");
		t.setDaemon(true);
		return t;
	});
	private final HttpServer http;
	private HttpServer lan;
	private final DeviceServer devices, alarms;

	/** Starts on random free ports and points the JVM proxy at the platform port. */
	public static Platform start() throws IOException {
		Platform p = new Platform(0, 0, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(p.port));
		System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
		return p;
	}

	private Platform(int platformPort, int devicePort, int alarmPort) throws IOException {
		String file = System.getProperty("standin.data", "stubs/standin/platform.json");
		data = map(Json.parse(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
		for (Object d : list(data.get("devices")))
			for (Object c : channels(map(d)))
				for (String kind : new String[] { "open", "alarmPeriods" })
					for (Object pr : list(map(c).get(kind)))
						periodSeq = Math.max(periodSeq, num(map(pr), "PeriodID"));
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(lo, platformPort), 50);
		http.createContext("/", ex -> serve(ex, this::platform));
		http.setExecutor(pool);
		http.start();
		try {
			lan = HttpServer.create(new InetSocketAddress(lo, LAN_PORT), 50);
			lan.createContext("/", ex -> serve(ex, this::lanApi));
			lan.setExecutor(pool);
			lan.start();
		} catch (IOException e) {
			System.err.println("standin: 127.0.0.1:" + LAN_PORT + " is taken, no LAN API: " + e);
			lan = null;
		}
		this.port = http.getAddress().getPort();
		this.lanPort = lan == null ? 0 : LAN_PORT;
		devices = new DeviceServer(this, false, devicePort);
		alarms = new DeviceServer(this, true, alarmPort);
		this.devicePort = devices.port;
		this.alarmPort = alarms.port;
	}

	/** Stops every server and stream and takes the proxy setting back. */
	public void stop() {
		http.stop(0);
		if (lan != null)
			lan.stop(0);
		devices.stop();
		alarms.stop();
		pool.shutdownNow();
		if (String.valueOf(port).equals(System.getProperty("http.proxyPort"))) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	public static void main(String[] args) throws Exception {
		int[] ports = new int[3];
		for (int i = 0; i < args.length && i < 3; i++)
			ports[i] = Integer.parseInt(args[i]);
		Platform p = new Platform(ports[0], ports[1], ports[2]);
		System.out.println("stand-in platform on 127.0.0.1: platform " + p.port + " (run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="
				+ p.port + "), device server " + p.devicePort + ", alarm server " + p.alarmPort + ", LAN API " + p.lanPort);
		for (Object a : list(p.data.get("accounts")))
			System.out.println("account " + str(map(a), "name") + " / " + str(map(a), "password"));
		System.out.println("Ctrl-C stops it.");
		Thread.currentThread().join();
	}

	// ---- data helpers ----

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object o) {
		return (List<Object>) o;
	}

	static String str(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v == null ? null : v.toString();
	}

	static int num(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
	}

	static List<Object> channels(Map<String, Object> dev) {
		return list(dev.get("Channels"));
	}

	synchronized Map<String, Object> device(String idOrQr) {
		for (Object d : list(data.get("devices")))
			if (idOrQr != null && (idOrQr.equals(str(map(d), "ID")) || idOrQr.equals(str(map(d), "QR"))))
				return map(d);
		return null;
	}

	private Map<String, Object> account(Map<String, String> q, String user, String pwd) {
		for (Object a : list(data.get("accounts")))
			if (str(map(a), "name").equals(q.get(user)) && str(map(a), "password").equals(q.get(pwd)))
				return map(a);
		return null;
	}

	private Map<String, Object> accountNamed(String name) {
		for (Object a : list(data.get("accounts")))
			if (str(map(a), "name").equals(name))
				return map(a);
		return null;
	}

	// ---- HTTP plumbing ----

	static Map<String, String> form(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw != null && !raw.isEmpty())
			for (String kv : raw.split("&")) {
				int e = kv.indexOf('=');
				String k = e < 0 ? kv : kv.substring(0, e), v = e < 0 ? "" : kv.substring(e + 1);
				m.put(decode(k), decode(v));
			}
		return m;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		in.transferTo(b);
		return b.toByteArray();
	}

	/** Calls the handler with (path, query, body) and sends its JSON, or 404 when it has none. */
	private void serve(HttpExchange ex, Function<Object[], Object> handler) {
		try {
			String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
			Object answer;
			synchronized (this) {
				answer = handler.apply(new Object[] { ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(), body });
			}
			byte[] out = answer == null ? "Not Found".getBytes() : Json.write(answer).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", answer == null ? "text/plain" : "application/json; charset=utf-8");
			ex.sendResponseHeaders(answer == null ? 404 : 200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Throwable t) {
			// the app installs a JVM-wide handler that ends the process on any uncaught throw
			System.err.println("standin: " + t);
		} finally {
			ex.close();
		}
	}

	// ---- the platform: sign-in and account service ----

	private Object platform(Object[] req) {
		String path = (String) req[0];
		Map<String, String> q = form((String) req[1]);
		q.putAll(form((String) req[2]));
		switch (path) {
		case "/ClientSignin":
			return signin(q);
		case "/ClientSignOut":
			return obj("ResultCode", "200", "Message", "已退出");
		case "/API/Common/CommonCompanyRegister":
			return register(q);
		case "/API/Common/CommonEditChannelName":
			return renameChannel(q);
		case "/API/Common/CommonModifyPassword":
			return password(q, false);
		case "/API/Common/ModifyPassword.ashx":
			return password(q, true);
		case "/API/Common/DeviceCodeDecode": {
			Map<String, Object> d = device(q.get("Code"));
			return d == null ? obj("ResultCode", 404, "Message", "无法识别的二维码")
					: obj("ResultCode", 200, "QRCodeResult", str(d, "ID") + "," + str(d, "Name"));
		}
		case "/API/Common/CommonCompanyDeviceRegister":
			return addDevice(q);
		}
		for (String op : new String[] { "Add", "List", "Remove" })
			for (String kind : new String[] { "Open", "Alarm" })
				if (path.equals("/API/Common/Common" + op + kind + "Period"))
					return period(q, op, kind.equals("Open") ? "open" : "alarmPeriods");
		return null;
	}

	private Object signin(Map<String, String> q) {
		Map<String, Object> a = account(q, "MemberName", "MemberPassword");
		if (a == null)
			return obj("ResultCode", "401", "Message", "用户名或者密码错误");
		List<Object> groups = new ArrayList<>(), devs = new ArrayList<>();
		for (Object g : list(data.get("groups")))
			if (list(a.get("groups")).contains(str(map(g), "ID")))
				groups.add(g);
		for (Object id : list(a.get("devices")))
			devs.add(deviceReply(device((String) id)));
		return obj("ResultCode", "200", "UserType", a.get("type"), "CanRecevieAlarm", a.get("alarms"),
				"DeviceGroups", groups, "Devices", devs);
	}

	/** A device as the sign-in reply lists it, with this run's addresses. */
	private Map<String, Object> deviceReply(Map<String, Object> d) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (String k : new String[] { "DeviceGroupID", "ID", "Name", "BandWidth", "Store" })
			r.put(k, d.get(k));
		r.put("ServerIP", "127.0.0.1");
		r.put("ServerPort", String.valueOf(devicePort));
		for (String k : new String[] { "Code", "ACode", "Px", "Py", "BPx", "BPy", "CanTalk", "DeviceType" })
			r.put(k, d.get(k));
		r.put("ASIP", "127.0.0.1");
		r.put("ASPort", String.valueOf(alarmPort));
		r.put("LanIP", "127.0.0.1");
		for (String k : new String[] { "HasAlarm", "HasWiFi", "ExpirationTime" })
			r.put(k, d.get(k));
		List<Object> chs = new ArrayList<>();
		for (Object c : channels(d)) {
			Map<String, Object> ch = new LinkedHashMap<>();
			for (String k : new String[] { "ID", "ChannelPort", "Name", "HasAudio", "HasPTZ" })
				ch.put(k, map(c).get(k));
			chs.add(ch);
		}
		r.put("Channels", chs);
		return r;
	}

	private Object register(Map<String, String> q) {
		String name = q.get("Username"), pwd = q.get("Password");
		if (name == null || name.isEmpty() || pwd == null || pwd.isEmpty() || q.get("Mobile") == null)
			return obj("ResultCode", "400", "Message", "注册信息不完整");
		if (accountNamed(name) != null)
			return obj("ResultCode", "409", "Message", "用户名已存在");
		if (!pwd.equals(q.get("PasswordConfirm")))
			return obj("ResultCode", "400", "Message", "两次输入的密码不一致");
		list(data.get("accounts")).add(obj("name", name, "password", pwd, "mobile", q.get("Mobile"), "type", 2L,
				"alarms", true, "groups", new ArrayList<>(), "devices", new ArrayList<>()));
		return obj("ResultCode", "200", "Message", "注册成功");
	}

	/** The channel with that ID among the account's devices, with its device: {device, channel}. */
	private Map<String, Object>[] ownChannel(Map<String, Object> a, String deviceId, String channelId) {
		for (Object id : list(a.get("devices"))) {
			Map<String, Object> d = device((String) id);
			if (deviceId == null || deviceId.equals(id))
				for (Object c : channels(d))
					if (str(map(c), "ID").equals(channelId)) {
						@SuppressWarnings("unchecked")
						Map<String, Object>[] r = new Map[] { d, map(c) };
						return r;
					}
		}
		return null;
	}

	private Object renameChannel(Map<String, String> q) {
		Map<String, Object> a = account(q, "Username", "Password");
		if (a == null)
			return obj("ResultCode", "401", "Message", "用户名或密码错误");
		Map<String, Object>[] c = ownChannel(a, null, q.get("ChannelID"));
		String name = q.get("ChannelName");
		if (c == null || name == null || name.isEmpty())
			return obj("ResultCode", "404", "Message", "通道不存在");
		c[1].put("Name", name);
		return obj("ResultCode", "200", "Message", "修改成功");
	}

	/** The first call only checks; the second (ModifyPassword.ashx) also sets the new password. */
	private Object password(Map<String, String> q, boolean apply) {
		Map<String, Object> a = account(q, "VerifyUsername", "VerifyPassword");
		String pwd = q.get("Password");
		if (a == null)
			return obj("ResultCode", "401", "Message", "原密码错误");
		if (pwd == null || pwd.length() < 4 || pwd.length() > 20 || !pwd.equals(q.get("PasswordConfirm")))
			return obj("ResultCode", "400", "Message", "新密码无效");
		if (apply)
			a.put("password", pwd);
		return obj("ResultCode", "200", "Message", "密码修改成功");
	}

	private Object period(Map<String, String> q, String op, String kind) {
		Map<String, Object> a = account(q, "Username", "Password");
		if (a == null)
			return obj("ResultCode", "401", "Message", "用户名或密码错误");
		Map<String, Object>[] c = ownChannel(a, q.get("DeviceID"), q.get("ChannelID"));
		if (c == null)
			return obj("ResultCode", "404", "Message", "通道不存在");
		List<Object> periods = list(c[1].get(kind));
		if (op.equals("List"))
			return obj("ResultCode", "200", "Message", "", "Periods", periods);
		try {
			if (op.equals("Remove")) {
				String id = q.get("PeriodID");
				if (periods.removeIf(p -> str(map(p), "PeriodID").equals(id)))
					return obj("ResultCode", "200", "Message", "删除成功");
				return obj("ResultCode", "404", "Message", "时段不存在");
			}
			int b = Integer.parseInt(q.get("BeginTime")), e = Integer.parseInt(q.get("EndTime"));
			if (b >= 0 && b < e && e <= 1440) {
				periods.add(obj("PeriodID", (long) ++periodSeq, "BeginTime", (long) b, "EndTime", (long) e));
				return obj("ResultCode", "200", "Message", "添加成功", "X", obj("PeriodID", periodSeq));
			}
		} catch (RuntimeException e) {
			// falls through to the answer for a bad request
		}
		return obj("ResultCode", "400", "Message", "时段无效");
	}

	private Object addDevice(Map<String, String> q) {
		Map<String, Object> a = account(q, "Username", "Password");
		if (a == null)
			return obj("ResultCode", 401, "Message", "用户名或密码错误");
		Map<String, Object> d = device(q.get("DeviceID"));
		if (d == null)
			return obj("ResultCode", 404, "Message", "设备不存在");
		String id = str(d, "ID");
		if (list(a.get("devices")).contains(id))
			return obj("ResultCode", 409, "Message", "设备已存在");
		list(a.get("devices")).add(id);
		if (!list(a.get("groups")).contains(str(d, "DeviceGroupID")))
			list(a.get("groups")).add(str(d, "DeviceGroupID"));
		return obj("ResultCode", 200, "Message", "添加成功", "Device", deviceReply(d));
	}

	// ---- the device's LAN API (127.0.0.1:8080) ----

	private Object lanApi(Object[] req) {
		Map<String, Object> net = map(data.get("network"));
		switch ((String) req[0]) {
		case "/GetWiFiList":
			if (!Boolean.TRUE.equals(net.get("WiFiEnable")))
				return obj("Result", 403, "Message", "WiFi已关闭");
			return obj("Result", 200, "List", data.get("wifi"));
		case "/GetNetworkInfo": {
			Map<String, Object> r = obj("Result", 200);
			r.putAll(net);
			return r;
		}
		case "/SetNetworkInfo":
			try {
				Map<String, Object> sent = map(Json.parse(form((String) req[2]).get("data")));
				merge(net, sent);
				return obj("Result", 200, "Message", "设置成功");
			} catch (RuntimeException e) {
				return obj("Result", 400, "Message", "参数错误");
			}
		}
		return null;
	}

	/** Copies the sent values onto the known keys, keeping each key's type. */
	private static void merge(Map<String, Object> into, Map<String, Object> sent) {
		for (Map.Entry<String, Object> e : sent.entrySet()) {
			Object old = into.get(e.getKey());
			if (old instanceof Map && e.getValue() instanceof Map)
				merge(map(old), map(e.getValue()));
			else if (old instanceof Boolean)
				into.put(e.getKey(), Boolean.parseBoolean(String.valueOf(e.getValue())));
			else if (old instanceof String)
				into.put(e.getKey(), String.valueOf(e.getValue()));
		}
	}
}
