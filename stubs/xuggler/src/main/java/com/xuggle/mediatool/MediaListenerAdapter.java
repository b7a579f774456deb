/*
 * Empty bodies cover only these six callbacks, while Xuggler's listener also has onAddStream and
 * onReadPacket.
 */
package com.xuggle.mediatool;

import com.xuggle.mediatool.event.IAudioSamplesEvent;
import com.xuggle.mediatool.event.ICloseCoderEvent;
import com.xuggle.mediatool.event.ICloseEvent;
import com.xuggle.mediatool.event.IOpenCoderEvent;
import com.xuggle.mediatool.event.IOpenEvent;
import com.xuggle.mediatool.event.IVideoPictureEvent;

/**
 * Stands in for the Xuggler API:  a media listener that ignores every event.
 */
public class MediaListenerAdapter implements IMediaListener {
	public void onOpen(IOpenEvent event) {
	}

	public void onClose(ICloseEvent event) {
	}

	public void onOpenCoder(IOpenCoderEvent event) {
	}

	public void onCloseCoder(ICloseCoderEvent event) {
	}

	public void onVideoPicture(IVideoPictureEvent event) {
	}

	public void onAudioSamples(IAudioSamplesEvent event) {
	}
}
