/*
 * Connects a point-of-sale EFT host to a payment application reached over TCP. Each request is
 * built as one comma-separated line in outBuffer, sent on a newly opened socket, and the reply
 * line is split into the shared fields array, which the load… methods read by position. A second
 * channel, the progress socket thread created through startListener and setProgressSocketThread,
 * delivers status updates to setStatus. setStatus answers operator prompts (cashback, signature,
 * auth code, voice referral, partial payment) by sending CONTTXN lines, and wakes callers blocked
 * in waitForState. init(EPSHost, String[], EPSProperties) must run before anything else, because
 * every other path reads the settings it loads. Flags such as status, aborted, pedHasCard and the
 * receipt stores are shared between the caller's thread, the progress thread and helper threads,
 * and are guarded in places by messageLock, abortLock, cancelCardWaitLock and the object monitor.
 */
package valrorel.eft.ocius_sentinel;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.Utils;
import valrorel.eft.common.encryption.Encryptor;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.AttributedText;
import valrorel.eft.interfaces.DeviceEvent;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSCheque;
import valrorel.eft.interfaces.EPSCore_1_4;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.interfaces.EPSTender;
import valrorel.eft.ocius_sentinel.giftcard.Flexecash;
import valrorel.eft.ocius_sentinel.giftcard.SVS;

/**
 * This class is an implementation of the <code>EPSCore_1_4</code> interface
 * 
 * @see valrorel.eft.interfaces.EPSCore_1_4
 * 
 */

public class OciusSentinelCore implements EPSCore_1_4, ISentinelProgressListener, ISentinelConstants {
	
	/**
	 * Property keys for the login credentials and account IDs. Each value key has a matching .iv
	 * key, whose value decryptCredentials passes to Encryptor.decrypt together with the value when
	 * encrypted.passwords is on.
	 */
	public final static String USER_ID = "user.id";
	public final static String USER_ID_IV = "user.id.iv";
	public final static String USER_PIN = "user.pin";
	public final static String USER_PIN_IV = "user.pin.iv";
	public final static String MANAGER_PIN = "manager.pin";
	public final static String MANAGER_PIN_IV = "manager.pin.iv";
	public final static String ACCOUNT_ID = "account.id";
	public final static String ACCOUNT_ID_IV = "account.id.iv";
	public final static String TRANSAX_ACCOUNT_ID = "transax.account.id";
	public final static String TRANSAX_ACCOUNT_ID_IV = "transax.account.id.iv";

	public static final String CORE_ID = "ocius";
	
	/**
	 * Name of the settings file loaded by Utils.setConfigProperties; it is also named in the
	 * warning init() logs when required settings are missing.
	 */
	public static final String OCIUS_PROPERTIES = "ocius.properties";
	
	private static final String DEFAULT_IP_ADDRESS = "127.0.0.1";

	/**
	 * A value of 0 means send() never arms the response timeout thread; only a positive number of
	 * seconds does.
	 */
	private static final int DEFAULT_INTEGRATION_PORT_TIMEOUT = 0;

	private static final String DEFAULT_IP_PORT = "25000";
	
	// constants
	private static final char ACK = 0x06;
	/**
	 * Element names that printXml and loadXmlFields read back from receipt XML through
	 * xmlReceiptReader to classify a receipt or fill card details.
	 */
	private static final String M_RECEIPT_TYPE = "ReceiptType";
	private static final String SVS_TXN_TYPE = "SVSTxnType";
	private static final String OUTCOME_1 = "Outcome1";
	/**
	 * Opening tag after which insertReceiptXmlElement places its extra elements, such as the CNP
	 * and DummyVoid markers that printXml later reads.
	 */
	private static final String _VOUCHER_DETAILS_ = "<VoucherDetails>";
	private static final String DUMMY_VOID = "DummyVoid";
	private static final String CNP = "CNP";
	private static final String AC = "AC";
	private static final String AID = "AID";
	private static final String CAPTURE_METHOD = "CaptureMethod";
	private static final int DO_NOT_REGISTER = 1;
	private static final String MESSAGE = "Message";
	/**
	 * Marker in the progress-socket parameters; getSocketReceipt takes everything after its first
	 * occurrence as the receipt XML.
	 */
	private static final String XML_ = "XML=";
	/**
	 * Key written into the result's miscellaneous data on success. A later dummy void request
	 * parses it back from the original transaction to find the stored receipts.
	 */
	private static final String RECEIPT_INDEX = "ReceiptIndex";
	private static final String VOICE = "Voice";
	private static final String PED_RETRY_WAIT = "PEDRetryWait";
	private static final String  OS_NAME = "os.name";
	private static final String  WINDOWS = "Windows";
	/**
	 * Prefix of the currency.<code> properties, filled by setCurrencyMappings and read by
	 * getMappedCurrencyText.
	 */
	private static final String CURRENCY_ = "currency.";

	// constants for logging
	public static final String LOG_TITLE = "OciusSentinelCore: ";
	private static final EPSLogger log = EPSLogger.getEPSLogger(OciusSentinelCore.class);
	
	/**
	 * With an empty path, receipt and report locations become File.separator followed by the file
	 * name.
	 */
	private static final String DEFAULT_PRINT_PATH = "";
	
	private static final String DEFAULT_PROGRESS_PORT = "25001";
	/**
	 * Fallback when manager.pin is not configured; the manager PIN is sent in the continuation
	 * that answers an UnexpectedLogin status.
	 */
	private static final String MANAGER_PIN_DEFAULT = "5555";
	private static final String DEFAULT_TEMPLATES = "ocius_sentinel_templates";
	/**
	 * Default keystore name handed to Encryptor when keystore.name is not set.
	 */
	private static final String KEY_STORE_NAME = "ocius.keystore";
	
	private SimpleDateFormat svsDateFormatter = new SimpleDateFormat("yyyy/MM/dd");
	private SimpleDateFormat svsTimeFormatter = new SimpleDateFormat("HHmmss");

	
	private EPSHost host;
	private String ipAddress;
	private String ipPort;
	private int integrationPortTimeout;
	private String userId;
	private String userPin;
	private String userIdIV;
	private String userPinIV;
	private String managerPin;
	private String managerPinIV;
	private boolean cashbackPromptAllowed;
	private boolean gratuityPromptAllowed;
	private boolean qReportEnabled;
	private boolean xReportEnabled;
	private boolean zReportEnabled;
	private boolean autoLogon;
	private int autoLogonPause;
	private String accountId;
	private String accountIdIV;
	private String svsAccountId;
	private String flexecashAccountId;
	/**
	 * True only when init() found non-null address, port, user ID and user PIN. isInitialized
	 * gates logon and logoff on it.
	 */
	private boolean initialized = false;
	/**
	 * Holds the last message built by setMessage. send writes it to the socket, autoLogonAndResend
	 * saves and restores it around a logon, and getResultCode checks its prefix to choose the
	 * reply field.
	 */
	private StringBuffer outBuffer = new StringBuffer();
	/**
	 * Reply fields from the last receive, split on commas with trailing empty fields kept. After
	 * any receive it is never null, because a failed read leaves the single value "-1".
	 */
	private String[] fields;
	/**
	 * The most recently opened connection. Every connection is also recorded in storedSockets, so
	 * closeSocket can close them all even after several openSocket calls.
	 */
	private Socket socket;
	private OutputStream out;
	private BufferedReader in;
	private String posId;
	private String operatorId;
	private EPSProperties ociusProperties = new EPSProperties();
	private String merchantReceiptPath;
	private String merchantReceiptFilename;
	private String customerReceiptPath;
	private String customerReceiptFilename;
	private String reportPath;
	private String reportFilename;
	private String progressIpPort;
	private String tearMerchantReceiptText;
	private String tearCustomerReceiptText;
	private boolean stripReceiptCarriageReturns;
	private int maxCashbackLength;
	private String duplicateReceiptTitle;
	private boolean suppressMerchantReceipt;
	private boolean offerReprint;
	private boolean deferCustomerReceipt;
	private boolean adminMenu;
	private int accountOnFileMode;
	private int cardReadMode;
	boolean removeCardAfterRead;
	boolean encryptedPasswords;
	private boolean autoOffline;
	private int offlineReconnectRetryLimit;
	/**
	 * Counts reconnect attempts answered for ServerConnectionFailed. authorise and logon reset it,
	 * so the limit applies per request.
	 */
	private int offlineReconnectRetryCount;
	/**
	 * Last status reported on the progress socket. It is written by setStatus, and also by receive
	 * when forcing LoginRequired. waitForState polls it, and abort, logon and the PED retry thread
	 * branch on it.
	 */
	private int status;
	/**
	 * Remembers which receipt print status came last, so a later ContinueRequired knows which file
	 * to print. printReceipt sets it back to Ready once it has printed.
	 */
	private int lastPrintStatus;
	private XMLReceiptReader xmlReceiptReader = new XMLReceiptReader();
	/**
	 * Result objects from an intermediate response that asked for a voice referral.
	 * doVoiceReferral only acts once these exist and the VoiceReferral status has been seen, in
	 * either order.
	 */
	private EPSResult referralResult;
	private ExtraResult referralExtra;
	private boolean seenVoiceReferralStatus;
	/**
	 * Every connection opened since the last closeSocket, so that call can close them all
	 * together.
	 */
	private Vector<StoredSocket> storedSockets = new Vector<StoredSocket>();
	/**
	 * Last merchant receipt XML received on the socket. The signature confirmation loop prints it
	 * again when the operator picks reprint and legacy printing is off.
	 */
	private String merchantReceiptSocketXml;
	/**
	 * Auth code of the current transaction: copied from the reply by loadFields, or entered by the
	 * operator during a voice referral. It is shown in the auth code confirmation prompt.
	 */
	private String authCode;
	private int continuationDelay;
	private int pauseBeforeAutoLogon;
	private boolean autoConfirmLicenceKey;
	private boolean debugMode;
	protected SentinelProgressSocket progressSocketThread;
	/**
	 * Set by abort and by the response timeout thread, and checked by the waitForState loop.
	 * authorise clears it at the start of each request, and waitForState clears it whenever a wait
	 * begins.
	 */
	private boolean aborted;
	private ProgressConnector progressConnector;
	private Thread progressConnectorThread;

	/**
	 * Index 0 holds the CARDWAIT settings for card-present requests; index 1 holds the .cnp
	 * variants used when the customer is not present.
	 */
	private String[] waitRecordHeader = new String[2];
	private String[] waitRecordBody = new String[2];
	private String[] waitRecordFooter = new String[2];
	private int[] waitRecordTimeout = new int[2];
	private String[] waitRecordCaptureMethods = new String[2];
	private String[] waitRecordFallbackMethods = new String[2];
	private boolean cardWaitMode;
	private String refFields;
	/**
	 * pedHasCard is true once a CARDWAIT returned card details. awaitingCard is true only while a
	 * CARDWAIT is outstanding. abort and authorise use these flags to decide whether a
	 * CANCELCARDWAIT is needed.
	 */
	private boolean pedHasCard;
	private boolean awaitingCard;
	/**
	 * Guards closeSocket against re-entry. While it is true, logError reports exceptions as
	 * warnings.
	 */
	private boolean closingSockets;
	private String confirmAuthCodePrompt;
	private String confirmAuthCodeYesOption;
	private String confirmAuthCodeNoOption;
	/**
	 * Option positions for the operator prompts. Positive values force an on-screen slot; negative
	 * values keep the default layout. getOptionInput explains both.
	 */
	private int confirmAuthCodeYesPosition;
	private int confirmAuthCodeNoPosition;
	private boolean autoConfirmAuthCode;
	private boolean autoConfirmSVS;
	private String voiceReferralPrompt;
	private String voiceReferralTelText;
	private String voiceReferralMidText;
	private String voiceReferralTidText;
	private String voiceReferralAmountText;
	private String voiceReferralTrailingText;
	private String voiceReferralYesOption;
	private String voiceReferralNoOption;
	private int voiceReferralYesPosition;
	private int voiceReferralNoPosition;
	private String voiceReferralAuthEntryPrompt;
	private boolean voiceReferralCompactDialogue;
	private String signatureVerificationPrompt;
	private String signatureVerificationYesOption;
	private String signatureVerificationNoOption;
	private String signatureVerificationReprintOption;
	private int signatureVerificationYesPosition;
	private int signatureVerificationNoPosition;
	private int signatureVerificationReprintPosition;
	private String cashbackPrompt;
	private boolean transactionDeclined;
	private String declinedCardRemovalPrefixText;
	private String svsPartialPaymentTitle;
	private String svsRequestedAmountText;
	private String svsAvailableAmountText;
	private String svsOutstandingAmountText;
	private String svsPartialPaymentYesOption;
	private String svsPartialPaymentNoOption;
	private int svsPartialPaymentYesPosition;
	private int svsPartialPaymentNoPosition;
	private boolean simpleCnpEnabled;
	private String transaxAccountId;
	private String transaxAccountIdIV;
	private String transaxTypesRequiringCard;
	private String transaxDeclinedOperatorMessage;
	private String merchantStoreId;
	private String terminalName;
	private String terminalCountryCode;
	private boolean deferVoidReceipts;
	private boolean suppressFinalDeclinedMessage;
	private boolean suppressCnpSignatureReceipt;
	private boolean autoTranslateStatusMessages;
	private boolean spaceOutStatusMessages;
	private int pedUnavailableRetryPause;
	private boolean transax;
	private boolean telesales;
	private String ivrMiscellaneousData;
	/**
	 * Held by cancelCardWait for its whole run. The CARDWAIT branch clears awaitingCard under this
	 * same lock, so the flag cannot drop while a cancel is in flight.
	 */
	private final Object cancelCardWaitLock = new Object();
	private boolean legacyPrinting;
	/**
	 * While true, abort refuses to act. authorise sets it for payment and gift card requests and
	 * clears it in its finally block under abortLock.
	 */
	private boolean transactionInProgress;
	private int cancelCardWaitDelay;
	/**
	 * Time the last CARDWAIT was sent; cancelCardWait waits until cancelCardWaitDelay has passed
	 * since then.
	 */
	private long lastCardWaitTime = 0L;
	/**
	 * The thread running an abort. A second abort arriving while it is set is ignored.
	 */
	private Thread abortThread;
	private int maxLoginReadyWait;
	private boolean awaitReadyAfterTransaction;
	private boolean storeMerchantReceipt;
	private boolean useOciusCardText;
	private boolean separateReceiptLines;
	private boolean autoLogoff;
	private boolean deployDefaultTemplates;
	private int maxAuthCodeLength;
	private String checkPedMessage;
	private int pauseAfterSocketOpen;
	/**
	 * Receipt lines held back for the result, either deferred customer receipts or stored merchant
	 * receipts; embedReceipt copies them into the result's text.
	 */
	private Vector<AttributedText> storedReceiptLines = new Vector<AttributedText>();
	/**
	 * Receipts kept per request for dummy voids. receiptIndex is the index of the newest slot, and
	 * the first slot after a reset gets index 1.
	 */
	private Vector<Receipt> storedReceipts = new Vector<Receipt>();
	private int receiptIndex;
	private boolean dummyVoidReceipts;
	private String fixedReceiptMerchantText;
	private String fixedReceiptCustomerText;
	private String fixedReceiptSignatureText;
	private String fixedReceiptVoidText;
	private String fixedReceiptDeclinedText;
	private String fixedDCCReportText;
	private boolean printDCCQuote;
	private boolean cancelDownloadOnFailure;
	private int downloadRetryLimit;
	private int downloadRetryCount;
	private String ociusSentinelExePath;
	private int ociusSentinelRestartPause;
	private boolean ociusSentinelSoftwareUpdated;
	private boolean transactionCancelled;
	private int giftCardType;
	private boolean reportCardEvents;
	/**
	 * Transaction number of the sale in progress. A new positive number clears the receipt
	 * storage.
	 */
	private long currentTransactionNumber;
	/**
	 * abortLock serialises abort against the CARDWAIT send and the clearing of
	 * transactionInProgress. messageLock serialises logon, the CARDWAIT exchange and the PED retry
	 * thread.
	 */
	private final Object abortLock = new Object();
	private final Object messageLock = new Object();
	private boolean doneVoiceReferral;
	/**
	 * Number of PED retry threads running. setStatus starts a new one only when this is zero.
	 */
	private int waitingForDevice;
	private boolean confirmParkRetailTransaction;
	private boolean svsVoidWorkaround;
	private String keyStoreName;
	private boolean softwareOnPed;
	private String workingFolderName = null;
	/**
	 * Set by isWindowsOS during init; chooses which continuation code accepts a partial payment.
	 */
	private boolean windowsOS;
	private boolean sendUpdateToPos;
	/**
	 * Result and extra data of the request authorise is handling. setStatus reads extra for AVS
	 * data, and the response timeout thread writes an error code into result.
	 */
	private EPSResult result;
	private ExtraResult extra;
	/**
	 * Timer thread armed after each send when integration.port.timeout is positive;
	 * stopResponseTimeOut interrupts it to disarm it.
	 */
	private Thread responseTimeOutThread;

	/**
	 * Aborts a pending wait on the terminal. A second abort while one is running is ignored, and
	 * nothing happens while authorise has a transaction in progress. Otherwise, under abortLock so
	 * it cannot interleave with the CARDWAIT send, it cancels a pending or completed card wait on
	 * the PED, or simply closes the sockets. It then marks the core aborted and wakes any thread
	 * blocked in waitForState.
	 */
	public void abort() {
		logInfo("received abort request");

		if (abortThread != null) {
			logInfo("ignoring abort request - an abort is already in progress on thread "
					+ abortThread.getId());

		} else if (transactionInProgress) {
			logInfo("cannot abort - transaction in progress");
			
		} else {
			synchronized (abortLock) {
				try {
					abortThread = Thread.currentThread();
					if (awaitingCard || pedHasCard) {
						logInfo("PED is "
								+ (awaitingCard ? "awaiting card" : "holding card details")
								+ " - cancel needed");

						// A scratch result receives the CANCELCARDWAIT reply, so the caller's
						// result is not touched.
						EPSResult cancelResult = new EPSResult(false);
						cancelResult.setCard(new EPSCard());
						cancelCardWait(cancelResult);
					} else {
						closeSocket();
					}

					// This flag is set only after the cancel because cancelCardWait calls
					// waitForState, which clears aborted when it starts. Setting it earlier would
					// be wiped out.
					aborted = true;
					interruptWait();
				} catch (Exception e) {
					logError("abort failed", e);
				} finally {
					abortThread = null;
				}
			}
		}
	}

