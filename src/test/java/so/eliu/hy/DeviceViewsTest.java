package so.eliu.hy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.ffmpeg.H264Decode;
import com.veldelor.EnochTableActivity;
import com.veldelor.LiuwenhaoGridViewSelectActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import so.eliu.hy.sqcto.SqCtoPlayer;

/**
 * Jobs J3 (device grid), J4 (group filter), J5 (map) and J9 (device carousel), signed in as the
 * stand-in's admin: devices 1001 大门 (group 门店 under 总部, online, channels 前门 and 后院) and
 * 1003 车库 (in no group, offline, channel 入口).
 */
public class DeviceViewsTest extends JobTestBase {

	@Before
	public void allGroups() {
		// These static selections outlive any activity, so every test starts from all groups and
		// no collection.
		MyApplication.strOfChoice = null;
		MyApplication.selectOfListItem = 0;
		MyApplication.isCollection = false;
	}

	/** The main screen after signing in, with the tab's activity started from the tab's intent. */
	private static Activity openTab(EnochTableActivity table, String tag) {
		Intent content = tab(table.getTabHost(), tag);
		// Any tag other than "list" is taken to be the map.
		Class<? extends Activity> type = "list".equals(tag) ? LiuwenhaoGridViewSelectActivity.class : LiuwenhaoMapViewActivity.class;
		assertEquals(type.getName(), content.getComponent().getClassName());
		return start(type, content);
	}

