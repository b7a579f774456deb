package com.xuggle.mediatool.event;

import com.xuggle.mediatool.IMediaReader;
import com.xuggle.xuggler.IAudioSamples;

/**
 * Stands in for the Xuggler API:  decoded audio samples.
 */
public class AudioSamplesEvent extends Event implements IAudioSamplesEvent {

	private final IAudioSamples samples;

	public AudioSamplesEvent(IMediaReader source, IAudioSamples samples, Integer streamIndex) {
		super(source, streamIndex);
		this.samples = samples;
	}

	public IAudioSamples getAudioSamples() {
		return samples;
	}

	public long getTimeStamp() {
		return samples.getTimeStamp();
	}
}
