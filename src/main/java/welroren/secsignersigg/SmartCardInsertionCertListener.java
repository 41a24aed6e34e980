package welroren.secsignersigg;

import java.beans.PropertyVetoException;

/**
 * Is told the certificate and keys of a card after the card has been inserted and read.
 */
public interface SmartCardInsertionCertListener {

  /**
   * @param signingCert the encoded signature certificate of the card
   * @param authPublicKey the public key of the authentication key, or null
   * @param decryptKey the public key of the decryption key, or null
   */
  void smartCardInsertedCert(byte[] signingCert, byte[] authPublicKey, byte[] decryptKey)
      throws PropertyVetoException;
}
