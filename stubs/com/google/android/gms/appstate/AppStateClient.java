// Stand-in for the Play Games cloud save client: connecting needs no account, and each slot keeps
// the last bytes the game wrote to it.
package com.google.android.gms.appstate;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the saved state per slot (a copy of the bytes given), so a run or a test can show what the
 * game sent. connect() always succeeds here.
 */
public class AppStateClient {
	// last state written per slot
	public final Map<Integer, byte[]> states = new LinkedHashMap<Integer, byte[]>();

	private boolean connected;

	public void connect() {
		connected = true;
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public void updateState(int stateKey, byte[] data) {
		states.put(Integer.valueOf(stateKey), (data == null) ? null : data.clone());
	}
}
