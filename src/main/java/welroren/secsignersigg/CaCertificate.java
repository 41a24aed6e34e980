/*
 * Holds one CA certificate's encoded bytes, the trust center ID it belongs to, and an optional
 * revocation date and reason; CertBatchReader fills these through the setters.
 */
package welroren.secsignersigg;

import java.util.Date;

/**
 * Data structure to hold a CA certificate.
 */
public class CaCertificate {

	private Long id;
	protected Long trustCenterId;
	protected byte[] certificateBytes;
	private Date revokedDate;
	/**
	 * Set together with revokedDate by CertBatchReader, which uses 0 as the reason for every
	 * revoked certificate.
	 */
	private Long revocationReason;

	public Long getId() {
		return id;
	}

	public byte[] getCertificateBytes() {
		return certificateBytes;
	}

	public void setCertificateBytes(byte[] certificateBytes) {
		this.certificateBytes = certificateBytes;
	}

	public Long getTrustCenterId() {
		return trustCenterId;
	}

	public void setTrustCenterId(Long trustCenterId) {
		this.trustCenterId = trustCenterId;
	}

	public Date getRevokedDate() {
		return revokedDate;
	}

	public void setRevokedDate(Date revokedDate) {
		this.revokedDate = revokedDate;
	}

	public Long getRevocationReason() {
		return revocationReason;
	}

	public void setRevocationReason(Long revocationReason) {
		this.revocationReason = revocationReason;
	}
}
