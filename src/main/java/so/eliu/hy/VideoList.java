/*
 * Data holder for a reply's header fields, one date, and its recordings, each with start, end and
 * total times kept as strings.
 */
package so.eliu.hy;

import java.util.Vector;

public class VideoList {
	int packetHeader;
	int commandLength;
	int command;
	int result;
	int deviceID;
	byte channelPort;
	String videodate;
	Vector<VideoInfo> videolist = new Vector<VideoInfo>();

	public class VideoInfo {
		String id;
		String begintime;
		String begindatetime;
		String endtime;
		String enddatetime;
		String tottime;
	}
}
