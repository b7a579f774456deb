package com.xuggle.mediatool.event;

import com.xuggle.mediatool.IMediaReader;
import com.xuggle.xuggler.IAudioSamples;

/**
 * Stands in for the Xuggler API:  decoded audio samples.
 */
public interface IAudioSamplesEvent {
	IMediaReader getSource();

	IAudioSamples getAudioSamples();

	Integer getStreamIndex();

	/** in microseconds */
	long getTimeStamp();
}
