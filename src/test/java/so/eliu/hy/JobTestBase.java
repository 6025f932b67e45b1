package so.eliu.hy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TabHost;

import com.veldelor.EnochTableActivity;
import com.veldelor.LiuwenhaoGridViewSelectActivity;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Platform;

/**
 * What every job's test shares: the stand-in platform for the class, the app started by Robolectric
 * (MyApplication.onCreate installs ExceptionHandler, which ends the JVM; it is kept in
 * {@link #appHandler} and a recorder takes its place, so a thread's exception fails the test
 * instead), a bounded wait that runs the main looper, and signing in through the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
	/** The super user (type 2) and the normal user of stubs/standin/platform.json. */
	protected static final String ADMIN = "admin", ADMIN_PWD = "admin123", GUEST = "guest", GUEST_PWD = "guest123";

	protected static Platform platform;
	protected Thread.UncaughtExceptionHandler appHandler;
	/**
	 * The recorder runs on whichever thread died while the test thread reads the list, so the list
	 * must be thread-safe.
	 */
	protected final List<Throwable> crashes = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void startPlatform() throws Exception {
		platform = Platform.start();
	}

	@AfterClass
	public static void stopPlatform() {
		platform.stop();
	}

	@Before
	public void recordCrashes() {
		// The app's handler is read before the recorder replaces it, so it stays reachable in
		// appHandler.
		appHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
	}

	@After
	public void noThreadCrashed() {
		// Only the first throwable becomes the cause. Any later ones stay in crashes.
		if (!crashes.isEmpty())
			throw new AssertionError("a thread threw", crashes.get(0));
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// The deadline is wall time because the work being waited for runs on real threads, not on
		// the looper's clock.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// The looper is idled before each check, so results posted from other threads are
			// handled before the condition is read.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// The condition is tested before the deadline, so one that holds on the last pass
			// still returns.
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure, not silently.
				throw new AssertionError(e);
			}
		}
	}

	/** The activity the given one started last, waited for. */
	protected static Intent waitForStarted(Activity from) {
		// getNextStartedActivity removes the intent it returns, so the value is kept as it is
		// read. The array lets the lambda store it.
		Intent[] next = new Intent[1];
		waitFor("an activity started by " + from.getClass().getSimpleName(),
				() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Starts an activity of the app with the intent as Android would, through onResume. */
	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		// This runs what the activity posted while being set up.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** The intent of a tab: Robolectric's TabHost records the tabs but starts none of their activities. */
	protected static Intent tab(TabHost tabs, String tag) {
		return shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
	}

	/** Signs in and starts the main screen's "list" tab, the device grid. */
	protected static LiuwenhaoGridViewSelectActivity openGrid(String name, String password) {
		// Signing in starts the tabbed main screen, and the grid is then started by hand from the
		// "list" tab's intent.
		return start(LiuwenhaoGridViewSelectActivity.class, tab(start(EnochTableActivity.class, signIn(name, password)).getTabHost(), "list"));
	}

	/**
	 * Chooses group 总部 and reverses the order of the admin's devices on the platform, so 1003 车库
	 * (in no group) comes first: the grid shows 前门 and 后院 at 0 and 1 of its own list, which
	 * differ from their positions in the full list. Called again, it restores both.
	 */
	protected static void chooseGroupWithGarageFirst() {
		// This toggles between "g1" and null, which is why a second call restores the choice.
		MyApplication.strOfChoice = MyApplication.strOfChoice == null ? "g1" : null;
		// This reaches into the platform's private data. The reversal changes what the platform
		// answers on later requests.
		Map<String, Object> data = ReflectionHelpers.getField(platform, "data");
		for (Object account : (List<?>) data.get("accounts"))
			if (ADMIN.equals(((Map<?, ?>) account).get("name")))
				Collections.reverse((List<?>) ((Map<?, ?>) account).get("devices"));
	}

	/** The latest toast, waited for, then forgotten. */
	protected static String toast() {
		waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
		String text = ShadowToast.getTextOfLatestToast();
		ShadowToast.reset();
		return text;
	}

	/** The number in a row of the stand-in's picture: 8x8 blocks, bit 0 first, white for 1. */
	protected static int patternBits(IntBinaryOperator luma, int row, int count) {
		int value = 0;
		for (int b = 0; b < count; b++)
			if (luma.applyAsInt(b * 8 + 4, row) > 128)
				value |= 1 << b;
		return value;
	}

	/** Signs in on the login screen with no saved login and returns the intent it starts. */
	protected static Intent signIn(String name, String password) {
		// Clearing "savelogin" means an earlier test's saved login can't fill the fields.
		RuntimeEnvironment.getApplication().getSharedPreferences("savelogin", Activity.MODE_PRIVATE).edit().clear().commit();
		LoginActivity login = start(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.usernameedit)).setText(name);
		((EditText) login.findViewById(R.id.pwdedit)).setText(password);
		login.findViewById(R.id.loginbtn).performClick();
		Intent next = waitForStarted(login);
		// A successful login leads to EnochTableActivity and leaves mLoginInfo set.
		assertEquals(EnochTableActivity.class.getName(), next.getComponent().getClassName());
		assertNotNull(MyApplication.mLoginInfo);
		return next;
	}
}
