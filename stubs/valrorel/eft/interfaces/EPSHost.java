package valrorel.eft.interfaces;

/**
 * Stand-in for the host framework's host interface: what a core may ask of the point of sale
 * that loaded it. Options are numbered from 1 in every answer.
 */
public interface EPSHost {

	/**
	 * Shows a message, waiting for the operator's OK when argWaitForOk is set.
	 */
	public boolean display(String argMessage, boolean argWaitForOk);

	public void print(String argText);

	public int getOperatorConfirmation(String argPrompt);

	public int getOperatorConfirmation(String argPrompt, String[] argOptions);

	public int getOperatorSelection(String argPrompt, String[] argOptions);

	public DeviceResponse deviceAccess(DeviceRequest argRequest);

	public void deviceEvent(DeviceEvent argEvent);
}
