package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Inbox Object. considered as main object for identifying emails sent to
 * certain address
 * 
 */
public class EmailInbox extends BusinessObject {

	private static final long serialVersionUID = 20200914001L;

	private String emailAddress;
	private static final String[] attributeNames = { "EmailAddress" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * {@summary Check if all required arguments are available.}
	 */
	@Override
	public void validate() throws LengthLimitException {
		String tmp = getEmailAddress();
		if (tmp == null) {
			throw new LengthLimitException(this, "EmailAddress",
					BoErrorType.REQUIRED);
		}
		// The address may be at most 1024 characters long.
		if (tmp.length() > 1024) {
			throw new LengthLimitException(this, "EmailAddress",
					BoErrorType.TOO_LONG);
		}
	}

	/**
	 * {@summary Get the whole email address.}
	 * 
	 * @return the whole email address
	 */
	public String getEmailAddress() {
		return emailAddress;
	}

	/**
	 * {@summary Set the whole email address.}
	 * 
	 * @param email
	 *            the whole email address
	 */
	public void setEmailAddress(String email) {
		this.emailAddress = email;
	}
}
