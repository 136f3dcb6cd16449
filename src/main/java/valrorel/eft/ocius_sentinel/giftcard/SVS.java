/*
 * Builds the field list of an SVS gift card request. The constructor copies everything the message
 * can need into GiftCard state up front: message type, a transaction type derived from the
 * request's action and action qualifier, account ID, STAN from the original transaction, merchant
 * reference, date, time, PAN and track 2. buildRequest then picks the old or new layout. The add
 * methods decide per field what goes in, with the STAN blanked for most transaction types.
 */
package valrorel.eft.ocius_sentinel.giftcard;

import java.math.BigDecimal;
import java.util.ArrayList;

import valrorel.eft.common.Utils;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;

public class SVS extends GiftCard {

	private static final String MSG_TYPE_SVS = "SVS";

	/**
	 * These codes are sent as decimal strings, so a return goes out as "5"; addSTAN compares
	 * against these same strings.
	 */
	static final int SVS_BALANCE_ENQUIRY = 0;
	static final int SVS_PRE_AUTHORIZATION = 1;
	static final int SVS_REDEMPTION = 2;
	static final int SVS_TIP = 3;
	static final int SVS_CANCELLATION = 4;
	static final int SVS_RETURN = 5;
	static final int SVS_CARD_RELOAD = 6;
	static final int SVS_PRE_AUTH_COMPLETION = 7;
	static final int SVS_ACTIVATE_CARD = 8;
	static final int SVS_ISSUE_CARD = 9;
	static final int SVS_ISSUE_VIRTUAL_CARD = 10;
	static final int SVS_REVERSAL = 11;
	static final int SVS_NETWORK_MESSAGE = 12;
	static final int SVS_CASH_OUT = 13;


	public SVS(EPSRequest epsRequest, EPSProperties properties, String merchantReference) {
		super(epsRequest, properties);
		setMessageType(MSG_TYPE_SVS);
		setRequestTransactionType(epsRequest);
		// Falls back to "account.id" when the SVS-specific key is missing or empty, and to "" when
		// both are.
		String accountId = properties.getProperty("svs.account.id", "");
		if(Utils.isNullOrEmpty(accountId))
			accountId = properties.getProperty("account.id", ""); //default
		setAccountID(accountId);
		setSTAN();
		setMerchantReference(merchantReference);
		setDate();
		setTime();
		setPAN();
		setTrack2();
	}
	
	// maps the request action and action qualifier to an SVS transaction type
	protected void setRequestTransactionType(EPSRequest epsRequest) {
		// Any action or qualifier not listed leaves the transaction type null; for example action
		// 15 with qualifier 1 sets nothing.
		switch (epsRequest.getAction()) {
			case 15:
				switch (epsRequest.getActionQualifier()) {
				case 0:
				case 4:
					setTransactionType(SVS_CARD_RELOAD);
					break;
				case 2:
					setTransactionType(SVS_RETURN);
					break;
				}
				break;
			case 16:
				switch (epsRequest.getActionQualifier()) {
				case 0:
				case 1:
					setTransactionType(SVS_REDEMPTION);
					break;
				case 3:
					// compareTo ignores scale, so with action 16 and qualifier 3 a value of 0 or
					// 0.00 selects cash out, while any other value, e.g. 5.00, is a redemption.
					if (epsRequest.getValue() != null && BigDecimal.ZERO.compareTo(epsRequest.getValue()) == 0) 
						setTransactionType(SVS_CASH_OUT);
					else
						setTransactionType(SVS_REDEMPTION);
					break;
				}
				break;
			case 17:
				setTransactionType(SVS_BALANCE_ENQUIRY);
				break;
			case 22:
				setTransactionType(SVS_CANCELLATION);
				break;
			case 23:
			case 25:
				setTransactionType(SVS_CANCELLATION);
				break;
			case 24:
				switch (epsRequest.getActionQualifier()) {
				case 0:
				case 4:
					// For qualifier 0 or 4 a nonzero amount issues a card instead; qualifier 3
					// issues a card whatever the amount.
					if (epsRequest.getValue().signum() == 0) {
						// an Activate Card with 0 amount asks to activate an SVS open value gift card with no funds
						log.debug("request is to activate an SVS open value gift card with a zero amount");
						setTransactionType(SVS_ACTIVATE_CARD);
					}
					else
						setTransactionType(SVS_ISSUE_CARD);					
					break;
				case 3:
					setTransactionType(SVS_ISSUE_CARD);
					break;
				}
				break;
		}
	}
	
	public void buildRequest() {
		String [] msg = null;
        boolean softwareOnPed = properties.getBoolean("ocius.payment.application.on.device", false);
		// The six-field old layout is used only on Windows with the payment application off the
		// device; otherwise the new layout is built.
		if(Utils.isWindows() && !softwareOnPed) {
			msg = getOldFormattedMsg();
		}
		else {
			msg = getNewFormattedMsg();
		}
		setMessageRequest(msg);
	}
	
	/**
	 * The old layout sends the merchant reference but no date, time, PAN or track 2; the new
	 * layout sends those and omits the merchant reference.
	 */
	private String [] getOldFormattedMsg() {
		return new String [] {
									addMessageType(),
									addTransactionType(),
									addTransactionAmount(),
									addAccountID(),
									addSTAN(),
									addMerchantReference()
								};
	}

	// PAN and track 2 are only appended when present; track 2 only together with the PAN
	private String [] getNewFormattedMsg() {
		ArrayList<String> al = new ArrayList<String>();
		al.add(addMessageType());
		al.add(addTransactionType());
		al.add(addTransactionAmount());
		al.add(addAccountID());
		al.add(addSTAN());
		al.add(addDate());
		al.add(addTime());
		// The new array therefore has seven to nine entries: seven with no PAN, eight with a PAN
		// only, nine with both PAN and track 2.
		if (!Utils.isNullOrEmpty(getPAN())) {
			al.add(addPAN());
			if (!Utils.isNullOrEmpty(getTrack2()))
				al.add(addTrack2());
				
		}
		return al.toArray(new String[al.size()]);
	}
	
	protected String addMessageType() {
		return getMessageType();
	}

	protected String addTransactionType() {
		return getTransactionType();
	}

	protected String addTransactionAmount() {
		return getTransactionAmount();
	}

	protected String addAccountID() {
		return getAccountID();
	}

	// the STAN is only sent for cancellations and reversals
	protected String addSTAN() {
		// Other transaction types get "" here, which keeps the STAN's position in the array so
		// later fields do not shift.
		if(String.valueOf(SVS_CANCELLATION).equals(getTransactionType()) ||
				String.valueOf(SVS_REVERSAL).equals(getTransactionType()))
			return getSTAN();
		else
			return "";
	}

	protected String addMerchantReference() {
		return getMerchantReference();
	}
	
	protected String addDate() {
		return getDate();
	}

	protected String addTime() {
		return getTime();
	}
	
	protected String addPAN() {
		return getPAN();
	}
	
	protected String addTrack2() {
		return getTrack2();
	}
}
