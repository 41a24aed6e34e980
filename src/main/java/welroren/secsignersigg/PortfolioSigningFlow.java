package welroren.secsignersigg;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Handles the signing and reviewing flow of a portfolio, e.g. when it
 * sent to a signer and when the current signer routes it to the next
 * step or finishes it.
 */
public interface PortfolioSigningFlow {

	/**
	 * Filters the given document items.
	 */
	List<? extends DocumentTemplate> filterItems(final List<? extends DocumentTemplate> items);

	/**
	 * Resolves the given document items.
	 */
	@NotNull
	List<DocumentTemplate> resolveItems(final List<? extends DocumentTemplate> items)
		throws SecSignerException, SQLException, SecResultException;

	/**
	 * Checks whether signing is enabled.
	 */
	boolean isSigningEnabled();

	/**
	 * Provides signer info of the given portfolio.
	 */
	Map<String, Object> getPortfolioSignerInfo(@NotNull final WorkflPortfolio signable);

	/**
	 * Provides step info of the given portfolio.
	 */
	Map<String, Object> getPortfolioStepInfo(@NotNull final WorkflPortfolio signable);

	/**
	 * Determines if portfolio qualifies for signing.
	 */
	boolean isSignable(final WorkflPortfolio portfolio)
		throws SecSignerException, SQLException, SecResultException;

	/**
	 * Determines if portfolio qualifies for rejection.
	 */
	boolean isRejectable(final WorkflPortfolio portfolio)
		throws SecSignerException, SQLException, SecResultException;

	/**
	 * Determines if portfolio qualifies for completion.
	 */
	boolean isCompletable(@NotNull final WorkflPortfolio portfolio)
		throws SecSignerException, SQLException, SecResultException;

	/**
	 * Refuses the portfolio in the given step, which finishes its workflow.
	 */
	void refuseWorkflow(@NotNull final WorkflPortfolio portfolio,
					@NotNull final WorkflPfStep step)
		throws SQLException, SecResultException, SecSignerException;

	/**
	 * Assigns the ownership to the given user ID.
	 */
	void updateOwner(@NotNull final WorkflPortfolio portfolio, @NotNull final Long userId)
		throws SQLException, SecSignerException;

	/**
	 * Adds a comment to the portfolio.
	 */
	void addComment(@NotNull final WorkflPortfolio portfolio, final String comment)
		throws SQLException, SecResultException, SecSignerException;

	/**
	 * Sends the given step of the portfolio to the next signer.
	 *
	 * @param portfolio Workflow portfolio to send to the next signer.
	 * @param step      Step which is sent to the next signer.
	 * @throws SecSignerException if an error occurred while processing the signing workflow.
	 * @throws SQLException       if a database connection error occurred.
	 */
	void sendToSigner(WorkflPortfolio portfolio, WorkflPfStep step)
		throws SecSignerException, SQLException, SecResultException;

	/**
	 * Forwards the portfolio starting at the given step.
	 *
	 * @param portfolio           Workflow portfolio which contains the steps.
	 * @param originStep          Step from which the processing begins.
	 * @param cancelPreviousSteps <b>true</b> to cancel previous steps as well.
	 * @throws SecSignerException if an error occurred while processing the signing workflow.
	 * @throws SQLException       if a database connection error occurred.
	 * @throws SecResultException if a business logic error that should be returned to the client occurs.
	 */
	void forwardStep(WorkflPortfolio portfolio,
					 WorkflPfStep originStep,
					 boolean cancelPreviousSteps)
		throws SecSignerException, SQLException, SecResultException;

	/**
	 * Revokes the given step.
	 * @param portfolio Workflow portfolio that holds the signed step.
	 * @param signedStep Signed step to revoke.
	 * @throws SecResultException if revoking is not applicable.
	 * @throws SecSignerException if a non-DB error occurred.
	 * @throws SQLException if a database error occurred.
	 */
	void revokeStep(@NotNull final WorkflPortfolio portfolio,
					@NotNull final WorkflPfStep signedStep)
		throws SecResultException, SecSignerException, SQLException;

	/**
	 * Reopens the given step.
	 * @param portfolio Workflow portfolio that holds the signed step.
	 * @param signedStep Signed step to reopen.
	 * @throws SecResultException if reopening is not applicable.
	 * @throws SecSignerException if a non-DB error occurred.
	 * @throws SQLException if a database error occurred.
	 */
	void reopenStep(@NotNull final WorkflPortfolio portfolio,
					@NotNull final WorkflPfStep signedStep)
		throws SecResultException, SecSignerException, SQLException;

	/**
	 * Collects the signing states of the given portfolio.
	 * @param portfolio Portfolio to read the signer states from.
	 * @param includeHistory Whether the history is included.
	 * @throws SecSignerException if a non-DB error occurred.
	 * @throws SQLException if a database error occurred.
	 */
	@NotNull
	Map<String, Object> getSigningState(@NotNull final WorkflPortfolio portfolio,
										final boolean includeHistory)
		throws SecSignerException, SQLException;
	
}
