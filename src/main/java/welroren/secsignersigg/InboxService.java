/*
 * Looks up e-mail inbox records: findInboxByAddress queries by an example inbox that carries only
 * the address and returns the single match, turning lookup failures and ambiguous results into
 * SecSignerException.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.List;

import welroren.secpki.bo.EmailInbox;

/**
 * Business logic for e-mail inboxes.
 *
 */
public class InboxService extends BaseDao<EmailInbox> {

	/**
	 * Constructor.
	 */
	public InboxService(RequestContext context, DaoConfig session) {
		super(context, session);
	}



	/**
	 * Return an e-mail inbox entry.
	 * @return e-mail inbox entry.
	 */
	@Override
	protected EmailInbox createBo() {
		return new EmailInbox();
	}


	/**
	 * Looks up the e-mail inbox for the given e-mail address.
	 */
	public EmailInbox findInboxByAddress(String emailAddress, Connection con) throws SecSignerException {
		if (null == emailAddress) {
			throw new SecSignerException("The email address has to be set in order to find the inbox.");
		}

		List inboxes;

		try {
			EmailInbox inbox = new EmailInbox();
			inbox.setEmailAddress(emailAddress);
			// Only the address is set on the example, so the query is keyed on that address alone.
			inboxes = findByExample(inbox, con);

		} catch(Exception e) {
			// Any lookup failure is logged, then rethrown as SecSignerException, the only checked
			// exception this method declares.
			Logger.logException(e);
			throw new SecSignerException("Could not look up the email inbox of the email address " + emailAddress + " from the database.");
		}

		int count = inboxes.size();
		// Zero or several matches both fail; two inboxes sharing one address give "There are 2
		// email inboxes".
		if (count != 1) {
			throw new SecSignerException("There are " + count + " email inboxes instead of 1 for the email address " + emailAddress + " in the database.");
		}

		// The cast is needed because findByExample returns a raw List.
		return (EmailInbox) inboxes.get(0);
	}

}
