package welroren.secsignersigg;

import welroren.secpki.bo.Email;
import welroren.secpki.bo.EmailCondition;
import welroren.secpki.bo.EmailConditionHistory;
import welroren.secpki.bo.EmailEncrCon;
import welroren.secpki.bo.EmailEncrConHist;

/**
 * Business logic for e-mail encryption conditions.
 */
public class EncryptionConditionService extends EmailConditionService<EmailEncrCon> {

	/**
	 * Constructor.
	 */
	public EncryptionConditionService(RequestContext context, DaoConfig session) {
		super(context, session);
	}


	/**
	 * Return an empty encryption condition.
	 */
	@Override
	protected EmailEncrCon createBo() {
		return new EmailEncrCon();
	}


	/**
	 * Create a template for e-mail conditions.
	 */
	@Override
	protected EmailCondition createConditionTemplate() {
		// An empty encryption condition, used as the query example when the conditions are loaded.
		return new EmailEncrCon();
	}


	/**
	 * Return a new history entry.
	 */
	@Override
	protected EmailConditionHistory createHistoryEntry() {
		return new EmailEncrConHist();
	}


	/**
	 * Sets the condition's id in the given e-mail.
	 */
	@Override
	protected void setConditionId(Email email, Long conId) {
		// An encryption condition is in use when an e-mail's encrypt condition id matches it.
		email.setEncryptConditionId(conId);
	}
}
