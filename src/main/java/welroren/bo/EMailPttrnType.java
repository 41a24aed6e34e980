/*
 * Describes an e-mail pattern type whose key is the inherited id, exposed as eMailPttrnTypeId,
 * plus an Integer sms value. isSingleKey and isPersistent both return false. validate requires a
 * shortName of at most 100 characters and a description of at most 255, and does not check sms.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class EMailPttrnType extends BusinessObject {
	private static final long serialVersionUID = 20230314001L;
	private static final String[] attributeNames = { "eMailPttrnTypeId", "shortName","description","sms" };
	
	private Integer sms;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean isSingleKey() {
		return false;
	}

	@Override
	public boolean isPersistent() {
		return false;
	}

	@Override
	public void validate() throws LengthLimitException {
		String shortName = getShortName();
		if (shortName == null) 
			throw new LengthLimitException(this, "ShortName", BoErrorType.REQUIRED);
		if (shortName.length() > 100) 
			throw new LengthLimitException(this, "ShortName", BoErrorType.TOO_LONG);
		
		String description = getDescription();
		if (description == null) 
			throw new LengthLimitException(this, "Description", BoErrorType.REQUIRED);
		if (description.length() > 255) 
			throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG);

	}

	@Override
	public String getIdName() {
		return "eMailPttrnTypeId";
	}

	public Integer getSms() {
		return sms;
	}

	public void setSms(Integer sms) {
		this.sms = sms;
	}	

	/**
	 * Reads and writes the inherited id as a Long; there is no separate field for the type id.
	 */
	public Long getEMailPttrnTypeId() {
		return getId();
	}

	public void setEMailPttrnTypeId(Long eMailPttrnTypeId) {
		setId(eMailPttrnTypeId);
	}
}
