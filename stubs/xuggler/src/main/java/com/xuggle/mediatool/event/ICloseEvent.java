package com.xuggle.mediatool.event;

import com.xuggle.mediatool.IMediaReader;

/**
 * Stands in for the Xuggler API:  the event of a media reader's close.
 */
public interface ICloseEvent {
	IMediaReader getSource();
}
