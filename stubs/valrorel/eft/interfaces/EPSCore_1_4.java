package valrorel.eft.interfaces;

/**
 * Stand-in for the host framework's core interface: the lifecycle methods that a host calls on
 * a payment core it has loaded as a plug-in.
 */
public interface EPSCore_1_4 {

	public void init(EPSHost argHost, String[] argParams, EPSProperties argProperties);

	public EPSResult logon(String argPosId, String argOperatorId);

	public EPSResult logon(String argPosId, String argStoreId, String argOperatorId);

	public EPSResult logoff();

	public EPSResult authorise(EPSRequest argRequest);

	public EPSResult reconciliation(int argMessageType);

	public void maintenance();

	public void abort();

	public void shutdown();

	public DeviceResponse deviceAccess(DeviceRequest argRequest);

	public void posTransactionInProgress(boolean argInProgress);

	public String getId();

	public boolean getCapCancellation();

	public boolean getCapManualPAN();

	public boolean getCapReversal();
}
