/*
 * Mutable holder for the values the PC Viewer sends to the applet. Every value is a String except
 * the key list, and each has a plain getter and setter. No setter validates, so a field stays null
 * until it is set, and an empty or null value is stored as given.
 */
package com.priralio.ltelcs.pcviewer.model;

import java.util.List;

/**
 * <pre>
 * 1. 클래스명 : Send2AppletModel.java
 * 2. 설명 : PC Viewer에서 Applet으로 전송하는 데이터 구조 클래스입니다.
 * </pre> 
 */
public class Send2AppletModel {
	
	/**
	 * Fields are independent, and nothing here checks which of them a given command needs, so the
	 * sender decides which ones to fill.
	 */
	private String command;
	
	private String mobileNum;
	
	private String viewType;
	
	private String viewNum;
	
	private String viewIndex;
	
	private String playIndex;
	
	private String arStatus;
	
	private String ownerKey;
	
	private String ownerNm;
	
	private String ownerDeptNm;
	
	private String arCnt;
	
	private String dataCnt;
	
	private String featureKey;
	
	private String keepOwner;
	
	/**
	 * This is the only non-String field. The getter returns whatever reference was last passed to
	 * the setter, so callers on both sides share the same list object.
	 */
	private List<String> featureKeyList;

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getMobileNum() {
		return mobileNum;
	}

	public void setMobileNum(String mobileNum) {
		this.mobileNum = mobileNum;
	}

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public String getViewNum() {
		return viewNum;
	}

	public void setViewNum(String viewNum) {
		this.viewNum = viewNum;
	}

	public String getViewIndex() {
		return viewIndex;
	}

	public void setViewIndex(String viewIndex) {
		this.viewIndex = viewIndex;
	}

	public String getPlayIndex() {
		return playIndex;
	}

	public void setPlayIndex(String playIndex) {
		this.playIndex = playIndex;
	}

	public String getArStatus() {
		return arStatus;
	}

	public void setArStatus(String arStatus) {
		this.arStatus = arStatus;
	}

	public String getOwnerKey() {
		return ownerKey;
	}

	public void setOwnerKey(String ownerKey) {
		this.ownerKey = ownerKey;
	}

	public String getOwnerNm() {
		return ownerNm;
	}

	public void setOwnerNm(String ownerNm) {
		this.ownerNm = ownerNm;
	}

	public String getOwnerDeptNm() {
		return ownerDeptNm;
	}

	public void setOwnerDeptNm(String ownerDeptNm) {
		this.ownerDeptNm = ownerDeptNm;
	}

	public String getArCnt() {
		return arCnt;
	}

	public void setArCnt(String arCnt) {
		this.arCnt = arCnt;
	}

	public String getDataCnt() {
		return dataCnt;
	}

	public void setDataCnt(String dataCnt) {
		this.dataCnt = dataCnt;
	}

	public String getFeatureKey() {
		return featureKey;
	}

	public void setFeatureKey(String featureKey) {
		this.featureKey = featureKey;
	}

	public String getKeepOwner() {
		return keepOwner;
	}

	public void setKeepOwner(String keepOwner) {
		this.keepOwner = keepOwner;
	}

	public List<String> getFeatureKeyList() {
		return featureKeyList;
	}

	/**
	 * Stores the caller's reference directly, so later changes to that list are seen through
	 * getFeatureKeyList.
	 */
	public void setFeatureKeyList(List<String> featureKeyList) {
		this.featureKeyList = featureKeyList;
	}
	
	
}
