/*
 * Generates a fresh RSA key pair, asks a CMP endpoint to certify it, and packs the private key
 * with the returned certificates into password-protected PKCS#12 bytes. requestCertificate builds
 * the initial request. Every outgoing message, first or poll, goes through sendCmpRequest, which
 * signs it with the shared SignUnit and posts it over the TLS session cache created in the
 * constructor. The transaction id picked once per request is reused by all later polls of that
 * request.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Generates an RSA key pair, requests a certificate for it at a D-Trust CSM via CMP
 * and returns key and certificate as PKCS#12.
 *
 */
public class DTrustCertificateRequester {

	/**
	 * TLS session cache reused for every CMP POST; its handler wraps the same SignUnit that signs
	 * the CMP messages.
	 */
	private TlsClientSessionCache httpClient;
	private String csmUrl;
	private SignUnit signUnit;

	public DTrustCertificateRequester(String csmUrl, SignUnit signUnit) throws SecSignerException {
		SecureRandomSource rand = new SecureRandomSource(RequestContext.getRandom());
		this.httpClient = new TlsClientSessionCache(rand);
		this.httpClient.setHandler(new SignerAdapter(signUnit));
		this.csmUrl = csmUrl;
		this.signUnit = signUnit;
	}

	/**
	 * Returns the PKCS#12 encoding of the new private key and the issued certificates. Key
	 * generation failures surface as ParseException, while transport and parse errors come from
	 * sendCmpRequest.
	 */
	public byte[] requestCertificate(int rsaKeyBitLen, String p12Passwd, String templateName, DistinguishedName subjectDn,
									 String email, String[] dnsNames, String userName, String sdat)
			throws ParseException, IOException, SecSignerCheckException, SecSignerException, SignerException {
		Logger.logInfo("Will generate an RSA key pair with " + rsaKeyBitLen +
				" bits length and request a '" + templateName + "' certificate for it at the CSM at '"
				+ this.csmUrl + "'. The certificate shall be issued to " + subjectDn + ", email=" + email
				+ ", DNS=" + Arrays.toString(dnsNames) + ".");
		RsaKeyPair keys;

		try {
			RsaKeyGenerator rsaGen = new RsaKeyGenerator(rsaKeyBitLen, new SecureRandomSource(RequestContext.getRandom()));
			keys = rsaGen.generate();
		} catch (Exception ex) {
			Logger.logException(ex);
			throw new ParseException("Could not generate a RSA key for the software certifiate to request at the D-Trust CSM: "
					+ ex, 0);
		}
		RsaPublicKey pub = keys.getPublicKey();

		// Create a nonce to send to the CA
		BigInteger tid = new BigInteger(32, RequestContext.getRandom());
		CmpMessage msg2sign = new CmpMessage(this.signUnit.getSigningCert(), templateName, tid, subjectDn, email, null, dnsNames, pub, userName, sdat);
		Logger.logTrace("Certificate request message to the D-Trust CSM: " + msg2sign);
		CmpMessage cmpResp = this.sendCmpRequest(msg2sign);
		// The sender key id from the first answer is reused unchanged in every poll message,
		// together with the same transaction id.
		byte[] senderKeyId = cmpResp.getSenderKeyId();

		// The loop ends only on a non-waiting response or an exception from sendCmpRequest. An
		// interrupted sleep is logged and the next poll follows at once.
		while (cmpResp.isWaiting()) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException ex) {
				Logger.logWarning("Interrupted while waiting to poll the D-Trust CSM: " + ex.getMessage());
			}

			CmpMessage msg = new CmpMessage(this.signUnit.getSigningCert(), tid, senderKeyId);
			cmpResp = this.sendCmpRequest(msg);
		}
		X509Cert[] certs = cmpResp.getCertificates();

		// A granted-with-modifications answer is still accepted. Only the first certificate is
		// logged, or the text null when none came back.
		if (cmpResp.isGrantedWithMods()) {
			Logger.logWarning("The D-Trust CSM has generated the requested certificate but "
					+ "with modifications. The certificate is  "
					+ ((certs != null && certs.length >= 1) ? certs[0] : "null")
			);
		}
		// The issued certificates and the freshly generated private key are the only inputs; the
		// other slots are passed as null.
		Pkcs12Keystore newP12 = new Pkcs12Keystore(certs, null, null, keys.getPrivateKey(), null, null);

		return newP12.toPkcs12Bytes(p12Passwd);
	}

	/**
	 * Signs one CMP message and exchanges it with the CSM. The message hash is wrapped as an RSA
	 * DigestInfo and both are handed to signData. setSignature precedes getEncoded so that the
	 * posted bytes carry the signature.
	 */
	private final CmpMessage sendCmpRequest(CmpMessage msg)
			throws IOException, ParseException, SignerException, MalformedURLException {
		byte[] hash = msg.getHash();
		Sha256Digest digest = new Sha256Digest();
		byte[] digestInfo = RsaPadding.encodeDigestInfo(hash);
		byte[] ocspReq = this.signUnit.signData(hash, digestInfo, digest, false, false, null, false);
		msg.setSignature(ocspReq);
		byte[] msgBytes = msg.getEncoded();
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/pkixcmp");
		HttpClient conn;
		DocumentContent resp;

		try {
			conn = new SocketHttpConnection(this.csmUrl, "POST", this.httpClient, 0, Integer.MAX_VALUE, null, true, 30, headers, msgBytes, "application/pkixcmp", false);
			conn.sendRequest();
			resp = conn.getResponse(false);
		} catch (SecSignerException ex) {
			Logger.logException(ex);
			throw new IOException("Could not send a request to the D-Trust CSM: " + ex.getMessage());
		}

		String[] contentType = conn.getResponseHeader("Content-Type");

		boolean isCmp = false;

		// Only the first Content-Type value is checked, case-insensitively and by prefix, so
		// "application/pkixcmp; charset=x" passes while a missing header fails.
		if (null != contentType && contentType.length > 0) {
			isCmp = contentType[0].toLowerCase().startsWith("application/pkixcmp");
		}
		if (!isCmp) {
			throw new ParseException("The response from the D-Trust CSM is no CMP but " +
					(contentType == null ? "<null>" : Arrays.asList(contentType)), 0);
		}
		// Any failure while parsing the body, checked or unchecked, becomes a ParseException.
		try {
			return new CmpMessage(resp.getContent());
		} catch (Exception ex) {
			Logger.logException(ex);
			throw new ParseException("CSM response cannot be parsed: " + ex.getMessage(), 0);
		}
	}

	/**
	 * Replaces every single quote with a space, e.g. "it's" becomes "it s"; the length stays
	 * unchanged.
	 */
	public static String sanitizeQuotes(String s) {
		return s.replace('\'', ' ');
	}

}
