/*
 * Represents a directory service group bound to an external user group ID, passing the fixed value
 * 2L to its base constructor.
 */
package welroren.secsignersigg;

public abstract class AbstractExtUserGroup extends AbstractDirectoryServiceGroup {

	private Long extUserGroupId;

	protected AbstractExtUserGroup(DirectoryGroupSource ds, String name, String id, Long start, Long extUserGroupId) {
		super(ds, name, id, start, 2L);
		this.extUserGroupId = extUserGroupId;
	}

	public Long getExtUserGroupId() {
		return extUserGroupId;
	}

}
