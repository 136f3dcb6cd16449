package valrorel.eft.interfaces;

/**
 * Stand-in for the host framework's reference to an earlier transaction, as a void or a
 * cancellation names it.
 */
public class EPSOriginalTransaction {

	private String acquirerTransactionReference;
	private String miscellaneousData;

	public String getAcquirerTransactionReference() {
		return acquirerTransactionReference;
	}

	public void setAcquirerTransactionReference(String argReference) {
		acquirerTransactionReference = argReference;
	}

	public String getMiscellaneousData() {
		return miscellaneousData;
	}

	public void setMiscellaneousData(String argMiscellaneousData) {
		miscellaneousData = argMiscellaneousData;
	}
}
