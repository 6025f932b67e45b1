// Stand-in platform (not part of the app): the device server (one per platform; commands, live and
// recorded video, talk-back) or the alarm server (alarm counts, lists, pictures and clips). One
// 127.0.0.1 port carries both HTTP commands and the raw "GET <path> HTTP/1.1" streams, which get
// binary answers with no status line. Integers are little-endian.
package standin;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import static standin.Json.obj;
import static standin.Platform.channels;
import static standin.Platform.list;
import static standin.Platform.map;
import static standin.Platform.num;
import static standin.Platform.str;

final class DeviceServer {
	private static final int HEAD = 0x55AA55AA;
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	final int port;
	private final Platform p;
	private final boolean alarm;
	private final ServerSocket server;
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();
	/** Pan, tilt and zoom steps per "deviceId/channelIndex", from /PTZ. */
	private final Map<String, int[]> ptz = new ConcurrentHashMap<>();
	private volatile boolean stopped;

	DeviceServer(Platform p, boolean alarm, int port) throws IOException {
		this.p = p;
		this.alarm = alarm;
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.port = server.getLocalPort();
		daemon(this::accept, alarm ? "standin-alarm" : "standin-device");
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private static void close(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// already closed
		}
	}

	void stop() {
		stopped = true;
		close(server);
		for (Socket s : open)
			close(s);
	}

	private void accept() {
		while (!stopped)
			try {
				Socket s = server.accept();
				open.add(s);
				daemon(() -> serve(s), "standin-connection");
			} catch (Throwable e) {
				// the server socket was closed by stop()
			}
	}

