package com.xuggle.mediatool.event;

import com.xuggle.mediatool.IMediaReader;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.image.BufferedImage;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the Xuggler API:  a decoded video picture.
 */
public class VideoPictureEvent extends Event implements IVideoPictureEvent {

	private final IVideoPicture picture;
	private final long timeStamp;

	/**
	 * The image argument is dropped here, while Xuggler's event keeps it for getImage().
	 */
	public VideoPictureEvent(IMediaReader source, IVideoPicture picture, BufferedImage image, long timeStamp, TimeUnit timeUnit, Integer streamIndex) {
		super(source, streamIndex);
		this.picture = picture;
		this.timeStamp = TimeUnit.MICROSECONDS.convert(timeStamp, timeUnit);
	}

	public IVideoPicture getPicture() {
		return picture;
	}

	public long getTimeStamp() {
		return timeStamp;
	}
}
