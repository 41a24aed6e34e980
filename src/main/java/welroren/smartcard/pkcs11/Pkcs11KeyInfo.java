/*
 * Holds a public key handle, a private key handle and the public key bytes exactly as passed to
 * the constructor. The array is stored and returned by reference, not copied, so the caller and
 * this object share it.
 */
package welroren.smartcard.pkcs11;

public class Pkcs11KeyInfo {

	private long pubKeyHandle;
	private long privKeyHandle;
  byte[] pubKey;
		
	public Pkcs11KeyInfo(final long pubKeyHandle, final long privKeyHandle, final byte pubKey[]) {
		this.pubKeyHandle = pubKeyHandle;
		this.privKeyHandle = privKeyHandle;
    this.pubKey = pubKey;
	}
	
	public long getPubKeyHandle() {
		return pubKeyHandle;
	}

	public long getPrivKeyHandle() {
		return privKeyHandle;
	}

  public byte[] getPubKey() {
    return pubKey;
  }
}
