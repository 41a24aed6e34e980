package welroren.secsignersigg;

import welroren.secpki.bo.EmailSignConHist;

/**
 * Signature condition history provider.
 *
 */
public class SignatureConditionHistoryService extends BaseDao<EmailSignConHist> {

	/**
	 * Constructor.
	 */
	public SignatureConditionHistoryService(RequestContext context, DaoConfig session) {
		super(context, session);
	}


	/**
	 * Return a signature condition history entry.
	 * @return History entry.
	 */
	@Override
	protected EmailSignConHist createBo() {
		return new EmailSignConHist();
	}
}
