/*
 * Wraps the runtime's MessageDigest for MD5 behind HashAlgorithm: update and reset pass straight
 * through, doFinal returns the 16-byte result, and the other getters return fixed names,
 * identifiers and lengths.
 */
package welroren.secsignersigg;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Calculation of the MD5 message digest, computed by the MD5 implementation of the Java runtime.
 * MD5 is only used to verify old signatures.
 */
public final class MD5Digest extends HashAlgorithm {

	private final MessageDigest md;

	public MD5Digest() {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// The checked NoSuchAlgorithmException becomes an unchecked IllegalStateException, so
			// a runtime without MD5 fails at construction rather than at first use.
			throw new IllegalStateException("MD5 is not available: " + e.getMessage());
		}
	}

	@Override
	public HashAlgorithm copy() {
		return new MD5Digest();
	}

	@Override
	public void reset() {
		md.reset();
	}

	@Override
	public void update(byte[] data) {
		md.update(data);
	}

	@Override
	public void update(byte[] data, int offset, int length) {
		md.update(data, offset, length);
	}

	@Override
	public byte[] doFinal() {
		// MessageDigest.digest() also resets the engine, so the object is ready for a new message
		// afterwards.
		return md.digest();
	}

	@Override
	public int getBlockLength() {
		// MD5 compresses its input in 64-byte blocks.
		return 64;
	}

	@Override
	public ObjectIdentifier getOid() {
		// The generic OID is the digest OID, not the signature OID.
		return getDigestOid();
	}

	@Override
	public ObjectIdentifier getDigestOid() {
		return ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_2_5);
	}

	@Override
	public ObjectIdentifier getSignatureOid() {
		return ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_1_4);
	}

	@Override
	public String getDigestName() {
		return "MD5";
	}

	@Override
	public int getDigestLength() {
		return 16;
	}

	@Override
	public String getXmlUri() {
		return "http://www.w3.org/2001/04/xmldsig-more#md5";
	}

	@Override
	public String getJavaName() {
		return "http://www.w3.org/2001/04/xmldsig-more#rsa-md5";
	}

	@Override
	public String getProviderName() {
		return null;
	}

	@Override
	public Date getCreationDate() {
		return new GregorianCalendar(2004, 0, 1).getTime();
	}
}
