package valrorel.eft.interfaces;

import java.math.BigDecimal;

/**
 * Stand-in for the host framework's answer to a DeviceRequest: success and what the operator
 * typed.
 */
public class DeviceResponse {

	private final boolean successful;
	private String operatorInput;

	public DeviceResponse(boolean argSuccessful) {
		successful = argSuccessful;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public String getOperatorInput() {
		return operatorInput;
	}

	public void setOperatorInput(String argOperatorInput) {
		operatorInput = argOperatorInput;
	}

	/**
	 * The input as a number; text that is not one throws NumberFormatException.
	 */
	public BigDecimal getOperatorInputDecimal() {
		return new BigDecimal(operatorInput.trim());
	}
}
