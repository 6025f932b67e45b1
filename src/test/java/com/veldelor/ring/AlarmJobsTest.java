/*
 * Drives the alarm list and alarm clip screens through their real views and checks them against
 * the alarms the platform object holds, reading private fields by reflection where no view shows a
 * value. Helpers find grid cells once laid out, open a channel's list from its long-press menu,
 * send finger drags to the pull-to-refresh view, and inspect the clip renderer's held frame, the
 * audio player's last samples and the running threads. Each next screen is started by hand from
 * the intent the previous one fired, so a test follows one screen at a time.
 */
package com.veldelor.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldelor.LiuwenhaoGridViewSelectActivity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntBinaryOperator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import so.eliu.hy.JobTestBase;
import so.eliu.hy.MyApplication;
import so.eliu.hy.R;
import so.eliu.hy.sqcto.AudioPlayer;
import standin.Platform;

/**
 * J10 (alarm list) and J11 (alarm clip), reached as the user does: sign in, the "list" tab's grid,
 * a long press on a channel, "alarm video". Stand-in data: device 1001 channel 0 (port 1) has
 * alarms 7, 8, 9, channel 1 (port 2) alarm 10 (6 s, with sound); device 1003's channel has none.
 */
public class AlarmJobsTest extends JobTestBase {
	private LiuwenhaoGridViewSelectActivity grid;
	private Intent listIntent;

	private void openGrid() {
		grid = openGrid(ADMIN, ADMIN_PWD);
	}

	private View cell(int position) {
		// Scrolls the grid to the cell and waits until it is laid out; only visible cells have
		// child views, so the child index is the position minus the first visible position.
		GridView cells = grid.findViewById(R.id.LiuwenhaoGridViewOne11);
		cells.setSelection(position);
		waitFor("grid cell " + position, () -> cells.getChildCount() > 0
				&& cells.getFirstVisiblePosition() <= position && position <= cells.getLastVisiblePosition());
		return cells.getChildAt(position - cells.getFirstVisiblePosition());
	}

	/** The cell's alarm badge, null when it is hidden. */
	private String badge(int position) {
		TextView badge = cell(position).findViewById(R.id.tv_item_select_num);
		// A hidden badge gives null rather than its stale text, so a cleared count reads as null.
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
	}

	/** Long-presses the cell, picks "alarm video" in the menu and starts the list it asks for. */
	private RingListView alarmList(int position) {
		GridView cells = grid.findViewById(R.id.LiuwenhaoGridViewOne11);
		// The listener is called directly with the cell's position as both position and id, as a
		// real long press would pass for this grid.
		cells.getOnItemLongClickListener().onItemLongClick(cells, cell(position), position, position);
		// The menu is a PopupWindow, found through Robolectric's record of the latest one shown.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.ll_tv_popMenu_ringvedio).performClick();
		listIntent = waitForStarted(grid);
		return start(RingListView.class, listIntent);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(RingListView list, int id) {
		return text(list.getWindow().getDecorView(), id);
	}

	private static String row(ListView rows, int child) {
		View row = rows.getChildAt(child);
		// Joins the time and duration texts with a space, e.g. a row reads as its time followed by
		// "时长：5秒".
		return text(row, R.id.tvtime_grid_item) + " " + text(row, R.id.tvlong_grid_item);
	}

	/** A finger drag on the view from one height to another. */
	private static void drag(View view, float from, float to) {
		long t = SystemClock.uptimeMillis();
		// The gesture keeps x at 100 and moves y in ten even steps 10 ms apart; from 300 to 20,
		// step 5 is at 300 - 280 * 5 / 10 = 160.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 100, to, 0));
	}

	/** The title bar's back button. */
	private static void back(RingListView list) {
		// Rests on the layout order: the title bar is the first child of the screen holding the
		// count text, and the back button is the title bar's first child.
		ViewGroup screen = (ViewGroup) list.findViewById(R.id.tv_ringnum_ringlistview).getParent();
		((ViewGroup) screen.getChildAt(0)).getChildAt(0).performClick();
	}

	/** An alarm arriving at the stand-in's alarm server for a channel of device 1001. */
	@SuppressWarnings("unchecked")
	private static void addAlarm(int channel, int id, String time) {
		// Finds device 1001 in the platform's private data map and appends to one channel's alarm
		// list, so the next request to the platform includes the new alarm.
		for (Object d : (List<Object>) ((Map<String, Object>) field(platform, Platform.class, "data")).get("devices"))
			if ("1001".equals(((Map<String, Object>) d).get("ID"))) {
				Map<String, Object> ch = (Map<String, Object>) ((List<Object>) ((Map<String, Object>) d).get("Channels")).get(channel);
				// The copy makes the map mutable, as Map.of is not; every added alarm lasts 5
				// seconds.
				Map<String, Object> alarm = new LinkedHashMap<>(Map.of("AlarmId", id, "AlarmTime", time, "Duration", 5));
				((List<Object>) ch.get("alarms")).add(alarm);
			}
	}

	private static Object field(Object owner, Class<?> type, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			// Turns a missing or unreadable field into a test failure without checked exceptions
			// at each caller.
			throw new AssertionError(e);
		}
	}

