/*
 * Links one receiver SecSign id to a message together with a receiver type number. validate
 * requires all three values, the pair of message id and receiver id serves as the id name, and
 * isPersistent reports false.
 */
package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class MessageReceiver extends BusinessObject
{

	private static final long	serialVersionUID	= 100010L;

	private Long				sdeMessageId;
	private String				rcvSecSignId;
	private Long				receiverTypeId;

	private static final String[] attributeNames =
	{
		"SdeMessageId",
		"RcvSecSignId",
		"ReceiverTypeId"
	};

	@Override
	public boolean isPersistent()
	{
		return false;
	}


	/**
	 * Runs message id, receiver id, then type, and stops at the first failure. Message id and
	 * receiver type must be set, and the receiver id must be non-null and at most 255 characters.
	 */
	@Override
	public void validate() throws LengthLimitException {
	
		String name;
	
		if (getSdeMessageId() == null) {
			throw new LengthLimitException(this, "SdeMessageId", BoErrorType.REQUIRED );
		}
	
		name = getRcvSecSignId();
		if (name == null) {
			throw new LengthLimitException(this, "RcvSecSignId", BoErrorType.REQUIRED );
		}
		if (name.length() > 255) {
			throw new LengthLimitException(this, "RcvSecSignId", BoErrorType.TOO_LONG);
		}
	
		if (getReceiverTypeId() == null) {
			throw new LengthLimitException(this, "ReceiverTypeId", BoErrorType.REQUIRED );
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




	public String getRcvSecSignId()
	{
		return rcvSecSignId;
	}




	public void setRcvSecSignId(String rcvSecSignId)
	{
		this.rcvSecSignId = rcvSecSignId;
	}




	public Long getReceiverTypeId()
	{
		return receiverTypeId;
	}




	public void setReceiverTypeId(Long receiverTypeId)
	{
		this.receiverTypeId = receiverTypeId;
	}

	// efectively this is the primary key

	@Override
	public String getIdName()
	{
		return "sdeMessageId,rcvSecSignId";
	}

	/**
	 * Shows only the receiver SecSign id, so receivers of different messages with the same id
	 * print identically, and an unset id yields null.
	 */
	@Override
	public String toString()
	{
		return rcvSecSignId;
	}


	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

}
