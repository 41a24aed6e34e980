package welroren.secsignersigg;

/**
 * Contains the shared information to be used in the key derivation:
 * the standard encoding and an optional alternative encoding with
 * an extra ASN-Null.
 */
public class EccSharedInfo extends PasswordEncryptedContent {
	
	/**
	 * unwrapKey tries sharedInfo1 first. sharedInfo2 is the fallback and may be null, in which
	 * case the retry is skipped.
	 */
	private byte[] sharedInfo1;
	private byte[] sharedInfo2;
	
	public EccSharedInfo(byte[] sharedInfo1, byte[] sharedInfo2) {
		this.sharedInfo1 = sharedInfo1;
		this.sharedInfo2 = sharedInfo2;
	}
	
	public byte[] getSharedInfo1() {
		return this.sharedInfo1;
	}
	
	public byte[] getSharedInfo2() {
		return this.sharedInfo2;
	}

}
