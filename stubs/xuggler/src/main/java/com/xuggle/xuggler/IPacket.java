package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avcodec.AVPacket;

import static org.bytedeco.ffmpeg.global.avcodec.av_packet_alloc;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_free;
import static org.bytedeco.ffmpeg.global.avutil.AV_NOPTS_VALUE;

/**
 * Stands in for the Xuggler API: one demuxed packet held in an FFmpeg AVPacket.
 */
public class IPacket {

	AVPacket packet = av_packet_alloc();
	IRational timeBase = new IRational(1, 1_000_000);

	public static IPacket make() {
		return new IPacket();
	}

	public int getStreamIndex() {
		return packet.stream_index();
	}

	public int getSize() {
		return packet.size();
	}

	/**
	 * The packet's bytes are copied into Java memory, whereas Xuggler's buffer refers to the
	 * packet's native data.
	 */
	public IBuffer getData() {
		byte[] bytes = new byte[packet.size()];
		if (bytes.length > 0) packet.data().position(0).get(bytes);
		return new IBuffer(bytes);
	}

	/** in the stream's time base */
	public long getTimeStamp() {
		return packet.pts() != AV_NOPTS_VALUE ? packet.pts() : packet.dts();
	}

	public IRational getTimeBase() {
		return timeBase;
	}

	public synchronized void delete() {
		if (packet != null) {
			av_packet_free(packet);
			packet = null;
		}
	}
}
