package com.priralio.wcp.call;

import com.priralio.wcp.connection.ConnectionManager;

/**
 * Stand-in for the call client's call manager. No call server exists here, so no call ever
 * comes in; it keeps the state that accept, reject, hangup and setCallState give it.
 */
public class CallManager {

	public enum CallState {
		NONE,
		ACCEPTED,
		REJECTED,
		HANGUP
	}

	private CallManagerListener listener;

	private CallState callState = CallState.NONE;

	public CallManager(ConnectionManager connectionManager, CallManagerListener listener) {
		this.listener = listener;
	}

	public CallState getCallState() {
		return callState;
	}

	public void setCallState(CallState callState) {
		this.callState = callState;
	}

	public void accept() {
		callState = CallState.ACCEPTED;
	}

	public void reject() {
		callState = CallState.REJECTED;
	}

	public void hangup() {
		callState = CallState.HANGUP;
	}

	public void removeCallManagerListener() {
		listener = null;
	}
}
