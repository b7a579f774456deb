package com.xuggle.mediatool.event;

import com.xuggle.mediatool.IMediaReader;

/**
 * Stands in for the Xuggler API:  the event of a media reader's open.
 */
public class OpenEvent extends Event implements IOpenEvent {

	public OpenEvent(IMediaReader source) {
		super(source, null);
	}
}
