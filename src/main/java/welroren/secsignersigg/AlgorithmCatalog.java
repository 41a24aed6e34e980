/*
 * Verifies a signed algorithm catalog and pushes the end-of-life dates it lists into the algorithm
 * classes through static calls. The constructor checks the first signature and its signer
 * certificate, then extracts the embedded XML. It checks the syntax version and catalog date, then
 * walks each Algorithm entry in document order. ecdsa and rsa entries hand their Parameters
 * elements to their own loaders, and other names set one ValidUntil date. Every failure surfaces
 * as ParseException, and settings applied before a failing entry stay in place because nothing is
 * rolled back; only the signer's common name is kept on the instance.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlgorithmCatalog {

	private String signerName;

	public AlgorithmCatalog(byte[] catalogXmlSigg) throws ParseException, IOException {

		// Certificate and signature index 0 refer to the first signer in the container, and only
		// that one is checked here.
		SignedData catalog = new SignedData(catalogXmlSigg);
		X509Cert certificate = catalog.getCertificate(0);
		boolean correctSignature;
		try {
			// A VerificationException is reported as an expired hash algorithm and rethrown as
			// ParseException; a plain false result is handled separately below as a damaged
			// signature.
			correctSignature = catalog.verifySignature(0, null, null, false, false, null);
		} catch (VerificationException e) {
			throw new ParseException("The algorithm catalog uses an expired hash algorithm: " + e, 0);
		}
		if (!correctSignature) {
			throw new ParseException("The signature of the algorithm catalog file is damaged.", 0);
		}

		// Read before the trust check so the rejection message can name the signer.
		signerName = certificate.getSubject().getCommonName();

		// Runs only after the signature verified, so no content from a container failing either
		// check is ever parsed or applied.
		if (!TrustedKeyChecker.isTrustedSignature(certificate)) {
			throw new ParseException("The algorithm catalog was not signed by an authorized Acmetrust employee. " +
				"Signer is " + signerName, 0);
		}
		// The catalog XML is the signed content; a detached signature carries none.
		byte[] catalogXml = catalog.getContent3();
		if (null == catalogXml) {
			throw new ParseException("The algorithm catalog signature does not contain the algorithm catalog XML. " +
				"SecSigner includeTbsData=on required.", 0);
		}

		XmlElement document = XmlParser.parseUtf8(catalogXml);

		XmlElement syntaxVersionElement = document.getChild("Syntaxversion");
		if (null == syntaxVersionElement) {
			throw new ParseException("Syntax version missing in algorithm catalog", 0);
		}

		int syntaxVersion;
		try {
			// Any failure, including null text or "1.0", becomes a ParseException; after that only
			// exactly 1 is accepted.
			syntaxVersion = Integer.parseInt(syntaxVersionElement.getTextContent());
		} catch (Exception e) {
			throw new ParseException("Syntax version '" + syntaxVersionElement.getTextContent() + "' is no integer.", 0);
		}
		if (syntaxVersion != 1) {
			throw new ParseException("The algorithm catalog has the syntax version " + syntaxVersion + " which is " +
				"not supported.", 0);
		}

		XmlElement catalogDateElement = document.getChild("CatalogDate");
		if (null == catalogDateElement) {
			throw new ParseException("Parameter CatalogDate missing in algorithm catalog", 0);
		}
		String dateText = catalogDateElement.getTextContent();
		if (null == dateText) {
			throw new ParseException("Parameter CatalogDate is empty in algorithm catalog", 0);
		}

		// SimpleDateFormat is lenient by default, so "2030-02-30" rolls over to 2030-03-02 rather
		// than failing, and parse(String) ignores text after a valid date; the same format object
		// parses every ValidUntil below.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date;
		try {
			date = dateFormat.parse(dateText);
		} catch (Exception e) {
			throw new ParseException("Parameter CatalogDate '" + dateText + "' does not contain a date in algorithm " +
				"catalog: " + e.getMessage(), 0);
		}
		// The catalog date serves only this log message; the variable date is reused below for
		// each entry's ValidUntil.
		Logger.logVerbose("Updating the end-of-life dates of cryptographic algorithms for the use in qualified " +
			"signatures according to the Acmetrust algorithm catalog of " +
			catalog.getSigningTime(0) + " based on the SOG-IS algorithm catalog of " +
			date + ".");

		XmlElement listElement = document.getChild("Algorithmlist");
		if (null == listElement) {
			throw new ParseException("Algorithm list missing in algorithm catalog", 0);
		}
		// A null result is reported as an empty list; an empty array would instead pass and the
		// loop would apply nothing.
		XmlElement[] algorithmElements = listElement.getChildrenNamed("Algorithm");
		if (null == algorithmElements) {
			throw new ParseException("Algorithm list is empty in algorithm catalog", 0);
		}
		for (XmlElement algorithmElement : algorithmElements) {
			XmlElement nameElement = algorithmElement.getChild("Name");
			if (null == nameElement) {
				throw new ParseException("Algorithm name missing in algorithm catalog", 0);
			}
			String algorithm = nameElement.getTextContent();
			// Matching ignores case, so "ECDSA" or "Sha-256" match; a null name matches nothing
			// here and ends in the unknown-algorithm log below.
			boolean isEcdsa = "ecdsa".equalsIgnoreCase(algorithm);
			boolean isRsaSignature = "rsa".equalsIgnoreCase(algorithm);
			XmlElement parameterListElement = algorithmElement.getChild("Parameterlist");
			// ecdsa and rsa entries carry their limits as a Parameterlist of Parameters elements,
			// which are passed whole to their loaders. All other names must have one ValidUntil
			// and no Parameterlist.
			if (isEcdsa || isRsaSignature) {
				if (null == parameterListElement) {
					throw new ParseException("Parameter list missing for algorithm " + algorithm + " in catalog", 0);
				}
				XmlElement[] parameterSets = parameterListElement.getChildrenNamed("Parameters");

				if (null == parameterSets) {
					throw new ParseException("Parameters list is empty for algorithm " + algorithm + " in catalog", 0);
				}
				if (isEcdsa) {
					EcdsaVerifier.loadValidityRules(parameterSets);
				} else {
					RsaSignatureAlgorithm.loadCatalog(parameterSets);
				}
			} else {
				// A parameter list on a date-only entry fails the whole catalog, and this check
				// also runs before the unknown-name branch, so an unknown algorithm with
				// parameters fails too.
				if (null != parameterListElement) {
					throw new ParseException("Unexpected parameter list for algorithm '" + algorithm + "' in catalog", 0);
				}
				XmlElement validUntilElement = algorithmElement.getChild("ValidUntil");
				if (null == validUntilElement) {
					throw new ParseException("Parameter ValidUntil missing in '" + algorithm + "' parameters in algorithm catalog", 0);
				}
				dateText = validUntilElement.getTextContent();
				if (null == dateText) {
					throw new ParseException("Parameter ValidUntil is empty in '" + algorithm + "' parameters in algorithm catalog", 0);
				}
				try {
					date = dateFormat.parse(dateText);
				} catch (Exception e) {
					throw new ParseException("Parameter ValidUntil '" + dateText + "' does not contain a date in '" + algorithm + "' " +
						"parameters in algorithm catalog: " + e.getMessage(), 0);
				}
				// Example: Name "SHA-256" with ValidUntil "2031-12-31" reaches
				// Sha256Digest.setEvidenceValidUntil with that date; sha-1, ripemd-160 and the two
				// paddings go to differently named setters.
				if ("sha-224".equalsIgnoreCase(algorithm)) {
					Sha224Digest.setEvidenceValidUntil(date);
				} else if ("sha-256".equalsIgnoreCase(algorithm)) {
					Sha256Digest.setEvidenceValidUntil(date);
				} else if ("sha-384".equalsIgnoreCase(algorithm)) {
					Sha384Digest.setEvidenceValidUntil(date);
				} else if ("sha-512".equalsIgnoreCase(algorithm)) {
					Sha512Digest.setEvidenceValidUntil(date);
				} else if ("sha3-256".equalsIgnoreCase(algorithm)) {
					Sha3256Digest.setEvidenceValidUntil(date);
				} else if ("sha3-384".equalsIgnoreCase(algorithm)) {
					Sha3384Digest.setEvidenceValidUntil(date);
				} else if ("sha3-512".equalsIgnoreCase(algorithm)) {
					Sha3512Digest.setEvidenceValidUntil(date);
				} else if ("sha-1".equalsIgnoreCase(algorithm)) {
					DigestCalculator.setCutoffDate(date);
				} else if ("ripemd-160".equalsIgnoreCase(algorithm)) {
					Ripemd160Digest.setPolicyDate(date);
				} else if ("pkcs1v1_5-padding".equalsIgnoreCase(algorithm)) {
					Pkcs1v15Algorithm.setDeadline(date);
				} else if ("rsa-pss-padding".equalsIgnoreCase(algorithm)) {
					RsaPssAlgorithm.setDeadline(date);
				} else {
					// Unknown names are only logged, so an entry for an algorithm not listed here
					// does not fail the catalog.
					Logger.logInfo("The algorithm catalog contains information about the unknown algorithm '" + algorithm + "'.");
				}
			}
		}
	}

}
