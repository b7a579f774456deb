package com.xuggle.mediatool.event;

import com.xuggle.mediatool.IMediaReader;

/**
 * Stands in for the Xuggler API:  a coder of the reader's stream was opened.
 */
public class OpenCoderEvent extends Event implements IOpenCoderEvent {

	public OpenCoderEvent(IMediaReader source, Integer streamIndex) {
		super(source, streamIndex);
	}
}
