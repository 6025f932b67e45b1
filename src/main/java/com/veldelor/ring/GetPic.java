package com.veldelor.ring;

import android.widget.BaseAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import so.eliu.hy.DeviceInfo;
import so.eliu.hy.MyApplication;

/**
 * Fetches the picture of one alarm row (JPEG bytes) and saves it as
 * RingImage/DeviceId-ChannelPort-AlarmId.jpg, where DataAdapter reads it; then the list redraws.
 * A picture already saved is not fetched again.
 */
class GetPic extends Thread {
	private String ASip;
	private String ASport;
	private String code;
	private String aCode;
	private RingInfo info;

	public GetPic(String ASip, String ASport, int index) {
		this.ASip = ASip;
		this.ASport = ASport;
		// The row is taken here, on the thread that has just filled the list.
		this.info = MyApplication.list.get(index);
		this.code = RingListView.instance.code;
		this.aCode = RingListView.instance.aCode;
	}

	@Override
	public void run() {
		super.run();
		File file = new File(DeviceInfo.imagePath.getAbsolutePath() + "/RingImage/"
				+ info.DeviceId + "-" + info.ChannelPort + "-" + info.AlarmId + ".jpg");
		if (file.exists()) {
			return;
		}
		String urlStr = "http://" + ASip + ":" + ASport + "/Pic/" + info.DeviceId
				+ "/" + info.ChannelPort + "/" + info.AlarmId + "/" + code + "/"
				+ aCode + "?t";
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(urlStr).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			if (conn.getResponseCode() != 200) {
				return;
			}
			file.getParentFile().mkdirs();
			// Written under another name first, so the list never decodes half a picture.
			File tmp = new File(file.getAbsolutePath() + ".tmp");
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(tmp);
			byte[] b = new byte[1024];
			int len;
			while ((len = is.read(b)) != -1) {
				fos.write(b, 0, len);
			}
			fos.close();
			is.close();
			if (tmp.renameTo(file)) {
				refreshList();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void refreshList() {
		final RingListView list = RingListView.instance;
		list.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Before SET_ADAPTER there is no adapter yet, and it reads the file when set.
				BaseAdapter adapter = (BaseAdapter) list.getListAdapter();
				if (adapter != null && !MyApplication.isOutOfRingListView) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
}
