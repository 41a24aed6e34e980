package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflProtConf;

/**
 * Workflow Protocol Configuration Table.
 */
public class WorkflProtConfService extends BaseDao<WorkflProtConf> {

    /**
     * Get the workflow protocol configuration for the given organisation.
     *
     * Default configuration for not yet defined orgs
     *
     * @param orgId Organization ID.
     * @return Workflow config
     */
    public static WorkflProtConf getProtConf(Long orgId, Connection connection)
        throws SecSignerException, SQLException {
        return BlFactory.getInstance(WorkflProtConfService.class).findProtConf(orgId, connection);
    }

    /**
     * Constructor.
     */
    public WorkflProtConfService(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected WorkflProtConf createBo() {
        return new WorkflProtConf();
    }

    /**
     * Store the workflow protocol configuration.
     */
    @Override
    public void save(BusinessObject bo, Connection connection)
        throws SecSignerException, SQLException, LengthLimitException {
        // The third argument of persist is false here.
        saveBoFlagged(bo, connection, false);
    }

    /**
     * Get the workflow protocol configuration for the organisation. If the
     * workflow protocol configuration does not exist the default protocol configuration
     * is returned.
     * @param orgId Organization ID.
     * @param connection The connection to the database.
     * @return Return the workflow protocol configuration for orgId.
     */
    public WorkflProtConf findProtConf(Long orgId, Connection connection) throws SecSignerException, SQLException {
        if (orgId == null) {
            throw new SecSignerException("Cannot get workflow protocol configuration for an orgid because orgid is null!");
        }
        WorkflProtConf workflProtConfToFind = new WorkflProtConf();
        workflProtConfToFind.setOrgId(orgId);
        // No row gives a default that is built but not stored. More than one row is an error.
        List<WorkflProtConf> workflProtConfs = findByExample(workflProtConfToFind, connection);
        if (workflProtConfs.isEmpty()) {
            Logger.logTrace("Did not find an entry in database table WorkflProtConf for orgid '" + orgId + "'. "
                + "Using default workflow config.");
            return createDefaultProtConf(orgId);
        }
        if (workflProtConfs.size() != 1) {
            throw new SecSignerException("Found " + workflProtConfs.size()
                    + " entries in database table WorkflProtConf for orgid '" + orgId + "'. "
                    + "Must be exactly 1.");
        }
        return workflProtConfs.get(0);
    }

    /**
     * Get default workflow protocol configuration
     *
     * @param orgId
     * @return The default workflow protocol configuration
     */
    public static WorkflProtConf createDefaultProtConf(Long orgId) {
        // View and download events plus upload, sign and delete are logged by default. Rename and
        // change events are not.
        WorkflProtConf workflProtConf = new WorkflProtConf();
        workflProtConf.setOrgId(orgId);
        // Read configuration
        workflProtConf.setLogPortfolioView(
            Boolean.TRUE);
        workflProtConf.setLogDocumentView(
            Boolean.TRUE);
        workflProtConf.setLogDocumentDownload(
            Boolean.TRUE);
        workflProtConf.setLogProtocolView(
            Boolean.TRUE);
        workflProtConf.setLogSignatureView(
            Boolean.TRUE);
        workflProtConf.setLogAnnotationView(
            Boolean.TRUE);
        workflProtConf.setLogMetaDataView(
            Boolean.TRUE);
        workflProtConf.setLogHistoryView(
            Boolean.TRUE);
        // Modify configuration
        workflProtConf.setLogDocumentUpload(
            Boolean.TRUE);
        workflProtConf.setLogDocumentSign(
            Boolean.TRUE);
        workflProtConf.setLogDocumentDelete(
            Boolean.TRUE);
        workflProtConf.setLogPortfolioRename(
            Boolean.FALSE);
        workflProtConf.setLogSignerChange(
            Boolean.FALSE);
        workflProtConf.setLogWorkflowChange(
            Boolean.FALSE);
        workflProtConf.setLogMetaDataChange(
            Boolean.FALSE);
        workflProtConf.setLogAnnotationChange(
            Boolean.FALSE);

        // Choose language id
        int mailLanguageId = LanguageDao.getLanguageId(RequestContext.getInstance().getLocale().getLanguage());
        if (mailLanguageId <= 0) {
            mailLanguageId = LanguageDao.getLanguageId("en");
        }
        workflProtConf.setLanguageId(mailLanguageId);

        return workflProtConf;
    }
}
