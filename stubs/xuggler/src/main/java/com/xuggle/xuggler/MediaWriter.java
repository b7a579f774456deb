package com.xuggle.xuggler;

import com.xuggle.mediatool.IMediaWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.PointerPointer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

/**
 * Stands in for the Xuggler API's media writer: encodes through FFmpeg into the file whose
 * name picks the container. Video takes YUV420P pictures stamped in microseconds; audio takes
 * the decoder's samples and is converted to the encoder's sample format and frame size.
 */
public class MediaWriter implements IMediaWriter {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/** one encoded stream */
	private static class Output {
		AVStream stream;
		AVCodecContext encoder;
		long lastPts = -1;
		double[][] pending;
		int pendingCount;
	}

	private final String url;
	private final AVFormatContext context = new AVFormatContext(null);
	private final IContainer container;
	private final List<Output> outputs = new ArrayList<>();
	private boolean open = true;
	private boolean headerWritten = false;

	public MediaWriter(String url) {
		this.url = url;
		int result = avformat_alloc_output_context2(context, null, null, url);
		if (result < 0) {
			throw new IllegalArgumentException("no container format for " + url + " (" + result + ")");
		}
		container = new IContainer(context);
	}

	private int addStream(AVCodec codec, AVCodecContext encoder) {
		if ((context.oformat().flags() & AVFMT_GLOBALHEADER) != 0) {
			encoder.flags(encoder.flags() | AV_CODEC_FLAG_GLOBAL_HEADER);
		}
		int result = avcodec_open2(encoder, codec, (PointerPointer) null);
		if (result < 0) {
			avcodec_free_context(encoder);
			throw new IllegalStateException("could not open encoder " + codec.name().getString() + " (" + result + ")");
		}
		Output output = new Output();
		output.encoder = encoder;
		output.stream = avformat_new_stream(context, null);
		avcodec_parameters_from_context(output.stream.codecpar(), encoder);
		output.stream.time_base(encoder.time_base());
		outputs.add(output);
		IStreamCoder coder = new IStreamCoder(output.stream.codecpar(), IRational.of(encoder.time_base()), codec);
		coder.context = encoder;
		container.addStream(new IStream(output.stream, coder));
		return outputs.size() - 1;
	}

	/**
	 * Here and in both addAudioStream methods, inputIndex and streamId are ignored: encodeVideo
	 * and encodeAudio find the stream by the returned add-order index, while Xuggler's writer is
	 * later called with the inputIndex given here.
	 */
	public synchronized int addVideoStream(int inputIndex, int streamId, ICodec.ID codecId, int width, int height) {
		AVCodec codec = avcodec_find_encoder(codecId.value);
		AVCodecContext encoder = avcodec_alloc_context3(codec);
		encoder.width(width).height(height).pix_fmt(AV_PIX_FMT_YUV420P);
		encoder.time_base(av_make_q(1, 1000)).framerate(av_make_q(25, 1));
		encoder.gop_size(25).bit_rate(1_000_000);
		return addStream(codec, encoder);
	}

	private int addAudioStream(AVCodec codec, int channelCount, int sampleRate) {
		AVCodecContext encoder = avcodec_alloc_context3(codec);
		List<IAudioSamples.Format> formats = ICodec.wrap(codec).getSupportedAudioSampleFormats();
		encoder.sample_fmt(formats.isEmpty() ? AV_SAMPLE_FMT_S16 : formats.get(0).value());
		encoder.sample_rate(sampleRate).bit_rate(64_000).time_base(av_make_q(1, sampleRate));
		av_channel_layout_default(encoder.ch_layout(), channelCount);
		return addStream(codec, encoder);
	}

	public synchronized int addAudioStream(int inputIndex, int streamId, ICodec.ID codecId, int channelCount, int sampleRate) {
		return addAudioStream(avcodec_find_encoder(codecId.value), channelCount, sampleRate);
	}

	public synchronized int addAudioStream(int inputIndex, int streamId, int channelCount, int sampleRate) {
		return addAudioStream(ICodec.guessEncodingCodec(null, null, url, null, ICodec.Type.CODEC_TYPE_AUDIO).codec, channelCount, sampleRate);
	}

