/*
 * Describes one grant on a folder for a SecSign id or group. It records the folder it belongs to,
 * whether it is public and accepted, and four separate rights to read, write, delete and invite.
 * validate requires the folder id and all six flags, the business-object layer learns the fields
 * from defAttributes, and isPersistent reports false. The composite id name and the folder-based
 * display name identify a grant without a single numeric key.
 */
package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Defines all access rights for a particular folder.
 */
public class FolderAccess extends BusinessObject
{

	private static final long serialVersionUID = 100010L;

	private Long				folderId;
	private Folder				folder;
	private String				secSignId;
	private Long				secSignIdGroupId;
	private String				applicationId;
	private Boolean				isPublic;
	private Boolean				accepted;

	private Boolean				canRead;
	private Boolean				canWrite;
	private Boolean				canDelete;
	private Boolean				canInvite;

	private static final String[] attributeNames =
	{
		"FolderId",
		"SecSignId",
		"SecSignIdGroupId",
		"ApplicationId",
		"isPublic",
		"DateCreated",
		"accepted",
		"canRead",
		"canWrite",
		"canDelete",
		"canInvite"
	};


	/**
	 * Stops at the first failure. folderId must be set, and secSignId may be null but not longer
	 * than 255 characters. Then canRead, canWrite, canDelete, canInvite, accepted and isPublic
	 * must all be non-null, checked in that order. A grant with only canRead set to true still
	 * fails on canWrite.
	 */
	@Override
	public void validate() throws LengthLimitException {

		String name;

		if (getFolderId() == null) {
			throw new LengthLimitException(this, "FolderId", BoErrorType.REQUIRED );
		}

		name = getSecSignId();
		if (name != null && name.length() > 255) {
			throw new LengthLimitException(this, "SecSignId", BoErrorType.TOO_LONG);
		}

		
		if (getCanRead() == null) {
			throw new LengthLimitException(this, "canRead", BoErrorType.REQUIRED );
		}
	
		if (getCanWrite() == null) {
			throw new LengthLimitException(this, "canWrite", BoErrorType.REQUIRED );
		}
	
		if (getCanDelete() == null) {
			throw new LengthLimitException(this, "canDelete", BoErrorType.REQUIRED );
		}
	
		if (getCanInvite() == null) {
			throw new LengthLimitException(this, "canInvite", BoErrorType.REQUIRED );
		}
	
		if (getAccepted() == null) {
			throw new LengthLimitException(this, "accepted", BoErrorType.REQUIRED );
		}
	
		if (getIsPublic() == null) {
			throw new LengthLimitException(this, "isPublic", BoErrorType.REQUIRED );
		}
	
	}





	public Long getFolderId()
	{
		return folderId;
	}




	public void setFolderId(Long folderId)
	{
		this.folderId = folderId;
	}



	public Folder getFolder()
	{
		return folder;
	}




	public void setFolder(Folder folder)
	{
		this.folder = folder;
	}




	public String getSecSignId()
	{
		return secSignId;
	}




	public void setSecSignId(String secSignId)
	{
		this.secSignId = secSignId;
	}
	
	
	public void setApplicationId(String appId) { this.applicationId = appId; }




	public Long getSecSignIdGroupId()
	{
		return secSignIdGroupId;
	}




	public void setSecSignIdGroupId(Long secSignIdGroupId)
	{
		this.secSignIdGroupId = secSignIdGroupId;
	}




	public Boolean getIsPublic()
	{
		return isPublic;
	}




	public void setIsPublic(Boolean isPublic)
	{
		this.isPublic = isPublic;
	}




	public Boolean getAccepted()
	{
		return accepted;
	}




	public void setAccepted(Boolean accepted)
	{
		this.accepted = accepted;
	}




	public Boolean getCanRead()
	{
		return canRead;
	}




	public void setCanRead(Boolean canRead)
	{
		this.canRead = canRead;
	}




	public Boolean getCanWrite()
	{
		return canWrite;
	}




	public void setCanWrite(Boolean canWrite)
	{
		this.canWrite = canWrite;
	}




	public Boolean getCanDelete()
	{
		return canDelete;
	}




	public void setCanDelete(Boolean canDelete)
	{
		this.canDelete = canDelete;
	}




	public Boolean getCanInvite()
	{
		return canInvite;
	}




	public void setCanInvite(Boolean canInvite)
	{
		this.canInvite = canInvite;
	}




	/**
	 * Names the three fields that together identify a grant, as one comma-separated string.
	 */
	@Override
	public String getIdName()
	{
		return "folderId,secSignId,secSignIdGroupId";
	}




	/**
	 * Uses the linked folder's name when a Folder is attached. Otherwise it falls back to the
	 * superclass getIdName() result, not the composite string returned by this class's override.
	 */
	@Override
	public String getName()
	{
		if (folder != null)
			return folder.getName();
		else
		{
			return super.getIdName();
		}
	}




	@Override
	public boolean isPersistent()
	{
		return false;
	}




	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
	

	/**
	 * Joins folder id and SecSign id with " : "; with folder id 7 and no SecSign id the result is
	 * "7 : null".
	 */
	@Override
	public String toString() {
		return getFolderId() + " : " + getSecSignId();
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
