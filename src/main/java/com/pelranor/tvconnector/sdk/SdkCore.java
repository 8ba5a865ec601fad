package com.pelranor.tvconnector.sdk;

import com.pelranor.tvconnector.sdk.core.data.StateManager;
import com.pelranor.tvconnector.sdk.device.DeviceConnection;

/**
 * The SDK's entry point for the screens: the connection state and the gamepad lookup.
 */
public class SdkCore {
	private static final SdkCore instance = new SdkCore();
	private final DeviceConnection deviceConnection = new DeviceConnection();

	public static SdkCore getInstance() {
		return instance;
	}

	public void notifyConnected() {
		// 1 marks a connected controller in StateManager. Screens read it through
		// getConnectionState.
		StateManager.getInstance().setConnectionState(1);
	}

	public DeviceConnection getDeviceConnection() {
		return deviceConnection;
	}
}
