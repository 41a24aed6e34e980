/*
 * Signs TLS handshake data with a SoftKeyReader's key, taking certificates and signatures from
 * that reader and turning any failure into a logged TlsException.
 */
package welroren.secsignersigg;

/**
 * An implementation of the {@link Authentication} interface signing with the key of a {@link SoftKeyReader}.
 */
public class CardSigner implements Authentication {

  private SoftKeyReader reader;

  public CardSigner(SoftKeyReader senderReader) {
    reader = senderReader;
  }

  @Override
  public X509Cert[] getCertificates() {
    return reader.listSignatures();
  }

  @Override
  public byte[] calculateSignature(byte[] transcriptHash, HashAlgorithm digest, boolean addDigestInfo) throws TlsException {
    try {
      // Both the raw transcript hash and its DigestInfo encoding for the given digest are passed
      // on with addDigestInfo, so signWithKey receives either form.
      byte[] toSig = RsaPadding.encodeDigestInfo(transcriptHash, digest);
      return reader.signWithKey(transcriptHash, toSig, digest, addDigestInfo);
    } catch (Exception e) {
      Logger.logException(e);
      throw new TlsException(e.toString());
    }
  }

  @Override
  public boolean requiresSignature() throws TlsException {
    try {
      return reader.hasEcKey();
    } catch (Exception e) {
      Logger.logException(e);
      throw new TlsException(e.toString());
    }
  }

}
