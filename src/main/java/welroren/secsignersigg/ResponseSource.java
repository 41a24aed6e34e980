/*
 * Supplies response bytes from getData, which may throw card-status or signer exceptions.
 */
package welroren.secsignersigg;

public interface ResponseSource {

  byte[] getData() throws CardStatusException, SecSignerException;
}