	/**
	 * Dispatches one request by action code. Branches, in order: the reprint request; a plain card
	 * read; a CARDWAIT card read in card wait mode; a dummy void answered from stored receipts; a
	 * payment or refund (action 3 only in debug mode); a gift card request. After the branch, IVR,
	 * receipt, ReceiptIndex and Voice data are attached to the result. The outer finally always
	 * clears transactionInProgress.
	 */
	public EPSResult authorise(EPSRequest epsRequest) {
		try {
		logInfo("authorisation request");

		// Read before any state is reset. A GiftCard entry in the request's miscellaneous data
		// overrides the configured gift card type.
		int requestedGiftCardType = getGiftCardType(epsRequest);

		// Per-request flags are reset here because setStatus, running on the progress thread,
		// reads and sets them for the whole request. In card wait mode the status is left as last
		// reported, so a PED that is unavailable or awaiting login is still seen.
		aborted = false;
		responseTimeOutThread = null;

		if (!cardWaitMode) {
			status = Ready;
		}

		lastPrintStatus = Ready;
		referralResult = null;
		referralExtra = null;
		seenVoiceReferralStatus = false;
		doneVoiceReferral = false;
		transactionDeclined = false;
		transactionCancelled = false;
		transax = false;
		telesales = false;
		ivrMiscellaneousData = null;
		transactionInProgress = false;

		offlineReconnectRetryCount = 0;

		xmlReceiptReader.clear();
		storedReceiptLines.clear();
		
		// Receipt storage follows the transaction number. A positive number different from the
		// current one starts a fresh store; 0 or a repeated number keeps it, so several tenders of
		// one sale share the same stored receipts.
		if (epsRequest.getTransactionNumber() > 0L
				&& epsRequest.getTransactionNumber() != currentTransactionNumber) {
			currentTransactionNumber = epsRequest.getTransactionNumber();
			logInfo("Transaction number is now " + currentTransactionNumber);
			resetReceiptStorage();
		}

		// With dummy void receipts on, every request gets its own Receipt slot. The socket receipt
		// statuses that arrive during the request fill it.
		if (dummyVoidReceipts) {
			addReceiptStorageObject();
		}

		result = new EPSResult(false);
		extra = new ExtraResult();

		// A blank card is attached up front, so the load methods can call getCard() without
		// checking for null.
		result.setCard(new EPSCard());

		if (epsRequest.getAction() == 13) {

			logInfo("Request is for a ticket reprint");

			setMessage(new String[] { "REP", "101" });
			
			sendMessage();

			if (legacyPrinting) {
				checkAndPrint(customerReceiptPath + File.separator
						+ customerReceiptFilename);
			}

			// Success depends only on the parsed reply code being 0; the boolean from sendMessage
			// is not consulted.
			result.setSuccessful(getResultCode() == 0);

		} else if (epsRequest.getAction() == 9
				&& !cardWaitMode) {
			// A card.read.mode below 2 is sent as is. From 2 upwards the request decides: a
			// background request sends "0", otherwise "1". Example: mode 2 with a background
			// request sends "0".
			String removeCard = removeCardAfterRead ? "1" : "0";
			String cardType;

			if (cardReadMode < 2) {
				cardType = "" + cardReadMode;
			} else {
				cardType = epsRequest.isBackground() ? "0" : "1";
			}

			logInfo("Request is for a card read");

			hostDisplay("Waiting for terminal");

			setMessage(new String[] { "GDET", cardType, removeCard, "0" });

			result.setSuccessful(sendMessage());

			if (result.isSuccessful()) {
				// A usable reply has exactly four fields with code 0. When field 1 contains '=' it
				// is kept as track 2 and the PAN is the text before the '='; otherwise the whole
				// field is the PAN.
				if (getResultCode() == 0 && fields.length == 4) {
					int equalsPosn = fields[1].indexOf('=');

					if (equalsPosn > -1) {
						result.getCard().setTrack2(fields[1]);
						result.getCard().setPan(
								fields[1].substring(0, equalsPosn));

					} else {
						result.getCard().setPan(fields[1]);
					}

					if (fields[2] != null && !fields[2].isEmpty()) {
						result.getCard().setName(fields[2], useOciusCardText);
					}
				} else {
					result.setSuccessful(false);
				}
			}
		} else if (epsRequest.getAction() == 9
				&& cardWaitMode) {
			// messageLock keeps this CARDWAIT from overlapping a logon or a PED retry sent by
			// another thread.
			synchronized (messageLock) {
				// If the PED is unavailable or initialising, the request waits up to 5000 ms for
				// LoginRequired. If that status does not arrive, the CARDWAIT fails and the
				// receipt slot created for this request is removed.
				if ((status == PEDUnavailable || status == InitialisingPED)) {
					logInfo("status is "
							+ SentinelProgressSocket.statusToLog(status)
							+ ", waiting 5000ms for "
							+ SentinelProgressSocket.statusToLog(LoginRequired));

					waitForState(LoginRequired, 5000);

					if (status != LoginRequired) {
						logWarn("status is " + SentinelProgressSocket.statusToLog(status)
								+ ", failing CARDWAIT");

						if (dummyVoidReceipts) {
							removeReceiptStorageObject(receiptIndex);
						}

						result.setSuccessful(false);
						return result;
					}
				}

				if (status == LoginRequired && autoLogon) {
					logon(null, null, true, true);
				}

				// A card still held from an earlier CARDWAIT is cancelled first. The new wait goes
				// ahead even if that cancel was not acknowledged.
				if (pedHasCard) {
					EPSResult cancelResult = new EPSResult(false);
					cancelResult.setCard(new EPSCard());

					logWarn("the PED is already holding card details");

					cancelCardWait(cancelResult);

					if (!cancelResult.isSuccessful()) {
						logWarn("proceeding anyway...");
					}
				}

				result.setCustomerReference(getReference(epsRequest));

				// Customer-not-present requests use the .cnp set of wait record settings at index
				// 1.
				int index = epsRequest.isCustomerNotPresent() ? 1 : 0;

				if (index == 1) {
					logInfo("telesales request");
				}

				setMessage(new String[] { "CARDWAIT", waitRecordHeader[index],
						waitRecordBody[index], waitRecordFooter[index],
						"" + waitRecordTimeout[index],
						waitRecordCaptureMethods[index],
						waitRecordFallbackMethods[index], accountId });

				try {
					// Opening and sending under abortLock means an abort lands either before (and
					// aborted stops the send here) or after awaitingCard is set (and abort then
					// sends CANCELCARDWAIT).
					synchronized (abortLock) {
						if (aborted) {
							logWarn("CARDWAIT was aborted before it could be sent!");

							throw new OciusSentinelAuthFailedException();
						}

						openSocket();

						if (!send()) {
							throw new OciusSentinelAuthFailedException();
						}

						awaitingCard = true;

						lastCardWaitTime = new Date().getTime();
					}

					// The blocking receive happens outside abortLock, so abort can take the lock
					// and cancel while this thread is still waiting for the card.
					if (!receive()) {
						throw new OciusSentinelAuthFailedException();
					}

					loadCardWaitFields(result);

					result.setSuccessful(getResultCode() == 0);

					if (result.isSuccessful()) {
						// Tells the next payment or abort that the PED is holding card details.
						// The payment finally block and cancelCardWait clear it.
						pedHasCard = true;
					}
				} catch (Exception e) {
					logError("Failed to perform CARDWAIT card read", e);

					if (result.isSuccessful()) {
						result.setSuccessful(false);
					}
				} finally {
					// Cleared under cancelCardWaitLock so it cannot change while cancelCardWait
					// runs.
					synchronized (cancelCardWaitLock) {
						awaitingCard = false;
					}
				}
			}
		} else if (dummyVoidReceipts
				&& (epsRequest.getAction() == 1
						|| epsRequest.getAction() == 5
						|| epsRequest.getAction() == 2
						|| debugMode && epsRequest.getAction() == 3)
				&& epsRequest.getOriginalTransaction() != null) {
			// Nothing is sent to the terminal here. The ReceiptIndex saved in the original
			// transaction's miscellaneous data selects a stored Receipt, and its merchant and
			// customer copies, already tagged DummyVoid, are printed again. Example:
			// "ReceiptIndex=3;Voice=true" selects slot 3; only the first ReceiptIndex pair counts.
			logInfo("Processing dummy void request");

			String miscellaneousData = epsRequest.getOriginalTransaction()
					.getMiscellaneousData();

			String[] pairs = miscellaneousData.split(";");

			Receipt receipt = null;
			boolean receiptIndexFound = false;

			for (int i = 0; i < pairs.length; i++) {
				String[] pair = pairs[i].split("=");
				String name = pair[0];
				String value = pair[1];

				if (RECEIPT_INDEX.equals(name)) {
					int index = Integer.parseInt(value);
					receipt = getReceiptStorageObject(index);
					receiptIndexFound = true;
					break;
				}
			}

			if (!receiptIndexFound) {
				logWarn("ReceiptIndex not found in original transaction MiscellaneousData");
			}

			// The result succeeds only when the stored receipt was found.
			result.setSuccessful(receipt != null);

			if (result.isSuccessful() && receipt != null) {
				printFile(receipt.getMerchantData(), false);
				printFile(receipt.getCustomerData(), false);
			}

		} else if (epsRequest.getAction() == 1
				|| epsRequest.getAction() == 5
				|| epsRequest.getAction() == 2
				|| (debugMode && epsRequest.getAction() == 3)) {
			// Action 3 reaches this branch only in debug mode, and is rewritten to 2 so
			// setTransactionMessage builds it the same way.
			if (epsRequest.getAction() == 3) {
				epsRequest.setAction(2);
			}

			transactionInProgress = true;

			// In debug mode a cheque request, or an action qualifier of 2, gets dummy cheque
			// details filled in, which then routes it to the TRANSAX message below.
			if (debugMode
					&& (epsRequest.getCheque() != null || epsRequest
							.getActionQualifier() == 2)) {
				buildDebugTransaxCheque(epsRequest);
			}

			boolean proceed = true;

			// A customer-not-present request counts as telesales only when simple CNP is enabled.
			// That flag later suppresses signature receipts and marks socket receipts with CNP.
			telesales = epsRequest.isCustomerNotPresent() && simpleCnpEnabled;

			transax = (epsRequest.getCheque() != null);

			if (transax) {
				logInfo("Transax request");
			}

			result.setCustomerReference(getReference(epsRequest));

			// In card wait mode a zero-value payment sends no transaction. It only cancels the
			// card wait, and the result's success comes from that cancel.
			if (cardWaitMode
					&& epsRequest.getValue().signum() == 0) {
				logInfo("zero value payment");

				cancelCardWait(result);

				proceed = false;
			} else if (transax) {
				setTransaxMessage(epsRequest);
			} else {
				setTransactionMessage(epsRequest);
			}

			if (proceed) {
				try {
					openSocket();

					if (!send()) {
						throw new OciusSentinelAuthFailedException();
					}

					// Tender starts at zero so the total computed after the final response always
					// has a value, even when the reply carries no tender field.
					result.setTender(new BigDecimal("0"));

					result.setAcquirer("Ocius");

					logInfo("Intermediate response expected next");

					if (!receive()) {
						throw new OciusSentinelAuthFailedException();
					}

					logInfo("Intermediate response received");

					if (transax) {
						loadTransaxFields(result, extra, epsRequest.getValue());
					} else {
						loadFields(result, extra);
					}

					// The intermediate reply decides whether a second, final reply will follow.
					// Codes 0 and -176, and any other negative code, end the exchange here. Code 5
					// ends it only for transax requests. Code 2 starts a voice referral. Codes 5,
					// 6 and 7 leave the final reply still to be read.
					boolean gotFinalResponse = false;

					switch (extra.getResult()) {
					case -176:
						logInfo("Response indicates IVR required");
						setIVRMiscellaneousData(null);
						transactionDeclined = true;
						gotFinalResponse = true;
						break;

					case 0:
						logInfo("Completed - this is the final response");
						gotFinalResponse = true;
						break;

					case 2:
						logInfo("Response indicates voice referral needed");

						referralResult = result;
						referralExtra = extra;

						doVoiceReferral(referralResult, referralExtra);
						break;

					case 5:
						if (transax) {
							logInfo("Declined - this is the final response");
							gotFinalResponse = true;

						} else {
							logInfo("Declined - final response still expected");
						}

						transactionDeclined = true;
						break;

					case 6:
						logInfo("Response ok (so far)");
						break;

					case 7:
						logInfo("Declined - final response still expected");
						transactionDeclined = true;
						break;

					default:
						if (extra.getResult() < 0) {
							logInfo("Error code received - this is the final response");
							transactionDeclined = true;
							gotFinalResponse = true;

							if (extra.getResult() == TRANSACTION_CANCELLED) {
								transactionCancelled = true;
							}

							break;
						}

						logError("Unexpected response " + extra.getResult());
						break;
					}

					// A TerminateLoop field of "1" overrides the code and says no second reply
					// will come.
					if ("1".equals(extra.getTerminateLoop())) {
						logInfo("Terminate Loop=1 - there will be no further response");
						gotFinalResponse = true;
					}

					// When configured, the exchange waits for Ready before reading the final
					// reply. A wait ended by abort, cancellation or interrupt fails the
					// authorisation.
					if (awaitReadyAfterTransaction
							&& !waitForState(Ready)) {
						throw new OciusSentinelAuthFailedException();
					}

					// The final reply overwrites the intermediate values. For card payments,
					// loadXmlFields then takes the cryptogram, AID and, if still unset, the entry
					// mode from receipt XML read earlier in the request.
					if (!gotFinalResponse) {

						logInfo("Final response expected next");

						if (!receive()) {
							throw new OciusSentinelAuthFailedException();
						}

						logInfo("Final response received");

						if (transax) {
							loadTransaxFields(result, extra, epsRequest.getValue());
						} else {
							loadFields(result, extra);
							loadXmlFields(result);
						}
					}

					// The returned tender is the total of tender, cashback and gratuity. Example:
					// 10.00 + 5.00 + 1.50 gives 16.50.
					result.setTender(result.getTender()
							.add(result.getCashback())
							.add(result.getGratuity()));

					// Successful transax receipts are printed only after the exchange. The
					// declined operator message may then be taken from an element of the receipt
					// XML.
					if (transax && !transactionDeclined) {
						if (legacyPrinting) {
							printFile(merchantReceiptPath + File.separator
									+ merchantReceiptFilename, false);
							printFile(customerReceiptPath + File.separator
									+ customerReceiptFilename, false);
						}

						loadTransaxXmlFields(result);
					}

					// A PrintingCustomerReceipt status that never got a following ContinueRequired
					// leaves lastPrintStatus unchanged, so the customer receipt is printed here
					// instead.
					if (lastPrintStatus == PrintingCustomerReceipt) {
						log.info("Commidea bug: We saw no "
								+ SentinelProgressSocket.statusToLog(ContinueRequired)
								+ " status after a customer receipt was generated - processing receipt now");

						if (legacyPrinting) {
							printFile(customerReceiptPath + File.separator
									+ customerReceiptFilename, false);
						}
					}

					boolean authorised = false;

					// Only final codes 0 and 6 count as authorised. EFT_SYSTEM_NOT_CONFIGURED also
					// shows checkPedMessage to the operator when one is configured.
					switch (extra.getResult()) {
					case 0:
					case 6:
						result.setSuccessful(true);
						logInfo("Authorisation successful");
						authorised = true;
						break;

					case EFT_SYSTEM_NOT_CONFIGURED:
						if (checkPedMessage.length() > 0) {
							host.display(checkPedMessage, true);
						}

						break;
					}

					if (!authorised) {
						// The configured transax decline text is used as a literal message only
						// when it is longer than one character and contains no '<'. A value
						// starting with '<' names an XML element instead, and loadTransaxXmlFields
						// handles it.
						if (transax && transaxDeclinedOperatorMessage.length() > 1
								&& transaxDeclinedOperatorMessage.indexOf('<') < 0
								&& !suppressFinalDeclinedMessage) {
							result.setOperatorMessage(transaxDeclinedOperatorMessage);
						}

						throw new OciusSentinelAuthFailedException();
					}
				} catch (OciusSentinelAuthFailedException e) {
					logWarn("Authorisation failed");

					if (result.isSuccessful()) {
						result.setSuccessful(false);
					}
				} catch (Exception e) {
					logError("Authorisation failed due to an error", e);

					if (result.isSuccessful()) {
						result.setSuccessful(false);
					}
				} finally {
					// After any payment attempt the card is treated as used up and every
					// connection is closed, including any left from the CARDWAIT.
					pedHasCard = false;

					closeSocket();
				}
			}

		} else if (isGiftCard(epsRequest)) {
			switch (requestedGiftCardType) {
			case GIFT_CARD_TYPE_PARK_RETAIL:
				transactionInProgress = true;

				Flexecash flexecashGiftCard = getFlexecash(epsRequest, ociusProperties,
						getReference(epsRequest));

				// The gift card object turns the request into message fields, which setMessage
				// joins and sendMessage exchanges on a one-shot connection.
				flexecashGiftCard.buildRequest();

				setMessage(flexecashGiftCard.getMessageRequest());

				result.setSuccessful(sendMessage());

				if (result.isSuccessful()) {
					// The result code is read from field 0 whatever the message prefix.
					result.setSuccessful(getResultCode(0) == 0);
					loadParkGiftCardFields(result);
				}

				break;

			case GIFT_CARD_TYPE_SVS:
				transactionInProgress = true;

				SVS svsGiftCard = getSVS(epsRequest, ociusProperties,
						getReference(epsRequest));

				svsGiftCard.buildRequest();

				// In debug mode a cancellation or reversal is delayed by three times the
				// continuation delay before it is sent.
				if (debugMode
						&& (String.valueOf(SVS_CANCELLATION).equals(
								svsGiftCard.getTransactionType())
						|| String.valueOf(SVS_REVERSAL)
								.equals(svsGiftCard.getTransactionType()))) {
					pause(continuationDelay * 3, "before SVS reversal test");
				}

				setMessage(svsGiftCard.getMessageRequest());

				result.setSuccessful(sendMessage());

				if (result.isSuccessful()) {
					int resultCode = getResultCode();

					loadSVSCardFields(result, resultCode);
					// For this branch, result code 1 means success.
					result.setSuccessful(resultCode == 1);

					if (ivrMiscellaneousData == null
							&& (resultCode == -99 || resultCode == -181)) {
						// flag the result as needing IVR so it is not treated
						// as a completed payment
						setIVRMiscellaneousData(null);
					}

					// With the void workaround on, result code -184 still gets its customer
					// receipt printed, even though the result stays unsuccessful.
					boolean svsForcedPrint = !result.isSuccessful()
							&& svsVoidWorkaround && resultCode == -184;

					if (result.isSuccessful() || svsForcedPrint) {
						// With deferral on, printFile hands the receipt to printXml, which stores
						// the lines for the result. Otherwise printReceipt prints it and may offer
						// a reprint.
						if (deferCustomerReceipt) {
							if (legacyPrinting) {
								printFile(customerReceiptPath + File.separator
										+ customerReceiptFilename, false);
							}
						} else {
							if (legacyPrinting) {
								printReceipt(customerReceiptPath
										+ File.separator
										+ customerReceiptFilename,
										tearCustomerReceiptText);
							}
						}
					}

					waitForState(Ready);
				}

				pedHasCard = false;

				break;

			default:
				break;
			}
		} else {
			logInfo("Action " + epsRequest.getAction()
					+ " is not supported by this core: " + epsRequest);
		}

		// IVR data replaces any miscellaneous data set so far; the entries added below are
		// appended after it.
		if (ivrMiscellaneousData != null) {
			result.setMiscellaneousData(ivrMiscellaneousData);
		}

		embedReceipt(result);

		// The ReceiptIndex is recorded so a later void of this transaction can find the stored
		// receipts.
		if (dummyVoidReceipts && result.isSuccessful()) {
			addMiscellaneousData(result, RECEIPT_INDEX, "" + receiptIndex);
		}

		if (doneVoiceReferral) {
			addMiscellaneousData(result, VOICE, "true");
		}

		// Any cancellation flagged during the request (signature rejected, referral refused, auth
		// code rejected, or a cancelled result code) is reported with error code 6.
		if (transactionCancelled) {
			logInfo("The transaction was cancelled");

			result.setErrorCode(6);
		}

		logDebug("returning: " + result);

		return result;
		} finally {
			synchronized (abortLock) {
				transactionInProgress = false;
			}
		}
	}

	/**
	 * Public factory methods used by the gift card branch of authorise, so a subclass can supply
	 * other request objects.
	 */
	public Flexecash getFlexecash(EPSRequest epsRequest, EPSProperties properties,
			String merchantReference) {
		return new Flexecash(epsRequest, properties, merchantReference);
	}

	public SVS getSVS(EPSRequest epsRequest, EPSProperties properties,
			String merchantReference) {
		return new SVS(epsRequest, properties, merchantReference);
	}

	/**
	 * Lists the action codes that reach the gift card branch. It is only consulted after the
	 * earlier branches of authorise did not match.
	 */
	private boolean isGiftCard(EPSRequest epsRequest) {
		switch (epsRequest.getAction()) {
		case 15:
		case 16:
		case 17:
		case 22:
		case 23:
		case 24:
		case 25:
			return true;

		default:
			return false;
		}
	}

	/**
	 * Closes every connection opened since the last call, not just the current one. Output, input
	 * and socket are closed in separate try blocks so one IOException does not skip the rest. The
	 * finally block empties the list and clears the current references, so the next send has to
	 * open a new connection. It also disarms the response timeout.
	 */
	public void closeSocket() {
		if (closingSockets) {
			logInfo("sockets are being closed");
		} else {
			try {
				closingSockets = true;

				logInfo("disposing of " + storedSockets.size() + " sockets");
				
				stopResponseTimeOut();
				
				for (int i = 0; i < storedSockets.size(); i++) {
					StoredSocket storedSocket = storedSockets.get(i);

					try {
						if (storedSocket.outStream != null) {
							storedSocket.outStream.close();
							storedSocket.outStream = null;
						}
					} catch (IOException e) {
						logError(e);
					}

					try {
						if (storedSocket.inStream != null) {
							storedSocket.inStream.close();
							storedSocket.inStream = null;
						}
					} catch (IOException e) {
						logError(e);
					}

					try {
						if (storedSocket.storedSocket != null) {
							storedSocket.storedSocket.close();
							storedSocket.storedSocket = null;
						}
					} catch (IOException e) {
						logError(e);
					}
				}

				logDebug("closed the socket to the terminal");
			} finally {
				storedSockets.clear();
				out = null;
				in = null;
				socket = null;

				closingSockets = false;
			}
		}
	}
	
	/**
	 * Interrupting the timer thread makes it log and exit without aborting anything.
	 */
	private void stopResponseTimeOut() {
		log.info("do we need to stop a response timeout");
		if(responseTimeOutThread != null) {
			log.info("stopping response timeout");
			responseTimeOutThread.interrupt();
			responseTimeOutThread = null;
		}
		
	}

	/**
	 * Device access is not implemented; every request is reported as successful without doing
	 * anything.
	 */
	public DeviceResponse deviceAccess(DeviceRequest deviceRequest) {
		logInfo("received device access request - not supported!");
		return new DeviceResponse(true);
	}

	/**
	 * Arguments are passed as a single array element, so args reaches the process as one argument
	 * even if it contains spaces. Both output streams are drained by daemon StreamEater threads so
	 * the child process does not stall on a full pipe. Returns null when the launch fails.
	 */
	public Process exec(String processName, String args) {
		Process process = null;

		try {
			if (args != null) {
				process = Runtime.getRuntime().exec(
						new String[] { processName, args });
			} else {
				process = Runtime.getRuntime().exec(processName);
			}

			// drain the process output streams without logging them
			new StreamEater(process.getErrorStream()).start();
			new StreamEater(process.getInputStream()).start();

			logInfo("Launched " + processName);

			if (args != null) {
				logDebug("Args: " + args);
			}

		} catch (Exception e) {
			logError("Failed to launch: " + processName, e);
		}

		return process;
	}

	public boolean getCapCancellation() {
		return false;
	}

	public boolean getCapManualPAN() {
		return false;
	}

	public boolean getCapReversal() {
		return false;
	}

	/**
	 * Removes a leading "OL" before parsing: "OL123" gives 123 and "456" gives 456. Non-numeric
	 * text throws NumberFormatException; only loadParkGiftCardFields catches it.
	 */
	public int getEftSequenceNumber(String field) {
		if (field.startsWith("OL")) {
			return Integer.parseInt(field.substring(2));
		} else {
			return Integer.parseInt(field);
		}
	}

