/*
 * Exercises the device setting screens reached from the grid's long-press menu: video (channel
 * name and open periods), alarm (alarm types, arming and alarm periods) and WLAN. A local HTTP
 * relay on a free loopback port records each request's decoded path in sent. It forwards the
 * request to the platform's device port and returns that body. grid() points every signed-in
 * device at the relay, so each command the app sends can be checked by its exact path. It also
 * waits for the online check and clears sent and the toasts first, so assertions see only the
 * traffic from the test's own steps. Tests change the platform's own data through standin to take
 * a device offline or switch Wi-Fi off, and put it back afterwards.
 */
package so.eliu.hy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sun.net.httpserver.HttpServer;
import com.veldelor.AddOpenTime;
import com.veldelor.ChoiceWiFI;
import com.veldelor.EnochTableActivity;
import com.veldelor.LiuwenhaoGridViewSelectActivity;
import com.veldelor.ModName;
import com.veldelor.SettingOpenTime;
import com.veldelor.SettingRing;
import com.veldelor.SettingRingS;
import com.veldelor.SettingShiPing;
import com.veldelor.SettingWlan;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * J12 video settings, J13 alarm settings, J14 WLAN settings: from the grid's long-press menu, as the
 * super user. The device server is reached through a relay that records each command's path.
 */
public class DeviceSettingsTest extends JobTestBase {
	/**
	 * Written by the relay's handler thread and read by the test thread, hence the copy-on-write
	 * list; emptied by grid().
	 */
	private static final List<String> sent = new CopyOnWriteArrayList<>();
	private static HttpServer relay;

