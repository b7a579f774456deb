package com.xuggle.mediatool;

import com.xuggle.mediatool.event.IAudioSamplesEvent;
import com.xuggle.mediatool.event.ICloseCoderEvent;
import com.xuggle.mediatool.event.ICloseEvent;
import com.xuggle.mediatool.event.IOpenCoderEvent;
import com.xuggle.mediatool.event.IOpenEvent;
import com.xuggle.mediatool.event.IVideoPictureEvent;

/**
 * Stands in for the Xuggler API:  what a media reader tells its listeners.
 */
public interface IMediaListener {
	void onOpen(IOpenEvent event);

	void onClose(ICloseEvent event);

	void onOpenCoder(IOpenCoderEvent event);

	void onCloseCoder(ICloseCoderEvent event);

	void onVideoPicture(IVideoPictureEvent event);

	void onAudioSamples(IAudioSamplesEvent event);
}
