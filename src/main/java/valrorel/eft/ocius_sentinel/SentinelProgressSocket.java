/*
 * Opens a TCP connection to the progress port the listener reports, then on its own thread reads
 * comma-separated lines, pulls out a status code, status text and parameters, and passes them back
 * to the listener through getMappedStatusText, hostDisplay and setStatus. The connection is made
 * in the constructor on the caller's thread, so a connect failure surfaces there as an exception
 * before start is called. The volatile stopped flag is shared between run and interrupt. interrupt
 * closes the reader and socket, which ends any pending read, and run calls interrupt itself once
 * its loop ends. Static helpers turn numeric codes into names for logging and, when configured,
 * into spaced-out or fixed display text.
 */
package valrorel.eft.ocius_sentinel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import valrorel.eft.common.log.EPSLogger;

/**
 * Listens for progress messages on its own thread.
 */
public class SentinelProgressSocket extends Thread implements Runnable, ISentinelConstants {

	private static final String PROGRESS_LOG_TITLE = "OciusSentinelCore: progress listener: ";

	/**
	 * Converts a text representation of a status code to its space-out counterpart
	 */
	public static String spaceOut(String string) {
		// A null or empty string is returned unchanged. Otherwise a space is inserted wherever a
		// lower-case letter is followed by an upper-case one, and the first character is
		// upper-cased. For example, "WaitingForGratuity" becomes "Waiting For Gratuity", while
		// "PEDUnavailable" stays as it is, because a run of capitals is never split. The loop
		// re-reads the buffer's length on every pass, so inserted spaces are taken into account,
		// and an inserted space is never lower-case, so it cannot trigger a second insert.
		if(string != null && string.length() > 0) {
            StringBuffer buffer = new StringBuffer(string);
            for (int i = 0; i < buffer.length()-1; i++) {
                if (Character.isLowerCase(buffer.charAt(i)) && Character.isUpperCase(buffer.charAt(i+1))) {
                     buffer.insert(i+1, ' ');
                }
            }
            buffer.setCharAt(0, Character.toUpperCase(buffer.charAt(0)));
            string = buffer.toString();
		}
        return string;
    }

