/*
 * Holds the fields of one view update: job, server URL, relay and server ids, streamer URL,
 * subtitle, device id and cookie SID. Unlike the other records it is not Serializable. Equality
 * and hashing use only relayId and serverId, so it can serve as a key in sets and maps.
 */
package com.dratavia.home.vo;

public class UpdateViewVO {
	
	private String JobID;
	private String SeverUrl;
	private String relayId;
	private String serverId;
	private String streamerurl;
	private String subtitle;	
	private String DeviceID;
    private String CookieSID;
	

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
	public String getRelayId() {
		return relayId;
	}
	public void setRelayId(String relayId) {
		this.relayId = relayId;
	}
	public String getServerId() {
		return serverId;
	}
	public void setServerId(String serverId) {
		this.serverId = serverId;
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
	 * Matches on relayId and serverId only; throws if this object's relayId or serverId is null.
	 * hashCode hashes the same pair.
	 */
	public boolean equals(Object obj){
        // Starts false, so null or any other type falls through unequal.
        boolean retVal = false;
        if (obj instanceof UpdateViewVO) {
            final UpdateViewVO ptr = (UpdateViewVO) obj;
            // The other object's private fields are read directly; a null relayId or serverId
            // there simply compares unequal, but a null in this object throws.
            if (this.relayId.equals(ptr.relayId) && this.serverId.equals(ptr.serverId)){
                retVal = true;
            }
        }
        return retVal;
    }	

	public int hashCode() {
		// Nulls become "null" in the concatenation, so hashing never throws, and equal objects
		// always join the same pair into the same string.
		return (relayId + serverId).hashCode();
	}
}
