/*
 * Drives the sign-in, registration, password change, push settings, push notification and exit
 * confirmation screens through their views and checks what each leaves behind: saved preferences,
 * the user and login info held by MyApplication, the push password store, toasts, dialogs and log
 * lines. Most tests start an activity, fill in its fields, press a button and wait on the main
 * looper for a toast or a started intent. Saved login data decide whether a login screen signs in
 * by itself, so several tests clear or rewrite them before starting one.
 */
package so.eliu.hy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.veldelor.EnochTableActivity;
import com.veldelor.EnochZhuCe;
import com.veldelor.GetNetHttpByGet;
import com.veldelor.LiuwenhaoGridViewSelectActivity;
import com.veldelor.ModPwd;
import com.veldelor.ReadAndWrite;
import com.veldelor.SettingOthers;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs J1, J2, J15, J16, J18, J19 (signing in and the account). The sign-out button and the exit
 * dialog's OK end the process (System.exit), and so does ExceptionHandler (J20): no test runs them.
 */
public class AccountJobsTest extends JobTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void j1StartAndSignIn() {
		// Startup must already have installed ExceptionHandler, the map manager with its key
		// accepted, and push.
		assertTrue(appHandler instanceof ExceptionHandler);
		assertTrue(MyApplication.mApp.mBMapMan != null && MyApplication.mApp.m_bKeyRight);
		assertTrue(logged("JPushInterface", "init, push running"));
		// The device id is set before the login screen starts, since that screen uses it as the
		// push alias checked below.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
		// The launcher's intent starts the login screen as a user's tap on the icon would.
		LoginActivity login = start(LoginActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		assertTrue("push alias set to the IMEI", logged("JPushInterface", "alias 861234567890123, tags null"));
		text(login, R.id.usernameedit, ADMIN);
		text(login, R.id.pwdedit, ADMIN_PWD);
		login.findViewById(R.id.loginbtn).performClick();
		Intent next = waitForStarted(login);
		EnochTableActivity table = start(EnochTableActivity.class, next);
		assertTrue(login.isFinishing());
		// This account owns devices 1001 and 1003, in that order.
		assertEquals(List.of("1001", "1003"), deviceIds());
		assertEquals(View.VISIBLE, table.findViewById(R.id.iv_usermange).getVisibility());
		// The sign-in flag is kept as the string "true", not a boolean.
		assertEquals("true", prefs("login").getString("isLogIn", null));
	}

	@Test
	public void j1SavedLoginRefillsAndSignsInOnNextStart() {
		signIn(GUEST, GUEST_PWD);
		LoginActivity again = start(LoginActivity.class, new Intent());
		// A new login screen refills the saved password and signs in by itself, starting the table
		// screen.
		assertEquals(GUEST_PWD, ((EditText) again.findViewById(R.id.pwdedit)).getText().toString());
		assertEquals(EnochTableActivity.class.getName(), waitForStarted(again).getComponent().getClassName());

		// back from the exit button (extra "logout"): refilled, not signed in
		LoginActivity out = start(LoginActivity.class, new Intent().putExtra("logout", true));
		assertEquals(GUEST, ((EditText) out.findViewById(R.id.usernameedit)).getText().toString());
		// "remember password" off: only the name comes back
		prefs("savelogin").edit().putBoolean("isremenberpwd", false).commit();
		LoginActivity forgot = start(LoginActivity.class, new Intent());
		assertEquals(GUEST, ((EditText) forgot.findViewById(R.id.usernameedit)).getText().toString());
		assertEquals("", ((EditText) forgot.findViewById(R.id.pwdedit)).getText().toString());
		assertFalse(((CheckBox) forgot.findViewById(R.id.isremenberpwd)).isChecked());
		// A second passes so that a screen that was going to start the next one would have done
		// so; none did, from either screen.
		idle(1000);
		assertNull(shadowOf(out).getNextStartedActivity());
		assertNull(shadowOf(forgot).getNextStartedActivity());
	}

