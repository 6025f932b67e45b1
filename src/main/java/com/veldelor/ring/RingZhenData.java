/*
 * Holds one frame's type byte, length and data as plain fields.
 */
package com.veldelor.ring;

public class RingZhenData {
	
	public byte ZhenLeiXin;  //帧类型（0x09（视频），0x08（音频）)
	public int  ZhenLong;  //帧长度
	public String ZhenData;  //帧数据

}
