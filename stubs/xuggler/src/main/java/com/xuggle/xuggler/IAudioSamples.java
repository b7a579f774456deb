package com.xuggle.xuggler;

/**
 * Stands in for the Xuggler API: decoded audio. The samples are kept in Java memory; planar
 * formats keep their planes one after another.
 */
public class IAudioSamples {

	/** in FFmpeg's AVSampleFormat order, starting at AV_SAMPLE_FMT_NONE (-1) */
	public enum Format {
		FMT_NONE, FMT_U8, FMT_S16, FMT_S32, FMT_FLT, FMT_DBL, FMT_U8P, FMT_S16P, FMT_S32P, FMT_FLTP, FMT_DBLP;

		int value() {
			return ordinal() - 1;
		}

		static Format of(int value) {
			return value + 1 >= 0 && value + 1 < values().length ? values()[value + 1] : FMT_NONE;
		}
	}

	byte[] data = new byte[0];
	private int numSamples;
	private int channels;
	private int sampleRate;
	private Format format;
	private long timeStamp;
	private boolean complete;

	private IAudioSamples(int numSamples, int channels, Format format) {
		this.numSamples = numSamples;
		this.channels = channels;
		this.format = format;
	}

	public static IAudioSamples make(IBuffer buffer, int channels, Format format) {
		return new IAudioSamples(0, channels, format);
	}

	public static IAudioSamples make(int numSamples, int channels, Format format) {
		return new IAudioSamples(numSamples, channels, format);
	}

	void fill(byte[] data, int numSamples, int channels, int sampleRate, Format format, long timeStamp) {
		this.data = data;
		this.numSamples = numSamples;
		this.channels = channels;
		this.sampleRate = sampleRate;
		this.format = format;
		this.timeStamp = timeStamp;
		this.complete = true;
	}

	public boolean isComplete() {
		return complete;
	}

	public int getNumSamples() {
		return numSamples;
	}

	public int getChannels() {
		return channels;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public Format getFormat() {
		return format;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public IBuffer getData() {
		return new IBuffer(data);
	}

	public int getSize() {
		return data.length;
	}

	/** a second holder of the same samples, which stay valid after this one is deleted */
	public IAudioSamples copyReference() {
		IAudioSamples copy = new IAudioSamples(numSamples, channels, format);
		copy.fill(data, numSamples, channels, sampleRate, format, timeStamp);
		copy.complete = complete;
		return copy;
	}

	public void delete() {
		complete = false;
	}
}
