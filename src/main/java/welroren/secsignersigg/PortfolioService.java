package welroren.secsignersigg;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowHistory;

/**
 * Service for loading, saving, linking, deleting and changing the state of workflow portfolios and
 * their steps.
 */
public interface PortfolioService {

	/**
	 * Loads portfolio details.
	 * @param fields Requested fields.
	 * @return Mapped portfolio.
	 * @throws SQLException If loading from database fails.
	 * @throws SecResultException If portfolio mapping fails.
	 * @throws SecSignerException If portfolio mapping fails.
	 */
	Map<String, Object> getPortfolioDetails(Long languageId, Set<KeyValue<?>> fields)
		throws SQLException, SecResultException, SecSignerException;

	/**
	 * Loads search portfolio results.
	 * @param fields Requested fields.
	 * @return Mapped portfolio with requested fields.
	 * @throws SQLException If search fails.
	 * @throws SecResultException If mapping fails.
	 * @throws SecSignerException If mapping fails.
	 */
	Map<String, Object> getSearchResults(Set<KeyValue<?>> fields)
		throws SQLException, SecResultException, SecSignerException;

	/**
	 * Loads portfolio details.
	 * @param languageId Language to display details in.
	 * @param detailed Whether the detailed version is loaded.
	 * @param fields Requested fields.
	 * @return Mapped portfolio.
	 * @throws SQLException If loading from database fails.
	 * @throws SecResultException If mapping fails.
	 * @throws SecSignerException If mapping fails.
	 */
	Map<String, Object> getPortfolioDetailsFiltered(Long languageId, boolean detailed, Set<KeyValue<?>> fields)
		throws SecResultException, SQLException, SecSignerException;

	/**
	 * Saves the given steps.
	 * @param portfolioId ID of the portfolio to save steps to.
	 * @param chosenSteps List of steps to add.
	 * @param additionalAttachments Optional list of additional attachments to set to the portfolio.
	 * @throws SQLException if a database connection error occurred.
	 * @throws SecResultException if the validation fails or a service error occurs.
	 * @throws SecSignerException if an error occurred in a utility service.
	 */
	void saveSteps(Long portfolioId, List<WorkflPfStep> chosenSteps, List<WorkflDocument> additionalAttachments)
		throws SQLException, SecResultException, SecSignerException;

	/**
	 * Saves the given steps for the given org ID.
	 * @param portfolioId ID of the portfolio to save steps to.
	 * @param chosenSteps List of steps to add.
	 * @param additionalAttachments Optional list of additional attachments to set to the portfolio.
	 * @param optionalOrgId Org ID to store steps for.
	 * @throws SQLException if a database connection error occurred.
	 * @throws SecResultException if the validation fails or a service error occurs.
	 * @throws SecSignerException if an error occurred in a utility service.
	 */
	void saveStepsForOrg(Long portfolioId, List<WorkflPfStep> chosenSteps, List<WorkflDocument> additionalAttachments, Long optionalOrgId)
		throws SQLException, SecResultException, SecSignerException;

	/**
	 * Links two portfolios.
	 * @param portfolioId First portfolio.
	 * @param linkedId Linked portfolio to link with.
	 * @param linkTypeId Optional type ID specifying the link semantic.
	 * @throws SQLException If the linking data couldn't be saved.
	 * @throws SecResultException If the relation validation fails.
	 * @throws SecSignerException If a non-DB error occurs.
	 */
	void linkPortfolio(Long portfolioId, Long linkedId, Long linkTypeId)
		throws SQLException, SecResultException, SecSignerException;

	/**
	 * Loads a portfolio BO by ID.
	 * @param portfolioId ID of the portfolio to load.
	 * @return Portfolio with ID.
	 * @throws SQLException If the portfolio data couldn't be loaded.
	 * @throws SecResultException If the portfolio is not found.
	 */
	WorkflPortfolio findPortfolio(Long portfolioId)
		throws SQLException, SecResultException;

	/**
	 * Loads a portfolio BO by ID.
	 * @param portfolioId ID of the portfolio to load.
	 * @param loadDetails If the details should be loaded as well.
	 * @return Portfolio with ID.
	 * @throws SQLException If the portfolio data couldn't be loaded.
	 * @throws SecResultException If the portfolio is not found.
	 */
	WorkflPortfolio loadPortfolio(Long portfolioId, boolean loadDetails)
		throws SQLException, SecResultException;

