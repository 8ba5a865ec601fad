package com.pelranor.tvconnector.sdk.device;

/**
 * A connected gamepad's USB ids.
 */
public class DeviceInfo {
	/**
	 * Copied at lookup and not updated if the gamepad is unplugged.
	 */
	public int vendorId;
	public int productId;
}
