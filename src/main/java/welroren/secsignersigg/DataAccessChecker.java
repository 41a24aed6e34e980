/*
 * Contract for checking that the caller holds a named data-process right, either by throwing or by
 * deciding per portfolio step.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPortfolio;

public interface DataAccessChecker {
    void requireDataAccess(String dataProcess) throws SecResultException;

    boolean hasDataAccess(final WorkflPortfolio portfolio, final Long stepId, final String dataProcess, final boolean implicitAllowSigner, final boolean implicitAllowStarter) throws SecResultException;
}
