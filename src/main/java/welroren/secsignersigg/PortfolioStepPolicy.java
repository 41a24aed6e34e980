/*
 * Declares the checks for portfolio steps: whether a process status and signer role are allowed
 * within an org, and validation of one step of a portfolio, which reports failure by throwing.
 */
package welroren.secsignersigg;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

public interface PortfolioStepPolicy {
    boolean isAllowed(PortfolioDownloads.ProcessStatus status, PortfolioDownloads.SignerRole roleEnum,
                      @NotNull Long orgId);

    void validateStep(@NotNull WorkflPortfolio dataObject, @NotNull WorkflPfStep step,
                      @NotNull Long orgId) throws SecSignerException, SQLException, SecResultException;
}
