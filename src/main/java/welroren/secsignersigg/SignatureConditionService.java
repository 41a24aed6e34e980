package welroren.secsignersigg;

import welroren.secpki.bo.Email;
import welroren.secpki.bo.EmailCondition;
import welroren.secpki.bo.EmailConditionHistory;
import welroren.secpki.bo.EmailSignCon;
import welroren.secpki.bo.EmailSignConHist;

/**
 * Business logic for e-mail signature conditions.
 *
 */
public class SignatureConditionService extends EmailConditionService<EmailSignCon> {

	/**
	 * Constructor.
	 */
	public SignatureConditionService(RequestContext context, DaoConfig session) {
		super(context, session);
	}


	/**
	 * Return an empty signature condition.
	 */
	@Override
	protected EmailSignCon createBo() {
		return new EmailSignCon();
	}


	/**
	 * Create a template for e-mail conditions.
	 */
	@Override
	protected EmailCondition createConditionTemplate() {
		return new EmailSignCon();
	}


	/**
	 * Return a new history entry.
	 */
	@Override
	protected EmailConditionHistory createHistoryEntry() {
		return new EmailSignConHist();
	}


	/**
	 * Sets the condition's id in the given e-mail.
	 */
	@Override
	protected void setConditionId(Email email, Long conId) {
		email.setSignConditionId(conId);
	}
}