	@BeforeClass
	public static void startRelay() throws IOException {
		// Port 0 lets the system pick a free port, read back later through getAddress; the backlog
		// is 10.
		relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
		relay.createContext("/", ex -> {
			// Only the decoded path is kept, without the query, so the expected strings can be
			// written in plain characters.
			sent.add(URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8"));
			// Forwarded with the raw ASCII form of the URI, query included, and the body is
			// returned unchanged with status 200.
			byte[] body = get("http://127.0.0.1:" + platform.devicePort + ex.getRequestURI().toASCIIString());
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		relay.start();
	}

	@AfterClass
	public static void stopRelay() {
		relay.stop(0);
	}

	private static byte[] get(String url) throws IOException {
		// No status check: an error status surfaces as the IOException that getInputStream throws.
		return ((HttpURLConnection) new URL(url).openConnection()).getInputStream().readAllBytes();
	}

	private static JSONObject getJson(String url) throws Exception {
		return new JSONObject(new String(get(url), "UTF-8"));
	}

	/** Signs in as admin, sends the devices' commands through the relay and opens the "list" tab. */
	private static LiuwenhaoGridViewSelectActivity grid() {
		Intent table = signIn(ADMIN, ADMIN_PWD);
		// Done right after sign-in and before the grid opens, so every later command from these
		// devices passes through the relay and is recorded.
		for (DeviceInfo d : MyApplication.mLoginInfo.devices)
			d.port = String.valueOf(relay.getAddress().getPort());
		// Continues only once every channel of every device has a check result, so sign-in traffic
		// is finished before sent is cleared.
		waitFor("the online check", () -> MyApplication.mLoginInfo.devices.stream()
				.allMatch(d -> d.channels.stream().allMatch(ch -> ch.result != null)));
		// Reset together with the recorded paths and toasts, so each test opens the grid from the
		// same state.
		MyApplication.data = null;
		sent.clear();
		ShadowToast.reset();
		return start(LiuwenhaoGridViewSelectActivity.class, tab(start(EnochTableActivity.class, table).getTabHost(), "list"));
	}

	/** Long-presses the grid cell and picks the menu entry. */
	private static void menu(LiuwenhaoGridViewSelectActivity grid, int position, int entry) {
		GridView g = grid.findViewById(R.id.LiuwenhaoGridViewOne11);
		// The long press must report itself handled; the row id passed is the position again.
		assertTrue(grid.onItemLongClick(g, g, position, position));
		// The popup is read from the grid's private mLoginPopView field, and the visibility check
		// proves the entry is offered for this cell.
		PopupWindow pop = ReflectionHelpers.getField(grid, "mLoginPopView");
		View item = pop.getContentView().findViewById(entry);
		assertEquals(View.VISIBLE, item.getVisibility());
		item.performClick();
	}

	private static String row(ListView list, int i) {
		// Builds a new row view from the adapter instead of reading a laid-out child, so any row
		// can be read.
		return ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void times(AddOpenTime add, int h1, int m1, int h2, int m2) {
		TimePicker from = add.findViewById(R.id.tp_start), to = add.findViewById(R.id.tp_end);
		// Sets 24-hour start and end times; for example, 9, 30, 17, 0 gives 09:30 to 17:00, which
		// the app sends as minutes 570-1020 (9*60+30 and 17*60).
		from.setCurrentHour(h1);
		from.setCurrentMinute(m1);
		to.setCurrentHour(h2);
		to.setCurrentMinute(m2);
	}

	private static ListView periods(SettingOpenTime screen) {
		ListView list = screen.findViewById(R.id.lv_settingopentime);
		// Finished either when an adapter is attached or when the empty-state view shows, covering
		// both outcomes of the load.
		waitFor("the period list", () -> list.getAdapter() != null || screen.findViewById(R.id.rl_noOpenTime).isShown());
		return list;
	}

	/** The stand-in's data under the key, changed where a case needs it. */
	@SuppressWarnings("unchecked")
	private static <T> T standin(String key) {
		// Reads platform's private data map by reflection; Map.get returns the stored object
		// itself, so a test's changes act on the platform until they are put back.
		return (T) ((Map<String, Object>) ReflectionHelpers.getField(platform, "data")).get(key);
	}

	/** The names the grid's cells show. */
	private static List<String> names(LiuwenhaoGridViewSelectActivity grid) {
		GridView g = grid.findViewById(R.id.LiuwenhaoGridViewOne11);
		List<String> names = new ArrayList<>();
		// Only the child views currently laid out are read, so this gives what the grid actually
		// shows.
		for (int i = 0; i < g.getChildCount(); i++)
			names.add(((TextView) g.getChildAt(i).findViewById(R.id.tv_item_selectadapter)).getText().toString());
		return names;
	}

	@Test
	public void videoSettingsAsAUserWhosePasswordHasAHash() throws Exception {
		// an account of its own with device 1001; the channel's name confirmed as it stands
		getJson("http://service.example/API/Common/CommonCompanyRegister?Username=renamer&Password=pw%231234&PasswordConfirm=pw%231234&Mobile=13900000003");
		getJson("http://service.example/API/Common/CommonCompanyDeviceRegister?DeviceID=1001&Username=renamer&Password=pw%231234");
		LiuwenhaoGridViewSelectActivity grid = openGrid("renamer", "pw#1234");
		menu(grid, 0, R.id.ll_tv_popMenu_shiping);
		TabHost tabs = start(SettingShiPing.class, waitForStarted(grid)).getTabHost();
		// Confirming without editing must still succeed with the current name.
		start(ModName.class, tab(tabs, "name")).sure(null);
		assertEquals("修改成功", toast());
		// and an open period added to the channel's list
		ActivityController<SettingOpenTime> c = Robolectric.buildActivity(SettingOpenTime.class, tab(tabs, "time")).setup();
		c.get().add(null);
		AddOpenTime add = start(AddOpenTime.class, waitForStarted(c.get()));
		times(add, 6, 0, 7, 0);
		add.add(null);
		assertEquals("添加成功", toast());
		// The reload after resuming announces itself with its own toast.
		c.pause().resume();
		assertEquals("已更新", toast());
		ListView list = periods(c.get());
		// The newly added period is expected as the last row.
		int last = list.getAdapter().getCount() - 1;
		assertEquals("06:00-07:00", row(list, last));
		// A long press deletes the row at once; the view argument may be null.
		c.get().onItemLongClick(list, null, last, 0); // and removed again
		assertEquals("删除成功", toast());
	}

	@Test
	public void videoSettingsRenameChannelAndEditOpenPeriods() {
		chooseGroupWithGarageFirst();
		LiuwenhaoGridViewSelectActivity grid = grid();
		// Position 1 is channel 1 of device 1001, which is why the rename path below carries
		// 1-<name>.
		menu(grid, 1, R.id.ll_tv_popMenu_shiping);
		TabHost tabs = start(SettingShiPing.class, waitForStarted(grid)).getTabHost();
		ModName mod = start(ModName.class, tab(tabs, "name"));
		assertEquals("后院", text(mod, R.id.et_modname));
		((EditText) mod.findViewById(R.id.et_modname)).setText("侧门");
		mod.sure(null);
		assertEquals("修改成功", toast());
		waitFor("/ChangeNames", () -> sent.contains("/ChangeNames/1001/大门/1-侧门/c1001/a1001"));
		// the grid's delayed refresh shows the new name on the renamed cell, and only there
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(List.of("前门", "侧门"), names(grid));
		// another cell's menu, left unopened, then signing in again
		menu(grid, 0, R.id.ll_tv_popMenu_shiping);
		waitForStarted(grid);
		assertEquals(List.of("前门", "侧门"), names(grid()));
		chooseGroupWithGarageFirst(); // again: restored

		ActivityController<SettingOpenTime> c = Robolectric.buildActivity(SettingOpenTime.class, tab(tabs, "time")).setup();
		ListView list = periods(c.get());
		assertEquals("10:00-15:00", row(list, 0));
		c.get().onItemLongClick(list, null, 0, 0);
		assertEquals("删除成功", toast());
		assertEquals(0, list.getAdapter().getCount());
		// An emptied list sends an empty segment between the channel and the next part, hence the
		// double slash.
		waitFor("the emptied list sent", () -> sent.contains("/ChangeOpenPeriods/1001/1//c1001/a1001"));

		c.get().add(null);
		AddOpenTime add = start(AddOpenTime.class, waitForStarted(c.get()));
		times(add, 9, 30, 17, 0);
		add.add(null);
		assertEquals("添加成功", toast());
		// 09:30-17:00 is sent as minutes since midnight, 570-1020.
		waitFor("the new list sent", () -> sent.contains("/ChangeOpenPeriods/1001/1/570-1020/c1001/a1001"));
		c.pause().resume();
		assertEquals("已更新", toast());
		assertEquals("09:30-17:00", row(list, 0));
	}

	@Test
	public void openPeriodRulesAndRenameRefused() throws Exception {
		LiuwenhaoGridViewSelectActivity grid = grid();
		menu(grid, 0, R.id.ll_tv_popMenu_shiping);
		TabHost tabs = start(SettingShiPing.class, waitForStarted(grid)).getTabHost();

		// the platform refuses an empty name: its message, and neither the grid nor the device renamed
		MyApplication.afterMod = null;
		ModName mod = start(ModName.class, tab(tabs, "name"));
		((EditText) mod.findViewById(R.id.et_modname)).setText("");
		mod.sure(null);
		assertEquals("通道不存在", toast());
		assertNull(MyApplication.afterMod);

		// three more periods on the platform make five: a sixth is refused, and a start after the end
		for (int begin = 1200; begin < 1500; begin += 100)
			getJson("http://service.example/API/Common/CommonAddOpenPeriod?Username=admin&Password=admin123&DeviceID=1001&ChannelID=11&BeginTime="
					+ begin + "&EndTime=" + (begin + 30));
		// Three periods added directly on the platform (minutes 1200, 1300 and 1400, each 30 long)
		// bring channel 0's list to five.
		SettingOpenTime open = start(SettingOpenTime.class, tab(tabs, "time"));
		ListView list = periods(open);
		assertEquals(5, list.getAdapter().getCount());
		open.add(null);
		AddOpenTime add = start(AddOpenTime.class, waitForStarted(open));
		// 18:00 to 08:00 is refused for its order first; the valid 06:00-07:00 then meets the
		// five-period limit.
		times(add, 18, 0, 8, 0);
		add.add(null);
		assertEquals("起始时间不能大于结束时间！", toast());
		times(add, 6, 0, 7, 0);
		add.add(null);
		assertEquals("添加的时段不能大于5条！", toast());

		// removing every period, the last included
		for (int left = 4; left >= 0; left--) {
			// Row 0 is removed each time, so the count falls 4, 3, 2, 1, 0.
			open.onItemLongClick(list, null, 0, 0);
			assertEquals("删除成功", toast());
			assertEquals(left, list.getAdapter().getCount());
		}
		// Channel 0 this time, the cell pressed at position 0.
		waitFor("the emptied list sent", () -> sent.contains("/ChangeOpenPeriods/1001/0//c1001/a1001"));
		start(SettingOpenTime.class, tab(tabs, "time"));
		// Reopened with no periods, the screen shows its empty-list toast instead of rows.
		assertEquals("没有设置的开放时段！", toast());
	}

	@Test
	public void alarmSettingsSentForThePressedChannel() throws Exception {
		LiuwenhaoGridViewSelectActivity grid = grid();
		menu(grid, 1, R.id.ll_tv_popMenu_ringsetting);
		TabHost tabs = start(SettingRingS.class, waitForStarted(grid)).getTabHost();
		SettingRing ring = start(SettingRing.class, tab(tabs, "list"));
		CheckBox motion = ring.findViewById(R.id.cb_settingring_yidong), probe = ring.findViewById(R.id.cb_settingring_tantou),
				armed = ring.findViewById(R.id.cb_setting_bufang);
		// Channel 1 starts with only the second box, the probe, checked.
		assertEquals("false true false", motion.isChecked() + " " + probe.isChecked() + " " + armed.isChecked());
		motion.setChecked(true);
		armed.setChecked(true);
		ring.sureWithBufang(null);
		assertEquals("设置成功.", toast());
		// Both the alarm-list change and the arm command must have been sent; sent is printed if
		// either is missing.
		assertTrue(sent.toString(), sent.contains("/ChangeAlarmList/1001/1/1-1-2-1/c1001/a1001") && sent.contains("/Alarm/1001/1/1/c1001/a1001"));
		// Asked directly on the device port, not through the relay, to confirm the change took
		// effect there.
		JSONObject alarm = getJson("http://127.0.0.1:" + platform.devicePort + "/Check/1001/2/c1001/a1001?t").getJSONObject("alarm");
		assertEquals("true true true", alarm.getBoolean("status") + " " + alarm.getJSONArray("list").getJSONObject(0).getBoolean("enable")
				+ " " + alarm.getJSONArray("list").getJSONObject(1).getBoolean("enable"));

		// The alarm-period tab, tagged "map", reuses SettingOpenTime.
		ActivityController<SettingOpenTime> c = Robolectric.buildActivity(SettingOpenTime.class, tab(tabs, "map")).setup();
		ListView list = periods(c.get());
		assertEquals("01:00-05:00", row(list, 0));
		c.get().onItemLongClick(list, null, 0, 0);
		assertEquals("删除成功", toast());
		waitFor("the emptied list sent", () -> sent.contains("/ChangeAlarmPeriods/1001/1//c1001/a1001"));
		c.get().add(null);
		AddOpenTime add = start(AddOpenTime.class, waitForStarted(c.get()));
		// The same add screen, titled for alarm periods.
		assertEquals("设置报警时段", text(add, R.id.tv_addopentime));
		times(add, 20, 0, 21, 0);
		add.add(null);
		assertEquals("添加成功", toast());
		// 20:00-21:00 is sent as minutes 1200-1260.
		waitFor("the new list sent", () -> sent.contains("/ChangeAlarmPeriods/1001/1/1200-1260/c1001/a1001"));
	}

	@Test
	public void alarmSettingsShowThePressedChannelAndRefuseAnOfflineOne() {
		LiuwenhaoGridViewSelectActivity grid = grid();
		menu(grid, 0, R.id.ll_tv_popMenu_ringsetting);
		SettingRing ring = start(SettingRing.class, tab(start(SettingRingS.class, waitForStarted(grid)).getTabHost(), "list"));
		assertTrue(((CheckBox) ring.findViewById(R.id.cb_settingring_yidong)).isChecked());
		assertFalse(((CheckBox) ring.findViewById(R.id.cb_settingring_tantou)).isChecked());
		assertTrue(((CheckBox) ring.findViewById(R.id.cb_setting_bufang)).isChecked());
		// the device drops off after the screen opened: its refused alarm list ends the setting there
		Map<String, Object> device = DeviceSettingsTest.<List<Map<String, Object>>>standin("devices").get(0);
		// Taken offline after the screen loaded its state, so only the save meets the refusal; it
		// is put back straight after.
		device.put("online", false);
		ring.sureWithBufang(null);
		assertEquals("网路连接失败,请稍候重试.", toast());
		device.put("online", true);
		// No arm command may follow the refused alarm list.
		assertFalse(sent.toString(), sent.stream().anyMatch(p -> p.startsWith("/Alarm/")));

		// Position 2 is the offline device, whose menu entry shows a toast and starts nothing.
		menu(grid, 2, R.id.ll_tv_popMenu_ringsetting);
		assertEquals("设备不可用，请稍后再试", toast());
		assertNull(shadowOf(grid).getNextStartedActivity());
	}

	/** SettingWlan opened on the offline device 1003 (the one without HasWiFi). */
	private static SettingWlan wlan() {
		// The LAN API is reached on the fixed port 8080, so the test stops here with this message
		// if the platform could not bind it.
		assertEquals("the LAN API needs 127.0.0.1:8080 free", 8080, platform.lanPort);
		LiuwenhaoGridViewSelectActivity grid = grid();
		menu(grid, 2, R.id.ll_tv_popMenu_wlan);
		SettingWlan w = start(SettingWlan.class, waitForStarted(grid));
		// The loading view hides once the network info has arrived.
		waitFor("the network info", () -> !w.findViewById(R.id.rl_settingwlan).isShown());
		return w;
	}

	@Test
	public void wlanSettingsReadChosenAndSaved() throws Exception {
		SettingWlan w = wlan();
		assertEquals("已连接 192.168.1.64 192.168.1.1 255.255.255.0", text(w, R.id.tv_conn_settingwlan) + " "
				+ text(w, R.id.et_ip_settingwlan) + " " + text(w, R.id.et_wlanip_settingwlan) + " " + text(w, R.id.et_subnet_settingwlan));
		w.choice(null);
		Intent choose = waitForStarted(w);
		ChoiceWiFI choice = start(ChoiceWiFI.class, choose);
		ListView list = choice.findViewById(R.id.lv_choicewifi);
		waitFor("the Wi-Fi list", () -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
		// Picks the second of three networks; the choice is handed back to the WLAN screen by hand
		// as an activity result.
		shadowOf(list).performItemClick(1);
		shadowOf(w).receiveResult(choose, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
		assertEquals("Store-5G", text(w, R.id.tv_wifi_settingwlan));
		((EditText) w.findViewById(R.id.et_wifipwd_settingwlan)).setText("store&pass+1");
		w.sure(null);
		assertEquals("操作成功，重启设备,并重新登录后生效", toast());
		JSONObject now = getJson("http://127.0.0.1:8080/GetNetworkInfo");
		assertEquals("Store-5G store&pass+1", now.getString("SSID") + " " + now.getString("Password"));
	}

	@Test
	public void wifiListRefusedWhileTheDeviceHasWiFiOff() {
		Map<String, Object> network = standin("network");
		// Wi-Fi switched off on the platform's network data, and switched back on after the check.
		network.put("WiFiEnable", false);
		SettingWlan w = wlan();
		((CheckBox) w.findViewById(R.id.cb_wifi_settingwlan)).setChecked(true);
		w.choice(null);
		ChoiceWiFI choice = start(ChoiceWiFI.class, waitForStarted(w));
		assertEquals("获取WIFI失败，请稍后再试", toast());
		network.put("WiFiEnable", true);
		assertTrue(choice.isFinishing());
	}

	@Test
	public void wlanSaveKeepsTheCurrentNetworkAndNeedsManualAddresses() throws Exception {
		SettingWlan w = wlan();
		JSONObject before = getJson("http://127.0.0.1:8080/GetNetworkInfo");
		// With no network chosen, the screen shows the device's current SSID.
		assertEquals(before.getString("SSID"), text(w, R.id.tv_wifi_settingwlan));
		EditText ip = w.findViewById(R.id.et_ip_settingwlan);
		// An empty IP under manual addressing is refused with its message.
		ip.setText("");
		w.sure(null);
		assertEquals("当前为手动设置IP,请确保IP，网关，子网掩码，都不能为空", toast());
		ip.setText("192.168.1.70");
		w.sure(null);
		// The toast's text is not checked here.
		toast();
		JSONObject now = getJson("http://127.0.0.1:8080/GetNetworkInfo");
		// SSID and password must stay as they were, with only the IP changed.
		assertEquals(before.getString("SSID") + " " + before.getString("Password") + " 192.168.1.70",
				now.getString("SSID") + " " + now.getString("Password") + " " + now.getJSONObject("Settings").getString("IP"));
	}
}
