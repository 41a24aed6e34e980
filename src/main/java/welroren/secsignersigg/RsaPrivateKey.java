/*
 * Holds an RSA private key both as a nine-INTEGER sequence (version, modulus, public and private
 * exponents, two primes, two CRT exponents, coefficient) and as unpacked numbers. A key read from
 * a DER stream has its sequence unpacked into the fields. A key built from the eight numbers gets
 * a version-0 sequence built from them. Every encoding method delegates to the stored sequence
 * while the getters read the fields, so the two must describe the same key.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

public class RsaPrivateKey extends Asn1Object implements AsnMarker {

	private BigInteger modulus; // n
	private BigInteger publicExponent; // e
	private BigInteger privateExponent; // d
	private BigInteger prime1; // p
	private BigInteger prime2; // q
	private BigInteger exponent1; // d mod (p-1)
	private BigInteger exponent2; // d mod (q-1)
	private BigInteger coefficient; // (inverse of q) mod p

	/**
	 * Set by both constructors and read by every encoding method.
	 */
	private Sequence sequence;

	/**
	 * Only the outer type is checked here; unpackFields then expects at least nine INTEGER
	 * elements, and the version at index 0 is neither read nor checked.
	 */
	public RsaPrivateKey(InputStream in) throws ParseException, IOException {
		Asn1Object obj = DerParser.readDerObject(in);
		if (!(obj instanceof Sequence)) {
			throw new ParseException("Invalid privKey class: " + obj.getClass().getName(), 0);
		}
		this.sequence = (Sequence) obj;
		unpackFields();
	}

	public RsaPrivateKey(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent, BigInteger prime1, BigInteger prime2,
			BigInteger exponent1, BigInteger exponent2, BigInteger coefficient) {
		this.modulus = modulus;
		this.privateExponent = privateExponent;
		this.publicExponent = publicExponent;
		this.prime1 = prime1;
		this.prime2 = prime2;
		this.exponent1 = exponent1;
		this.exponent2 = exponent2;
		this.coefficient = coefficient;
		this.sequence = new Sequence(true);
		// Version 0 comes first, so the numbers sit at indices 1 to 8, the positions unpackFields
		// reads.
		sequence.addElement(new AsnInteger(BigInteger.valueOf(0)));
		sequence.addElement(new AsnInteger(modulus));
		sequence.addElement(new AsnInteger(publicExponent));
		sequence.addElement(new AsnInteger(privateExponent));
		sequence.addElement(new AsnInteger(prime1));
		sequence.addElement(new AsnInteger(prime2));
		sequence.addElement(new AsnInteger(exponent1));
		sequence.addElement(new AsnInteger(exponent2));
		sequence.addElement(new AsnInteger(coefficient));
	}

	/**
	 * Refreshes every field from the stored sequence, skipping index 0.
	 */
	protected void unpackFields() {
		this.modulus = ((AsnInteger) sequence.getElement(1)).toBigInteger();
		this.publicExponent = ((AsnInteger) sequence.getElement(2)).toBigInteger();
		this.privateExponent = ((AsnInteger) sequence.getElement(3)).toBigInteger();
		this.prime1 = ((AsnInteger) sequence.getElement(4)).toBigInteger();
		this.prime2 = ((AsnInteger) sequence.getElement(5)).toBigInteger();
		this.exponent1 = ((AsnInteger) sequence.getElement(6)).toBigInteger();
		this.exponent2 = ((AsnInteger) sequence.getElement(7)).toBigInteger();
		this.coefficient = ((AsnInteger) sequence.getElement(8)).toBigInteger();
	}

	public BigInteger getModulus() {
		return modulus;
	}

	public BigInteger getPrivateExponent() {
		return privateExponent;
	}

	public BigInteger getPublicExponent() {
		return publicExponent;
	}

	public BigInteger getPrime1() {
		return prime1;
	}

	public BigInteger getPrime2() {
		return prime2;
	}

	@Override
	public byte[] getContent() {
		return this.sequence.getContent();
	}

	@Override
	public void encodeTo(OutputStream out) throws IOException {
		this.sequence.encodeTo(out);
	}

	@Override
	public long getContentLength() {
		return this.sequence.getContentLength();
	}

	@Override
	public long getEncodedLength() {
		return this.sequence.getEncodedLength();
	}

	@Override
	public String toIndentedString(String indent, boolean withEmptyLine) throws ParseException {
		return this.sequence.toIndentedString(indent, withEmptyLine);
	}
}
