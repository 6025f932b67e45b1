/*
 * Shows each device of the current login as a cover-flow carousel item, labelled with a
 * zero-padded number and its name and pictured by its channel 0 thumbnail, and returns the index
 * of the item the user confirms. Selecting an item whose picture is not loaded queues its
 * position. One background loader at a time takes the newest queued position, streams that device
 * channel until a decoded frame is saved as its thumbnail or the stream stops, tears the decoder
 * down and posts a redraw. The waitList lock guards the queue and the loader's start and exit,
 * while mCurParser and waiter are shared by the loader, the frame listener and onPause.
 */
package so.eliu.hy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;

import com.common.view.CoverFlow;
import com.ffmpeg.H264Decode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import so.eliu.hy.adapter.ImageAdapter;
import so.eliu.hy.sqcto.CamProperty;
import so.eliu.hy.sqcto.EliuStreamParser;
import so.eliu.hy.sqcto.IEliumStreamListener;
import so.eliu.hy.sqcto.TerminalInfo;

public class CoverFlowActivity extends Activity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	private CoverFlow mListView;
	private ImageAdapter mAdapter;
	private int mDeviceIndex;
	private int mChannelIndex;
	private static final int CHANNEL_NO=4;

	/**
	 * Built on the UI thread, so messages sent from the loader thread refresh the adapter there.
	 */
	private Handler freshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Builds one entry per device in list order, so an entry's position equals its device index.
	 * Numbers are 1-based and padded to two digits, or to three when there are more than 99
	 * devices: with 120 devices the first is "001". Every device needs at least one channel, since
	 * channel 0's thumbnail name is read.
	 */
	private List<TerminalInfo> getListData() {
		List<TerminalInfo> listData = new ArrayList<TerminalInfo>();
		int no = 0;
		String formatString="%02d";
		if(mLoginInfo.devices.size()>99)
		{
			formatString="%03d";
		}
		for (; no < mLoginInfo.devices.size(); no++) {
			TerminalInfo terminalInfo = new TerminalInfo();
			terminalInfo.num = String.format(formatString,no+1);
			terminalInfo.name = mLoginInfo.devices.get(no).name;
			terminalInfo.id = mLoginInfo.devices.get(no).id;
			terminalInfo.deviceID = no;
			terminalInfo.channelID = 0;
			terminalInfo.thumbName = mLoginInfo.devices.get(no).channels.get(0).thumbsName;
			listData.add(terminalInfo);
		}
		return listData;
	}

	private LoginInfo mLoginInfo;
	private Thread loadThread;
	/**
	 * Sends the given position back as "deviceIndex" and closes the activity.
	 */
	private void returnSelectedValue(int index)
	{
		Intent returnData = new Intent();
		returnData.putExtra("deviceIndex",index);
		
		// Activity finished ok, return the data
		setResult(RESULT_OK, returnData);
		finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shared login must already be filled, because getListData reads its device list.
		mLoginInfo=MyApplication.mLoginInfo;
		setContentView(R.layout.listview);
		mListView = (CoverFlow) findViewById(R.id.terminallist);
		mDeviceIndex=this.getIntent().getIntExtra("deviceIndex", 0);
		mChannelIndex=this.getIntent().getIntExtra("channelIndex", 0);
		// Get a reference to the Display object
		Display display = getWindowManager().getDefaultDisplay();
		// Each cover is half the display in each direction, and the negative spacing of one eighth
		// of the width makes neighbours overlap: on a 720-pixel-wide display items are 360 wide
		// with spacing -90.
		int width=display.getWidth()/2;
		int height=display.getHeight()/2;
		int spc=-display.getWidth()/8;
		mAdapter = new ImageAdapter(this,width,height);
		mAdapter.addItems(getListData());
		mListView.setFadingEdgeLength(0);
		mListView.setSpacing(spc);
		mListView.setAdapter(mAdapter);
		// Starts centred on the device index passed by the caller, 0 by default.
		mListView.setSelection(mDeviceIndex);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemSelectedListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {

		Log.d("onItemClick","No:"+position+"  Selected:"+mListView.getSelectedItemPosition());
		// Only a tap on the currently selected, centred item returns a result; taps on other items
		// are only logged.
		if(position==mListView.getSelectedItemPosition())
		{
			returnSelectedValue(position);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if (!mAdapter.isItemLoaded(position)) {
			Log.d("onItemSelected","Load Selected Item:"+mListView.getSelectedItemPosition());
			synchronized (waitList) {
				waitList.add(position);
				// A loader is started only when none is running; a running one picks the new
				// position up on a later pass.
				if (loadThread == null) {
					loadThread = new Thread(new LoadRunnable());
					loadThread.start();
				}
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Recreated for each load and counted down by the frame listener when a frame is saved or the
	 * stream reports stop, which releases the loader.
	 */
	private CountDownLatch waiter;
	/**
	 * The stream currently being loaded, or null; cleared by whichever of the loader or onPause
	 * finishes with it first.
	 */
	EliuStreamParser mCurParser = null;

	/* 请求的IList中的队列 */
	private List<Integer> waitList = new ArrayList<Integer>();
	class LoadRunnable implements Runnable {
		@Override
		public void run() {
			while (true) {
				try {
					// The pause on each pass lets positions from fast scrolling gather before one
					// is chosen.
					Thread.sleep(200);
				} catch (InterruptedException exp) {
					exp.printStackTrace();
				}

				int loadIndex = -1;
				// The UI thread queues and starts loaders under the same lock, so an item queued
				// while this loader finds the queue empty starts a new one.
				synchronized (waitList) {
					if (waitList.size() > 0) {

						loadIndex = waitList.get(waitList.size() - 1);
						waitList.remove(waitList.size() - 1);

						/* 防止加載同一項 */
						if(mAdapter.isItemLoaded(loadIndex))
						{
							continue;
						}
					} else {
						if (loadThread != null) {
							// Clearing loadThread under the lock before exiting lets the next
							// selection start a fresh loader.
							loadThread = null;
						}
						break;
					}
				}

				Log.d(getClass().getSimpleName(), "Loading: " + loadIndex);
				waiter = new CountDownLatch(1);
				// The decoder slot CHANNEL_NO is set up for each item and destroyed after the
				// frame is saved; the listener decodes into and reads pixels from the same slot.
				H264Decode.Initialize(CHANNEL_NO);
				final TerminalInfo info = (TerminalInfo) mAdapter.getItem(loadIndex);
				DeviceInfo model =mLoginInfo.devices.get(info.deviceID);
				// Device id, channel port and device port are held as strings and must parse as
				// integers here.
				CamProperty prop=new CamProperty(Integer.parseInt(model.id), 0, Integer.parseInt(model.channels.get(info.channelID).channelport), 
						false, model.code, model.acode, model.ip,Integer.parseInt(model.port), model.channels.get(info.channelID).thumbsName);

				mCurParser = new EliuStreamParser(prop,
						new FrameListener(prop));
				// The parser runs on its own thread and reports through the FrameListener while
				// this thread blocks on the latch.
				new Thread(mCurParser).start();
				try {
					Log.d(getClass().getSimpleName(), "Wait frame");
					waiter.await();
					Log.d(getClass().getSimpleName(), "Frame Saved");
					// onPause may clear the field at any time, so it is read once.
					EliuStreamParser parser = mCurParser;
					if (parser != null) {
						parser.stop();
						mCurParser = null;
					}
					Log.d(getClass().getSimpleName(), "Frame Destory:"+CHANNEL_NO);
					H264Decode.Destory(CHANNEL_NO);
					// Posts to the UI thread so the carousel redraws once the thumbnail is saved.
					freshHandler.sendEmptyMessage(0);
				} catch (InterruptedException exp) {
					exp.printStackTrace();
				}
			}
		}
	}

	/**
	 * Receives stream callbacks for one item load: decodes video frames into the CHANNEL_NO
	 * decoder, copies pixels on each render, and saves one frame through the CamProperty before
	 * releasing the loader. Audio and the other events are ignored.
	 */
	class FrameListener implements IEliumStreamListener {
		private int count = 0;
		private CamProperty mProterty;
		private int width;
		private int height;
		private int[] pixels;
		public FrameListener(CamProperty prop) {
			mProterty = prop;
		}

		@Override
		public void onGetUnknowData(int cmd) {
		}

		@Override
		public void onGetAudioFrame(byte[] buf, int start, int len) {
		}

		@Override
		public void onReady() {
		}

		@Override
		public void onRecvStopNotify() {
			// Releases the loader even when no frame was saved, so it does not wait forever on a
			// stream that ends early.
			waiter.countDown();
		}

		@Override
		public void onClear() {
		}

		@Override
		public boolean onDecodeVideoFrame(byte[] buf) {
			// True when the decoder reports a non-negative result for the whole buffer.
			return H264Decode.DecodeOneFrame(CHANNEL_NO, buf, 0, buf.length) >= 0;
		}

		@Override
		public void onVideoStart(int _width, int _height, int _fps) {
			width = _width;
			height = _height;
			// Must run before onRenderVideoFrame, which fills this array; a 352x288 stream needs
			// 101376 ints.
			pixels = new int[width * height];
			Log.d(getClass().getSimpleName(), "onVideoStart:" + pixels);
		}

		@Override
		public boolean onRenderVideoFrame() {
			if (H264Decode.GetPixel(CHANNEL_NO,pixels) >= 0) {
				// The first ten successful renders only advance count; the eleventh, finding count
				// at 10, saves the frame, so the earliest frames of the stream are skipped.
				if (count < 10) {
					count++;
				} else if (10 == count) {
					Bitmap bmp = Bitmap.createBitmap(width, height,
							Bitmap.Config.RGB_565);
					bmp.setPixels(pixels, 0, width, 0, 0, width, height);
					mProterty.saveBitmapToFile(bmp);
					bmp.recycle();
					if (waiter != null)
						waiter.countDown();
				}
				return true;
			}
			return false;
		}

		@Override
		public void onConnectServerResponse(boolean isSuc, int ret) {
		}

		@Override
		public void onRecvDataFail(ERROR error) {
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(getClass().getSimpleName(), "onPause mCurParser:" + mCurParser);
		// The loader may clear the field at any time, so it is read once.
		EliuStreamParser parser = mCurParser;
		if (parser != null) {
			synchronized (waitList) {
				// Clearing the queue makes the loader exit when it next returns to it, instead of
				// loading the remaining items.
				waitList.clear();
			}
			parser.stop();
			mCurParser = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
