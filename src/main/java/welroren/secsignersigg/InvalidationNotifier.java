package welroren.secsignersigg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * Informs signers of workflows about invalidation approvals.
 */
@ServiceComponent
public class InvalidationNotifier implements PortfolioStepPolicy {

	@InjectDependency
	private RequestContext services;

	@InjectDependency
	private WorkflowConfProvider confProvider;


	/**
	 * Reads the setting of the given org that tells whether invalidated documents
	 * are added to the mail for the given end type and user type.
	 * Returns true if the setting cannot be read and false if a type is missing.
	 */
	@Override
	public boolean isAllowed(
		final PortfolioDownloads.ProcessStatus endType,
		final PortfolioDownloads.SignerRole userType,
		@NotNull Long orgId) {
		// A null org ID fails fast with a NullPointerException before the null-type check, so it
		// never reaches the false fallback.
		Objects.requireNonNull(orgId, "Given org ID must not be null.");
		if(endType == null || userType == null) {
			Logger.logError("Given end type or user type is null. Cannot get the setting "
				+ "for adding invalidated documents to the mail.");
			// Missing types yield false, which is the opposite of the read-failure fallback below:
			// the caller cannot tell a missing type from a disabled setting.
			return false;
		}
		// Example: endType FINISHED and userType SIGNER give
		// "invalidateMailDocuments_finished_signer"; renaming an enum constant changes the setting
		// key.
		final String settingName = "invalidateMailDocuments_"
			+ endType.name().toLowerCase()
			+ "_" + userType.name().toLowerCase();
		// Used only when the configuration cannot be read, so a configuration error leaves
		// documents included in the mail.
		boolean defaultValue = true;
		try {
			final WorkflowConf workflowConf = this.confProvider.getWorkflowConf(orgId);
			return workflowConf.getBooleanSetting(settingName);
		} catch (SecSignerException e) {
			Logger.logError("Error while trying to get the setting for " + settingName + ": " + e);
			return defaultValue;
		}
	}

	/**
	 * Creates and submits a task that informs the signer of the given step
	 * about the invalidation approval.
	 * @param portfolio Portfolio to base the notification on.
	 * @param step Step to get the informed signer from.
	 */
	@Override
	public void validateStep(@NotNull final WorkflPortfolio portfolio,
							 @NotNull final WorkflPfStep step,
							 @NotNull final Long orgId)
		throws SecSignerException, SQLException, SecResultException {
		Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
		Objects.requireNonNull(step, "Given workflow portfolio step must not be null.");
		Objects.requireNonNull(orgId, "Given org ID must not be null.");
		// The configuration is loaded before the signer lookup, so a configuration error is thrown
		// even when no signer exists.
		final WorkflowConf workflowConf = this.confProvider.getWorkflowConf(orgId);
		final WflPfStepSigner stepSigner = this.services.getStepService()
			.getCurrentSigner(portfolio, step, true);
		// A step without a signer is only logged; no exception reaches the caller and no mail is
		// sent.
		if(stepSigner == null) {
			Logger.logError("No signer found for portfolio " + portfolio.getId()
				+ " and step " + step.getId()
				+ ". Cannot inform signer about invalidation approval.");
			return;
		}
		final List tasks = new ArrayList<>();
		tasks.add(new BasicTask(stepSigner, portfolio));
		// The mailer is only built here; sending happens on the executor, so mail errors are not
		// seen by this caller.
		final Callable<Void> mailer = new WorkflowMailer(workflowConf, null)
			.createSignerInformer(tasks);
		this.services.getRequestData().addPostCallback(mailer);
	}

}
