package com.pelranor.tvconnector.sdk.bean;

/**
 * A further key action of the game.
 */
public class ExtraKeyAction {
	/**
	 * 0 when the config entry has no keyCode. The label is null when it has none.
	 */
	public int keyCode;
	public String label;
}
