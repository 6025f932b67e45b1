/*
 * Plain data holder for one device of the login: identity, addresses and ports, access codes, a
 * channel list and map and camera positions, all as public fields set and read by other code.
 */
package so.eliu.hy;

import java.io.File;
import java.util.Date;
import java.util.Vector;

public class DeviceInfo {
	public String id;
	public boolean cantalk;
	public String name;
	public int deciveType;
	public String LanIP;
	public String ip;
	public String port;
	public String ASip;
	public String ASport;
	public String groupID;
	public Vector<ChannelInfo> channels = new Vector<ChannelInfo>();
	public Date expirationTime;
	public boolean store;
	public boolean hasAlarm;
	public boolean hasWiFi;
	/**
	 * Static, so one image path is shared by all devices.
	 */
	public static File imagePath;
	
	/**
	 * 是否有3G信号强度
	 */
	public String bandwidth;
	/**
	 * 圖層坐標x 
	 */
	public float px;
	/**
	 * 圖層坐標y
	 */
	public float py;
	/**
	 * 相機坐標x
	 */
	public String cx;
	/**
	 * 相機坐標y
	 */
	public String cy;
	/**
	 * 相機坐標z
	 */
	public String z;
	/**
	 * Passed with acode into the CamProperty when a thumbnail stream is opened.
	 */
	public String code;
	public String acode;
}
