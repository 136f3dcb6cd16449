package valrorel.eft.interfaces;

/**
 * Stand-in for the host framework's request for operator input: a type (5 text, 6 money), a
 * prompt and the input's limits.
 */
public class DeviceRequest {

	private final int type;
	private String text;
	private int maxLength;
	private int decimalPlaces;

	public DeviceRequest(int argType) {
		type = argType;
	}

	public int getType() {
		return type;
	}

	public String getText() {
		return text;
	}

	public void setText(String argText) {
		text = argText;
	}

	public void setMaxLength(int argMaxLength) {
		maxLength = argMaxLength;
	}

	public void setDecimalPlaces(int argDecimalPlaces) {
		decimalPlaces = argDecimalPlaces;
	}
}
