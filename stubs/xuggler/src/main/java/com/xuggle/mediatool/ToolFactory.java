package com.xuggle.mediatool;

/**
 * Stands in for the Xuggler API:  makes the media viewer and writer.
 */
public class ToolFactory {

	public static MediaViewer makeViewer(IMediaViewer.Mode mode) {
		return new MediaViewer();
	}

	public static IMediaWriter makeWriter(String url) {
		return new com.xuggle.xuggler.MediaWriter(url);
	}
}
