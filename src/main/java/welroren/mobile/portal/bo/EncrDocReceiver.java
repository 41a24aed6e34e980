package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Businessobjekt zur Abbildung der Empfaenger einer Verschlüsselung
 * 
 */
public class EncrDocReceiver extends BusinessObject {
	
	/**
	 * version id
	 */
	private static final long serialVersionUID = 100002L;
	
	/**
	 * @category attributes
	 */
	private Long sdeDocumentId;
	
	/**
	 * @category attributes
	 */
	private String secSignId;
	
	/**
	 * @category attributes
	 */
	private Long encrCertSerial;
	
	/**
	 * @category attributes
	 */
	private String encrCertIssuer;
	
	/**
	 * @category attributes
	 */
	private static final String[] attributeNames = {
		"sdeDocumentId", "rcvSecSignId", "encrCertSerial", "encrCertIssuer",
	};
	
	/**
	 * All four values are required; only null is checked, with no length limits. Checks stop at
	 * the first failure.
	 */
	@Override
	public void validate() throws LengthLimitException {
		if (this.getSdeDocumentId() == null)
			throw new LengthLimitException(this,
					"sdeDocumentId",
					BoErrorType.REQUIRED);
		if (this.getSecSignId() == null)
			throw new LengthLimitException(this,
					"secSignId",
					BoErrorType.REQUIRED);
		if (this.getEncrCertSerial() == null)
			throw new LengthLimitException(this,
					"encrCertSerial",
					BoErrorType.REQUIRED);
		if (this.getEncrCertIssuer() == null)
			throw new LengthLimitException(this,
					"encrCertIssuer",
					BoErrorType.REQUIRED);
	}
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * Identity is document plus receiver, so there is one certificate entry per receiver per
	 * document.
	 */
	@Override
	public String getIdName() {
		return "sdeDocumentId,rcvSecSignId";
	}
	
	/**
	 * Returns false for every instance of this type.
	 */
	@Override
	public boolean isPersistent() {
		return false;
	}
	
	/**
	 * Gibt die Id des Dokuments zurück
	 * 
	 * @return die sdeDocumentId
	 */
	public Long getSdeDocumentId() {
		return sdeDocumentId;
	}

	public void setSdeDocumentId(Long sdeDocumentId) {
		this.sdeDocumentId = sdeDocumentId;
	}



	/**
	 * Gibt die SecSignId des Empfaengers zurück
	 * 
	 * @return secSignId
	 */
	public String getSecSignId() {
		// There are no setters for the receiver or certificate fields, so they are filled only
		// through the attribute mechanism.
		return secSignId;
	}

	/**
	 * Gibt die SerialNumber des Verschluesselungszertifikats des Empfaengers zurück
	 * 
	 * @return encrCertSerial
	 */
	public Long getEncrCertSerial() {
		return encrCertSerial;
	}

	
	/**
	 * Gibt die Issuer des Verschluesselungszertifikats zurück
	 * 
	 * @return encrCertIssuer
	 */
	public String getEncrCertIssuer() {
		return encrCertIssuer;
	}
	
}
