package welroren.secsignersigg;

import welroren.secpki.bo.EmailRecipient;

/**
 * Business logic for e-mail recipients.
 *
 */
public class EmailRecipientService extends BaseDao<EmailRecipient> {

	/**
	 * Constructor.
	 */
	public EmailRecipientService(RequestContext context, DaoConfig session) {
		super(context, session);
	}


	/**
	 * Return an e-mail recipient entry.
	 * @return E-mail recipient entry.
	 */
	@Override
	protected EmailRecipient createBo() {
		// Each call returns a new recipient, so callers never share one instance.
		return new EmailRecipient();
	}
}
