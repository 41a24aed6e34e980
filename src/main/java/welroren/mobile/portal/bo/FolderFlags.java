/*
 * Keeps the per-user flags of one folder: whether the user marked it and when they last visited
 * it, keyed by folder id and SecSign id. validate demands all four fields, and isPersistent
 * reports false.
 */
package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class FolderFlags extends BusinessObject
{

	private static final long serialVersionUID = 100001L;

	private Long				folderId;
	private String				secSignId;
	private Boolean				isMarked;
	private Date				lastVisitedDate;

	private static final String[] attributeNames =
	{
		"FolderId",
		"SecSignId",
		"IsMarked",
		"lastVisitedDate"
	};


	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}


	/**
	 * Checks, in order, folderId, secSignId (non-null, at most 255 characters), isMarked, then
	 * lastVisitedDate, throwing on the first field that fails. A record with every field set
	 * except the visit date fails only on LastVisitedDate.
	 */
	@Override
	public void validate() throws LengthLimitException {

		String name;

		if (getFolderId() == null) {
			throw new LengthLimitException(this, "FolderId", BoErrorType.REQUIRED );
		}

		name = getSecSignId();
		if (name == null) {
			throw new LengthLimitException(this, "SecSignId", BoErrorType.REQUIRED );
		}
		if (name.length() > 255) {
			throw new LengthLimitException(this, "SecSignId", BoErrorType.TOO_LONG);
		}
		
		if (getIsMarked() == null) {
			throw new LengthLimitException(this, "IsMarked", BoErrorType.REQUIRED );
		}
	
		if (getLastVisitedDate() == null) {
			throw new LengthLimitException(this, "LastVisitedDate", BoErrorType.REQUIRED );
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




	public String getSecSignId()
	{
		return secSignId;
	}




	public void setSecSignId(String secSignId)
	{
		this.secSignId = secSignId;
	}




	public Boolean getIsMarked()
	{
		return isMarked;
	}




	public void setIsMarked(Boolean isMarked)
	{
		this.isMarked = isMarked;
	}




	public Date getLastVisitedDate()
	{
		return lastVisitedDate;
	}




	public void setLastVisitedDate(Date lastVisitedDate)
	{
		this.lastVisitedDate = lastVisitedDate;
	}


	@Override
	public boolean isPersistent()
	{
		return false;
	}
	

	/**
	 * The composite id name is a fixed comma-separated string, independent of the field values.
	 */
	@Override
	public String getIdName()
	{
		return "sdeDocumentId,secSignId";
	}

}
