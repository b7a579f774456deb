/*
 * Holds a feature key, learned bytes, position text and image details, the same data as
 * ArMemoHistory without its image string.
 */
package com.priralio.ltelcs.pcviewer.domain.ar;

public class VodArMemo {
	private String featureKey;
	private byte[] learnData;						
	private String posData;							
	private ImageInfo imageInfo;
	
	public String getFeatureKey() {
		return featureKey;
	}
	public void setFeatureKey(String featureKey) {
		this.featureKey = featureKey;
	}
	public byte[] getLearnData() {
		return learnData;
	}
	public void setLearnData(byte[] learnData) {
		// Keeps the caller's array itself, not a copy, so later changes to it show here.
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
