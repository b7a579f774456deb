/*
 * Pairs a media id with the URL it plays from. Both start null and change only through their
 * setters.
 */
package com.priralio.ltelcs.pcviewer.domain.viewer;

/**
 * 재생할 미디어 정보 (id, url)
 */
public class MediaVo {

	private String mediaId;

	private String mediaUrl;

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}
}
