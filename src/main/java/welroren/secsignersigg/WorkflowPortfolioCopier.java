package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflowManager;

/**
 * Helper class to copy the workflow managers of a workflow to a portfolio
 */ 
public class WorkflowPortfolioCopier {
    /**
     * Copy {@link WorkflowManager}s to a portfolio as {@link WorkflPfManager}s.
     * 
     * All {@link WorkflowManager}s matching the workflow id are searched with
     * {@link WorkflowManagerService#findMatchingManagers(WorkflowManager, Connection)}.
     * A given source list of workflow managers is added to them; duplicates are copied once.
     * 
     * @param workflowId the {@link Long} id of the workflow to copy the managers from
     * @param portfolioId the {@link Long} id of the portfolio for which the {@link WorkflPfManager} should be copied
     * @param sourceManagers a {@link List} of {@link WorkflowManager}s to copy as {@link WorkflPfManager} to the portfolio over
     * @param conn the open {@link Connection} to save the new {@link WorkflPfManager} with
     * @throws SQLException if the manager find operation fails
     * @throws SecResultException if the save operation to {@link WorkflPfManagerDao} fails
     */
    public static void copyToPortfolios(final Long workflowId, final Long portfolioId, 
            final List<WorkflowManager> sourceManagers, final Connection conn)
            throws SQLException, SecResultException {
        final RequestContext rc = RequestContext.getInstance();
        final WorkflowManagerService wfManagerService = new WorkflowManagerService(rc, null);
        final WorkflowManager filter = new WorkflowManager();
        filter.setWorkflowId(workflowId);
        // The results are copied into a mutable list so that the source managers can be appended
        // to them.
        List<WorkflowManager> managers = new ArrayList<>(wfManagerService.findByExample(filter, conn));
        if (CollectionUtils.isNotEmpty(sourceManagers)) {
            if (managers.isEmpty()) {
                // When no stored managers match, the caller's list is used directly and is not
                // changed.
                managers = sourceManagers;
            } else {
                managers.addAll(sourceManagers);
            }
        }
        if (CollectionUtils.isNotEmpty(managers)) {
            final List<WorkflowManager> matchingManagers
                    = managers.stream().distinct().collect(Collectors.toList());
            final WorkflPfManagerDao pfWrkflManagersManager = new WorkflPfManagerDao(rc, null);
            for (WorkflowManager match : matchingManagers) {
                final WorkflPfManager wrkflPfManager = new WorkflPfManager();
                // The fields are copied from the workflow manager, and then the portfolio ID is
                // set so that the copy belongs to the target portfolio.
                BaseDao.copyValues(match, wrkflPfManager);
                wrkflPfManager.setPortfolioId(portfolioId);                                
                try {
                    // Each entry is saved on its own, so a failure partway through leaves the
                    // earlier copies saved on this connection, unless the caller's transaction
                    // rolls them back.
                    pfWrkflManagersManager.save(wrkflPfManager, conn);
                } catch (BoException | SecSignerException | SQLException ex) {
                    throw new SecResultException("Cannot copy workflow manager to portfolio manager", ex);
                }
            }
        }
    }
}
