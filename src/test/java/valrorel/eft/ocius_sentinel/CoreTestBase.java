package valrorel.eft.ocius_sentinel;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * A test through the real core and the Sentinel stand-in: a fresh folder and harness for each
 * test, shut down after it.
 */
abstract class CoreTestBase {

	@TempDir
	Path dir;

	Harness harness;

	Harness harness() throws Exception {
		harness = new Harness(dir);
		return harness;
	}

	/** A command that the core may run as ocius.sentinel.exe.path: it creates argMarker. */
	Path restartScript(Path argMarker) throws Exception {
		Path script = dir.resolve("restart.sh");
		Files.writeString(script, "#!/bin/sh\ntouch " + argMarker + "\n");
		script.toFile().setExecutable(true);
		return script;
	}

	@AfterEach
	void tearDown() {
		if (harness != null) {
			harness.close();
		}
	}
}
