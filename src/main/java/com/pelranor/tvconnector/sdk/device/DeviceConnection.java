package com.pelranor.tvconnector.sdk.device;

import android.view.InputDevice;

/**
 * Finds the gamepad that is plugged in.
 */
public class DeviceConnection {
	/**
	 * The first connected gamepad or joystick, or null.
	 */
	public DeviceInfo getCurrentDevice() {
		for (int id : InputDevice.getDeviceIds()) {
			InputDevice device = InputDevice.getDevice(id);
			// getDevice can return null if the device left after listing. The first match in id
			// order wins.
			if (device != null && (device.supportsSource(InputDevice.SOURCE_GAMEPAD)
					|| device.supportsSource(InputDevice.SOURCE_JOYSTICK))) {
				DeviceInfo info = new DeviceInfo();
				info.vendorId = device.getVendorId();
				info.productId = device.getProductId();
				return info;
			}
		}
		return null;
	}
}
