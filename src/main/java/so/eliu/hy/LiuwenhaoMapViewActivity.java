/*
 * Shows a map with one marker per terminal in MyApplication.listOfShownImages, after centring and
 * zooming to fit the devices in MyApplication.mLoginInfo. UI work is funnelled through mHandler:
 * onCreate posts SHOW_MAP_POINT, and the handler then runs judgeCooridate and getPoint on the main
 * thread. Tapping a marker moves the single shared popView bubble onto it, and tapping the bubble
 * opens SqCtoPlayer with that terminal's id and closes this screen. The map manager held by
 * MyApplication is started in onResume and stopped in onPause, and a back press asks for
 * confirmation before logging out and exiting.
 */
package so.eliu.hy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;
import com.veldelor.ChackOnline;
import com.veldelor.EnochTableActivity;

import java.util.ArrayList;
import java.util.List;

import so.eliu.hy.sqcto.SqCtoPlayer;
import so.eliu.hy.sqcto.TerminalInfo;

public class LiuwenhaoMapViewActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private MapView mMapView = null;
	private MapController mMapController = null;
	private MyOverlay mOverlay = null;

	private List<MyOverlay> mOverlayAll = new ArrayList<MyOverlay>();
	private PopupOverlay pop = null;// 弹出泡泡图层，点击图标使用
	private List<OverlayItem> mItems = null;
	private OverlayItem mCurItem = null;

	/**
	 * Starts at 5; onCreate may raise it to 12, and judgeCooridate overwrites it from the spread
	 * of device positions.
	 */
	private int mZoomLevel = 5;
	private static final int COVERFLOW_RESULT_CODE = 8080;
	private Context mContext;
	private boolean mFromPlayerBtn;
	private LoginInfo mLoginInfo;
	private boolean mLogOut;
	private GeoPoint mGeoPoint;
	static String TAG = "MapViewActivity";
	/**
	 * Message codes for mHandler; every prompt case also queues HIDE_PROGRESSDIALOG before it
	 * shows its toast.
	 */
	private static final int SHOW_LOGIN = 1;
	private static final int SHOW_LOGIN_FAILED_PROMPT = 2;
	private static final int SHOW_DEVICE_ERROR_PROMPT = 3;
	private static final int SHOW_OTHER_PROMPT = 4;
	public static final int SHOW_MAP_POINT = 5;
	private static final int SHOW_FALIED_PROMPT = 6;
	private static final int SHOW_PROGRESSDIALOG = 7;
	private static final int HIDE_PROGRESSDIALOG = 8;
	private static final int SHOW_DEVICE_OFFLINE = 9;
	private static final int HIDE_LOGIN_DIALOG = 16;

	/**
	 * Preference file whose keys logout clears in full.
	 */
	public static final String LOGIN_INFO_PREFERENCE = "login";
	public static final String LOGIN_USER_NAME = "username";
	public static final String LOGIN_USER_PWD = "password";

	public static final String SAVE_LOGIN_INFO_PREFERENCE = "savelogin";
	public static final String SAVE_LOGIN_USER_NAME = "saveusername";
	public static final String SAVE_LOGIN_USER_PWD = "savepassword";
	public static final String SAVE_LOGIN_ISAUTO = "isautologin";
	public static final String SAVE_LOGIN_ISREMENBER_PWD = "isremenberpwd";

	private ProgressDialog mProgressDialog;
	private SharedPreferences mPreferences;
	private SharedPreferences mSavePreferences;

	private MyApplication mApp;
	private DisplayMetrics dm;

	private View popView;

	private PopupWindow mLoginPopView;
	private Point myScreenCoords;

	/**
	 * Set to the newest instance in onCreate, so other code can reach the current screen
	 * statically.
	 */
	public static LiuwenhaoMapViewActivity instance = null;

	/**
	 * Built with no Looper argument on the thread that creates the activity, so its messages run
	 * on the main thread; startThread's worker thread relies on this to change the UI.
	 */
	public Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HIDE_LOGIN_DIALOG:
				hideLoginPopView();
				break;
			case SHOW_LOGIN:

				break;

			case SHOW_DEVICE_OFFLINE:
				mHandler.sendEmptyMessage(HIDE_PROGRESSDIALOG);
				Toast.makeText(mContext, R.string.device_offline,
						Toast.LENGTH_LONG).show();
				break;

			case SHOW_LOGIN_FAILED_PROMPT:
				mHandler.sendEmptyMessage(HIDE_PROGRESSDIALOG);
				Toast.makeText(mContext, R.string.password_error,
						Toast.LENGTH_LONG).show();
				break;

			case SHOW_DEVICE_ERROR_PROMPT:
				mHandler.sendEmptyMessage(HIDE_PROGRESSDIALOG);
				Toast.makeText(mContext, R.string.login_timeout,
						Toast.LENGTH_LONG).show();
				break;

			case SHOW_OTHER_PROMPT:
				mHandler.sendEmptyMessage(HIDE_PROGRESSDIALOG);
				// SHOW_OTHER_PROMPT expects msg.obj to be a String code, which is formatted into
				// the command_error text.
				String strcode = (String) msg.obj;
				Toast
						.makeText(
								mContext,
								getResources().getString(R.string.command_error,
										strcode), Toast.LENGTH_LONG).show();
				break;
			case SHOW_FALIED_PROMPT:
				mHandler.sendEmptyMessage(HIDE_PROGRESSDIALOG);
				Toast.makeText(mContext, R.string.login_failed,
						Toast.LENGTH_LONG).show();
				break;
			case SHOW_PROGRESSDIALOG:
				showProgressDialog();
				break;
			case HIDE_PROGRESSDIALOG:
				hideProgressDialog();
				break;

			// onCreate posts this message once, so the points are placed after setup finishes. It
			// needs mLoginInfo to be non-null, and drawable_red must already be loaded.
			case SHOW_MAP_POINT:
				mHandler.sendEmptyMessage(HIDE_PROGRESSDIALOG);
				judgeCooridate();
				getPoint();
				if (!mFromPlayerBtn) {
					mHandler.sendEmptyMessage(HIDE_PROGRESSDIALOG);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};

	};

	/**
	 * Marker images; onCreate sets their bounds to their intrinsic size so the overlay knows where
	 * to draw them.
	 */
	Drawable drawable_red;
	Drawable drawable_blue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "LiuwenhaoMapViewActivity onCreate");
		instance = this;
		setContentView(R.layout.liuwenhaomapview);

		mLoginInfo = MyApplication.mLoginInfo;
		mMapView = (MapView) findViewById(R.id.map);
		mMapController = mMapView.getController();
		mApp = (MyApplication) getApplication();

		mContext = this;
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		popView = View.inflate(this, R.layout.overlay_pop, null);
		popView.setVisibility(View.GONE);

		mPreferences = getSharedPreferences(LOGIN_INFO_PREFERENCE, Activity.MODE_PRIVATE);
		mSavePreferences = getSharedPreferences(SAVE_LOGIN_INFO_PREFERENCE, Activity.MODE_PRIVATE);

		mLogOut = getIntent().getBooleanExtra("logout", false);
		// fromplayer changes both the key handling in dispatchKeyEvent and the SHOW_MAP_POINT
		// case.
		mFromPlayerBtn = getIntent().getBooleanExtra("fromplayer", false);

		// gravity 81: bottom | center horizontal
		mMapView.addView(popView, new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, CommonFunc.dip2px(mContext, 65),
				null, 81));
		// The variant built under that package centres the map; otherwise it keeps the default
		// zoom of 5.
		if (getPackageName().startsWith("com.unicom")) {
			mMapController.setCenter(new GeoPoint(39912370, 116395973));
			mZoomLevel = 12;
		}
		mMapController.setZoom(mZoomLevel);
		DeviceInfo.imagePath = getApplicationContext().getFilesDir();

		if (MyApplication.isChack == false) {
			ChackOnline chk = new ChackOnline();
			chk.chack();
		}
		
		// The message is queued rather than handled here, so it runs after onCreate returns; by
		// then drawable_red and drawable_blue, loaded below, are ready for getPoint.
		Message msg = Message.obtain();
		msg.what = SHOW_MAP_POINT;
		mHandler.sendMessage(msg);

		drawable_red = getResources().getDrawable(R.drawable.map_red);
		drawable_red.setBounds(0, 0, drawable_red.getIntrinsicWidth(),
				drawable_red.getIntrinsicHeight());

		drawable_blue = getResources().getDrawable(R.drawable.map_blue);
		drawable_blue.setBounds(0, 0, drawable_blue.getIntrinsicWidth(),
				drawable_blue.getIntrinsicHeight());

	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this).setMessage(R.string.exit_confirm)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finish();
								}
							}).setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The map manager is created lazily when MyApplication holds none, because start() below
		// needs it.
		if (mApp.mBMapMan == null) {
			mApp.initMap(mContext);
		}
		mApp.mBMapMan.start();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mApp.mBMapMan != null && mMapView != null) {
			mApp.mBMapMan.stop();
			mMapView.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.destroy();
	}

	/**
	 * Runs on a worker thread and changes the UI only through mHandler. With exactly one device it
	 * goes straight to SqCtoPlayer with that device's id and finishes; with any other count, or no
	 * login info, it redraws the map points.
	 */
	private void startThread() {

		new Thread(new Runnable() {
			public void run() {
			
				mHandler.sendEmptyMessage(HIDE_LOGIN_DIALOG);
				if (mLoginInfo != null && mLoginInfo.devices.size() == 1) {
					mHandler.sendEmptyMessage(HIDE_PROGRESSDIALOG);
					Intent intent = new Intent(mContext, SqCtoPlayer.class);
					intent.putExtra("deviceid", mLoginInfo.devices.get(0).id);
					startActivity(intent);
					finish();
				}else {
					mHandler.sendEmptyMessage(SHOW_MAP_POINT);
				}
			}
		}).start();

	}

	/**
	 * Builds a bounding box over all devices, with x holding py (the GeoPoint latitude) and y
	 * holding px. It animates to the box's centre and picks the zoom from the larger side. The
	 * bounds start at 360 and 0, so with no devices the centre works out to (180, 180) and maxLen
	 * is 360, which gives zoom 5.
	 */
	private void judgeCooridate() {
		float x1 = 360;
		float x2 = 0;
		float y1 = 360;
		float y2 = 0;
		for (int i = 0; i < mLoginInfo.devices.size(); i++) {
			if (mLoginInfo.devices.get(i).py > x2) {
				x2 = mLoginInfo.devices.get(i).py;
			}
			if (mLoginInfo.devices.get(i).px > y2) {
				y2 = mLoginInfo.devices.get(i).px;
			}
			if (mLoginInfo.devices.get(i).py < x1) {
				x1 = mLoginInfo.devices.get(i).py;
			}
			if (mLoginInfo.devices.get(i).px < y1) {
				y1 = mLoginInfo.devices.get(i).px;
			}

			GeoPoint p = new GeoPoint((int) (mLoginInfo.devices.get(i).py * 1E6), (int) (mLoginInfo.devices.get(i).px * 1E6));

			
			if (myScreenCoords == null) {
				myScreenCoords = new Point();
			}
			Projection mProjection = null;
			try {
				mProjection = mMapView.getProjection();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			try {
				myScreenCoords = mProjection.toPixels(p, null);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

		}
		// Coordinates are in degrees; multiplying by 1E6 gives the micro-degree integers GeoPoint
		// takes. Example: devices at py 30 and 40 give a centre latitude of 35, stored as
		// 35000000.
		GeoPoint myGeoPoint = new GeoPoint((int) ((x1 + x2) / 2 * 1E6), (int) ((y1 + y2) / 2 * 1E6));
		if (myGeoPoint != null) {
			try {
				mMapController.animateTo(myGeoPoint);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		// The wider of the two spans decides the zoom. Spans of 3 and 1.2 give a maxLen of 3,
		// which is above 2 but not above 4, so zoom 8. A single device gives 0 and zoom 14.
		float maxLen = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
		Log.d("judgeCooridate", "maxLen:" + maxLen);
				if (maxLen > 15)
					mZoomLevel = 5;
				else if (maxLen > 8)
					mZoomLevel = 6;
				else if (maxLen > 4)
					mZoomLevel = 7;
				else if (maxLen > 2)
					mZoomLevel = 8;
				else if (maxLen > 1)
					mZoomLevel = 9;
				else if (maxLen > .5)
					mZoomLevel = 10;
				else if (maxLen > .1)
					mZoomLevel = 11;
				else
					mZoomLevel = 14;
				
		try {
			mMapController.setZoom(mZoomLevel);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Each call builds a new dialog and overwrites the reference, and hideProgressDialog dismisses
	 * only the dialog referenced at that time.
	 */
	private void showProgressDialog() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(getResources().getText(R.string.loginning));
		mProgressDialog.show();
	}

	/**
	 * Nulling the reference makes repeated HIDE messages, such as the two queued by
	 * SHOW_MAP_POINT, do nothing after the first.
	 */
	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Rebuilds the whole marker layer. It clears every overlay on the map, adds one item per
	 * listOfShownImages entry to a new MyOverlay and refreshes the view. Items use the red marker
	 * passed to MyOverlay by default, and only a result of "200" switches an item to blue.
	 */
	private void getPoint() {

		if (mMapView != null && mMapView.getOverlays() != null) {
			mMapView.getOverlays().clear();
		}

		ArrayList<TerminalInfo> listOfShownImages = MyApplication.listOfShownImages;

			mOverlay = new LiuwenhaoMapViewActivity.MyOverlay(drawable_red,
					mMapView);

			for (int i = 0; i < listOfShownImages.size(); i++) {

				mGeoPoint = new GeoPoint((int) (listOfShownImages.get(i).py * 1E6),
						(int) (listOfShownImages.get(i).px * 1E6));

				// The snippet carries the terminal id, which the bubble's click listener later
				// sends to SqCtoPlayer as deviceid.
				OverlayItem overlayitem = new OverlayItem(mGeoPoint,
						listOfShownImages.get(i).name, listOfShownImages.get(i).id);

				String online = listOfShownImages.get(i).result;
				if ("200".equals(online)) {
					overlayitem.setMarker(drawable_blue);
				} 
				mOverlay.addItem(overlayitem);

			}

		// mItems is filled with the items just added to the overlay, replacing the previous list.
		mItems = new ArrayList<OverlayItem>();
		mItems.addAll(mOverlay.getAllItem());
		try {
			mMapView.getOverlays().add(mOverlay);
		} catch (NullPointerException e) {
			e.printStackTrace();
			return;
		}
		// pop is created only after the overlay is in place; until then, MyOverlay's map-tap
		// handler skips removing the bubble.
		pop = new PopupOverlay(mMapView, null);
		mMapView.refresh();
	}

	private void hideLoginPopView() {
		if (mLoginPopView != null && mLoginPopView.isShowing()) {
			mLoginPopView.dismiss();
			mLoginPopView = null;

		}
	}

	/**
	 * Confirming hides the login popup, finishes the activity, logs out through EnochTableActivity
	 * and ends the process with System.exit(0); cancelling only closes the dialog.
	 */
	private void quitDialog() {
		new AlertDialog.Builder(this).setMessage(R.string.exit_confirm)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								hideLoginPopView();
								 finish();
								EnochTableActivity ac=new EnochTableActivity();
								ac.logOut(LiuwenhaoMapViewActivity.this);
								
								System.exit(0);
							}
						}).setNegativeButton(R.string.cancel, null).show();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// When this screen was opened from the player, any key event, down or up, closes it.
		// Otherwise only a back-key press is intercepted, and it asks for confirmation; other
		// keys are dispatched as usual.
		if (mFromPlayerBtn == false) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					quitDialog();
					return true;
				}
			}
			return super.dispatchKeyEvent(event);
		} else {
			finish();
		}
		return false;
	}

	/**
	 * 注销
	 */
	private void logout() {
		// Clears every key in the login preference file, sets mLogOut and removes all map
		// overlays; the savelogin file is left unchanged.
		SharedPreferences Preference;

		Preference = getSharedPreferences(LOGIN_INFO_PREFERENCE, Activity.MODE_PRIVATE);

		SharedPreferences.Editor editor = Preference.edit();
		editor.clear();
		editor.commit();
		mLogOut = true;

		mMapView.getOverlays().clear();
	}

	/**
	 * pos indexes mLoginInfo.devices directly, so the list feeding this listener has to be in that
	 * same order.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

		Intent intent = new Intent(mContext, SqCtoPlayer.class);
		intent.putExtra("deviceid", mLoginInfo.devices.get(pos).id);
		startActivity(intent);
		finish();
	}

	/**
	 * Opens the device table, with COVERFLOW_RESULT_CODE as the request code.
	 */
	private void displayDeviceList() {
		Intent intent = new Intent(mContext, EnochTableActivity.class);
		startActivityForResult(intent, COVERFLOW_RESULT_CODE);
	}

	// 复写ItemizedOverlay以展示自定义View
	public class MyOverlay extends ItemizedOverlay {

		private Drawable drawable;

		public Drawable getDrawable() {
			return drawable;
		}

		public void setDrawable(Drawable drawable) {
			this.drawable = drawable;
		}

		/**
		 * Every item draws defaultMarker unless setMarker replaces it, as getPoint does for
		 * terminals whose result is "200".
		 */
		public MyOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}

		/**
		 * Moves the single shared popView bubble to the tapped item and sets the item's title on
		 * it. A later tap on the bubble opens the player with the item's snippet id.
		 */
		@Override
		public boolean onTap(int index) {
			OverlayItem item = getItem(index);
			mCurItem = item;
			MapView.LayoutParams geoLP = (MapView.LayoutParams) popView.getLayoutParams();

			geoLP.point = mCurItem.getPoint();
			TextView title = (TextView) popView
					.findViewById(R.id.map_bubbleTitle);
			title.setText(mCurItem.getTitle());
			// popView is already attached to mMapView from onCreate or an earlier tap, so it is
			// taken off before it is added again with the new point.
			mMapView.removeView(popView);
			mMapView.addView(popView, geoLP);
			popView.setVisibility(View.VISIBLE);
			popView.setOnClickListener(new View.OnClickListener() {

			@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, SqCtoPlayer.class);
					// finish runs even when mCurItem is null, so in that case the screen closes
					// without opening the player.
					if(mCurItem != null){
						intent.putExtra("deviceid", mCurItem.getSnippet());
						startActivity(intent);							
					}
					finish();

				}
			});

			return true;
		}

		/**
		 * Returning false leaves the tap unconsumed by this overlay; the bubble is removed only
		 * once pop exists, which getPoint sets up.
		 */
		@Override
		public boolean onTap(GeoPoint pt, MapView mapView) {
			if (pop != null) {
				pop.hidePop();

				mapView.removeView(popView);
			}
			return false;
		}

	}
}
