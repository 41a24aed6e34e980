/*
 * Lets TLS client authentication use a SignatureService: certificates, key type and signatures are
 * taken from the service, and every failure is logged and rethrown as TlsException.
 */
package welroren.secsignersigg;

/**
 * Adapter that uses Signer API.
 */
public class SignerAdapter implements Authentication {


  private SignatureService signer;


  public SignerAdapter(SignatureService signer) {
    this.signer = signer;
  }


  @Override
  public X509Cert[] getCertificates()
      throws TlsException {
    try {
      return(this.signer.listSignatures());
    } catch (final Exception e) {
      Logger.logException(e);

      throw(new TlsException(e.toString()));
    }
  }


  @Override
  public byte[] calculateSignature(final byte[] data, HashAlgorithm digest, final boolean skipBouncyCastle) throws TlsException {
    boolean isEcdsa = requiresSignature();
    try {
      byte[] auth = data;
      // For RSA keys with a digest, the data is wrapped as DigestInfo first; ECDSA signatures come
      // back in plain form and are converted to DER for TLS.
      if((null != digest) && !isEcdsa) {
        auth = RsaPadding.encodeDigestInfo(data, digest);
      }

      final byte[] sign = this.signer.signWithAuthenticationKey(data, auth, digest, skipBouncyCastle, false);
      if(!isEcdsa) {
        return(sign);
      }

      final byte[] ret = EcdsaVerifier.plainToDer(sign);

      return(ret);
    } catch(Exception eex) {
      Logger.logException(eex);

      throw(new TlsException(eex.toString()));
    }
  }


  @Override
  public boolean requiresSignature()
      throws TlsException {
    try {
      return(this.signer.hasEcKey());
    } catch (final Exception e) {
      Logger.logException(e);

      throw(new TlsException(e.toString()));
    }
  }
}
