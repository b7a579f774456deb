package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.PointerPointer;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

/**
 * Stands in for the Xuggler API: an FFmpeg decoder for one stream. Decoded audio comes out as
 * interleaved signed 16-bit samples; time stamps come out in microseconds.
 */
public class IStreamCoder {

	public enum Direction {
		ENCODING,
		DECODING
	}

	private static final int EAGAIN = -11;

	private final AVCodecParameters parameters;
	private final IRational timeBase;
	private AVCodec codec;
	AVCodecContext context;
	private AVFrame decoded;
	private int flags;
	private IAudioSamples.Format sampleFormat = IAudioSamples.Format.FMT_S16;

	IStreamCoder(AVCodecParameters parameters, IRational timeBase, AVCodec codec) {
		this.parameters = parameters;
		this.timeBase = timeBase;
		this.codec = codec;
	}

	public static IStreamCoder make(Direction direction, ICodec codec) {
		// Direction is ignored, so a coder made here never encodes and always gets a
		// one-microsecond time base; in Xuggler a coder made for ENCODING encodes.
		return new IStreamCoder(null, new IRational(1, 1_000_000), codec == null ? null : codec.codec);
	}

	public ICodec.Type getCodecType() {
		if (parameters != null) return ICodec.Type.of(parameters.codec_type());
		return codec == null ? ICodec.Type.CODEC_TYPE_UNKNOWN : ICodec.Type.of(codec.type());
	}

	public ICodec getCodec() {
		return ICodec.wrap(codec);
	}

	public ICodec.ID getCodecID() {
		return ICodec.ID.of(parameters != null ? parameters.codec_id() : codec == null ? AV_CODEC_ID_NONE : codec.id());
	}

	public int getWidth() {
		return context != null ? context.width() : parameters == null ? 0 : parameters.width();
	}

	public int getHeight() {
		return context != null ? context.height() : parameters == null ? 0 : parameters.height();
	}

	public IPixelFormat.Type getPixelType() {
		return IPixelFormat.Type.of(context != null ? context.pix_fmt() : parameters == null ? AV_PIX_FMT_NONE : parameters.format());
	}

	public int getSampleRate() {
		return context != null ? context.sample_rate() : parameters == null ? 0 : parameters.sample_rate();
	}

	public int getChannels() {
		return context != null ? context.ch_layout().nb_channels() : parameters == null ? 0 : parameters.ch_layout().nb_channels();
	}

	public IAudioSamples.Format getSampleFormat() {
		return sampleFormat;
	}

	public void setSampleFormat(IAudioSamples.Format sampleFormat) {
		this.sampleFormat = sampleFormat;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * Both metadata arguments are ignored: no options reach the codec and unsetOptions is never
	 * filled, unlike Xuggler, which passes the options on and reports the unused ones there.
	 */
	public synchronized int open(IMetaData options, IMetaData unsetOptions) {
		if (context != null) return 0;
		if (codec == null) return -1;
		AVCodecContext opening = avcodec_alloc_context3(codec);
		if (parameters != null) avcodec_parameters_to_context(opening, parameters);
		opening.flags(opening.flags() | flags);
		int result = avcodec_open2(opening, codec, (PointerPointer) null);
		if (result < 0) {
			avcodec_free_context(opening);
			return result;
		}
		context = opening;
		decoded = av_frame_alloc();
		return 0;
	}

	public synchronized int close() {
		if (context != null) {
			avcodec_free_context(context);
			av_frame_free(decoded);
			context = null;
		}
		return 0;
	}

	/** sends the packet once (at offset 0) and takes the next frame; answers the bytes used */
	private synchronized int decode(IPacket packet, int offset, AVFrame frame) {
		if (context == null) return -1;
		if (offset == 0) {
			int result = avcodec_send_packet(context, packet.packet);
			if (result < 0 && result != EAGAIN) return result;
		}
		int result = avcodec_receive_frame(context, frame);
		return result == 0 ? packet.getSize() - offset : result == EAGAIN || result == AVERROR_EOF ? -1 - packet.getSize() : result;
	}

	public int decodeVideo(IVideoPicture picture, IPacket packet, int offset) {
		int used = decode(packet, offset, picture.frame);
		if (used < -packet.getSize()) {
			// 프레임이 아직 나오지 않음: 패킷은 모두 소비
			picture.setComplete(false, picture.getPixelType(), picture.getWidth(), picture.getHeight(), 0);
			return packet.getSize() - offset;
		}
		if (used < 0) return used;
		AVFrame frame = picture.frame;
		long ts = frame.best_effort_timestamp() != AV_NOPTS_VALUE ? frame.best_effort_timestamp() : frame.pts();
		picture.setKeyFrame(frame.key_frame() != 0);
		picture.setComplete(true, IPixelFormat.Type.of(frame.format()), frame.width(), frame.height(), timeBase.toMicros(ts));
		return used;
	}

	public int decodeAudio(IAudioSamples samples, IPacket packet, int offset) {
		int used = decode(packet, offset, decoded);
		if (used < -packet.getSize()) return packet.getSize() - offset;
		if (used < 0) return used;
		int channels = decoded.ch_layout().nb_channels();
		double[][] values = Samples.read(decoded, IAudioSamples.Format.of(decoded.format()), channels);
		long ts = decoded.best_effort_timestamp() != AV_NOPTS_VALUE ? decoded.best_effort_timestamp() : decoded.pts();
		samples.fill(Samples.write(values, 0, decoded.nb_samples(), sampleFormat), decoded.nb_samples(), channels, decoded.sample_rate(), sampleFormat, timeBase.toMicros(ts));
		return used;
	}
}
