/*
 * Drives the live screen SqCtoPlayer and the recordings screen it opens against the platform that
 * JobTestBase starts for the class. The tests cover picture, sound, talk-back, gestures,
 * favourites and replay. Each live test signs in, opens the device grid, taps a cell and builds
 * the screen from the intent the grid starts. Helpers turn the calendar wheels, fling the picture
 * and drag the seek bar with synthetic MotionEvents. Pictures are checked through the bit rows at
 * the frame's foot read by patternBits, and sound through a shadow that keeps the 16-bit samples
 * written to AudioTrack. Platform data changed through reflection is put back in finally blocks,
 * because the platform lives for the whole class.
 */
package so.eliu.hy.sqcto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.common.view.GLLivePreview;
import com.common.view.LivePreview;
import com.common.view.WheelView;
import com.veldelor.LiuwenhaoGridViewSelectActivity;
import com.veldelor.ReadAndWrite;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntBinaryOperator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import so.eliu.hy.ChannelInfo;
import so.eliu.hy.Const;
import so.eliu.hy.DeviceInfo;
import so.eliu.hy.JobTestBase;
import so.eliu.hy.MyApplication;
import so.eliu.hy.R;
import so.eliu.hy.ReplayActivity;
import so.eliu.hy.widget.CusCalendar;

/**
 * J6 live picture and sound, J7 talk-back and J8 recordings, all from the live screen. The stand-in's
 * picture carries its stream code (device id * 16 + channel port) and second of day in two rows of
 * 8x8 blocks at its foot (stubs/standin/Media.java).
 */
@Config(shadows = SqCtoPlayerTest.RecordingTrack.class)
public class SqCtoPlayerTest extends JobTestBase {

