package com.priralio.wcp.connection;

/**
 * Stand-in for the call client's connection listener.
 */
public interface ConnectionManagerListener {
	void onChanged(int code, Object value);

	void resultLogin(boolean success, String userId, int code, String message);

	void resultLogout(boolean success, String userId, int code);
}