	/**
	 * Gives the name for codes 0 to 69, 76, 109, 112, 134, 135, 137 and 152. Any other value, such
	 * as the -1 that run uses when no status field was present, keeps the decimal string set on
	 * the next line.
	 */
	public static String statusToLog(int status) {
        String result = "" + status;
        switch(status) {
            case 0:
                result = "ProcessingTxn";
                break;
            case 1:
                result = "WaitingForGratuity";
                break;
            case 2:
                result = "GratuityBeingEntered";
                break;
            case 3:
                result = "PresentCard";
                break;
            case 4:
                result = "SwipeCard";
                break;
            case 5:
                result = "CardInserted";
                break;
            case 6:
                result = "CardRemoved";
                break;
            case 7:
                result = "CardProcessing";
                break;
            case 8:
                result = "ChangeCard";
                break;
            case 9:
                result = "ContactTxnRequired";
                break;
            case 10:
                result = "KeyInCardDetails";
                break;
            case 11:
                result = "WaitingForCashback";
                break;
            case 12:
                result = "PinEntry";
                break;
            case 13:
                result = "RiskManagementComplete";
                break;
            case 14:
                result = "AuthorisingTxn";
                break;
            case 15:
                result = "WaitingForResult";
                break;
            case 16:
                result = "AuthResultReceived";
                break;
            case 17:
                result = "PrintingReceipt";
                break;
            case 18:
                result = "SignatureConfirmationRequired";
                break;
            case 19:
                result = "ContinueRequired";
                break;
            case 20:
                result = "ConfirmAuthCode";
                break;
            case 21:
                result = "ConfirmingTxn";
                break;
            case 22:
                result = "RejectingTxn";
                break;
            case 23:
                result = "FinalResultReceived";
                break;
            case 24:
                result = "VoiceReferral";
                break;
            case 25:
                result = "RemoveCard";
                break;
            case 26:
                result = "AuthResultError";
                break;
            case 27:
                result = "FallbackToSwipeDisabled";
                break;
            case 28:
                result = "DownloadingFile";
                break;
            case 29:
                result = "UpdatingPED";
                break;
            case 30:
                result = "InvalidPEDConfig";
                break;
            case 31:
                result = "CardDataRetrieval";
                break;
            case 32:
                result = "StartingTransaction";
                break;
            case 33:
                result = "PerformingDownload";
                break;
            case 34:
                result = "RequestingReport";
                break;
            case 35:
                result = "GratuitySelectionRequired";
                break;
            case 36:
                result = "ExpiryDateRequired";
                break;
            case 37:
                result = "StartDateRequired";
                break;
            case 38:
                result = "IssueNumberRequired";
                break;
            case 39:
                result = "AVSHouseNumberRequired";
                break;
            case 40:
                result = "AVSPostCodeRequired";
                break;
            case 41:
                result = "CSCRequired";
                break;
            case 42:
                result = "CustomerPresentNotPresentSelectionRequired";
                break;
            case 43:
                result = "CustomerNotPresentOptionSelectionRequired";
                break;
            case 44:
                result = "EnterChargeAuthCode";
                break;
            case 45:
                result = "LoginRequired";
                break;
            case 46:
                result = "Ready";
                break;
            case 47:
                result = "CardNotAccepted";
                break;
            case 48:
                result = "CardBlocked";
                break;
            case 49:
                result = "TransactionCancelled";
                break;
            case 50:
                result = "InvalidExpiry";
                break;
            case 51:
                result = "GrauityInvalid";
                break;
            case 52:
                result = "InvalidCard";
                break;
            case 53:
                result = "PrintingCustomerReceipt";
                break;
            case 54:
                result = "InitialisingPED";
                break;
            case 55:
                result = "PEDUnavailable";
                break;
            case 56:
                result = "CardAppSelection";
                break;
            case 57:
                result = "RetryDownload";
                break;
            case 58:
                result = "RestartAfterSoftwareUpdate";
                break;
            case 59:
                result = "RequestingDCC";
                break;
            case 60:
                result = "DCCCurrencyChoice";
                break;
            case 61:
                result = "CardholderDCCCurrencyChoice";
                break;
            case 62:
                result = "UnsafeDownload";
                break;
            case 63:
                result = "UnexpectedLogin";
                break;
            case 64:
                result = "StartBarclaysBonusTxn";
                break;
            case 65:
                result = "UpdateBarclaysBonusTxn";
                break;
            case 66:
                result = "CancelBarclaysBonusTxn";
                break;
            case 67:
                result = "ConfirmGratuity";
                break;
            case 68:
                result = "RegisterForAccountOnFileDecision";
                break;
            case 69:
                result = "AwaitingTokenID";
                break;
            case 76:
                result = "ServerConnectionFailed";
                break;
            case 109:
                result = "LicenceDetailConfirmation";
                break;
            case 112:
                result = "PrintingSVSReceipt";
                break;
            case 134:
            	result = "ConfirmParkRetailGiftAuthorisation";
            	break;
            case 135:
            	result = "PrintingParkRetailGiftReceipt";
            	break;
            case 137:
            	result = "UpdateTransactionValueDecision";
            	break;
            case 152:
            	result = "ConfirmAuthorisation";
            	break;
        }
        return result;
    }
	
	/**
	 * Starts true and is cleared only when run begins. It is volatile because interrupt writes it
	 * from another thread while the run loop reads it.
	 */
	public volatile boolean stopped = true;
	
	/**
	 * Supplies the address, the port and the configuration flags, and receives every parsed
	 * status.
	 */
	private ISentinelProgressListener core;
	/**
	 * socket and in are set by openSocket and set to null by interrupt. Their null checks let
	 * interrupt run more than once, since run also calls it on exit.
	 */
	private Socket socket;
	private BufferedReader in; 
	
	private static final EPSLogger log = EPSLogger.getEPSLogger(SentinelProgressSocket.class);
	/**
	 * When false, hostDisplay is never called, but setStatus still receives every status.
	 */
	private final boolean sendUpdateToPos;
	
	
	/**
	 * A NumberFormatException from an unparsable port, or an IOException from the connect, reaches
	 * the caller, and no thread is started.
	 */
	public SentinelProgressSocket(ISentinelProgressListener core, boolean argSendUpdateToPos) throws IOException {
		this.core = core;
		sendUpdateToPos = argSendUpdateToPos;
		
		//open the socket on the calling thread
		openSocket();
	}

