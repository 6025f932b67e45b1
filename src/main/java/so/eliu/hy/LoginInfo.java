/*
 * Parsed sign-in reply: result code text plus device-group and device vectors, initially empty.
 */
package so.eliu.hy;

import java.util.Vector;

import so.eliu.hy.domain.DeviceGroups;

public class LoginInfo {
	
	public String result;
	public Vector<DeviceGroups> deviceGroups = new Vector<DeviceGroups>();
	public Vector<DeviceInfo> devices = new Vector<DeviceInfo>();
}
