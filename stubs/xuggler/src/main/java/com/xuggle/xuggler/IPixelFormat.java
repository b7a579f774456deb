package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avutil.*;

/**
 * Stands in for the Xuggler API: FFmpeg's pixel formats.
 */
public class IPixelFormat {

	public enum Type {
		NONE(AV_PIX_FMT_NONE),
		YUV420P(AV_PIX_FMT_YUV420P),
		YUVJ420P(AV_PIX_FMT_YUVJ420P),
		YUV422P(AV_PIX_FMT_YUV422P),
		YUV444P(AV_PIX_FMT_YUV444P),
		NV12(AV_PIX_FMT_NV12),
		GRAY8(AV_PIX_FMT_GRAY8),
		RGB24(AV_PIX_FMT_RGB24),
		BGR24(AV_PIX_FMT_BGR24);

		final int value;

		Type(int value) {
			this.value = value;
		}

		/**
		 * Formats outside this list come back as NONE, whereas Xuggler's Type names every FFmpeg
		 * pixel format.
		 */
		static Type of(int value) {
			for (Type type : values()) {
				if (type.value == value) return type;
			}
			return NONE;
		}
	}
}
