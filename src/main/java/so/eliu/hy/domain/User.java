package so.eliu.hy.domain;

/**
 * The signed-in user. The login reply sets the user type and the alarm flag; userType stays null
 * until then.
 */
public class User {
	private static User instance;

	private String username;
	private String password;
	/**
	 * 用户类型：2 超级用户，1 普通用户，0 需要验证
	 */
	private Integer userType;
	/**
	 * 是否接收报警
	 */
	public boolean canRecevieAlarm;
	/**
	 * Android;包名;版本;IMEI, sent as Client at login and logout
	 */
	public String userClient;

	public static synchronized User getInstance() {
		if (instance == null) {
			instance = new User();
		}
		return instance;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Integer getUserType() {
		return userType;
	}

	public void setUserType(Integer userType) {
		this.userType = userType;
	}
}
