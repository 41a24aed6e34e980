/*
 * Keeps per-user read and marked flags for one message, identified together by message id and
 * SecSign id. validate requires all four values, and isPersistent reports false.
 */
package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class MessageFlags extends BusinessObject
{

	private static final long serialVersionUID = 100004L;

	private Long				sdeMessageId;
	private String				secSignId;		// user
	private Boolean				isRead;
	private Boolean				isMarked;

	private static final String[] attributeNames =
	{
		"SdeMessageId",
		"SecSignId",
		"IsRead",
		"IsMarked"
	};


	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	/**
	 * Checks message id, then SecSign id (non-null, at most 255 characters), then isRead and
	 * isMarked. The first missing or too-long value throws, so both flags must be set explicitly,
	 * even to false.
	 */
	@Override
	public void validate() throws LengthLimitException {

		String name;

		if (getSdeMessageId() == null) {
			throw new LengthLimitException(this, "SdeMessageId", BoErrorType.REQUIRED );
		}

		name = getSecSignId();
		if (name == null) {
			throw new LengthLimitException(this, "SecSignId", BoErrorType.REQUIRED );
		}
		if (name.length() > 255) {
			throw new LengthLimitException(this, "SecSignId", BoErrorType.TOO_LONG);
		}

		if (getIsRead() == null) {
			throw new LengthLimitException(this, "IsRead", BoErrorType.REQUIRED );
		}

		if (getIsMarked() == null) {
			throw new LengthLimitException(this, "IsMarked", BoErrorType.REQUIRED );
		}
	
	}

	
	public Long getSdeMessageId()
	{
		return sdeMessageId;
	}


	public void setSdeMessageId(Long sdeMessageId)
	{
		this.sdeMessageId = sdeMessageId;
	}



	public String getSecSignId()
	{
		return secSignId;
	}


	public void setSecSignId(String secSignId)
	{
		this.secSignId = secSignId;
	}


	public Boolean getIsRead()
	{
		return isRead;
	}


	public void setIsRead(Boolean isRead)
	{
		this.isRead = isRead;
	}


	public Boolean getIsMarked()
	{
		return isMarked;
	}


	public void setIsMarked(Boolean isMarked)
	{
		this.isMarked = isMarked;
	}
	
	
	@Override
	public boolean isPersistent()
	{
		return false;
	}	

	/**
	 * Names the two fields that jointly identify a flag record, as one comma-separated string.
	 */
	@Override
	public String getIdName()
	{
		return "sdeMessageId,secSignId";
	}


}
