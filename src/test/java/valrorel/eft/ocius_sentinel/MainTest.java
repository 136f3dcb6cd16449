/*
 * Runs Main, Version and GiftCard through their static main methods, with standard input and
 * output swapped for in-memory streams, and checks what they print and write. Each test gets a
 * fresh temporary folder holding a small properties file, and EFTLink.PRIMARY_ROOT points there
 * for the test. Encryption tests first create the keystore with -k, because -e without a keystore
 * leaves the file untouched. Results are checked by decrypting each property with its matching .iv
 * property through Encryptor.
 */
package valrorel.eft.ocius_sentinel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.encryption.Encryptor;
import valrorel.eft.interfaces.EPSFileProperties;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.ocius_sentinel.giftcard.GiftCard;

/**
 * The command-line jobs: Main's switches, Version, the gift card harness and KeyStoreManager.
 */
class MainTest {

	@TempDir
	Path dir;

	private String keystore;
	private String properties;
	/**
	 * These are captured when the test instance is built, before setUp, so tearDown can put back
	 * the real streams and root even after a test changes them.
	 */
	private final PrintStream savedOut = System.out;
	private final InputStream savedIn = System.in;
	private final File savedRoot = EFTLink.PRIMARY_ROOT;

	@BeforeEach
	void setUp() throws Exception {
		keystore = dir.resolve("ocius.keystore").toString();
		properties = dir.resolve("ocius.properties").toString();
		// The starting file holds one setting and one comment line; later assertions check that
		// both survive every rewrite, in their original order.
		Files.writeString(Path.of(properties), "ip.address=127.0.0.1\n# a comment\n");
		// PRIMARY_ROOT is static and shared, so it is restored in tearDown to keep other tests
		// from seeing the temporary folder.
		EFTLink.PRIMARY_ROOT = dir.toFile();
	}

	@AfterEach
	void tearDown() {
		System.setOut(savedOut);
		System.setIn(savedIn);
		EFTLink.PRIMARY_ROOT = savedRoot;
	}

