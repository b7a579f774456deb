package com.xuggle.mediatool;

/**
 * Stands in for the Xuggler API:  a listener that plays what a reader decodes.
 */
public interface IMediaViewer extends IMediaListener {
	enum Mode {
		AUDIO_VIDEO
	}
}
