package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Inbox Access Object. Links an email inbox to a user group.
 * 
 */
public class EmailInboxAccess extends BusinessObject {

	private static final long serialVersionUID = 20200914001L;

	private Long emailInboxId;
	private Long userGroupId;

	private static final String[] attributeNames = { "EmailInboxId",
			"UserGroupId" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * {@summary Check if all required arguments are available.}
	 */
	@Override
	public void validate() throws LengthLimitException {
		if (getEmailInboxId() == null) {
			throw new LengthLimitException(this, "EmailInboxId",
					BoErrorType.REQUIRED);
		}
		if (getUserGroupId() == null) {
			throw new LengthLimitException(this, "UserGroupId",
					BoErrorType.REQUIRED);
		}
	}

	/**
	 * {@summary Get the referenced email inbox Id.}
	 * 
	 * @return email inbox Id
	 */
	public Long getEmailInboxId() {
		return emailInboxId;
	}

	/**
	 * {@summary Get the referenced UserGroup Id.}
	 * 
	 * @return UserGroup Id
	 */
	public Long getUserGroupId() {
		return userGroupId;
	}

	@Override
	public String getIdName() {
		// The ID is a compound key made of both references.
		return "emailInboxId,userGroupId";
	}


	public void setEmailInboxId(Long emailInboxId) {
		this.emailInboxId = emailInboxId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}
}
