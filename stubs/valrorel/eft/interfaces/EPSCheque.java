package valrorel.eft.interfaces;

/**
 * Stand-in for the host framework's cheque details of a request.
 */
public class EPSCheque {

	private String routing;
	private String account;
	private String number;
	private String type;

	public String getRouting() {
		return routing;
	}

	public void setRouting(String argRouting) {
		routing = argRouting;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String argAccount) {
		account = argAccount;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String argNumber) {
		number = argNumber;
	}

	public String getType() {
		return type;
	}

	public void setType(String argType) {
		type = argType;
	}
}
