/*
 * Thread that fetches one page of alarm entries for a channel from the List path, adds them to
 * MyApplication.list and starts one GetPic thread per list entry. It first waits one second, then
 * sends a request built from startID, oritation, num and both codes. A null reply sets an error
 * text and sends message 1 to the list view.
 */
package com.veldelor.ring;

import com.veldelor.GetNetHttpByGet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.eliu.hy.MyApplication;

class getRingList extends Thread {
	private int channalNum;
	private String deviceID;
	private String ASip;
	private String ASport;
	private String aCode;
	private String code;
	private int startID;
	private int oritation;
	private int num;

	public getRingList(String deviceID, int channalNum, String ASip,
			String ASport, String code, String aCode, int startID,
			int oritation, int num) {
		this.aCode = aCode;
		this.ASip = ASip;
		this.ASport = ASport;
		this.channalNum = channalNum;
		this.deviceID = deviceID;
		this.code = code;
		this.oritation = oritation;
		this.num = num;
		this.startID = startID;
	}

	@Override
	public void run() {
		super.run();
		try {
			sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		String urlStr = "http://" + ASip + ":" + ASport + "/List/" + deviceID
				+ "/" + channalNum + "/" + startID + "/" + oritation + "/"
				+ num + "/" + code + "/" + aCode + "?t";
		System.out.println("urlStr:"+urlStr);
		String net = GetNetHttpByGet.getNet(urlStr);
		System.out.println("net:"+net);
		// Runs whatever the reply, lowering ringMixID by num - 1: 100 with num 20 becomes 81.
		RingListView.ringMixID=RingListView.ringMixID-num+1;
		System.out.println("MyApplication.ringMaxID = Integer:"+MyApplication.ringMaxID);
		if (net != null) {
			if (jsonDate(net)[0].equals("200")) {// 报警列表获取成功
				JsonA(net);
			}
		} else {// 报警列表获取失败
			RingListView.instance.result = "获取报警列表失败，请检查网络，稍后再试！";
			RingListView.instance.mhHandler.sendEmptyMessage(1);
		}

	}

	// /Json解析
	// 获取返回码与报警条数
	private String[] jsonDate(String code) {
		// Both values come back as decimal strings; on a parse error the slots stay null.
		String[] s = new String[2];
		try {
			JSONObject jobj = new JSONObject(code);
			s[0] = jobj.getInt("ResultCode") + "";
			s[1] = jobj.getInt("AlarmCount") + "";
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return s;
	}

	// 解析Json
	// /解析报警信息
	public void JsonA(String code) {
		try {
			JSONObject obj = new JSONObject(code);
			JSONArray array = obj.getJSONArray("Alarms");
			// Each entry is re-parsed from its string form, and its integer fields become decimal
			// strings.
			for (int i = 0; i < array.length(); i++) {// 获得JsonObject
				JSONObject x = new JSONObject(array.getString(i));
				RingInfo info = new RingInfo();
				info.DeviceId = x.getInt("DeviceId") + "";
				info.ChannelPort = x.getInt("ChannelPort") + "";
				info.AlarmId = x.getInt("AlarmId") + "";
				info.Duration = x.getInt("Duration") + "";
				info.AlarmTime = x.getString("AlarmTime");
				// With isUp, each entry is inserted at the front, so a page [A, B] ends up as B, A
				// ahead of the older entries.
				if (MyApplication.isUp) {
					MyApplication.list.add(0, info);
				} else {
					MyApplication.list.add(info);
				}
			}
			RingListView.instance.mhHandler.sendEmptyMessage(RingListView.SET_ADAPTER);

			// Starts a GetPic for every index in the whole list, not only the new entries, with
			// SET_ADAPTER sent both before and after.
			for (int i = 0; i < MyApplication.list.size(); i++) {
				GetPic gp = new GetPic(ASip, ASport, i);
				gp.start();
			}
			RingListView.instance.mhHandler.sendEmptyMessage(RingListView.SET_ADAPTER);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
