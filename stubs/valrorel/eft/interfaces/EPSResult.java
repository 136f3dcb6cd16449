/*
 * Holds a request's outcome as plain fields whose setters store any value without checks, the int
 * overload keeping a sequence number as its decimal string. toString leaves out null fields, a
 * zero error code and zero cashback or gratuity, and shows the card only when it has a PAN or
 * track 2. The acquirer and acquirer timestamp can be set but are not read here.
 */
package valrorel.eft.interfaces;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Stand-in for the host framework's result of a request. Cashback and gratuity start at 0.
 */
public class EPSResult {

	private boolean successful;
	private int errorCode;
	private EPSCard card;
	private BigDecimal tender;
	private BigDecimal cashback = BigDecimal.ZERO;
	private BigDecimal gratuity = BigDecimal.ZERO;
	private BigDecimal balance;
	private EPSTender dccTender;
	private String acquirer;
	private String customerReference;
	private String operatorMessage;
	private String merchantID;
	private String terminalID;
	private String authorisationCode;
	private Date acquirerTimestamp;
	private String acquirerTransactionReference;
	private String miscellaneousData;
	private AttributedText[] text;

	public EPSResult(boolean argSuccessful) {
		successful = argSuccessful;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public void setSuccessful(boolean argSuccessful) {
		successful = argSuccessful;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int argErrorCode) {
		errorCode = argErrorCode;
	}

	public EPSCard getCard() {
		return card;
	}

	public void setCard(EPSCard argCard) {
		card = argCard;
	}

	public BigDecimal getTender() {
		return tender;
	}

	public void setTender(BigDecimal argTender) {
		tender = argTender;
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

	public BigDecimal getBalance() {
		return balance;
	}

	public void setBalance(BigDecimal argBalance) {
		balance = argBalance;
	}

	public EPSTender getDCCTender() {
		return dccTender;
	}

	public void setDCCTender(EPSTender argTender) {
		dccTender = argTender;
	}

	public void setAcquirer(String argAcquirer) {
		acquirer = argAcquirer;
	}

	public String getCustomerReference() {
		return customerReference;
	}

	public void setCustomerReference(String argReference) {
		customerReference = argReference;
	}

	public String getOperatorMessage() {
		return operatorMessage;
	}

	public void setOperatorMessage(String argMessage) {
		operatorMessage = argMessage;
	}

	public String getMerchantID() {
		return merchantID;
	}

	public void setMerchantID(String argMerchantID) {
		merchantID = argMerchantID;
	}

	public String getTerminalID() {
		return terminalID;
	}

	public void setTerminalID(String argTerminalID) {
		terminalID = argTerminalID;
	}

	public String getAuthorisationCode() {
		return authorisationCode;
	}

	public void setAuthorisationCode(String argCode) {
		authorisationCode = argCode;
	}

	public void setAcquirerTimestamp(Date argTimestamp) {
		acquirerTimestamp = argTimestamp;
	}

	public String getAcquirerTransactionReference() {
		return acquirerTransactionReference;
	}

	public void setAcquirerTransactionReference(String argReference) {
		acquirerTransactionReference = argReference;
	}

	public void setAcquirerTransactionReference(int argSequenceNumber) {
		acquirerTransactionReference = String.valueOf(argSequenceNumber);
	}

	public String getMiscellaneousData() {
		return miscellaneousData;
	}

	public void setMiscellaneousData(String argMiscellaneousData) {
		miscellaneousData = argMiscellaneousData;
	}

	public AttributedText[] getText() {
		return text;
	}

	public void setText(AttributedText[] argText) {
		text = argText;
	}

	/**
	 * One line with every field that is set; the text lines are left to the caller.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(successful ? "SUCCESS" : "FAILED");
		append(sb, "errorCode", errorCode == 0 ? null : errorCode);
		append(sb, "tender", tender);
		append(sb, "cashback", cashback.signum() == 0 ? null : cashback);
		append(sb, "gratuity", gratuity.signum() == 0 ? null : gratuity);
		append(sb, "balance", balance);
		append(sb, "dcc", dccTender);
		append(sb, "message", operatorMessage);
		append(sb, "auth", authorisationCode);
		append(sb, "mid", merchantID);
		append(sb, "tid", terminalID);
		append(sb, "seq", acquirerTransactionReference);
		append(sb, "ref", customerReference);
		append(sb, "misc", miscellaneousData);
		append(sb, "", card == null || card.getPan() == null && card.getTrack2() == null ? null : card);
		return sb.toString();
	}

	private static void append(StringBuilder argBuilder, String argName, Object argValue) {
		if (argValue != null) {
			argBuilder.append(argName.isEmpty() ? " " : " " + argName + "=").append(argValue);
		}
	}
}
