package valrorel.eft.ocius_sentinel;

import valrorel.eft.common.log.EPSLogger;

/**
 * Sentinel Progress Connector. This is a {@link Runnable Runnable}
 * for creating the socket connection for us to receive messages from Sentinel
 */
public class ProgressConnector implements Runnable {

    private int logCounter = 0;
    private volatile boolean stopped = false;
    private volatile boolean stopSocket = false;
    private final boolean sendUpdateToPOS;
	private ISentinelProgressListener core;

	/* getting common logger object */
    private static final EPSLogger log = EPSLogger.getEPSLogger(ProgressConnector.class);

    public ProgressConnector(ISentinelProgressListener core, boolean argSendUpdateToPos) {
    	this.core = core;
    	sendUpdateToPOS = argSendUpdateToPos;
    	log.info("Connecting on progress socket...");
    }
    
    /**
     * Runs a progress connector, constantly trying to connect to progress socket
     * until stopped
     */
    public void run() {
    	try {
    		// Polls once a second until stop() is called. An interrupt during sleep is logged
    		// and the loop goes on.
    		while (!stopped) {
        		if (core.getProgressSocketThread() == null || !core.getProgressSocketThread().isAlive()) {
        			/* 
        			 * Connecting again if Progress socket did not connect and disconnects due to some exception
        			 */
    			    try {
    			    	/*
 						 * create a progress socket through init and set the thread
 						 */
    			    	log.info("Progress socket Starting");
    			    	core.setProgressSocketThread(core, sendUpdateToPOS);
    			    	logCounter = 0;
    			    	log.info("Progress socket connected");
    			    } catch (Exception e) {
    			    	// A partly started socket thread is stopped and cleared so the next pass
    			    	// starts over.
    			    	if (core.getProgressSocketThread() != null) {
    			    		core.getProgressSocketThread().interrupt();
    			    		core.clearProgressSocketThread();
    			    	}
    			    	// Logs the first failure and then every fifth one (counts 0, 5, 10), while
    			    	// retrying every second.
    			    	if (logCounter++ % 5 == 0) {
    			    		log.warn("Failed to connect on progress socket (" + e.getMessage() + ") - will retry...");
    			    	}
    			    } finally {
    			    	log.debug("Progress Socket Stop State is set to false");
    			    	// Reset after every attempt, so a stop request made before it does not
    			    	// close the new socket.
    			    	setProgressSocketStopState(false);
    			    }
        		} else if (stopSocket) {
        			// Reached only when a socket exists. After it is cleared, the next pass finds
        			// none and reconnects, so a stop request restarts the socket rather than
        			// ending it.
        			if (core.getProgressSocketThread() != null) {
        				core.getProgressSocketThread().interrupt();
        				core.clearProgressSocketThread();
        			}
        		}
            	try {
    				Thread.sleep(1000);
    			} catch (InterruptedException e) {
    				log.info("Progress connector received interrupt");
    			}
        	}
    	} catch (Exception e) {
			log.info("Progress connector received interrupt");
		}
    	log.info("Progress connector has stopped");
    }
    
    /**
     * Signals stopping of this component.
     */
    public void stop() {
    	stopped = true;
    	log.info("Stop called on progress connector");
    }
    
    /**
	 * Method to get stop state of progress socket
	 * @return the flag
	 */
	public boolean getProgressSocketStopState() {
		return stopSocket;
	}
	
	/**
	 * Method to set the stop state of progress socket
	 * @param argStopSocket The progress socket stop flag
	 */
	public void setProgressSocketStopState(boolean argStopSocket) {
		this.stopSocket = argStopSocket;
	}
}
