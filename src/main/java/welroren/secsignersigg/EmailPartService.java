package welroren.secsignersigg;

import welroren.secpki.bo.EmailPart;

/**
 * Business logic for e-mail parts.
 *
 */
public class EmailPartService extends BaseDao<EmailPart> {

	/**
	 * Constructor.
	 */
	public EmailPartService(RequestContext context, DaoConfig session) {
		super(context, session);
	}


	/**
	 * Return an e-mail part entry.
	 * @return E-mail part entry.
	 */
	@Override
	protected EmailPart createBo() {
		// Each call returns a new, empty EmailPart.
		return new EmailPart();
	}
}
