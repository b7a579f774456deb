package com.xuggle.xuggler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.bytedeco.ffmpeg.avutil.AVFrame;

import static org.bytedeco.ffmpeg.global.avutil.av_get_bytes_per_sample;
import static org.bytedeco.ffmpeg.global.avutil.av_sample_fmt_is_planar;

/**
 * Part of the Xuggler API stand-in: converts audio between sample formats (same rate and
 * channels) through one double per sample and channel.
 */
final class Samples {

	private Samples() {
	}

	static boolean planar(IAudioSamples.Format format) {
		return av_sample_fmt_is_planar(format.value()) != 0;
	}

	static int bytesPerSample(IAudioSamples.Format format) {
		return av_get_bytes_per_sample(format.value());
	}

	/** [channel][sample] of bytes laid out as FFmpeg lays out the format (planes one after another) */
	static double[][] read(byte[] bytes, IAudioSamples.Format format, int numSamples, int channels) {
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
		int size = bytesPerSample(format);
		double[][] samples = new double[channels][numSamples];
		for (int c = 0; c < channels; c++) {
			for (int i = 0; i < numSamples; i++) {
				int index = planar(format) ? c * numSamples + i : i * channels + c;
				samples[c][i] = get(buffer, index * size, format);
			}
		}
		return samples;
	}

	static double[][] read(AVFrame frame, IAudioSamples.Format format, int channels) {
		int numSamples = frame.nb_samples();
		int planeSize = numSamples * bytesPerSample(format) * (planar(format) ? 1 : channels);
		byte[] bytes = new byte[planeSize * (planar(format) ? channels : 1)];
		for (int p = 0; p < (planar(format) ? channels : 1); p++) {
			frame.data(p).position(0).get(bytes, p * planeSize, planeSize);
		}
		return read(bytes, format, numSamples, channels);
	}

	/** samples [from, from + count) of each channel, in the layout of the format */
	static byte[] write(double[][] samples, int from, int count, IAudioSamples.Format format) {
		int channels = samples.length;
		int size = bytesPerSample(format);
		ByteBuffer buffer = ByteBuffer.allocate(count * channels * size).order(ByteOrder.nativeOrder());
		for (int c = 0; c < channels; c++) {
			for (int i = 0; i < count; i++) {
				int index = planar(format) ? c * count + i : i * channels + c;
				put(buffer, index * size, format, samples[c][from + i]);
			}
		}
		return buffer.array();
	}

	private static double get(ByteBuffer buffer, int offset, IAudioSamples.Format format) {
		switch (format) {
			case FMT_U8: case FMT_U8P: return ((buffer.get(offset) & 0xff) - 128) / 128.0;
			case FMT_S16: case FMT_S16P: return buffer.getShort(offset) / 32768.0;
			case FMT_S32: case FMT_S32P: return buffer.getInt(offset) / 2147483648.0;
			case FMT_FLT: case FMT_FLTP: return buffer.getFloat(offset);
			default: return buffer.getDouble(offset);
		}
	}

	private static void put(ByteBuffer buffer, int offset, IAudioSamples.Format format, double value) {
		double v = Math.max(-1.0, Math.min(value, 1.0));
		switch (format) {
			case FMT_U8: case FMT_U8P: buffer.put(offset, (byte) Math.round(v * 127 + 128)); break;
			case FMT_S16: case FMT_S16P: buffer.putShort(offset, (short) Math.round(v * 32767)); break;
			case FMT_S32: case FMT_S32P: buffer.putInt(offset, (int) Math.round(v * 2147483647.0)); break;
			case FMT_FLT: case FMT_FLTP: buffer.putFloat(offset, (float) value); break;
			default: buffer.putDouble(offset, value);
		}
	}
}
