/*
 * Serializable description of one video panel. It holds the same stream fields as a StreamListVO
 * plus a panel index, and setObject fills it from such a record. It compares equal to a
 * StreamListVO when relayid and serverid match that record's ID and ServerID. Its hashCode joins
 * the same pair, so a panel and its stream record hash alike.
 */
package com.dratavia.home.vo;

import java.io.Serializable;

public class VideopanelVO implements Serializable{

	
	private static final long serialVersionUID = 2846837382730494455L;
	private String JobID;
	private String SeverUrl;
	private String relayid;
	private String serverid;
	private String streamerurl;
	private String subtitle;
	private String DeviceID;
    private String CookieSID;
    /**
     * Starts at 0 as an int field; setObject never touches it, so only setIndex changes it.
     */
    private int index;
	public String getJobID() {
		return JobID;
	}

	public void setJobID(String jobID) {
		JobID = jobID;
	}
	
	public String getSeverUrl() {
		return SeverUrl;
	}
	public void setSeverUrl(String severUrl) {
		SeverUrl = severUrl;
	}
	public String getRelayid() {
		return relayid;
	}
	public void setRelayid(String relayid) {
		this.relayid = relayid;
	}
	public String getServerid() {
		return serverid;
	}
	public void setServerid(String serverid) {
		this.serverid = serverid;
	}
	public String getStreamerurl() {
		return streamerurl;
	}
	public void setStreamerurl(String streamerurl) {
		this.streamerurl = streamerurl;
	}
	public String getSubtitle() {
		return subtitle;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	
	public String getDeviceID() {
		return DeviceID;
	}

	public void setDeviceID(String deviceID) {
		DeviceID = deviceID;
	}

	public String getCookieSID() {
		return CookieSID;
	}

	public void setCookieSID(String cookieSID) {
		CookieSID = cookieSID;
	}

	/**
	 * Copies a field only when the source value is non-null and non-empty, so missing values keep
	 * what the panel already holds; with Title "" the old subtitle stays. JobID and index are
	 * never copied, and a null argument changes nothing.
	 */
	public void setObject(StreamListVO obj) {
		if(obj != null) {
			if(obj.getID() != null && !obj.getID().isEmpty()){
				relayid = obj.getID();
			}
			
			if(obj.getServerID() != null && !obj.getServerID().isEmpty()){
				serverid = obj.getServerID();
			}
			
			if(obj.getTitle() != null && !obj.getTitle().isEmpty()){
				subtitle = obj.getTitle();

			}
			
			if(obj.getDeviceID() != null && !obj.getDeviceID().isEmpty()) {
				DeviceID = obj.getDeviceID();
			}
			
			if(obj.getCookieSID() != null && !obj.getCookieSID().isEmpty()) {
				CookieSID = obj.getCookieSID();
			}
			
			if(obj.getStreamerUrl() != null && !obj.getStreamerUrl().isEmpty()){
				streamerurl = obj.getStreamerUrl();

			}
			
			if(obj.getSeverUrl() != null && !obj.getSeverUrl().isEmpty()){
				SeverUrl = obj.getSeverUrl();
			}
		}


	}

	/**
	 * Only a StreamListVO can match, so comparing two VideopanelVO instances always gives false; a
	 * null relayid or serverid in this object throws on a StreamListVO argument.
	 */
	public boolean equals(Object obj){
        boolean retVal;
        if (obj instanceof StreamListVO) {
            final StreamListVO ptr = (StreamListVO) obj;
            if (relayid.equals(ptr.getID()) && serverid.equals(ptr.getServerID())){
                retVal = true;
            }else{
                retVal = false;  
            }
        }else{
            retVal = false;
        }
        return retVal;
    }
	
	/**
	 * Hashes the same relayid plus serverid string that StreamListVO.hashCode builds from ID plus
	 * ServerID, keeping hashes consistent with the cross-type equals.
	 */
	public int hashCode() {
		String temp = relayid + serverid;
		return temp.hashCode();
	}
}
