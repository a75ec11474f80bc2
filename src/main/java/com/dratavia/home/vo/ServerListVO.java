package com.dratavia.home.vo;

import java.io.Serializable;

/**
 * One server profile; a list of these is stored as a JSON array under the "serverdata" preference,
 * so the field names are the stored keys.
 */
public class ServerListVO implements Serializable{

	/**
	 * Fixed, so serialized copies stay readable when fields are added.
	 */
	private static final long serialVersionUID = 3419027365158201746L;
	/**
	 * These capitalized names are the JSON keys of stored profiles; renaming a field makes saved
	 * profiles lose that value.
	 */
	private String ProfileName;
	private String ServerAccount;
	private String ServerIP;
	private String ServerPassword;

	public String getProfileName() {
		return ProfileName;
	}
	public void setProfileName(String profileName) {
		ProfileName = profileName;
	}
	public String getServerAccount() {
		return ServerAccount;
	}
	public void setServerAccount(String serverAccount) {
		ServerAccount = serverAccount;
	}
	public String getServerIP() {
		return ServerIP;
	}
	public void setServerIP(String serverIP) {
		ServerIP = serverIP;
	}
	public String getServerPassword() {
		return ServerPassword;
	}
	public void setServerPassword(String serverPassword) {
		ServerPassword = serverPassword;
	}
}