	/** Each grid cell as the adapter draws it: "name colour badge", colour b(lack) or g(rey). */
	private static List<String> cells(GridView grid) {
		List<String> cells = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			TextView name = cell.findViewById(R.id.tv_item_selectadapter);
			TextView badge = cell.findViewById(R.id.tv_item_select_num);
			// Only opaque black counts as "b"; any other colour shows as "g".
			cells.add(name.getText() + (name.getCurrentTextColor() == 0xff000000 ? " b " : " g ")
					+ (badge.getVisibility() == View.VISIBLE ? badge.getText() : "-"));
		}
		return cells;
	}

	/** "deviceid/channalNum" of the live screen that tapping the grid cell starts. */
	private static String tapCell(LiuwenhaoGridViewSelectActivity grid, GridView view, int position) {
		view.performItemClick(null, position, position);
		Intent player = shadowOf(grid).getNextStartedActivity();
		assertEquals(SqCtoPlayer.class.getName(), player.getComponent().getClassName());
		// -1 shows up when the channel extra is missing.
		return player.getStringExtra("deviceid") + "/" + player.getIntExtra("channalNum", -1);
	}

	/** Each marker as "title snippet colour", the colour read from what the map draws. */
	private static List<String> markers(MapView map) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
		map.draw(canvas);
		// Line i+1 of the canvas description is marker i, since the first line is something other
		// than a marker. Everything through "drawable/map_" is cut, leaving the colour.
		String[] drawn = shadowOf(canvas).getDescription().split("\n");
		List<String> markers = new ArrayList<>();
		// A map with no overlay yet gives no markers.
		List<OverlayItem> items = map.getOverlays().isEmpty() ? new ArrayList<>() : ((ItemizedOverlay) map.getOverlays().get(0)).getAllItem();
		for (int i = 0; i < items.size(); i++)
			markers.add(items.get(i).getTitle() + " " + items.get(i).getSnippet() + " " + drawn[i + 1].replaceAll(".*drawable/map_", ""));
		return markers;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // files decoded as Android does
	public void gridShowsEveryChannelAndOpensItsOwnDeviceAndChannel() throws Exception {
		EnochTableActivity table = start(EnochTableActivity.class, signIn(ADMIN, ADMIN_PWD));
		LiuwenhaoGridViewSelectActivity grid = (LiuwenhaoGridViewSelectActivity) openTab(table, "list");
		GridView view = grid.findViewById(R.id.LiuwenhaoGridViewOne11);
		// online from /Check (1003 answers "400"), new alarms from /Count since alarm id 0
		List<String> expected = List.of("前门 b 3", "后院 b 1", "入口 g -");
		waitFor("online states and alarm counts", () -> cells(view).equals(expected));
		// a thumbnail that gives no bitmap (left empty, as while one is written) is drawn as the
		// grey tile (Color.GRAY in RGB_565)
		File images = new File(DeviceInfo.imagePath, "images");
		images.mkdirs();
		new FileOutputStream(new File(images, "1001-11.jpg")).close();
		ImageView thumb = view.getAdapter().getView(0, null, view).findViewById(R.id.iv_item_selectadapter);
		// Color.GRAY 0xff888888 stored as RGB_565 reads back as 0x8c red and blue (5 bits) and
		// 0x8a green (6 bits).
		assertEquals(0xff8c8a8c, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(0, 0));

		assertEquals("1001/0", tapCell(grid, view, 0));
		assertEquals("1001/1", tapCell(grid, view, 1));
		assertEquals("1003/0", tapCell(grid, view, 2));
		// Tapping a cell also finishes the grid.
		assertTrue(grid.isFinishing());
	}

	@Test
	public void pullingTheGridDownCountsTheAlarmsAgain() {
		EnochTableActivity table = start(EnochTableActivity.class, signIn(ADMIN, ADMIN_PWD));
		LiuwenhaoGridViewSelectActivity grid = (LiuwenhaoGridViewSelectActivity) openTab(table, "list");
		GridView view = grid.findViewById(R.id.LiuwenhaoGridViewOne11);
		waitFor("alarm counts", () -> cells(view).equals(List.of("前门 b 3", "后院 b 1", "入口 g -")));

		// the alarm list keeps the last alarm id seen per channel; the badge counts the newer ones
		RuntimeEnvironment.getApplication().getSharedPreferences("TongdaoRing", 0).edit()
				.putString("1001-0", "8").putString("1001-1", "10").commit();
		View refresh = grid.findViewById(R.id.refresh_root);
		pullDown(refresh);
		// 前门 had 3 since id 0 and now 1 since id 8. 后院 has none after id 10, so its badge is
		// hidden.
		waitFor("counts since the seen alarms", () -> cells(view).equals(List.of("前门 b 1", "后院 b -", "入口 g -")));
		// the threads that counted (at sign-in and now) end, none left waiting for more work
		waitFor("the counting threads to end", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(th -> Arrays
				.stream(th.getStackTrace()).anyMatch(f -> f.getClassName().equals("java.util.concurrent.LinkedBlockingDeque"))));
		// One second lets the toast and the header's scroll-back run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("刷新成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, refresh.getScrollY());
	}

	/** A finger pulling the grid down well past the refresh header, then lifted. */
	private static void pullDown(View refresh) {
		long t = SystemClock.uptimeMillis();
		// The finger goes 20, then 50, then 250, a 230 px pull. It is lifted where it stopped.
		int[] ys = { 20, 50, 250, 250 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++)
			refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 100, ys[i], 0));
	}

	@Test
	public void pickingAGroupShowsItsDevicesOnTheGridAndTheMap() throws Exception {
		EnochTableActivity table = start(EnochTableActivity.class, signIn(ADMIN, ADMIN_PWD));
		LiuwenhaoGridViewSelectActivity grid = (LiuwenhaoGridViewSelectActivity) openTab(table, "list");
		GridView view = grid.findViewById(R.id.LiuwenhaoGridViewOne11);
		MapView map = openTab(table, "map").findViewById(R.id.map);
		table.findViewById(R.id.iv_choice).performClick();
		assertEquals(View.VISIBLE, table.findViewById(R.id.mypopu_choice).getVisibility());
		ListView groups = table.findViewById(R.id.lv_pop_choice);
		// Two rows mean the group list has loaded.
		waitFor("the group list", () -> groups.getChildCount() == 2);
		assertEquals(List.of("全部", "总部"), rows(groups));

		// 总部 shows the devices of the groups under it, 门店's 大门; its list then offers 门店
		pick(groups, 1);
		assertEquals(List.of("前门", "后院"), names(view));
		assertEquals(List.of("全部", "门店"), rows(groups));
		pick(groups, 1);
		assertEquals(List.of("前门", "后院"), names(view));
		assertEquals(2, markers(map).size());
		assertTrue(markers(map).get(1).startsWith("后院 1001 blue"));
		assertEquals("1001/1", tapCell(grid, view, 1));

		pick(groups, 0);
		assertEquals(List.of("前门", "后院", "入口"), names(view));
		assertEquals(3, markers(map).size());
		assertEquals(List.of("全部", "总部"), rows(groups));
	}

	private static void pick(ListView groups, int row) throws InterruptedException {
		// the list ignores a tap within 500 ms of the last (System.currentTimeMillis, which idling does not move)
		Thread.sleep(550);
		groups.performItemClick(groups.getChildAt(row), row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> rows(ListView groups) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < groups.getChildCount(); i++)
			rows.add(((TextView) groups.getChildAt(i).findViewById(R.id.tv_enoch_chioce)).getText().toString());
		return rows;
	}

	private static List<String> names(GridView view) {
		List<String> names = new ArrayList<>();
		for (String cell : cells(view))
			names.add(cell.substring(0, cell.indexOf(' ')));
		return names;
	}

	@Test
	public void mapShowsAMarkerPerChannelAndItsBubbleOpensTheDevice() {
		EnochTableActivity table = start(EnochTableActivity.class, signIn(ADMIN, ADMIN_PWD));
		openTab(table, "list");
		LiuwenhaoMapViewActivity mapScreen = (LiuwenhaoMapViewActivity) openTab(table, "map");
		MapView map = mapScreen.findViewById(R.id.map);
		List<String> expected = List.of("前门 1001 blue", "后院 1001 blue", "入口 1003 red");
		waitFor("markers by online state", () -> markers(map).equals(expected));
		OverlayItem garage = ((ItemizedOverlay) map.getOverlays().get(0)).getItem(2);
		// BPx/BPy converted: longitude + 0.0065, latitude + 0.006
		assertEquals("39921100,116410400", point(((ItemizedOverlay) map.getOverlays().get(0)).getItem(0)));
		assertEquals("23141201,113277397", point(garage));
		// centred between them; 16.8 degrees apart gives zoom level 5
		assertEquals(31531150, map.getMapCenter().getLatitudeE6());
		assertEquals(114843902, map.getMapCenter().getLongitudeE6());
		assertEquals(5, map.getZoomLevel());

		Point at = map.getProjection().toPixels(garage.getPoint(), null);
		long t = SystemClock.uptimeMillis();
		// The tap lands 8 px above the marker's point, inside its drawn image.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y - 8, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, at.x, at.y - 8, 0));
		TextView bubble = mapScreen.findViewById(R.id.map_bubbleTitle);
		assertTrue(bubble.isShown());
		assertEquals("入口", bubble.getText().toString());

		((View) bubble.getParent()).performClick();
		Intent player = shadowOf(mapScreen).getNextStartedActivity();
		assertEquals(SqCtoPlayer.class.getName(), player.getComponent().getClassName());
		assertEquals("1003", player.getStringExtra("deviceid"));
		assertTrue(mapScreen.isFinishing());
	}

	private static String point(OverlayItem item) {
		return item.getPoint().getLatitudeE6() + "," + item.getPoint().getLongitudeE6();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void carouselMakesTheThumbnailFromChannelZeroAndReturnsTheCentredDevice() throws Exception {
		// a frame that gives the decoder no picture still counts as taken, or the parser would
		// hand it in again and again and never reach the next (decoder channel 4 is the carousel's)
		H264Decode.Initialize(4);
		// true means the frame was taken.
		assertTrue(Robolectric.buildActivity(CoverFlowActivity.class).get().new FrameListener(null)
				.onDecodeVideoFrame(new byte[] { 0, 0, 0, 1, 0x09, (byte) 0xf0 }));
		H264Decode.Destory(4);

		signIn(ADMIN, ADMIN_PWD);
		File images = new File(DeviceInfo.imagePath, "images");
		images.mkdirs(); // as any live picture leaves it: 大门's cover is drawn before its thumbnail exists
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CoverFlowActivity.class)
				.putExtra("deviceIndex", 1).putExtra("channelIndex", 0);
		CoverFlowActivity carousel = start(CoverFlowActivity.class, intent);
		Gallery covers = carousel.findViewById(R.id.terminallist);
		assertEquals(2, covers.getCount());
		// The deviceIndex extra of 1 selects the second cover.
		assertEquals(1, covers.getSelectedItemPosition());

		// 车库 is offline: its stream is refused, no thumbnail is made and the covers are redrawn
		View first = covers.getSelectedView();
		// Redrawing replaces the selected view object, so a changed reference marks it.
		waitFor("the covers redrawn after trying 车库", () -> covers.getSelectedView() != first);
		File garage = new File(images, "1003-31.jpg");
		assertFalse(garage.exists());

		// a cover off the centre gives no result; centred, 大门 gets its thumbnail
		covers.performItemClick(covers.getChildAt(0), 0, 0);
		// Tapping a cover off the centre leaves the carousel open.
		assertFalse(carousel.isFinishing());
		covers.setSelection(0);
		File thumb = new File(images, "1001-11.jpg");
		// the cover is redrawn from it: the 320x240 frame at the cover's width, with its reflection
		waitFor("大门's cover drawn from its saved thumbnail", () -> thumb.exists()
				&& ((BitmapDrawable) ((ImageView) covers.getSelectedView()).getDrawable()).getBitmap().getHeight() == 180);
		// a decoded frame of device 1001's channel port 1: the pattern's code row reads 1001 * 16 + 1
		BufferedImage frame = ImageIO.read(thumb);
		assertEquals(320, frame.getWidth());
		// The code row must read 1001 * 16 + 1 = 16017.
		assertEquals(1001 * 16 + 1, patternBits((x, y) -> frame.getRGB(x, y) >> 8 & 0xff, frame.getHeight() - 12, 20));
		// a thumbnail that gives no bitmap (empty, as while one is being written) is drawn as the
		// white placeholder when the covers are redrawn
		new FileOutputStream(garage).close();
		((BaseAdapter) covers.getAdapter()).notifyDataSetChanged();
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap placeholder = ((BitmapDrawable) ((ImageView) covers.getChildAt(1)).getDrawable()).getBitmap();
		// The top-right pixel lies in the placeholder's white, outside any reflection.
		assertEquals(Color.WHITE, placeholder.getPixel(placeholder.getWidth() - 1, 0));

		covers.performItemClick(covers.getSelectedView(), 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(carousel).getResultCode());
		// Cover 0 is now centred, so deviceIndex 0 is returned.
		assertEquals(0, shadowOf(carousel).getResultIntent().getIntExtra("deviceIndex", -1));
		assertTrue(carousel.isFinishing());
	}
}
