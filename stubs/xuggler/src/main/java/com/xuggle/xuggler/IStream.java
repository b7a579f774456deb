package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avformat.AVStream;

/**
 * Stands in for the Xuggler API: one stream of a container and its coder.
 */
public class IStream {

	final AVStream stream;
	private IStreamCoder streamCoder;

	IStream(AVStream stream, IStreamCoder streamCoder) {
		this.stream = stream;
		this.streamCoder = streamCoder;
	}

	public IStreamCoder getStreamCoder() {
		return streamCoder;
	}

	public void setStreamCoder(IStreamCoder streamCoder) {
		this.streamCoder = streamCoder;
	}

	/** in the stream's time base */
	public long getDuration() {
		return stream.duration();
	}

	public IRational getTimeBase() {
		return IRational.of(stream.time_base());
	}
}
