/*
 * Links a smartcard id to a certificate hash, both held as Long values. validate requires both,
 * isPersistent and isSingleKey return false, and getIdName names the two fields together as the
 * identity.
 */
package welroren.ca.certmanage.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Assignment of user (one or more certificates) to smartcard.
 *
 */
public class SmartcardUserCrt extends BusinessObject {

	private static final long serialVersionUID = 20221103001L;

	private static final String[] attributeNames = { "SmartcardId", "HashCertificate" };

	private Long smartcardId;
	private Long hashCertificate;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * SmartcardId is checked before HashCertificate, so when both are null the error names
	 * SmartcardId.
	 */
	@Override
	public void validate() throws LengthLimitException {
		if (getSmartcardId() == null) {
			throw new LengthLimitException(this, "SmartcardId", BoErrorType.REQUIRED);
		}
		if (getHashCertificate() == null) {
			throw new LengthLimitException(this, "HashCertificate", BoErrorType.REQUIRED);
		}
	}
	
	@Override
	public boolean isPersistent() {
		return false;
	}

	@Override
	public boolean isSingleKey() {
		return false;
	}
	
	/**
	 * get SmartcardId
	 * @return
	 */
	public Long getSmartcardId() {
		return smartcardId;
	}

	/**
	 * set SmartcardId
	 * @param smartcardId
	 */
	public void setSmartcardId(Long smartcardId) {
		this.smartcardId = smartcardId;
	}

	/**
	 * get HashCertificate
	 * @return
	 */
	public Long getHashCertificate() {
		return hashCertificate;
	}

	/**
	 * set HashCertificate
	 * @param hashCertificate
	 */
	public void setHashCertificate(Long hashCertificate) {
		this.hashCertificate = hashCertificate;
	}
	
	@Override
	public String getIdName() {
		// Comma-separated list of the two identity fields, written with a lower-case first letter
		// unlike the attribute list.
		return "smartcardId,hashCertificate";
	}
}
