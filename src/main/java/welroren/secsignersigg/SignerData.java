package welroren.secsignersigg;

/**
 * Binary PKCS#12 keystore (PFX) holding the signer's certificate data and
 * its password-protected private key.
 */
public final class SignerData
  {
    /**
     * Final fixes only the reference; all readers share these same writable bytes.
     */
    public static final byte[] signerBlob =
        {
          // PKCS#12 keystore bytes
        };
  }
