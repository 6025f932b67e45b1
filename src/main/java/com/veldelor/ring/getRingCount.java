/*
 * Thread that asks the alarm server for a channel's alarm total through the CountEx path, built
 * from host, port, device, channel and both codes. On ResultCode "200" it stores the count and the
 * last time in MyApplication and sends message 0 to the list view. It then starts getRingList with
 * the same arguments to fetch the entries. A null reply sets an error text and sends message 1,
 * and any other code does nothing.
 */
package com.veldelor.ring;

import com.veldelor.GetNetHttpByGet;

import so.eliu.hy.MyApplication;

class getRingCount extends Thread{
	private String deviceID;
	private int channalNum;
	private String ASip;
	private String ASport;
	private String aCode;
	private String code;
	private int startID;
	private int oritation;
	private int num;
	

	public getRingCount(String deviceID,int channalNum,String ASip,String ASport,String code,String aCode,int startID,int oritation,int num){
		this.aCode=aCode;
		this.ASip=ASip;
		this.ASport=ASport;
		this.channalNum=channalNum;
		this.deviceID=deviceID;
		this.code=code;
		this.oritation=oritation;
		this.num=num;
		this.startID=startID;
	}
	@Override
	public void run() {
		super.run();
		String urlStr="http://"+ASip+":"+ASport+"/CountEx/"+deviceID+"/"+channalNum+"/"+code+"/"+aCode+"?t";
	
		String net = GetNetHttpByGet.getNet(urlStr);
		if(net!=null){
			String[] result = GetNetHttpByGet.getResult(new String[] {
					"ResultCode", "AlarmCount","LastTime" }, net);
			for (int i = 0; i < result.length; i++) {
				System.out.println("///:"+result[i]);
			}
			if(result[0].equals("200")){//报警总数的请求成功
				MyApplication.ringCount=result[1];
				MyApplication.lastTime=result[2];
				RingListView.instance.mhHandler.sendEmptyMessage(0);
			getRingList rl=new getRingList(deviceID, channalNum, ASip, ASport, code, aCode, startID, oritation, num);
		    rl.start();
			}
		}else{//报警总数的请求失败
			RingListView.instance.result="请求服务器失败，请检查网络，稍后再试！";
			RingListView.instance.mhHandler.sendEmptyMessage(1);
		}
	}
	
}
