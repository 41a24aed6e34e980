package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import welroren.common.PropertyUtil;

/**
 * Resolves oids to human readable strings.
 *
 */
public class OidResolver {

    /**
     * Resource jar file should contain keys.
     */
    private ResourceJar resourceLoader;

    /**
     * Files from resources.
     */
    private static PropertyUtil oidProperties;

    /**
     * Attempt to load resource files and Constructor.
     *
     * @param resourceLoader Resource jar file should contain keys.
     * @param language       Language to check for.
     * @param country        Country to check for.
     * @throws SecSignerException if no oid could be load
     */
    public OidResolver(ResourceJar resourceLoader, String language, String country) throws SecSignerException {
        this.resourceLoader = resourceLoader;

        // The properties are cached in a static field, so the first constructor call fixes the
        // language for all later instances and lookups.
        if (null == oidProperties) {
            oidProperties = loadOidProperties(language, country);
        }

        if (null == oidProperties) {
            throw new SecSignerException(2, "No OID resource bundle found for " + language + "_" + country);
        }
    }

    /**
     * Load the property file from the resources. For lookups, one out of the three property files
     * is used.
     *
     * @param language Language
     * @param country  Country
     * @return Property file or null if not loadable.
     */
    private final PropertyUtil loadOidProperties(String language, String country) {
        // The lookup order is language and country, then language only, then the default file; the
        // first one that loads is used.
        PropertyUtil p = null;
        StringBuilder sb = new StringBuilder();
        // Step1: first if Language + Country file exists
        sb.append("welroren/pkcs/oid/oid");
        sb.append("_");
        sb.append(language);
        sb.append("_");
        sb.append(country);
        sb.append(".properties");

        String filename = sb.toString();

        p = loadPropertyFile(filename);

        // Step2: then use just language
        if (null == p) {
            sb.setLength(0);
            sb.append("welroren/pkcs/oid/oid");
            sb.append("_");
            sb.append(language);
            sb.append(".properties");

            filename = sb.toString();
            p = loadPropertyFile(filename);
            // Step3: then use default language
            if (null == p) {
                sb.setLength(0);
                sb.append("welroren/pkcs/oid/oid");
                sb.append(".properties");

                filename = sb.toString();
                p = loadPropertyFile(filename);

                if (null == p) {
                    Logger.logInfo("oid property filename not found");
                }
            }
        }
        return p;
    }

    /**
     * Attempt to load a property file.
     *
     * @param filename the property file to load
     * @return the property file
     */
    private final PropertyUtil loadPropertyFile(String filename) {
        PropertyUtil p = null;
        try {
            // A file from the resource jar takes precedence; if it is missing, loading falls back
            // to the plain file name through PropertyUtil.
            if (null != resourceLoader) {
                byte[] pp = resourceLoader.getEntryBytes(filename);
                if (null != pp) {
                    InputStream stream = new ByteArrayInputStream(pp);
                    p = new PropertyUtil(stream);
                    Logger.logInfo("load " + filename + " from resource OK");
                }
            }
            if (null == p) {
                p = new PropertyUtil(filename);
            }
        } catch (IOException eio) {
            // A load failure is only logged and yields null, so the next fallback file is tried.
            Logger.logException(eio);
        }
        return p;
    }

    /**
     * @return true if the oid properties were loaded
     */
    public static boolean isLoaded() {
        return null != oidProperties;
    }

    /**
     * Map Oids to human readable names (for ex. for the certificate chain)
     *
     * @param oid Oid to check
     * @return String describing Oid
     */
    public static String lookupOid(String oid) {
        String resolvedOid = null;
        if (null != oidProperties) {
            resolvedOid = oidProperties.getProperty(oid);
        }

        // Unknown OIDs are returned as they are, so the caller always gets a printable string.
        if (null == resolvedOid) {
            return oid;
        }
        return resolvedOid;
    }

    /**
     * Lookup an Oid in the available properties and if not found return the default.
     *
     * @param oid        Oid to map
     * @param defaultOid Default Oid if not mapped by the properties
     * @return String describing Oid, or null if no properties are loaded
     */
    public static String lookupOidOrDefault(String oid, String defaultOid) {
        String resolvedOid = null;
        if (null != oidProperties) {
            resolvedOid = oidProperties.getProperty(oid, defaultOid);
        }
        // The default is returned only when properties are loaded; otherwise the result is null
        // even if a default was given.
        return resolvedOid;
    }
}
