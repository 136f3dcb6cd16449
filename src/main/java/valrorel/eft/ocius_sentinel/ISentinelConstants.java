/*
 * Holds only compile-time constants, grouped into separate numbering spaces: status ids of the
 * kind ISentinelProgressListener.setStatus and getMappedStatusText take, action ids, socket
 * transaction ids, negative result codes, gift card type selectors and two string markers.
 * Interface fields are implicitly public static final, so implementing classes read them
 * unqualified and the values are inlined into callers at compile time; a changed value only takes
 * effect once dependent classes are recompiled. The groups reuse the same small integers, so a
 * number has meaning only alongside the group it came from.
 */
package valrorel.eft.ocius_sentinel;

/**
 * this interface is used to define all SentinelRequest/Reply tranId, status IDs 
 */
public interface ISentinelConstants {
	/*
	 * Core Status Ids
	 */
	public static final int ProcessingTxn = 0;
	/**
	 * Status ids from ProcessingTxn at 0 through AwaitingTokenID at 69 are contiguous, each one
	 * above the last.
	 */
	public static final int WaitingForGratuity = 1;
	public static final int GratuityBeingEntered = 2;
	public static final int PresentCard = 3;
	public static final int SwipeCard = 4;
	public static final int CardInserted = 5;
	public static final int CardRemoved = 6;
	public static final int CardProcessing = 7;
	public static final int ChangeCard = 8;
	public static final int ContactTxnRequired = 9;
	public static final int KeyInCardDetails = 10;
	public static final int WaitingForCashback = 11;
	public static final int PinEntry = 12;
	public static final int RiskManagementComplete = 13;
	public static final int AuthorisingTxn = 14;
	public static final int WaitingForResult = 15;
	public static final int AuthResultReceived = 16;
	public static final int PrintingReceipt = 17;
	public static final int SignatureConfirmationRequired = 18;
	public static final int ContinueRequired = 19;
	public static final int ConfirmAuthCode = 20;
	public static final int ConfirmingTxn = 21;
	public static final int RejectingTxn = 22;
	public static final int FinalResultReceived = 23;
	public static final int VoiceReferral = 24;
	public static final int RemoveCard = 25;
	public static final int AuthResultError = 26;
	public static final int FallbackToSwipeDisabled = 27;
	public static final int DownloadingFile = 28;
	public static final int UpdatingPED = 29;
	public static final int InvalidPEDConfig = 30;
	public static final int CardDataRetrieval = 31;
	public static final int StartingTransaction = 32;
	public static final int PerformingDownload = 33;
	public static final int RequestingReport = 34;
	public static final int GratuitySelectionRequired = 35;
	public static final int ExpiryDateRequired = 36;
	public static final int StartDateRequired = 37;
	public static final int IssueNumberRequired = 38;
	public static final int AVSHouseNumberRequired = 39;
	public static final int AVSPostCodeRequired = 40;
	public static final int CSCRequired = 41;
	public static final int CustomerPresentNotPresentSelectionRequired = 42;
	public static final int CustomerNotPresentOptionSelectionRequired = 43;
	public static final int EnterChargeAuthCode = 44;
	public static final int LoginRequired = 45;
	public static final int Ready = 46;
	public static final int CardNotAccepted = 47;
	public static final int CardBlocked = 48;
	public static final int TransactionCancelled = 49;
	public static final int InvalidExpiry = 50;
	public static final int GrauityInvalid = 51;
	public static final int InvalidCard = 52;
	public static final int PrintingCustomerReceipt = 53;
	public static final int InitialisingPED = 54;
	public static final int PEDUnavailable = 55;
	public static final int CardAppSelection = 56;
	public static final int RetryDownload = 57;
	public static final int RestartAfterSoftwareUpdate = 58;
	public static final int RequestingDCC = 59;
	public static final int DCCCurrencyChoice = 60;
	public static final int CardholderDCCCurrencyChoice = 61;
	public static final int UnsafeDownload = 62;
	public static final int UnexpectedLogin = 63;
	public static final int StartBarclaysBonusTxn = 64;
	public static final int UpdateBarclaysBonusTxn = 65;
	public static final int CancelBarclaysBonusTxn = 66;
	public static final int ConfirmGratuity = 67;
	public static final int RegisterForAccountOnFileDecision = 68;
	public static final int AwaitingTokenID = 69;
	
	/**
	 * After 69 the status ids are sparse: the next two are 75 and 76, and a value such as 72
	 * equals no constant in this interface.
	 */
	public static final int DownloadStillBeingPrepared = 75;
	public static final int ServerConnectionFailed = 76;

	public static final int LicenceDetailConfirmation = 109;
	
	/**
	 * From here the status values do not rise in declaration order: PrintingCustomerReceiptSocket
	 * is 530 while PartialPayment, declared after it, is 181, so a range test must be written
	 * against values, not positions.
	 */
	public static final int PrintingSVSReceipt = 112;
	public static final int ConfirmParkRetailGiftAuthorisation = 134;
	public static final int PrintingParkRetailGiftReceipt = 135;
	public static final int UpdateTransactionValueDecision = 137;
	public static final int IVRRequired = 150;
	public static final int SVSPartialPayment = 151;
	public static final int ConfirmAuthorisation = 152;
	
	public static final int PrintingReceiptSocket = 170;
	