	public String getId() {
		return "Ocius Sentinel EFT Link core" + Version.BUILD_VERSION;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	/**
	 * Looks up status.<n> in the settings. A blank value becomes null. For RemoveCard after a
	 * decline, the configured prefix is added: "Declined - " + "Remove Card" gives "Declined -
	 * Remove Card".
	 */
	public String getMappedStatusText(int argStatus, String defaultText) {
		String rval = ociusProperties.getProperty("status." + argStatus,
				defaultText);

		if (rval != null && "".equals(rval.trim())) {
			rval = null;
		}
		
		if (argStatus == RemoveCard && transactionDeclined &&
				rval != null) {
			rval = declinedCardRemovalPrefixText + rval;
		}

		return rval;
	}

	/**
	 * Asks the host for an amount with two decimal places, limited to max.cashback.length
	 * characters. Returns null when the request fails or the value cannot be read, and the
	 * cashback prompt then answers that no cashback is required.
	 */
	public BigDecimal getMoneyInput(String prompt) {
		DeviceRequest request = new DeviceRequest(6);

		request.setText(prompt);
		request.setDecimalPlaces(2);
		request.setMaxLength(maxCashbackLength);

		DeviceResponse msgResult = host.deviceAccess(request);

		if (msgResult.isSuccessful()) {
			try {
				return msgResult.getOperatorInputDecimal();
			} catch (Exception e) {
				logError("Failed to extract cashback value from result", e);
				return null;
			}
		} else {
			logWarn("Cashback input request was unsuccessful");
			return null;
		}
	}

	/**
	 * Each option has a position. A positive position puts the option in that 1-based slot; a
	 * negative one only gives its answer number. Example: options {Yes, No} with positions {2, 1}
	 * give the list {No, Yes}; positions {1, 3} give {Yes, "", No}. With all positions negative
	 * and at most two options, a confirmation is used instead of a selection. The positions array
	 * passed in is changed to absolute values.
	 */
	public int getOptionInput(String prompt, String[] options, int[] positions) {
		boolean positioningRequired = false;
		int maxPosition = 0;
		String[] orderedOptions = options;

		for (int i = 0; i < positions.length; i++) {
			if (positions[i] > 0) {
				positioningRequired = true;
			}

			positions[i] = Math.abs(positions[i]);

			if (maxPosition < positions[i]) {
				maxPosition = positions[i];
			}
		}

		if (positioningRequired) {
			orderedOptions = new String[maxPosition];

			for (int currPos = 0; currPos < maxPosition; currPos++) {
				orderedOptions[currPos] = "";

				for (int i = 0; i < positions.length; i++) {
					if (positions[i] == currPos + 1) {
						orderedOptions[currPos] = options[i];
						break;
					}
				}
			}
		}

		if (!positioningRequired && options.length <= 2) {
			return host.getOperatorConfirmation(prompt, orderedOptions);
		} else {
			return host.getOperatorSelection(prompt, orderedOptions);
		}
	}

	public String getProgressIpPort() {
		return progressIpPort;
	}

	/**
	 * Returns the current status code
	 */

	public int getStatus() {
		return status;
	}

	public boolean hostDisplay(String message) {
		return hostDisplay(message, false);
	}

	/**
	 * Runs on the object monitor that waitForState also uses, while it waits on the host's display
	 * call.
	 */
	public synchronized boolean hostDisplay(String message,
			boolean waitForOk) {
		logDebug("displaying: " + message);

		boolean ok = host.display(message, waitForOk);

		logDebug("got " + (ok ? "success" : "failure")
				+ " response from display request");

		return ok;
	}

	/**
	 * Reads every setting from the properties, with a default for each. Order inside is free,
	 * except that softwareOnPed must be read before the legacy printing and auto logoff settings
	 * it overrides. initialized is true only when address, port, user ID and user PIN are all
	 * non-null.
	 */
	public void init() {
		ipAddress = ociusProperties
				.getProperty("ip.address", DEFAULT_IP_ADDRESS);
		logDebug("ip.address=" + ipAddress);

		ipPort = ociusProperties.getProperty("ip.port", DEFAULT_IP_PORT);
		logDebug("ip.port=" + ipPort);
		
		integrationPortTimeout = ociusProperties.getInteger("integration.port.timeout",
				DEFAULT_INTEGRATION_PORT_TIMEOUT);
		logDebug("ip.port=" + ipPort);

		userId = ociusProperties.getProperty(USER_ID);
		logDebug(USER_ID + "=" + userId);

		userPin = ociusProperties.getProperty(USER_PIN);
		logDebug(USER_PIN + (userPin == null ? " is not set" : " is set"));

		userIdIV = ociusProperties.getProperty(USER_ID_IV);
		logDebug(USER_ID_IV + "=" + userIdIV);

		userPinIV = ociusProperties.getProperty(USER_PIN_IV);
		logDebug(USER_PIN_IV + "=" + userPinIV);

		managerPin = ociusProperties.getProperty(MANAGER_PIN, MANAGER_PIN_DEFAULT);
		logDebug(MANAGER_PIN + (managerPin == null ? " is not set" : " is set"));

		managerPinIV = ociusProperties.getProperty(MANAGER_PIN_IV);
		logDebug(MANAGER_PIN_IV + "=" + managerPinIV);

		cashbackPromptAllowed = ociusProperties.getBoolean(
				"cashback.prompt.allowed", true);
		logDebug("cashback.prompt.allowed=" + cashbackPromptAllowed);

		gratuityPromptAllowed = ociusProperties.getBoolean(
				"gratuity.prompt.allowed", true);
		logDebug("gratuity.prompt.allowed=" + gratuityPromptAllowed);

		qReportEnabled = ociusProperties.getBoolean("q.report.enabled", false);
		logDebug("q.report.enabled=" + qReportEnabled);

		xReportEnabled = ociusProperties.getBoolean("x.report.enabled", false);
		logDebug("x.report.enabled=" + xReportEnabled);

		zReportEnabled = ociusProperties.getBoolean("z.report.enabled", false);
		logDebug("z.report.enabled=" + zReportEnabled);

		accountId = ociusProperties.getProperty(ACCOUNT_ID, "");
		logDebug(ACCOUNT_ID + "=" + accountId);

		accountIdIV = ociusProperties.getProperty(ACCOUNT_ID_IV, "");
		logDebug(ACCOUNT_ID_IV + "=" + accountIdIV);

		autoLogon = ociusProperties.getBoolean("auto.logon", true);
		logDebug("auto.logon=" + autoLogon);

		autoLogonPause = ociusProperties.getInteger("auto.logon.pause", 5000);
		logDebug("auto.logon.pause=" + autoLogonPause);

		merchantReceiptPath = ociusProperties.getProperty(
				"merchant.receipt.path", DEFAULT_PRINT_PATH);
		logDebug("merchant.receipt.path=" + merchantReceiptPath);

		merchantReceiptFilename = ociusProperties.getProperty(
				"merchant.receipt.filename", "Receipt1.txt");
		logDebug("merchant.receipt.filename=" + merchantReceiptFilename);

		customerReceiptPath = ociusProperties.getProperty(
				"customer.receipt.path", DEFAULT_PRINT_PATH);
		logDebug("customer.receipt.path=" + customerReceiptPath);

		customerReceiptFilename = ociusProperties.getProperty(
				"customer.receipt.filename", "Receipt2.txt");
		logDebug("customer.receipt.filename=" + customerReceiptFilename);

		reportPath = ociusProperties.getProperty("report.path",
				DEFAULT_PRINT_PATH);
		logDebug("report.path=" + reportPath);

		reportFilename = ociusProperties.getProperty("report.filename",
				"Report.txt");
		logDebug("report.filename=" + reportFilename);

		progressIpPort = ociusProperties.getProperty("progress.ip.port",
				DEFAULT_PROGRESS_PORT);
		logDebug("progress.ip.port=" + progressIpPort);

		tearMerchantReceiptText = ociusProperties
				.getProperty("tear.merchant.receipt.text",
						"Please Tear Merchant Receipt");
		logDebug("tear.merchant.receipt.text=" + tearMerchantReceiptText);

		tearCustomerReceiptText = ociusProperties
				.getProperty("tear.customer.receipt.text",
						"Please Tear Customer Receipt");
		logDebug("tear.customer.receipt.text=" + tearCustomerReceiptText);

		stripReceiptCarriageReturns = ociusProperties.getBoolean(
				"strip.receipt.carriage.returns", false);
		logDebug("strip.receipt.carriage.returns="
				+ stripReceiptCarriageReturns);

		maxCashbackLength = ociusProperties.getInteger("max.cashback.length", 5);
		logDebug("max.cashback.length=" + maxCashbackLength);

		duplicateReceiptTitle = ociusProperties.getProperty(
				"duplicate.receipt.title",
				"*** Duplicate Receipt ***\n");
		logDebug("duplicate.receipt.title=" + duplicateReceiptTitle);

		suppressMerchantReceipt = ociusProperties.getBoolean(
				"suppress.merchant.receipt", false);
		logDebug("suppress.merchant.receipt=" + suppressMerchantReceipt);

		offerReprint = ociusProperties.getBoolean("offer.reprint", true);
		logDebug("offer.reprint=" + offerReprint);

		deferCustomerReceipt = ociusProperties.getBoolean(
				"defer.customer.receipt", true);
		logDebug("defer.customer.receipt=" + deferCustomerReceipt);

		accountOnFileMode = ociusProperties.getInteger("account.on.file.mode", 1);
		logDebug("account.on.file.mode=" + accountOnFileMode);

		cardReadMode = ociusProperties.getInteger("card.read.mode", 2);
		logDebug("card.read.mode=" + cardReadMode);

		removeCardAfterRead = ociusProperties.getBoolean("remove.card.after.read",
				true);
		logDebug("remove.card.after.read=" + removeCardAfterRead);

		encryptedPasswords = ociusProperties.getBoolean("encrypted.passwords",
				true);
		logDebug("encrypted.passwords=" + encryptedPasswords);

		autoOffline = ociusProperties.getBoolean("auto.offline", false);
		logDebug("auto.offline=" + autoOffline);

		offlineReconnectRetryLimit = ociusProperties.getInteger(
				"offline.reconnect.retry.limit", 0);
		logDebug("offline.reconnect.retry.limit=" + offlineReconnectRetryLimit);

		continuationDelay = ociusProperties.getInteger("continuation.delay", 0);
		logDebug("continuation.delay=" + continuationDelay);

		pauseBeforeAutoLogon = ociusProperties.getInteger(
				"pause.before.auto.logon", 1000);
		logDebug("pause.before.auto.logon=" + pauseBeforeAutoLogon);

		autoConfirmLicenceKey = ociusProperties.getBoolean(
				"auto.confirm.licence.key", true);
		logDebug("auto.confirm.licence.key=" + autoConfirmLicenceKey);

		debugMode = ociusProperties.getBoolean("debug.mode", false);
		logDebug("debug.mode=" + debugMode);

		// Pass 0 reads the base keys and pass 1 the .cnp variants, for example wait.record.header
		// and wait.record.header.cnp.
		for (int i = 0; i < 2; i++) {
			waitRecordHeader[i] = ociusProperties.getProperty(
					"wait.record.header" + (i == 0 ? "" : ".cnp"), BLANK);
			logDebug("wait.record.header[" + i + "]=" + waitRecordHeader[i]);

			waitRecordBody[i] = ociusProperties.getProperty(
					"wait.record.body" + (i == 0 ? "" : ".cnp"), BLANK);
			logDebug("wait.record.body[" + i + "]=" + waitRecordBody[i]);

			waitRecordFooter[i] = ociusProperties.getProperty(
					"wait.record.footer" + (i == 0 ? "" : ".cnp"), BLANK);
			logDebug("wait.record.footer[" + i + "]=" + waitRecordFooter[i]);

			waitRecordTimeout[i] = ociusProperties.getInteger(
					"wait.record.timeout" + (i == 0 ? "" : ".cnp"), 0);
			logDebug("wait.record.timeout[" + i + "]=" + waitRecordTimeout[i]);

			waitRecordCaptureMethods[i] = ociusProperties.getProperty(
					"wait.record.capture.methods" + (i == 0 ? "" : ".cnp"), "");
			logDebug("wait.record.capture.methods[" + i + "]="
					+ waitRecordCaptureMethods[i]);

			waitRecordFallbackMethods[i] = ociusProperties.getProperty(
					"wait.record.fallback.methods" + (i == 0 ? "" : ".cnp"), "");
			logDebug("wait.record.fallback.methods[" + i + "]="
					+ waitRecordFallbackMethods[i]);
		}

		cardWaitMode = ociusProperties.getBoolean("card.wait.mode", false);
		logDebug("card.wait.mode=" + cardWaitMode);

		// A template whose words date, time, user, pos and transnum are replaced in getReference.
		refFields = ociusProperties.getProperty("reference",
				"date transnum user pos");
		logDebug("reference=" + refFields);

		confirmAuthCodePrompt = ociusProperties.getProperty(
				"confirm.auth.code.prompt", "Confirm Transaction?");
		logDebug("confirm.auth.code.prompt=" + confirmAuthCodePrompt);

		confirmAuthCodeYesOption = ociusProperties.getProperty(
				"confirm.auth.code.yes.option", "Yes - Confirm Txn");
		logDebug("confirm.auth.code.yes.option=" + confirmAuthCodeYesOption);

		confirmAuthCodeNoOption = ociusProperties.getProperty(
				"confirm.auth.code.no.option", "No - Decline Txn");
		logDebug("confirm.auth.code.no.option=" + confirmAuthCodeNoOption);

		// The negative defaults give answer numbers 1 and 2 without forcing screen slots; see
		// getOptionInput.
		confirmAuthCodeYesPosition = ociusProperties.getInteger(
				"confirm.auth.code.yes.position", -1);
		logDebug("confirm.auth.code.yes.position="
				+ confirmAuthCodeYesPosition);

		confirmAuthCodeNoPosition = ociusProperties.getInteger(
				"confirm.auth.code.no.position", -2);
		logDebug("confirm.auth.code.no.position=" + confirmAuthCodeNoPosition);

		autoConfirmAuthCode = ociusProperties.getBoolean(
				"auto.confirm.auth.code", false);
		logDebug("auto.confirm.auth.code=" + autoConfirmAuthCode);

		autoConfirmSVS = ociusProperties.getBoolean(
				"auto.confirm.svs.partialpayment", false);
		logDebug("auto.confirm.svs.partialpayment=" + autoConfirmSVS);

		voiceReferralPrompt = ociusProperties.getProperty(
				"voice.referral.prompt", "Call Auth Centre");
		logDebug("voice.referral.prompt=" + voiceReferralPrompt);

		voiceReferralTelText = ociusProperties.getProperty(
				"voice.referral.tel.text", "Tel: ");
		logDebug("voice.referral.tel.text=" + voiceReferralTelText);

		voiceReferralMidText = ociusProperties.getProperty(
				"voice.referral.mid.text", "MID: ");
		logDebug("voice.referral.mid.text=" + voiceReferralMidText);

		voiceReferralTidText = ociusProperties.getProperty(
				"voice.referral.tid.text", "TID: ");
		logDebug("voice.referral.tid.text=" + voiceReferralTidText);

		voiceReferralAmountText = ociusProperties.getProperty(
				"voice.referral.amount.text", "Amount: ");
		logDebug("voice.referral.amount.text=" + voiceReferralAmountText);

		voiceReferralTrailingText = ociusProperties.getProperty(
				"voice.referral.trailing.text", "");
		logDebug("voice.referral.trailing.text=" + voiceReferralTrailingText);

		voiceReferralYesOption = ociusProperties.getProperty(
				"voice.referral.yes.option", "Authorise");
		logDebug("voice.referral.yes.option=" + voiceReferralYesOption);

		voiceReferralNoOption = ociusProperties.getProperty(
				"voice.referral.no.option", "Abort");
		logDebug("voice.referral.no.option=" + voiceReferralNoOption);

		voiceReferralYesPosition = ociusProperties.getInteger(
				"voice.referral.yes.position", -1);
		logDebug("voice.referral.yes.position=" + voiceReferralYesPosition);

		voiceReferralNoPosition = ociusProperties.getInteger(
				"voice.referral.no.position", -2);
		logDebug("voice.referral.no.position=" + voiceReferralNoPosition);

		voiceReferralAuthEntryPrompt = ociusProperties.getProperty(
				"voice.referral.auth.entry.prompt",
				"Enter Auth Code (or blank to cancel)");
		logDebug("voice.referral.auth.entry.prompt="
				+ voiceReferralAuthEntryPrompt);

		voiceReferralCompactDialogue = ociusProperties.getBoolean(
				"voice.referral.compact.dialogue", false);
		logDebug("voice.referral.compact.dialogue="
				+ voiceReferralCompactDialogue);

		signatureVerificationPrompt = ociusProperties.getProperty(
				"signature.verification.prompt", "Valid Signature?");
		logDebug("signature.verification.prompt=" + signatureVerificationPrompt);

		signatureVerificationYesOption = ociusProperties.getProperty(
				"signature.verification.yes.option", "Yes - Confirm Txn");
		logDebug("signature.verification.yes.option="
				+ signatureVerificationYesOption);

		signatureVerificationNoOption = ociusProperties.getProperty(
				"signature.verification.no.option", "No - Decline Txn");
		logDebug("signature.verification.no.option="
				+ signatureVerificationNoOption);

		signatureVerificationReprintOption = ociusProperties.getProperty(
				"signature.verification.reprint.option", "");
		logDebug("signature.verification.reprint.option="
				+ signatureVerificationReprintOption);

		signatureVerificationYesPosition = ociusProperties.getInteger(
				"signature.verification.yes.position", -1);
		logDebug("signature.verification.yes.position="
				+ signatureVerificationYesPosition);

		signatureVerificationNoPosition = ociusProperties.getInteger(
				"signature.verification.no.position", -2);
		logDebug("signature.verification.no.position="
				+ signatureVerificationNoPosition);

		signatureVerificationReprintPosition = ociusProperties.getInteger(
				"signature.verification.reprint.position", -3);
		logDebug("signature.verification.reprint.position="
				+ signatureVerificationReprintPosition);

		cashbackPrompt = ociusProperties.getProperty("cashback.prompt",
				"Please enter cashback amount");
		logDebug("cashback.prompt=" + cashbackPrompt);

		declinedCardRemovalPrefixText = ociusProperties.getProperty("declined.card.removal.prefix.text", "Declined - ");
		logDebug("declined.card.removal.prefix.text=" + declinedCardRemovalPrefixText);

		svsPartialPaymentTitle = ociusProperties.getProperty(
				"svs.partial.payment.title", "PARTIAL PAYMENT ONLY");
		logDebug("svs.partial.payment.title=" + svsPartialPaymentTitle);

		svsRequestedAmountText = ociusProperties.getProperty(
				"svs.requested.amount.text", "Requested GBP");
		logDebug("svs.requested.amount.text=" + svsRequestedAmountText);

		svsAvailableAmountText = ociusProperties.getProperty(
				"svs.available.amount.text", "Available GBP");
		logDebug("svs.available.amount.text=" + svsAvailableAmountText);

		svsOutstandingAmountText = ociusProperties.getProperty(
				"svs.outstanding.amount.text", "Outstanding GBP");
		logDebug("svs.outstanding.amount.text=" + svsOutstandingAmountText);

		svsPartialPaymentYesOption = ociusProperties.getProperty(
				"svs.partial.payment.yes.option", "Continue");
		logDebug("svs.partial.payment.yes.option=" + svsPartialPaymentYesOption);

		svsPartialPaymentNoOption = ociusProperties.getProperty(
				"svs.partial.payment.no.option", "Cancel");
		logDebug("svs.partial.payment.no.option=" + svsPartialPaymentNoOption);

		svsPartialPaymentYesPosition = ociusProperties.getInteger(
				"svs.partial.payment.yes.position", -1);
		logDebug("svs.partial.payment.yes.position="
				+ svsPartialPaymentYesPosition);

		svsPartialPaymentNoPosition = ociusProperties.getInteger(
				"svs.partial.payment.no.position", -2);
		logDebug("svs.partial.payment.no.position="
				+ svsPartialPaymentNoPosition);

		simpleCnpEnabled = ociusProperties.getBoolean("simple.cnp.enabled",
				false);
		logDebug("simple.cnp.enabled=" + simpleCnpEnabled);

		transaxAccountId = ociusProperties.getProperty(TRANSAX_ACCOUNT_ID, "");
		logDebug(TRANSAX_ACCOUNT_ID + "=" + transaxAccountId);

		transaxAccountIdIV = ociusProperties.getProperty(TRANSAX_ACCOUNT_ID_IV, "");
		logDebug(TRANSAX_ACCOUNT_ID_IV + "=" + transaxAccountIdIV);

		// Upper-cased so getTransaxCardEntryRequired matches cheque types regardless of case.
		transaxTypesRequiringCard = ociusProperties.getProperty(
				"transax.types.requiring.card", "P").toUpperCase();
		logDebug("transax.types.requiring.card=" + transaxTypesRequiringCard);

		transaxDeclinedOperatorMessage = ociusProperties.getProperty(
				"transax.declined.operator.message", "");
		logDebug("transax.declined.operator.message="
				+ transaxDeclinedOperatorMessage);

		merchantStoreId = ociusProperties.getProperty("merchant.store.id", "");
		logDebug("merchant.store.id=" + merchantStoreId);

		terminalName = ociusProperties.getProperty("terminal.name", "");
		logDebug("terminal.name=" + terminalName);

		terminalCountryCode = ociusProperties.getProperty(
				"terminal.country.code", "");
		logDebug("terminal.country.code=" + terminalCountryCode);

		deferVoidReceipts = ociusProperties.getBoolean("defer.void.receipts",
				false);
		logDebug("defer.void.receipts=" + deferVoidReceipts);

		suppressFinalDeclinedMessage = ociusProperties.getBoolean(
				"suppress.final.declined.message", false);
		logDebug("suppress.final.declined.message="
				+ suppressFinalDeclinedMessage);

		suppressCnpSignatureReceipt = ociusProperties.getBoolean(
				"suppress.cnp.signature.receipt", true);
		logDebug("suppress.cnp.signature.receipt="
				+ suppressCnpSignatureReceipt);

		autoTranslateStatusMessages = ociusProperties.getBoolean(
				"auto.translate.status.messages", false);
		logDebug("auto.translate.status.messages="
				+ autoTranslateStatusMessages);

		spaceOutStatusMessages = ociusProperties.getBoolean(
				"space.out.status.messages", true);
		logDebug("space.out.status.messages=" + spaceOutStatusMessages);

		pedUnavailableRetryPause = ociusProperties.getInteger(
				"ped.unavailable.retry.pause", 0);
		logDebug("ped.unavailable.retry.pause=" + pedUnavailableRetryPause);

		cancelCardWaitDelay = ociusProperties.getInteger(
				"cancel.card.wait.delay", 1000);
		logDebug("cancel.card.wait.delay=" + cancelCardWaitDelay);

		maxLoginReadyWait = ociusProperties.getInteger("max.login.ready.wait", 0);
		logDebug("max.login.ready.wait=" + maxLoginReadyWait);

		awaitReadyAfterTransaction = ociusProperties.getBoolean(
				"await.ready.after.transaction", true);
		logDebug("await.ready.after.transaction=" + awaitReadyAfterTransaction);

		storeMerchantReceipt = ociusProperties.getBoolean(
				"store.merchant.receipt", false);
		logDebug("store.merchant.receipt=" + storeMerchantReceipt);

		useOciusCardText = ociusProperties.getBoolean("use.ocius.card.text",
				false);
		logDebug("use.ocius.card.text=" + useOciusCardText);

		separateReceiptLines = ociusProperties.getBoolean(
				"separate.receipt.lines", true);
		logDebug("separate.receipt.lines=" + separateReceiptLines);

		deployDefaultTemplates = ociusProperties.getBoolean(
				"deploy.default.templates", false);
		logDebug("deploy.default.templates=" + deployDefaultTemplates);

		maxAuthCodeLength = ociusProperties.getInteger("max.auth.code.length",
				9);
		logDebug("max.auth.code.length=" + maxAuthCodeLength);

		checkPedMessage = ociusProperties.getProperty("check.ped.message", "");
		logDebug("check.ped.message=" + checkPedMessage);

		pauseAfterSocketOpen = ociusProperties.getInteger(
				"pause.after.socket.open", 0);
		logDebug("pause.after.socket.open=" + pauseAfterSocketOpen);

		dummyVoidReceipts = ociusProperties
				.getBoolean("dummy.void.receipts", false);
		logDebug("dummy.void.receipts=" + dummyVoidReceipts);

		fixedReceiptMerchantText = ociusProperties.getProperty(
				"fixed.receipt.merchant.text", "MERCHANT COPY");
		logDebug("fixed.receipt.merchant.text=" + fixedReceiptMerchantText);

		fixedReceiptCustomerText = ociusProperties.getProperty(
				"fixed.receipt.customer.text", "CARDHOLDER COPY");
		logDebug("fixed.receipt.customer.text=" + fixedReceiptCustomerText);

		fixedReceiptSignatureText = ociusProperties.getProperty(
				"fixed.receipt.signature.text", "Please Sign Below");
		logDebug("fixed.receipt.signature.text=" + fixedReceiptSignatureText);

		fixedReceiptVoidText = ociusProperties.getProperty(
				"fixed.receipt.void.text",
				"VOID");
		logDebug("fixed.receipt.void.text=" + fixedReceiptVoidText);
		
		fixedReceiptDeclinedText = ociusProperties.getProperty(
				"fixed.receipt.declined.text",
				"DECLINED");
		logDebug("fixed.receipt.declined.text=" + fixedReceiptDeclinedText);

		fixedDCCReportText = ociusProperties.getProperty(
				"fixed.dcc.report.text",
				"CURRENCY CONVERSION QUOTE");
		logDebug("fixed.dcc.report.text=" + fixedDCCReportText);
		
		printDCCQuote = ociusProperties.getBoolean("print.dcc.quote", true);
		logDebug("print.dcc.quote=" + printDCCQuote);
		
		downloadRetryLimit = ociusProperties.getInteger("download.retry.limit", -1);
		logDebug("download.retry.limit=" + downloadRetryLimit);
		
		cancelDownloadOnFailure = ociusProperties.getBoolean("cancel.download.on.failure", true);
		logDebug("cancel.download.on.failure=" + cancelDownloadOnFailure);
		
		// Built with File.separator, so the default path starts at the root of the current drive
		// or file system.
		String defaultExePath = File.separator + "Program Files" + File.separator
        		+ "Verifone" + File.separator + "Ocius Sentinel" + File.separator + "OciusSentinel.exe";

		ociusSentinelExePath = ociusProperties.getProperty(
				"ocius.sentinel.exe.path", defaultExePath);
		logDebug("ocius.sentinel.exe.path=" + ociusSentinelExePath);

		ociusSentinelRestartPause = ociusProperties.getInteger(
				"ocius.sentinel.restart.pause", 3000);
		logDebug("ocius.sentinel.restart.pause="
				+ ociusSentinelRestartPause);
		
		giftCardType = ociusProperties.getInteger(
				"gift.card.type", GIFT_CARD_TYPE_PARK_RETAIL);
		logDebug("gift.card.type=" + giftCardType);
		
		reportCardEvents = ociusProperties.getBoolean("report.card.events", false);
		logDebug("report.card.events=" + reportCardEvents);
		
		confirmParkRetailTransaction = ociusProperties.getBoolean("confirm.park.retail.transaction", false);
		logDebug("confirm.park.retail.transaction="
				+ confirmParkRetailTransaction);
		
		svsVoidWorkaround = ociusProperties.getBoolean("svs.void.workaround", false);
		logDebug("svs.void.workaround="
				+ svsVoidWorkaround);
		
		this.keyStoreName = ociusProperties.getProperty("keystore.name",
				KEY_STORE_NAME);
		logDebug("keystore.name=" + keyStoreName);
		
		softwareOnPed = ociusProperties.getBoolean("ocius.payment.application.on.device", false);
		logDebug("keystore.name=" + keyStoreName);
		
		sendUpdateToPos = ociusProperties.getBoolean("send.ocius.update.to.pos", false);
		
		// Called for its side effect of setting windowsOS.
		isWindowsOS();
		
		initialized = ipAddress != null && ipPort != null && userId != null
				&& userPin != null;
		
		// With the payment application on the device, legacy printing is forced off and auto
		// logoff on, and their settings are ignored.
		if (softwareOnPed) {
			legacyPrinting = false;
			autoLogoff = true;
		} else {
			legacyPrinting = ociusProperties.getBoolean(
					"legacy.printing", true);
			logDebug("legacy.printing=" + legacyPrinting);
			autoLogoff = ociusProperties.getBoolean("auto.logoff", false);
			logDebug("auto.logoff=" + autoLogoff);
		}
		
		if (deployDefaultTemplates) {
			EFTLink.checkExists(DEFAULT_TEMPLATES + "/", workingFolderName, 0);
		}

		if (!initialized) {
			logWarn("Initialize failed - one or more required settings are missing in "
					+ OCIUS_PROPERTIES);
		}
	}

	public void init(EPSHost epsHost, String[] params,
			EPSProperties epsProperties) {
		// Order matters. Settings must be read before decryptCredentials() decrypts them, and
		// setCurrencyMappings() runs after the file is loaded so configured currency entries win. Any
		// exception leaves the core partly set up and is only logged.
		try {
			logInfo(getId());
			host = epsHost;
			ociusProperties = Utils.setConfigProperties(OCIUS_PROPERTIES,
					params, epsProperties);
			init();
			decryptCredentials();
			setCurrencyMappings();
			// The listener starts last, so progress updates are only handled once the settings and
			// credentials it uses are in place.
			startListener();
		} catch (Exception e) {
			logError("Core *NOT* initialised, " + e.getMessage(), e);
			System.out.println("Core *NOT* initialised, " + e.getMessage());
		}
	}
	
	/**Simple method to check if the OS is Windows**/
	public boolean isWindowsOS(){
		// True when os.name starts with "Windows".
		String osName = System.getProperty(OS_NAME);
		windowsOS = osName.startsWith(WINDOWS);
		logInfo("Operating system is " + osName);
		return windowsOS;
	}
	
	/**This starts the listener to the progress port**/
	public void startListener(){
		// The connector thread is a daemon, so it does not keep the JVM alive. A failure to start
		// is logged and leaves the core without a progress channel, in which case send refuses
		// every message.
		try {
			progressConnector = getProgressConnector();
			progressConnectorThread = getProgressConnectorThread(progressConnector);
			progressConnectorThread.setDaemon(true);
			logInfo("starting progress connector");
			progressConnectorThread.start();
		} catch (Exception e) {
			logError("FAILED to start progress connector!, " + e.getMessage(), e);
		}
	}
	
	/**A simple get the progress connector method**/
	public ProgressConnector getProgressConnector() {
		return new ProgressConnector(this, sendUpdateToPos);
	}
	
	/**A simple get the progress connector thread**/
	public Thread getProgressConnectorThread(ProgressConnector argProgressConnector){
		return new Thread(argProgressConnector);
	}

	
	/**Decrypts the configured credentials when encrypted passwords are enabled**/
	public void decryptCredentials() throws InvalidKeyException,
	IllegalBlockSizeException, BadPaddingException,
	NoSuchAlgorithmException, NoSuchPaddingException,
	InvalidAlgorithmParameterException {
	// When encrypted passwords are on but the key cannot be found, the setting is switched off and
	// the values are used as read. Otherwise each credential is decrypted with its own IV; the
	// account IDs are decrypted only when non-empty.
	Encryptor encryptor = new Encryptor(keyStoreName,
			ociusProperties);
	
	if (encryptedPasswords && !encryptor.keyExists()) {
		logWarn("***" + keyStoreName
				+ " does not exist - login will fail if the user ID"
				+ " and PIN are encrypted ***");
		
		logWarn("no keystore, changing to 'encrypted.passwords=false'");
		encryptedPasswords = false;
	}
	
	if (encryptedPasswords) {
	userId = new String(new Encryptor(keyStoreName,
			ociusProperties).decrypt(userId, userIdIV));

	userPin = new String(new Encryptor(keyStoreName,
			ociusProperties).decrypt(userPin, userPinIV));
	
	managerPin = new String(new Encryptor(keyStoreName,
			ociusProperties).decrypt(managerPin, managerPinIV));

	if (accountId != null && !accountId.isEmpty()) {
		accountId = new String(new Encryptor(keyStoreName,
				ociusProperties).decrypt(accountId, accountIdIV));
	}

	if (transaxAccountId != null && !transaxAccountId.isEmpty()) {
		transaxAccountId = new String(new Encryptor(keyStoreName,
				ociusProperties).decrypt(transaxAccountId, transaxAccountIdIV));
	}
	}
	
	// The gift card account IDs fall back to account.id. When that fallback equals the decrypted
	// ID, the decrypted value is written back into the properties, so later readers of
	// ociusProperties get it.
	svsAccountId = ociusProperties.getProperty("svs.account.id", accountId);

	if (encryptedPasswords && svsAccountId.equals(accountId)) {
		logDebug("svs.account.id=(account.id)");
		ociusProperties.setProperty("svs.account.id", accountId);
	} else {
		logDebug("svs.account.id= (see property file entry svs.account.id)");
	}

	flexecashAccountId = ociusProperties.getProperty("flexecash.account.id",
			accountId);

	if (encryptedPasswords && flexecashAccountId.equals(accountId)) {
		logDebug("flexecash.account.id=(account.id)");
		ociusProperties.setProperty("flexecash.account.id", accountId);
	} else {
		logDebug("flexecash.account.id=(see property file entry flexecash.account.id)");
	}
	}
	
	/**A simple interrupt wait method**/
	public synchronized void interruptWait() {
		// notifyAll wakes every thread in waitForState. Each one rechecks its loop condition:
		// status, cancellation, abort or time left.
		logInfo("waking any waiting thread");
		this.notifyAll();
	}

	public boolean isAutoTranslateStatusMessages() {
		return autoTranslateStatusMessages;
	}
	/**This method simply checks if the core has initialised everything**/
	public boolean isInitialized() {
		if (!initialized) {
			logWarn("not initialized!");
		}

		return initialized;
	}

	public boolean isSpaceOutStatusMessages() {
		return spaceOutStatusMessages;
	}

	public EPSResult logoff() {
		// Auto logon is switched off for the logoff exchange, so a login-required reply does not
		// make receive log straight back on. The finally block restores it. The POS and operator
		// IDs are cleared, so references built before the next logon use "?".
		boolean savedAutoLogon = autoLogon;

		try {
			logInfo("Sending logoff command");

			autoLogon = false;

			EPSResult epsResult = new EPSResult(false);

			posId = null;
			operatorId = null;

			// An uninitialised core sends nothing and reports failure.
			if (isInitialized()) {
				setMessage(new String[] { "O", qReportEnabled ? "1" : "0" });

				epsResult.setSuccessful(sendMessage());
			}

			if (epsResult.isSuccessful()) {
				epsResult.setSuccessful(getResultCode() == 0);
				logInfo("PED logoff complete");
			} else {
				logWarn("PED didn't logoff as expected");
			}

			return epsResult;
		} finally {
			autoLogon = savedAutoLogon;
		}
	}

	/**
	 * Two-ID logon without a store ID.
	 */
	public EPSResult logon(String argPosId, String argOperatorId) {
		return logon(argPosId, null, argOperatorId);
	}

	/***
	 * Logon can be started by the POS and by the progress thread, so the
	 * message lock keeps two logon requests from being sent at the same time.
	 **/

	public EPSResult logon(String varPosId, String varOperatorId,
			boolean closeSocket, boolean closeProgressSocket) {
		// The closeProgressSocket flag is handed to the progress connector. A logon is refused
		// while a PED retry pause is configured and the PED is unavailable or initialising. The L2
		// message carries the credentials, plus store, terminal name and country code when any of
		// them is set. With closeSocket false, the reply is read from the connection the caller
		// already opened, and nothing is closed.
		synchronized (messageLock) {
			progressConnector.setProgressSocketStopState(closeProgressSocket);
			logInfo("logon");

			EPSResult epsResult = new EPSResult(false);

			if (pedUnavailableRetryPause > 0
					&& (status == PEDUnavailable || status == InitialisingPED)) {
				logInfo("Rejecting logon because status is " + SentinelProgressSocket.statusToLog(status));
			} else if (isInitialized()) {
				if (varPosId != null) { posId = varPosId; }
				if (varOperatorId != null) { operatorId = varOperatorId; }

				logDebug("pos Id = " + posId); 
				logDebug("operator Id = " + operatorId);
			
				downloadRetryCount = 0;
				offlineReconnectRetryCount = 0;
				
				// The loop repeats while a RestartAfterSoftwareUpdate status arrives during the
				// exchange; setStatus sets the flag, and the next attempt first waits for
				// LoginRequired.
				do {
					ociusSentinelSoftwareUpdated = false;

					if (merchantStoreId.length() <= 0 && terminalName.length() <= 0
							&& terminalCountryCode.length() <= 0) {
						setMessage(new String[] { "L2", userId, userPin, "" });
					} else {
						setMessage(new String[] { "L2", userId, userPin, null, merchantStoreId,
								terminalName, terminalCountryCode });
					}

					if (closeSocket) {
						epsResult.setSuccessful(sendMessage());
					} else {
						if (send()) {
							epsResult.setSuccessful(receive());
						} else {
							epsResult.setSuccessful(false);
						}
					}

					if (ociusSentinelSoftwareUpdated) {
						waitForState(LoginRequired);
					}
				} while (ociusSentinelSoftwareUpdated);
			}

			if (epsResult.isSuccessful()) {
				int resultCode = getResultCode();

				// With auto logoff, an already-logged-in or service-not-allowed reply triggers a
				// logoff, then a new logon with closeProgressSocket false. The result of that
				// logon replaces this one.
				if (autoLogoff && (resultCode == USER_ALREADY_LOGGED_IN || resultCode == SERVICE_NOT_ALLOWED)) {

					logInfo("User already logged in - logging off");

					if (logoff().isSuccessful()) {
						logInfo("Retrying logon");
						epsResult = logon(varPosId, varOperatorId, closeSocket, false);
					} else {
						logError("Failed to auto-logoff");

						epsResult.setSuccessful(false);
					}
				} else {
					// A user already logged in counts as a successful logon.
					epsResult.setSuccessful(getResultCode() == 0 || getResultCode() == USER_ALREADY_LOGGED_IN);
				}
			}

			// Do not await ready when on progress thread, otherwise it gets stuck
			if (epsResult.isSuccessful()) {
				// With max.login.ready.wait at 0, the wait has no limit and success depends on
				// reaching Ready. With a positive value, for example 3000, the call waits up to
				// about 3 s but always succeeds.
				if (Thread.currentThread() != progressSocketThread) {
					// Only fail if we don't set a max wait
					epsResult.setSuccessful(waitForState(Ready, maxLoginReadyWait) || maxLoginReadyWait > 0);
				} else {
					logInfo("Login on progress thread - not waiting for Ready state");
				}
			}

			return epsResult;
		}
	}

	/**
	 * The store ID is not used. Dummy void storage is cleared at every logon.
	 */
	public EPSResult logon(String argPosID, String argStoreID,
			String argOperatorID) {

		if (dummyVoidReceipts) {
			resetReceiptStorage();
		}
		return logon(argPosID, argOperatorID, true, false);
	}
	/**How we display the maintenance menu depends on if software is on ped or not**/
	public void maintenance() {

		// With the payment application on the device, the menu adds PED logon and logoff entries.
		// Otherwise it offers a simulated restart after a software update.
		logInfo("received maintenance request");

		if (softwareOnPed) {
			String[] options = new String[] { "PED Log On", "PED Log Off",
					"Reprint Customer Receipt", "Test Read Card", "Cancel" };
			showNewMenu(options);
		} else {
			String[] options = new String[] { "Reprint Customer Receipt",
					"Test Read Card", "Simulate Software Update Restart", "Cancel" };
			showOldMenu(options);
		}
	}

	/**
	 * The end of a sale clears stored receipts, so dummy voids only work inside the sale that
	 * produced the receipts.
	 */
	public void posTransactionInProgress(boolean inProgress) {
		logDebug("Got sale " + (inProgress ? "start" : "end") + " notification");

		if (!inProgress && dummyVoidReceipts) {
			resetReceiptStorage();
		}
	}

	public void posTransactionInProgress(long l) {
		//do nothing
	}

	/**
	 * Message type 1 first submits offline transactions and only continues to the report if that
	 * succeeds. A report type that is disabled in the settings counts as success. With legacy
	 * printing, the report file is printed when the reply code is 0; otherwise the call waits for
	 * Ready.
	 */
	public EPSResult reconciliation(int messageType) {

		logInfo("recieved reconciliation(" + messageType + ") request");

		EPSResult epsResult = new EPSResult(false);
		boolean proceed = true;

		if (messageType == 1) {
			logInfo("Submitting offline transactions");

			// The single element already contains a comma, so the line sent has two fields.
			setMessage(new String[] { "OLS,NOMSG" });

			sendMessage();

			epsResult.setSuccessful(getResultCode() == 0);

			logInfo("Submission of offline transactions "
					+ (epsResult.isSuccessful() ? "succeeded" : "failed"));

			proceed = epsResult.isSuccessful();

			waitForState(Ready);

			pause(continuationDelay, "before proceeding after "
					+ SentinelProgressSocket.statusToLog(Ready) + " state");
		}

		if (proceed) {
			if ((messageType == 0 && !xReportEnabled)
					|| (messageType == 1 && !zReportEnabled)) {
				logInfo("Report type " + (messageType == 0 ? "X" : "Z")
						+ " is not enabled in the Ocius Sentinel core configuration");
				epsResult.setSuccessful(true);
			} else {

				setMessage(new String[] { "REP", messageType == 0 ? "2" : "1" });
				
				sendMessage();

				if (legacyPrinting) {
					checkAndPrint(reportPath + File.separator + reportFilename);
				} else {
					waitForState(Ready);
				}

				epsResult.setSuccessful(getResultCode() == 0);
			}
		}

		return epsResult;
	}

	/**
	 * Closes a stream that may be null, logging a failure instead of throwing it.
	 */
	public void safeClose(FileInputStream fis) {
		if (fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
				logError("failed to close input stream", e);
			}
		}
	}

