package welroren.smartcard.pkcs11;

/**
 * Results of new key pair generation.
 * 
 *
 */
public class P11KeyGenRes {
	
	private byte[]keyId;
	
	private String csrPem;

	/**
	 * Create new key pair generation results.
	 * @param keyId		Key identifier
	 * @param csrPem	Certification signing request
	 */
	public P11KeyGenRes(byte[] keyId, String csrPem) {
		// The key id array is stored and returned as given, so changes by the caller show through
		// the getter.
		this.keyId = keyId;
		this.csrPem = csrPem;
	}

	/**
	 * 
	 * @return keyId Key identifier
	 */
	public byte[] getKeyId() {
		return keyId;
	}

	/**
	 * 
	 * @return A new CSR as PEM String
	 */
	public String getCsrPem() {
		return csrPem;
	}
}
