package com.xuggle.mediatool;

import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IError;

import java.util.Collection;

/**
 * Stands in for the Xuggler API:  reads a container and tells its listeners what it decodes.
 */
public interface IMediaReader {
	void open();

	IError readPacket();

	boolean isOpen();

	boolean addListener(IMediaListener listener);

	Collection<IMediaListener> getListeners();

	boolean removeListener(IMediaListener listener);

	void close();

	boolean canAddDynamicStreams();

	int getBufferedImageTypeToGenerate();

	IContainer getContainer();

	void setAddDynamicStreams(boolean addDynamicStreams);

	void setBufferedImageTypeToGenerate(int bufferedImageType);

	void setCloseOnEofOnly(boolean closeOnEofOnly);

	void setQueryMetaData(boolean queryMetaData);

	boolean willCloseOnEofOnly();

	boolean willQueryMetaData();
}
