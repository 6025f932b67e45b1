/*
 * Data holder for a reply's header fields and its list of date strings.
 */
package so.eliu.hy;

import java.util.Vector;

public class VideoDate {
	int packetHeader;
	int commandLength;
	int command;
	int result;
	int deviceID;
	byte channelPort;
	public Vector<String> dateList = new Vector<String>();
}
