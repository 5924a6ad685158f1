/*
 * Keeps key/value settings in a properties file in the user's home folder, loaded once when
 * constructed and written out in full on every change. The methods that touch the table are
 * synchronized.
 */
package jpl2.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * A preferences file in the user's home folder. Every change is written at once.
 */
public class Preference {

	private final File file;
	private final String header;
	private final Properties props = new Properties();

	public Preference(String fileName, String header) {
		this.file = new File(System.getProperty("user.home"), fileName);
		this.header = header;
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized String getPreference(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}

	public synchronized boolean getPreference(String key, boolean defaultValue) {
		String value = props.getProperty(key);
		// Only the exact texts true and false count; anything else, or a missing key, gives the
		// default.
		if ("true".equals(value))
			return true;
		if ("false".equals(value))
			return false;
		return defaultValue;
	}

	public synchronized void setPreference(String key, String value) {
		props.setProperty(key, value);
		// The whole table is rewritten on each change; a failed write is printed, and the value
		// stays in memory.
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, header);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setPreference(String key, boolean value) {
		setPreference(key, String.valueOf(value));
	}

	public synchronized Enumeration<?> getPreferenceKeys() {
		return props.propertyNames();
	}
}
