package welroren.secpki.bo;

import java.math.BigInteger;
import java.util.Date;

import welroren.secsignersigg.X509Cert;
import welroren.secsignersigg.BusinessObject;

/**
 * Business object for one certificate entry of a trusted CA. Under Java serialization only the raw
 * certificate, the revocation data, hashSubject and trustedCAId survive. Subject, issuer,
 * validity, serial number, the decoded form and the back link come back null.
 */
public class TrustedCACertListElement extends BusinessObject {
    
        /**
         * Serialized form version. Changing it breaks reading instances written under the old
         * value.
         */
        private static final long serialVersionUID = 100015;
	/**
	 * Connect back to CA object.
	 */
	private transient TrustedCACerts caCerts;

	/** Subject of the certificate */
	private transient String subject;
	/** Issuer of the certificate */
	private transient String issuer;
	/** Date from which the certificate is valid */
	private transient Date validFrom;
	/** Date until which the certificate is valid */
	private transient Date validUntil;
	/** Serial number of the certificate */
	private transient BigInteger serialNumber;
	/**
	 * Raw certificate bytes, the form that survives serialization. The array is stored and
	 * returned as is, so changes by the caller show through.
	 */
	private byte[] certificate;
	/** Decoded certificate */
	private transient X509Cert signatureInfo;
	private boolean revoked;
	private Long revocReasonTypeId;
	private String hashSubject;
	private Date revocationDate;
	private Long trustedCAId;
                
        public void setCaCerts(TrustedCACerts caCerts) { this.caCerts = caCerts; }
        public TrustedCACerts getCaCerts() { return caCerts; }
                
        public void setRevoked(boolean revoked) { this.revoked = revoked; }
        
        public void setSubject(String subject) { this.subject = subject; }
        
        public void setIssuer(String issuer) { this.issuer = issuer; }
        
        public void setValidFrom(Date validFrom) { this.validFrom = validFrom; }
        
        public void setValidUntil(Date validUntil) { this.validUntil = validUntil; }
        
        public void setSerialNumber(BigInteger serialNumber) { this.serialNumber = serialNumber; }

        // The certificate tables of the CA pages show an entry through these getters.

        public String getSubject() { return subject; }

        public String getIssuer() { return issuer; }

        public Date getValidFrom() { return validFrom; }

        public Date getValidUntil() { return validUntil; }
        
        public byte[] getCertificate() { return certificate; }
            
        public void setCertificate(byte[] certificate) { this.certificate = certificate; }

        public X509Cert getSignatureInfo() { return signatureInfo; }
        
        /**
	 * Set decoded certificate.
         */
        public void setSignatureInfo(X509Cert signatureInfo) { this.signatureInfo = signatureInfo; }
        
        /**
	 * Get reason type ID (if revoked).
	 */
	public Long getRevocReasonTypeId() { return revocReasonTypeId; }
	
	/**
	 * Set reason type ID (if revoked).
	 */
	public void setRevocReasonTypeId(Long revocReasonTypeId) { this.revocReasonTypeId = revocReasonTypeId; }
	
	/**
	 * Set subject hash.
	 */
	public void setHashSubject(String hashSubject) { this.hashSubject = hashSubject; }

	public String getHashSubject() { return hashSubject; }
		
        public Date getRevocationDate() { return revocationDate; }
        
	public void setRevocationDate(Date revocationDate) { this.revocationDate = revocationDate; }
	
	public Long getTrustedCAId() { return trustedCAId; }
                
	public void setTrustedCAId(Long trustedCAId) { this.trustedCAId = trustedCAId; }
                
        @Override
	public String[] defAttributes() {
		// Returns null instead of an attribute list, so callers must handle null.
		return null;
	}

}
