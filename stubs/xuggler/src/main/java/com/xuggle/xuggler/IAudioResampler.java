package com.xuggle.xuggler;

/**
 * Stands in for the Xuggler API: converts samples to another sample format. Rates and
 * channel counts pass through unchanged, as this project only converts the format.
 */
public class IAudioResampler {

	private final IAudioSamples.Format outputFormat;

	private IAudioResampler(IAudioSamples.Format outputFormat) {
		this.outputFormat = outputFormat;
	}

	public static IAudioResampler make(int outputChannels, int inputChannels, int outputRate, int inputRate, IAudioSamples.Format outputFormat, IAudioSamples.Format inputFormat) {
		return new IAudioResampler(outputFormat);
	}

	public IAudioSamples.Format getOutputFormat() {
		return outputFormat;
	}

	public int resample(IAudioSamples output, IAudioSamples input, int numSamples) {
		double[][] samples = Samples.read(input.data, input.getFormat(), input.getNumSamples(), input.getChannels());
		int count = Math.min(numSamples, input.getNumSamples());
		output.fill(Samples.write(samples, 0, count, outputFormat), count, input.getChannels(), input.getSampleRate(), outputFormat, input.getTimeStamp());
		return count;
	}
}
