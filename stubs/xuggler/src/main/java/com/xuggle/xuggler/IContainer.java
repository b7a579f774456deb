package com.xuggle.xuggler;

import java.util.ArrayList;
import java.util.List;

import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.javacpp.PointerPointer;

import static org.bytedeco.ffmpeg.global.avcodec.av_packet_unref;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_find_decoder;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.av_dict_free;

/**
 * Stands in for the Xuggler API: a media container read through FFmpeg's libavformat
 * (whatever FFmpeg opens: rtsp://, http://, a file path), or the output of a media writer.
 */
public class IContainer {

	public enum Type {
		READ,
		WRITE
	}

	AVFormatContext context;
	private final List<IStream> streams = new ArrayList<>();
	private boolean opened;

	IContainer(AVFormatContext context) {
		this.context = context;
	}

	public static IContainer make() {
		return new IContainer(null);
	}

	public int setInputBufferLength(long size) {
		return 0;
	}

	/** answers 0 on success and FFmpeg's negative error code on failure */
	public int open(String url, Type type, Object format, boolean streamsCanBeAddedDynamically, boolean queryStreamMetaData, IMetaData options, IMetaData optionsNotSet) {
		close();
		AVFormatContext opening = new AVFormatContext(null);
		AVDictionary dictionary = options == null ? null : options.toDictionary();
		int result = avformat_open_input(opening, url, null, dictionary);
		if (dictionary != null) av_dict_free(dictionary);
		if (result < 0) return result;
		result = avformat_find_stream_info(opening, (PointerPointer) null);
		if (result < 0) {
			avformat_close_input(opening);
			return result;
		}
		context = opening;
		opened = true;
		return 0;
	}

	void addStream(IStream stream) {
		streams.add(stream);
	}

	public synchronized int getNumStreams() {
		if (opened) {
			// 스트림이 늦게 발견되는 경우(MPEG-TS 등)를 위해 컨텍스트와 맞춤
			for (int i = streams.size(); i < context.nb_streams(); i++) {
				AVStream stream = context.streams(i);
				IRational timeBase = IRational.of(stream.time_base());
				streams.add(new IStream(stream, new IStreamCoder(stream.codecpar(), timeBase, avcodec_find_decoder(stream.codecpar().codec_id()))));
			}
		}
		return streams.size();
	}

	public IStream getStream(long index) {
		return index >= 0 && index < getNumStreams() ? streams.get((int) index) : null;
	}

	/** answers >= 0 per packet, negative at the end or on error */
	public int readNextPacket(IPacket packet) {
		if (!opened) return -1;
		av_packet_unref(packet.packet);
		int result = av_read_frame(context, packet.packet);
		if (result >= 0) {
			packet.timeBase = IRational.of(context.streams(packet.getStreamIndex()).time_base());
		}
		return result;
	}

	public boolean isOpened() {
		return opened;
	}

	public synchronized int close() {
		if (opened) {
			opened = false;
			avformat_close_input(context);
			context = null;
			streams.clear();
		}
		return 0;
	}
}
