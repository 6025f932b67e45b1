/*
 * Holds the server base names, the login request format and the JSON key names that
 * CommonFunc.getLoginInfo reads from the login reply.
 */
package so.eliu.hy;

public class Const {

  public static final String HOST_NAME 		= "http://203.0.113.10/";
  public static final String HOST_UNICOM_NAME 		= "http://unicom-host.example/";
  /**
   * Computed once, when Const is first loaded, from the current username, so MyApplication.user
   * must already be set then, and later user changes do not update it.
   */
  public static final String COLLECTION		= MyApplication.user.getUsername()+"collection";
  public static final String LOGIN_URL          = "ClientSignin";
  /**
   * Positional format: argument 1 fills the member name and argument 2 fills the password.
   */
  public static final String LOGIN_REQ 		    = "MemberName=%1$s" + "&MemberPassword=%2$s";
  public static final String LOGIN_RSP_MESSAGE  = "Message";
  public static final String LOGIN_RSP_RESULT   = "ResultCode";
  public static final String LOGIN_RSP_DEV      = "Devices";
  public static final String LOGIN_RSP_CHANNELS = "Channels";
  public static final String LOGIN_RSP_DEV_Z = "";
  public static final String LOGIN_RSP_DEV_STORE = "Store";
  
  public static final String LOGIN_RSP_SRV_IP = "ServerIP";
  public static final String LOGIN_RSP_SRV_PORT = "ServerPort";
  public static final String LOGIN_RSP_DEV_ID = "ID";
  public static final String LOGIN_RSP_DEV_NAME = "Name";
  public static final String LOGIN_RSP_DEV_BANDWIDTH = "BandWidth";
  public static final String LOGIN_RSP_DEV_CODE = "Code";
  public static final String LOGIN_RSP_DEV_ACODE = "ACode";
  /**
   * The CX/CY keys map to "Px"/"Py" and are stored as strings, while the PX/PY keys map to
   * "BPx"/"BPy" and become float px/py.
   */
  public static final String LOGIN_RSP_DEV_CX = "Px";
  public static final String LOGIN_RSP_DEV_CY = "Py";
  public static final String LOGIN_RSP_DEV_PX = "BPx";
  public static final String LOGIN_RSP_DEV_PY = "BPy";
  public static final String LOGIN_RSP_DEV_CANTALK = "CanTalk";
  public static final String LOGIN_RSP_DEV_TIME = "ExpirationTime";
  
  public static final String LOGIN_RSP_CNL_ID = "ID";
  public static final String LOGIN_RSP_CNL_PORT = "ChannelPort";
  public static final String LOGIN_RSP_CNL_NAME = "Name";
  public static final String LOGIN_RSP_CNL_AUDIO = "HasAudio";
  public static final String LOGIN_RSP_CNL_PTZ = "HasPTZ";
}
