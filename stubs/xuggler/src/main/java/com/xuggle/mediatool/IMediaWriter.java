/*
 * Xuggler's writer can also encode a BufferedImage or a short array, but this stub declares
 * neither.
 */
package com.xuggle.mediatool;

import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IVideoPicture;

/**
 * Stands in for the Xuggler API:  encodes pictures and samples into a media file.
 */
public interface IMediaWriter {
	int addVideoStream(int inputIndex, int streamId, ICodec.ID codecId, int width, int height);

	int addAudioStream(int inputIndex, int streamId, ICodec.ID codecId, int channelCount, int sampleRate);

	int addAudioStream(int inputIndex, int streamId, int channelCount, int sampleRate);

	void encodeVideo(int streamIndex, IVideoPicture picture);

	void encodeAudio(int streamIndex, IAudioSamples samples);

	boolean isOpen();

	void flush();

	void close();

	IContainer getContainer();
}
