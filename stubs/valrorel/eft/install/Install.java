package valrorel.eft.install;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in for the host framework's installer, keeping the one call the core makes: updating
 * settings in a properties file.
 */
public final class Install {

	private Install() {
	}

	/**
	 * Sets each key of argProperties in argFile: a line holding the key gets the new value, other
	 * lines stay as they are, and keys not yet in the file are added at its end.
	 */
	public static void updateFile(String argFile, Properties argProperties) {
		Path path = Paths.get(argFile);
		try {
			List<String> lines = Files.exists(path) ? Files.readAllLines(path, StandardCharsets.UTF_8) : new ArrayList<>();
			Set<String> written = new HashSet<>();
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i).trim();
				if (line.startsWith("#") || line.startsWith("!")) {
					continue;
				}
				String key = line.split("[=:\\s]", 2)[0];
				if (argProperties.containsKey(key)) {
					lines.set(i, key + "=" + argProperties.getProperty(key));
					written.add(key);
				}
			}
			for (String key : argProperties.stringPropertyNames()) {
				if (!written.contains(key)) {
					lines.add(key + "=" + argProperties.getProperty(key));
				}
			}
			Files.write(path, lines, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("cannot update " + argFile, e);
		}
	}
}
