package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import welroren.user.bo.Person;
import welroren.user.bo.UserCertificate;

/**
 * PEM encoding and decoding (RFC 7468) of certificates, certification requests and PKCS#7
 * containers, and the data the user management takes from certificates.
 */
public final class PemUtils {

	/** PEM type of a certificate. */
	public static final int CERTIFICATE = 0;
	/** PEM type of a PKCS#10 certification request. */
	public static final int CERTIFICATE_REQUEST = 1;
	/** PEM type of a PKCS#7 container. */
	public static final int PKCS7 = 8;

	/**
	 * The backreference requires the END label to equal the BEGIN label, and the reluctant body
	 * stops at the first such END, so several blocks in one text are found one by one. Labels
	 * cannot contain a hyphen.
	 */
	private static final Pattern BLOCK = Pattern.compile("-----BEGIN ([^-]+)-----(.*?)-----END \\1-----", Pattern.DOTALL);

	private PemUtils() {
	}

	/**
	 * Decode all PEM blocks of a text.
	 * @param pem the text, e.g. the content of a .pem file
	 * @return the blocks; the title of each is its label, e.g. "CERTIFICATE"
	 * @throws ParseException if the text holds no PEM block
	 */
	public static DocumentContent[] parsePemString(String pem) throws ParseException {
		List<DocumentContent> blocks = new ArrayList<>();
		Matcher m = BLOCK.matcher(pem);
		while (m.find()) {
			// All white space, line breaks included, is removed before decoding.
			byte[] data = Base64Codec.decode(m.group(2).replaceAll("\\s", ""));
			blocks.add(new DocumentContent(data, m.group(1), null));
		}
		if (blocks.isEmpty()) {
			throw new ParseException("No PEM encoded data found", 0);
		}
		return blocks.toArray(new DocumentContent[0]);
	}

	/**
	 * Decode all PEM blocks of a file content.
	 * @see #parsePemString(String)
	 */
	public static DocumentContent[] parsePem(byte[] pem) throws ParseException {
		// ISO-8859-1 maps each byte to one character, so any byte array converts and ASCII PEM
		// text stays unchanged.
		return parsePemString(new String(pem, StandardCharsets.ISO_8859_1));
	}

	/**
	 * @return true if the data starts, after white space, with a PEM boundary
	 */
	public static boolean looksLikePem(byte[] data) {
		return null != data && new String(data, StandardCharsets.ISO_8859_1).trim().startsWith("-----BEGIN ");
	}

	/**
	 * PEM encode a DER encoded certificate.
	 */
	public static String encodePem(byte[] der) {
		return encodePem(der, CERTIFICATE);
	}

	/**
	 * PEM encode DER data with lines of 64 characters.
	 * @param der the DER encoding
	 * @param type {@link #CERTIFICATE}, {@link #CERTIFICATE_REQUEST} or {@link #PKCS7}
	 * @return the PEM text
	 */
	public static String encodePem(byte[] der, int type) {
		// Any type other than the request and PKCS7 constants is labelled CERTIFICATE.
		String label = CERTIFICATE_REQUEST == type ? "CERTIFICATE REQUEST" : PKCS7 == type ? "PKCS7" : "CERTIFICATE";
		String base64 = Base64Codec.encode(der).replaceAll("\\s", "");
		StringBuilder sb = new StringBuilder("-----BEGIN ").append(label).append("-----\n");
		// Lines of 64: a 1000-character encoding gives 15 full lines and one of 40.
		for (int i = 0; i < base64.length(); i += 64) {
			sb.append(base64, i, Math.min(base64.length(), i + 64)).append('\n');
		}
		return sb.append("-----END ").append(label).append("-----\n").toString();
	}

	/**
	 * Set the certificate id of a user certificate: the first eight octets of the SHA-1 hash of
	 * the certificate as signed big-endian number.
	 * @param userCertificate a user certificate with the certificate set
	 * @return the id
	 */
	public static Long computeCertificateId(UserCertificate userCertificate) {
		DigestCalculator sha1 = new DigestCalculator();
		sha1.update(userCertificate.getCertificate());
		byte[] hash = sha1.doFinal();
		long id = 0;
		// The first hash byte ends up in the sign bit, so a first byte of 0x80 or more gives a
		// negative id.
		for (int i = 0; i < 8; i++) {
			id = (id << 8) | (hash[i] & 0xFF);
		}
		userCertificate.setHashCertificate(id);
		return id;
	}

	/**
	 * Fill the name, organization and e-mail address of a person from the subject of a certificate.
	 * Attributes that the subject does not have leave the person's values unchanged.
	 */
	public static void applySubjectAttributes(X509Cert certificate, Person person) {
		DistinguishedName subject = certificate.getSubject();
		String surname = firstValue(subject, ObjectIdentifier.ATTR_SURNAME);
		String givenName = firstValue(subject, ObjectIdentifier.ATTR_GIVEN_NAME);
		if (null != surname) person.setLastName(surname);
		if (null != givenName) person.setFirstName(givenName);
		// The common name fills the last name only when the subject has neither surname nor given
		// name.
		if (null == surname && null == givenName && null != subject.getCommonName()) person.setLastName(subject.getCommonName());
		if (null != subject.getOrganization()) person.setOrganizationName(subject.getOrganization());
		if (null != subject.getOrganizationalUnit()) person.setOrganizationUnit(subject.getOrganizationalUnit());
		if (null != subject.getEmailAddress()) person.setEmail(subject.getEmailAddress());
		if (null != subject.getTitle()) person.setTitle(subject.getTitle());
	}

	private static String firstValue(DistinguishedName name, byte[] attributeOid) {
		Collection<String> values = name.getAttributeMap().get(new ByteKey(attributeOid));
		// Only the first value of a multi-valued attribute is used.
		return null == values || values.isEmpty() ? null : values.iterator().next();
	}
}
