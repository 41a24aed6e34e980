/*
 * Holds one folder record: its owner, parent folder, type, sort and label settings, and deletion
 * time. It also holds the access, share, note, status, flag and app objects that callers attach to
 * it. The names returned by defAttributes drive the generic BusinessObject handling, and validate
 * enforces the required fields. Apart from the shared-access list, which is created lazily by the
 * add methods, every member simply keeps whatever the caller sets.
 */
package welroren.mobile.portal.bo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class Folder extends BusinessObject
{

	private static final long		serialVersionUID	= 100018L;

	private String					ownerSecSignId;
	private Long					parentFolderId;
	private Long					folderTypeId;
	private Long					sortTypeId;
	private Long					sortOrderTypeId;
	private Integer					labelTypeId;
	private String					name8;

	private Date					dateCreated;

	private FolderAccess[]			folderAccesses;
	private ArrayList<SharedAccess>	sharedAccesses;
	private Note[]					notes;
	private FolderStatus			status;
	private FolderFlags				flags2;										// user specific flags
	private PortalApiApp			app;
	
	private long 					dateDeleted;


	/**
	 * Order and spelling of the attribute names the business-object layer uses for this class.
	 * defAttributes hands out this one static array, so callers must not modify it or every Folder
	 * would see the change.
	 */
	private static final String[] attributeNames =
	{
		"DateCreated",
		"OwnerSecSignId",
		"Name",
		"ParentFolderId",
		"FolderTypeId",
		"DateDeleted",
		"SortTypeId",
		"SortOrderTypeId",
		"LabelTypeId",
		"Attribute"			
	};


	/**
	 * Writes the given id into the primary key.
	 * @param id
	 */
	@Deprecated
	public void setSortTypeIdLegacy(Long id)
	{
		setId(id);
	}
	
	
	/**
	 * Checks fields in a fixed order and throws on the first failure, so only one error is
	 * reported per call. Owner id and name must be non-null and at most 255 characters, then
	 * folder type, sort type and label type must be set. Parent folder and sort order may stay
	 * null. A 256-character name fails with TOO_LONG even when later required fields are also
	 * missing.
	 */
	@Override
	public void validate() throws LengthLimitException {

		String name;
		
		name = getOwnerSecSignId();
		if (name == null) {
			throw new LengthLimitException(this, "OwnerSecSignId", BoErrorType.REQUIRED );
		}
		if (name.length() > 255) {
			throw new LengthLimitException(this, "OwnerSecSignId", BoErrorType.TOO_LONG);
		}

		name = getName();
		if (name == null) {
			throw new LengthLimitException(this, "Name", BoErrorType.REQUIRED );
		}
		if (name.length() > 255) {
			throw new LengthLimitException(this, "Name", BoErrorType.TOO_LONG);
		}
		
		if (getFolderTypeId() == null) {
			throw new LengthLimitException(this, "FolderTypeId", BoErrorType.REQUIRED );
		}
	
		if (getSortTypeId() == null) {
			throw new LengthLimitException(this, "SortTypeId", BoErrorType.REQUIRED );
		}
	
		if (getLabelTypeId() == null) {
			throw new LengthLimitException(this, "LabelTypeId", BoErrorType.REQUIRED );
		}
	
		
	}




	public String getOwnerSecSignId()
	{
		return ownerSecSignId;
	}




	public void setOwnerSecSignId(String ownerSecSignId)
	{
		this.ownerSecSignId = ownerSecSignId;
	}




	public Long getParentFolderId()
	{
		return parentFolderId;
	}




	public void setParentFolderId(Long parentFolderId)
	{
		this.parentFolderId = parentFolderId;
	}




	public Long getFolderTypeId()
	{
		return folderTypeId;
	}




	public void setFolderTypeId(Long folderTypeId)
	{
		this.folderTypeId = folderTypeId;
	}




	public Long getSortTypeId()
	{
		return sortTypeId;
	}




	public void setSortTypeId(Long sortTypeId)
	{
		this.sortTypeId = sortTypeId;
	}




	public Long getSortOrderTypeId()
	{
		return sortOrderTypeId;
	}




	public void setSortOrderTypeId(Long sortOrderTypeId)
	{
		this.sortOrderTypeId = sortOrderTypeId;
	}




	public Integer getLabelTypeId()
	{
		return labelTypeId;
	}




	public void setLabelTypeId(Integer labelTypeId)
	{
		this.labelTypeId = labelTypeId;
	}




	public void setName7(String name)
	{
		this.name8 = name;
	}




	public Date getDateCreated()
	{
		return dateCreated;
	}




	public void setDateCreated(Date dateCreated)
	{
		this.dateCreated = dateCreated;
	}




	public FolderAccess[] getFolderAccesses()
	{
		return folderAccesses;
	}




	public void setFolderAccesses(FolderAccess[] folderAccesses)
	{
		this.folderAccesses = folderAccesses;
	}




	public void setNotes(Note[] notes)
	{
		this.notes = notes;
	}




	public Note[] getNotes()
	{
		return notes;
	}
	
	
	public void setStatus(FolderStatus status)
	{
		this.status = status;
	}




	public FolderStatus getStatus()
	{
		return status;
	}




	public FolderFlags getFlags2()
	{
		return flags2;
	}




	/**
	 * setFlags and getFlags2 write and read the same flags2 field.
	 */
	public void setFlags(FolderFlags flags)
	{
		this.flags2 = flags;
	}
	
	
	public void setApp(PortalApiApp app) { this.app = app; }
	public PortalApiApp getApp() { return app; }
		


	/**
	 * Add a collection of shared accesses to the list.
	 * @param saList
	 */
	public void addSharedAccesses(Collection<SharedAccess> saList)
	{
		// Creates the list on the first add, so getSharedAccesses returns null until either add
		// method has run. A null saList makes addAll throw NullPointerException.
		if (null == sharedAccesses)
			sharedAccesses = new ArrayList<SharedAccess>();
		sharedAccesses.addAll(saList);
	}




	/**
	 * Duplicates are kept: adding the same SharedAccess twice stores it twice.
	 */
	public void addSharedAccess(SharedAccess sa)
	{
		if (null == sharedAccesses)
			sharedAccesses = new ArrayList<SharedAccess>();
		sharedAccesses.add(sa);
	}




	/**
	 * Treats the not-yet-created list as empty. Before any add the count is 0; after adding a
	 * collection of 3 it is 3.
	 */
	public int getSharedAccessCount()
	{
		if (null == sharedAccesses)
			return 0;
		return sharedAccesses.size();
	}
		
		
	/**
	 * Returns the live list, not a copy, or null if nothing was added yet. Changes made through it
	 * show up in getSharedAccessCount.
	 */
	public List<SharedAccess> getSharedAccesses()
	{
		return sharedAccesses;
	}
	
	
	/**
	 * Stays 0, the primitive default, until setDateDeleted runs; the long is returned exactly as
	 * stored.
	 */
	public long getDateDeleted() {
		return dateDeleted;
	}
	public void setDateDeleted(long dateDeleted) {
		this.dateDeleted = dateDeleted;
	}
	

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
	
	
	/**
	 * Two folders are equal when their getId() values are equal. Any non-Folder argument,
	 * including null, gives false because instanceof fails.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof Folder)
			return ((BusinessObject) other).getId().equals(this.getId());
		return false;
	}

	/** The size of the documents in the folder, as the usage overview of the portal sums it up; not stored. */
	private long contentSize;

	public long getContentSize()
	{
		return contentSize;
	}

	public void setContentSize(long contentSize)
	{
		this.contentSize = contentSize;
	}

	/** The parent of a folder is its parent folder. */
	@Override
	public Long getParentId()
	{
		return getParentFolderId();
	}

	/**
	 * Writes parentFolderId, so setParentId and setParentFolderId are interchangeable and
	 * getParentId reflects either.
	 */
	@Override
	public void setParentId(Long parentId)
	{
		setParentFolderId(parentId);
	}

	/** The resource name, access type, status and position that the folder store gives a new folder. */
	private String resourceName;
	private Long accessType;
	private Long statusId;
	private Integer fpc;

	public String getResourceName()
	{
		return resourceName;
	}

	public void setResourceName(String resourceName)
	{
		this.resourceName = resourceName;
	}

	public Long getAccessType()
	{
		return accessType;
	}

	public void setAccessType(Long accessType)
	{
		this.accessType = accessType;
	}

	/**
	 * This overload stores a numeric status id in statusId, while the other setStatus stores a
	 * FolderStatus object. A bare setStatus(null) does not compile because both overloads accept
	 * null.
	 */
	public void setStatus(Long statusId)
	{
		this.statusId = statusId;
	}

	public Long getStatusId()
	{
		return statusId;
	}

	public Integer getFpc()
	{
		return fpc;
	}

	public void setFpc(Integer fpc)
	{
		this.fpc = fpc;
	}

}