	/**
	 * Compares two documents of the given portfolio and returns an int in the manner of a
	 * comparator.
	 */
	int compareDocuments(@NotNull final WorkflPortfolio portfolio,
						 @NotNull final WorkflDocument oldDoc,
						 @NotNull final WorkflDocument newDoc)
		throws SecSignerException, SQLException;

	/**
	 * Checks if a portfolio contains a step for the given org.
	 * @param portfolio Portfolio to check.
	 * @param orgId Org ID to filter steps by.
	 * @return true if at least a single step is assigned to the given org. False otherwise.
	 * @throws SQLException If checking step involvement fails.
	 */
	boolean hasStepForOrg(final WorkflPortfolio portfolio, final Long orgId)
		throws SQLException, SecSignerException;

	/**
	 * Checks if the portfolio is owned by the given user ID.
	 * @param portfolio Portfolio to check.
	 * @param userId User ID to check.
	 * @return True if owned by the given user. False otherwise.
	 * @throws SQLException If a database error occurs.
	 */
	boolean isOwnedBy(WorkflPortfolio portfolio, final Long userId)
		throws SQLException, SecSignerException;

	/**
	 * Deletes the given portfolios.
	 */
	void deletePortfolios(List<WorkflPortfolio> portfolios)
		throws SQLException, SecResultException, SecSignerException;

	/**
	 * Adds an event for {@code task} to the history of {@code portfolio}.
	 * @param portfolio Workflow portfolio of the recorded history item.
	 * @param step Workflow step of the recorded history item.
	 * @param task Workflow task the recorded history item is associated to.
	 * @return WorkflowHistory of the event which is added to the history.
	 * @throws SecResultException if a business logic error occurs.
	 * @throws SecSignerException if a non-DB error occurs.
	 * @throws SQLException if an SQL error occurs while writing the history.
	 */
	WorkflowHistory recordHistory(
		WorkflPortfolio portfolio,
		WorkflPfStep step,
		WorkflowTask task)
		throws SecResultException, SecSignerException, SQLException;

	/**
	 * Moves the portfolio on according to the given task and returns the resulting portfolio.
	 */
	WorkflPortfolio transitionPortfolio(
		@NotNull WorkflPortfolio portfolio,
		Long languageId,
		WorkflowTask task
	) throws SecResultException, SecSignerException, SQLException;

	/**
	 * Cancels the given step of the portfolio as part of the given task.
	 */
	void cancelStep(WorkflPortfolio portfolio, WorkflPfStep step, WorkflowTask task)
		throws SQLException, SecSignerException;

	/**
	 * Builds the field map of the portfolio, using the given database info.
	 */
	Map<String, Object> mapPortfolioFields(final WorkflPortfolio portfolio, Map<String, Object> dbInfo)
		throws SecSignerException, SQLException;

	/**
	 * Applies the given data to the fields of the portfolio and returns the resulting field map.
	 */
	Map<String, Object> applyPortfolioFields(final WorkflPortfolio portfolio, final Map<String, Object> data)
		throws SQLException, SecSignerException;

	/**
	 * Returns the step signer of the requested signer name and org ID.
	 * @param signerName Name of the signer to find.
	 * @param orgId Org ID of the step signer.
	 * @return The found signer.
	 * @throws SecSignerException if a non-DB error occurs.
	 * @throws SecResultException if a business logic error occurs.
	 */
	WorkflStepSigner findStepSigner(String signerName, Long orgId)
		throws SecSignerException, SecResultException;

	/**
	 * Tells whether the given step of the portfolio is still pending for the given tenant.
	 */
	boolean isStepPending(WorkflPortfolio portfolio, Long tenantId, WorkflPfStep stepToFinish)
		throws SQLException, SecSignerException;

	/**
	 * Loads a summary of the portfolio with the given ID in the given language.
	 */
	Map<String, Object> getPortfolioSummary(Long languageId, Long portfolioId)
		throws SQLException, SecResultException, SecSignerException;

	/**
	 * Keeps the given portfolios, as changed by the caller (for example their current step), for
	 * the later lookups of the request.
	 */
	void refreshPortfolios(List<WorkflPortfolio> portfolios);
}
