/*
 * Reads the Version and Build attributes once, during class initialisation, from the manifest of
 * the jar this class was loaded from, and exposes them joined by a space; main prints that value.
 */
package valrorel.eft.ocius_sentinel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import valrorel.eft.common.log.EPSLogger;

/**
 * Provide access to the version.
 */
public final class Version {

    private static final EPSLogger log = EPSLogger.getEPSLogger(OciusSentinelCore.class);
    
    public static final String BUILD_VERSION;
    
    static {
        // These defaults remain when the manifest cannot be read. Assigning in finally means the
        // final field is set on the IOException path as well.
        String version = "undetermined";
        String build = "";
        try {
            //Get the version
            ProtectionDomain pd = Version.class.getProtectionDomain();
            CodeSource cs = pd.getCodeSource();
            URL u = cs.getLocation();
            InputStream is = u.openStream();
            JarInputStream jis = new JarInputStream(is);
            Manifest m = jis.getManifest();
            jis.close();
            if (m != null) {
                // getValue returns null for a missing attribute, and string concatenation then
                // shows it as "null".
                build = m.getMainAttributes().getValue("Build");
                version = m.getMainAttributes().getValue("Version");
            }
        } catch (IOException e) {
            log.error("Failed to get version.", e);
        } finally {
            BUILD_VERSION = version + " " + build;
        }	
    }
    
    public static void main(String... args) {
    	System.out.println(Version.BUILD_VERSION);
    }

    private Version() {
        // Make this class non-instantiable.
    }
    
}
