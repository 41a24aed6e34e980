/*
 * Holds an unsent message: sender, optional link to a message, subject and note text as raw bytes,
 * together with attached documents and draft receivers. Only the five scalar values appear in the
 * attribute list. The document and receiver arrays are carried alongside for callers and are not
 * touched by validate.
 */
package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class MessageDraft extends BusinessObject
{

	private static final long serialVersionUID = 100006L;

	private SdeDocument[]	sdeDocuments;
	private DraftReceiver[]	receivers;

	private String			senderSecSignId;
	private Long			sdeMessageId;
	private String			subject;
	private byte[]			textNote;

	private static final String[] attributeNames =
	{
		"SenderSecSignId",
		"SdeMessageId",
		"DateCreated",
		"Subject",
		"TextNote"
	};


	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}


	/**
	 * The sender is required and limited to 255 characters; the subject may be null but otherwise
	 * shares that limit. Text note, message link and attachments are not checked, so a draft with
	 * only a sender passes.
	 */
	@Override
	public void validate() throws LengthLimitException {

		String name;

		name = getSenderSecSignId();
		if (name == null) {
			throw new LengthLimitException(this, "SenderSecSignId", BoErrorType.REQUIRED );
		}
		if (name.length() > 255) {
			throw new LengthLimitException(this, "SenderSecSignId", BoErrorType.TOO_LONG);
		}
		
		name = getSubject();
		if (name != null && name.length() > 255) {
			throw new LengthLimitException(this, "Subject", BoErrorType.TOO_LONG);
		}
	
	}

	

	public String getSenderSecSignId()
	{
		return senderSecSignId;
	}




	public void setSenderSecSignId(String senderSecSignId)
	{
		this.senderSecSignId = senderSecSignId;
	}




	public Long getSdeMessageId()
	{
		return sdeMessageId;
	}




	public void setSdeMessageId(Long sdeMessageId)
	{
		this.sdeMessageId = sdeMessageId;
	}




	public String getSubject()
	{
		return subject;
	}




	public void setSubject(String subject)
	{
		this.subject = subject;
	}




	/**
	 * Returns the held array itself, so changing its bytes changes the draft.
	 */
	public byte[] getTextNote()
	{
		return textNote;
	}




	public void setTextNote(byte[] textNote)
	{
		this.textNote = textNote;
	}




	public SdeDocument[] getSdeDocuments()
	{
		return sdeDocuments;
	}




	public void setSdeDocuments(SdeDocument[] sdeDocuments)
	{
		this.sdeDocuments = sdeDocuments;
	}




	public DraftReceiver[] getReceivers()
	{
		return receivers;
	}




	public void setReceivers(DraftReceiver[] receivers)
	{
		this.receivers = receivers;
	}

	/** When the object was created (attribute "DateCreated"). */
	private java.util.Date dateCreated;

	public java.util.Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(java.util.Date dateCreated) {
		this.dateCreated = dateCreated;
	}
}
