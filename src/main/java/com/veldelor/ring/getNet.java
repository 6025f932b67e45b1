/*
 * Background thread that fetches one channel's alarm count. It sends a GET to urlStr and treats
 * the parsed ResultCode and AlarmCount as the first and second results. On code "200" it stores
 * the count as ringNum of channel j of device i. If the grid activity's static instance is set, it
 * then posts message 201 carrying i and j to that activity's handler.
 */
package com.veldelor.ring;

import android.os.Bundle;
import android.os.Message;

import com.veldelor.GetNetHttpByGet;
import com.veldelor.LiuwenhaoGridViewSelectActivity;

import so.eliu.hy.MyApplication;

class getNet extends Thread {
	private String urlStr;
	private int i;
	private int j;

	public getNet(String urlStr,int i, int j) {
		this.i=i;
		this.j=j;
		this.urlStr = urlStr;
	}

	@Override
	public void run() {
		super.run();
		if (urlStr != null) {
			String code = GetNetHttpByGet.getNet(urlStr);
			if (code != null) {
				String[] result = GetNetHttpByGet.getResult(new String[] {
						"ResultCode", "AlarmCount" }, code);
				if (result[0].equals("200")) {
					MyApplication.mLoginInfo.devices.get(i).channels.get(j).ringNum=result[1];
					if(LiuwenhaoGridViewSelectActivity.instance!=null){
							Message msg=Message.obtain();
							Bundle bundle=new Bundle();
							bundle.putInt("i", i);
							bundle.putInt("j", j);
							msg.setData(bundle);
							msg.what=201;
							LiuwenhaoGridViewSelectActivity.instance.freshHandler.sendMessage(msg);
					}
				}
			}
		}
	}
}
