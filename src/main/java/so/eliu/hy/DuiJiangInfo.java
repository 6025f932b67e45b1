package so.eliu.hy;

/**
 * Plain holder for a talk-back command's header, parameters and result.
 */
public class DuiJiangInfo {
	public int packetHeader;
	public int command;
	public int commandLength;
	public int framesize;
	public byte format;
	public int fps;

	public int result;
}