	/** Runs a program's main with standard input, returning what it printed. */
	private String run(String argInput, Runnable argProgram) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		System.setIn(new ByteArrayInputStream(argInput.getBytes(StandardCharsets.UTF_8)));
		// The finally block restores the real streams even when the program throws, so the failure
		// is reported on the real console.
		try {
			argProgram.run();
		} finally {
			System.setOut(savedOut);
			System.setIn(savedIn);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	private String main(String argInput, String... argArgs) {
		return run(argInput, () -> Main.main(argArgs));
	}

	/**
	 * Reads the ciphertext under argKey and its IV under argKey + ".iv", for example user.pin and
	 * user.pin.iv, then decrypts with the keystore's key.
	 */
	private String decrypt(String argKey) throws Exception {
		EPSProperties file = new EPSFileProperties(properties);
		return new String(new Encryptor(keystore, file).decrypt(file.getProperty(argKey), file.getProperty(argKey + ".iv")),
				StandardCharsets.UTF_8);
	}

	private void encryptCredentials() {
		main("", "-k", keystore, properties);
		// The five input lines answer the prompts in order: user.id, user.pin, manager.pin,
		// account.id and transax.account.id, as the decrypt checks below confirm.
		main("user7\n1234\n5555\nACC-9\nTX-3\n", "-e", keystore, properties);
	}

	@Test
	void createsKeystoreWithNewKey() throws Exception {
		assertTrue(main("", "-k", keystore, properties).contains("created"));
		assertTrue(new Encryptor(keystore, new EPSFileProperties(properties)).keyExists());
		assertTrue(Files.readString(Path.of(properties)).contains("# a comment"));
	}

	@Test
	void encryptsOneTextAndPrintsCipherTextAndIv() throws Exception {
		main("", "-k", keystore, properties);
		String out = main("", "-e", keystore, properties, "hello");
		// The (?s) flag lets .* span newlines, so the whole output is reduced to the token after
		// "Cipher text: ". If the label is absent, the output stays unchanged and the decrypt
		// below fails.
		String cipher = out.replaceAll("(?s).*Cipher text: (\\S+).*", "$1");
		String iv = out.replaceAll("(?s).*IV: (\\S+).*", "$1");
		assertEquals("hello", new String(new Encryptor(keystore, new EPSFileProperties(properties)).decrypt(cipher, iv)));
		// Encrypting one given text only prints it; the properties file does not gain the
		// ciphertext.
		assertFalse(Files.readString(Path.of(properties)).contains(cipher));
	}

	@Test
	void encryptsTheFivePromptedCredentialsIntoTheFile() throws Exception {
		encryptCredentials();
		String file = Files.readString(Path.of(properties));
		assertTrue(file.startsWith("ip.address=127.0.0.1\n# a comment\n"));
		assertFalse(file.contains("user7"));
		assertEquals("user7", decrypt("user.id"));
		assertEquals("1234", decrypt("user.pin"));
		assertEquals("5555", decrypt("manager.pin"));
		assertEquals("ACC-9", decrypt("account.id"));
		assertEquals("TX-3", decrypt("transax.account.id"));
	}

	@Test
	void recreatesKeyAndReEncryptsWithTheGivenSettings() throws Exception {
		encryptCredentials();
		String before = new EPSFileProperties(properties).getProperty("user.pin");
		assertTrue(main("", "-r", keystore, properties, "AES", "AES/CBC/PKCS5Padding", "128", "20000").contains("file is updated"));
		EPSProperties file = new EPSFileProperties(properties);
		// A new key gives a different ciphertext for the same PIN, yet decrypting it still yields
		// 1234, and the last setting is stored as keystore.iterations.
		assertFalse(before.equals(file.getProperty("user.pin")));
		assertEquals("20000", file.getProperty("keystore.iterations"));
		assertEquals("1234", decrypt("user.pin"));
		assertEquals("TX-3", decrypt("transax.account.id"));
	}

	@Test
	void recreateFailsWithoutChangingTheFileWhenAnIvIsMissing() throws Exception {
		encryptCredentials();
		// With user.pin.iv removed, -r must fail and leave the file exactly as it was, byte for
		// byte.
		String file = Files.readString(Path.of(properties)).replaceAll("user.pin.iv=.*\n", "");
		Files.writeString(Path.of(properties), file);
		main("", "-r", keystore, properties);
		assertEquals(file, Files.readString(Path.of(properties)));
	}

	@Test
	void encryptionNeedsAnExistingKeystore() throws Exception {
		String out = main("user7\n1234\n5555\nACC-9\nTX-3\n", "-e", keystore, properties);
		assertFalse(out.contains("file is updated"));
		assertFalse(Files.readString(Path.of(properties)).contains("user.id"));
	}

	@Test
	void printsVersionFromTheManifest() {
		String main = main("", "-v").trim();
		// The expected output is the name, three dot-separated numbers and a 12-digit number;
		// Version.main prints the same text without the name.
		assertTrue(main.matches("OciusSentinelCore \\d+\\.\\d+\\.\\d+ \\d{12}"), main);
		assertEquals(main, "OciusSentinelCore " + run("", () -> Version.main()).trim());
	}

	@Test
	void printsUsageWithoutAKnownSwitch() {
		assertTrue(main("").startsWith("Usage: OciusSentinelCore"));
		assertTrue(main("", "-x").startsWith("Usage: OciusSentinelCore"));
		// A bare "k" without the dash counts as an unknown switch.
		assertTrue(main("", "k").startsWith("Usage: OciusSentinelCore"));
	}

	@Test
	void giftCardHarnessPrintsSvsAndPrgSalesOfOne() throws Exception {
		Files.writeString(Path.of(properties), "account.id=ACC1\nflexecash.account.id=FLX2\n");
		// The SVS line takes account.id and the PRG line takes flexecash.account.id from the file;
		// the SVS line's trailing fields vary per run, so they are matched only by their digit
		// patterns.
		assertTrue(run("", () -> GiftCard.main("SVS")).matches("SVS,2,1,ACC1,,\\d{4}/\\d\\d/\\d\\d,\\d{6}"));
		assertEquals("PRG,0,1,220401 63 ? 2,FLX2", run("", () -> GiftCard.main("FLEXECASH")));
	}

	@Test
	@SuppressWarnings("deprecation")
	void keyStoreManagerKeepsASecretUnderAnAlias() throws Exception {
		KeyStoreManager manager = new KeyStoreManager();
		String store = dir.resolve("secrets.jceks").toString();
		manager.create(store);
		manager.putChars(store, "pin", "s3cret".toCharArray(), "saltsalt", 20000);
		// A second alias with a different iteration count must not disturb the first secret.
		manager.putChars(store, "other", "x".toCharArray(), "saltsalt", 5000);
		assertArrayEquals("s3cret".toCharArray(), manager.getChars(store, "pin"));
		// getBytes returns the same secret as US-ASCII bytes.
		assertArrayEquals("s3cret".getBytes(StandardCharsets.US_ASCII), manager.getBytes(store, "pin"));
	}
}
