package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * A point on an elliptic curve, e.g. an EC public key or a curve's base point. A point without
 * coordinates is the point at infinity.
 */
public class EcParameters {

	private final EcCurve curve;
	private final BigInteger x;
	private final BigInteger y;

	/**
	 * @param curve the curve
	 * @param x the affine x coordinate, null for the point at infinity
	 * @param y the affine y coordinate, null for the point at infinity
	 */
	public EcParameters(EcCurve curve, BigInteger x, BigInteger y) {
		this.curve = curve;
		this.x = x;
		this.y = y;
	}

	/**
	 * Decode an uncompressed point 04 || X || Y.
	 * @param curve the curve
	 * @param encoded the encoded point
	 * @throws ParseException if the encoding is not an uncompressed point on the curve
	 */
	public EcParameters(EcCurve curve, byte[] encoded) throws ParseException {
		this.curve = curve;
		int len = curve.getFieldLength();
		// Only the uncompressed form of exactly 2 * field length + 1 octets is accepted;
		// compressed points (02 or 03) are rejected.
		if (null == encoded || encoded.length != 2 * len + 1 || encoded[0] != 4) {
			throw new ParseException("Not an uncompressed elliptic curve point", 0);
		}
		byte[] half = new byte[len];
		System.arraycopy(encoded, 1, half, 0, len);
		this.x = new BigInteger(1, half);
		// The second copy fills the whole buffer again, so no octet of X is left in Y.
		System.arraycopy(encoded, 1 + len, half, 0, len);
		this.y = new BigInteger(1, half);
		if (!curve.isOnCurve(x, y)) {
			throw new ParseException("The point is not on the curve", 0);
		}
	}

	public EcCurve getCurve() {
		return curve;
	}

	public BigInteger getX() {
		return x;
	}

	public BigInteger getY() {
		return y;
	}

	/**
	 * The point at infinity is recognised by x alone.
	 */
	boolean isInfinity() {
		return null == x;
	}

	/** @return the x coordinate in field length octets */
	public byte[] getXBytes() {
		return toFieldBytes(x);
	}

	private final byte[] toFieldBytes(BigInteger value) {
		int len = curve.getFieldLength();
		byte[] raw = value.toByteArray();
		byte[] out = new byte[len];
		int copy = Math.min(len, raw.length);
		// toByteArray can add a leading 00 sign octet (33 octets for a 256-bit value with its top
		// bit set), and a small value is shorter; only the low len octets are kept, left-padded
		// with zeros.
		System.arraycopy(raw, raw.length - copy, out, len - copy, copy);
		return out;
	}

	/** @return the uncompressed encoding 04 || X || Y */
	public byte[] getEncoded() {
		byte[] xb = toFieldBytes(x);
		byte[] out = new byte[2 * xb.length + 1];
		out[0] = 4;
		System.arraycopy(xb, 0, out, 1, xb.length);
		byte[] yb = toFieldBytes(y);
		System.arraycopy(yb, 0, out, 1 + xb.length, yb.length);
		return out;
	}

	public EcParameters add(EcParameters other) {
		return curve.add(this, other);
	}

	public EcParameters multiply(BigInteger k) {
		return curve.multiply(this, k);
	}

	/** @return the bit length of the order of the curve's base point */
	public int getOrderBitLength() {
		return curve.getOrder().bitLength();
	}

	/** @return the bit length of the field prime */
	public int getFieldSize() {
		return curve.getPrime().bitLength();
	}

	/**
	 * Encode this point as public key data object (BSI TR-03110): 7F49 { 06 protocol OID, 86 point },
	 * with the domain parameters 81 to 85 before the point if requested.
	 * @param oid the protocol OID
	 * @param withDomainParameters whether the domain parameters are included
	 * @return the encoded data object
	 * @throws IOException if the encoding fails
	 */
	public byte[] encodeWithOid(ObjectIdentifier oid, boolean withDomainParameters) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		oid.encodeTo(content);
		if (withDomainParameters) {
			writeTlv(content, 1, toFieldBytes(curve.getPrime()));
			writeTlv(content, 2, toFieldBytes(curve.getA()));
			writeTlv(content, 3, toFieldBytes(curve.getB()));
			writeTlv(content, 4, curve.getGenerator().getEncoded());
			// The order is not padded to field length and keeps toByteArray's minimal form, which
			// may start with a 00 octet.
			writeTlv(content, 5, curve.getOrder().toByteArray());
		}
		writeTlv(content, 6, getEncoded());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header comes after the content is built because it carries the content length.
		DerParser.writeDerHeaderFull(out, 0x49, false, true, true, content.size());
		content.writeTo(out);
		return out.toByteArray();
	}

	/** Write a context specific primitive data object [tag]. */
	private static void writeTlv(ByteArrayOutputStream out, int tag, byte[] value) throws IOException {
		// As a context-specific primitive, tags 1 to 6 become 81 to 86.
		DerParser.writeDerHeaderFull(out, tag, true, false, false, value.length);
		out.write(value);
	}

	@Override
	public String toString() {
		return isInfinity() ? "EC point at infinity" : "EC point (" + x.toString(16) + ", " + y.toString(16) + ")";
	}
}
