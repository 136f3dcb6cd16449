package valrorel.eft.ocius_sentinel;

/**
 * Sentinel Progress Listeners act upon any progress messages received from the progress
 * socket connection.
 */
public interface ISentinelProgressListener {

	/**
	 * This method is called when a HOST_DISPLAY progress message is received.
	 *  
	 * @param argMessage the message passed by the Sentinel core
	 * @return whether the message was displayed OK
	 */
	public boolean hostDisplay(String argMessage);
	
	/**
	 * Whether the processing is related to an administration menu action.
	 */
	public boolean isAdminMenuAction();
	
	/**
     * Tells the current PC/POS/Server IP Address to which it is started/UP. Begin connection based progress
     * sockets from Core will be initiated to this IP Address.
     *
     * @return 		the IP address of the PC for connecting to the progress socket at the PC on which
     * 				Sentinel is running
     */
    public String getIpAddress();
    
    /**
     * Tells the current PC/POS/Server IP Port to which it is started/UP. Begin connection based progress
     * sockets from Core will be initiated to this IP Port.     
     *
     * @return 		the IP port of the PC for connecting to the progress socket at the PC on which
     * 				Sentinel is running
     */
    public String getProgressIpPort();
    
    /**
     * Sets the status of the progress socket
     */
    public void setStatus(int statusId, String argText);
    
    /**
     * Takes the same statusId and argText pair as setStatus, but returns a String instead of
     * applying it.
     */
    public String getMappedStatusText(int statusId, String argText);
    
    /**
     * @return Auto Translate Status Messages
     */
    public boolean isAutoTranslateStatusMessages();
    
    /**
     * @return Is Space Out Status Messages
     */
    public boolean isSpaceOutStatusMessages();    
    
    
    /**
     * Remove the progress socket threads
     */
    public SentinelProgressSocket clearProgressSocketThread();
      
    /**
     * Sets the property for the progress socket threads
     */
    public SentinelProgressSocket setProgressSocketThread(ISentinelProgressListener argInterface, boolean argSendUpdateToPos);
    
    /**
     * Returns the Progress socket thread
     */
    public SentinelProgressSocket getProgressSocketThread();
}
