package valrorel.eft.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valrorel.eft.common.log.EPSLogger;

/**
 * Stand-in for the host framework's entry point, keeping what the core reads of it: the folder
 * the host runs in and the copying of a core's default files out of its jar.
 */
public final class EFTLink {

	private static final EPSLogger log = EPSLogger.getEPSLogger(EFTLink.class);

	/**
	 * The folder the host runs in; a host embedding cores elsewhere points it there.
	 */
	public static File PRIMARY_ROOT = new File(System.getProperty("user.dir"));

	private EFTLink() {
	}

	/**
	 * Copies each file of the classpath folder argResourceFolder that is missing from
	 * PRIMARY_ROOT/argWorkingFolder (PRIMARY_ROOT itself when null) into it. argFlags is not read.
	 */
	public static void checkExists(String argResourceFolder, String argWorkingFolder, int argFlags) {
		String folder = argResourceFolder.endsWith("/") ? argResourceFolder : argResourceFolder + "/";
		File target = argWorkingFolder == null ? PRIMARY_ROOT : new File(PRIMARY_ROOT, argWorkingFolder);
		URL url = EFTLink.class.getClassLoader().getResource(folder);
		if (url == null) {
			log.warn("no resource folder " + folder);
			return;
		}
		try {
			target.mkdirs();
			if ("jar".equals(url.getProtocol())) {
				JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
				for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
					JarEntry entry = entries.nextElement();
					String name = entry.getName();
					if (name.startsWith(folder) && !entry.isDirectory() && name.indexOf('/', folder.length()) < 0) {
						try (InputStream in = jar.getInputStream(entry)) {
							copyIfMissing(in, new File(target, name.substring(folder.length())));
						}
					}
				}
			} else {
				for (File file : new File(url.toURI()).listFiles(File::isFile)) {
					try (InputStream in = Files.newInputStream(file.toPath())) {
						copyIfMissing(in, new File(target, file.getName()));
					}
				}
			}
		} catch (Exception e) {
			log.error("failed to copy " + folder + " to " + target, e);
		}
	}

	private static void copyIfMissing(InputStream argIn, File argFile) throws IOException {
		if (!argFile.exists()) {
			Files.copy(argIn, argFile.toPath());
			log.info("copied " + argFile);
		}
	}
}
