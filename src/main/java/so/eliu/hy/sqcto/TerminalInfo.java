/*
 * Holds one terminal's identifiers, addresses, position and alarm flag as public mutable fields
 * with no checks; toString returns only thumbName, so it yields null while that is unset.
 */
package so.eliu.hy.sqcto;

public class TerminalInfo {

	public boolean hasAlarm;
	public int channelID;
	public String Code;
	public String ACode;
	public String ASip;
	public String ASport;
	public String id;
	public String name;
	public String ip;
	public int deviceID;
	public String deviceName;
	public String port;
	public String groupID;
	public String num;
	
	public float px;
	public float py;
	
	public String result;
	public String ringNum;
	
	public String thumbName;
	
	public String LanIP;
	public Integer deviceType;
	
	@Override
	public String toString() {
		return thumbName;
	}
	
}
