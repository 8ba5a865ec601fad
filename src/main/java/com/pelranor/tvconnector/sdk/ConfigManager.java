package com.pelranor.tvconnector.sdk;

import android.content.Context;

import com.pelranor.tvconnector.sdk.bean.GameInfo;
import com.pelranor.tvconnector.sdk.core.data.QrCodeInfo;
import com.pelranor.tvconnector.sdk.core.data.StateManager;
import com.pelranor.tvconnector.sdk.utils.ConfigUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the game config (game.json) from the config server.
 */
public class ConfigManager {
	/**
	 * Called exactly once per loadConfig, whether the load succeeded or not.
	 */
	public interface ConfigListener {
		/** Called on the loading thread when the load is done, loaded or not. */
		void onConfigLoaded();
	}

	private static final ConfigManager instance = new ConfigManager();
	/**
	 * Volatile because the loading thread writes it and other threads read it. It is written last,
	 * so a reader that sees it also sees mode, pay type and QR url.
	 */
	private volatile GameInfo gameInfo;

	public static ConfigManager getInstance() {
		return instance;
	}

	/** The loaded config, or one with empty fields while none is loaded. */
	public GameInfo getGameInfo() {
		// Read once, so the null check and the return see the same value.
		GameInfo info = gameInfo;
		return info != null ? info : new GameInfo();
	}

	public void loadConfig(Context context, final ConfigListener listener) {
		new Thread("ConfigManager") {
			@Override
			public void run() {
				try {
					String text = fetch(ConfigUtils.getValue("server") + "game.json");
					if (text != null) {
						JSONObject o = new JSONObject(text);
						StateManager.getInstance().setMode(o.optInt("mode", 0));
						StateManager.getInstance().setPayType(o.optInt("payType", 0));
						QrCodeInfo.getInstance().url = o.optString("qrcode", null);
						gameInfo = GameInfo.fromJson(o);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs in finally, so it fires on success, on a missing file and on error
					// alike. The listener must not be null.
					listener.onConfigLoaded();
				}
			}
		}.start();
	}

	/**
	 * GETs a url from the config server: its text, or null when the server has no such file.
	 * Throws when the server can't be reached.
	 */
	public static String fetch(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Each limit is 5 s per connect or per read, not for the whole fetch.
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		try {
			if (c.getResponseCode() != 200) {
				return null;
			}
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			c.disconnect();
		}
	}
}
