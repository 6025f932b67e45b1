package com.veldelor.ring;

import java.util.Vector;

//视频的数据结构
public class RingVideoDate {
	/**
	 * Fields follow the stream header order: three ints, width and height, audio flag, frame rate.
	 */
	public int packetHeader;//头信息
	public int command;    //命令
	public int commandLength;  //命令长度
	public short videoWidth;    //视频宽
	public short videoHeight; //视频高
	public byte hasAudio;  //是否有音频
	public byte frameRate;//帧率
	public short frameCount; //帧数
	public byte[] reserve; //预留

	public Vector <RingZhenData>dateList=new Vector<RingZhenData>();

}
