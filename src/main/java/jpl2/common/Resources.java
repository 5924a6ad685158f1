/*
 * Maps keys of the form @res:group:name to texts loaded once from text.properties beside this
 * class, with a readable fallback when a text is missing.
 */
package jpl2.common;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Translates "@res:group:name" keys into the texts of jpl2/common/text.properties.
 * Strings that are not keys pass through unchanged.
 */
public final class Resources {

	private static final String PREFIX = "@res:";

	private static final Properties texts = new Properties();

	static {
		try (InputStream in = Resources.class.getResourceAsStream("text.properties")) {
			if (in != null)
				texts.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private Resources() {
	}

	public static String translate(String text) {
		if (text == null)
			return "";
		if (!text.startsWith(PREFIX))
			return text;
		// For example, @res:menu:connect looks up menu.connect. A missing text falls back to the
		// last part with underscores as spaces, so @res:exception:Doc_Type_not_supported shows Doc
		// Type not supported.
		String key = text.substring(PREFIX.length()).replace(':', '.');
		String value = texts.getProperty(key);
		if (value == null)
			return key.substring(key.lastIndexOf('.') + 1).replace('_', ' ');
		return value;
	}

	public static String translate(String text, Object[] params) {
		// Plain strings are not run through MessageFormat, so their quotes and braces stay as they
		// are.
		if (text == null || !text.startsWith(PREFIX))
			return translate(text);
		return MessageFormat.format(translate(text), params);
	}
}
