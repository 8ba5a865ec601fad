package com.pelranor.tvconnector.sdk.bean;

/**
 * An action that the game puts on a button.
 */
public class ButtonActionInfo {
	/**
	 * Null when the config entry has no label.
	 */
	public String label;
}
