package valrorel.eft.common;

import java.io.File;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSFileProperties;
import valrorel.eft.interfaces.EPSProperties;

/**
 * Stand-in for the host framework's helpers that the core calls.
 */
public final class Utils {

	private static final EPSLogger log = EPSLogger.getEPSLogger(Utils.class);

	private Utils() {
	}

	public static boolean isNullOrEmpty(String argText) {
		return argText == null || argText.isEmpty();
	}

	public static boolean isWindows() {
		return File.separatorChar == '\\';
	}

	/**
	 * A core's settings: argFile read from EFTLink.PRIMARY_ROOT, then each "key=value" of
	 * argParams, then the host's properties over them.
	 */
	public static EPSProperties setConfigProperties(String argFile, String[] argParams, EPSProperties argProperties) {
		EPSProperties properties = new EPSFileProperties(argFile);
		if (argParams != null) {
			for (String param : argParams) {
				String[] pair = param.split("=", 2);
				if (pair.length == 2) {
					properties.setProperty(pair[0].trim(), pair[1].trim());
				} else {
					log.warn("ignoring parameter " + param);
				}
			}
		}
		if (argProperties != null) {
			properties.putAll(argProperties);
		}
		return properties;
	}
}
