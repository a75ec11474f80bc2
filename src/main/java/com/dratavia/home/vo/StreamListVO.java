/*
 * Serializable stream record whose fields Gson maps to JSON keys spelled exactly as in each
 * SerializedName annotation. Every value is kept as a string, including IsBroken and RecordStatus.
 * Two records are equal when ID and ServerID match. A VideopanelVO with the same relayid and
 * serverid also counts as equal, and hashCode joins the same two values so both types hash alike.
 */
package com.dratavia.home.vo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StreamListVO implements Serializable{
	
	private static final long serialVersionUID = 2114153199977504111L;
	/**
	 * Gson reads and writes the JSON key named in each annotation, so renaming a field does not
	 * change its key, but editing the annotation does; the "SeverUrl" key is used as spelled.
	 */
	@SerializedName("CookieSID")
	private String CookieSID;
	@SerializedName("Channel")
	private String Channel;
	@SerializedName("DeviceID")
	private String DeviceID;
	@SerializedName("ID")
	private String ID;
	@SerializedName("JobID")
	private String JobID;
	@SerializedName("IsBroken")
	private String IsBroken;
	@SerializedName("Provider")
	private String Provider;
	@SerializedName("RecordStatus")
	private String RecordStatus;
	@SerializedName("ServerID")
	private String ServerID;
	@SerializedName("StreamerUrl")
	private String StreamerUrl;
	@SerializedName("Title")
	private String Title;
	@SerializedName("SeverUrl")
	private String SeverUrl;
	public String getSeverUrl() {
		return SeverUrl;
	}
	public void setSeverUrl(String severUrl) {
		SeverUrl = severUrl;
	}
	/**
	 * Static accessor that returns the class's serialVersionUID constant.
	 */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}
	public String getCookieSID() {
		return CookieSID;
	}
	public void setCookieSID(String cookieSID) {
		CookieSID = cookieSID;
	}
	public String getChannel() {
		return Channel;
	}
	public void setChannel(String channel) {
		Channel = channel;
	}
	public String getDeviceID() {
		return DeviceID;
	}
	public void setDeviceID(String deviceID) {
		DeviceID = deviceID;
	}
	public String getID() {
		return ID;
	}
	public void setID(String iD) {
		ID = iD;
	}
	public String getJobID() {
		return JobID;
	}
	public void setJobID(String jobID) {
		JobID = jobID;
	}
	public String getIsBroken() {
		return IsBroken;
	}
	public void setIsBroken(String isBroken) {
		IsBroken = isBroken;
	}

	public String getProvider() {
		return Provider;
	}
	public void setProvider(String provider) {
		Provider = provider;
	}
	public String getRecordStatus() {
		return RecordStatus;
	}
	public void setRecordStatus(String recordStatus) {
		RecordStatus = recordStatus;
	}
	public String getServerID() {
		return ServerID;
	}
	public void setServerID(String serverID) {
		ServerID = serverID;
	}
	public String getStreamerUrl() {
		return StreamerUrl;
	}
	public void setStreamerUrl(String streamerUrl) {
		StreamerUrl = streamerUrl;
	}
	public String getTitle() {
		return Title;
	}
	public void setTitle(String title) {
		Title = title;
	}
	
	/**
	 * Equal to a VideopanelVO or another StreamListVO with the same ID and ServerID.
	 * Throws if ID or ServerID is null.
	 */
	public boolean equals(Object obj){
        boolean retVal;
        // A VideopanelVO matches through its relayid and serverid, so a panel and a stream record
        // for the same relay on the same server compare equal.
        if (obj instanceof VideopanelVO) {
            final VideopanelVO ptr = (VideopanelVO) obj;
            if (this.ID.equals(ptr.getRelayid()) && this.ServerID.equals(ptr.getServerid())){
                retVal = true;
            }else{
                retVal = false;  
            }
        }else if (obj instanceof StreamListVO) {
            final StreamListVO ptr = (StreamListVO) obj;
            retVal = this.ID.equals(ptr.getID()) && this.ServerID.equals(ptr.getServerID());
        }else{
            retVal = false;
        }
        return retVal;
    }
	
	/**
	 * Concatenation turns a null field into "null", so hashCode never throws even though equals
	 * does; ID "12" with ServerID "3" and ID "1" with ServerID "23" both hash "123", which is a
	 * permitted collision.
	 */
	public int hashCode() {
		String temp = ID + ServerID;
		return temp.hashCode();
	}
	
}
