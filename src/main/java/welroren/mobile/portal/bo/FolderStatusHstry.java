/*
 * History entry for a folder change, built from a FolderStatus through copyFrom and stored in the
 * generic fields inherited from StatusHstry. validate labels its errors with the FolderStatus
 * attribute names that copyFrom maps into those generic fields.
 */
package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.LengthLimitException;

public class FolderStatusHstry extends StatusHstry
{
	
	private static final long serialVersionUID = 100003L;
	
	private Long		folderId;
	private Long		parentFolderId;
	private Integer		numChangedElems;
	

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
	 * Follows the copyFrom mapping: status holds the changer's SecSign id, changedAt the change
	 * date and changedBy the change type. Each check therefore reports the FolderStatus name of
	 * the field it tests. Name and status must each be non-null and at most 255 characters.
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

		name2 = getStatus();
		if (name2== null) {
			throw new LengthLimitException(this, "changedBySecSignId", BoErrorType.REQUIRED );
		}
		if (name2.length() > 255) {
			throw new LengthLimitException(this, "changedBySecSignId", BoErrorType.TOO_LONG);
		}
		
		if (getChangedAt() == null) {
			throw new LengthLimitException(this, "statusChangeDate", BoErrorType.REQUIRED );
		}
		
		if (getChangedBy() == null) {
			throw new LengthLimitException(this, "changeTypeId", BoErrorType.REQUIRED );
		}
		
		if (getNumChangedElems() == null) {
			throw new LengthLimitException(this, "numChangedElems", BoErrorType.REQUIRED );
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




	public Long getParentFolderId()
	{
		return parentFolderId;
	}




	public void setParentFolderId(Long parentFolderId)
	{
		this.parentFolderId = parentFolderId;
	}




	public Integer getNumChangedElems()
	{
		return numChangedElems;
	}




	public void setNumChangedElems(Integer numChangedElems)
	{
		this.numChangedElems = numChangedElems;
	}




	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}




	/**
	 * Every folder history entry reports order 0.
	 */
	@Override
	public int getOrder()
	{
		return 0;
	}


	
	/**
	 * Copies each FolderStatus field into this entry: the changer id goes into status, the date
	 * into changedAt, the type id into changedBy and the detail into comment. The Date and other
	 * objects are shared references, not clones. A null argument throws NullPointerException on
	 * the first getter.
	 */
	public void copyFrom( FolderStatus sds) {
		
		folderId = sds.getFolderId();
		parentFolderId = sds.getParentFolderId();
		name = sds.getName();
		status = sds.getChangedBySecSignId();
		changedAt = sds.getStatusChangeDate();
		changedBy = sds.getChangeTypeId();
		comment = sds.getChangeDetail();
		numChangedElems = sds.getNumChangedElems();
	}
}