	/** Keeps what the app writes to AudioTrack as 16-bit samples (Robolectric records only bytes). */
	@Implements(AudioTrack.class)
	public static class RecordingTrack extends ShadowAudioTrack {
		/**
		 * The list is static so every shadow instance shares it, and copy-on-write so the app's
		 * audio thread can add while the test thread reads. Tests clear it before they rely on its
		 * contents.
		 */
		static final List<short[]> written = new CopyOnWriteArrayList<>();

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			// Only the range offset to offset + size is copied, so a later reuse of the app's
			// buffer cannot change a recorded write.
			written.add(Arrays.copyOfRange(data, offset, offset + size));
			// Returning size reports every sample as written.
			return size;
		}
	}

	@Test
	public void liveScreenFromTheGrid() {
		ActivityController<SqCtoPlayer> live = openLive(1); // device 1001, channel port 2
		SqCtoPlayer player = live.get();
		GLLivePreview view = (GLLivePreview) player.findViewById(R.id.Full_View);
		// The screen's own start stops at the expiry check, so the toast is shown and nothing
		// plays.
		assertEquals(player.getString(R.string.device_timeout), ShadowToast.getTextOfLatestToast());
		assertFalse(view.isPlaying());

		// Behind the expiry check: what setSinglePreviewStart does once it passes, with the sound
		// that requestSinglePreview asks for after the one-second tick turned it on.
		DeviceInfo info = MyApplication.mLoginInfo.devices.get(SqCtoPlayer.mDeviceIndex);
		// Index 1 is the device's second channel, port 2, which gives the stream code checked
		// below.
		ChannelInfo channel = info.channels.get(1);
		File thumbnail = new File(DeviceInfo.imagePath, "images/" + channel.thumbsName);
		// The thumbnail is deleted first, so the later wait proves it was written during this run.
		thumbnail.delete();
		RecordingTrack.written.clear();
		// The last argument, true, asks for sound as well as picture.
		view.setPreviewParser(0, property(info, channel, true));
		view.start();
		try {
			Object render = ReflectionHelpers.getField(view, "render");
			// The render keeps mWidth at 0 until a frame is decoded, so a positive width means
			// there is a picture to read.
			waitFor("a decoded frame", () -> (Integer) ReflectionHelpers.getField(render, "mWidth") > 0);
			byte[] y = ReflectionHelpers.getField(render, "mY");
			int w = ReflectionHelpers.getField(render, "mWidth"), h = ReflectionHelpers.getField(render, "mHeight");
			// The product 320 * 240 is 76800 luma bytes, one per pixel.
			assertEquals(320 * 240, w * h);
			IntBinaryOperator luma = (x, row) -> y[row * w + x] & 0xff;
			// The row 12 pixels above the foot holds the stream code in 20 bits: 1001 * 16 + 2 =
			// 16018, which fits below 2^20.
			assertEquals(1001 * 16 + 2, patternBits(luma, h - 12, 20));
			// The row 4 pixels above the foot holds the second of day in 17 bits, and 86399 fits
			// below 131072. floorMod accepts a frame made just before midnight: at clock 2 with a
			// picture of 86399, late is -86397, which becomes 3.
			int late = LocalTime.now().toSecondOfDay() - patternBits(luma, h - 4, 17);
			assertTrue("picture " + late + " s late", Math.floorMod(late, 86400) < 5);

			TextView speed = (TextView) player.findViewById(R.id.tv_speed);
			// The pattern needs at least one non-zero digit, so "0 KB" and "0.0 KB" do not end the
			// wait.
			waitFor("the speed text", () -> speed.getText().toString().matches("[0-9.]*[1-9][0-9.]* KB"));
			waitFor("sound", () -> !RecordingTrack.written.isEmpty());
			short[] sound = RecordingTrack.written.get(0);
			assertEquals(800, sound.length); // one A-law record a frame: 8000 Hz / 10 fps
			int peak = 0;
			for (short s : sound)
				peak = Math.max(peak, Math.abs(s));
			// The peak must lie within 500 of 8000 either way.
			assertTrue("peak " + peak, peak > 7500 && peak < 8500); // the stand-in's tone
			waitFor("the channel's thumbnail", thumbnail::exists);
		} finally {
			// The view is stopped before the activity goes down, so its decoding ends even when an
			// assertion failed.
			view.stop();
			live.pause().stop().destroy();
		}
	}

	@Test
	@Config(qualifiers = "w1280dp-h2000dp")
	public void pictureFillsTheWidthOfALargeScreen() {
		// Cell 0 is device 1001's first channel.
		ActivityController<SqCtoPlayer> live = openLive(0);
		assertEquals(720, live.get().findViewById(R.id.Full_View).getLayoutParams().height); // 1280x720 on 1280 pixels
		live.pause().stop().destroy();
	}

	@Test
	public void pictureAskedForAgainAfterAPause() {
		List<Activity> started = new ArrayList<>();
		// The callback lets the test check that Robolectric's setup passed through
		// onActivityStarted.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityStarted(Activity a) { started.add(a); }
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
		ActivityController<SqCtoPlayer> live = openLive(0);
		SqCtoPlayer player = live.get();
		assertTrue(started.contains(player)); // the framework's start work ran
		TextView speed = (TextView) player.findViewById(R.id.tv_speed);
		// Waiting for the first tick makes the pause come after the screen's one-second timer has
		// run once.
		waitFor("the first tick", () -> speed.getText().toString().endsWith(" KB"));
		// The earlier toast is cleared, so the wait below can only be met by a toast raised after
		// the resume.
		ShadowToast.reset();
		live.pause().resume(); // another screen came over it and went
		// The toast appears again only if resuming asked for the picture again.
		waitFor("the picture asked for again", () -> ShadowToast.showedToast(player.getString(R.string.device_timeout)));
		live.pause().stop().destroy();
	}

	@Test
	public void errorInTheStreamHeaderIsShown() {
		ActivityController<SqCtoPlayer> live = openLive(2); // device 1003, offline
		SqCtoPlayer player = live.get();
		String offline = player.getString(R.string.device_offline);
		// The error overlay is shown for an offline device.
		assertEquals(View.VISIBLE, player.findViewById(R.id.fl_sqctoplayer).getVisibility());
		assertEquals(offline, ((TextView) player.findViewById(R.id.tv_sqctoplaer_faile)).getText().toString());

		GLLivePreview view = (GLLivePreview) player.findViewById(R.id.Full_View);
		DeviceInfo info = MyApplication.mLoginInfo.devices.get(SqCtoPlayer.mDeviceIndex);
		// The last argument, false, asks for picture only.
		view.setPreviewParser(0, property(info, info.channels.get(0), false));
		view.start();
		try {
			// The device's header result 400 must reach the user as the offline message.
			waitFor("the header's result 400 as a message", () -> ShadowToast.showedToast(offline));
			assertFalse(view.isPlaying());
		} finally {
			view.stop();
			live.pause().stop().destroy();
		}
	}

	@Test
	public void restoredWithoutSignInCloses() {
		MyApplication.mLoginInfo = null; // the process was started again with this screen on top
		// Only create() runs, and with no login info the activity must finish there.
		SqCtoPlayer player = Robolectric.buildActivity(SqCtoPlayer.class, new Intent().putExtra("deviceid", "1001")).create().get();
		assertTrue(player.isFinishing());
	}

	@Test
	public void flingSwipeAndFavourite() {
		ActivityController<SqCtoPlayer> live = openLive(1);
		SqCtoPlayer player = live.get();
		View view = player.findViewById(R.id.Full_View);
		// The platform's per-channel pan, tilt and zoom totals are keyed by "device/channel". The
		// entry is removed so the check sees only this test's moves.
		Map<String, int[]> ptz = ReflectionHelpers.getField(ReflectionHelpers.getField(platform, "devices"), "ptz");
		ptz.remove("1001/1");
		player.findViewById(R.id.btn_yuntai).performClick(); // PTZ on
		fling(view, 200, 0); // right: 106
		fling(view, 0, -200); // up: 100
		// The right fling adds 1 to pan and the up fling adds -1 to tilt, and zoom stays at 0.
		assertArrayEquals(new int[] { 1, -1, 0 }, ptz.get("1001/1")); // pan, tilt, zoom at the device

		player.findViewById(R.id.btn_yuntai).performClick(); // PTZ off: a swipe changes channel
		fling(view, -200, 0); // next: past 1001's last channel to 1003's first
		// Index 1 of the signed-in device list is 1003.
		assertEquals(1, SqCtoPlayer.mDeviceIndex);
		// The swipe lands on 1003's first channel, 0.
		assertEquals(0, (int) ReflectionHelpers.getField(player, "curChannelId"));
		fling(view, 200, 0); // back to 1001's last channel
		assertEquals(0, SqCtoPlayer.mDeviceIndex);
		// Back on 1001, the channel is its second one, 1.
		assertEquals(1, (int) ReflectionHelpers.getField(player, "curChannelId"));

		ImageView favourite = (ImageView) player.findViewById(R.id.btn_sqctoplayer_save);
		// The first tap stores 1001 in the favourites and shows the selected icon, and the second
		// tap removes it.
		favourite.performClick();
		assertTrue(ReadAndWrite.read(player, Const.COLLECTION, "1001"));
		assertEquals(R.drawable.realtimevideo_fav_selected, shadowOf(favourite.getDrawable()).getCreatedFromResId());
		favourite.performClick();
		assertFalse(ReadAndWrite.read(player, Const.COLLECTION, "1001"));
		live.pause().stop().destroy();
	}

	/**
	 * The flag is volatile because the test thread sets it and the recording thread reads it.
	 */
	private static volatile boolean hungUp;

	@Test
	public void talkBack() throws Exception {
		hungUp = false;
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				try { // 8000 samples a second; quiet while the device hangs up
					// At 8000 samples a second, size samples take size / 8 ms, so 160 samples take
					// 20 ms. Once hung up, each read sleeps 2 s.
					Thread.sleep(hungUp ? 2000 : size / 8);
				} catch (InterruptedException e) {
					return 0;
				}
				// A constant sample makes the echo recognisable exactly after A-law coding.
				Arrays.fill(buffer, offset, offset + size, (short) -1234);
				return size;
			}
		});
		ActivityController<SqCtoPlayer> live = openLive(0);
		SqCtoPlayer player = live.get();
		RecordingTrack.written.clear();
		// The array holds 160 zero bytes, half of a 320-byte frame.
		byte[] half = new byte[160];
		player.findViewById(R.id.btn_open_duijiang).performClick();
		try {
			waitFor("talk connected", () -> ShadowToast.showedToast(player.getString(R.string.talking_connected)));
			assertTrue(ShadowToast.showedToast(player.getString(R.string.talking_connecting)));
			// the stand-in sends back what it gets: the microphone's A-law in the reply's 320-byte frames
			short[] echo = new short[320];
			Arrays.fill(echo, (short) -1248); // -1234 through A-law
			waitFor("the echo played", () -> RecordingTrack.written.stream().anyMatch(f -> Arrays.equals(echo, f)));
		} finally { // the stand-in sends half a frame, then hangs up
			// Setting the flag first slows the microphone before the platform's sockets are
			// written.
			hungUp = true;
			Thread.sleep(200);
			Set<Socket> open = ReflectionHelpers.getField(ReflectionHelpers.getField(platform, "devices"), "open");
			for (Socket s : open) {
				s.getOutputStream().write(half);
				// Shutting down output ends the stream the app reads, after the half frame.
				s.shutdownOutput();
			}
		}
		waitFor("talk aborted", () -> ShadowToast.showedToast(player.getString(R.string.talking_abort)));
		short[] played = new short[half.length];
		// The half frame is decoded the same way, to compare with what the app played.
		G711.alaw2linear(half, played, half.length);
		assertTrue("half a frame played as it came", RecordingTrack.written.stream().anyMatch(f -> Arrays.equals(played, f)));
		live.pause().stop().destroy();
	}

	@Test
	public void talkWhileThePictureHasSoundThenTheList() throws IOException {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				try { // 8000 silent samples a second
					// The buffer is left untouched, so it holds whatever it already had.
					Thread.sleep(size / 8);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		ActivityController<SqCtoPlayer> live = openLive(0); // device 1001, channel port 1, with sound
		SqCtoPlayer player = live.get();
		GLLivePreview view = (GLLivePreview) player.findViewById(R.id.Full_View);
		DeviceInfo info = MyApplication.mLoginInfo.devices.get(SqCtoPlayer.mDeviceIndex);
		view.setPreviewParser(0, property(info, info.channels.get(0), true)); // behind the expiry check
		view.start();
		// This is the platform's set of device sockets that are still open.
		Set<Socket> open = ReflectionHelpers.getField(ReflectionHelpers.getField(platform, "devices"), "open");
		try {
			// The wait needs the picture connected and playing, not only started.
			waitFor("the picture", () -> view.isPlaying() && !view.isConnecting());
			player.findViewById(R.id.btn_open_duijiang).performClick();
			waitFor("talk connected", () -> ShadowToast.showedToast(player.getString(R.string.talking_connected)));
			assertFalse(view.isPlaying()); // stopped for the talk
			player.findViewById(R.id.btn_list).performClick();
			// Tapping the list button must close the talk connection, so the set becomes empty.
			waitFor("the talk closed", open::isEmpty);
		} finally {
			// Ending every socket left open keeps a failed test from leaving a talk connection
			// behind.
			for (Socket s : open)
				s.shutdownOutput();
			live.pause().stop().destroy();
		}
	}

	@Test
	public void recordingsFromTheLiveScreen() {
		ActivityController<SqCtoPlayer> live = openLive(0); // device 1001, channel port 1
		SqCtoPlayer player = live.get();
		player.findViewById(R.id.btn_replay_play).performClick();
		// The live screen starts the recordings for a result, and Robolectric records the intent
		// without starting it, so the screen is built by hand.
		Intent next = shadowOf(player).getNextStartedActivityForResult().intent;
		assertEquals(ReplayActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<ReplayActivity> replay = Robolectric.buildActivity(ReplayActivity.class, next).setup();
		ReplayActivity screen = replay.get();
		LivePreview preview = (LivePreview) screen.findViewById(R.id.replay_live);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.processseek);
		try {
			CusCalendar calendar = calendar();
			assertEquals("2024-05-02", calendar.getSelectDate()); // the last recorded day
			// A day of -1 keeps the selected day.
			choose(calendar, -1, 9, 30);
			waitFor("the clip from 09:30", () -> second(preview) >= 9 * 3600 + 30 * 60);
			// The clip must start within 5 seconds of 09:30, that is 34200.
			assertTrue(second(preview) < 9 * 3600 + 30 * 60 + 5);
			// The clip runs one hour, from 09:00.
			assertEquals("01:00:00", ((TextView) screen.findViewById(R.id.totaltime)).getText().toString());
			int at = bar.getProgress();
			// Progress counts seconds from 09:00, so 09:30 is 1800.
			assertTrue(at >= 1800);
			waitFor("ReplayHandler's tick", () -> bar.getProgress() > at);
			// Advancing the main looper 1.5 s lets the time text catch up to just past 00:30:00.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			assertTrue(((TextView) screen.findViewById(R.id.processtime)).getText().toString().startsWith("00:30:0"));

			// Dropping the thumb a sixth of the way along a 3600 s bar lands near 600 s, under the
			// 1000 checked below.
			drag(bar, bar.getWidth() / 6f);
			int from = 9 * 3600 + bar.getProgress();
			assertTrue(bar.getProgress() < 1000);
			// Replay must restart within 3 s of the dragged second.
			waitFor("the clip from the dragged second", () -> Math.abs(second(preview) - from) < 3);
		} finally {
			preview.stop();
			replay.pause().stop().destroy();
			live.pause().stop().destroy();
		}
	}

	@Test
	public void clipOfAnotherSizeIsShownWhole() {
		ActivityController<ReplayActivity> replay = openReplay();
		LivePreview preview = (LivePreview) replay.get().findViewById(R.id.replay_live);
		// The device's data map is the platform's own, so changes made to it are seen by the app's
		// next request.
		Map<String, Object> device = ReflectionHelpers.callInstanceMethod(platform, "device", ClassParameter.from(String.class, "1001"));
		try {
			choose(calendar(), -1, 9, 30);
			waitFor("the clip from 09:30", () -> second(preview) >= 9 * 3600 + 30 * 60);
			device.put("width", 176); // the camera recorded the 14:00 clip at 176x144
			device.put("height", 144);
			replay.get().findViewById(R.id.replay_timePop).performClick();
			choose(calendar(), -1, 14, 10);
			waitFor("the clip from 14:10", () -> second(preview) >= 14 * 3600 + 10 * 60);
			// The shown bitmap takes the clip's own width, 176, not the earlier 320.
			assertEquals(176, ((Bitmap) ReflectionHelpers.getField(preview, "showBitmap")).getWidth());
		} finally {
			// The default size is restored, since the platform serves the whole class.
			device.put("width", 320);
			device.put("height", 240);
			preview.stop();
			replay.pause().stop().destroy();
		}
	}

	@Test
	public void timeWithoutClipGetsTheMessage() {
		ActivityController<ReplayActivity> replay = openReplay();
		ReplayActivity screen = replay.get();
		String noVideo = screen.getString(R.string.no_video);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.processseek);
		Map<String, Object> device = ReflectionHelpers.callInstanceMethod(platform, "device", ClassParameter.from(String.class, "1001"));
		@SuppressWarnings("unchecked")
		List<Object> clips = (List<Object>) ((Map<String, Object>) ((List<?>) device.get("Channels")).get(0)).get("clips");
		Object firstDay = clips.get(0);
		try {
			choose(calendar(), -1, 12, 0); // between that day's clips
			waitFor("no clip at 12:00", () -> ShadowToast.showedToast(noVideo));
			screen.findViewById(R.id.replay_timePop).performClick();
			choose(calendar(), -1, 9, 30);
			// A maximum of 3600 means a one-hour clip was loaded.
			waitFor("a clip playing", () -> bar.getMax() == 3600);

			// the device lost 2024-05-01's recording after it listed the day: its clip list is ["FALSE"]
			clips.remove(firstDay);
			ShadowToast.reset();
			screen.findViewById(R.id.replay_timePop).performClick();
			// Day index 0 is the first day of the month, 2024-05-01.
			choose(calendar(), 0, 8, 10);
			waitFor("no clip that day", () -> ShadowToast.showedToast(noVideo));
			drag(bar, bar.getWidth() / 2f); // with no list, nothing is replayed
		} finally {
			// The first day's clips go back at index 0, their place before the test.
			if (!clips.contains(firstDay))
				clips.add(0, firstDay);
			((LivePreview) screen.findViewById(R.id.replay_live)).stop();
			replay.pause().stop().destroy();
		}
	}

	@Test
	public void dayPastTheEndOfTheMonthTurnedToTakesItsLastDay() {
		ActivityController<ReplayActivity> replay = openReplay();
		try {
			CusCalendar calendar = calendar();
			((WheelView) calendar.findViewById(R.id.day)).setCurrentItem(30);
			assertEquals("2024-05-31", calendar.getSelectDate());
			// a finger turns the month wheel down by one item, back to April
			WheelView month = calendar.findViewById(R.id.month);
			long t = SystemClock.uptimeMillis();
			month.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
			// A move of a fifth of the wheel's height turns it by one item.
			month.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 10 + month.getHeight() / 5, 0));
			month.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10 + month.getHeight() / 5, 0));
			// April has 30 days, so the 31st becomes the 30th.
			assertEquals("2024-04-30", calendar.getSelectDate());
		} finally {
			((LivePreview) replay.get().findViewById(R.id.replay_live)).stop();
			replay.pause().stop().destroy();
		}
	}

	/** Signs in and opens the recordings of device 1001's first channel. */
	private static ActivityController<ReplayActivity> openReplay() {
		// Signing in only sets the login info, and the intent it starts is not used.
		signIn(ADMIN, ADMIN_PWD);
		// Index 0 and port 0 are device 1001 and its first channel.
		return Robolectric.buildActivity(ReplayActivity.class, new Intent().putExtra("index", 0).putExtra("port", 0)).setup();
	}

	/** Signs in, opens the grid tab and taps the cell once the online states are in. */
	private static ActivityController<SqCtoPlayer> openLive(int cell) {
		LiuwenhaoGridViewSelectActivity grid = openGrid(ADMIN, ADMIN_PWD);
		// Every channel must have a result before a tap, otherwise the grid would act on a channel
		// whose state is unknown.
		waitFor("the channels' online states", () -> MyApplication.mLoginInfo.devices.stream()
				.allMatch(d -> d.channels.stream().allMatch(c -> c.result != null)));
		((GridView) grid.findViewById(R.id.LiuwenhaoGridViewOne11)).performItemClick(null, cell, cell);
		Intent next = waitForStarted(grid);
		assertEquals(SqCtoPlayer.class.getName(), next.getComponent().getClassName());
		ActivityController<SqCtoPlayer> live = Robolectric.buildActivity(SqCtoPlayer.class, next).setup();
		// Work queued during setup runs before the test looks at the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return live;
	}

	/** The CamProperty that setSinglePreviewStart builds. */
	private static CamProperty property(DeviceInfo info, ChannelInfo channel, boolean audio) {
		// The 0 and the other values are taken as setSinglePreviewStart uses them.
		return new CamProperty(Integer.parseInt(info.id), 0, Integer.parseInt(channel.channelport), audio, info.code,
				info.acode, info.ip, Integer.parseInt(info.port), channel.thumbsName);
	}

	/** The second of day of the replayed picture, -1 before there is one. */
	private static int second(LivePreview preview) {
		Bitmap b = ReflectionHelpers.getField(preview, "showBitmap");
		// The result is -1 until a bitmap exists. Otherwise the row 4 pixels above the foot gives
		// the second in 17 bits.
		return b == null ? -1 : patternBits((x, y) -> b.getPixel(x, y) & 0xff, b.getHeight() - 4, 17);
	}

	private static CusCalendar calendar() {
		PopupWindow[] shown = new PopupWindow[1];
		// The calendar is the latest popup, and only once it is showing.
		waitFor("the calendar", () -> (shown[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != null
				&& shown[0].isShowing());
		return (CusCalendar) shown[0].getContentView();
	}

	/** Turns the wheels (a day of -1 keeps the day) and taps OK. */
	private static void choose(CusCalendar calendar, int day, int hour, int minute) {
		// A negative day leaves the day wheel as it is.
		if (day >= 0)
			((WheelView) calendar.findViewById(R.id.day)).setCurrentItem(day);
		((WheelView) calendar.findViewById(R.id.hour)).setCurrentItem(hour);
		((WheelView) calendar.findViewById(R.id.minute)).setCurrentItem(minute);
		// Tapping OK makes the screen act on the selected date and time.
		calendar.findViewById(R.id.ok).performClick();
	}

	private static void fling(View view, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		// The gesture covers dx and dy within 20 ms, quick enough to count as a fling.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300 + dx / 2, 300 + dy / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300 + dx, 300 + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
	}

	private static void drag(SeekBar bar, float x) {
		long t = SystemClock.uptimeMillis();
		// The press lands at x, 5 pixels down, and moves 1 pixel so the bar sees a drag before the
		// release.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 1, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 1, 5, 0));
	}
}