	/**
	 * What the clip's renderer holds to draw: the stand-in's picture carries its stream code
	 * (device id * 16 + port) and the second of the day in the two bottom rows of 8x8 blocks.
	 */
	private static int[] shownFrame(RingLive live) {
		Object render = field(live, RingLive.class, "render");
		// Holding the renderer's monitor, as its synchronized methods do, keeps a frame from being
		// copied in while it is read.
		synchronized (render) {
			byte[] y = (byte[]) field(render, render.getClass(), "mY");
			int w = (int) field(render, render.getClass(), "mWidth"), h = (int) field(render, render.getClass(), "mHeight");
			if (y == null || w == 0)
				return null;
			// Masking with 255 turns the signed byte into a luma of 0 to 255.
			IntBinaryOperator luma = (x, row) -> y[row * w + x] & 255;
			// Rows h - 12 and h - 4 lie in the middle of the second-last and last 8-pixel block
			// rows; for h = 720 they are rows 708 and 716.
			return new int[] { patternBits(luma, h - 12, 20), patternBits(luma, h - 4, 17) };
		}
	}

	/** The samples the audio player last handed to its AudioTrack. */
	private static short[] played() {
		return (short[]) field(null, AudioPlayer.class, "linearBuf");
	}

	private static boolean clipThreadsRunning() {
		// Any frame of a class whose name starts with RingVedioParse's name counts, so threads of
		// its nested classes are found too.
		return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
				.anyMatch(f -> f.getClassName().startsWith(RingVedioParse.class.getName())));
	}

	/** Opens channel 1's list, taps its row (alarm 10) and starts the clip screen it asks for. */
	private RingVedio alarm10Clip() {
		openGrid();
		RingListView list = alarmList(1);
		ListView rows = list.getListView();
		waitFor("the alarm row", () -> rows.getChildCount() == 1);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		// The sample buffer is static and outlives earlier tests, so it is zeroed before the clip
		// starts and any nonzero sample seen later comes from this clip.
		Arrays.fill(played(), (short) 0);
		return start(RingVedio.class, waitForStarted(list));
	}

	@Test
	public void alarmListFromTheGridsMenu() {
		// Twenty more alarms, ids 101 to 120, join alarm 10 on channel 1, giving the badge count
		// of 21.
		for (int k = 1; k <= 20; k++)
			addAlarm(1, 100 + k, String.format("2024-05-03 08:%02d:00", k));
		chooseGroupWithGarageFirst();
		openGrid();
		waitFor("channel 1's badge", () -> "21".equals(badge(1)));
		RingListView list = alarmList(1);
		ListView rows = list.getListView();
		// The first page holds the 20 newest alarms, so alarm 10 is not yet listed.
		waitFor("the newest page with its pictures", () -> rows.getCount() == 20 && rows.getChildCount() > 0
				&& ((ImageView) rows.getChildAt(0).findViewById(R.id.iv_grid_item)).getDrawable() != null);
		assertEquals("报警的数目：21", text(list, R.id.tv_ringnum_ringlistview));
		assertEquals("最后的报警时间：2024-05-03 08:20:00", text(list, R.id.tv_ringlasttime_ringlistview));
		assertEquals("2024-05-03 08:20:00 时长：5秒", row(rows, 0));
		Bitmap picture = ((BitmapDrawable) ((ImageView) rows.getChildAt(0).findViewById(R.id.iv_grid_item)).getDrawable()).getBitmap();
		assertEquals(320, picture.getWidth());

		View pull = list.findViewById(R.id.main_pull_refresh_view);
		rows.setSelection(19);
		waitFor("the list's end", () -> !rows.canScrollVertically(1));
		assertNull(MyApplication.list.get(0).bitmap); // the picture of the row scrolled off is let go
		// Dragging up at the list's end asks for the older page, which adds alarm 10, the 6-second
		// row.
		drag(pull, 300, 20);
		waitFor("the older page", () -> rows.getCount() == 21);
		rows.setSelection(20);
		waitFor("the older alarm at the end", () -> row(rows, rows.getChildCount() - 1).equals("2024-05-02 10:05:00 时长：6秒"));

		addAlarm(1, 121, "2024-05-04 09:00:00");
		rows.setSelection(0);
		waitFor("the list's top", () -> !rows.canScrollVertically(-1));
		// Dragging down at the top asks for newer alarms, bringing in the one just added with id
		// 121.
		drag(pull, 20, 300);
		waitFor("the newer alarm on top", () -> rows.getCount() == 22 && row(rows, 0).equals("2024-05-04 09:00:00 时长：5秒"));

		back(list);
		assertEquals(100, shadowOf(list).getResultCode());
		// The list's result is handed to the grid by hand, which then clears channel 1's badge
		// while channel 0 keeps its 3.
		shadowOf(grid).receiveResult(listIntent, 100, null);
		waitFor("the badge cleared", () -> badge(1) == null);
		assertEquals("3", badge(0));
		chooseGroupWithGarageFirst(); // again: restored
	}

	@Test
	public void aChannelWithNoAlarmsShowsAnEmptyList() {
		openGrid();
		RingListView list = alarmList(2); // device 1003
		ListView rows = list.getListView();
		waitFor("the (empty) rows", () -> rows.getAdapter() != null);
		assertEquals("报警的数目：0", text(list, R.id.tv_ringnum_ringlistview));
		assertEquals("最后的报警时间：", text(list, R.id.tv_ringlasttime_ringlistview));
		View pull = list.findViewById(R.id.main_pull_refresh_view);
		for (float[] move : new float[][] { { 20, 300 }, { 300, 20 } }) {
			drag(pull, move[0], move[1]);
			// Each drag first moves the pull view and it springs back once the platform answers,
			// in both directions, while the list stays empty.
			assertTrue(pull.getScrollY() != 0);
			waitFor("the pull to be answered", () -> pull.getScrollY() == 0);
		}
		assertEquals(0, rows.getCount());
	}

	@Test
	public void afterVisitsTheBadgeCountsOnlyUnseenAlarms() {
		openGrid();
		for (int visit = 0; visit < 2; visit++) {
			RingListView list = alarmList(0);
			ListView rows = list.getListView();
			waitFor("the rows", () -> rows.getChildCount() > 0);
			assertEquals(3, rows.getCount());
			assertEquals("2024-05-02 14:10:40 时长：10秒", row(rows, 0));
			// a pull-down finding nothing newer (the next visit starts afresh)
			View pull = list.findViewById(R.id.main_pull_refresh_view);
			drag(pull, 20, 300);
			waitFor("the pull to be answered", () -> pull.getScrollY() == 0);
			// The first visit leaves by the system back key and the second by the title bar's
			// button, so both exits are covered.
			if (visit == 0)
				list.onBackPressed();
			else
				back(list);
		}
		openGrid();
		// Channel 0's alarms were all seen, so its count drops to "0" and its badge hides, while
		// channel 1 still counts alarm 10 as unseen.
		waitFor("the alarm counts", () -> MyApplication.mLoginInfo.devices.get(0).channels.get(0).ringNum != null
				&& "1".equals(badge(1)));
		assertEquals("0", MyApplication.mLoginInfo.devices.get(0).channels.get(0).ringNum);
		assertNull(badge(0));
	}

	@Test
	public void alarmClipFromARow() {
		RingVedio clip = alarm10Clip();
		assertEquals(1, clip.getIntent().getIntExtra("channalNum", -1));
		RingLive live = clip.findViewById(R.id.ringvedio_live);
		// A one-slot holder lets the waiting lambda hand out the frame it read.
		int[][] frame = new int[1][];
		waitFor("a frame of the clip", () -> (frame[0] = shownFrame(live)) != null);
		// Stream code 1001 * 16 + 2 = 16018 is device 1001's port 2, the port of channel 1.
		assertEquals(1001 * 16 + 2, frame[0][0]);
		// Alarm 10 starts at 10:05:00, second 36300 of the day, and lasts 6 seconds, so the shown
		// frame lies in seconds 36300 to 36305.
		assertTrue("second " + frame[0][1], frame[0][1] >= 10 * 3600 + 5 * 60 && frame[0][1] < 10 * 3600 + 5 * 60 + 6);
		waitFor("the clip's sound", () -> played()[0] != 0);
		Object parser = field(live, RingLive.class, "mParser");
		live.performClick();
		assertTrue(clip.isFinishing());
		waitFor("the clip's threads to end", () -> !clipThreadsRunning());
		assertNull(field(parser, RingVedioParse.class, "mCamSock")); // its connection closed
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-port-xxxhdpi") // a 1440x2560 phone held upright
	public void theClipsThreadsEndWhenTheAlarmServerEndsIt() {
		RingVedio clip = alarm10Clip();
		RingLive live = clip.findViewById(R.id.ringvedio_live);
		// The w360dp xxxhdpi screen is 1440 pixels wide, so a 1280x720 frame fitted to that width
		// is 1440 * 720 / 1280 = 810 pixels high.
		assertEquals(1440 * 720 / 1280, live.getLayoutParams().height); // the 1280x720 frame at the screen's width
		waitFor("a frame of the clip", () -> shownFrame(live) != null);
		// The clip's 6 seconds run out on the platform's side, and the threads must stop without
		// any tap.
		waitFor("the clip's threads to end with it", () -> !clipThreadsRunning());
		live.performClick();
		assertTrue(clip.isFinishing());
	}
}
