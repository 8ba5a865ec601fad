/*
 * Posts one form-encoded body of type, a and b to the server's stat address. Each report call
 * starts a new thread and returns at once, so callers never wait on the network. Failures are only
 * printed.
 */
package com.pelranor.tvconnector.sdk.core.data;

import com.pelranor.tvconnector.sdk.utils.ConfigUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends one stats request to the config server's stats address, on a background thread.
 */
public class StatsReporter {
	private static final StatsReporter instance = new StatsReporter();

	public static StatsReporter getInstance() {
		return instance;
	}

	public void report(final String type, final String a, final String b) {
		new Thread("StatsReporter") {
			@Override
			public void run() {
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(ConfigUtils.getValue("server") + "stat").openConnection();
					c.setDoOutput(true);
					// Each value is URL-encoded before joining, so a value holding & or = can't
					// split into extra fields.
					byte[] body = ("type=" + URLEncoder.encode(type, "UTF-8") + "&a=" + URLEncoder.encode(a, "UTF-8")
							+ "&b=" + URLEncoder.encode(b, "UTF-8")).getBytes("UTF-8");
					OutputStream out = c.getOutputStream();
					out.write(body);
					out.close();
					// Reading the response code makes the request complete before the connection
					// is closed.
					c.getResponseCode();
					c.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
