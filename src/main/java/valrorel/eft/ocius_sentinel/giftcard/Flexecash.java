/*
 * Builds the field list of a Flexecash gift card request for the payment terminal. The constructor
 * fills the shared GiftCard state from the request and properties: message type, a transaction
 * type picked from the request action, merchant reference and account ID. buildRequest then picks
 * the old or new field layout and stores the array, which callers read with getMessageRequest.
 */
package valrorel.eft.ocius_sentinel.giftcard;

import java.util.ArrayList;

import valrorel.eft.common.Utils;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;

public class Flexecash extends GiftCard {
	
	static final String MSG_TYPE_PRG = "PRG";
	
	/**
	 * These codes are sent as decimal strings through setTransactionType, so a sale goes out as
	 * "0" and a refund as "1".
	 */
	static final int FLEXECASH_SALE = 0;
	static final int FLEXECASH_REFUND = 1;
	static final int FLEXECASH_BALANCE_ENQUIRY = 2;
	
	public Flexecash(EPSRequest epsRequest, EPSProperties properties, String merchantReference) {
		super(epsRequest, properties);
		setMessageType(MSG_TYPE_PRG);
		setRequestTransactionType();
		setMerchantReference(merchantReference);
		// Falls back to the shared "account.id" property when the Flexecash-specific one is
		// missing or empty, and to "" when both are.
		String accountId = properties.getProperty("flexecash.account.id", "");
		if(Utils.isNullOrEmpty(accountId))
			accountId = properties.getProperty("account.id", ""); //default
		setAccountID(accountId);
	}
	
	protected void setRequestTransactionType() {
		// Actions other than 15, 16 and 17 leave the transaction type null, so that slot of the
		// message is null.
		switch (epsRequest.getAction()) {
			case 15:
				log.info("park gift card refund");
				setTransactionType(FLEXECASH_REFUND);
				break;
			case 16:
				log.info("park gift card sale");
				setTransactionType(FLEXECASH_SALE); //0
				break;
			case 17:
				log.info("park gift card balance enquiry");
				setTransactionType(FLEXECASH_BALANCE_ENQUIRY);
				break;
			default:
				break;
		}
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

	protected String addMerchantReference() {
		return getMerchantReference();
	}

	protected String addAccountID() {
		return getAccountID();
	}
	
	public void buildRequest() {
		String [] msg = null;
        boolean softwareOnPed = properties.getBoolean("ocius.payment.application.on.device", false);
		// The fixed five-field layout is used only on Windows with the payment application off the
		// device; every other case takes the new layout.
		if(Utils.isWindows() && !softwareOnPed) {
			msg = getOldFormattedMsg();
		}
		else {
			msg = getNewFormattedMsg();
		}
		setMessageRequest(msg);
	}

	/**
	 * The account ID keeps its fifth slot even when empty, so this array always has five entries.
	 */
	private String [] getOldFormattedMsg() {
		return new String [] {
									addMessageType(),
									addTransactionType(),
									addTransactionAmount(),
									addMerchantReference(),
									addAccountID()
								};
	}
	
	// the account ID is only sent when one is configured
	private String [] getNewFormattedMsg() {
		ArrayList<String> al = new ArrayList<String>();
		al.add(addMessageType());
		al.add(addTransactionType());
		al.add(addTransactionAmount());
		al.add(addMerchantReference());
		if (!Utils.isNullOrEmpty(getAccountID())) {
			al.add(addAccountID());
		}
		return al.toArray(new String[al.size()]);
	}
}
