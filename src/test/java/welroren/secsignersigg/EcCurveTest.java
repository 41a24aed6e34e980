/*
 * Checks the elliptic-curve code against the runtime's own EC provider. Each named curve must pass
 * its own validity check and map back to the same class from its DER-encoded OID. For P-256 and
 * P-384, the secret that the curve derives must match the secret the runtime's ECDH agreement
 * computes with a runtime-generated peer. A last test checks that points off the curve are refused
 * and that point addition agrees with scalar multiplication.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.text.ParseException;

import javax.crypto.KeyAgreement;

import org.junit.jupiter.api.Test;

/**
 * The curve parameters and the point arithmetic, checked against the EC implementation of the runtime.
 */
class EcCurveTest {

	@Test
	void namedCurvesAreConsistent() throws Exception {
		// The array holds eleven curves, and each one goes through the same two checks in the
		// loop.
		EcCurve[] curves = { new Secp192r1Curve(), new Secp224r1Curve(), new P256Curve(), new P384Curve(), new Secp521r1Curve(),
				new BrainpoolP192r1(), new BrainpoolP224r1Curve(), new BrainpoolP256r1Curve(), new BrainpoolP320r1Curve(),
				new BrainpoolP384r1Curve(), new BrainpoolP512r1Curve() };
		for (EcCurve curve : curves) {
			curve.checkValid();
			// The OID is parsed back from its DER bytes before the lookup, so encoding and lookup
			// are tested together; classes are compared because the lookup yields a different
			// instance.
			assertEquals(curve.getClass(), EcCurve.fromOid(ObjectIdentifier.fromDer(curve.getOid())).getClass());
		}
	}

	@Test
	void ecdhAgreesWithRuntime() throws Exception {
		ecdh(new P256Curve(), "secp256r1");
		ecdh(new P384Curve(), "secp384r1");
	}

	/**
	 * The peer key pair comes from the runtime and our key pair comes from the curve, so each
	 * side's public point is handed to the other implementation and both secrets must be
	 * byte-equal.
	 */
	private static void ecdh(EcCurve curve, String name) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
		gen.initialize(new ECGenParameterSpec(name));
		KeyPair peer = gen.generateKeyPair();
		ECPoint w = ((ECPublicKey) peer.getPublic()).getW();

		EcPrivateKey own = curve.generateKeyPair(new SecureRandom());
		// The runtime's point is encoded and then parsed again, so deriveSecret receives a point
		// that went through the decoding path.
		EcParameters peerPoint = new EcParameters(curve, new EcParameters(curve, w.getAffineX(), w.getAffineY()).getEncoded());
		byte[] mine = curve.deriveSecret(own.getPrivateValue(), peerPoint);

		KeyAgreement ka = KeyAgreement.getInstance("ECDH");
		ka.init(peer.getPrivate());
		// Our public point is given the peer key's own curve parameters so that the runtime
		// accepts it as a key on its named curve.
		ECPublicKeySpec spec = new ECPublicKeySpec(new ECPoint(own.getPublicKey().getX(), own.getPublicKey().getY()),
				((ECPrivateKey) peer.getPrivate()).getParams());
		ka.doPhase(KeyFactory.getInstance("EC").generatePublic(spec), true);
		// The comparison is byte for byte, length included, so deriveSecret must return exactly
		// the bytes of the runtime's ECDH secret.
		assertArrayEquals(ka.generateSecret(), mine, name);
	}

	@Test
	void pointsOffTheCurveAreRejected() {
		EcCurve curve = new P256Curve();
		EcParameters g = curve.getGenerator();
		// Adding one to y moves the generator off the curve; the coordinate constructor still
		// builds the point, so it is multiplyPoint that must raise ParseException.
		assertThrows(ParseException.class, () -> curve.multiplyPoint(BigInteger.TEN, new EcParameters(curve, g.getX(), g.getY().add(BigInteger.ONE))));
		byte[] encoded = g.getEncoded();
		// Flipping the lowest bit of the last byte changes a coordinate of the encoded generator,
		// so parsing must refuse the result.
		encoded[encoded.length - 1] ^= 1;
		assertThrows(ParseException.class, () -> new EcParameters(curve, encoded));
		// 2G + 3G must equal 5G, which checks addition against multiplication by comparing the x
		// coordinates.
		assertEquals(g.multiply(BigInteger.valueOf(5)).getX(), g.multiply(BigInteger.TWO).add(g.multiply(BigInteger.valueOf(3))).getX());
	}
}
