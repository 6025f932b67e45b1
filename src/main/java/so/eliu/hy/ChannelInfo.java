/*
 * Holds one device channel read from the login reply, plus a thumbnail file name and three on/off
 * flags.
 */
package so.eliu.hy;

public class ChannelInfo {
	public String id;
	public String channelport;
	public String name;
	public boolean hasaudio;
	public boolean hasptz;
	public String result;//登录结果
	public String ringNum=null;
	
	public String thumbsName;// 保存文件名 XXX - YYY. jpg
	public boolean isYidongOpen;
	public boolean isBufangOpen;
	public boolean isTantouOpen;
	
}
