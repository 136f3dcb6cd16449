package valrorel.eft.interfaces;

import java.util.Arrays;

/**
 * Stand-in for the host framework's text line with attributes, such as a receipt line marked
 * "Journal".
 */
public class AttributedText {

	private final String text;
	private final String[] attributes;

	public AttributedText(String argText, String[] argAttributes) {
		text = argText;
		attributes = argAttributes;
	}

	public String getText() {
		return text;
	}

	public String[] getAttributes() {
		return attributes;
	}

	public String toString() {
		return (attributes == null || attributes.length == 0 ? "" : Arrays.toString(attributes) + " ") + text;
	}
}