	/**
	 * The reader and the socket are closed in separate try blocks, so a failure closing one still
	 * lets the other close. Closing the socket makes a read that is blocked on the run thread
	 * throw, and run's IOException handler then sets stopped. super.interrupt also cuts short the
	 * 500 ms sleep in the poll loop.
	 */
	@Override
	public void interrupt() {
		log.info(PROGRESS_LOG_TITLE + "interrupt called");
		stopped = true;
		try {
			if(in != null ) {
				in.close();
				in = null;
			}
		} catch (IOException e) {
			log.error(e);
		}
		
		try {
			if(socket != null) {
				socket.close();
				socket = null;	
				// currentThread is static, so the id logged is that of whichever thread called
				// interrupt.
				log.debug(PROGRESS_LOG_TITLE + "thread " + this.currentThread().getId() + " has closed its socket");				
			}
		} catch (IOException e) {
			log.error(e);
		}

		super.interrupt();
		log.info("progress Socket Closed");
	}

	
	@Override
	public void run() {
		// Cleared here rather than in the constructor, so the loop starts only once the thread is
		// running.
		stopped = false;
		log.info(PROGRESS_LOG_TITLE + "thread " + this.currentThread().getId() + " is running");
		
		// Each pass handles at most one line, plus any extra lines joined on for a split receipt.
		while(!stopped) {
			String inBuffer;
			try {
				log.info(PROGRESS_LOG_TITLE + "waiting " + core.getIpAddress() + " port " + core.getProgressIpPort());
				inBuffer = null;
				
				// Polls ready() every 500 ms instead of blocking, so a change to stopped is seen
				// within about half a second. An InterruptedException only ends the current sleep;
				// the loop then checks the flag again. ready() never sees the end of the stream, so
				// each pass first reads with a 1 ms limit and puts back what it read: at -1 the loop
				// ends and readLine below returns null.
				while(in !=null && !in.ready() && !stopped) {
					try {
						// A 1 ms timeout makes the probe read throw SocketTimeoutException almost
						// at once when nothing is waiting, instead of blocking the poll.
						socket.setSoTimeout(1);
						in.mark(1);
						// When a character is waiting, reset puts it back so readLine still sees
						// it, and ready() is true at the next check of the loop condition.
						if(in.read() < 0) break;
						in.reset();
					} catch (SocketTimeoutException ste) {
						log.trace(PROGRESS_LOG_TITLE + "nothing received");
					} finally {
						// A timeout of 0 means no limit, so readLine below and the receipt
						// continuation reads block until data arrives or the socket closes.
						socket.setSoTimeout(0);
					}
					try {
						TimeUnit.MILLISECONDS.sleep(500);
					} catch (InterruptedException ie) {
						log.trace(PROGRESS_LOG_TITLE + "thread interrupted");
					}
				}
				
				// If interrupt has already set in to null, inBuffer stays null and the else branch
				// at the end marks the thread stopped.
				if(in != null) {
					// When stopped is set and nothing is waiting, continue goes back to the outer
					// condition, which then ends the loop without reading.
					if(in.ready() || !stopped) {
						inBuffer = in.readLine();
					} else {
						continue;
					}
				}
				// An empty line is only logged. A null line means end of stream and stops the
				// loop.
				if(!(inBuffer == null || inBuffer.equals(""))) {
					log.info(PROGRESS_LOG_TITLE + "message received from " + core.getIpAddress() + " port " + core.getProgressIpPort() + ": " + inBuffer);
					// The trailing comma is removed and the split limit of -1 keeps empty inner
					// fields, so field positions stay fixed. For example, "a,b,46,Ready," becomes
					// four fields: status 46 and text "Ready". The first two fields are not used
					// here.
					if(inBuffer.endsWith(",")) {
						inBuffer = inBuffer.substring(0, inBuffer.length()-1);
					}

					String[] fields  = inBuffer.split(",", -1);
					
					// With fewer than three fields, status stays -1 and both text and parameters
					// stay null, but the line is still passed to the listener.
					int status = -1;
					String text = null;
					String parameters = null;
										
					// A non-numeric status field throws NumberFormatException. The general handler
					// at the bottom catches it, so the line is dropped and the loop goes on with
					// the next one.
					if(fields.length >= 3) status = Integer.parseInt(fields[2]);
					if(fields.length >= 4) text = statusToText(status, fields[3]);
					if(fields.length >= 5) {
						//the fifth field holds the parameters
						parameters = fields[4];
						//check both for an XML= in the data; and for an end of  XML tag on the end of the message
						//if these are not both present, the caller is returning via tcp port and needs to read the remainder
						//of the message from the tcp port.
						if((status == PrintingCustomerReceiptSocket || status == PrintingReceiptSocket) &&
								parameters.contains("XML=<") && !parameters.endsWith(">")) {
							log.warn("XML data for receipt incomplete");
							log.warn("checking progress socket for the remainder of the message");
							
							// Reads up to five more lines and appends each one directly to
							// parameters, with no separator. It stops early at a line ending with
							// '>' or at end of stream. For example, if the XML ends two lines
							// later, the counter stops at 2.
							int counter=0;
							do {
								inBuffer = in.readLine();
								if(inBuffer == null) break;
								parameters += inBuffer;
								counter++;
							} while(!inBuffer.endsWith(">") && counter < 5);
							
							if(counter >= 5) {
								log.warn("counter exceeded for waiting for receipt data");
							}
							
							// The joined parameters are passed to setStatus whether or not the
							// check passes; the result only decides which message is logged.
							if(!(parameters.contains("XML=<") && parameters.endsWith(">"))) {
								log.error("XML data for receipt incomplete");
							} else {
								log.debug("XML data for receipt found");
							}
							
						}
					}
					
					// The listener may replace or clear the text, and its result alone decides
					// whether anything is shown.
					text = core.getMappedStatusText(status, text);
            		
            		// All four conditions must hold before anything is shown. A null text, such as
            		// the ones statusToText gives when auto-translate is on, suppresses the
            		// display unless the listener supplied a text.
            		if(!core.isAdminMenuAction() && text != null  && status != DownloadingFile && sendUpdateToPos) {
            			core.hostDisplay(text);
            		}
            		
            		// Called for every non-empty line, including those whose display was
            		// suppressed above.
            		core.setStatus(status, parameters);
				
				} else {
					log.warn(PROGRESS_LOG_TITLE + "received " + (inBuffer == null ? "null" : "empty") + " string");
					if(inBuffer == null) stopped = true;
				}
			
			} catch (IOException e) {
				// An IOException, including the one caused by interrupt closing the socket, ends
				// the loop.
				log.error(PROGRESS_LOG_TITLE + "received IO error on thread", e);
							stopped = true;
			} catch (Exception e) {
				// Any other exception is logged and the loop continues with the next line.
				log.error(PROGRESS_LOG_TITLE + "Non-comms related error on thread", e);
			}
		}
		
		// Closes the reader and socket and sets this thread's interrupt flag. The null checks
		// inside make this call harmless when interrupt already ran.
		this.interrupt();
		log.info(PROGRESS_LOG_TITLE + "thread " + this.currentThread().getId() + " has stopped");
	}
	
