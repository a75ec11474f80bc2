/*
 * Serializable record of one recorded video file, holding its channel, device, job, record id,
 * file name, start and end times, frame size, frame rate and lock, exist and delete flags. Every
 * value, numeric or not, is kept as a string and stored by the setters without any check, so
 * callers must parse and validate it. No equals or hashCode is defined, so instances compare by
 * identity.
 */
package com.dratavia.home.vo;

import java.io.Serializable;

public class VideoFileListVO implements Serializable{
	
	private static final long serialVersionUID = -4068479577151426753L;
	private String Channel;
	private String DeviceID;
	private String ID;
	private String JobID;
	/**
	 * Start and end times are raw strings; no format or ordering between them is enforced here.
	 */
	private String EndTime;
	/**
	 * FPS, Height and Width arrive as text and must be parsed before any arithmetic; an empty or
	 * non-numeric value is accepted as is.
	 */
	private String FPS;
	private String FileName;
	private String Height;
	/**
	 * The three flags are strings rather than booleans, so a caller compares them against whatever
	 * values the source sends.
	 */
	private String IsDelete;
	private String IsExist;
	private String IsLock;
	private String RecordID;
	private String StartTime;
	private String Width;
	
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
	public String getEndTime() {
		return EndTime;
	}
	public void setEndTime(String endTime) {
		EndTime = endTime;
	}
	public String getFPS() {
		return FPS;
	}
	public void setFPS(String fPS) {
		FPS = fPS;
	}
	public String getFileName() {
		return FileName;
	}
	public void setFileName(String fileName) {
		FileName = fileName;
	}
	public String getHeight() {
		return Height;
	}
	public void setHeight(String height) {
		Height = height;
	}
	public String getIsDelete() {
		return IsDelete;
	}
	public void setIsDelete(String isDelete) {
		IsDelete = isDelete;
	}
	public String getIsExist() {
		return IsExist;
	}
	public void setIsExist(String isExist) {
		IsExist = isExist;
	}
	public String getIsLock() {
		return IsLock;
	}
	public void setIsLock(String isLock) {
		IsLock = isLock;
	}
	public String getRecordID() {
		return RecordID;
	}
	public void setRecordID(String recordID) {
		RecordID = recordID;
	}
	public String getStartTime() {
		return StartTime;
	}
	public void setStartTime(String startTime) {
		StartTime = startTime;
	}
	public String getWidth() {
		return Width;
	}
	public void setWidth(String width) {
		Width = width;
	}
	

}
