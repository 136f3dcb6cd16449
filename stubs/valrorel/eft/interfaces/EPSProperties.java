package valrorel.eft.interfaces;

import java.util.Properties;

/**
 * Stand-in for the host framework's settings: java.util.Properties with typed getters that fall
 * back to a default when a key is missing or its value does not parse.
 */
public class EPSProperties extends Properties {

	private static final long serialVersionUID = 1L;

	public boolean getBoolean(String argKey, boolean argDefault) {
		String value = getProperty(argKey);
		return value == null || value.trim().isEmpty() ? argDefault : Boolean.parseBoolean(value.trim());
	}

	public int getInteger(String argKey, int argDefault) {
		try {
			return Integer.parseInt(getProperty(argKey, "").trim());
		} catch (NumberFormatException e) {
			return argDefault;
		}
	}
}