	public static final int PrintingCustomerReceiptSocket = 530;
	
	public static final int PartialPayment = 181;
	
	
	
	/**
	 * Action ids start a new numbering space that reuses status values: BypassPIN is 1 like
	 * WaitingForGratuity, and ContinueTxn is 2 like GratuityBeingEntered, so a switch mixing both
	 * groups would not compile because of duplicate case labels.
	 */
	public static final int BypassPIN = 1;
	public static final int ContinueTxn = 2;
	public static final int ConfirmSignature = 3;
	public static final int RejectSignature = 4;
	public static final int ReprintReceipt = 5;
	public static final int KeyedEntryRequired = 6;
	public static final int VoiceReferralAuthorised = 7;
	public static final int VoiceReferralRejected = 8;
	/**
	 * Action ids are sparse: 9 to 11 are skipped between VoiceReferralRejected at 8 and
	 * CancelTransaction at 12, and more gaps follow, so values cannot be assumed consecutive.
	 */
	public static final int CancelTransaction = 12;
	public static final int AlternatePayment = 13;
	/**
	 * ChangeCardAction is 19 while the status ChangeCard is 8; the names share a stem but the
	 * codes belong to different groups.
	 */
	public static final int ChangeCardAction = 19;
	public static final int ConfirmAuthCodeAction = 20;
	public static final int RejectAuthCode = 21;
	public static final int ChargeAuthCode = 22;
	public static final int ReverseUATICCTxn = 23;
	public static final int RetryDevice = 24;
	public static final int ContinueWithoutDevice = 25;
	public static final int AbortDeviceConnectivity  = 26;
	public static final int RetryDownloadAction = 27;
	public static final int CancelDownload = 28;
	public static final int CashbackRequired = 29;
	public static final int CashbackNotRequired = 30;
	public static final int Restart = 31;
	public static final int AcceptUnsafeDownload = 32;
	public static final int RejectUnsafeDownload = 33;
	public static final int ReplaceAccount = 34;
	public static final int CancelReplaceAccount = 35;
	public static final int AccountOnFileRegistrationRequired = 38;
	public static final int AccountOnFileRegistrationNotRequired = 39;
	public static final int ReconnectToServer = 40;
	public static final int AbortReconnectToServer = 41;
	public static final int AcceptLicenceKey = 46;
	public static final int RejectLicenceKey = 47;
    public static final int ConfirmParkRetailGiftTransaction = 52;
    public static final int ReverseParkRetailGiftTransaction = 53;
    public static final int NoTransactionValueUpdateRequired = 55;
    public static final int TransactionValueUpdateRequired = 56;
    public static final int AcceptPartPayment = 65;
    public static final int RejectPartPayment = 66; 
    
    
    /*
	 * Transaction Ids for Socket Communication
	 */    
    public static final int SVS_BALANCE_ENQUIRY = 0x0000;
    /**
     * Written in hexadecimal but just 0 to 13; SVS_ISSUE_VIRTUAL_CARD at 0x000A is 10 and
     * SVS_CASH_OUT at 0x000D is 13.
     */
    public static final int SVS_PRE_AUTHORIZATION = 0x0001;
    public static final int SVS_REDEMPTION = 0x0002;
    public static final int SVS_TIP = 0x0003;
    public static final int SVS_CANCELLATION = 0x0004;
    public static final int SVS_RETURN = 0x0005;
    public static final int SVS_CARD_RELOAD = 0x0006;
    public static final int SVS_PRE_AUTH_COMPLETION = 0x0007;
    public static final int SVS_ACTIVATE_CARD = 0x0008;
    public static final int SVS_ISSUE_CARD = 0x0009;
    public static final int SVS_ISSUE_VIRTUAL_CARD = 0x000A;
    public static final int SVS_REVERSAL = 0x000B;
    public static final int SVS_NETWORK_MESSAGE = 0x000C;
    public static final int SVS_CASH_OUT = 0x000D;
    
    /**
     * CARD_WAIT_CANCELLED and TRANSACTION_CANCELLED below share the value -99, so a comparison
     * against either matches the same code and the two cannot be told apart by value.
     */
    public static final int CARD_WAIT_CANCELLED = -99;
	
	/**
	 * A literal marker of seven characters, not an empty string, so a test with isEmpty or against
	 * "" does not match it.
	 */
	public static final String BLANK = "<Blank>";	
	/**
	 * These result codes are negative, so none can collide with the status, action or transaction
	 * ids above, which are all zero or greater.
	 */
	public static final int EFT_SYSTEM_NOT_CONFIGURED = -21;    
	public static final int USER_ALREADY_LOGGED_IN = -84;
	public static final int LOGIN_REQUIRED = -85;
    public static final int SERVICE_NOT_ALLOWED = -90;

    public static final int TRANSACTION_CANCELLED = -99;
    
    /**
     * The type selectors reuse 0 and 1, the same values as SVS_BALANCE_ENQUIRY and
     * SVS_PRE_AUTHORIZATION, so a card type and a transaction id have to be kept in separate
     * fields.
     */
    public static final int GIFT_CARD_TYPE_PARK_RETAIL = 0x0000;
    public static final int GIFT_CARD_TYPE_SVS = 0x0001;
    
    /** Constant for system's native GBP **/
    public static final String GBP = "826";
}
