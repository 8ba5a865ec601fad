/*
 * Reads tvuoosdk.properties from the root of the class path on first use and serves every key from
 * it.
 */
package com.pelranor.tvconnector.sdk.utils;

import java.io.InputStream;
import java.util.Properties;

/**
 * The SDK's properties, read once from tvuoosdk.properties on the class path.
 */
public class ConfigUtils {
	private static Properties properties;

	public static synchronized String getValue(String key) {
		if (properties == null) {
			properties = new Properties();
			try {
				InputStream in = ConfigUtils.class.getResourceAsStream("/tvuoosdk.properties");
				properties.load(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return properties.getProperty(key);
	}
}
