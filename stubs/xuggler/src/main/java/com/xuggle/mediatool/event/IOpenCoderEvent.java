package com.xuggle.mediatool.event;

import com.xuggle.mediatool.IMediaReader;

/**
 * Stands in for the Xuggler API:  a coder of the reader's stream was opened.
 */
public interface IOpenCoderEvent {
	IMediaReader getSource();

	Integer getStreamIndex();
}
