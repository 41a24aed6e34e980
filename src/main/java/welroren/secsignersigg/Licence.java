/*
 * Builds a licence from signed bytes: the constructor checks the first signature, requires its
 * signer certificate to be trusted and the XML to be embedded, then stores the XML, signer name
 * and signing time, while getters only return these fields.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

public class Licence {
	private byte [] licenceXml;
	private Date timestamp;
	private String signer;

	public Licence(byte [] licenceContent)
			throws ParseException, IOException {
		SignedData sd = new SignedData(licenceContent);
		X509Cert signerCert = sd.getCertificate(0);
		boolean ok;
		// A VerificationException becomes a ParseException, so callers handle only ParseException
		// or IOException.
		try {
			ok = sd.verifySignature(0, null,
					null, true, false, null);
		}
		catch (VerificationException e) {
			throw new ParseException("Given licence uses an expired hash " +
					"algorithm: " + e, 0);
		}
		if (!ok) {
			throw new ParseException("The signature of the licence file is " +
					"damaged.", 0);
		}
		// Set before the trust check so that the rejection message can name the signer.
		signer = signerCert.getSubject().toDisplayString();
		if (!TrustedKeyChecker.isTrustedSignature(signerCert)) {
			throw new ParseException("The licence was not signed by an " +
					"authorized Acme employee. Signer is " + signer, 0);
		}
		licenceXml = sd.getContent3();
		if (null == licenceXml) {
			throw new ParseException("The licence signature does not contain " +
					"the licence XML. Embedded PKCS#7 format is required.", 0);
		}
		timestamp = sd.getSigningTime(0);
	}

	/**
	 * Get the licence XML document.
	 * @return
	 */ 
	public byte[] getLicenceXml() {
		return licenceXml;
	}

	public Date getTimestamp() {
		return timestamp;
	}

}
