package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * An EC key pair: the private value and the public point on its curve.
 */
public class EcPrivateKey implements KeyFilter {

	private final BigInteger privateValue;
	private final EcParameters publicKey;

	/**
	 * @param privateValue the private value
	 * @param publicKey the public point, the private value times the base point
	 */
	public EcPrivateKey(BigInteger privateValue, EcParameters publicKey) {
		this.privateValue = privateValue;
		this.publicKey = publicKey;
	}

	/**
	 * Read an ECPrivateKey (RFC 5915): SEQUENCE { version, privateKey OCTET STRING, [0] parameters, [1] publicKey }.
	 * The public point is computed from the private value.
	 * @param curve the curve of the key
	 * @param ecPrivateKey the key structure
	 * @throws ParseException if the structure cannot be read
	 */
	public EcPrivateKey(EcCurve curve, Sequence ecPrivateKey) throws ParseException {
		try {
			// Signum 1 reads the octet string as unsigned big-endian, so a leading byte of 0x80 or
			// more still gives a positive value. Element 0 is the version.
			this.privateValue = new BigInteger(1, ((OctetString) ecPrivateKey.getElement(1)).getValue());
		} catch (ClassCastException | IndexOutOfBoundsException | IOException e) {
			throw new ParseException("Cannot read the EC private key: " + e, 0);
		}
		// Any [1] public key in the structure is ignored; the point is always derived from the
		// private value.
		this.publicKey = curve.getGenerator().multiply(privateValue);
	}

	public BigInteger getPrivateValue() {
		return privateValue;
	}

	public EcParameters getPublicKey() {
		return publicKey;
	}

	@Override
	public boolean accept(X509Cert certificate) {
		// A certificate without an EC public key never matches.
		EcParameters certKey = certificate.getEcPublicKey();
		// Only the X and Y coordinates are compared.
		return null != certKey && publicKey.getX().equals(certKey.getX()) && publicKey.getY().equals(certKey.getY());
	}
}
