/*
 * Holds the state shared by gift card requests, plus a small command-line demo. Subclass
 * constructors copy values out of the EPSRequest and properties into private fields through the
 * protected setters. The subclass's buildRequest then reads them back and stores the resulting
 * string array in messageRequest. Values are copied when the setters run, so later changes to the
 * request are not reflected. The amount is set here for every card type; other fields keep their
 * initial values unless a subclass calls their setters.
 */
package valrorel.eft.ocius_sentinel.giftcard;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSFileProperties;
import valrorel.eft.interfaces.EPSOriginalTransaction;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;

public class GiftCard {
	
	protected static final EPSLogger log = EPSLogger.getEPSLogger(GiftCard.class);

	/**
	 * Null until a subclass's buildRequest runs, so getMessageRequest returns null before that
	 * call.
	 */
	protected String [] messageRequest;
	
	protected EPSRequest epsRequest;
	
	protected EPSProperties properties;

	/**
	 * SimpleDateFormat is not thread-safe, so setDate and setTime hold the formatter's lock while
	 * formatting.
	 */
	private SimpleDateFormat svsDateFormatter = new SimpleDateFormat("yyyy/MM/dd");
	private SimpleDateFormat svsTimeFormatter = new SimpleDateFormat("HHmmss");

	// message header, e.g. SVS or PRG (FlexeCash)
	private String messageType;

	private String transactionType;

	// absolute value of the request amount
	private String transactionAmount;

	private String accountID;

	private String merchantReference;
	
	private String date;
	
	private String time;
	
	/**
	 * PAN, track 2 and STAN start as "" so their getters return an empty string, not null, when
	 * the request has no card or no original transaction.
	 */
	private String pan = "";
	
	private String track2 = "";

	private String stan = "";

	public GiftCard(EPSRequest epsRequest, EPSProperties properties) {
		this.epsRequest = epsRequest;
		this.properties = properties;
		// The sign is dropped: a value of -12.50 is stored as "12.50", so the direction of the
		// payment comes only from the transaction type. The request value must be non-null here.
		setTransactionAmount(epsRequest.getValue().abs().toString());
	}
	
	protected void setMessageType(String messageType) {
		this.messageType = messageType;
	}
	
	protected String getMessageType() {
		return messageType;
	}
	
	protected void setTransactionAmount(String transactionAmount) {
		this.transactionAmount = transactionAmount;
	}
	
	protected String getTransactionAmount() {
		return transactionAmount;
	}
	
	protected void setAccountID(String accountID) {
		this.accountID = accountID;
	}
	
	protected String getAccountID() {
		return accountID;
	}
	
	protected void setMerchantReference(String merchantReference) {
		this.merchantReference = merchantReference;
	}
	
	protected String getMerchantReference() {
		return merchantReference;
	}
	
	protected void setTransactionType(int transactionType) {
		// Stored as decimal text, e.g. 5 becomes "5", which is the form subclasses compare against
		// with String.valueOf.
		this.transactionType = String.valueOf(transactionType);
	}
	
	public String getTransactionType() {
		return transactionType;
	}
	
	protected void setSTAN() {
		EPSOriginalTransaction origTrans = epsRequest.getOriginalTransaction();
		// Without an original transaction the STAN keeps its previous value, which is "" unless it
		// was set before.
		if (origTrans != null)
			stan = origTrans.getAcquirerTransactionReference();
	}
	
	protected String getSTAN() {
		return stan;
	}

	protected void setMessageRequest(String[] msg) {
		this.messageRequest = msg;
	}

	public String[] getMessageRequest() {
		return messageRequest;
	}
	
	protected void setDate() {
		synchronized (svsDateFormatter) {
			// Gives a four-digit year, two-digit month and two-digit day separated by slashes;
			// setTime gives six digits of 24-hour hours, minutes and seconds.
			this.date = svsDateFormatter.format(epsRequest.getTimestamp());
		}
	}
	
	protected String getDate() {
		return date;
	}
	
	protected void setTime() {
		synchronized (svsTimeFormatter) {
			this.time = svsTimeFormatter.format(epsRequest.getTimestamp());
		}
	}
	
	protected String getTime() {
		return time;
	}
	
	protected void setPAN() {
		EPSCard card = epsRequest.getCard();
		if(card != null && card.getPan() != null)
			this.pan = card.getPan();
	}
	
	protected String getPAN() {
		return pan;
	}
	
	protected void setTrack2() {
		EPSCard card = epsRequest.getCard();
		if(card != null && card.getTrack2() != null)
			this.track2 = card.getTrack2();	
	}
	
	protected String getTrack2() {
		return track2;
	}
	
	public static void main(String ... args) {
		// With no argument SVS is used; any first argument other than "SVS" or "FLEXECASH" falls
		// through to Flexecash. The demo request has value 1 and action 16, which Flexecash maps
		// to a sale.
		String cardType = (args.length >= 1) ? args[0] : "SVS"; // SVS is default
		String [] fields = null;
		EPSFileProperties properties = new EPSFileProperties("ocius.properties");
		EPSRequest request = new EPSRequest();
		request.setValue(new BigDecimal(1));
		request.setAction(16);
		switch(cardType) {
			case "SVS":
				SVS svsGiftCard = new SVS(request, properties, "220401 63 ? 2");
				svsGiftCard.buildRequest();
				fields = svsGiftCard.getMessageRequest();
				break;
			case "FLEXECASH":
				Flexecash flexecashGiftCard = new Flexecash(request, properties, "220401 63 ? 2");
				flexecashGiftCard.buildRequest();
				fields = flexecashGiftCard.getMessageRequest();
				break;
			default:
				flexecashGiftCard = new Flexecash(request, properties, "220401 63 ? 2");
				flexecashGiftCard.buildRequest();
				fields = flexecashGiftCard.getMessageRequest();
				break;
		}
		StringBuffer sb = new StringBuffer();
		if(fields != null) {
			// Prints the fields comma-joined with no trailing newline; a null field prints as
			// "null".
			for(int i=0; i<fields.length; i++) {
				if(i > 0) 
					sb.append(',');
				sb.append(fields[i]);
			}
			String message = sb.toString();
			System.out.print(message);
		}
		else {
			System.out.print("something went wrong");
		}
	}
}
