/*
 * Command-line tool that prepares the key store and the encrypted properties file: the first
 * argument picks a mode, and later positional arguments override the default key store and
 * properties file names. The -e and -r modes hand their arguments to EncryptorUtils and, when it
 * returns any properties, write them back through Install.updateFile; -k only creates the key
 * store and -v prints the version.
 */
package valrorel.eft.ocius_sentinel;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.NoSuchPaddingException;

import valrorel.eft.common.Utils;
import valrorel.eft.common.encryption.EncryptorUtils;
import valrorel.eft.install.Install;
import valrorel.eft.interfaces.EPSProperties;

public class Main {
	public static final String CORE_NAME = "OciusSentinelCore";
	public static final String DESCRIPTION = CORE_NAME + " " + Version.BUILD_VERSION;
	public static final String KEYSTORE_FILENAME = "ocius.keystore";
	public static final String PROPERTIES_FILENAME = "ocius.properties";

	
    /**
     * Print the application's Usage String
     */
    private static void printUsage() {
        System.out.println("Usage: " + CORE_NAME);
        System.out.println();
        System.out.println("Key creation:");
        System.out.println("-k\t<keystore name> <properties>");
        System.out.println();
        System.out.println("Key & Password recreation");
        System.out.println("-r\t<keystore name> <properties> <keygenType> <cipherType> <keySize> <iterations>");
        System.out.println();
        System.out.println("Encryption:");
        System.out.println("-e\t<keystore name> <properties> <text to encrypt>");
        System.out.println();
        System.out.println("-v\tDisplay the version obtained from the manifest file and exits.");
        System.out.println();
    }
    
    /**
     * Positional arguments fill from left to right, so a later one such as the key size at index 5
     * can only be given when every earlier one is present; absent optional ones are passed on as
     * null.
     */
    private static void reEncryptData(final String[] argArgs) {       
    	final String keyStoreFileName;
        if (argArgs.length >= 2) {
        	keyStoreFileName = argArgs[1];
        } else {
        	keyStoreFileName = KEYSTORE_FILENAME;
        }
    	final String propertiesFileName;
        if (argArgs.length >= 3) {
        	propertiesFileName = argArgs[2];
        } else {
        	propertiesFileName = PROPERTIES_FILENAME;
        }
        final String keyGenType;
        if (argArgs.length >= 4) {
        	keyGenType = argArgs[3];
        } else {
        	keyGenType = null;
        }
    	final String cipherType;
        if (argArgs.length >= 5) {
        	cipherType = argArgs[4];
        } else {
        	cipherType = null;
        }
        final String keySize;
        if (argArgs.length >= 6) {
        	keySize = argArgs[5];
        } else {
        	keySize = null;
        }
        final String iterations;
        if (argArgs.length >= 7) {
        	iterations = argArgs[6];
        } else {
        	iterations = null;
        }
        
        /*
         * Create keys for the password we want to encrypt         
         */
        final HashMap<String, String> keyIVpropertiesMap = new HashMap<String, String>();
        // Maps each property name to the name of its companion .iv property, the same pairs
        // encryptData prompts for.
        keyIVpropertiesMap.put("user.id", "user.id.iv");
        keyIVpropertiesMap.put("user.pin", "user.pin.iv");
        keyIVpropertiesMap.put("manager.pin", "manager.pin.iv");
        keyIVpropertiesMap.put("account.id", "account.id.iv");
        keyIVpropertiesMap.put("transax.account.id", "transax.account.id.iv");
        
        final EPSProperties encryptedProperties = EncryptorUtils
    			.recreateKeystore(keyStoreFileName, propertiesFileName, keyGenType,
    					cipherType, keySize, iterations, keyIVpropertiesMap);
        // The properties file is rewritten only when something came back; an empty result leaves
        // it untouched and prints nothing.
        if (!encryptedProperties.isEmpty()) {
        	Install.updateFile(propertiesFileName,encryptedProperties);
        	System.out.println(propertiesFileName + " file is updated");
        }
    }

	private static void encryptData(final String[] argArgs) throws NoSuchAlgorithmException, NoSuchPaddingException {
		final String keyStoreFileName;
		if (argArgs.length >= 2) {
			keyStoreFileName = argArgs[1];
		} else {
			keyStoreFileName = KEYSTORE_FILENAME;
		}
	
		final String propertiesFileName;
		if (argArgs.length >= 3) {
			propertiesFileName = argArgs[2];
		} else {
			propertiesFileName = PROPERTIES_FILENAME;
		}
		
		final String toEncrypt;
		final String[][] requiredUserInput;
		// Text to encrypt is taken only with exactly four arguments; main rejects more, so with
		// fewer the interactive prompts below are used.
		if (argArgs.length == 4 ) {
			toEncrypt = argArgs[3];
		} else {
			toEncrypt = null;
		}
		
		// Each row holds a prompt, the property key and its .iv property key; with text from the
		// command line there is a single row whose two keys are null.
		if (!Utils.isNullOrEmpty(toEncrypt)) {
			requiredUserInput = new String[][]{
					{"user input by arg", null, null}
			};
		} else {
			requiredUserInput = new String[][]{
					{"Enter the user Id: ", "user.id", "user.id.iv"},
					{"Enter the user pin: ", "user.pin", "user.pin.iv"},
					{"Enter the manager pin: ", "manager.pin", "manager.pin.iv"},
					{"Enter the account id: ", "account.id", "account.id.iv"},
					{"Enter the transax account id: ", "transax.account.id", "transax.account.id.iv"}
			};
		}
		
		EPSProperties encryptedProperties = EncryptorUtils.handleEncryption(keyStoreFileName, propertiesFileName,
				toEncrypt, requiredUserInput);
		if (!encryptedProperties.isEmpty()) {
			Install.updateFile(propertiesFileName, encryptedProperties);
			System.out.println(propertiesFileName + " file is updated");
		}
	}

    /**
     * Command line entry point.
     * 
     * @param argArgs arguments (optional)
     */
    public static void main(final String[] argArgs) {
        try {
            // The switch must be exactly two characters starting with '-': "-e" passes, while "e",
            // "-enc" or no argument print usage.
            if (argArgs.length == 0 || argArgs[0].length() != 2 || '-' != argArgs[0].charAt(0)) {
                // Only starts with switches!
                printUsage();
                return;
            }
            // Lower-casing makes "-E" and "-e" equivalent.
            switch (argArgs[0].toLowerCase().charAt(1)) {
    		case 'e': {
    			// Each mode caps the total argument count, switch included: -e at 4, -k at 3 and
    			// -r at 7; above the cap the case does nothing and prints nothing, while -v
    			// ignores extra arguments.
    			if (argArgs.length <= 4) {
    				encryptData(argArgs);
    			}
    			break;
    		}
    		case 'k': {
    			if (argArgs.length <= 3) {
    				EncryptorUtils.createKeystore(argArgs.length >= 2 ? argArgs[1] : KEYSTORE_FILENAME,
    						argArgs.length >= 3 ? argArgs[2] : PROPERTIES_FILENAME);
    			}
    			break;
    		}
    		case 'r': {
    			if (argArgs.length <= 7) {
    				reEncryptData(argArgs);
    			}
   				break;
    		}
    		case 'v': {
    			System.out.println(DESCRIPTION);
    			break;
    		}
    		default: {
    			printUsage();
    		}
    		}
        } catch (final Exception exceptionInstance) {
            exceptionInstance.printStackTrace();
        }
    }
}
