/*
 * Exposes a SecSigner's authentication certificate and authentication-key signing through
 * SignatureService. The certificate is parsed once, in the constructor, and kept in a one-element
 * array. If parsing fails, the error is logged and rethrown as a ServiceException, so every
 * instance holds a parsed certificate.
 */
package welroren.secsignersigg;

public class AuthCertProvider implements SignatureService
{
  private SecSigner secSigner;
  private X509Cert[] authCerts;

  public AuthCertProvider (SecSigner secSigner) throws ServiceException
  {
    this.secSigner = secSigner;
    this.authCerts = new X509Cert [1];
    try
    {
      this.authCerts[0] = new X509Cert (this.secSigner.getAuthCert ());
    }
    catch (Exception e)
    {
      String errMsg = "Could not parse SecSigner's auth cert: " + e.getMessage ();
      Logger.logInfo (errMsg);
      Logger.logException (e);
      throw new ServiceException (errMsg);
    }
  }

  @Override public X509Cert[] listSignatures ()
  {
    return this.authCerts;
  }

  @Override public byte[] signWithAuthenticationKey (byte[] data, byte[] dataStream, HashAlgorithm digest, boolean isRsa, boolean isCms) throws ServiceException
  {
    try
    {
      // Only dataStream is passed to the signer; data, digest, isRsa and isCms are not used here.
      return this.secSigner.signWithAuthKey (dataStream);
    }
    catch (SecSignerException e)
    {
      throw new ServiceException (e.getStatus(), e.getMessage());
    }
  }

  @Override public boolean hasEcKey ()
  {
    // The result reflects the single certificate cached by the constructor.
    return null != listSignatures()[0].getEcPublicKey();
  }

}
