package com.xuggle.mediatool.event;

/**
 * Stands in for the Xuggler API:  a coder of the reader's stream was closed.
 */
public interface ICloseCoderEvent {
}
