package com.xuggle.mediatool.event;

import com.xuggle.mediatool.IMediaReader;

/**
 * Part of the Xuggler API stand-in: what every media event carries.
 */
abstract class Event {

	private final IMediaReader source;
	private final Integer streamIndex;

	Event(IMediaReader source, Integer streamIndex) {
		this.source = source;
		this.streamIndex = streamIndex;
	}

	public IMediaReader getSource() {
		return source;
	}

	public Integer getStreamIndex() {
		return streamIndex;
	}
}
