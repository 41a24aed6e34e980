/*
 * Immutable holder of three driver library paths, set once in the constructor and read back
 * through plain getters.
 */
package welroren.secsignersigg;

/**
 * The paths of the card reader driver libraries: PKCS#11, CT-API and PC/SC.
 */
public class ReaderOptionsProvider {
    private final String pkcs11Path;
    private final String ctApiPath;
    private final String pcscPath;

    /**
     * No argument is checked, so a null or empty path is stored and returned as given.
     */
    public ReaderOptionsProvider(String pkcs11Path, String ctApiPath, String pcscPath) {
        this.pkcs11Path = pkcs11Path;
        this.ctApiPath = ctApiPath;
        this.pcscPath = pcscPath;
    }

    public String getPkcs11Path() {
        return pkcs11Path;
    }

    public String getCtApiPath() {
        return ctApiPath;
    }

    public String getPcscPath() {
        return pcscPath;
    }
}
