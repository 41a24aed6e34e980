/*
 * Response built on StatusResponse4 that gathers CA data in four TrustedCA arrays (root,
 * intermediate, cross, issuer), two arrays of byte arrays and three boolean flags. Each setter
 * stores the given reference as is, and each getter hands back that same array, so nothing
 * isolates the response from later changes by its caller.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.TrustedCA;

public class CaCertificatesResponse extends StatusResponse4 {

	private static final long serialVersionUID = 20220608001L;

	private boolean verified;

	private TrustedCA rootCas[];

	private TrustedCA intermediateCas[];

	private TrustedCA crossCas[];

	private TrustedCA issuerCas[];

	/**
	 * Arrays of arrays: each inner byte array is one entry, kept exactly as the caller passed it,
	 * and inner arrays may differ in length.
	 */
	private byte certChains[][];

	private byte crls[][];

	private boolean complete;

	private boolean partial;

	public CaCertificatesResponse() {
	}

	public CaCertificatesResponse(int status, String message) {
		super(status, message);
	}

	public void setVerified(boolean v) {
		verified = v;
	}

	public void setRootCas(TrustedCA t[]) {
		rootCas = t;
	}

	public TrustedCA[] getRootCas() {
		return rootCas;
	}

	public void setIntermediateCas(TrustedCA t[]) {
		intermediateCas = t;
	}

	public TrustedCA[] getIntermediateCas() {
		return intermediateCas;
	}

	public void setCrossCas(TrustedCA t[]) {
		crossCas = t;
	}

	public TrustedCA[] getCrossCas() {
		return crossCas;
	}

	public void setIssuerCas(TrustedCA t[]) {
		issuerCas = t;
	}

	public TrustedCA[] getIssuerCas() {
		return issuerCas;
	}

	public void setCertChains(byte chains[][]) {
		certChains = chains;
	}

	public void setCrls(byte crls[][]) {
		this.crls = crls;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public void setPartial(boolean partial) {
		this.partial = partial;
	}

}
