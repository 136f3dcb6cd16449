/*
 * Holds a payment request as plain fields whose setters store any value, null included, without
 * checks; toString puts the action, qualifier, amounts and transaction number on one line.
 */
package valrorel.eft.interfaces;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Stand-in for the host framework's payment request. Its timestamp is its creation time,
 * cashback and gratuity start at 0 and the value starts null.
 */
public class EPSRequest {

	private int action;
	private int actionQualifier;
	private BigDecimal value;
	private BigDecimal cashback = BigDecimal.ZERO;
	private BigDecimal gratuity = BigDecimal.ZERO;
	private EPSCard card;
	private EPSCheque cheque;
	private String miscellaneousData;
	private EPSOriginalTransaction originalTransaction;
	private final Date timestamp = new Date();
	private long transactionNumber;
	private boolean background;
	private boolean customerNotPresent;

	public int getAction() {
		return action;
	}

	public void setAction(int argAction) {
		action = argAction;
	}

	public int getActionQualifier() {
		return actionQualifier;
	}

	public void setActionQualifier(int argActionQualifier) {
		actionQualifier = argActionQualifier;
	}

	public BigDecimal getValue() {
		return value;
	}

	public void setValue(BigDecimal argValue) {
		value = argValue;
	}

	public BigDecimal getCashback() {
		return cashback;
	}

	public void setCashback(BigDecimal argCashback) {
		cashback = argCashback;
	}

	public BigDecimal getGratuity() {
		return gratuity;
	}

	public void setGratuity(BigDecimal argGratuity) {
		gratuity = argGratuity;
	}

	public EPSCard getCard() {
		return card;
	}

	public void setCard(EPSCard argCard) {
		card = argCard;
	}

	public EPSCheque getCheque() {
		return cheque;
	}

	public void setCheque(EPSCheque argCheque) {
		cheque = argCheque;
	}

	public String getMiscellaneousData() {
		return miscellaneousData;
	}

	public void setMiscellaneousData(String argMiscellaneousData) {
		miscellaneousData = argMiscellaneousData;
	}

	public EPSOriginalTransaction getOriginalTransaction() {
		return originalTransaction;
	}

	public void setOriginalTransaction(EPSOriginalTransaction argOriginalTransaction) {
		originalTransaction = argOriginalTransaction;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public long getTransactionNumber() {
		return transactionNumber;
	}

	public void setTransactionNumber(long argTransactionNumber) {
		transactionNumber = argTransactionNumber;
	}

	public boolean isBackground() {
		return background;
	}

	public void setBackground(boolean argBackground) {
		background = argBackground;
	}

	public boolean isCustomerNotPresent() {
		return customerNotPresent;
	}

	public void setCustomerNotPresent(boolean argCustomerNotPresent) {
		customerNotPresent = argCustomerNotPresent;
	}

	public String toString() {
		return "request action=" + action + " qualifier=" + actionQualifier + " value=" + value
				+ " cashback=" + cashback + " gratuity=" + gratuity + " transaction=" + transactionNumber;
	}
}
