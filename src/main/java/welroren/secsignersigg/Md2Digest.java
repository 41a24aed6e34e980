/*
 * Wraps the runtime's MessageDigest for MD2 behind HashAlgorithm: update and reset pass straight
 * through, doFinal returns the 16-byte result, and the other getters return fixed names,
 * identifiers and lengths.
 */
package welroren.secsignersigg;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Calculation of the MD2 message digest, computed by the MD2 implementation of the Java runtime.
 * MD2 is only used to verify old signatures.
 */
public final class Md2Digest extends HashAlgorithm {

	private final MessageDigest md;

	public Md2Digest() {
		try {
			md = MessageDigest.getInstance("MD2");
		} catch (NoSuchAlgorithmException e) {
			// The checked NoSuchAlgorithmException becomes an unchecked IllegalStateException, so
			// a runtime without MD2 fails when the object is created.
			throw new IllegalStateException("MD2 is not available: " + e.getMessage());
		}
	}

	@Override
	public HashAlgorithm copy() {
		return new Md2Digest();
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
		// MessageDigest.digest() also resets the engine, so the next update starts a new message.
		return md.digest();
	}

	@Override
	public int getBlockLength() {
		// MD2 works on 16-byte blocks, a quarter of the MD5 block.
		return 16;
	}

	@Override
	public ObjectIdentifier getOid() {
		// The generic OID is the digest OID, not the signature OID.
		return getDigestOid();
	}

	@Override
	public ObjectIdentifier getDigestOid() {
		return ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_2_2);
	}

	@Override
	public ObjectIdentifier getSignatureOid() {
		return ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_1_2);
	}

	@Override
	public String getDigestName() {
		return "MD2";
	}

	@Override
	public int getDigestLength() {
		return 16;
	}

	@Override
	public String getXmlUri() {
		return null;
	}

	@Override
	public String getJavaName() {
		return null;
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
