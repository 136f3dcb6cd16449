/*
 * Encrypts and decrypts values with a secret key held in a PKCS12 keystore file, which is resolved
 * against EFTLink.PRIMARY_ROOT when its path is relative. The key is loaded from the file again on
 * every encrypt and decrypt call. keyExists returns false whenever the file cannot be read, and
 * the IV is as long as the cipher's block size.
 */
package valrorel.eft.common.encryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import valrorel.eft.common.EFTLink;

/**
 * Stand-in for the host framework's credential encryption: a secret key kept in a PKCS12
 * keystore file, a random IV for each value, cipher text and IV as Base64. The cipher is named
 * by the keystore.cipher.type setting that EncryptorUtils writes beside the values.
 */
public class Encryptor {

	public static final String KEYGEN_TYPE = "keystore.keygen.type";
	public static final String CIPHER_TYPE = "keystore.cipher.type";
	public static final String KEY_SIZE = "keystore.key.size";
	public static final String ITERATIONS = "keystore.iterations";
	public static final String DEFAULT_KEYGEN_TYPE = "AES";
	public static final String DEFAULT_CIPHER_TYPE = "AES/CBC/PKCS5Padding";
	public static final String DEFAULT_KEY_SIZE = "256";
	public static final String DEFAULT_ITERATIONS = "10000";

	static final String ALIAS = "credentials";
	static final char[] STORE_PASSWORD = "ocius-credentials".toCharArray();

	private final File keystore;
	private final String cipherType;

	public Encryptor(String argKeystore, Properties argProperties) {
		File file = new File(argKeystore);
		keystore = file.isAbsolute() ? file : new File(EFTLink.PRIMARY_ROOT, argKeystore);
		cipherType = argProperties.getProperty(CIPHER_TYPE, DEFAULT_CIPHER_TYPE);
	}

	public boolean keyExists() {
		try {
			return loadKey() != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Decrypts Base64 cipher text with its Base64 IV; a missing IV or key throws.
	 */
	public byte[] decrypt(String argValue, String argIv) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		if (argValue == null || argIv == null || argIv.isEmpty()) {
			throw new InvalidAlgorithmParameterException("no IV for the encrypted value");
		}
		Cipher cipher = Cipher.getInstance(cipherType);
		cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(Base64.getDecoder().decode(argIv)));
		return cipher.doFinal(Base64.getDecoder().decode(argValue));
	}

	/**
	 * @return the Base64 cipher text and the Base64 IV
	 */
	public String[] encrypt(String argText) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(cipherType);
		byte[] iv = new byte[cipher.getBlockSize()];
		new SecureRandom().nextBytes(iv);
		cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(argText.getBytes(StandardCharsets.UTF_8));
		return new String[] { Base64.getEncoder().encodeToString(encrypted), Base64.getEncoder().encodeToString(iv) };
	}

	private SecretKey key() throws InvalidKeyException {
		try {
			SecretKey key = loadKey();
			if (key != null) {
				return key;
			}
		} catch (Exception e) {
			throw new InvalidKeyException("cannot read " + keystore + ": " + e.getMessage(), e);
		}
		throw new InvalidKeyException("no key in " + keystore);
	}

	private SecretKey loadKey() throws GeneralSecurityException, IOException {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			store.load(in, STORE_PASSWORD);
		}
		KeyStore.Entry entry = store.getEntry(ALIAS, new KeyStore.PasswordProtection(STORE_PASSWORD));
		return entry instanceof KeyStore.SecretKeyEntry ? ((KeyStore.SecretKeyEntry) entry).getSecretKey() : null;
	}
}
