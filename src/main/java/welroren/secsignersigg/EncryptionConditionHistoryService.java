package welroren.secsignersigg;

import welroren.secpki.bo.EmailEncrConHist;

/**
 * Business logic for e-mail encryption condition history entries.
 *
 */
public class EncryptionConditionHistoryService extends BaseDao<EmailEncrConHist> {

	/**
	 * Constructor.
	 */
	public EncryptionConditionHistoryService(RequestContext context, DaoConfig session) {
		super(context, session);
	}


	/**
	 * Returns a newly created empty business object.
	 * @return A new empty business object.
	 */
	@Override
	protected EmailEncrConHist createBo() {
		// Each call returns a new, empty history entry for encryption conditions.
		return new EmailEncrConHist();
	}
}
