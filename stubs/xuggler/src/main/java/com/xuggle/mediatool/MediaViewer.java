/*
 * Only audio is played; video pictures go to the adapter's empty handler, whereas Xuggler's
 * MediaViewer shows them in a window.
 */
package com.xuggle.mediatool;

import com.xuggle.mediatool.event.IAudioSamplesEvent;
import com.xuggle.mediatool.event.ICloseEvent;
import com.xuggle.mediatool.event.IOpenCoderEvent;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IStreamCoder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stands in for the Xuggler API: plays decoded audio (signed 16-bit) on a javax.sound line.
 * Where the machine has no sound line, it says so once and drops the samples.
 */
public class MediaViewer extends MediaListenerAdapter implements IMediaViewer {

	private static final Logger logger = LoggerFactory.getLogger(MediaViewer.class);

	private static boolean noLineLogged = false;

	private SourceDataLine line;

	@Override
	public void onOpenCoder(IOpenCoderEvent event) {
		IStreamCoder coder = event.getSource().getContainer().getStream(event.getStreamIndex()).getStreamCoder();
		if (coder.getCodecType() != ICodec.Type.CODEC_TYPE_AUDIO) {
			return;
		}
		AudioFormat format = new AudioFormat(coder.getSampleRate(), 16, Math.max(coder.getChannels(), 1), true, false);
		try {
			line = AudioSystem.getSourceDataLine(format);
			line.open(format);
			line.start();
		} catch (Exception e) {
			line = null;
			if (!noLineLogged) {
				noLineLogged = true;
				logger.warn("No sound line for {}: audio is dropped. {}", format, e.toString());
			}
		}
	}

	@Override
	public void onAudioSamples(IAudioSamplesEvent event) {
		IAudioSamples samples = event.getAudioSamples();
		if (line != null && samples.isComplete()) {
			line.write(samples.getData().getByteArray(0, samples.getSize()), 0, samples.getSize());
		}
	}

	public void flush() {
		if (line != null) {
			line.flush();
		}
	}

	@Override
	public void onClose(ICloseEvent event) {
		if (line != null) {
			line.close();
			line = null;
		}
	}
}
