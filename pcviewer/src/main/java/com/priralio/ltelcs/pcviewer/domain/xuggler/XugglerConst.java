package com.priralio.ltelcs.pcviewer.domain.xuggler;

/**
 * Option keys go in as strings. 16384 is 1<<14 and 524288 is 1<<19, single bits that can be ORed
 * together.
 */
public class XugglerConst {

	/*
	 * max_delay option key
	 */
	public static final String MAX_DELAY = "max_delay";

	/*
	 *  rtsp_transport value
	 *  udp, tcp, udp_multicast, http 
	 */
	public static final String RTSP_TRANSPORT = "rtsp_transport";

	/*
	 * reorder_queue_size option key
	 */
	public static final String REORDER_QUEUE_SIZE = "reorder_queue_size";

	/*
	 * codec flag
	 */
	public static final int CODEC_FLAG_EMU_EDGE    =  16384;

	/*
	 * decoder flag
	 */
	public static final int CODEC_FLAG_LOW_DELAY  = 524288;
	/**
	 * This belongs to the second flag set, so it is not combined with the bits above.
	 */
	public static final int CODEC_FLAG2_FAST =  1;
}
