package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * RSA signatures.
 */
public final class RsaSignatureAlgorithm extends SignatureAlgorithm {
	
	/**
	 * Perform a RSA signature verification.
	 * 
	 * This function verifies a RSA-PSS, RSA-PKCS#1 v1.5 or ISO 9796-2 signature, but
	 * does not check the key use
	 * 
	 * @param sig Signature to be verified.
	 * @param hash Hash/Digest value
	 * @param saltLen Length of the salt used by RSA-PSS
	 * @param digestOid AsnOid of the digest.
	 * @param pk RSA public key
	 * 
	 * @return true if the signature is valid
	 */
	public static boolean verify(byte sig[], byte[] hash, int saltLen, ObjectIdentifier digestOid, RsaPublicKey pk) {
		boolean res;
		int bitLen = pk.getModulus().bitLength();
		// Only moduli that are a whole number of bytes can be brought to a fixed byte length
		// below.
		if (bitLen % 8 != 0) {
			Logger.logError("The RSA signature to verify has a modulus length of " + bitLen + " bits. However, only multiples of 8 are supported.");
			res = false;
		}
		else {
			// This public-key operation recovers the encoded message. toByteArray may drop leading
			// zero bytes or add a sign byte, so the result is brought to the modulus length.
			byte buf[] = new BigInteger(1, sig).modPow(pk.getPublicExponent(), pk.getModulus()).toByteArray();
			try {
				buf = ArrayUtils.getFixedLength(buf, bitLen / 8, true);
			} catch (IOException e) {
				// On failure buf keeps its unadjusted length, and the padding checks still run on
				// it.
				Logger.logException(e);
				Logger.logError("Extending the decrypted RSA signature to the modulus length failed: " + e.getMessage());
			}
			// A positive salt length selects PSS. Zero or a negative value selects PKCS#1 v1.5
			// with an ISO 9796-2 fallback.
			if (saltLen > 0) {
				// We have a RSA-PSS signature
				try {
					RsaPadding.pssVerify(digestOid, hash, buf, saltLen);
					res = true;
				}
				catch (Exception e) {
					Logger.logTrace("EMSA-PSS-VERIFY failed: " + e.getMessage());
					res = false;
				}
			}
			else {
				// We have a RSA-PKCS#1 v1.5 signature: Validate padding
				try {
					res = Arrays.equals(hash, RsaPadding.extractDigest(buf, digestOid));
				} catch (ParseException e) {
					Logger.logTrace("PKCS#1 v1.5 padding check failed: " + e.getMessage());
					// This could also be ISO 9796-2 padding
					try {
						res = Arrays.equals(hash, Iso9796Padding.recover(buf, hash.length));
						if (res) {
							Logger.logTrace("Found ISO 9796-2 padding.");
						}
					} catch (ParseException e1) {
						Logger.logTrace("PKCS#1 and ISO 9796-2 padding check failed. Signature checked with wrong cert or invalid: " + e1.getMessage());
						res = false;
					}
				}
			}
		}
		return res;
	}

	@Override
	public String getName() {
		return "RSA";
	}

	/**
	 * Signals name of the signature method.
	 */
	@Override
	public String getType() {
		return CertificateMessages.getMessage(90000073);
	}

	/**
	 * Special ID for RSA signatures.
	 */
	@Override
	public int getCode() {
		return 6029;
	}

	/**
	 * Loaded list of key length deadlines for RSA. Used by method getExpiryDate() defined below.
	 */
	private static TreeSet<KeyLengthDeadline> deadlines;

	/**
	 * Loads the RSA key length deadlines from the algorithm catalog.
	 *
	 * @param nodes RSA parameter elements of the algorithm catalog
	 * @throws ParseException A parameter is missing or malformed.
	 */
	public static void loadCatalog(XmlElement[] nodes) throws ParseException {
		// The set is replaced before parsing, so an exception midway leaves only the entries read
		// so far.
		deadlines = new TreeSet<KeyLengthDeadline>();
		for (XmlElement node : nodes) {
			XmlElement elem = node.getChild("Mod");
			if (null == elem) {
				throw new ParseException("Parameter modulus length missing in RSA parameters in algorithm catalog", 0);
			}
			int bitLen;
			try {
				bitLen = Integer.parseInt(elem.getTextContent());
			} catch (Exception e) {
				throw new ParseException("Parameter modulus length '" + elem.getTextContent() + "' in RSA parameters in algorithm catalog is no integer.", 0);
			}
			elem = node.getChild("ValidUntil");
			if (null == elem) {
				throw new ParseException("Parameter ValidUntil missing in RSA parameters in algorithm catalog", 0);
			}
			String str = elem.getTextContent();
			if (null == str) {
				throw new ParseException("Parameter ValidUntil is empty in RSA parameters in algorithm catalog", 0);
			}
			// Catalog dates must use the yyyy-MM-dd form.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Date date;
			try {
				date = format.parse(str);
			} catch (Exception e) {
				throw new ParseException("Parameter ValidUntil '" + str + "' does not contain a date in RSA parameters in algorithm catalog: " + e.getMessage(), 0);
			}
			Logger.logTrace("RSA with a minimum bit length of the modulus of " + bitLen + " will loose its evidence value for qualified eIDAS signatures at " + date + ".");
			deadlines.add(new KeyLengthDeadline(bitLen, date));
		}
	}

	/**
	 * Returns the date on which the signature method looses its evidence value for qualified
	 * signatures.
	 * 
	 * @param keyLen key length of the signature method
	 * @param ignored second parameter of the signature method, not used for RSA
	 */
	@Override
	public Date getExpirationDate(int keyLen, int ignored) {
		Date res;
		if (null != deadlines) {
			// Walks from the latest deadline to the earliest and returns the first one whose
			// minimum bit length the key reaches. If none matches, the built-in table below
			// applies.
			Iterator<KeyLengthDeadline> iter = deadlines.descendingIterator();
			while (iter.hasNext()) {
				KeyLengthDeadline deadline = iter.next();
				if (keyLen >= deadline.getBitLength()) {
					return deadline.getDeadline();
				}
			}
		}
		// These are built-in thresholds in bits. GregorianCalendar months are zero-based.
		if (keyLen >= 3000) {
			res = new GregorianCalendar(2031,0,1).getTime();
		}
		else if (keyLen >= 1900) {
			res = new GregorianCalendar(2026,0,1).getTime();
		}
		else if (keyLen >= 1728) {
			res = new GregorianCalendar(2011,0,1).getTime();
		}
		else if (keyLen >= 1536) {
			res = new GregorianCalendar(2010,0,1).getTime();
		}
		else if (keyLen >= 1280) {
			res = new GregorianCalendar(2009,0,1).getTime();
		}
		else if (keyLen >= 1024) {
			res = new GregorianCalendar(2008,3,1).getTime();
		}
		else if (keyLen >= 768) {
			res = new GregorianCalendar(2001, 0, 1).getTime();
		}
		else {
			res = new GregorianCalendar(1700, 0, 1).getTime();
		}
		return res;
	}

}