	/**
	 * Builds the IVR marker: null gives "IVRRequired=true", and "A=1" gives
	 * "IVRRequired=true;A=1".
	 */
	public void setIVRMiscellaneousData(String parameters) {
		ivrMiscellaneousData = "IVRRequired"
				+ "=true"
				+ (parameters == null ? "" : ";" + parameters);
	}

	/**
	 * Handles a status update reported by Ocius Sentinel on the progress
	 * socket.
	 */
	
	public void setStatus(int status, String parameters) {
		// Called with each status reported on the progress socket. The status-specific handling
		// runs first, and only then is the new status recorded, so a waiter sees it after any
		// continuation has been sent. PEDUnavailable is recorded early because the retry thread
		// started in that case checks it.
		int response = 0;
		
		switch (status) {
		case CardInserted:
		case CardRemoved:
			if (reportCardEvents) {
				DeviceEvent deviceEvent = new DeviceEvent();
				deviceEvent.setEventType(SentinelProgressSocket.statusToLog(status));
				host.deviceEvent(deviceEvent);
			}
			
			break;
			
		case WaitingForCashback:
			log.info("prompting for cashback");
			
			// The response timeout is disarmed before any operator prompt, so it cannot fire while
			// the operator is answering.
			stopResponseTimeOut();
			
			BigDecimal cashback = getMoneyInput(cashbackPrompt);

			if (cashback != null) {
				// The absolute value is sent, so an entry of -5.00 goes out as CASHBACK=5.00.
				continueTransaction(CashbackRequired, "CASHBACK=" + cashback.abs().toString());
			} else {
				continueTransaction(CashbackNotRequired);
			}

			break;

		case PrintingReceipt:
			lastPrintStatus = PrintingReceipt;
			break;
			
		case SignatureConfirmationRequired:
			log.info("Signature Confirmation Required");
			
			stopResponseTimeOut();

			// The loop prints the merchant receipt and asks for a signature decision. A reprint
			// answer sets firstPass false and goes round again, so the receipt prints as a
			// duplicate. A telesales signature with suppression on is confirmed without asking.
			boolean firstPass = true;

			do {
				if (telesales && suppressCnpSignatureReceipt) {
					logInfo("Telesales transaction with suppressed signature receipt"
							+ " - auto-answering signature confirmation");

					continueTransaction(ConfirmSignature);

					break; // loop (reprint not useful here)
				}

				boolean printed;

				if (legacyPrinting) {
					printed = printReceipt(merchantReceiptPath
							+ File.separator + merchantReceiptFilename,
							tearMerchantReceiptText, firstPass);
				} else {
					// nothing is printed on the first pass
					if (firstPass) {
						printed = true;
					} else {
						// On a reprint without legacy printing, the merchant receipt XML kept from
						// the socket is printed again.
						printed = printReceipt(merchantReceiptSocketXml,
								tearMerchantReceiptText, firstPass);
					}
				}

				if (printed) {
					if (signatureVerificationReprintOption.length() == 0) {
						response = getOptionInput(
								signatureVerificationPrompt,
								new String[] { signatureVerificationYesOption,
										signatureVerificationNoOption },
								new int[] { signatureVerificationYesPosition,
										signatureVerificationNoPosition });
					} else {
						response = getOptionInput(
								signatureVerificationPrompt,
								new String[] {
										signatureVerificationYesOption,
										signatureVerificationNoOption,
										signatureVerificationReprintOption },
								new int[] { signatureVerificationYesPosition,
										signatureVerificationNoPosition,
										signatureVerificationReprintPosition });
					}
				} else { // assume a print failure meant no merchant receipt to
					// print (so don't loop around printing nothing
					// over and over...)
					response = Math.abs(signatureVerificationYesPosition);
				}

				// Answers are compared with the absolute configured positions. With the defaults
				// -1, -2 and -3, the answers 1, 2 and 3 mean confirm, reject and reprint. Any
				// other answer rejects the signature.
				if (response == Math.abs(signatureVerificationYesPosition)) {
					continueTransaction(ConfirmSignature);
					break;
					
				} else if (response == Math
						.abs(signatureVerificationNoPosition)) {
					continueTransaction(RejectSignature);
					transactionCancelled = true;
					break;
					
				} else if (response == Math
						.abs(signatureVerificationReprintPosition)) {
					firstPass = false;
					
				} else {
					logError("Unexpected signature verification response ("
							+ response + ") from POS - rejecting signature");

					continueTransaction(RejectSignature);
					transactionCancelled = true;
					break;
				}
			} while (true);
			
			break;

		case ContinueRequired:
		
			// The file printed depends on the last print status. printReceipt then sets that
			// status back to Ready, so a later ContinueRequired does not print the same file
			// again.
			switch (lastPrintStatus) {
			case PrintingReceipt:
				printReceipt(merchantReceiptPath + File.separator
						+ merchantReceiptFilename, tearMerchantReceiptText);
				break;
				
			case PrintingCustomerReceipt:
			case PrintingSVSReceipt:
			case PrintingParkRetailGiftReceipt:
				printReceipt(customerReceiptPath + File.separator
						+ customerReceiptFilename, tearCustomerReceiptText);
				break;
			}

			continueTransaction(ContinueTxn);
			break;
			
		case ConfirmAuthCode:
			log.info("status ConfirmAuthCode");
			
			stopResponseTimeOut();

			// A CSC result of "4", which buildAVSResponse shows as Not Matched, rejects the auth
			// code without asking the operator.
			if (extra != null
					&& extra.getAvsCSC() != null
					&& !extra.getAvsCSC().isEmpty()
					&& extra.getAvsCSC().equals("4")) {
				logDebug("CSC is invalid so rejecting transaction");
				continueTransaction(RejectAuthCode);
				transactionCancelled = true;
				break;
			}

			String avsDetails = buildAVSResponse();

			if (!autoConfirmAuthCode) {
				String msg = "";

				if (avsDetails != null) {
					msg = avsDetails + System.getProperty("line.separator");
				}

				// The prompt lists the AVS details first, then "AUTHORISED" with the code when one
				// is known, then the confirmation question. With auto-confirm, the yes answer is
				// used without a prompt.
				msg += "AUTHORISED"
						+ (authCode == null ? "" : ": " + authCode)
						+ System.getProperty("line.separator")
						+ System.getProperty("line.separator")
						+ confirmAuthCodePrompt;

				response = getOptionInput(
						msg,
						new String[] { confirmAuthCodeYesOption,
								confirmAuthCodeNoOption },
						new int[] { confirmAuthCodeYesPosition,
								confirmAuthCodeNoPosition });
			} else {
				response = Math.abs(confirmAuthCodeYesPosition);
			}

			if (response == Math.abs(confirmAuthCodeYesPosition)) {
				continueTransaction(ConfirmAuthCodeAction);
			} else {
				logDebug("associate rejecting transaction");
				continueTransaction(RejectAuthCode);

				transactionCancelled = true;
			}

			break;

		case VoiceReferral:
			
			log.info("status voicereferral");
			
			stopResponseTimeOut();
			
			seenVoiceReferralStatus = true;

			// The telephone number comes from a "VR TEL NO" or "VRT" pair; when several match, the
			// last one wins.
			String[][] params = getParameters(parameters);
			String telephoneNumber = null;

			for (int i = 0; i < params.length; i++) {
				if ("VR TEL NO".equalsIgnoreCase(params[i][0])
						|| "VRT".equalsIgnoreCase(params[i][0])) {
					telephoneNumber = params[i][1];
				}
			}

			// The number from this status is used only when the intermediate response did not
			// already carry one.
			if (referralExtra != null
					&& (referralExtra.getTelephoneNumber() == null
					|| referralExtra.getTelephoneNumber().isEmpty())) {
				referralExtra.setTelephoneNumber(telephoneNumber);
			}

			// For transax requests the prompt is built from empty scratch results instead of the
			// intermediate response.
			if (transax) {
				EPSResult tmpResult = new EPSResult(true);
				ExtraResult tmpExtra = new ExtraResult();
				doVoiceReferral(tmpResult, tmpExtra);

			} else {
				// If the intermediate response has not arrived yet, referralResult is null and the
				// referral is deferred. authorise's voice referral case then performs it, because
				// seenVoiceReferralStatus is now true.
				doVoiceReferral(referralResult, referralExtra);
			}

			break;
			
		case PrintingCustomerReceipt:
			lastPrintStatus = PrintingCustomerReceipt;
			break;
			
		// In card wait mode, a PED that is initialising has its open connections closed, which
		// ends a pending CARDWAIT receive.
		case InitialisingPED: 
			if (cardWaitMode && storedSockets.size() > 0) {

				logInfo("status is now " + SentinelProgressSocket.statusToLog(InitialisingPED)
						+ ", reset sockets");

				closeSocket();
			}
			
			break;
		
		case PEDUnavailable:
			this.status = status;

			if (pedUnavailableRetryPause > 0) {
				if (waitingForDevice > 0) {
					logInfo("PEDRetryWait thread is already running");
				} else {
					// A retry thread is started only when none is running; waitingForDevice counts
					// the running ones.
					Thread thread = createPedRetryThread();

					// daemon so the retry thread cannot keep the application alive
					thread.setName(thread.getId() + "-" + PED_RETRY_WAIT);
					thread.setDaemon(true);
					thread.start();

					logDebug("started thread " + thread.getName());
				}
			}
			
			break;

		case RestartAfterSoftwareUpdate:
			// The flag makes a logon in progress repeat once the restarted application asks for
			// login again.
			ociusSentinelSoftwareUpdated = true;

			continueTransaction(Restart);

			pause(ociusSentinelRestartPause,
					"before restarting Ocius Sentinel");

			exec(ociusSentinelExePath, null);
			
			break;
			
		case CardholderDCCCurrencyChoice: // DCC currency conversion quote
			// With legacy printing, the quote is printed from the report file.
			if (printDCCQuote) {
				log.info("Printing DCC currency conversion quote");
				
				if (legacyPrinting) {
					printFile(reportPath + File.separator + reportFilename, false);
				}
			}
			
			break;

		case UnexpectedLogin:
			continueTransaction(ReplaceAccount, "MGRPIN=" + managerPin);
			break;
			
		case DownloadStillBeingPrepared:
			// A negative limit retries without end. For example, a limit of 3 answers three
			// retries, and the fourth status cancels the download, or is left to the operator when
			// cancelling is off.
			if (downloadRetryLimit < 0 || downloadRetryCount < downloadRetryLimit) {
				downloadRetryCount++;

				logInfo("Download retry " + downloadRetryCount + " of " + 
						(downloadRetryLimit>0?"" + downloadRetryLimit:"unlimited"));

				continueTransaction(RetryDownloadAction);

			} else if (cancelDownloadOnFailure) {
				logInfo("Unable to download - cancelling");

				continueTransaction(CancelDownload);

			} else {
				logInfo("Unable to download - manual intervention required");
			}

			break;
			
		case ServerConnectionFailed:
			// Same pattern as the download retries. With the default limit of 0 there is no retry,
			// and the first failure goes offline only if auto offline is on.
			if (offlineReconnectRetryLimit < 0
					|| offlineReconnectRetryCount < offlineReconnectRetryLimit) {
				offlineReconnectRetryCount++;

				logInfo("Server connection retry " + offlineReconnectRetryCount + " of " + 
						(offlineReconnectRetryLimit>0?"" + offlineReconnectRetryLimit:"unlimited"));

				continueTransaction(ReconnectToServer);

			} else if (autoOffline) {
				logInfo("Unable to connect to server - going offline");

				continueTransaction(AbortReconnectToServer);
				
			} else {
				logInfo("Unable to connect to server - manual intervention required");
			}

			break;
			
		case LicenceDetailConfirmation:
			if (autoConfirmLicenceKey) {
				continueTransaction(AcceptLicenceKey);
			}
			
			break;
			
		case PrintingSVSReceipt:
			lastPrintStatus = PrintingSVSReceipt;
			logInfo("lastPrintStatus=" + SentinelProgressSocket.statusToLog(lastPrintStatus));
			break;					

		case ConfirmParkRetailGiftAuthorisation:
		case ConfirmAuthorisation:
			// Confirms by default. When confirmation is configured, the operator's first option
			// (1) confirms and any other answer reverses.
			response = 1;

			if (confirmParkRetailTransaction) {
				response = host.getOperatorSelection(
						"Confirm transaction?", new String[] {
								"Yes - Confirm Txn",
								"No - Decline Txn" });
			}

			if (response == 1) {
				continueTransaction(ConfirmParkRetailGiftTransaction);
			} else {
				continueTransaction(ReverseParkRetailGiftTransaction);
			}

			break;
			
		case PrintingParkRetailGiftReceipt:
			lastPrintStatus = PrintingParkRetailGiftReceipt;
			logInfo("lastPrintStatus=" + SentinelProgressSocket.statusToLog(lastPrintStatus));
			break;
			
		case IVRRequired:
			setIVRMiscellaneousData(parameters);
			break;
			
		case SVSPartialPayment:
		case PartialPayment:
			log.info("status PartialPayment");
			stopResponseTimeOut();
			
			// Labels are swapped for the configured texts and each pair becomes one line. Example:
			// "REQUESTED=20.00;AVAILABLE=12.50" gives "PARTIAL PAYMENT ONLY", then "Requested
			// GBP20.00", then "Available GBP12.50".
			params = getParameters(parameters);

			StringBuffer prompt = new StringBuffer(svsPartialPaymentTitle);

			for (int i = 0; i < params.length; i++) {
				if ("REQUESTED".equalsIgnoreCase(params[i][0])) {
					params[i][0] = svsRequestedAmountText;
				} else if ("AVAILABLE".equalsIgnoreCase(params[i][0])
						|| "AMOUNT".equalsIgnoreCase(params[i][0])) {
					params[i][0] = svsAvailableAmountText;
				} else if ("OUTSTANDING".equalsIgnoreCase(params[i][0])) {
					params[i][0] = svsOutstandingAmountText;
				}

				prompt.append('\n' + params[i][0] + params[i][1]);
			}

			if (!autoConfirmSVS) {
				response = getOptionInput(prompt.toString(), new String[] {
						svsPartialPaymentYesOption, svsPartialPaymentNoOption },
						new int[] { svsPartialPaymentYesPosition,
								svsPartialPaymentNoPosition });
			}

			if (autoConfirmSVS
					|| response == Math.abs(svsPartialPaymentYesPosition)) {
				// windowsOS is set by isWindowsOS() at init. It selects confirm code 65 over 2.
				continueTransaction(windowsOS ? AcceptPartPayment : ContinueTxn);
			} else {
				continueTransaction(CancelTransaction);
			}

			break;
		
		case PrintingReceiptSocket:{
			// The receipt XML is stored in the current dummy void slot (tagged DummyVoid) and
			// printed. The merchant copy is also kept for a signature reprint.
			String receiptData = getSocketReceipt(parameters);

			if (dummyVoidReceipts) {
				getReceiptStorageObject(receiptIndex).setMerchantData(
						receiptData);
			}

			merchantReceiptSocketXml = receiptData;
			printReceipt(receiptData, tearMerchantReceiptText);
			break;
		}	
		case PrintingCustomerReceiptSocket:{
			String receiptData = getSocketReceipt(parameters);

			if (dummyVoidReceipts) {
				getReceiptStorageObject(receiptIndex).setCustomerData(
						receiptData);
			}

			printReceipt(receiptData, tearCustomerReceiptText);
			break;
		}
		}
	
		this.status = status;
	
		// These are the statuses the waiting callers stop on; waking them here means a wait ends
		// at once instead of at its next one-second check.
		switch (status) {
		case Ready:
		case TransactionCancelled:
		case PrintingCustomerReceiptSocket:
			interruptWait();
			break;
		}
	}
	/**Find out all the AVResponses from the card**/
	private String buildAVSResponse() {
		// Returns null when no AVS field is present. Otherwise it builds one line per non-empty
		// field, for example house "2" and post code "4" give "House Number: Matched" and "Post
		// Code: Not Matched".
		String avsDetail = null;

		String houseNumber = extra.getAvsHouseNumber();
		String postCode = extra.getAvsPostCode();
		String csc = extra.getAvsCSC();

		if (houseNumber != null && !houseNumber.isEmpty()) {
			avsDetail = "House Number: " + buildAVSResponse(houseNumber) + System.getProperty("line.separator");
		}

		if (postCode != null && !postCode.isEmpty()) {
			avsDetail = (avsDetail == null ? "" : avsDetail) + "Post Code: " + buildAVSResponse(postCode)
					+ System.getProperty("line.separator");
		}

		if (csc != null && !csc.isEmpty()) {
			avsDetail = (avsDetail == null ? "" : avsDetail) + "CSC: " + buildAVSResponse(csc)
					+ System.getProperty("line.separator");
		}

		return avsDetail;
	}
	/**Workout what the AVResponse is**/
	private String buildAVSResponse(String msg) {
		// "1" is Not Checked, "2" Matched and "4" Not Matched; "0" and any other value are
		// Unknown.
		String msgText = null;

		switch (msg) {
		case "0":
			msgText = "Unknown";
			break;

		case "1":
			msgText = "Not Checked";
			break;

		case "2":
			msgText = "Matched";
			break;

		case "4":
			msgText = "Not Matched";
			break;

		default:
			msgText = "Unknown";
			break;
		}

		return msgText;
	}
	
