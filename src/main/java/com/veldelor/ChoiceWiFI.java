/*
 * Shows the Wi-Fi networks that a gateway reports, and returns the one the user taps. onCreate
 * reads the gateway address from the LanIP extra, shows a loading frame and starts a worker
 * thread. On that thread, chackWlan fetches JSON from the address on port 8080, and jsonData fills
 * list. jsonData then sends TRUE_GET or GET_FALSE to mHandler. mHandler either binds the adapter
 * and hides the loading frame, or shows a toast and closes the screen. A tap finishes with result
 * code 200 and the chosen row text in the WiFi extra.
 */
package com.veldelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.eliu.hy.R;

public class ChoiceWiFI extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Filled on the worker thread before TRUE_GET is sent; the adapter and the click handler run
	 * only after that message, so they never see it null.
	 */
	private List<String> list;
	private ListView lv_choice;
	private String lanIP;
	private String selectWiFi;
	private static final int GET_FALSE = 0;
	private static final int TRUE_GET = 1;
	ChoiceWiFI instance;
	private FrameLayout fl_selectwlan;
	/**
	 * Created during construction on the main thread, so handleMessage runs there; the worker
	 * thread reaches the views only by sending these codes.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_FALSE:
				Toast.makeText(ChoiceWiFI.this.getApplicationContext(),
						"获取WIFI失败，请稍后再试", Toast.LENGTH_SHORT).show();
				instance.finish();
				break;
			case TRUE_GET:
				// 设置适配器
				lv_choice.setAdapter(new myAdapter());
				// 隐藏获取列表时的界面
				fl_selectwlan.setVisibility(View.GONE);
				break;

			default:
				break;
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choicewifi);
		// 单例子类
		instance = this;
		// 获取网关ip
		lanIP = getIntent().getStringExtra("LanIP");
		// 初始化控件
		lv_choice = (ListView) findViewById(R.id.lv_choicewifi);
		fl_selectwlan = (FrameLayout) findViewById(R.id.fl_selectwlan);
		// 显示获取列表时的界面
		fl_selectwlan.setVisibility(View.VISIBLE);
		// 监听列表点击事件
		lv_choice.setOnItemClickListener(this);
		// 起线程获取网络数据
		new Thread() {
			@Override
			public void run() {
				// 获取网络WIFI列表
				chackWlan();
			};
		}.start();
	}

	// 获取网络WIFI列表
	private void chackWlan() {
		// 获取路由器wifi列表的url
		String urlStr = "http://" + lanIP + ":8080/GetWiFiList";
		// 获取json数据
		String net = GetNetHttpByGet.getNet(urlStr);
		// 获取数据失败则发消息
		if (net == null) {
			mHandler.sendEmptyMessage(GET_FALSE);
			return;
		}
		// 解析
		jsonData(net);
	}

	// 解析
	private void jsonData(String net) {
		try {
			JSONObject j = new JSONObject(net);
			// Only Result 200 counts as success; any other value, a missing key or malformed JSON
			// ends in GET_FALSE, which closes the screen.
			int result = j.getInt("Result");
			// 获取成功
			if (result == 200) {
				// 获取wifi列表
				JSONArray array = new JSONArray(j.getString("List"));
				list = new ArrayList<String>();
				for (int i = 0; i < array.length(); i++) {
					// 单个wifi
					JSONObject j1 = new JSONObject(array.get(i) + "");
					// 添加入列表，因为数据中需要显示ssid名称和信号强度
					// 所以列表中显示的是“名称（信号强度）”,如果需要其他的，窜入适配器即可
					list.add(j1.getString("SSID") + "(" + j1.getString("Intensity")
							+ ")");
				}
				mHandler.sendEmptyMessage(TRUE_GET);
			} else {
				mHandler.sendEmptyMessage(GET_FALSE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(GET_FALSE);
		}
	}

	// 返回事件
	public void back(View view) {
		finish();

	}

	// 监听选择事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// 选择的wifi的名称和强度"名称（信号强度）"
		selectWiFi = list.get(position);
		Intent data = new Intent();
		// 把选择的WIFI返回
		data.putExtra("WiFi", selectWiFi);
		// The result code is 200 rather than RESULT_OK, so the caller has to test for 200 before
		// reading the WiFi extra.
		setResult(200, data);
		instance.finish();
	}

	// 适配器
	class myAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row text; onItemClick reads the text from list
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			// A recycled row is reused when the ListView offers one, so only its text has to be
			// set again.
			if (convertView != null) {
				v = convertView;
			} else {
				v = View.inflate(getApplicationContext(),
						R.layout.item_selectwlan, null);
			}
			TextView tv = (TextView) v.findViewById(R.id.tv_item_selectwlan);
			tv.setText(list.get(position));
			return v;

		}

	}

}
