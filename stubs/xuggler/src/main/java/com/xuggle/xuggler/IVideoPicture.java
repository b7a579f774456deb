package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avutil.AVFrame;

import static org.bytedeco.ffmpeg.global.avutil.av_frame_alloc;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_free;

/**
 * Stands in for the Xuggler API: one video frame held in an FFmpeg AVFrame. Time stamps are
 * in microseconds.
 */
public class IVideoPicture {

	AVFrame frame = av_frame_alloc();
	private IPixelFormat.Type pixelType;
	private int width;
	private int height;
	private long timeStamp;
	private IRational timeBase = new IRational(1, 1_000_000);
	private boolean keyFrame;
	private boolean complete;

	private IVideoPicture(IPixelFormat.Type pixelType, int width, int height) {
		this.pixelType = pixelType;
		this.width = width;
		this.height = height;
	}

	/**
	 * Xuggler's make allocates pixel memory for this size, but this one only records it, because
	 * av_frame_alloc allocates no data buffers.
	 */
	public static IVideoPicture make(IPixelFormat.Type pixelType, int width, int height) {
		return new IVideoPicture(pixelType, width, height);
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete, IPixelFormat.Type pixelType, int width, int height, long pts) {
		this.complete = complete;
		this.pixelType = pixelType;
		this.width = width;
		this.height = height;
		this.timeStamp = pts;
	}

	public IPixelFormat.Type getPixelType() {
		return pixelType;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public long getPts() {
		return timeStamp;
	}

	public IRational getTimeBase() {
		return timeBase;
	}

	public void setTimeBase(IRational timeBase) {
		this.timeBase = timeBase;
	}

	public boolean isKeyFrame() {
		return keyFrame;
	}

	public void setKeyFrame(boolean keyFrame) {
		this.keyFrame = keyFrame;
	}

	public int getDataLineSize(int plane) {
		return frame.linesize(plane);
	}

	/** a copy of one plane of the frame */
	public IBuffer getData(int plane) {
		// Writes to this copy don't reach the frame, unlike Xuggler's IBuffer.
		byte[] bytes = new byte[frame.linesize(plane) * height];
		frame.data(plane).position(0).get(bytes);
		return new IBuffer(bytes);
	}

	public synchronized void delete() {
		if (frame != null) {
			av_frame_free(frame);
			frame = null;
		}
		complete = false;
	}
}
