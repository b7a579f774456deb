package com.xuggle.xuggler;

import java.util.ArrayList;
import java.util.List;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avformat.AVOutputFormat;
import org.bytedeco.javacpp.IntPointer;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.av_guess_codec;
import static org.bytedeco.ffmpeg.global.avformat.av_guess_format;
import static org.bytedeco.ffmpeg.global.avutil.*;

/**
 * Stands in for the Xuggler API: an FFmpeg codec.
 */
public class ICodec {

	public enum Type {
		CODEC_TYPE_UNKNOWN(AVMEDIA_TYPE_UNKNOWN),
		CODEC_TYPE_VIDEO(AVMEDIA_TYPE_VIDEO),
		CODEC_TYPE_AUDIO(AVMEDIA_TYPE_AUDIO);

		final int value;

		Type(int value) {
			this.value = value;
		}

		static Type of(int value) {
			for (Type type : values()) {
				if (type.value == value) return type;
			}
			return CODEC_TYPE_UNKNOWN;
		}
	}

	public enum ID {
		CODEC_ID_NONE(AV_CODEC_ID_NONE),
		CODEC_ID_MPEG2VIDEO(AV_CODEC_ID_MPEG2VIDEO),
		CODEC_ID_MPEG4(AV_CODEC_ID_MPEG4),
		CODEC_ID_H264(AV_CODEC_ID_H264),
		CODEC_ID_MP2(AV_CODEC_ID_MP2),
		CODEC_ID_MP3(AV_CODEC_ID_MP3),
		CODEC_ID_AAC(AV_CODEC_ID_AAC);

		final int value;

		ID(int value) {
			this.value = value;
		}

		/**
		 * Codecs outside these seven come back as CODEC_ID_NONE, while Xuggler's ID has an entry
		 * for each FFmpeg codec.
		 */
		static ID of(int value) {
			for (ID id : values()) {
				if (id.value == value) return id;
			}
			return CODEC_ID_NONE;
		}
	}

	final AVCodec codec;

	private ICodec(AVCodec codec) {
		this.codec = codec;
	}

	static ICodec wrap(AVCodec codec) {
		return codec == null || codec.isNull() ? null : new ICodec(codec);
	}

	public static ICodec findDecodingCodec(ID id) {
		return wrap(avcodec_find_decoder(id.value));
	}

	/** the encoder FFmpeg's muxer picks for this file name */
	public static ICodec guessEncodingCodec(Object format, String shortName, String url, String mimeType, Type type) {
		// The format argument is ignored, so the muxer is guessed only from the short name, file
		// name and MIME type.
		AVOutputFormat outputFormat = av_guess_format(shortName, url, mimeType);
		if (outputFormat == null || outputFormat.isNull()) return null;
		return wrap(avcodec_find_encoder(av_guess_codec(outputFormat, shortName, url, mimeType, type.value)));
	}

	public ID getID() {
		return ID.of(codec.id());
	}

	public int getNumSupportedAudioSampleFormats() {
		return getSupportedAudioSampleFormats().size();
	}

	public IAudioSamples.Format getSupportedAudioSampleFormat(int index) {
		return getSupportedAudioSampleFormats().get(index);
	}

	public List<IAudioSamples.Format> getSupportedAudioSampleFormats() {
		List<IAudioSamples.Format> formats = new ArrayList<>();
		IntPointer list = codec.sample_fmts();
		for (int i = 0; list != null && !list.isNull() && list.get(i) != AV_SAMPLE_FMT_NONE; i++) {
			formats.add(IAudioSamples.Format.of(list.get(i)));
		}
		return formats;
	}
}