	@Test
	public void j1SignInErrors() throws Exception {
		// With no saved login the screen cannot sign in by itself, so only the button starts a
		// sign-in.
		prefs("savelogin").edit().clear().commit();
		LoginActivity login = start(LoginActivity.class, new Intent());
		text(login, R.id.usernameedit, ADMIN);
		text(login, R.id.pwdedit, "wrong");
		login.findViewById(R.id.loginbtn).performClick();
		waitFor("the 401 message", () -> "用户名或者密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// The progress dialog shown during the request is closed after the refusal.
		assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());

		// empty name: nothing is sent
		MyApplication.user.setUsername("untouched");
		text(login, R.id.usernameedit, "");
		login.findViewById(R.id.loginbtn).performClick();
		idle(500);
		assertEquals("untouched", MyApplication.user.getUsername());

		// the platform out of reach
		String proxyPort = System.getProperty("http.proxyPort");
		// Port 0 gets a free port and the socket closes at the end of the try, so the proxy port
		// then points where nothing listens and the request fails to connect.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(s.getLocalPort()));
		}
		try {
			text(login, R.id.usernameedit, ADMIN);
			login.findViewById(R.id.loginbtn).performClick();
			waitFor("the failure message", () -> login.getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// The earlier proxy port is put back even when the wait fails, so later tests reach
			// the platform.
			System.setProperty("http.proxyPort", proxyPort);
		}
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void j1PasswordWithAmpersandAndPlus() {
		// The account is made by a direct request with & and + percent-encoded, so the sign-in
		// below only passes if the app encodes the raw password the same way.
		GetNetHttpByGet.getNet("http://service.example/API/Common/CommonCompanyRegister?Username=amp1&Password=pw%2612%2B34&PasswordConfirm=pw%2612%2B34&Mobile=13900000002");
		signIn("amp1", "pw&12+34");
	}

	@Test
	public void j2RegisterThenSignIn() {
		prefs("savelogin").edit().clear().commit();
		LoginActivity login = start(LoginActivity.class, new Intent());
		login.findViewById(R.id.zhucebtn).performClick();
		EnochZhuCe zhuce = start(EnochZhuCe.class, shadowOf(login).getNextStartedActivity());
		register(zhuce, "tester1", "pw#1234", "pw#1234", "13900000000");
		waitFor("the platform's message", () -> "注册成功".equals(ShadowToast.getTextOfLatestToast()));
		EnochTableActivity table = start(EnochTableActivity.class, signIn("tester1", "pw#1234"));
		// A newly registered account has no devices, and its table screen hides the choice button.
		assertEquals(List.of(), deviceIds());
		assertEquals(View.GONE, table.findViewById(R.id.iv_choice).getVisibility());
	}

	@Test
	public void j2RegisterWarnings() {
		EnochZhuCe zhuce = start(EnochZhuCe.class, new Intent());
		register(zhuce, "tester2", "pw1234", "pw1234", "");
		// These checks run on the device and show their toast at once; only the taken name below
		// needs the platform's answer, hence the wait.
		assertEquals("请检查输入的内容，每一项都不能为空！", ShadowToast.getTextOfLatestToast());
		register(zhuce, "2tester", "pw1234", "pw1234", "13900000000");
		assertEquals("用户名请以字母开头，并且长度保持在4-20个字符内", ShadowToast.getTextOfLatestToast());
		register(zhuce, "tester2", "pw1234", "pw4321", "13900000000");
		assertEquals("两次输入的密码不一致，请重新输入！", ShadowToast.getTextOfLatestToast());
		// A 10-digit phone number is refused.
		register(zhuce, "tester2", "pw1234", "pw1234", "1390000000");
		assertEquals("输入的手机号码格式不正确（11位）", ShadowToast.getTextOfLatestToast());
		register(zhuce, ADMIN, "pw1234", "pw1234", "13900000000");
		waitFor("the platform's message", () -> "用户名已存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void j15ChangePassword() {
		// A separate account is registered so the change leaves the shared admin password alone.
		GetNetHttpByGet.getNet("http://service.example/API/Common/CommonCompanyRegister?Username=pwuser&Password=pw1234&PasswordConfirm=pw1234&Mobile=13900000001");
		EnochTableActivity table = start(EnochTableActivity.class, signIn("pwuser", "pw1234"));
		table.findViewById(R.id.iv_usermange).performClick();
		ModPwd modPwd = start(ModPwd.class, shadowOf(table).getNextStartedActivity());
		assertEquals("pwuser", ((TextView) modPwd.findViewById(R.id.tv_modname_name)).getText().toString());
		changePassword(modPwd, "pw#5678", "pw#5678");
		waitFor("the platform's message", () -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()));
		// The new password is kept in three places: the saved login, MyApplication.user and the
		// push store.
		assertEquals("pw#5678", prefs("savelogin").getString("savepassword", null));
		assertEquals("pw#5678", MyApplication.user.getPassword());
		assertEquals("pw#5678", ReadAndWrite.read(app, "push", new String[] { "pwd" }).get(0));
		// the next start signs in with the new password
		LoginActivity next = start(LoginActivity.class, new Intent());
		assertEquals(EnochTableActivity.class.getName(), waitForStarted(next).getComponent().getClassName());
		assertEquals("pw#5678", MyApplication.user.getPassword());
	}

	@Test
	public void j15PasswordRules() {
		// The user is set directly, without signing in, since the screen reads the current
		// password from MyApplication.user.
		MyApplication.user.setUsername(ADMIN);
		MyApplication.user.setPassword(ADMIN_PWD);
		ModPwd modPwd = start(ModPwd.class, new Intent());
		changePassword(modPwd, "admin456", "admin457");
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		// Three characters fall below the 4-character minimum.
		changePassword(modPwd, "abc", "abc");
		assertEquals("密码需要保持在4-20个字符之间", ShadowToast.getTextOfLatestToast());
		changePassword(modPwd, "", "admin456");
		assertEquals("输入的密码不能为空！", ShadowToast.getTextOfLatestToast());
		// the current password no longer right: the platform's refusal shows, nothing is saved
		MyApplication.user.setPassword("stale");
		changePassword(modPwd, "admin456", "admin456");
		waitFor("the platform's message", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal nothing is written: the saved password stays absent and the user keeps
		// the stale one.
		assertNull(prefs("savelogin").getString("savepassword", null));
		assertEquals("stale", MyApplication.user.getPassword());
	}

	@Test
	public void j16PushOnOff() {
		LiuwenhaoGridViewSelectActivity grid = openGrid(ADMIN, ADMIN_PWD);
		// A menu key down and up opens the grid's menu dialog, whose row leads to the settings
		// screen.
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
			grid.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_MENU));
		((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.ll_menu_settingother).performClick();
		Intent toSettings = shadowOf(grid).getNextStartedActivity();
		SettingOthers settings = start(SettingOthers.class, toSettings);
		CheckBox push = settings.findViewById(R.id.cb_settingothers_push);
		assertTrue(push.isChecked());
		assertFalse(JPushInterface.isPushStopped(app));
		push.performClick();
		assertTrue(JPushInterface.isPushStopped(app));
		// The push switch is kept as the string "false", read back by the next settings screen.
		assertEquals("false", prefs("login").getString("isOpenPush", null));
		assertEquals("报警消息推送，已关闭", ((TextView) settings.findViewById(R.id.tv_settingothers_push_statu)).getText().toString());
		// kept: the next visit shows it off and push stays stopped
		SettingOthers later = start(SettingOthers.class, toSettings);
		push = later.findViewById(R.id.cb_settingothers_push);
		assertFalse(push.isChecked());
		assertTrue(JPushInterface.isPushStopped(app));
		push.performClick();
		assertFalse(JPushInterface.isPushStopped(app));
		assertEquals("true", prefs("login").getString("isOpenPush", null));
		// the row to the password change (J15's other start), shown to all but normal users
		later.findViewById(R.id.rl_settingothers_modpwd).performClick();
		assertEquals(ModPwd.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
		// A user of type 1 does not get the password change row.
		MyApplication.user.setUserType(1);
		assertEquals(View.GONE, start(SettingOthers.class, toSettings).findViewById(R.id.rl_settingothers_modpwd).getVisibility());
	}

	@Test
	public void j18NotificationOpened() {
		signIn(ADMIN, ADMIN_PWD);
		// While signed in, opening a notification goes straight to the table screen and sets
		// MyApplication's push flag.
		app.sendBroadcast(notification(JPushInterface.ACTION_NOTIFICATION_OPENED));
		Intent opened = startedByApp();
		assertEquals(EnochTableActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(MyApplication.isPush_EnochTableActivity);

		// signed out as the exit button leaves it: the login screen, which signs in by itself
		prefs("savelogin").edit().putBoolean("isautologin", false).commit();
		prefs("login").edit().putString("isLogIn", "false").commit();
		MyApplication.mLoginInfo = null;
		prefs("savelogin").edit().putString("savepassword", "").commit(); // the password field left empty
		app.sendBroadcast(notification(JPushInterface.ACTION_NOTIFICATION_OPENED));
		// The receiver now starts the login screen, marked as coming from a push.
		Intent toLogin = startedByApp();
		assertTrue(toLogin.getBooleanExtra("isPush", false));
		LoginActivity login = start(LoginActivity.class, toLogin);
		assertEquals(EnochTableActivity.class.getName(), waitForStarted(login).getComponent().getClassName());
		// the push's stored password, the one used, is what stays saved
		assertEquals(ADMIN_PWD, ReadAndWrite.read(app, "push", new String[] { "pwd" }).get(0));
		assertEquals(ADMIN_PWD, prefs("savelogin").getString("savepassword", null));

		// the other actions are only logged
		app.sendBroadcast(notification(JPushInterface.ACTION_REGISTRATION_ID));
		app.sendBroadcast(notification(JPushInterface.ACTION_NOTIFICATION_RECEIVED));
		idle(200);
		assertTrue(logged("JPush", "[MyReceiver] 接收Registration Id : reg-1"));
		assertTrue(logged("JPush", "[MyReceiver] 接收到推送下来的通知的ID: 7"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void j19BackOnLoginAsksToExit() {
		prefs("savelogin").edit().clear().commit();
		LoginActivity login = start(LoginActivity.class, new Intent());
		// Focus in the name field puts the key events where a user's press would go.
		login.findViewById(R.id.usernameedit).requestFocus();
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
			login.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(login.getString(R.string.exit_confirm), shadowOf(exit).getMessage().toString());
		// The negative button only closes the dialog; the login screen stays open.
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertFalse(exit.isShowing());
		assertFalse(login.isFinishing());
	}

	private Intent startedByApp() {
		// A one-slot holder lets the waiting lambda hand out the intent it took.
		Intent[] next = new Intent[1];
		waitFor("an activity started by the receiver", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	private Intent notification(String action) {
		// The category is the app's package name, and the extras carry registration id reg-1 and
		// notification id 7, which the log checks in j18 look for.
		return new Intent(action).addCategory(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_REGISTRATION_ID, "reg-1").putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7);
	}

	private static void register(EnochZhuCe zhuce, String name, String pwd, String pwdTwo, String phone) {
		text(zhuce, R.id.et_enochzhece_name, name);
		text(zhuce, R.id.et_enochzhece_pwd, pwd);
		text(zhuce, R.id.et_enochzhece_pwdtwo, pwdTwo);
		text(zhuce, R.id.et_enochzhece_phone, phone);
		zhuce.findViewById(R.id.btn_eonchzguce_sure).performClick();
	}

	/** Types the passwords and presses the title bar's "sure" button (android:onClick="sure"). */
	private static void changePassword(ModPwd modPwd, String first, String second) {
		text(modPwd, R.id.et_modpwd_firstpwd, first);
		text(modPwd, R.id.et_modpwd_secondpwd, second);
		// Walks the view tree breadth first from the decor view and clicks the first Button whose
		// text is R.string.sure; the test fails if there is none.
		List<View> views = new ArrayList<>(List.of(modPwd.getWindow().getDecorView()));
		for (int i = 0; i < views.size(); i++) {
			View v = views.get(i);
			// contentEquals compares with the button's CharSequence text whatever its type.
			if (v instanceof Button && modPwd.getString(R.string.sure).contentEquals(((Button) v).getText())) {
				v.performClick();
				return;
			}
			for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++)
				views.add(((ViewGroup) v).getChildAt(c));
		}
		fail("no sure button");
	}

	private static void text(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static List<String> deviceIds() {
		List<String> ids = new ArrayList<>();
		// Keeps the order of the signed-in user's devices, and gives an empty list when there are
		// none.
		for (DeviceInfo d : MyApplication.mLoginInfo.devices)
			ids.add(d.id);
		return ids;
	}

	private static boolean logged(String tag, String msg) {
		// The message must match a logged line exactly.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> msg.equals(l.msg));
	}

	/** Runs the main looper for the given time (where the check is that nothing happens). */
	private static void idle(long ms) {
		// The end time is fixed before waiting; with ms of 0 the condition holds at the first
		// check.
		long end = System.currentTimeMillis() + ms;
		waitFor("idle", () -> System.currentTimeMillis() >= end);
	}
}
