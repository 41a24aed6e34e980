package welroren.secsignersigg;

/**
 * Soft certificate key store, read in from files or from binary buffers.
 * Keeps the encrypted password of the key store.
 */
public class SoftCertKeyStore extends SoftKeyReader {

    /**
     * Encrypted password of the key store.
     */
    private String label;

    /** 
     * Creates an instance reading the key data from the files given by the provider.
     *
     * @param fileNameProvider gives the names of the files
     * @param keyFilePrefix passed on to read in the key data
     * @param softkeyLabel the encrypted password of the key store
     * @param certFilePrefix passed on to read in the key data
     * @throws SecSignerException 
     */
    public SoftCertKeyStore(SoftKeyReader.FileNameProvider fileNameProvider, String keyFilePrefix,
            String softkeyLabel, String certFilePrefix) throws SecSignerException {
        // The label is set before loading because loading may call getPlainPassword.
        this.label = softkeyLabel;
        this.loadFromSettings(fileNameProvider, keyFilePrefix, certFilePrefix,
                RequestContext.getInstance().getSettings(), RequestContext.getRandom());
    } // constructor
    
    /**
     * Creates an instance reading the key data from binary buffers. 
     *
     * @param keyStoreBuffer the key store data
     * @param certBuffer the encoded certificate
     * @param password the encrypted password of the key store
     * @param plainPassword the plain text password
     * @param holderName the holder name
     * @param encrPassword passed on to read in the key data
     * @throws SecSignerException 
     */
    public SoftCertKeyStore (byte[] keyStoreBuffer, byte[] certBuffer,
            String password, String plainPassword, String holderName, boolean encrPassword) 
        throws SecSignerException {
        // The label holds the encrypted password; plainPassword goes straight to loading.
        this.label = password;
        this.loadKeyData(keyStoreBuffer, null == certBuffer ? null : new byte[][] {certBuffer}, plainPassword, holderName,
                encrPassword, RequestContext.getInstance().getSettings(),
                RequestContext.getRandom());
    } // constructor

    /**
     * Get unencrypted password.
     *
     * @return the decrypted password
     */
    @Override
    protected String getPlainPassword() {
        // Each call decrypts the stored label again.
        return PasswordUtil.decryptPassword(label);
    } // getPlainPassword
    
    /**
     * Returns the encrypted password of the key store.
     *
     * @return the encrypted password of the key store
     */
    @Override
    protected String getEncryptedPassword() {
        return label;
    } // getEncryptedPassword
} // SoftCertKeyStore