	private void openSocket() throws IOException {
		// The Socket constructor connects at once. The reader decodes bytes with the platform
		// default charset, because no charset is given.
		socket = new Socket(core.getIpAddress(), Integer.parseInt(core.getProgressIpPort()));
    	in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    	
		log.debug(PROGRESS_LOG_TITLE + "thread has opened its socket");
	}
	
	/**
	 * converts the status code from the response string to the corresponding text
	 */
	private String statusToText(int status, String defaultText) {
		// The base text is the device's own text, spaced out when that option is on.
		// Auto-translate then overrides the listed codes, and any code not listed keeps the base
		// text. For example, status 3 with text "PresentCard" gives "Present Card" with spacing
		// alone, and "Insert Card" with auto-translate. A null result means nothing is to be
		// displayed. Codes 170 and 530 are handled only here and have no name in statusToLog.
		String result = core.isSpaceOutStatusMessages() ? SentinelProgressSocket.spaceOut(defaultText) : defaultText;
	
		if(core.isAutoTranslateStatusMessages()) {
			switch(status) {				
				case 0:
					result = "Please Wait";
					break;
				case 1:
					result = "Enter Gratuity";
					break;
			    case 2:
			        result = null; // Gratuity in the process of being entered 
			        break;
				case 3:
					result = "Insert Card";
					break;
				case 4:
			        result = "Swipe Card";
			        break;
			    case 5:
			        result = "Please Wait"; // Card has been read
			        break;
			    case 6:
			        result = "Please Wait"; // Card has been removed
			        break;
			    case 7:
			        result = "Do Not Remove Card"; // Card data is being sent to switch
			        break;
			    case 8:
			        result = "Use Alternative Payment Method"; // Use alternative payment method
			        break;
			    case 9:
			        result = "Insert Card"; // Contact transaction required
			        break;
			    case 10:
			        result = "Key Card Number"; // Card details to be keyed in by cashier
			        break;
			    case 11:
			        result = "Enter Cashback"; // Cashback being entered
			        break;
			    case 12:
			        result = "Enter PIN"; // Entering pin
			        break;
			    case 13:
			        result = null; // Risk Management complete
			        break;
			    case 14:
			        result = "Please Wait"; // Sending details to authorisation platform
			        break;
			    case 15:
			        result = "Please Wait"; // Waiting for authorisation result
			        break;
			    case 16:
			        result = "Please Wait"; // Authorisation result returned by authorisation platform
			        break;
			    case 17:
			        result = "Please Wait"; // Printing receipt
			        break;
			    case 18:
			        result = "Please Wait"; // Confirm signature on receipt is correct
			        break;
			    case 19:
			        result = null; // Transaction authorised, click continue to print receipt
			        break;
			    case 20:
			        result = null; // Enter authorisation code
			        break;
			    case 21:
			        result = "Please Wait"; // Sending details to authorisation platform
			        break;
			    case 22:
			        result = "Declined"; // Telling the authorisation platform you can't authorise the transaction
			        break;
			    case 23:
			        result = "Please Wait"; // Final authorisation result returned by authorisation platform
			        break;
			    case 24:
			        result = "Referral"; // Referral transaction
			        break;
			    case 25:
			        result = "Remove Card"; // Remove the payment card
			        break;
			    case 26:
			        result = "Unable To Authorise"; // Authorisation failed
			        break;
			    case 27:
			        result = "Not Accepted"; // Fallback to swipe disabled
			        break;
			    case 28:
			        result = "Loading";
			        break;
			    case 29:
			        result = "Loading";
			        break;
			    case 30:
			        result = null; // PED Identifier does not match Sentinel
			        break;
			    case 31:
			        result = "Please Wait"; // Card Data being retrieved from payment engine
			        break;
			    case 32:
                    result = "Please Wait";
                    break;
			    case 33:
			        result = "Loading";
			        break;
			    case 34:
			        result = "Please Wait";
			        break;
			    case 35:
			        result = "Gratuity? Enter/Cancel";
			        break;
			    case 36:
			        result = "Expires MM/YY";
			        break;
			    case 37:
			        result = "Valid From MM/YY";
			        break;
			    case 38:
			        result = "Issue Number";
			        break;
			    case 39:
			        result = "Enter House Number";
			        break;
			    case 40:
			        result = "Enter Post Code";
			        break;
			    case 41:
			        result = "Enter Card Security Code";
			        break;
			    case 42:
			        result = "Customer Present? Yes/No";
			        break;
			    case 43:
			        result = "Select Transaction Type: 1. E-Commerce, 2. Mail Order, 3. Telephone Order";
			        break;
			    case 44:
			        result = "Enter Charge Auth Code";
			        break;
			    case 45:
			        result = null; // PAT login required
			        break;
			    case 46:
			        result = "Ready";
			        break;
			    case 47:
			        result = "Not Accepted"; // Card type not accepted
			        break;
			    case 48:
			        result = "Not Accepted"; // Unable to read card
			        break;
			    case 49:
			        result = "Transaction Void";
			        break;
			    case 50:
			        result = "Not Accepted"; // Card has expired
			        break;
			    case 51:
			        result = "Gratuity Amount Invalid";
			        break;
			    case 52:
			        result = "Invalid Card";
			        break;
			    case 53:
			        result = "Please Wait";
			        break;
			    case 54:
			        result = "Please Wait";
			        break;
			    case 55:
			        result = null; // PED unavailable, retrying connection
			        break;
			    case 56:
			        result = "Select Payment Type";
			        break;
			    case 57:
			        result = null; // Retrying download to PED
			        break;
				case 58:
			        result = null;
			        break;
			    case 59:
			        result = null; // Requesting authorisation for DCC conversion
			        break;
			    case 60:
			        result = null; // Requesting customer DCC currency choice
			        break;
			     case 61:
			    	 result = null;
			    	 break;
			    case 62:
			        result = null; // The download has been deemed unsafe 
			        break;
			    case 63:
			        result = null; // Login received, but no terminal configuration
			        break;
			    case 64:
			        result = null; // Starting Barclays bonus retrieval
			        break;
			    case 65:
			        result = null; // Updating Barclays bonus retrieval
			        break;
			    case 66:
			        result = null; // Cancelling Barclays bonus retrieval
			        break;
			    case 67:
			        result = "Please confirm Gratuity amount"; // Confirm gratuity amount entered
			        break;
			    case 68:
			    	result = null;
			    	break;
			    case 69:
			    	result = null;
			    	break;
			    case 76:
			    	result = null;
			    	break;
			    
			    case 170:
			    case 530:
			    	result = null;
			    	break;
			    case 134:
			    	result = null;
			    	break;
			    case 135:
			    	result = null;
			    	break;
			    case 137:
			    	result = null;
			    	break;
			}
		}
		return result;
	}
	
}
