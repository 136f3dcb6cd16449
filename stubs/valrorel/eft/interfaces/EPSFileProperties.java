package valrorel.eft.interfaces;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;

/**
 * Stand-in for the host framework's file settings: EPSProperties loaded from a file, a relative
 * name being found in the folder the host runs in. A missing file gives empty settings.
 */
public class EPSFileProperties extends EPSProperties {

	private static final long serialVersionUID = 1L;
	private static final EPSLogger log = EPSLogger.getEPSLogger(EPSFileProperties.class);

	public EPSFileProperties(String argFile) {
		File file = new File(argFile);
		if (!file.isAbsolute()) {
			file = new File(EFTLink.PRIMARY_ROOT, argFile);
		}
		try (InputStream in = new FileInputStream(file)) {
			load(in);
		} catch (IOException e) {
			log.warn("cannot read " + file + ": " + e.getMessage());
		}
	}
}
