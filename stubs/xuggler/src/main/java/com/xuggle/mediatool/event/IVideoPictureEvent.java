package com.xuggle.mediatool.event;

import com.xuggle.xuggler.IVideoPicture;

/**
 * Stands in for the Xuggler API:  a decoded video picture.
 */
public interface IVideoPictureEvent {
	IVideoPicture getPicture();

	/** in microseconds */
	long getTimeStamp();
}
