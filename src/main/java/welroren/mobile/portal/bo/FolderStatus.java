/*
 * Records one change made to a folder: which folder and parent, who changed it and when, the
 * change type number, an optional detail text and how many elements were affected. validate
 * enforces the required parts, and isPersistent reports false. FolderStatusHstry.copyFrom reads
 * these getters to build a history entry, so renaming a getter here affects that copy.
 */
package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class FolderStatus extends BusinessObject
{

	private static final long	serialVersionUID	= 100002L;

	private Long				folderId;
	private Long				parentFolderId;
	private String				changedBySecSignId;
	private Date				statusChangeDate;
	private Long				changeTypeId;
	private String				changeDetail;
	private Integer				numChangedElems;


	/**
	 * "Name" is listed although this class has no name field of its own. It is read through the
	 * inherited getName(), which validate also checks.
	 */
	private static final String[] attributeNames =
	{
		"FolderId",
		"ParentFolderId",
		"Name",
		"ChangedBySecSignId",
		"StatusChangeDate",
		"ChangeTypeId",
		"ChangeDetail",
		"NumChangedElems"
	};


	@Override
	public boolean isPersistent()
	{
		return false;
	}



	/**
	 * Requires, in this order, a name and a changedBySecSignId of at most 255 characters each,
	 * then statusChangeDate, changeTypeId and numChangedElems. folderId, parentFolderId and
	 * changeDetail may be null. The first failing check throws, so an entry missing both date and
	 * change type reports only statusChangeDate.
	 */
	@Override
	public void validate() throws LengthLimitException {

		String name2;
	
		name2 = getName();
		if (name2 == null) {
			throw new LengthLimitException(this, "name", BoErrorType.REQUIRED );
		}
		if (name2.length() > 255) {
			throw new LengthLimitException(this, "name", BoErrorType.TOO_LONG);
		}
	
		name2 = getChangedBySecSignId();
		if (name2 == null) {
			throw new LengthLimitException(this, "changedBySecSignId", BoErrorType.REQUIRED );
		}
		if (name2.length() > 255) {
			throw new LengthLimitException(this, "changedBySecSignId", BoErrorType.TOO_LONG);
		}
		
		if (getStatusChangeDate() == null) {
			throw new LengthLimitException(this, "statusChangeDate", BoErrorType.REQUIRED );
		}
		
		if (getChangeTypeId() == null) {
			throw new LengthLimitException(this, "changeTypeId", BoErrorType.REQUIRED );
		}
		
		if (getNumChangedElems() == null) {
			throw new LengthLimitException(this, "numChangedElems", BoErrorType.REQUIRED );
		}
		

	}




	public String getChangedBySecSignId()
	{
		return changedBySecSignId;
	}




	public void setChangedBySecSignId(String changedBySecSignId)
	{
		this.changedBySecSignId = changedBySecSignId;
	}




	public Long getFolderId()
	{
		return folderId;
	}




	public void setFolderId(Long folderId)
	{
		this.folderId = folderId;
	}




	public Long getParentFolderId()
	{
		return parentFolderId;
	}




	public void setParentFolderId(Long parentFolderId)
	{
		this.parentFolderId = parentFolderId;
	}




	public Date getStatusChangeDate()
	{
		return statusChangeDate;
	}




	public void setStatusChangeDate(Date statusChangeDate)
	{
		this.statusChangeDate = statusChangeDate;
	}




	public Long getChangeTypeId()
	{
		return changeTypeId;
	}




	public void setChangeTypeId(Long changeTypeId)
	{
		this.changeTypeId = changeTypeId;
	}




	public String getChangeDetail()
	{
		return changeDetail;
	}




	public void setChangeDetail(String changeDetail)
	{
		this.changeDetail = changeDetail;
	}




	public Integer getNumChangedElems()
	{
		return numChangedElems;
	}




	/**
	 * validate rejects null here, so set the count explicitly even when no elements changed, for
	 * example to 0.
	 */
	public void setNumChangedElems(Integer numChangedElems)
	{
		this.numChangedElems = numChangedElems;
	}




	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

}
