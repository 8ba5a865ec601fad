/*
 * Holds the game config parsed from the config server's JSON. fromJson copies the three text
 * fields and controlType, then builds one entry for each element of the three action arrays.
 * getInstance hands out what ConfigManager last loaded. isButtonMode turns true only when
 * buttonActions had at least one element.
 */
package com.pelranor.tvconnector.sdk.bean;

import android.content.Context;

import com.pelranor.tvconnector.sdk.ConfigManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's config, as the config server gives it.
 */
public class GameInfo {
	public String iconUrl;
	public String developer;
	public String publisher;
	public int controlType;
	/**
	 * The lists start empty rather than null. A config with no arrays, or the blank one used
	 * before loading, can still be iterated and checked with isEmpty.
	 */
	public List<KeyAction> keyActions = new ArrayList<KeyAction>();
	public List<ExtraKeyAction> extraKeyActions = new ArrayList<ExtraKeyAction>();
	public List<ButtonActionInfo> buttonActions = new ArrayList<ButtonActionInfo>();

	/**
	 * The loaded config, or one with empty fields while none is loaded.
	 */
	public static GameInfo getInstance(Context context) {
		return ConfigManager.getInstance().getGameInfo();
	}

	public boolean isButtonMode() {
		return !buttonActions.isEmpty();
	}

	public static GameInfo fromJson(JSONObject o) {
		GameInfo info = new GameInfo();
		info.iconUrl = o.optString("iconUrl", null);
		info.developer = o.optString("developer", null);
		info.publisher = o.optString("publisher", null);
		info.controlType = o.optInt("controlType", 0);
		JSONArray keys = o.optJSONArray("keyActions");
		// The null check sits in the loop condition, so an absent or non-array keyActions means
		// zero passes instead of a failure.
		for (int i = 0; keys != null && i < keys.length(); i++) {
			KeyAction action = new KeyAction();
			// optInt without a default gives 0 when keyCode is missing or not a number.
			action.keyCode = keys.optJSONObject(i).optInt("keyCode");
			action.label = keys.optJSONObject(i).optString("label", null);
			info.keyActions.add(action);
		}
		JSONArray extra = o.optJSONArray("extraKeyActions");
		for (int i = 0; extra != null && i < extra.length(); i++) {
			ExtraKeyAction action = new ExtraKeyAction();
			action.keyCode = extra.optJSONObject(i).optInt("keyCode");
			action.label = extra.optJSONObject(i).optString("label", null);
			info.extraKeyActions.add(action);
		}
		JSONArray buttons = o.optJSONArray("buttonActions");
		for (int i = 0; buttons != null && i < buttons.length(); i++) {
			ButtonActionInfo action = new ButtonActionInfo();
			action.label = buttons.optJSONObject(i).optString("label", null);
			info.buttonActions.add(action);
		}
		return info;
	}
}
