package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

/**
 * Business object for a trusted CA certificate with its holder, issuer, validity, subject hash and
 * revocation data.
 */
public class TrustedCACerts extends BusinessObject {
	
	/**
	 * Serialized form version. Keep it stable unless the serialized layout is meant to change.
	 */
	private static final long serialVersionUID = 100017;

	/** ID of trusted CA certificate. */
	protected Long trustedCAId;
	/** Certificate of the trusted CA. */
	protected byte[] certificate;
	/** Full holder (subject) of the trusted CA. */
	protected String holder;
	/** Full issuer of the trusted CA. */
	protected String issuer;
	/** Date from which the trusted CA is valid. */
	protected Date validFrom;
	/** Date until which the trusted CA is valid. */
	protected Date validUntil;
	/** The 4-byte subject hash of the trusted CA (the attribute "HashSubject"), as a number; see setStatus. */
	protected Integer status;
        private Date revocationDate;
        private Long revocReasonTypeId;
        /**
         * Held as a String here, while the list element keeps its serial number as a BigInteger.
         */
        protected String serialNumber;
        /**
         * Attribute names in a fixed order. Some differ from the field names, for example
         * "TrustedCACert" for the certificate bytes. The same static array goes to every caller,
         * so changing its contents affects all instances.
         */
        private static final String[] attributeNames = {"TrustedCACert", "TrustedCAId","Holder","Issuer","ValidFrom","ValidUntil","HashSubject","Serialnumber","RevocationDate","RevocReasonTypeId"};
      
        @Override
	public String[] defAttributes() {
            return attributeNames;
	}
            
        public byte[] getCertificate() { return certificate; }
        /** The certificate under its stored name, "TrustedCACert". */
        public byte[] getTrustedCACert() { return certificate; }
        public void setTrustedCACert(byte[] certificate) { this.certificate = certificate; }
            
        /**
         * Stores the caller's array without copying, so later changes to it show through.
         */
        public void setCertificate(byte[] certificate) { this.certificate = certificate; }
        
        public Long getTrustedCAId() {
            return trustedCAId;
	}
                
	public void setTrustedCAId(Long trustedCAId) {
            this.trustedCAId = trustedCAId;
	}
                
        public void setHolder(String holder) { this.holder = holder; }
        public String getHolder() { return holder; }
	
	public void setIssuer(String issuer) { this.issuer = issuer; }
	public String getIssuer() { return this.issuer; }
	
	public void setValidFrom(Date validFrom) { this.validFrom = validFrom; }
	public Date getValidFrom() { return this.validFrom; }
	
	public void setValidUntil(Date validUntil) { this.validUntil = validUntil; }
	public Date getValidUntil() { return this.validUntil; }
	
	/** The 4-byte subject hash (TrustedCaCertService.keyIdToInt), kept and searched as the attribute "HashSubject". */
	public void setStatus(Integer status) { this.status = status; this.hashSubject = null == status ? null : status.toString(); }
        
        public Date getRevocationDate() { return revocationDate; }
        
	public void setRevocationDate(Date revocationDate) { this.revocationDate = revocationDate; }
	
	public Long getRevocReasonTypeId() { return revocReasonTypeId; }
	
	public void setRevocReasonTypeId(Long revocReasonTypeId) { this.revocReasonTypeId = revocReasonTypeId; }
        
        public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
        
        public String getSerialNumber() { return serialNumber; }

        /** Hash of the subject, the attribute "HashSubject". */
        private String hashSubject;

        public void setHashSubject(String hashSubject) { this.hashSubject = hashSubject; }


	public String getHashSubject() {
		return hashSubject;
	}
}
