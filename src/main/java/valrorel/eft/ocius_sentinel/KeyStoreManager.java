/*
 * Stores and reads secret char values in a JCEKS key store file, wrapping each value as a PBE
 * secret key under an alias. create writes an empty store, putChars adds or replaces an entry, and
 * getChars or getBytes read it back. Each call opens the store with a password derived from the
 * file's base name and protects the entry with one derived from its alias, so a store only opens
 * under the same file name it was written with.
 */
package valrorel.eft.ocius_sentinel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

@Deprecated
public class KeyStoreManager {

	private static final String JCEKS = "JCEKS";
	private static final String PBE = "PBE";

	/**
	 * Swaps the high and low four bits of each character's low byte, so 'e' (0x65) becomes 'V'
	 * (0x56); the 8-bit MsgBits drops any higher bits, so characters above 255 lose their high
	 * byte. With onlyAlphaNum, a swapped result outside A-Z, a-z and 0-9 falls back to the input
	 * character: 'A' (0x41) would give 0x14, a control code, so 'A' is kept.
	 */
	private char[] getPassword(String password, boolean onlyAlphaNum) {
		char[] output = new char[password.length()];
		for (int i = 0; i < password.length(); i++) {
			char c = password.charAt(i);
			MsgBits cBits = new MsgBits(MsgBits.BITS_8, c);
			long bottomNibble = cBits.getValue(0, 3);
			long topNibble = cBits.getValue(4, 7);
			
			cBits.setValue(0, 3, topNibble);
			cBits.setValue(4, 7, bottomNibble);
			char cOut = (char) cBits.getValue();
			
			if (onlyAlphaNum) {
				// Apply trap over ascii chars
				boolean isCharOK =	(cOut >= 'A' && cOut <= 'Z') 
									|| (cOut >= 'a' && cOut <= 'z')
									|| (cOut >= '0' && cOut <= '9');
				if (!isCharOK) {
					cOut = c;
				}
			}
			output[i] = cOut;
		}
		return output;
	}

	private char[] getPassword(String password) {
		return getPassword(password, false);
	}

	private char[] getAsciiPassword(String password) {
		return getPassword(password, true);
	}
	
	/**
	 * Deletes any file already at that path, so calling it on an existing store discards every
	 * entry; the new empty store is written under the name-derived password and errors from close
	 * are ignored.
	 */
	public void create(String keyStoreFileName) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
		File f = new File(keyStoreFileName);
		
		char[] keyStorePwd = getPassword(f.getName());
		
		if (f.exists()) {
			//noinspection ResultOfMethodCallIgnored
			f.delete();
		}
		
        //Create an empty instance of the Java Cryptography Extension KeyStore
		KeyStore ks = KeyStore.getInstance(JCEKS);
        //Initialise the empty KeyStore in memory
		ks.load(null, keyStorePwd);
        //Write the contents of the KeyStore cached in memory to file
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(keyStoreFileName);
			ks.store(fos, keyStorePwd);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch(Exception e) {}
			}
		}
	}

	/**
	 * Throws FileNotFoundException when the file is absent, so create has to have run before
	 * putChars or getChars can work.
	 */
	protected void loadKeyStore(KeyStore ks, String keyStoreFileName, char[] keyStorePwd) throws IOException, CertificateException, NoSuchAlgorithmException {
		FileInputStream in = null;
		try {
			in = new FileInputStream(keyStoreFileName);
			//Load the KeyStore file into the KeyStore object's memory from disk
			ks.load(in, keyStorePwd);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {}
			}
		}	
	}
	
	/**
	 * Opens the entry under the alias-derived password and asks the PBE factory for its key spec,
	 * whose password is the char array given to putChars. An alias with no entry makes getEntry
	 * return null, and ske.getSecretKey then throws NullPointerException.
	 */
	public char[] getChars(String keyStoreFileName, String alias) throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException, InvalidKeySpecException, UnrecoverableEntryException {
		File f = new File(keyStoreFileName);
		
		
		char[] keyStorePwd = getPassword(f.getName());
		char[] keyPwd = getAsciiPassword(alias);;
		
		
		KeyStore ks = KeyStore.getInstance(JCEKS);
		KeyStore.PasswordProtection keyStorePP = new KeyStore.PasswordProtection(keyPwd);
		loadKeyStore(ks, keyStoreFileName, keyStorePwd);
		SecretKeyFactory factory = SecretKeyFactory.getInstance(PBE);
		KeyStore.SecretKeyEntry ske = (KeyStore.SecretKeyEntry)ks.getEntry(alias, keyStorePP);
		PBEKeySpec keySpec = (PBEKeySpec)factory.getKeySpec(ske.getSecretKey(), PBEKeySpec.class);
		char[] password = keySpec.getPassword();
		return password;
	}

	public byte[] getBytes(String keyStoreFileName, String alias) throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException, InvalidKeySpecException, UnrecoverableEntryException {
		char[] source = getChars(keyStoreFileName, alias);
		byte[] destination  = new byte[source.length];
		for (int i = 0; i < source.length; i++) {
			// Each char is narrowed to its low byte, so the result matches the source only for
			// characters up to 255.
			destination[i] = (byte)source[i];
		}
		return destination;
	}
	
	public void putChars(String keyStoreFileName, String alias, char[] password, String salt, int iterations) throws InvalidKeySpecException, NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException {
		int localiterations = 10000;
		// Only counts strictly between 10000 and 100000 are taken; 50000 stays 50000, while 5000
		// and 100000 both become 10000.
		if (iterations > localiterations && iterations < 100000) {
			localiterations = iterations;
		}
		File f = new File(keyStoreFileName);
		
		char[] keyStorePwd = getPassword(f.getName());
		char[] keyPwd = getAsciiPassword(alias);;

		SecretKeyFactory factory = SecretKeyFactory.getInstance(PBE);
		// salt.getBytes() encodes with the platform default charset.
		PBEKeySpec kspec = new PBEKeySpec(password, salt.getBytes(), localiterations);
		SecretKey generatedSecret = factory.generateSecret(kspec);
		KeyStore ks = KeyStore.getInstance(JCEKS);
		loadKeyStore(ks, keyStoreFileName, keyStorePwd);
		KeyStore.PasswordProtection keyStorePP = new KeyStore.PasswordProtection(keyPwd);
		// setEntry replaces any entry already under this alias, and the whole store is then
		// rewritten to the file.
		ks.setEntry(alias, new KeyStore.SecretKeyEntry(generatedSecret), keyStorePP);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(keyStoreFileName);
			ks.store(fos, keyStorePwd);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {}
			}
		}
	}
}
