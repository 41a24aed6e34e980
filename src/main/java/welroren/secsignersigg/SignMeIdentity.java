/*
 * Parses an identity lookup response from XML into username, identity verification state and email
 * address. It throws a ParseException naming the node when any of the three is missing or
 * unreadable. The values are fixed after construction, and toString shows the username and email.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class SignMeIdentity {

	private final String username;
	private final String emailAddress;
	private final IdentityVerificationState identityVerificationState;

	public SignMeIdentity(XmlElement xml) throws ParseException {
		XmlElement userElem;

		try {
			userElem = xml.getChild("username");
		} catch (ParseException ex) {
			Logger.logException(ex);
			throw new ParseException("Could not parse the username node in sign-me's GetIdentityResponse '"
					+ xml + "': " + ex.getMessage(), 0);
		}

		if (null == userElem) {
			throw new ParseException("username node not found in the sign-me's GetIdentityResponse '"
					 + xml + "'.", 0);
		}

		this.username = userElem.getTextValue();
		XmlElement identityElem;

		try {
			identityElem = xml.getChild("identityVerificationState");
		} catch (ParseException ex) {
			Logger.logException(ex);
			throw new ParseException("Could not parse the identityVerificationState node in sign-me's GetIdentityResponse '"
					+ xml + "': " + ex.getMessage(), 0);
		}

		if (null == identityElem) {
			throw new ParseException("identityVerificationState node not found in the sign-me's "
					+ "GetIdentityResponse '" + xml + "'.", 0);
		}

		// The state text must match a constant name exactly; otherwise parseState throws an
		// unchecked exception rather than a ParseException.
		this.identityVerificationState = IdentityVerificationState.parseState(identityElem.getTextValue());
		XmlElement emailElem;

		try {
			emailElem = xml.getChild("emailAddress");
		} catch (ParseException ex) {
			Logger.logException(ex);
			throw new ParseException("Could not parse the emailAddress node in sign-me's GetIdentityResponse '"
					+ xml + "': " + ex.getMessage(), 0);
		}

		if (null == emailElem) {
			throw new ParseException("emailAddress node not found in the sign-me's GetIdentityResponse '"
					+ xml + "'.", 0);
		}

		this.emailAddress = emailElem.getTextValue();
	}

	public String getEmailAddress() {
		return this.emailAddress;
	}

	public String getUsername() {
		return this.username;
	}

	@Override
	public String toString() {
		// Example: username a with email b gives "a (b) ", including the trailing space.
		return getUsername() + " (" + getEmailAddress() + ") ";
	}

}