	private void writeHeader() {
		if (headerWritten) return;
		if ((context.oformat().flags() & AVFMT_NOFILE) == 0) {
			AVIOContext io = new AVIOContext(null);
			int result = avio_open(io, url, AVIO_FLAG_WRITE);
			if (result < 0) throw new IllegalStateException("could not open " + url + " (" + result + ")");
			context.pb(io);
		}
		int result = avformat_write_header(context, (AVDictionary) null);
		if (result < 0) throw new IllegalStateException("could not write header of " + url + " (" + result + ")");
		headerWritten = true;
	}

	/** sends the frame (null to drain) and writes every packet the encoder gives back */
	private void encode(Output output, AVFrame frame) {
		int result = avcodec_send_frame(output.encoder, frame);
		if (result < 0 && frame != null) {
			logger.warn("encode failed ({}) for {}", result, url);
			return;
		}
		AVPacket packet = av_packet_alloc();
		while (avcodec_receive_packet(output.encoder, packet) == 0) {
			av_packet_rescale_ts(packet, output.encoder.time_base(), output.stream.time_base());
			packet.stream_index(output.stream.index());
			av_interleaved_write_frame(context, packet);
		}
		av_packet_free(packet);
	}

	public synchronized void encodeVideo(int streamIndex, IVideoPicture picture) {
		if (!open) return;
		writeHeader();
		Output output = outputs.get(streamIndex);
		// 인코더 시간 단위(ms)로 바꾸고, 같은 값이 오면 1 증가시켜 순서를 지킴
		long pts = Math.max(picture.getTimeStamp() / 1000, output.lastPts + 1);
		output.lastPts = pts;
		picture.frame.pts(pts).pict_type(AV_PICTURE_TYPE_NONE);
		encode(output, picture.frame);
	}

	public synchronized void encodeAudio(int streamIndex, IAudioSamples samples) {
		if (!open || !samples.isComplete()) return;
		writeHeader();
		Output output = outputs.get(streamIndex);
		AVCodecContext encoder = output.encoder;
		int channels = encoder.ch_layout().nb_channels();
		double[][] input = Samples.read(samples.data, samples.getFormat(), samples.getNumSamples(), samples.getChannels());
		if (output.pending == null) output.pending = new double[channels][0];
		for (int c = 0; c < channels; c++) {
			double[] merged = Arrays.copyOf(output.pending[c], output.pendingCount + samples.getNumSamples());
			System.arraycopy(input[Math.min(c, input.length - 1)], 0, merged, output.pendingCount, samples.getNumSamples());
			output.pending[c] = merged;
		}
		output.pendingCount += samples.getNumSamples();
		int frameSize = encoder.frame_size() > 0 ? encoder.frame_size() : 1024;
		IAudioSamples.Format format = IAudioSamples.Format.of(encoder.sample_fmt());
		int from = 0;
		while (output.pendingCount - from >= frameSize) {
			AVFrame frame = av_frame_alloc();
			frame.nb_samples(frameSize).format(encoder.sample_fmt()).sample_rate(encoder.sample_rate());
			av_channel_layout_copy(frame.ch_layout(), encoder.ch_layout());
			av_frame_get_buffer(frame, 0);
			byte[] bytes = Samples.write(output.pending, from, frameSize, format);
			int planes = Samples.planar(format) ? channels : 1;
			for (int p = 0; p < planes; p++) {
				frame.data(p).position(0).put(bytes, p * bytes.length / planes, bytes.length / planes);
			}
			frame.pts(output.lastPts + 1);
			output.lastPts += frameSize;
			encode(output, frame);
			av_frame_free(frame);
			from += frameSize;
		}
		for (int c = 0; c < channels; c++) {
			output.pending[c] = Arrays.copyOfRange(output.pending[c], from, output.pendingCount);
		}
		output.pendingCount -= from;
	}

	public synchronized boolean isOpen() {
		return open;
	}

	public synchronized void flush() {
		if (headerWritten) {
			av_interleaved_write_frame(context, null);
		}
	}

	public synchronized void close() {
		if (!open) return;
		open = false;
		if (headerWritten) {
			for (Output output : outputs) {
				encode(output, null);
			}
			av_write_trailer(context);
			if ((context.oformat().flags() & AVFMT_NOFILE) == 0) {
				avio_closep(context.pb());
			}
		}
		for (Output output : outputs) {
			avcodec_free_context(output.encoder);
		}
		avformat_free_context(context);
	}

	public IContainer getContainer() {
		return container;
	}
}
