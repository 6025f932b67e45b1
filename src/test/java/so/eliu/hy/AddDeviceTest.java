/*
 * Drives the add-device flow from start to finish. It signs in, opens the grid tab, presses the
 * add button on the table screen and feeds camera preview frames carrying QR codes to the capture
 * screen. It then works the scan-result screen that the capture starts. The scan helper keeps the
 * table and grid activities in fields so a test can later count the grid's cells. The user and
 * password fields default to the admin account and are read by scan, so a test must change them
 * before calling it.
 */
package so.eliu.hy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.veldelor.EnochTableActivity;
import com.veldelor.GetNetHttpByGet;
import com.veldelor.LiuwenhaoGridAdapter;
import com.veldelor.LiuwenhaoGridViewSelectActivity;
import com.veldelor.ScanResult;
import com.veldelor.scan.CaptureActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J17: the super user adds a device by showing its QR code to the camera. */
public class AddDeviceTest extends JobTestBase {
	private EnochTableActivity table;
	private LiuwenhaoGridViewSelectActivity grid;
	private String user = ADMIN, password = ADMIN_PWD;

	/** A 640x480 NV21 preview frame, white, with the text's QR code in the middle (or none). */
	private static byte[] frame(String text) throws Exception {
		// A 300x300 module matrix, or null for a null text, which leaves the frame blank.
		BitMatrix qr = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		// NV21 is a full-size luma plane (640*480 = 307200 bytes) followed by a half-size
		// interleaved chroma plane, 460800 bytes in all. Only the luma plane is written; the
		// chroma bytes keep the array's zero default.
		byte[] f = new byte[640 * 480 * 3 / 2];
		// A pixel is dark (16) where it falls in the 300x300 square offset by (170, 90) and the
		// matrix bit is set; everywhere else it is light (235). The square is centred because
		// (640-300)/2 = 170 and (480-300)/2 = 90, so pixel (170, 90) reads bit (0, 0).
		for (int y = 0; y < 480; y++)
			for (int x = 0; x < 640; x++)
				f[y * 640 + x] = (byte) (qr != null && x >= 170 && x < 470 && y >= 90 && y < 390 && qr.get(x - 170, y - 90) ? 16 : 235);
		return f;
	}

	/** Signs in (as admin unless set) with the grid open, presses the add button and shows the frames to the camera. */
	private CaptureActivity scan(String... texts) throws Exception {
		table = start(EnochTableActivity.class, signIn(user, password));
		// The grid is opened from the table's "list" tab before the add, so its cells can be
		// counted after the device joins.
		grid = start(LiuwenhaoGridViewSelectActivity.class, tab(table.getTabHost(), "list"));
		View add = table.findViewById(R.id.iv_adddevice);
		// The add button must be shown for this account; normalUserHasNoAddButton checks the
		// opposite case.
		assertEquals(View.VISIBLE, add.getVisibility());
		table.toAdd(add);
		CaptureActivity capture = start(CaptureActivity.class, waitForStarted(table));
		// Each text becomes one frame passed straight to the preview callback of the camera held
		// in the capture screen's private mCamera field.
		for (String text : texts)
			shadowOf((Camera) ReflectionHelpers.getField(capture, "mCamera")).invokePreviewCallback(frame(text));
		// Toasts recorded so far are dropped, so later toast checks see only messages from the
		// result screen.
		ShadowToast.reset();
		return capture;
	}

	/**
	 * Fails unless the activity the capture screen started is the scan-result screen, then starts
	 * that screen from the same intent.
	 */
	private static ScanResult result(CaptureActivity capture) {
		Intent next = waitForStarted(capture);
		assertEquals(ScanResult.class.getName(), next.getComponent().getClassName());
		return start(ScanResult.class, next);
	}

	@Test
	public void addDeviceByQrCodeJoinsTheGrid() throws Exception {
		ScanResult scanned = result(scan("QR-1002"));
		TextView id = scanned.findViewById(R.id.tv_result_scanresult);
		// The decoded id is filled in later, so the test waits for any text before comparing it.
		waitFor("the decoded id", () -> id.getText().length() > 0);
		assertEquals("1002", id.getText().toString());
		// add is called directly as a click handler, with null for its View argument.
		scanned.add(null);
		assertEquals("添加成功！", toast());
		assertTrue(scanned.isFinishing());

		GridView cells = grid.findViewById(R.id.LiuwenhaoGridViewOne11);
		// Four cells, with the new device at index 3, the last one.
		assertEquals(4, cells.getCount());
		LiuwenhaoGridAdapter adapter = (LiuwenhaoGridAdapter) cells.getAdapter();
		assertEquals("1002 货架", adapter.shownImages.get(3).id + " " + adapter.shownImages.get(3).name);
	}

	@Test
	public void addDeviceAsAUserWhosePasswordHasAHash() throws Exception {
		// Registers an account whose password contains '#', sent escaped as %23, so the add flow
		// must carry a password that needs escaping.
		GetNetHttpByGet.getNet("http://service.example/API/Common/CommonCompanyRegister?Username=scanner&Password=pw%231234&PasswordConfirm=pw%231234&Mobile=13900000004");
		user = "scanner";
		password = "pw#1234";
		ScanResult scanned = result(scan("QR-1002"));
		waitFor("the decoded id", () -> ((TextView) scanned.findViewById(R.id.tv_result_scanresult)).getText().length() > 0);
		scanned.add(null);
		assertEquals("添加成功！", toast());
		assertEquals("1002", MyApplication.mLoginInfo.devices.get(0).id);
	}

	@Test
	public void scanRulesBlankFrameUnknownCodeAndOwnDevice() throws Exception {
		// a frame with no code starts nothing; the platform's message for a code it does not know
		CaptureActivity capture = scan((String) null);
		// A frame with no code must not start any activity.
		assertNull(shadowOf(capture).getNextStartedActivity());
		// The same capture screen is then shown an unknown code; the result screen still opens,
		// shows the refusal message and finishes.
		shadowOf((Camera) ReflectionHelpers.getField(capture, "mCamera")).invokePreviewCallback(frame("QR-9999"));
		ScanResult unknown = result(capture);
		assertEquals("无法识别的二维码", toast());
		assertTrue(unknown.isFinishing());

		// a device the account already has is not added twice
		int devices = MyApplication.mLoginInfo.devices.size();
		ScanResult own = result(scan("QR-1001"));
		waitFor("the decoded id", () -> "1001".equals(((TextView) own.findViewById(R.id.tv_result_scanresult)).getText().toString()));
		own.add(null);
		assertEquals("添加失败！,该设备已存在！", toast());
		assertEquals(devices, MyApplication.mLoginInfo.devices.size());
	}

	@Test
	public void normalUserHasNoAddButton() {
		EnochTableActivity table = start(EnochTableActivity.class, signIn(GUEST, GUEST_PWD));
		// GONE, not merely invisible, for a guest account.
		assertEquals(View.GONE, table.findViewById(R.id.iv_adddevice).getVisibility());
	}
}
