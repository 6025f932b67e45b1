/*
 * Holds one alarm record as strings, plus its decoded thumbnail when loaded.
 */
package com.veldelor.ring;

import android.graphics.Bitmap;

public class RingInfo {

	public String AlarmId;
	public String AlarmTime;
	public String DeviceId;
	public String Duration;
	public String ChannelPort;
	public Bitmap bitmap;
}
