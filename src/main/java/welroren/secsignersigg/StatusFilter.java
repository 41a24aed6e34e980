package welroren.secsignersigg;

/**
 * The OCSP and CRL status conditions of a certificate search. The OCSP status is a column
 * condition of the query; the three revocation flags are checked row by row after the query.
 */
public class StatusFilter {

	private final Long ocspCertStatus;
	private final boolean revokedInCrlOrOcsp;
	private final boolean notListedInCrl;
	private final boolean revokedInCrl;

	/**
	 * @param ocspCertStatus the requested OCSP certificate status, or null
	 * @param revokedInCrlOrOcsp only certificates revoked in the CRL or the OCSP response
	 * @param notListedInCrl only certificates without a revocation date
	 * @param revokedInCrl only certificates revoked in the CRL
	 */
	public StatusFilter(Long ocspCertStatus, boolean revokedInCrlOrOcsp, boolean notListedInCrl,
			boolean revokedInCrl) {
		this.ocspCertStatus = ocspCertStatus;
		this.revokedInCrlOrOcsp = revokedInCrlOrOcsp;
		this.notListedInCrl = notListedInCrl;
		this.revokedInCrl = revokedInCrl;
	}

	public Long getOcspCertStatus() {
		return ocspCertStatus;
	}

	public boolean isRevokedInCrlOrOcsp() {
		return revokedInCrlOrOcsp;
	}

	public boolean isNotListedInCrl() {
		return notListedInCrl;
	}

	public boolean isRevokedInCrl() {
		return revokedInCrl;
	}

	/**
	 * @return whether a revocation flag is set, so that rows are checked after the query
	 */
	public boolean isRevocationCheck() {
		return revokedInCrlOrOcsp || notListedInCrl || revokedInCrl;
	}

	/**
	 * A view with a revocation check is filtered after the query, so the query cannot stop
	 * after one page.
	 *
	 * @return whether the view needs every matching row
	 */
	public boolean isPersistent() {
		return isRevocationCheck();
	}
}
