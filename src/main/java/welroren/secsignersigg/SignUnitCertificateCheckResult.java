package welroren.secsignersigg;

import java.util.Date;

/**
 * The result of checking a certificate of a sign unit, with the OCSP response the check got.
 */
public class SignUnitCertificateCheckResult {
	/**
	 * The array is kept as passed, without copying.
	 */
	private final byte[] ocspResponse;
	private final int state;

	/**
	 * @param notAfter the end of the validity, or the time of the revocation
	 * @param certificate the encoded certificate
	 * @param ocspResponse the OCSP response of the check, or null
	 * @param description serial number, subject and issuer of the certificate
	 * @param caCertificate whether the certificate is taken as a CA certificate
	 * @param state the result of the check, 0 if the certificate is valid
	 */
	public SignUnitCertificateCheckResult(Date notAfter, byte[] certificate, byte[] ocspResponse, String description,
			boolean caCertificate, int state) {
		this.ocspResponse = ocspResponse;
		this.state = state;
	}

	/**
	 * 0 means the certificate is valid; any other value comes unchanged from the check.
	 */
	public int getState() {
		return state;
	}

	public byte[] getOcspResponse() {
		return ocspResponse;
	}
}
