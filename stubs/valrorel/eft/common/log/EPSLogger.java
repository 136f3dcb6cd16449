package valrorel.eft.common.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host framework's logger; hands each call on to java.util.logging.
 */
public class EPSLogger {

	private final Logger logger;

	private EPSLogger(Logger argLogger) {
		logger = argLogger;
	}

	public static EPSLogger getEPSLogger(Class<?> argClass) {
		return new EPSLogger(Logger.getLogger(argClass.getName()));
	}

	public void trace(Object argMessage) {
		log(Level.FINEST, argMessage, null);
	}

	public void debug(Object argMessage) {
		log(Level.FINE, argMessage, null);
	}

	public void info(Object argMessage) {
		log(Level.INFO, argMessage, null);
	}

	public void warn(Object argMessage) {
		log(Level.WARNING, argMessage, null);
	}

	public void error(Object argMessage) {
		log(Level.SEVERE, argMessage, argMessage instanceof Throwable ? (Throwable) argMessage : null);
	}

	public void error(Object argMessage, Throwable argThrown) {
		log(Level.SEVERE, argMessage, argThrown);
	}

	private void log(Level argLevel, Object argMessage, Throwable argThrown) {
		if (logger.isLoggable(argLevel)) {
			logger.logp(argLevel, logger.getName(), null, String.valueOf(argMessage), argThrown);
		}
	}
}