	private static String line(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) != -1 && c != '\n' && b.length() < 8192;)
			if (c != '\r')
				b.append((char) c);
		return b.toString();
	}

	private void serve(Socket s) {
		try {
			InputStream in = s.getInputStream();
			String[] request = line(in).split(" ");
			while (!line(in).isEmpty())
				; // headers, none for the raw streams
			String target = request.length > 1 ? request[1].replaceFirst("^http://[^/]*", "") : "/";
			String[] a = target.split("\\?")[0].split("/");
			for (int i = 0; i < a.length; i++)
				a[i] = Platform.decode(a[i]);
			OutputStream out = new BufferedOutputStream(s.getOutputStream(), 1 << 16);
			if (alarm)
				alarmCall(a, out);
			else
				deviceCall(a, in, out);
			out.flush();
		} catch (Throwable t) {
			// the client went away or sent what no command matches; the app ends on uncaught throws
		} finally {
			open.remove(s);
			close(s);
		}
	}

	// ---- replies ----

	private static void http(OutputStream out, int status, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(body);
	}

	private static void json(OutputStream out, Object answer) throws IOException {
		http(out, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static void record(OutputStream out, int type, byte[] payload) throws IOException {
		out.write(le(5).put((byte) type).putInt(payload.length).array());
		out.write(payload);
	}

	/** The replay lists: header, length, command, result, device id, channel byte, then the body. */
	private static void packet(OutputStream out, int command, int result, int device, int channel, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.US_ASCII);
		out.write(le(21 + b.length).putInt(HEAD).putInt(21 + b.length).putInt(command).putInt(result).putInt(device)
				.put((byte) channel).put(b).array());
	}

	/** 200, or 401 for a wrong device or code, or 400 for an offline device. */
	private int check(Map<String, Object> dev, String[] a) {
		if (dev == null || a.length < 4 || !a[a.length - 2].equals(str(dev, "Code")) || !a[a.length - 1].equals(str(dev, "ACode")))
			return 401;
		return Boolean.TRUE.equals(dev.get("online")) ? 200 : 400;
	}

	private static Map<String, Object> byIndex(Map<String, Object> dev, String index) {
		int i = Integer.parseInt(index);
		return dev == null || i < 0 || i >= channels(dev).size() ? null : map(channels(dev).get(i));
	}

	private static Map<String, Object> byPort(Map<String, Object> dev, String port) {
		if (dev != null)
			for (Object c : channels(dev))
				if (str(map(c), "ChannelPort").equals(port))
					return map(c);
		return null;
	}

	private static int code(Map<String, Object> dev, Map<String, Object> ch) {
		return num(dev, "ID") * 16 + num(ch, "ChannelPort");
	}

	// ---- the device server ----

	private void deviceCall(String[] a, InputStream in, OutputStream out) throws Exception {
		Map<String, Object> dev = a.length > 2 ? p.device(a[2]) : null;
		int result = check(dev, a);
		switch (a.length > 1 ? a[1] : "") {
		case "Check": {
			Map<String, Object> ch = byPort(dev, a[3]);
			if (result != 200 || ch == null)
				json(out, obj("result", String.valueOf(result == 200 ? 404 : result)));
			else if (Boolean.TRUE.equals(dev.get("HasAlarm")))
				json(out, obj("result", "200", "alarm", obj("status", ch.get("armed"),
						"list", List.of(obj("enable", ch.get("motion")), obj("enable", ch.get("probe"))))));
			else
				json(out, obj("result", "200"));
			return;
		}
		case "PTZ": {
			Map<String, Object> ch = byIndex(dev, a[3]);
			if (result == 200 && ch != null && "true".equals(str(ch, "HasPTZ"))) {
				int[] s = ptz.computeIfAbsent(a[2] + "/" + a[3], k -> new int[3]);
				int op = Integer.parseInt(a[4]);
				s[op == 100 || op == 102 ? 1 : op == 104 || op == 106 ? 0 : 2] += op == 100 || op == 104 || op == 111 ? -1 : 1;
			}
			json(out, obj("result", result == 200 && ch != null ? 200 : result));
			return;
		}
		case "ChangeNames":
		case "ChangeOpenPeriods":
		case "ChangeAlarmPeriods":
			json(out, obj("result", result));
			return;
		case "ChangeAlarmList":
		case "Alarm": {
			Map<String, Object> ch = byIndex(dev, a[3]);
			if (result == 200 && ch != null)
				synchronized (p) {
					String[] v = a[4].split("-");
					if (a[1].equals("Alarm"))
						ch.put("armed", v[0].equals("1"));
					else
						for (int i = 0; i + 1 < v.length; i += 2)
							ch.put(v[i].equals("1") ? "motion" : "probe", v[i + 1].equals("1"));
				}
			json(out, obj("result", ch == null && result == 200 ? 404 : result));
			return;
		}
		case "PlayA": {
			Map<String, Object> ch = byPort(dev, a[3]);
			boolean audio = ch != null && a[5].equals("1") && "true".equals(str(ch, "HasAudio"));
			play(out, head25(result, dev, ch, audio), result == 200 && ch != null, dev, ch,
					ch == null ? null : a[2] + "/" + channels(dev).indexOf(ch), audio, null, 0);
			return;
		}
		case "VideoPlayA": {
			Map<String, Object>[] found = clip(dev, a[3]);
			Map<String, Object> ch = found == null ? null : found[0];
			if (result == 200 && ch == null)
				result = 403;
			int seek = Integer.parseInt(a[4]), length = ch == null ? 0 : num(found[1], "tottime");
			LocalDateTime from = ch == null ? null : LocalDateTime.parse(str(found[1], "begindatetime"), TIME).plusSeconds(seek);
			boolean audio = ch != null && "true".equals(str(ch, "HasAudio"));
			play(out, head25(result, dev, ch, audio), result == 200, dev, ch, null, audio, from, Math.max(1, length - seek));
			return;
		}
		case "VideoDateListA": {
			Set<String> dates = new TreeSet<>();
			Map<String, Object> ch = byIndex(dev, a[3]);
			if (result == 200 && ch != null)
				for (Object c : list(ch.get("clips")))
					dates.add(str(map(c), "begindatetime").substring(0, 10));
			packet(out, 0x0201, result, Integer.parseInt(a[2]), Integer.parseInt(a[3]),
					dates.isEmpty() ? "" : "\"" + String.join("\",\"", dates) + "\"");
			return;
		}
		case "VideoListA": {
			List<String> clips = new ArrayList<>();
			Map<String, Object> ch = byIndex(dev, a[3]);
			if (result == 200 && ch != null)
				for (Object c : list(ch.get("clips")))
					if (str(map(c), "begindatetime").startsWith(a[4]))
						clips.add(Json.write(clipReply(map(c))));
			packet(out, 0x0202, result, Integer.parseInt(a[2]), Integer.parseInt(a[3]), String.format("%-10.10s", a[4])
					+ (clips.isEmpty() ? "[\"FALSE\"]\n" : String.join(",", clips)));
			return;
		}
		case "ChatA": {
			if (result == 200 && !"true".equals(str(dev, "CanTalk")))
				result = 403;
			int frame = 320;
			out.write(le(25).putInt(HEAD).putInt(25).putInt(0x0301).putInt(result).put((byte) 1).putInt(25).putInt(frame).array());
			out.flush();
			byte[] buf = new byte[frame];
			for (int n; result == 200 && (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
				out.flush();
			}
			return;
		}
		}
		http(out, 404, "text/plain", "Not Found".getBytes());
	}

	/** The live and replay header: three ints, result, width, height, audio, fps, three spare bytes. */
	private byte[] head25(int result, Map<String, Object> dev, Map<String, Object> ch, boolean audio) {
		boolean ok = result == 200 && ch != null;
		return le(25).putInt(HEAD).putInt(25).putInt(0x0101).putInt(ok ? 200 : result == 200 ? 403 : result)
				.putShort((short) (ok ? num(dev, "width") : 0)).putShort((short) (ok ? num(dev, "height") : 0))
				.put((byte) (audio ? 1 : 0)).put((byte) (ok ? num(dev, "fps") : 0)).array();
	}

	/** {channel, clip} of the device's clip with that id. */
	private static Map<String, Object>[] clip(Map<String, Object> dev, String id) {
		if (dev != null)
			for (Object c : channels(dev))
				for (Object v : list(map(c).get("clips")))
					if (str(map(v), "id").equals(id)) {
						@SuppressWarnings("unchecked")
						Map<String, Object>[] r = new Map[] { map(c), map(v) };
						return r;
					}
		return null;
	}

	private static Map<String, Object> clipReply(Map<String, Object> c) {
		LocalDateTime b = LocalDateTime.parse(str(c, "begindatetime"), TIME), e = b.plusSeconds(num(c, "tottime"));
		return obj("id", str(c, "id"), "begindatetime", TIME.format(b), "enddatetime", TIME.format(e),
				"begintime", TIME.format(b).substring(11), "endtime", TIME.format(e).substring(11), "tottime", str(c, "tottime"));
	}

	/**
	 * Sends the header, then (when it grants the stream) one video record and, with audio, one
	 * audio record per frame in real time: from the given moment for the given seconds, or live.
	 */
	private void play(OutputStream out, byte[] head, boolean granted, Map<String, Object> dev, Map<String, Object> ch, String ptzKey,
			boolean audio, LocalDateTime from, int seconds) throws IOException, InterruptedException {
		out.write(head);
		out.flush();
		if (!granted)
			return;
		int fps = num(dev, "fps");
		Media m = new Media(num(dev, "width"), num(dev, "height"), fps, code(dev, ch));
		long t0 = System.nanoTime(), frame = 1_000_000_000L / fps;
		for (int i = 0; !stopped && (seconds <= 0 || i < seconds * fps); i++) {
			long wait = t0 + i * frame - System.nanoTime();
			if (wait > 0)
				Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
			LocalDateTime t = from == null ? LocalDateTime.now() : from.plusNanos(i * frame);
			int[] state = ptzKey == null ? new int[3] : ptz.getOrDefault(ptzKey, new int[3]);
			record(out, 9, m.video(t.toLocalTime().toSecondOfDay(), state));
			if (audio)
				record(out, 8, m.audio());
			out.flush();
		}
	}

	// ---- the alarm server ----

	private void alarmCall(String[] a, OutputStream out) throws Exception {
		Map<String, Object> dev = a.length > 2 ? p.device(a[2]) : null;
		boolean ok = check(dev, a) != 401;
		switch (a.length > 1 ? a[1] : "") {
		case "Count": {
			Map<String, Object> ch = byPort(dev, a[3]);
			int last = Integer.parseInt(a[4]), n = 0;
			if (ok && ch != null)
				for (Object al : list(ch.get("alarms")))
					n += num(map(al), "AlarmId") > last ? 1 : 0;
			json(out, ok && ch != null ? obj("ResultCode", 200, "AlarmCount", n) : obj("ResultCode", 401, "Message", "设备或验证码错误"));
			return;
		}
		case "CountEx": {
			Map<String, Object> ch = byIndex(dev, a[3]);
			if (!ok || ch == null) {
				json(out, obj("ResultCode", 401, "Message", "设备或验证码错误"));
				return;
			}
			String lastTime = "";
			for (Object al : list(ch.get("alarms")))
				if (str(map(al), "AlarmTime").compareTo(lastTime) > 0)
					lastTime = str(map(al), "AlarmTime");
			json(out, obj("ResultCode", 200, "AlarmCount", list(ch.get("alarms")).size(), "LastTime", lastTime));
			return;
		}
		case "List": {
			Map<String, Object> ch = byIndex(dev, a[3]);
			if (!ok || ch == null) {
				json(out, obj("ResultCode", 401, "Message", "设备或验证码错误"));
				return;
			}
			int start = Integer.parseInt(a[4]), newer = Integer.parseInt(a[5]), max = Integer.parseInt(a[6]);
			List<Map<String, Object>> all = new ArrayList<>();
			for (Object al : list(ch.get("alarms")))
				all.add(map(al));
			// newest first; newer ones (direction 1) oldest first, as the app puts each on top
			all.sort((x, y) -> (newer == 1 ? 1 : -1) * Integer.compare(num(x, "AlarmId"), num(y, "AlarmId")));
			List<Object> page = new ArrayList<>();
			for (Map<String, Object> al : all) {
				int id = num(al, "AlarmId");
				if ((start == 0 || (newer == 1 ? id > start : id < start)) && (max <= 0 || page.size() < max))
					page.add(obj("DeviceId", num(dev, "ID"), "ChannelPort", num(ch, "ChannelPort"), "AlarmId", id,
							"Duration", num(al, "Duration"), "AlarmTime", str(al, "AlarmTime")));
			}
			json(out, obj("ResultCode", 200, "AlarmCount", page.size(), "Alarms", page));
			return;
		}
		case "Pic": {
			Map<String, Object> ch = byPort(dev, a[3]), al = ch == null ? null : alarm(ch, a[4]);
			if (ok && al != null) {
				int second = LocalDateTime.parse(str(al, "AlarmTime"), TIME).toLocalTime().toSecondOfDay();
				http(out, 200, "image/jpeg", Media.jpeg(num(dev, "width"), num(dev, "height"), code(dev, ch), second));
				return;
			}
			break;
		}
		case "VideoE": {
			Map<String, Object> ch = byIndex(dev, a[3]), al = ch == null ? null : alarm(ch, a[4]);
			boolean go = ok && al != null, audio = go && "true".equals(str(ch, "HasAudio"));
			byte[] head = le(38).putInt(HEAD).putInt(0x0401).putInt(38).putShort((short) (go ? num(dev, "width") : 0))
					.putShort((short) (go ? num(dev, "height") : 0)).put((byte) (audio ? 1 : 0))
					.put((byte) (go ? num(dev, "fps") : 0)).array();
			play(out, head, go, dev, ch, null, audio, go ? LocalDateTime.parse(str(al, "AlarmTime"), TIME) : null,
					go ? num(al, "Duration") : 0);
			return;
		}
		}
		http(out, 404, "text/plain", "Not Found".getBytes());
	}

	private static Map<String, Object> alarm(Map<String, Object> ch, String id) {
		for (Object al : list(ch.get("alarms")))
			if (str(map(al), "AlarmId").equals(id))
				return map(al);
		return null;
	}
}
