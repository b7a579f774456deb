/*
 * Plain data holder for one MI entry that ArMemoHistoryList keeps, looks up and reorders by
 * featureKey.
 */
package com.priralio.ltelcs.pcviewer.domain.ar;

/**
 * 1건의 MI Object 정보
 */
public class ArMemoHistory {
	
	/**
	 * ArMemoHistoryList calls equals on stored entries' keys, so a stored entry needs a non-null
	 * key; pushing a repeated key replaces the older entry.
	 */
	private String featureKey;						// MI 키 값
	private String imgData;							// MI 이미지 
	private byte[] learnData;						// MI byte 배열
	private String posData;							// MI Position 정보
	private ImageInfo imageInfo;
	
	
	public String getFeatureKey() {
		return featureKey;
	}
	public void setFeatureKey(String featureKey) {
		this.featureKey = featureKey;
	}
	public String getImgData() {
		return imgData;
	}
	public void setImgData(String imgData) {
		this.imgData = imgData;
	}
	public byte[] getLearnData() {
		return learnData;
	}
	/**
	 * Keeps the caller's array itself, not a copy.
	 */
	public void setLearnData(byte[] learnData) {
		this.learnData = learnData;
	}
	public String getPosData() {
		return posData;
	}
	public void setPosData(String posData) {
		this.posData = posData;
	}
	
	public ImageInfo getImageInfo() {
		return imageInfo;
	}
	public void setImageInfo(ImageInfo imageInfo) {
		this.imageInfo = imageInfo;
	}
}
