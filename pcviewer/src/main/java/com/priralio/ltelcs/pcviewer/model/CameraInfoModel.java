/*
 * Plain holder for one camera's settings, read and written through getter and setter pairs. No
 * field depends on another, and no method touches more than one field.
 */
package com.priralio.ltelcs.pcviewer.model;

/**
 * Holds one camera's settings. Every field, even bitrate, frame rate, width and height, is a
 * String and starts as null. Nothing here parses or checks a value, so callers must convert and
 * validate.
 */
public class CameraInfoModel {
	
	private String ctnDevice;
	
	private String mobileNum;
	
	private String vBitrate;
	
	private String fps;
	
	private String vWidth;
	
	private String vHeight;
	
	private String cameraType;
	
	private String cameraModel;
	
	private String connectType;
	
	private String cameraAngle;

	/**
	 * Setting one field never clears or changes another, so a half-filled model stays half-filled
	 * until every setter has been called.
	 */
	public String getCtnDevice() {
		return ctnDevice;
	}

	public void setCtnDevice(String ctnDevice) {
		this.ctnDevice = ctnDevice;
	}

	public String getMobileNum() {
		return mobileNum;
	}

	public void setMobileNum(String mobileNum) {
		this.mobileNum = mobileNum;
	}

	/**
	 * The accessors for the three v-prefixed fields keep a lowercase v right after get or set. Any
	 * code that finds accessors by name must therefore ask for getvBitrate, getvWidth and
	 * getvHeight. Names built by capitalising the field, such as getVBitrate, do not exist.
	 */
	public String getvBitrate() {
		return vBitrate;
	}

	public void setvBitrate(String vBitrate) {
		this.vBitrate = vBitrate;
	}

	public String getFps() {
		return fps;
	}

	public void setFps(String fps) {
		this.fps = fps;
	}

	public String getvWidth() {
		return vWidth;
	}

	public void setvWidth(String vWidth) {
		this.vWidth = vWidth;
	}

	public String getvHeight() {
		return vHeight;
	}

	public void setvHeight(String vHeight) {
		this.vHeight = vHeight;
	}

	public String getCameraType() {
		return cameraType;
	}

	public void setCameraType(String cameraType) {
		this.cameraType = cameraType;
	}

	public String getCameraModel() {
		return cameraModel;
	}

	public void setCameraModel(String cameraModel) {
		this.cameraModel = cameraModel;
	}

	public String getConnectType() {
		return connectType;
	}

	public void setConnectType(String connectType) {
		this.connectType = connectType;
	}

	public String getCameraAngle() {
		return cameraAngle;
	}

	public void setCameraAngle(String cameraAngle) {
		this.cameraAngle = cameraAngle;
	}
	
	

}
