package com.pelranor.tvconnector.sdk.core.data;

/**
 * The connection state (1 once a controller is connected) and the mode and pay type from the
 * game config.
 */
public class StateManager {
	private static final StateManager instance = new StateManager();
	/**
	 * Volatile because the config thread and the connect path write these while screens read them.
	 * All start at 0.
	 */
	private volatile int connectionState;
	private volatile int mode;
	private volatile int payType;

	public static StateManager getInstance() {
		return instance;
	}

	public int getConnectionState() {
		return connectionState;
	}

	public void setConnectionState(int connectionState) {
		this.connectionState = connectionState;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getPayType() {
		return payType;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}
}