	public void shutdown() {
		logInfo("received shutdown request");

		// The logoff must run before the progress connector is stopped, because send refuses to
		// write once there is no progress socket thread.
		logoff();

		if (progressConnector != null) {
			progressConnector.stop();
		}
		
		if (progressSocketThread != null) {
			progressSocketThread.interrupt();
		}
	}
	
	/** 
	 * A class level synchronized waitForState method
	 * @param varStatus
	 * The status to wait for
	 * @return
	 * true if the status was reached
	 */
	public synchronized boolean waitForState(int varStatus) {
		// Waits without a time limit.
		return waitForState(varStatus, 0);
	}
	
	/**
	 * An extension on waitForState
	 * @param varStatus
	 * The status to wait for
	 * @param maxWait
	 * The maximum amount of time to wait in milliseconds (0 waits without limit). This isn't a reliable cap on wait period,
	 * as other randomness may make it longer. It is more a check to ensure that the lock can't be held
	 * forever
	 * @return
	 * true if the wait finished without abort/maxWait/error, false if otherwise
	 */
	public synchronized boolean waitForState(int varStatus, int maxWait) {
		// The loop stops when the status matches, or on TransactionCancelled (unless waiting for
		// Ready or PrintingCustomerReceiptSocket, which follow a cancel), an abort, running out of
		// time, or an interrupt. wait releases the monitor, so setStatus's interruptWait can wake
		// it.
		logInfo("Waiting for Ocius Sentinel to return status "
				+ SentinelProgressSocket.statusToLog(varStatus));

		int oneSecond = 1000;
		boolean rval = false;
		boolean interrupted = false;

		// Clearing the flag means an abort raised before this wait started does not end it.
		aborted = false;

		int remainingTime = maxWait;
		try {
			while ((maxWait == 0 || remainingTime > 0)
					&& status != varStatus
					&& (status != TransactionCancelled || varStatus == Ready || varStatus == PrintingCustomerReceiptSocket)
					&& !aborted) {

				logDebug("waiting for " + SentinelProgressSocket.statusToLog(varStatus)
						+ " remaining time = " + remainingTime + "ms");

				// Each pass waits at most one second, so a missed notify costs at most a second.
				// With maxWait 2500 the passes are 1000, 1000 and 500 ms; with 0 every pass is 1000.
				int nextWait = maxWait == 0 || remainingTime > oneSecond ? oneSecond : remainingTime;
				this.wait(nextWait);
				remainingTime -= nextWait;
			}
		} catch (InterruptedException e) {
			interrupted = true;
		}

		// A matching status counts as success even if the wait also timed out or was aborted.
		if (status == varStatus) {
			logInfo("proceeding after wait for " + SentinelProgressSocket.statusToLog(varStatus) + " status");
			rval = true;

		} else if (status == TransactionCancelled) {
			logInfo("the transaction was cancelled while waiting for "
					+ SentinelProgressSocket.statusToLog(varStatus) + " status");

		} else if (aborted) {
			logInfo("aborted waiting for " + SentinelProgressSocket.statusToLog(varStatus) + " status");

		} else if (interrupted) {
			logDebug("interrupted waiting for " + SentinelProgressSocket.statusToLog(varStatus) + " status");

		} else if (remainingTime <= 0) {

			logWarn("timed out waiting for " + SentinelProgressSocket.statusToLog(varStatus) + " status");
		} else {

			logError("stopped waiting for " + SentinelProgressSocket.statusToLog(varStatus)
					+ " status for an unknown reason");
		}

		return rval;
	}
	
	/**A simple way to strip the ACK out of the buffer**/
	protected void stripACK(Buffer buffer) {

		// Removes every leading ACK, for example ACK ACK "0,1" becomes "0,1". receive only calls
		// this after getLine returned a non-empty line, so charAt(0) always exists.
		logDebug("checking for ACK in the message");

		if (buffer.getString().charAt(0) == ACK) {
			while (buffer.getString().length() >= 1
					&& buffer.getString().charAt(0) == ACK) {
				buffer.setString(buffer.getString().substring(1));
				logDebug("found and removed ACK from message");
			}
		}
	}

	/**
	 * Appends name=value to the result's miscellaneous data, ignoring null or empty values.
	 * Semicolons in the value become colons because ';' separates pairs: "A;B" becomes
	 * "ServerID=A:B", and "X=1" followed by Voice gives "X=1;Voice=true".
	 */
	private void addMiscellaneousData(EPSResult varResult, String name,
			String value) {
		if (value == null || "".equals(value)) {
			// do nothing
		} else {
			value = value.replace(';', ':'); // unfortunately ; is a reserved
			// character

			if (varResult.getMiscellaneousData() == null) {
				varResult.setMiscellaneousData(name + "=" + value);
			} else {
				varResult.setMiscellaneousData(varResult
						.getMiscellaneousData()
						+ ";" + name + "=" + value);
			}
		}
	}
	
	/**
	 * Adds a new receipt storage object and increments the index.
	 */

	private void addReceiptStorageObject() {
		// The index is incremented before use, so the first slot after a reset is 1.
		storedReceipts.add(new Receipt(++receiptIndex));
		logInfo("created a new receipt storage object with index " + receiptIndex);
	}

	/**
	 * Attempts to automatically log on and resend the most recent request.
	 * 
	 * @param waitForResponse
	 *            is true resend waits for and receives a response.
	 * @return true if resend succeeded.
	 */

	private boolean autoLogonAndResend(boolean waitForResponse) {
		// The pending message is saved because logon overwrites outBuffer with its own message. A
		// connection is opened first, since logon with closeSocket false uses the current one.
		// Another connection is opened for the resend. The caller's receive result is replaced by
		// the result of this resend.
		boolean rval = false;

		pause(pauseBeforeAutoLogon, "before automatic logon");

		logInfo("Sending automatic logon to terminal");

		String savedMessage = outBuffer.toString();

		openSocket();

		if (logon(null, null, false, true).isSuccessful()) {
			pause(autoLogonPause, "for terminal to finish initializing");

			outBuffer.setLength(0);
			outBuffer.append(savedMessage);

			logInfo("Resubmitting original message");

			openSocket();

			rval = send();

			logDebug("automatic logon and resend " + (rval ? "succeeded" : "failed"));

			if (rval && waitForResponse) {
				rval = receive();
			}
		}

		return rval;
	}
	/**
	 * Fills in missing cheque details of a transaction request with dummy
	 * values, adding a cheque if none is provided by the caller.
	 * 
	 * @param epsRequest
	 *            the original cheque transaction request.
	 */
	private void buildDebugTransaxCheque(EPSRequest epsRequest) {
		// The request is changed in place, so the dummy routing, account, number and type end up
		// in the TRANSAX message.
		if (epsRequest.getCheque() == null) {
			epsRequest.setCheque(new EPSCheque());
		}

		EPSCheque cheque = epsRequest.getCheque();

		if (cheque.getRouting() == null) {
			cheque.setRouting("000000");
		}

		if (cheque.getAccount() == null) {
			cheque.setAccount("99999999");
		}

		if (cheque.getNumber() == null) {
			cheque.setNumber("123456");
		}

		if (cheque.getType() == null) {
			cheque.setType("P");
		}
	}

