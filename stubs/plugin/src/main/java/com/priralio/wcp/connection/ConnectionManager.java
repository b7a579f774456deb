package com.priralio.wcp.connection;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the call client's sign-in connection. No sign-in service exists here: a login
 * with a non-empty id and password succeeds, any other fails.
 */
public class ConnectionManager {

	private final List<ConnectionManagerListener> listeners = new ArrayList<>();

	private String userId;

	public void initConnectionManager() {
		userId = null;
	}

	public void addConnectionManagerListener(ConnectionManagerListener listener) {
		listeners.add(listener);
	}

	public void login(String id, String pw) {
		boolean success = id != null && !id.isEmpty() && pw != null && !pw.isEmpty();
		userId = success ? id : null;
		for (ConnectionManagerListener listener : listeners) {
			listener.resultLogin(success, id, success ? 0 : 1, success ? "login" : "invalid id or password");
		}
	}

	public boolean isConnected() {
		return userId != null;
	}

	public String getUserId() {
		return userId;
	}

	public void logout() {
		String id = userId;
		userId = null;
		for (ConnectionManagerListener listener : listeners) {
			listener.resultLogout(true, id, 0);
		}
	}
}
