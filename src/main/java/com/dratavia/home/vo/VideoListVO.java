/*
 * Serializable summary of one video list entry: channel, device, job, id, provider, title and
 * creation and last-update times. All values are plain strings set without validation, and no
 * equals or hashCode is defined, so instances compare by identity.
 */
package com.dratavia.home.vo;

import java.io.Serializable;

public class VideoListVO implements Serializable{
	
	private static final long serialVersionUID = -6014999879944110505L;
	private String Channel;
	/**
	 * Both timestamps are kept as unparsed text, so comparing or sorting them needs the caller to
	 * parse them.
	 */
	private String CreationTime;
	private String DeviceID;
	private String ID;
	private String JobID;
	private String LastUpdateTime;
	private String Provider;
	private String Title;

	

	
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
	public String getCreationTime() {
		return CreationTime;
	}
	public void setCreationTime(String creationTime) {
		CreationTime = creationTime;
	}
	public String getLastUpdateTime() {
		return LastUpdateTime;
	}
	public void setLastUpdateTime(String lastUpdateTime) {
		LastUpdateTime = lastUpdateTime;
	}
	public String getProvider() {
		return Provider;
	}
	public void setProvider(String provider) {
		Provider = provider;
	}
	public String getTitle() {
		return Title;
	}
	public void setTitle(String title) {
		Title = title;
	}
	
}