	/**
	 * Keeps at least cancelCardWaitDelay between a CARDWAIT and its cancel: with 1000 ms
	 * configured and 300 ms elapsed, it sleeps 700 ms. Success needs the CARD_WAIT_CANCELLED reply
	 * code, then a Ready status. Every exception is logged, not thrown. The finally block clears
	 * pedHasCard and closes all connections, which also ends the CARDWAIT connection.
	 */
	private void cancelCardWait(EPSResult varResult) {
		synchronized (cancelCardWaitLock) {	
			try {
				long currentTime = new Date().getTime();
				long targetTime = lastCardWaitTime + cancelCardWaitDelay;
		
				if (currentTime < targetTime) {
					long delay = targetTime - currentTime;
					long elapsedTime = currentTime - lastCardWaitTime;
		
					logDebug(elapsedTime
									+ "ms since last CARDWAIT - waiting a further "
									+ delay + "ms before sending CANCELCARDWAIT");
					
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						logDebug("CANCELCARDWAIT delay was interrupted");
					}
					
					logDebug("proceeding after CANCELCARDWAIT delay");
				}
		
				openSocket();
		
				logInfo("cancelling card wait state on PED");
		
				setMessage(new String[] { "CANCELCARDWAIT" });
		
				if (!send()) {
					throw new OciusSentinelAuthFailedException();
				}
		
				if (!receive()) {
					logWarn("No acknowledgement that cancellation succeeded");
					throw new OciusSentinelAuthFailedException();
				}
		
				loadCardWaitFields(varResult);
		
				varResult.setSuccessful(getResultCode() == CARD_WAIT_CANCELLED);
		
				if (varResult.isSuccessful()) {
					waitForState(Ready);
		
					pause(continuationDelay, "before proceeding after " + 
							SentinelProgressSocket.statusToLog(Ready) + " state");
				}
			} catch (Exception e) {
				logError("Failed to send cancel", e);
			} finally {
				pedHasCard = false;
		
				closeSocket();
			}
		
			logInfo("cancel card wait "
					+ (varResult.isSuccessful() ? "succeeded" : "FAILED!"));
		}
	}
	/**
	 * Attempts to cancel the transaction by sending a CONTTXN=12 command to the
	 * terminal and receiving the subsequent response.
	 * 
	 * @return true if the transaction was cancelled successfully.
	 */
	private boolean cancelTransaction() {
		boolean rval = true;

		if (status != Ready) {
			logDebug("sending cancel command");

			continueTransaction(CancelTransaction);

			rval = waitForState(Ready);

			if (rval) {
				rval = receive();
			}
		} else {
			logDebug("no cancel needed - status is already " + SentinelProgressSocket.statusToLog(Ready));
		}

		return rval;
	}

	/**
	 * Parses the last reply into scratch objects. The file is printed only when the reply code is
	 * 0; otherwise the reply's operator message is shown and the call waits for OK.
	 */
	private void checkAndPrint(String fileName) {
		EPSResult rval = new EPSResult(false);
		ExtraResult tmpExtra = new ExtraResult();

		rval.setCard(new EPSCard());

		loadFields(rval, tmpExtra);

		if (tmpExtra.getResult() == 0) {
			printFile(fileName, false);
		} else {
			if (rval.getOperatorMessage() != null) {
				hostDisplay(rval.getOperatorMessage(), true);
			}
		}
	}

	private void continueTransaction(int action) {
		continueTransaction(action, "");
	}
	
	/**
	 * Sends a continue transaction command to the PED.
	 * 
	 * @param action
	 *            the continue transaction command code.
	 */

	private void continueTransaction(int action, String parameters) {
		// Pauses for the continuation delay, then writes on whatever connection is open; send
		// opens one if none is. A failed send throws the auth-failed exception, which propagates
		// to setStatus's caller when it arises there.
		pause(continuationDelay, "before sending continue command");
		setContinueTransactionMessage(action, parameters);

		if (!send()) {
			throw new OciusSentinelAuthFailedException();
		}
	}

	/**This converts a time stamp from Park in to a date**/
	private Date convertParkGiftCardTimestamp(String timeStamp) {
		// Parses text in the "dd MMM yyyy HH:mm:ss" pattern, with month names in the default
		// locale; text that does not parse gives the current time.
		try {
		DateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
		
		return formatter.parse(timeStamp);
		} catch (ParseException e) {
		logError("failed to convert " + timeStamp + " to Date object - using current time instead", e);
		return new Date();
		}
		}

	private Date convertTransactionTimestamp(String timeStamp) {
		// Expects 14 digits in the order year, month, day, hour, minute, second, read by fixed
		// positions and taken as local time. A shorter or non-numeric value gives the current
		// time.
		try {
			int year = Integer.parseInt(timeStamp.substring(0, 4));
			int month = Integer.parseInt(timeStamp.substring(4, 6));
			int day = Integer.parseInt(timeStamp.substring(6, 8));
			int hour = Integer.parseInt(timeStamp.substring(8, 10));
			int minute = Integer.parseInt(timeStamp.substring(10, 12));
			int seconds = Integer.parseInt(timeStamp.substring(12, 14));

			return new Date(year - 1900, month - 1, day, hour, minute, seconds);
		} catch (Exception e) {
			logError("failed to convert " + timeStamp
					+ " to Date object - using current time instead", e);
			return new Date();
		}
	}

	private Date convertTransaxTimestamp(String timeStamp) {
		try {
			// Parses "yyyy-MM-dd HH:mm:ss"; text that does not parse gives the current time.
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			return formatter.parse(timeStamp);
		} catch (ParseException e) {

			logError("failed to convert " + timeStamp
					+ " to Date object - using current time instead", e);
			return new Date();
		}
	}

	/**
	 * The thread holds messageLock for its whole life, so logon and CARDWAIT wait behind it. Each
	 * round sleeps in steps of at most one second while the PED stays unavailable: a 2500 ms pause
	 * runs as 1000, 1000 and 500. Then, if still unavailable, it sends RetryDevice and closes the
	 * connections. An interrupt cuts the current round short.
	 */
	private Thread createPedRetryThread() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				waitingForDevice++;

				synchronized (messageLock) {
					try {
						if (getStatus() == PEDUnavailable) {

							int oneSecond = 1000;

							do {
								logInfo("Waiting "
										+ pedUnavailableRetryPause
										+ " milliseconds before issuing request to retry PED");

								int remainingTime = pedUnavailableRetryPause;

								while (getStatus() == PEDUnavailable
										&& remainingTime > 0) {
									int nextWait = remainingTime > oneSecond? oneSecond : remainingTime;
									remainingTime -= nextWait;

									try {
										Thread.sleep(nextWait);
									} catch (InterruptedException e) {
										logInfo("interrupted");
										break;
									}
								}

								if (getStatus() == PEDUnavailable) {
									continueTransaction(RetryDevice);
									closeSocket();
								} else {

									logInfo("status is now "
											+ SentinelProgressSocket.statusToLog(getStatus())
											+ ", device retry no longer needed");
								}
							} while (getStatus() == PEDUnavailable);
						} else {

							logInfo("status is now " + SentinelProgressSocket.statusToLog(getStatus())
									+ ", thread exiting with no action");
						}
					} finally {
						// The count is kept from going below zero.
						waitingForDevice--;

						if (waitingForDevice < 0) {
							waitingForDevice = 0;
						}
					}
				}
			}
		});

		return thread;
	}
	
	/**
	 * Deals with any voice referral stuff
	 */

	private void doVoiceReferral(EPSResult varResult, ExtraResult varExtra) {
		// Runs only once both the VoiceReferral status and the referral data exist; whichever
		// caller arrives second performs it. Without compact dialogue, the operator first chooses
		// whether to authorise, and then the prompt switches to code entry. A cancelled entry or
		// an empty code sends a rejection and marks the transaction cancelled.
		if (!seenVoiceReferralStatus) {
			logDebug("Deferring voice referral until we see status 24");
		} else if (varResult == null) {

			logDebug("Deferring voice referral until we receive voice referral data");

		} else {

			doneVoiceReferral = true;

			StringBuffer prompt = new StringBuffer(voiceReferralPrompt + '\n'
					+ voiceReferralTelText + varExtra.getTelephoneNumber() + '\n'
					+ voiceReferralMidText + varResult.getMerchantID());

			if (!transax) {
				prompt.append('\n' + voiceReferralTidText
						+ varResult.getTerminalID());

				if (voiceReferralAmountText.length() > 0) {
					BigDecimal amount;
					String currency;

					// The amount is tender + cashback + gratuity in GBP, or the DCC value plus DCC
					// cashback and gratuity in the DCC currency. Example: 20.00 + 0 + 2.00 shows
					// 22.00.
					if (varResult.getDCCTender() == null) {
						amount = varResult.getTender()
								.add(varResult.getCashback())
								.add(varResult.getGratuity());
						currency = GBP;
					} else {
						amount = varResult.getDCCTender().getValue()
								.add(varExtra.getDccCashback())
								.add(varExtra.getDccGratuity());
						currency = varResult.getDCCTender().getCurrency();
					}

					prompt.append('\n' + voiceReferralAmountText
							+ getMappedCurrencyText(currency) + amount);
				}
			}

			if (voiceReferralTrailingText.length() > 0) {
				prompt.append('\n' + voiceReferralTrailingText);
			}

			boolean doInput;
			int response = Math.abs(voiceReferralYesPosition);

			if (!voiceReferralCompactDialogue) {
				response = getOptionInput(prompt.toString(), new String[] {
						voiceReferralYesOption, voiceReferralNoOption },
						new int[] { voiceReferralYesPosition,
								voiceReferralNoPosition });

				prompt.setLength(0);
				prompt.append(voiceReferralAuthEntryPrompt);
			}

			if (response == Math.abs(voiceReferralYesPosition)) {

				doInput = true;

				while (doInput) {

						DeviceRequest request = new DeviceRequest(5);

						request.setText(prompt.toString());
						request.setMaxLength(maxAuthCodeLength);

						DeviceResponse authResult = host.deviceAccess(request);
						boolean authCodeValid = true;

						if (authResult.isSuccessful()) {
							authCode = authResult.getOperatorInput();

							// Codes containing anything other than letters and digits are refused
							// and the operator is asked again; "ab12" is accepted and sent as
							// AUTHCODE=AB12.
							for (int i = 0; i < authCode.length(); i++) {
								if (!Character.isLetterOrDigit(authCode.charAt(i))) {
									host.display(
											"Please enter letters and numbers only.",
											true);
									authCodeValid = false;
									break;
								}
							}

							if (!authCodeValid) {
								continue;
							}

						} else {
							authCode = null;
						}

						doInput = false;
					
				}

				if (authCode == null || "".equals(authCode)) {
					// do nothing - fall through to send a cancellation...
				} else {
					authCode = authCode.toUpperCase();

					// this message is only sent if the user has not cancelled
					continueTransaction(VoiceReferralAuthorised,
							"AUTHCODE=" + authCode);

					return;
				}
			}

			continueTransaction(VoiceReferralRejected);
			transactionCancelled = true;
		}
	}
	
	/**Add the text to the result, i.e the text to print**/
	private void embedReceipt(EPSResult varResult) {
		// The result's text is left untouched when nothing was stored.
		if (storedReceiptLines.size() > 0) {
			AttributedText[] lines = new AttributedText[storedReceiptLines.size()];

			for (int i = 0; i < storedReceiptLines.size(); i++) {
				lines[i] = storedReceiptLines.get(i);
			}

			varResult.setText(lines);
		} else {
			logDebug("No receipt data to add to result");
		}
	}

	/**Get the string equilivent of an amount**/
	private String getAmount(BigDecimal posValue, boolean promptAllowedAtTerminal) {
		// A positive amount is sent as is. Zero or a negative amount becomes "" when the matching
		// prompt flag is set, and "0" otherwise: zero cashback with cashbackPromptAllowed true
		// gives "".
		String rval;

		if (posValue.signum() > 0) {
			rval = posValue.toString();
		} else {
			rval = promptAllowedAtTerminal ? "" : "0";
		}

		return rval;
	}
	
	/**Get the Pan of a card**/
	private String getCardPan(String track2) {
		// Cuts at the first '=' only when it is not the first character: "1234=99" gives "1234",
		// while "=99" is returned unchanged.
		String rval = track2;
		int i = track2.indexOf('=');

		if (i > 0) {
			rval = rval.substring(0, i);
		}

		return rval;
	}

	/**
	 * Creates a placeholder DCC tender with zero values and currency "???" on first use, so
	 * loadFields can fill it field by field.
	 */
	private EPSTender getDCCTender(EPSResult varResult) {
		if (varResult.getDCCTender() == null) {
			varResult.setDCCTender(new EPSTender(varResult.getCard().getName(),
					new BigDecimal(0), "???", new BigDecimal(0)));
		}

		return varResult.getDCCTender();
	}
	
	/**This returns gift card type (e.g PARK/SVS)**/
	private int getGiftCardType(EPSRequest epsRequest) {
		// A non-numeric GiftCard value is logged and the configured type is kept.
		final String GIFT_CARD = "GiftCard";
		int rval = giftCardType;
		String value = getMiscellaneousDataField(epsRequest, GIFT_CARD);

		if (value != null) {
			try {
				rval = Integer.parseInt(value);
				logInfo("Request is to process gift card type " + rval);
			} catch (NumberFormatException e) {
				logError("Failed to convert '" + value + "' to a number");
			}
		}

		return rval;
	}
	/**Retrieves a line from the buffer, sets the buffers string and returns if the message was received or not**/
	private boolean getLine(Buffer buffer) throws IOException {
		// readLine blocks until a line arrives. A null line means the other end closed and is
		// turned into "", so callers never see null. Both null and an empty line return false.
		buffer.setString(in.readLine());

		if (buffer.getString() == null) {
			logWarn("The remote socket disconnected!");
			buffer.setString("");
			return false;
		}

		if ("".equals(buffer.getString())) {
			logWarn("No message - nothing in string!");
			return false;
		}

		logInfo("message received from " + ipAddress + " port " + ipPort + ": "
				+ buffer.getString());

		return true;
	}
	
	/**Get text string to user for a currency**/
	private String getMappedCurrencyText(String code) {
		// Returns the text before the first comma of currency.<code>, for example "GBP,2" gives
		// "GBP"; a missing mapping gives "".
		String rval;

		try {
			rval = ociusProperties.getProperty(CURRENCY_ + code);

			if (rval == null) {
				rval = "";
			} else {
				rval = rval.split(",")[0];
			}
		} catch (Exception ex) {
			logError("Failed to get text for currency code " + code);
			rval = "";
		}

		return rval;
	}
	/**Get a named field from the request's miscellaneous data**/
	private String getMiscellaneousDataField(EPSRequest epsRequest,
			String fieldName) {
		// The first pair whose name matches wins. A pair without '=' is logged and skipped.
		// Splitting on every '=' means "A=b=c" yields "b".
		String rval = null;
		String miscellaneousData = epsRequest.getMiscellaneousData();

		if (miscellaneousData != null) {
			String[] pairs = miscellaneousData.split(";");

			for (int i = 0; i < pairs.length; i++) {
				try {
					String[] pair = pairs[i].split("=");

					String name = pair[0];
					String value = pair[1];

					if (fieldName.equals(name)) {
						rval = value;
						break;
					}
				} catch (Exception e) {

					logWarn("Retrieving " + fieldName + " from miscellaneous data had a problem at '"
									+ pairs[i] + "'");
				}
			}
		}

		return rval;
	}
	/**Splits the parameters on ';' into pairs split on the first '='**/
	private String[][] getParameters(String parameters) {
		// Returns null for null or empty text. Each ';' piece is split at its first '=' only, so
		// "K=a=b" gives {"K", "a=b"}, and a piece without '=' gives a one-element array.
		String[][] rval = null;

		if (parameters == null || parameters.isEmpty()) {

			logDebug("no parameters found.");

		} else {

			logDebug("parsing parameters: " + parameters);

			String[] pairs = parameters.split(";");

			rval = new String[pairs.length][];

			for (int i = 0; i < pairs.length; i++) {
				rval[i] = pairs[i].split("=", 2);
			}
		}

		return rval;
	}
	
	/**
	 * Returns the receipt represented by the supplied index.
	 * 
	 * @param index
	 *            the index of the receipt to return.
	 * @return the receipt represented by the supplied index.
	 */
	private Receipt getReceiptStorageObject(int index) {

		// Linear search by index; null when no slot matches.
		logDebug("retrieving receipt storage object with index " + index);

		for (int i = 0; i < storedReceipts.size(); i++) {
			Receipt receipt = storedReceipts.get(i);

			if (receipt.getIndex() == index) {
				return receipt;
			}
		}

		logWarn("receipt storage object with index " + index + " not found");

		return null;
	}
	
	/**Used to workout what reference we should bring back**/
	private String getReference(EPSRequest epsRequest) {
		// Fills the reference template. Missing operator or POS IDs are set to "?" on the field
		// itself and stay so until the next logon. Commas become spaces because commas separate
		// message fields. Example: "date transnum user pos" with transaction 42, operator 7 and
		// POS 3 gives the yyMMdd date followed by " 42 7 3". Any failure returns "Unknown Ref".
		String reference = "Unknown Ref";

		try {
			String date = getTradingDate(epsRequest.getTimestamp());
			String time = getTradingTime(epsRequest.getTimestamp());
			
			if (operatorId == null) {
				operatorId = "?";
				logWarn("Creating reference but operator ID is unknown");
			}
			
			if (posId == null) {
				posId = "?";
				logWarn("Creating reference but POS ID is unknown");
			}

			reference = refFields.replaceAll("date", date);
			reference = reference.replaceAll("time", time);
			reference = reference.replaceAll("user", operatorId);
			reference = reference.replaceAll("pos", posId);
			reference = reference.replaceAll("transnum", ""
					+ epsRequest.getTransactionNumber());
			reference = reference.replaceAll(",", " ");
		} catch (Exception e) {
			logError("Failed to generate reference - will return '" + reference + "'", e);
		}

		return reference;
	}
	
	/**This returns the result code from the message**/
	private int getResultCode() {
		// When the last message built starts with "PRG", the code is taken from field 1; otherwise
		// from field 0.
		if (outBuffer.indexOf("PRG") == 0) {
			return getResultCode(1);
		}

		return getResultCode(0);
	}
	
	/** Returns the result code held in the given response field**/
	private int getResultCode(int index) {
		// A code that cannot be parsed is logged and treated as -1.
		try {
			return Integer.parseInt(fields[index].trim());
		} catch (NumberFormatException e) {
			logError("Error extracting result code from response", e);
			return -1;
		}
	}
	
	/**This returns the Xml from the socket message**/
	private String getSocketReceipt(String parameters) {
		// For telesales receipts a CNP element is inserted, which printXml uses when deciding
		// whether to suppress a signature receipt. Failures are logged and return null.
		String xml = null;

		try {
			int posn = parameters.indexOf(XML_);

			xml = parameters.substring(posn + XML_.length());

			if (telesales) {
				xml = insertReceiptXmlElement(xml, CNP, "true");
			}
		} catch (Exception e) {
			logError("Failed to extract receipt data from message parameters", e);
		}

		return xml;
	}

	/**
	 * Returns the card token, or "" when there is none; setTransactionMessage switches to token
	 * handling when it is non-empty.
	 */
	private String getTokenToSend(EPSRequest epsRequest) {
		if (epsRequest.getCard() != null
				&& epsRequest.getCard().getToken() != null) {
			return epsRequest.getCard().getToken();
		}

		return "";
	}

	/**
	 * Builds yyMMdd with a two-digit year taken as year minus 2000.
	 */
	private String getTradingDate(Date date) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);

		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH) + 1;
		int year = calendar.get(Calendar.YEAR) - 2000;

		return pad2Digits(year) + pad2Digits(month) + pad2Digits(day);
	}

	/**
	 * Builds HHmmss on the 24-hour clock.
	 */
	private String getTradingTime(Date date) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);

		int second = calendar.get(Calendar.SECOND);
		int minute = calendar.get(Calendar.MINUTE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);

		return pad2Digits(hour) + pad2Digits(minute) + pad2Digits(second);
	}

	/**
	 * The cheque type, upper-cased, is looked for in the configured list, so with the default "P"
	 * a type "p" needs a card.
	 */
	private boolean getTransaxCardEntryRequired(String chequeType) {
		return transaxTypesRequiringCard.indexOf(chequeType.toUpperCase()) >= 0;
	}
	
	/**
	 * Category 3 cards get a control character followed by "VGIS,", appended after the token in
	 * the transaction message.
	 */
	private String getVgisFlag(EPSRequest epsRequest) {
		if (epsRequest.getCard() != null
				&& epsRequest.getCard().getCategory() == 3) {
			final char hex1E = 0x1E;

			return hex1E + "VGIS,";
		}

		return "";
	}

	/**Inserts &lt;elementName&gt;elementValue&lt;/elementName&gt; directly after the &lt;VoucherDetails&gt; tag**/
	private String insertReceiptXmlElement(String receiptXml,
			String elementName, String elementValue) {
		// Used for the CNP and DummyVoid markers, which printXml reads back from the receipt XML.
		StringBuffer buffer = new StringBuffer(receiptXml);
		String element = "<" + elementName + ">" + elementValue + "</"
				+ elementName + ">";
		int insertionIndex = buffer.indexOf(_VOUCHER_DETAILS_)
				+ _VOUCHER_DETAILS_.length();

		buffer.insert(insertionIndex, element);

		return buffer.toString();
	}

	private boolean intArrayContains(int[] array, int number) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == number) {
				return true;
			}
		}

		return false;
	}
	
	/**This check the data to see if it's a file name**/
	private boolean isFileName(String data) {
		// Data ending with one of the configured receipt or report file names is read from disk;
		// anything else is printed as receipt text.
		return data.endsWith(merchantReceiptFilename)
				|| data.endsWith(customerReceiptFilename)
				|| data.endsWith(reportFilename);
	}
	
	/**This checks to see if the Card data is track 2**/
	private boolean isTrack2(String cardData) {
		return cardData.indexOf('=') >= 0;
	}

	/**
	 * Fills card details from a CARDWAIT reply by field position. Field 8 is a capture method
	 * mapped onto entry modes; capture methods 4 and 5 also set fallback and then share the entry
	 * mode of 6, 7, 8 and 13. A non-numeric type or capture method throws, and the callers' catch
	 * blocks turn that into failure.
	 */
	private void loadCardWaitFields(EPSResult argResult) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] != null && !"".equals(fields[i])) {
				switch (i) {
				case 1:
					argResult.getCard().setType(Integer.parseInt(fields[i]));
					break;

				case 2:
					argResult.getCard().setTrack2(fields[i]);
					break;

				case 3:
					argResult.getCard().setPan(fields[i]);
					break;

				case 4:
					argResult.getCard().setExpiryMMYY(fields[i]);
					break;

				case 5:
					argResult.getCard().setStartMMYY(fields[i]);
					break;

				case 6:
					argResult.getCard().setIssue(fields[i]);
					argResult.getCard().setApplicationID(fields[i]);
					break;

				case 7:
					argResult.getCard().setName(fields[i]);
					break;

				case 8:
					int captureMethod = Integer.parseInt(fields[i]);
					switch (captureMethod) {
					case 1:
					case 2:
					case 11:
					case 12:
					case 14:
						argResult.getCard().setEntryMode(1);
						break;

					case 3:
						argResult.getCard().setEntryMode(2);
						break;

					case 4:
					case 5:
						argResult.getCard().setFallback(true); // note no break, fall through
						
					case 6:
					case 7:
					case 8:
					case 13:
						argResult.getCard().setEntryMode(3);
						break;

					case 9:
					case 10:
						argResult.getCard().setEntryMode(4);
						break;

					default:
						argResult.getCard().setEntryMode(0);
						break;
					}

					break;

				case 9:
					argResult.getCard().setHash(fields[i]);
					break;
				}
			}
		}
	}

	private void loadFields(EPSResult argResult, ExtraResult argExtra) {
		// Fills the result from a transaction reply by field position, skipping empty fields.
		// Miscellaneous data is reset first so the final reply does not append to the intermediate
		// one. The auth code is copied into authCode at the end for the confirmation prompt.
		argResult.setMiscellaneousData(null);

		String currencyCode = null;

		for (int i = 0; i < fields.length; i++) {
			if (fields[i] == null || "".equals(fields[i])) {
				continue;
			}

			switch (i) {
			case 0:
				argExtra.setResult(getResultCode());
				break;

			case 1:
				argExtra.setTerminateLoop(fields[i]);
				break;

			case 2:
				argResult.setTender(new BigDecimal(fields[i]));
				break;

			case 3:
				argResult.setCashback(new BigDecimal(fields[i]));
				break;

			case 4:
				argResult.setGratuity(new BigDecimal(fields[i]));
				break;

			case 5:
				if (isTrack2(fields[i])) {
					argResult.getCard().setTrack2(fields[i]);
				}

				// Field 5 is either track 2 or a bare PAN; the PAN is taken from either form.
				argResult.getCard().setPan(getCardPan(fields[i]));
				break;

			case 6:
				argResult.getCard().setExpiryMMYY(fields[i]);
				break;

			case 7:
				argResult.getCard().setIssue(fields[i].length() > 0 ? fields[i]
						: null);
				break;

			case 9:
				argResult.setAcquirerTimestamp(convertTransactionTimestamp(fields[i]));
				break;

			case 10:
				argResult.setMerchantID(fields[i]);
				break;

			case 11:
				argResult.setTerminalID(fields[i]);
				break;

			case 12:
				argResult.getCard().setName(fields[i], useOciusCardText);
				break;

			case 14:
				argResult
						.setAcquirerTransactionReference(getEftSequenceNumber(fields[i]));
				break;

			case 15:
				argResult.setAuthorisationCode(fields[i]);
				break;

			case 16:
				argExtra.setTelephoneNumber(fields[i]);
				// NOTE: intentionally no break - this field is also shown
				// as the operator message
			case 17:
				if (!suppressFinalDeclinedMessage) {
					argResult.setOperatorMessage(fields[i]);
				}
				break;

			case 18:
				if ("ContactlessEMV".equalsIgnoreCase(fields[i])
						|| "ContactlessMagswipe".equalsIgnoreCase(fields[i])) {
					argResult.getCard().setEntryMode(4);
					
				} else if ("Swipe".equalsIgnoreCase(fields[i])) {
					argResult.getCard().setEntryMode(2);

				} else if ("ICC".equalsIgnoreCase(fields[i])) {
					argResult.getCard().setEntryMode(3);
					
				} else if ("Keyed".equalsIgnoreCase(fields[i])) {
					argResult.getCard().setEntryMode(1);
				}
				break;

			case 19:
				currencyCode = fields[i];
				break;

			case 20:
				// Field 19 must come before 20: the currency it holds is set on the DCC tender,
				// the tender read from field 2 moves into the DCC value, and field 20 becomes the
				// tender.
				getDCCTender(argResult).setCurrency(currencyCode);
				getDCCTender(argResult).setValue(argResult.getTender());
				argResult.setTender(new BigDecimal(fields[i]));
				break;

			case 21:
				// Fields 21 and 22 work the same way: the earlier cashback or gratuity is kept in
				// miscellaneous data and in the extra result, then replaced by the field value.
				addMiscellaneousData(argResult, "DCCCashback", argResult
						.getCashback().toString());
				argExtra.setDccCashback(argResult.getCashback());
				argResult.setCashback(new BigDecimal(fields[i]));
				break;

			case 22:
				addMiscellaneousData(argResult, "DCCGratuity", argResult
						.getGratuity().toString());
				argExtra.setDccGratuity(argResult.getGratuity());
				argResult.setGratuity(new BigDecimal(fields[i]));
				break;

			case 27:
				argResult.getCard().setToken(fields[i]);
				break;

			case 28:
				argExtra.setAvsPostCode(fields[i]);
				break;

			case 29:
				argExtra.setAvsHouseNumber(fields[i]);
				break;
			case 30:
				argExtra.setAvsCSC(fields[i]);
				break;

			case 31:
				argResult.getCard().setHash(fields[i]);
				break;

			case 32:
				argResult.getCard().setTransactionReference(fields[i]);
				break;

			case 34:
				addMiscellaneousData(argResult, "ServerID", fields[i]);
				break;

			case 35:
				addMiscellaneousData(argResult, "TransactionID", fields[i]);
				break;
			}
		}

		authCode = argResult.getAuthorisationCode();
	}

	/***
	 * Loads the Park gift card response fields into the result
	 **/
	private void loadParkGiftCardFields(EPSResult argResult) {
		// Fills the result by field position, then picks the operator message from the result
		// code. Code 0 clears any message, code -1 keeps "Declined" when field 0 was "-1", and
		// unlisted codes get a generic text.
		String operatorMessage = null;

		for (int i = 0; i < fields.length; i++) {
			if (fields[i] == null || "".equals(fields[i])) {
				continue;
			}

			switch (i) {
			case 0:
				if ("-1".equals(fields[i])) {
					operatorMessage = "Declined";
				}

				break;

			case 2:
				argResult.setTender(new BigDecimal(fields[i]));
				break;

			case 3:
				argResult.getCard().setPan(fields[i]);
				break;

			case 4:
				argResult.getCard().setExpiryMMYY(fields[i]);
				break;

			case 5:
				argResult
						.setAcquirerTimestamp(convertParkGiftCardTimestamp(
								fields[i]));
				break;

			case 6:
				argResult.setMerchantID(fields[i]);
				break;

			case 7:
				argResult.setTerminalID(fields[i]);
				break;

			case 8:
				try {
					// The reply ID may not be numeric, and then the sequence number is left unset.
					argResult
							.setAcquirerTransactionReference(getEftSequenceNumber(fields[i]));
				} catch (NumberFormatException e) {

					logWarn("cannot return ID " + fields[i]
							+ " as a sequence number because it is not an integer");
				}

				break;

			case 9:
				argResult.setCustomerReference(fields[i]);
				break;

			}
		}

		switch (getResultCode()) {
		case -1:
			break;

		case 0:
			operatorMessage = null;
			break;

		case 1:
			operatorMessage = "Transaction Failed";
			break;

		case 12:
			operatorMessage = "Invalid Transaction";
			break;

		case 2:
			operatorMessage = "System Unavailable";
			break;

		case 3:
			operatorMessage = "Reversed";
			break;

		case 14:
			operatorMessage = "Not Authorised";
			break;

		case 41:
			operatorMessage = "Not Authorised Lost Card";
			break;

		case 96:
			operatorMessage = "System Error";
			break;

		case 99:
			operatorMessage = "Declined";
			break;

		case 51:
			operatorMessage = "Insufficient Funds";
			break;

		case 54:
			operatorMessage = "Declined Expired";
			break;

		case 62:
			operatorMessage = "Card Not Accepted";
			break;

		case 5:
			operatorMessage = "Declined";
			break;

		case 30:
			operatorMessage = "Format Error";
			break;

		default:
			operatorMessage = "Unrecognised Aquirer Response Code";
			break;
		}

		if (operatorMessage != null) {
			argResult.setOperatorMessage(operatorMessage);
		}
	}
	/**This Creates the result for SVS**/
	private void loadSVSCardFields(EPSResult argResult, int resultCode) {
		// A field value of "0" is treated as absent. The balance is set only when the result code
		// is 1. With final declined messages suppressed, the message goes into miscellaneous data
		// as Message instead of the operator message.
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] == null || "".equals(fields[i])) {
				continue;
			}

			switch (i) {
			case 0:
				if (resultCode != 1) {
					logWarn("SVS returned a zero value tender.");
					logWarn("Transaction declined suppressing tender object");
					logWarn("Result Code = " + resultCode);
				}

				break;

			case 1:
				if (!"0".equals(fields[i])) {
					argResult.setTender(new BigDecimal(fields[i]));
				}

				break;

			case 2:
				if (!"0".equals(fields[i]) && resultCode == 1) {
					argResult.setBalance(new BigDecimal(fields[i]));
				}

				break;

			case 4:
				if (!"0".equals(fields[i])) {
					addMiscellaneousData(argResult, "ConversionRate", fields[i]);
				}

				break;

			case 5:
				if (!"0".equals(fields[i])) {
					argResult.getCard().setPan(fields[i]);
				}

				break;

			case 6:
				if (!"0".equals(fields[i])) {
					argResult.setAcquirerTransactionReference(fields[i]);
				}

				break;

			case 7:
				if (!suppressFinalDeclinedMessage) {
					argResult.setOperatorMessage(fields[i]);
				} else {
					addMiscellaneousData(argResult, MESSAGE, fields[i]);
				}

				break;

			}
		}
	}
	/**Retreives the transaction fields**/
	private void loadTransaxFields(EPSResult rval, ExtraResult varExtra, BigDecimal value) {
		// The tender comes from the request value, because these replies carry no amount; the
		// result code comes from field 1.
		rval.setMiscellaneousData(null);
		rval.setTender(value);

		for (int i = 0; i < fields.length; i++) {
			if (fields[i] == null || "".equals(fields[i])) {
				continue;
			}

			switch (i) {
			case 0:
				addMiscellaneousData(rval, "TransactionID", fields[i]);
				break;

			case 1:
				varExtra.setResult(getResultCode(i));
				break;

			case 2:
				if (!suppressFinalDeclinedMessage) {
					rval.setOperatorMessage(fields[i]);
				}
				break;

			case 3:
				rval.setTerminalID(fields[i]);
				break;

			case 4:
				rval.setMerchantID(fields[i]);
				break;

			case 5:
				addMiscellaneousData(rval, "MessageNumber", fields[i]);
				break;

			case 6:
				rval.setAuthorisationCode(fields[i]);
				break;

			case 7:
				addMiscellaneousData(rval, "ReferralTelNo", fields[i]);
				break;

			case 8:
				addMiscellaneousData(rval, "FloorLimit", fields[i]);
				break;

			case 9:
				addMiscellaneousData(rval, "RejectionCode", fields[i]);
				break;

			case 10:
				rval.setAcquirerTimestamp(convertTransaxTimestamp(fields[i]));
				break;
			}
		}
	}
	/**Sets the operator message from the receipt XML element named by the declined message setting**/
	private void loadTransaxXmlFields(EPSResult rval) {
		// Example: a setting of "<Outcome1>" reads the Outcome1 element of the last receipt XML as
		// the operator message.
		if (transaxDeclinedOperatorMessage.length() > 1
				&& transaxDeclinedOperatorMessage.indexOf('<') == 0
				&& !suppressFinalDeclinedMessage) {
			String elementName = transaxDeclinedOperatorMessage.substring(1,
					transaxDeclinedOperatorMessage.length() - 1);
			String message = xmlReceiptReader.getElement(elementName);

			rval.setOperatorMessage(message);
		}
	}
	
	/**
	 * Extracts card details from the XML receipt data.
	 * 
	 * @param rval
	 *            where the data will be loaded.
	 */

	private void loadXmlFields(EPSResult rval) {
		
		// The entry mode is taken from the receipt's capture method only when the reply left it at
		// 0: "ICC" and "KEYED" each map to their own mode, any other text to the swiped mode, and
		// no element keeps 0.
		rval.getCard().setCryptogram(xmlReceiptReader.getElement(AC));
		rval.getCard().setApplicationID(xmlReceiptReader.getElement(AID));

		if (rval.getCard().getEntryMode() == 0) {
			String captureMethod = xmlReceiptReader.getElement(CAPTURE_METHOD);
			int entryMode = 0;

			if (captureMethod != null) {
				if ("ICC".equals(captureMethod)) {
					entryMode = 3;

				} else if ("KEYED".equals(captureMethod)) {
					entryMode = 1;

				} else {
					entryMode = 2;
				}
			}

			rval.getCard().setEntryMode(entryMode);
		}
	}
	
	/**Centralise Ocius logging in single method**/
	private void logDebug(String message) {
		log.debug(LOG_TITLE + message);
	}

	private void logError(Exception e) {
		log.error(e);
	}
	
	/**Centralise Ocius logging in single method**/
	private void logError(String message) {
		log.error(LOG_TITLE + message);
	}
	
	/**Logs at warning level while sockets are being closed, otherwise at error level**/
	private void logError(String message, Exception e) {
		if (e != null) {
			if (closingSockets) {
				String eMessage = e.getMessage();

				log.warn(LOG_TITLE + message
						+ (eMessage == null ? "" : ": " + e.getMessage())
						+ " (sockets are being closed)");

			} else {
				log.error(LOG_TITLE + message, e);
			}
		} else {
			logError(message);
		}
	}
	
	/**Centralise Ocius logging in single method**/
	protected void logInfo(String message) {
		log.info(LOG_TITLE + message);
	}

	/**Centralise Ocius logging in single method**/
	private void logWarn(String message) {
		log.warn(LOG_TITLE + message);
	}
	/**This masks data from a message into a String**/
	private String maskMessage(int[] maskFields) {
		// Replaces every character of the listed 1-based fields with '#', keeping the commas:
		// "L2,abc,1234,x" with {2, 3} becomes "L2,###,####,x".
		StringBuffer buffer = new StringBuffer(outBuffer.toString());

		// check for masking of first field (before first comma)
		boolean masking = intArrayContains(maskFields, 1);
		int field = 1;

		for (int i = 0; i < buffer.length(); i++) {
			if (buffer.charAt(i) == ',') {
				// increment field
				field++;

				// check slot for masking
				masking = intArrayContains(maskFields, field);
			} else if (masking) {
				buffer.setCharAt(i, '#');
			}
		}

		return buffer.toString();
	}

	/**
	 * Opens a new connection on every call and records it in storedSockets; earlier ones stay open
	 * until closeSocket. Failures are rethrown unchecked.
	 */
	private void openSocket() {
		try {
			socket = new Socket(ipAddress, Integer.parseInt(ipPort));
			out = socket.getOutputStream();
			in = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			
			storedSockets.add(new StoredSocket(socket, out, in));
			
			logInfo("opened socket on port " + ipPort);
			
			pause(pauseAfterSocketOpen, "after socket open");
			
		} catch (IOException e) {
			throw new RuntimeException("failed to open socket on port "
					+ ipPort, e);
		}
	}
	/**Pads a number to at least two digits with a leading zero**/
	private String pad2Digits(int number) {
		// Pads to two digits: 5 gives "05", 12 stays "12".
		return (number < 10 ? "0" : "") + number;
	}

	/**
	 * Zero or negative values skip the pause; an interrupt ends it early.
	 */
	private void pause(int milliseconds, String reason) {
		if (milliseconds > 0) {
			logInfo("Pausing " + milliseconds + " milliseconds " + reason);
			try {
				Thread.sleep(milliseconds);
			} catch (InterruptedException e) {
				logWarn("Pause was interrupted");
			}
		}
	}
	/**This prints a file content**/
	private boolean printFile(String data, boolean reprint) {
		// A file name is read whole and printed as text; other data is printed directly. An
		// IOException becomes a RuntimeException, which printReceipt catches and turns into a
		// retry prompt.
		boolean ok = false;
		FileInputStream fis = null;

		try {
			if (isFileName(data)) {
				logDebug("printing " + data);

				File file = new File(data);

				fis = new FileInputStream(file);

				BufferedInputStream bis = new BufferedInputStream(fis);
				byte[] bytes = new byte[(int) file.length()];

				bis.read(bytes);
				bis.close();

				ok = printXml(new String(bytes), reprint);
			} else {
				ok = printXml(data, reprint);
			}
		} catch (IOException e) {
			throw new RuntimeException("failed to print " + data, e);
		} finally {
			safeClose(fis);
		}

		return ok;
	}
	
	/**
	 * Prints a receipt from a file or normal receipt data.
	 * 
	 * @param fileName
	 *            the full file path or normal receipt data.
	 * @param prompt
	 *            the prompt displayed to the operator (null if not used).
	 * @return true if the receipt was printed.
	 */
	private boolean printReceipt(String fileName, String prompt) {
		// From the admin menu no prompt is shown and the first pass counts as a reprint, so the
		// duplicate title is added.
		boolean rval = false;
		
		if (adminMenu) {
			rval = printReceipt(fileName, null, false);
		} else {
			rval = printReceipt(fileName, prompt, true);
		}

		return rval;
	}

	/**
	 * Prints a receipt from a file or normal receipt data.
	 * 
	 * @param fileName
	 *            the full file path or normal receipt data.
	 * @param prompt
	 *            the prompt displayed to the operator (null if not used).
	 * @param firstPass
	 *            determines whether the call is a new request or a reprint
	 *            request.
	 * @return true if the receipt was printed.
	 */

	private boolean printReceipt(String fileName, String prompt, boolean firstPass) {
		// Prints, then offers a reprint when allowed; answer 1 (Re-Print, or Retry after an error)
		// prints again as a duplicate. A receipt that was suppressed ends the loop without a
		// prompt. The last print status is always set back to Ready.
		int response;
		boolean printed = false;
		int pass = (firstPass ? 0 : 1);
		boolean printAgain;

		do {
			response = 0;
			printAgain = false;

			try {
				printed = printFile(fileName, pass > 0);

				if (!printed) {
					break;
				}

				if (!adminMenu && offerReprint) {
					response = host.getOperatorConfirmation(prompt,
							new String[] { "Re-Print", "Continue" });
				}
			} catch (Exception e) {
				logError(e);
				response = host.getOperatorConfirmation(
						"Failed to print receipt", new String[] { "Retry",
								"Continue" });
			}

			if (response == 1) {
				logInfo("reprint requested");

				printAgain = true;
			}
			
			pass++;
		} while (printAgain);

		lastPrintStatus = Ready;
		
		return printed;
	}
	
	/**
	 * Prints a XML receipt as plain lines of text.
	 * 
	 * @param data
	 *            the XML to print.
	 * @param reprint
	 *            whether or not the receipt is a reprint (i.e. prompt was
	 *            displayed).
	 * @return true if the receipt was printed, or false if it was not
	 *         printed immediately.
	 */

	private boolean printXml(String data, boolean reprint) {
		// Classifies the receipt, from XML elements or fixed marker texts, as merchant, void,
		// signature or DCC report, then decides whether to print it, store it for the result, or
		// both. Returns false when it was not printed, which callers treat as nothing printed: no
		// reprint prompt, and an automatic yes in the signature loop.
		boolean doSuppress = false;

		boolean isMerchantReceipt = false;
		boolean isVoidReceipt = false;
		boolean isSignatureReceipt = false;
		boolean isDCCReport = false;

		if (data.indexOf("<VoucherDetails") >= 0) {
			data = xmlReceiptReader.readXml(data, workingFolderName);
			
			String receiptType = xmlReceiptReader.getElement(M_RECEIPT_TYPE);
			String svsTxnType = xmlReceiptReader.getElement(SVS_TXN_TYPE);
			String outcome1 = xmlReceiptReader.getElement(OUTCOME_1);
			String dummyVoid = xmlReceiptReader.getElement(DUMMY_VOID);

			if (receiptType == null) {
				receiptType = "";
			}

			if ("".equals(data)) {
				doSuppress = true; // no sense printing nothing....
			}

			// Anything printed while the last print status is PrintingReceipt also counts as the
			// merchant copy.
			isMerchantReceipt = (receiptType.indexOf("Merchant") >= 0
					|| receiptType.equals("TRANSAX_MERCHANT") || lastPrintStatus == PrintingReceipt);
			isVoidReceipt = (receiptType.indexOf("Void") >= 0
					|| receiptType.indexOf("Customer") >= 0 && receiptType.equalsIgnoreCase("CustomerDeclined")
					|| receiptType.indexOf("SVS") >= 0 && "CANCELLED".equalsIgnoreCase(svsTxnType)
					|| receiptType.equals("TRANSAX_CUSTOMER") && "Declined".equalsIgnoreCase(outcome1)
					|| "true".equalsIgnoreCase(dummyVoid));
			isSignatureReceipt = receiptType.equalsIgnoreCase("Signature");

			// Customer receipts are held back when deferral is on. Voids are held back only if
			// void deferral is on too, so by default a declined or void customer receipt still
			// prints at once.
			if (!isMerchantReceipt && !isSignatureReceipt
					&& deferCustomerReceipt && (deferVoidReceipts || !isVoidReceipt)) {
				doSuppress = true;
			}

			if (isSignatureReceipt && telesales && suppressCnpSignatureReceipt){
				doSuppress = true;
			}
			
			if (debugMode) {
				logDebug("isMerchantReceipt=" + isMerchantReceipt
						+ "; isVoidReceipt=" + isVoidReceipt
						+ "; isSignatureReceipt=" + isSignatureReceipt
						+ "; dummyVoid=" + dummyVoid);
			}
		} else {
			isMerchantReceipt = data.indexOf(fixedReceiptMerchantText) >= 0;
			isVoidReceipt = (data.indexOf(fixedReceiptVoidText) >= 0
					|| data.indexOf(fixedReceiptDeclinedText) >= 0);
			isSignatureReceipt = data.indexOf(fixedReceiptSignatureText) >= 0;
			isDCCReport = data.indexOf(fixedDCCReportText) >= 0;

			// A receipt with the signature text is not treated as the merchant copy.
			if (isSignatureReceipt) {
				isMerchantReceipt = false;
			}

			if (!isMerchantReceipt && !isSignatureReceipt
					&& !isDCCReport && deferCustomerReceipt
					&& (deferVoidReceipts || !isVoidReceipt)) {
				doSuppress = true;
			}
		}

		if ((suppressMerchantReceipt || storeMerchantReceipt)
				&& isMerchantReceipt) {
			doSuppress = true;
		}

		if (stripReceiptCarriageReturns) {
			logDebug("removing carriage returns from receipt");
			data = data.replaceAll("\r", "");
		}

		if (reprint && !"".equals(duplicateReceiptTitle)) {
			data = duplicateReceiptTitle + "\n" + data;
		}

		// Only deferred customer receipts are stored here; merchant copies are stored separately
		// below with the Journal attribute.
		if (deferCustomerReceipt && doSuppress && !isMerchantReceipt
				&& !isSignatureReceipt) {
			logDebug("deferring customer receipt until the end of the transaction");
			storeReceiptLines(data, new String[0]);
		}

		if (storeMerchantReceipt && isMerchantReceipt) {
			logDebug("merchant receipt will be returned for storage");

			storeReceiptLines(data, new String[] { "Journal" });
		}

		if (!doSuppress) {
			host.print(data);
		} else {
			logDebug("receipt suppressed");
		}

		return !doSuppress;
	}
	
		/**
		 * Reads a line from the socket connection and splits it into the
		 * response fields.
		 * 
		 * @return true if a response was received.
		 */
	
	private boolean receive() {
		// Fields are cleared first and set to {"-1"} when nothing was read. The split keeps
		// trailing empty fields, so "0,,5" gives three fields and positions stay fixed. A
		// login-required reply with auto logon on logs on and resends the saved message, and the
		// result of that resend becomes the return value.
		Buffer buffer = new Buffer();
		boolean rval = true;

		fields = null;
		boolean received;

		try {
			logDebug("Waiting for incoming message");

			received = getLine(buffer);

			if (!received || "".equals(buffer.getString())) {
				logDebug("Still waiting for response message");
				return false;
			}

			stripACK(buffer);

			fields = buffer.getString().split(",", -1);

		} catch (IOException e) {
			logError("Failed to receive message", e);
			rval = false;
			
		} finally {
			if (fields == null) {
				fields = new String[] { "-1" };
			}

			if (getResultCode() == LOGIN_REQUIRED && autoLogon) {
				// The status is forced to LoginRequired so the logon below is not refused as PED
				// unavailable.
				if (status == PEDUnavailable
						|| status == InitialisingPED) {
					logInfo("status is " + SentinelProgressSocket.statusToLog(status)
							+ ", forcing to "
							+ SentinelProgressSocket.statusToLog(LoginRequired));
					status = LoginRequired;
				}

				rval = autoLogonAndResend(true);
			}
		}

		return rval;
	}
	
		/**
		 * Removes the receipt represented by the supplied index.
		 * 
		 * @param index
		 *            the index of the receipt to remove.
		 */
	private void removeReceiptStorageObject(int index) {

		// Removes the slot with this index, if one exists.
		Receipt receipt = getReceiptStorageObject(index);

		if (receipt != null) {
			logDebug("removing receipt storage object with index " + index);
			storedReceipts.remove(receipt);
		}
	}

	/**
	 * The next slot created after this gets index 1.
	 */
	private void resetReceiptStorage() {
		receiptIndex = 0;
		storedReceipts.clear();
		logInfo("stored receipts cleared");
	}

	/**
	 * Sends a request over the socket connection.
	 * 
	 * @return true if the connection is ok and the request was sent successfully.
	 */

	private synchronized boolean send() {
		// Refuses to write while there is no progress socket thread, because the status updates
		// the exchange depends on could not be handled. Credential fields are masked only in the
		// log line. A connection is opened if none is. The response timeout is re-armed after
		// every send when configured, even when the write failed.
		if (progressSocketThread == null) {
			logInfo("Progress socket not connected!");
			return false;
		}
		
		boolean rval = true;
		String message = outBuffer.toString();
		String messageToLog = message;

		// credentials are masked in the log
		if (message.startsWith("L2")) {
			messageToLog = maskMessage(new int[] { 2, 3 });
		} else if (message.startsWith("TRANSAX")) {
			messageToLog = maskMessage(new int[] { 2 });
		} else if (message.startsWith("CONTTXN,34")) {
			messageToLog = maskMessage(new int[] { 3 });
		}

		logInfo("Sending request to " + ipAddress + " port " + ipPort + ": "
				+ messageToLog);

		try {
			if (out == null) {
				logWarn("A send has been requested but no socket is open!");
				openSocket();
			}

			// Lines end with CRLF and use the platform's default charset.
			out.write((message + "\r\n").getBytes());
		} catch (IOException e) {
			logError("Failed to send message", e);
			rval = false;
		} finally {
			if (integrationPortTimeout > 0) {
				setResponseTimeout(integrationPortTimeout);
			}
		}

		return rval;
	}
	
	/**
	 * Opens a socket connection and sends a print message.
	 * 
	 * @return true if no errors occurred.
	 */

	private boolean sendAndRecievePrintMessage() {
		boolean rval = false;

		try {
			openSocket();

			if (send()) {
				rval = receive();
			}
		} finally {
			closeSocket();
		}

		return rval;
	}

	/**
	 * Opens a socket connection and sends the supplied request.
	 * 
	 * @return true if no errors occurred.
	 */
	private boolean sendMessage() {
		// One-shot exchange: open, send, read one reply, then close every connection. A failed
		// send returns false without reading.
		boolean rval = false;

		try {
			openSocket();

			if (send()) {
				rval = receive();
			}
			
		} finally {
			closeSocket();
		}

		return rval;
	}
	
	/**
	 * The first send starts the timer; each later send replaces it, so the timeout counts from the
	 * most recent send. The value is in seconds.
	 */
	private void setResponseTimeout(final int timeout) {
		if(responseTimeOutThread == null){ // if we don't have a current response time out then create one 
			responseTimeOutThread = responseTimeOut(timeout);
			responseTimeOutThread.setName("IntegrationPortTimeout"); // give the thread a name
			responseTimeOutThread.start(); // then start the thread
		} else {
			// if we get here it means we are checking for another response with time out
			responseTimeOutThread.interrupt(); // interrupt the current thread
			responseTimeOutThread = responseTimeOut(integrationPortTimeout); // make a new thread
			responseTimeOutThread.setName("IntegrationPortTimeout");
			responseTimeOutThread.start();
		    log.info("follow on request. Reseting response timeout to " + integrationPortTimeout + " seconds");
		}
		
	}
	
	/**
	 * When the timer expires it marks the core aborted, sets error code 10 on the current result,
	 * asks the progress connector to stop, closes every connection (which ends a blocked read) and
	 * wakes waiters. closeSocket interrupts this same thread, which only sets its interrupt flag
	 * because no further sleep follows.
	 */
	private Thread responseTimeOut(final int sleepTime){
		Thread thread = new Thread(new Runnable(){
			public void run() {
			try { // TIMER TILL AUTO STOP
					Thread.sleep(sleepTime * 1000);
					aborted = true;
					logError(sleepTime + " seconds integration port timeout reached. Check connections"); // log error
					if (result != null) {
						result.setOperatorMessage(null); // remove any messages
						result.setErrorCode(10); // report the time out
					}
					progressConnector.setProgressSocketStopState(true); // set the state to stop to be safe
					closeSocket(); // call the close socket
					interruptWait(); 
					
				} catch (InterruptedException e) {
					log.info(sleepTime + " seconds integration port timeout interrupted");
				} // end catch
			} // end run
		});
		return thread;
	}
	
	/**
	 * Builds the CONTTXN message for a continue transaction command.
	 * 
	 * @param action
	 *            the continue transaction command code.
	 * @param parameters
	 *            the parameters appended to the command (may be empty).
	 */

	private void setContinueTransactionMessage(int action, String parameters) {
		// Without parameters and with the payment application on the device, the message is
		// "CONTTXN,<action>". Otherwise a comma and the parameters follow, even empty ones, giving
		// "CONTTXN,<action>,".
		if (softwareOnPed && (parameters == null || "".equals(parameters))) {
			setMessage(new String[] { "CONTTXN" + "," + action });
		} else {
			setMessage(new String[] { "CONTTXN" + "," + action + ","
					+ parameters });
		}
	}
	
	/**
	 * Adds built-in currency.<code> entries. Each is added only when the key is missing, so
	 * entries from the settings file take precedence. Only the text before the comma is read by
	 * getMappedCurrencyText.
	 */
	public void setCurrencyMappings() {
		setCurrencyMapping("784", "AED,2");
		setCurrencyMapping("971", "AFN,2");
		setCurrencyMapping("8", "ALL,2");
		setCurrencyMapping("51", "AMD,2");
		setCurrencyMapping("532", "ANG,2");
		setCurrencyMapping("973", "AOA,2");
		setCurrencyMapping("32", "ARS,2");
		setCurrencyMapping("36", "AUD,2");
		setCurrencyMapping("533", "AWG,2");
		setCurrencyMapping("944", "AZN,2");
		setCurrencyMapping("977", "BAM,2");
		setCurrencyMapping("52", "BBD,2");
		setCurrencyMapping("50", "BDT,2");
		setCurrencyMapping("975", "BGN,2");
		setCurrencyMapping("48", "BHD,3");
		setCurrencyMapping("108", "BIF,0");
		setCurrencyMapping("60", "BMD,2");
		setCurrencyMapping("96", "BND,2");
		setCurrencyMapping("68", "BOB,2");
		setCurrencyMapping("984", "BOV,2");
		setCurrencyMapping("986", "BRL,2");
		setCurrencyMapping("44", "BSD,2");
		setCurrencyMapping("64", "BTN,2");
		setCurrencyMapping("72", "BWP,2");
		setCurrencyMapping("974", "BYR,0");
		setCurrencyMapping("84", "BZD,2");
		setCurrencyMapping("124", "CAD,2");
		setCurrencyMapping("976", "CDF,2");
		setCurrencyMapping("947", "CHE,2");
		setCurrencyMapping("756", "CHF,2");
		setCurrencyMapping("948", "CHW,2");
		setCurrencyMapping("990", "CLF,0");
		setCurrencyMapping("152", "CLP,0");
		setCurrencyMapping("156", "CNY,2");
		setCurrencyMapping("170", "COP,2");
		setCurrencyMapping("970", "COU,4");
		setCurrencyMapping("188", "CRC,2");
		setCurrencyMapping("931", "CUC,2");
		setCurrencyMapping("192", "CUP,2");
		setCurrencyMapping("132", "CVE,0");
		setCurrencyMapping("203", "CZK,2");
		setCurrencyMapping("262", "DJF,0");
		setCurrencyMapping("208", "DKK,2");
		setCurrencyMapping("214", "DOP,2");
		setCurrencyMapping("12", "DZD,2");
		setCurrencyMapping("818", "EGP,2");
		setCurrencyMapping("232", "ERN,2");
		setCurrencyMapping("230", "ETB,2");
		setCurrencyMapping("978", "EUR,2");
		setCurrencyMapping("242", "FJD,2");
		setCurrencyMapping("238", "FKP,2");
		setCurrencyMapping("826", "GBP,2");
		setCurrencyMapping("981", "GEL,2");
		setCurrencyMapping("936", "GHS,2");
		setCurrencyMapping("292", "GIP,2");
		setCurrencyMapping("270", "GMD,2");
		setCurrencyMapping("324", "GNF,0");
		setCurrencyMapping("320", "GTQ,2");
		setCurrencyMapping("328", "GYD,2");
		setCurrencyMapping("344", "HKD,2");
		setCurrencyMapping("340", "HNL,2");
		setCurrencyMapping("191", "HRK,2");
		setCurrencyMapping("332", "HTG,2");
		setCurrencyMapping("348", "HUF,2");
		setCurrencyMapping("360", "IDR,0");
		setCurrencyMapping("376", "ILS,2");
		setCurrencyMapping("356", "INR,2");
		setCurrencyMapping("368", "IQD,3");
		setCurrencyMapping("364", "IRR,0");
		setCurrencyMapping("352", "ISK,0");
		setCurrencyMapping("388", "JMD,2");
		setCurrencyMapping("400", "JOD,3");
		setCurrencyMapping("392", "JPY,0");
		setCurrencyMapping("404", "KES,2");
		setCurrencyMapping("417", "KGS,2");
		setCurrencyMapping("116", "KHR,2");
		setCurrencyMapping("174", "KMF,0");
		setCurrencyMapping("408", "KPW,0");
		setCurrencyMapping("410", "KRW,0");
		setCurrencyMapping("414", "KWD,3");
		setCurrencyMapping("136", "KYD,2");
		setCurrencyMapping("398", "KZT,2");
		setCurrencyMapping("418", "LAK,0");
		setCurrencyMapping("422", "LBP,0");
		setCurrencyMapping("144", "LKR,2");
		setCurrencyMapping("430", "LRD,2");
		setCurrencyMapping("426", "LSL,2");
		setCurrencyMapping("440", "LTL,2");
		setCurrencyMapping("428", "LVL,2");
		setCurrencyMapping("434", "LYD,3");
		setCurrencyMapping("504", "MAD,2");
		setCurrencyMapping("498", "MDL,2");
		setCurrencyMapping("969", "MGA,0");
		setCurrencyMapping("807", "MKD,2");
		setCurrencyMapping("104", "MMK,0");
		setCurrencyMapping("496", "MNT,2");
		setCurrencyMapping("446", "MOP,2");
		setCurrencyMapping("478", "MRO,0");
		setCurrencyMapping("480", "MUR,2");
		setCurrencyMapping("462", "MVR,2");
		setCurrencyMapping("454", "MWK,2");
		setCurrencyMapping("484", "MXN,2");
		setCurrencyMapping("979", "MXV,2");
		setCurrencyMapping("458", "MYR,2");
		setCurrencyMapping("943", "MZN,2");
		setCurrencyMapping("516", "NAD,2");
		setCurrencyMapping("566", "NGN,2");
		setCurrencyMapping("558", "NIO,2");
		setCurrencyMapping("578", "NOK,2");
		setCurrencyMapping("524", "NPR,2");
		setCurrencyMapping("554", "NZD,2");
		setCurrencyMapping("512", "OMR,3");
		setCurrencyMapping("590", "PAB,2");
		setCurrencyMapping("604", "PEN,2");
		setCurrencyMapping("598", "PGK,2");
		setCurrencyMapping("608", "PHP,2");
		setCurrencyMapping("586", "PKR,2");
		setCurrencyMapping("985", "PLN,2");
		setCurrencyMapping("600", "PYG,0");
		setCurrencyMapping("634", "QAR,2");
		setCurrencyMapping("946", "RON,2");
		setCurrencyMapping("941", "RSD,2");
		setCurrencyMapping("643", "RUB,2");
		setCurrencyMapping("646", "RWF,0");
		setCurrencyMapping("682", "SAR,2");
		setCurrencyMapping("90", "SBD,2");
		setCurrencyMapping("690", "SCR,2");
		setCurrencyMapping("938", "SDG,2");
		setCurrencyMapping("752", "SEK,2");
		setCurrencyMapping("702", "SGD,2");
		setCurrencyMapping("654", "SHP,2");
		setCurrencyMapping("694", "SLL,0");
		setCurrencyMapping("706", "SOS,2");
		setCurrencyMapping("968", "SRD,2");
		setCurrencyMapping("728", "SSP,2");
		setCurrencyMapping("678", "STD,0");
		setCurrencyMapping("760", "SYP,2");
		setCurrencyMapping("748", "SZL,2");
		setCurrencyMapping("764", "THB,2");
		setCurrencyMapping("972", "TJS,2");
		setCurrencyMapping("934", "TMT,2");
		setCurrencyMapping("788", "TND,3");
		setCurrencyMapping("776", "TOP,2");
		setCurrencyMapping("949", "TRY,2");
		setCurrencyMapping("780", "TTD,2");
		setCurrencyMapping("901", "TWD,2");
		setCurrencyMapping("834", "TZS,2");
		setCurrencyMapping("980", "UAH,2");
		setCurrencyMapping("800", "UGX,2");
		setCurrencyMapping("840", "USD,2");
		setCurrencyMapping("997", "USN,2");
		setCurrencyMapping("998", "USS,2");
		setCurrencyMapping("940", "UYI,0");
		setCurrencyMapping("858", "UYU,2");
		setCurrencyMapping("860", "UZS,2");
		setCurrencyMapping("937", "VEF,2");
		setCurrencyMapping("704", "VND,0");
		setCurrencyMapping("548", "VUV,0");
		setCurrencyMapping("882", "WST,2");
		setCurrencyMapping("950", "XAF,0");
		setCurrencyMapping("961", "XAG,0");
		setCurrencyMapping("959", "XAU,0");
		setCurrencyMapping("955", "XBA,0");
		setCurrencyMapping("956", "XBB,0");
		setCurrencyMapping("957", "XBC,0");
		setCurrencyMapping("958", "XBD,0");
		setCurrencyMapping("951", "XCD,2");
		setCurrencyMapping("960", "XDR,0");
		setCurrencyMapping("952", "XOF,0");
		setCurrencyMapping("964", "XPD,0");
		setCurrencyMapping("953", "XPF,0");
		setCurrencyMapping("962", "XPT,0");
		setCurrencyMapping("963", "XTS,0");
		setCurrencyMapping("999", "XXX,0");
		setCurrencyMapping("886", "YER,2");
		setCurrencyMapping("710", "ZAR,2");
		setCurrencyMapping("967", "ZMW,2");
	}
	private void setCurrencyMapping(String code, String text) {
		if (ociusProperties.get(CURRENCY_ + code) == null) {
			ociusProperties.setProperty(CURRENCY_ + code, text);
		}
	}

	/**Note this resets the string buffer and then sets the message to send**/
	private void setMessage(String[] fields) {
		// Joins the elements with commas into outBuffer, replacing the previous message. An
		// element that already contains commas adds fields, and a null element is written as the
		// text "null".
		outBuffer.setLength(0);

		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				outBuffer.append(',');
			}

			outBuffer.append(fields[i]);
		}
	}

	private void setTransactionMessage(EPSRequest epsRequest) {
		// The amount sent excludes cashback and is always positive: a value of 25.00 with 5.00
		// cashback sends "20.00". Refunds use "02", everything else "01". The modifier is "2000"
		// with a token, "1000" for a customer-not-present request without simple CNP, and "0000"
		// otherwise. The account-on-file field is the configured mode without a token and 1 with
		// one.
		BigDecimal value = epsRequest.getValue().subtract(
				epsRequest.getCashback());
		String token = getTokenToSend(epsRequest);
		String vgisFlag = getVgisFlag(epsRequest);

		String modifier = epsRequest.isCustomerNotPresent()
				&& !simpleCnpEnabled ? "1000" : "0000";

		if (token.length() > 0) {
			modifier = "2000";
		}

		setMessage(new String[] {
				"T",
				"",
				epsRequest.getAction() == 2 ? "02" : "01",
				modifier,
				"",
				"",
				"",
				"",
				"",
				"",
				value.abs().toString(),
				getAmount(epsRequest.getCashback(),cashbackPromptAllowed),
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				getReference(epsRequest), accountId,
				getAmount(epsRequest.getGratuity(),gratuityPromptAllowed),
				"",
				"" + (token.equals("") ? accountOnFileMode : 1),
				token + vgisFlag });
	}

	private void setTransaxMessage(EPSRequest epsRequest) {
		// The cheque details are sent as given; the card entry flag comes from the cheque type.
		BigDecimal value = epsRequest.getValue().subtract(
				epsRequest.getCashback());
		EPSCheque cheque = epsRequest.getCheque();

		String cardEntryRequired = getTransaxCardEntryRequired(cheque.getType()) ? "1" : "0";

		setMessage(new String[] {
				"TRANSAX",
				transaxAccountId,
				value.abs().toString(),
				cheque.getRouting(),
				cheque.getAccount(),
				cheque.getNumber(),
				cheque.getType(),
				cardEntryRequired
				});
	}

	/**
	 * adminMenu stays true while the menu runs, so printReceipt shows no reprint prompt and the
	 * progress listener can see a menu action. For the reprint, deferral is switched off so the
	 * customer receipt prints instead of being stored. The call then waits up to 1000 ms for the
	 * socket receipt status, then for Ready. The test card read goes through authorise as a plain
	 * card read and shows track 2.
	 */
	private void showNewMenu(String[] options) {
		adminMenu = true;
		boolean holdOrignalValue = deferCustomerReceipt;

		int response = host.getOperatorSelection(getId(), options);

		switch (response) {
		case 1:
			if (logon(null, null, true, true).isSuccessful()) {
				logInfo("PED logon successful");
			} else {
				logWarn("PED logon unsuccessful");
			}
			break;

		case 2:
			logoff();
			break;

		case 3:
			logInfo("Request is for reprint customer receipt");

			setMessage(new String[] { "REP", "101" });

			deferCustomerReceipt = false;

			sendMessage();

			waitForState(PrintingCustomerReceiptSocket, 1000);
			waitForState(Ready);

			deferCustomerReceipt = holdOrignalValue;
			break;

		case 4:
			logInfo("Request is to test read card");

			EPSRequest request = new EPSRequest();

			request.setAction(9);

			EPSResult authResult = authorise(request);

			if (authResult.isSuccessful()) {
				hostDisplay(authResult.getCard().getTrack2(), true);
			} else {
				hostDisplay("Card read failed", true);
			}
			break;

		default:
			logInfo("Request cancelled");
			break;
		}

		adminMenu = false;
	}

	/**
	 * Unlike showNewMenu, adminMenu is set only for the reprint entry. With legacy printing, the
	 * reprinted receipt file is also printed once the reply code is checked.
	 */
	private void showOldMenu(String[] options) {
		boolean holdOrignalValue = deferCustomerReceipt;

		int response = host.getOperatorSelection(getId(), options);

		switch (response) {
		case 1:
			logInfo("Request is for reprint customer receipt");
			adminMenu = true;
			deferCustomerReceipt = false;

			setMessage(new String[] { "REP", "101" });

			if (legacyPrinting) {
				sendMessage();

				waitForState(PrintingCustomerReceiptSocket, 1000);
				waitForState(Ready);

				checkAndPrint(customerReceiptPath + File.separator
						+ customerReceiptFilename);
			} else {
				sendMessage();

				waitForState(PrintingCustomerReceiptSocket, 1000);
				waitForState(Ready);
			}

			deferCustomerReceipt = holdOrignalValue;
			break;

		case 2:
			logInfo("Request is to test read card");

			EPSRequest request = new EPSRequest();

			request.setAction(9);

			EPSResult rval = authorise(request);

			if (rval.isSuccessful()) {
				hostDisplay(rval.getCard().getTrack2(), true);
			} else {
				hostDisplay("Card read failed", true);
			}
			break;

		case 3:
			logInfo("Request is to simulate a Ocius Sentinel software update restart");

			host.getOperatorConfirmation("Please shut down Ocius Sentinel now");
			
			pause(ociusSentinelRestartPause, "before restarting Ocius Sentinel");

			exec(ociusSentinelExePath, null);
			break;

		default:
			logInfo("Request cancelled");
			break;
		}

		adminMenu = false;
	}

	/**
	 * With separate receipt lines on, each line becomes its own AttributedText; otherwise the
	 * whole receipt is one entry.
	 */
	private void storeReceiptLines(String receipt, String[] attributes) {
		if (receipt != null) {
			String[] lines;

			if (separateReceiptLines) {
				lines = receipt.split("\n");
			} else {
				lines = new String[] { receipt };
			}

			for (int i = 0; i < lines.length; i++) {
				storedReceiptLines.add(new AttributedText(lines[i], attributes));
			}
		} else {
			logInfo("No receipt data to store!");
		}
	}
	
	/**
	 * Lets getLine return the line read alongside its boolean result.
	 */
	private class Buffer {
		private String string;

		public String getString() {
			return string;
		}

		public void setString(String string) {
			this.string = string;
		}
	}
	
	/**
	 * Represents a set of stored receipts (held locally so they can be used for
	 * dummy void receipts).
	 */

	private class Receipt {
		/**
		 * Both setters tag the XML with DummyVoid, so printXml treats the stored copies as void
		 * receipts when they are printed again.
		 */
		private int index;
		private String merchantData;
		private String customerData;

		public Receipt(int index) {
			this.index = index;
		}

		public String getCustomerData() {
			logDebug("retrieving customer data from " + this);

			return customerData;
		}

		public int getIndex() {
			return index;
		}

		public String getMerchantData() {
			logDebug("retrieving merchant data from " + this);

			return merchantData;
		}

		public void setCustomerData(String customerData) {
			this.customerData = addDummyVoid(customerData);

			logDebug("stored customer data in " + this);
		}

		public void setMerchantData(String merchantData) {
			this.merchantData = addDummyVoid(merchantData);

			logDebug("stored merchant data in " + this);
		}

		public String toString() {
			return "receipt storage object " + index;
		}

		private String addDummyVoid(String receiptXml) {
			return insertReceiptXmlElement(receiptXml, DUMMY_VOID, "true");
		}
	}

	/**
	 * Keeps a connection's streams together; closeSocket sets each one to null after closing it.
	 */
	private class StoredSocket {

		private Socket storedSocket;
		private OutputStream outStream;
		private BufferedReader inStream;

		public StoredSocket(Socket argStoredSocket, OutputStream argOutStream,
				BufferedReader argInStream) {
			storedSocket = argStoredSocket;
			outStream = argOutStream;
			inStream = argInStream;
		}
	}
	
	/**
	 * Reads a process stream to its end and discards it. As a daemon thread it does not keep the
	 * JVM alive.
	 */
	private class StreamEater extends Thread{
		private InputStream is;
		
		public StreamEater(InputStream is) {
			this.is = is;
			this.setDaemon(true);
		}
		
		public void run()
		{
			try
			{
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				
				while(br.readLine() != null) {}
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Lets the progress listener know whether the current action came from the maintenance menu.
	 */
	@Override
	public boolean isAdminMenuAction() {
		return adminMenu;
	}

	@Override
	public SentinelProgressSocket clearProgressSocketThread() {
		progressSocketThread = null;
		return progressSocketThread;
	}

	@Override
	public SentinelProgressSocket setProgressSocketThread(
			ISentinelProgressListener core, boolean argSendUpdateToPos) {
		progressSocketThread = null;
	       
		if (core != null) {
	              try {
					progressSocketThread = new SentinelProgressSocket(core, argSendUpdateToPos);
					progressSocketThread.setName("ProgressThread");
					progressSocketThread.setDaemon(true);
					progressSocketThread.start();
				} catch (IOException e) {
					logError("creating progressSocketThread");
				}
		}
		return progressSocketThread;
	}

	@Override
	public SentinelProgressSocket getProgressSocketThread() {
		return progressSocketThread;
	}

}
