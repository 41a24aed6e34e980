/*
 * Records one receiver of a message draft: the draft id, the receiver's SecSign id and a receiver
 * type id. validate requires all three and caps the SecSign id at 255 characters, and isPersistent
 * reports false.
 */
package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Ueber diese Businessobjekte werden die Empfaenger verwaltet, die zu Messages des Senders oder dem Server gehoeren.
 */
public class DraftReceiver extends BusinessObject {
	
	private static final long serialVersionUID = 100002L;

	/**
	 * Synonym
	 * @category attributes
	 */
	private Long messageDraftId;
	
	/**
	 * Synonym
	 * @category attributes
	 */
	private String rcvSecSignId;
	
	/**
	 * Synonym
	 * @category attributes
	 */
	private Integer receiverTypeId;
	
	/**
	 * @category attributes
	 */
	private static final String[] attributeNames = {
		"messageDraftId", "rcvSecSignId", "ReceiverTypeId",
	};
	
	@Override
	public boolean isPersistent() {
		return false;
	}
	
	@Override
	public void validate() throws LengthLimitException {
		// The checks stop at the first failure, so a receiver with neither a draft id nor a
		// SecSign id reports only MessageDraftId.
		if (this.getMessageDraftId() == null)
			throw new LengthLimitException(this,
					"MessageDraftId",
					BoErrorType.REQUIRED);
		
		String rcvSecSignId = this.getRcvSecSignId();
		if (rcvSecSignId == null)
			throw new LengthLimitException(this,
					"RcvSecSignId",
					BoErrorType.REQUIRED);
		if (rcvSecSignId.length() > 255)
			throw new LengthLimitException(this,
					"RcvSecSignId",
					BoErrorType.TOO_LONG);
		
		if (this.getReceiverTypeId() == null)
			throw new LengthLimitException(this,
					"ReceiverTypeId",
					BoErrorType.REQUIRED);
	}
	
	/**
	 * Gibt die Id des Messagedrafts zurueck, das diesen Empfaenger enthaelt.
	 * 
	 * @return die Draft-Id
	 */
	public Long getMessageDraftId() {
		return messageDraftId;
	}
	
	public void setMessageDraftId(Long messageDraftId) {
		this.messageDraftId = messageDraftId;
	}
	
	public String getRcvSecSignId() {
		return rcvSecSignId;
	}
	
	public void setRcvSecSignId(String rcvSecSignId) {
		this.rcvSecSignId = rcvSecSignId;
	}
	
	public Integer getReceiverTypeId() {
		return receiverTypeId;
	}
	
	public void setReceiverTypeId(Integer receiverTypeId) {
		this.receiverTypeId = receiverTypeId;
	}
	
	/**
	 * The id is the draft id and the receiver's SecSign id only; receiverTypeId is not part of it,
	 * so two entries that differ only in their type share an id.
	 */
	@Override
	public String getIdName() {
		return "messageDraftId,rcvSecSignId";
	}
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}
