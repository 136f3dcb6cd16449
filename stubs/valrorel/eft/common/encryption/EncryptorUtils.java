package valrorel.eft.common.encryption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.PBEParameterSpec;

import valrorel.eft.install.Install;
import valrorel.eft.interfaces.EPSFileProperties;
import valrorel.eft.interfaces.EPSProperties;

/**
 * Stand-in for the host framework's keystore tool behind the core's command line: creating the
 * keystore, encrypting credentials into the properties file and moving them to a new key.
 */
public final class EncryptorUtils {

	private EncryptorUtils() {
	}

	/**
	 * Creates the keystore with a new key, using the settings already in argProperties or the
	 * defaults, and writes those settings into argProperties.
	 */
	public static void createKeystore(String argKeystore, String argProperties) throws GeneralSecurityException, IOException {
		EPSProperties file = new EPSFileProperties(new File(argProperties).getAbsolutePath());
		EPSProperties settings = createKeystore(argKeystore, file.getProperty(Encryptor.KEYGEN_TYPE),
				file.getProperty(Encryptor.CIPHER_TYPE), file.getProperty(Encryptor.KEY_SIZE),
				file.getProperty(Encryptor.ITERATIONS));
		Install.updateFile(argProperties, settings);
		System.out.println(argKeystore + " created");
	}

	/**
	 * Encrypts argText, printing its cipher text and IV, or, when it is empty, each answer to the
	 * prompts of argRows ({prompt, key, IV key}) read from standard input.
	 *
	 * @return the encrypted values and IVs by key, empty for argText
	 */
	public static EPSProperties handleEncryption(String argKeystore, String argProperties, String argText,
			String[][] argRows) throws NoSuchAlgorithmException, NoSuchPaddingException {
		Encryptor encryptor = existing(argKeystore, argProperties);
		EPSProperties encrypted = new EPSProperties();
		try {
			if (argText != null && !argText.isEmpty()) {
				String[] value = encryptor.encrypt(argText);
				System.out.println("Cipher text: " + value[0]);
				System.out.println("IV: " + value[1]);
				return encrypted;
			}
			BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
			for (String[] row : argRows) {
				System.out.print(row[0]);
				System.out.flush();
				String answer = console.readLine();
				if (answer == null) {
					throw new IOException("no answer to '" + row[0].trim() + "'");
				}
				String[] value = encryptor.encrypt(answer.trim());
				encrypted.setProperty(row[1], value[0]);
				encrypted.setProperty(row[2], value[1]);
			}
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			throw e;
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException("cannot encrypt: " + e.getMessage(), e);
		}
		return encrypted;
	}

	/**
	 * Decrypts each value of argKeyIvKeys (value key to IV key) found in argProperties with the
	 * present key, replaces the keystore with a new key made with the given settings (defaults
	 * where null) and encrypts the values again.
	 *
	 * @return the new values, IVs and settings
	 */
	public static EPSProperties recreateKeystore(String argKeystore, String argProperties, String argKeygenType,
			String argCipherType, String argKeySize, String argIterations, Map<String, String> argKeyIvKeys) {
		try {
			EPSProperties file = new EPSFileProperties(new File(argProperties).getAbsolutePath());
			Encryptor old = existing(argKeystore, argProperties);
			EPSProperties plain = new EPSProperties();
			for (Map.Entry<String, String> entry : argKeyIvKeys.entrySet()) {
				String value = file.getProperty(entry.getKey());
				if (value != null && !value.isEmpty()) {
					plain.setProperty(entry.getKey(), new String(old.decrypt(value, file.getProperty(entry.getValue())), "UTF-8"));
				}
			}
			EPSProperties result = createKeystore(argKeystore, argKeygenType, argCipherType, argKeySize, argIterations);
			Encryptor encryptor = new Encryptor(argKeystore, result);
			for (String key : plain.stringPropertyNames()) {
				String[] value = encryptor.encrypt(plain.getProperty(key));
				result.setProperty(key, value[0]);
				result.setProperty(argKeyIvKeys.get(key), value[1]);
			}
			return result;
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException("cannot re-encrypt " + argProperties + ": " + e.getMessage(), e);
		}
	}

	private static Encryptor existing(String argKeystore, String argProperties) {
		Encryptor encryptor = new Encryptor(new File(argKeystore).getAbsolutePath(),
				new EPSFileProperties(new File(argProperties).getAbsolutePath()));
		if (!encryptor.keyExists()) {
			throw new IllegalStateException("no key in " + argKeystore + " - create it with -k");
		}
		return encryptor;
	}

	private static EPSProperties createKeystore(String argKeystore, String argKeygenType, String argCipherType,
			String argKeySize, String argIterations) throws GeneralSecurityException, IOException {
		EPSProperties settings = new EPSProperties();
		settings.setProperty(Encryptor.KEYGEN_TYPE, argKeygenType == null ? Encryptor.DEFAULT_KEYGEN_TYPE : argKeygenType);
		settings.setProperty(Encryptor.CIPHER_TYPE, argCipherType == null ? Encryptor.DEFAULT_CIPHER_TYPE : argCipherType);
		settings.setProperty(Encryptor.KEY_SIZE, argKeySize == null ? Encryptor.DEFAULT_KEY_SIZE : argKeySize);
		settings.setProperty(Encryptor.ITERATIONS, argIterations == null ? Encryptor.DEFAULT_ITERATIONS : argIterations);

		KeyGenerator generator = KeyGenerator.getInstance(settings.getProperty(Encryptor.KEYGEN_TYPE));
		generator.init(Integer.parseInt(settings.getProperty(Encryptor.KEY_SIZE)));
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, Encryptor.STORE_PASSWORD);
		store.setEntry(Encryptor.ALIAS, new KeyStore.SecretKeyEntry(generator.generateKey()),
				new KeyStore.PasswordProtection(Encryptor.STORE_PASSWORD, "PBEWithHmacSHA256AndAES_256",
						new PBEParameterSpec(salt, Integer.parseInt(settings.getProperty(Encryptor.ITERATIONS)))));
		try (OutputStream out = new FileOutputStream(argKeystore)) {
			store.store(out, Encryptor.STORE_PASSWORD);
		}
		return settings;
	}
}
