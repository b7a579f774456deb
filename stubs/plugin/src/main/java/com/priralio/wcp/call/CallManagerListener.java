package com.priralio.wcp.call;

import org.webrtc.MediaStream;

/**
 * Stand-in for the call client's call listener.
 */
public interface CallManagerListener {
	void resultCall(String type, String roomId, String message);

	void resultStream(String type, String roomId, MediaStream mediaStream);

	void onChanged(int code, Object value);
}
