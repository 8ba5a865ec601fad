package com.pelranor.tvconnector.sdk.bean;

/**
 * What the game does for one gamepad key.
 */
public class KeyAction {
	/**
	 * 0 when the config entry has no keyCode. The label is null when it has none.
	 */
	public int keyCode;
	public String label;
}
