/*
 * Holds private static settings: supported locale codes, a bundle base name, a properties file
 * extension and a code length.
 */
package welroren.secsignersigg;

public class LocaleBundleConfig
{
    private static String[] SUPPORTED_LOCALES = new String[]{"de", "en", "fr", "it", "pl"};
    private static String LOCAL_BUNDLE_NAME = "localBundle";
    private static String PROPERTIES_EXTENSION = "properties";
    private static int CODE_LENGTH = 8;
}
