package com.pelranor.tvconnector.sdk.core.data;

/**
 * The address of the QR image that a phone scans to connect, from the game config.
 */
public class QrCodeInfo {
	private static final QrCodeInfo instance = new QrCodeInfo();
	/**
	 * Null until the config loads, or when the config has no qrcode.
	 */
	public volatile String url;

	public static QrCodeInfo getInstance() {
		return instance;
	}
}
