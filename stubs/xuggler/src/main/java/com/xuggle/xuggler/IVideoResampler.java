package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.DoublePointer;

import static org.bytedeco.ffmpeg.global.avutil.av_frame_get_buffer;
import static org.bytedeco.ffmpeg.global.swscale.*;

/**
 * Stands in for the Xuggler API: converts pictures to another pixel format and size through
 * FFmpeg's swscale. The input's own format and size are read from each picture.
 */
public class IVideoResampler {

	private final int outputWidth;
	private final int outputHeight;
	private final IPixelFormat.Type outputPixelFormat;
	private SwsContext context;

	private IVideoResampler(int outputWidth, int outputHeight, IPixelFormat.Type outputPixelFormat) {
		this.outputWidth = outputWidth;
		this.outputHeight = outputHeight;
		this.outputPixelFormat = outputPixelFormat;
	}

	public static IVideoResampler make(int outputWidth, int outputHeight, IPixelFormat.Type outputFmt, int inputWidth, int inputHeight, IPixelFormat.Type inputFmt) {
		// The input width, height and format arguments are ignored here, unlike Xuggler, whose
		// resampler is built for exactly that input.
		return new IVideoResampler(outputWidth, outputHeight, outputFmt);
	}

	public int getOutputWidth() {
		return outputWidth;
	}

	public int getOutputHeight() {
		return outputHeight;
	}

	public IPixelFormat.Type getOutputPixelFormat() {
		return outputPixelFormat;
	}

	public synchronized int resample(IVideoPicture output, IVideoPicture input) {
		AVFrame in = input.frame;
		AVFrame out = output.frame;
		if (out.width() != outputWidth || out.height() != outputHeight || out.data(0) == null || out.data(0).isNull()) {
			out.width(outputWidth).height(outputHeight).format(outputPixelFormat.value);
			int result = av_frame_get_buffer(out, 32);
			if (result < 0) return result;
		}
		context = sws_getCachedContext(context, in.width(), in.height(), in.format(), outputWidth, outputHeight, outputPixelFormat.value, SWS_BILINEAR, null, null, (DoublePointer) null);
		if (context == null || context.isNull()) return -1;
		sws_scale(context, in.data(), in.linesize(), 0, in.height(), out.data(), out.linesize());
		output.setComplete(input.isComplete(), outputPixelFormat, outputWidth, outputHeight, input.getTimeStamp());
		return 0;
	}
}
