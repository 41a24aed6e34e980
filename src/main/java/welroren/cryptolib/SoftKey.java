/*
 * Holds an encrypted key together with a certificate chain given as an array of DER-encoded
 * certificates; the constructor stores both arrays by reference and the getters return them
 * without copying.
 */
package welroren.cryptolib;

public class SoftKey {
	
	private byte[] encryptedKey;
	private byte[][] certificateChainDer;
	
	public SoftKey(byte[] encryptedKey, byte[][] certDer) {
		this.encryptedKey = encryptedKey;
		this.certificateChainDer = certDer;
	}
	
	public byte[] getEncryptedKey() {
		return encryptedKey;
	}
	
	public byte[][] getCertificateChainDER() {
		return certificateChainDer;
	}	
	
}
