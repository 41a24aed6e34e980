package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import welroren.workflow.bo.WfPfAnOptPortf;
import welroren.workflow.bo.WfPfAnOptWorkfl;
import welroren.workflow.bo.WfPfAnnotOptions;

/**
 * Business logic for WfPfAnnotOptions.
 */
public class WfPfAnnotOptionsDao
        extends BaseDao<WfPfAnnotOptions> {
    public WfPfAnnotOptionsDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected WfPfAnnotOptions createBo() {
        return new WfPfAnnotOptions();
    }

    /**
     * Gets the WfPfAnnotOptions by WfPfAnnotOptions ID from the DB.
     * 
     * @param wfpfannotoptionsID ID of the options.
     * @param conn DB connection to use.
     * @return the loaded WfPfAnnotOptions entity.
     * @throws SQLException on database error or if not exactly one row was found.
     */
    public WfPfAnnotOptions loadById(Long wfpfannotoptionsID, Connection conn) throws SQLException {
        Objects.requireNonNull(wfpfannotoptionsID, "Given wfPfAnnotOptionsID must not be null.");

        WfPfAnnotOptions example = createBo();
        example.setId(wfpfannotoptionsID);
        List<WfPfAnnotOptions> options = findByExample(example, conn);

        // An ID lookup that yields zero or several rows is treated as a database error, not as an
        // empty result.
        if (options.size() != 1) {
            throw new SQLException("WfPfAnnotOptions with ID " + wfpfannotoptionsID
                    + " returned " + options.size()
                    + " results. Only one row expected.");
        }
        return options.get(0);
    }

    /**
     * Gets the WfPfAnnotOptions connected to the given portfolioID out of DB.
     * 
     * @param portfolioID ID of the portfolio that should be searched.
     * @param conn DB connection to use.
     * @return the loaded WfPfAnnotOptions entity, or an empty list if the entity was not found.
     * @throws SQLException on database error.
     * @throws SecSignerException
     */
    public List<WfPfAnnotOptions> getByPortfolio(Long portfolioID, Connection conn) throws SQLException, SecSignerException {
        Objects.requireNonNull(portfolioID, "Given portfolioID must not be null.");

        WfPfAnOptPortfDao wfPfAnOptPortfDao = new WfPfAnOptPortfDao(context, session);
        WfPfAnOptPortf example = wfPfAnOptPortfDao.createBo();
        example.setPortfolioID(portfolioID);
        List<WfPfAnOptPortf> wfTableData = wfPfAnOptPortfDao.findByExample(example, conn);

        if (wfTableData.isEmpty()) {
            Logger.logTrace("WfPfAnOptPortf with portfolioID " + portfolioID + " returned 0 results.");
            return new ArrayList<>();
        } else { // Gather all WfPfAnnotOptions from WfPfAnOptPortf.
            List<WfPfAnnotOptions> result = new ArrayList<>();
            for (final WfPfAnOptPortf wfPfAnOptPortf : wfTableData) {
                final Long wfpaid = wfPfAnOptPortf.getWfpfannotoptionsID();
                // A link row without an options ID would make getById look up nothing useful, so
                // it is rejected with an SQLException.
                if (wfpaid == null) {
                    throw new SQLException("WfPfAnOptPortf with portfolioID " + portfolioID
                            + " returned a result with a null WfPfAnnotOptionsID.");
                }
                result.add(getById(wfpaid, conn));
            }
            return result;
        }
    }

    /**
     * Gets the WfPfAnnotOptions connected to the given workflowID out of DB.
     *
     * @param workflowID ID of the workflow that should be searched.
     * @param conn DB connection to use.
     * @return the loaded WfPfAnnotOptions entity, or an empty list if the entity was not found.
     * @throws SQLException on database error.
     * @throws SecSignerException
     */
    public List<WfPfAnnotOptions> getByWorkflow(Long workflowID, Connection conn) throws SQLException, SecSignerException {
        Objects.requireNonNull(workflowID, "Given workflowID must not be null.");

        WfPfAnOptWorkflDao wfPfAnOptWorkflDao = new WfPfAnOptWorkflDao(context, session);
        WfPfAnOptWorkfl example = wfPfAnOptWorkflDao.createBo();
        example.setWorkflowID(workflowID);
        List<WfPfAnOptWorkfl> wfTableData = wfPfAnOptWorkflDao.findByExample(example, conn);

        if (wfTableData.isEmpty()) {
            Logger.logTrace("WfPfAnOptWorkfl with workflowID " + workflowID + " returned 0 results.");
            return new ArrayList<>();
        } else { // Gather all WfPfAnnotOptions from WfPfAnOptWorkfl.
            List<WfPfAnnotOptions> result = new ArrayList<>();
            for (final WfPfAnOptWorkfl wfPfAnOptWorkfl : wfTableData) {
                final Long wfpaid = wfPfAnOptWorkfl.getWfpfannotoptionsID();
                // A link row without an options ID is rejected here as well.
                if (wfpaid == null) {
                    throw new SQLException("WfPfAnOptWorkfl with workflowID " + workflowID
                            + " returned a result with a null WfPfAnnotOptionsID.");
                }
                result.add(getById(wfpaid, conn));
            }
            return result;
        }
    }

    /**
     * Gets WfPfAnnotOptions out of DB.
     * At least one of the three parameters must not be {@code null}.
     * Priority order: wfPfAnOptId > workflowId > portfolioId
     * 
     * @param wfPfAnOptId the WfPfAnnotOptionsID. May be {@code null}.
     * @param workflowId the WorkflowID. May be {@code null}.
     * @param portfolioId the PortfilioID. May be {@code null}.
     * @param conn DB connection to use.
     * @return the loaded WfPfAnnotOptions entities.
     * @throws SQLException on database error.
     * @throws SecSignerException
     * @throws NullPointerException if all three parameters are {@code null}.
     */
    public List<WfPfAnnotOptions> getByAnyId(Long wfPfAnOptId, Long workflowId, Long portfolioId, Connection conn)
            throws SQLException, SecSignerException {
        if (wfPfAnOptId == null && workflowId == null && portfolioId == null) {
            throw new NullPointerException("At least one of the parameters annotOptionsID, workflowID or portfolioID"
                    + " must not be null.");
        }

        if (wfPfAnOptId != null) {
            List<WfPfAnnotOptions> result = new ArrayList<>();
            // A direct ID lookup yields exactly one element or throws; it never yields an empty
            // list.
            result.add(loadById(wfPfAnOptId, conn));
            return result;
        } else if (workflowId != null) {
            return getByWorkflow(workflowId, conn);
        } else {
            return getByPortfolio(portfolioId, conn);
        }
    }

    /**
     * Gets the "first" WfPfAnnotOptions out of the DB.
     * At least one of the three parameters must not be {@code null}.
     * Priority order: wfPfAnOptId > workflowId > portfolioId
     *
     * @param wfPfAnOptId the WfPfAnnotOptionsID. May be {@code null}.
     * @param workflowId the WorkflowID. May be {@code null}.
     * @param portfolioId the PortfilioID. May be {@code null}.
     * @param conn DB connection to use.
     * @return the loaded WfPfAnnotOptions entity, or {@code null} if the options were not found.
     * @throws SQLException on database error.
     * @throws SecSignerException
     * @throws NullPointerException if all three parameters are {@code null}.
     */
    public WfPfAnnotOptions getFirstByAnyId(Long wfPfAnOptId, Long workflowId, Long portfolioId, Connection conn)
            throws SQLException, SecSignerException {
        if (wfPfAnOptId == null && workflowId == null && portfolioId == null) {
            throw new NullPointerException("At least one of the parameters annotOptionsID, workflowID or portfolioID"
                    + " must not be null.");
        }

        List<WfPfAnnotOptions> options = new ArrayList<>();

        if (wfPfAnOptId != null) {
            options.add(this.loadById(wfPfAnOptId, conn));
        } else if (workflowId != null) {
            options = this.getByWorkflow(workflowId, conn);
        } else { // portfolioId != null
            options = this.getByPortfolio(portfolioId, conn);
        }

        // If there are multiple WfPfAnnotOptions linked, order them descending by ID and take the first one.
        if (options.size() > 1) {
            options.sort((o1, o2) -> o2.getId().compareTo(o1.getId()));
        }

        return options.isEmpty() ? null : options.get(0);
    }

    /**
     * Saves the given new WfPfAnnotOptions to the DB and creates a link to a given portfolio
     * OR workflow in the corresponding connection table.
     *
     * @param newWfPfAnnotOptions the WfPfAnnotOptions to be saved.
     * @param portfolioID The ID of the portfolio that should be linked to the new
     *                WfPfAnnotOptions. If portfolioID is {@code null}, the workflowID
     *                must not be {@code null}.
     * @param workflowID The ID of the workflow that should be linked to the new
     *                WfPfAnnotOptions. Only used if portfolioID is {@code null}.
     * @param conn DB connection to use.
     * @throws SQLException on database error.
     * @throws SecSignerException
     * @throws BoException
     */
    public void linkToWorkflowOrPortfolio(WfPfAnnotOptions newWfPfAnnotOptions, Long portfolioID, Long workflowID, Connection conn)
            throws SQLException, SecSignerException, BoException {
        // newAnnotOptions must not be null.
        Objects.requireNonNull(newWfPfAnnotOptions, "Given WfPfAnnotOptions must not be null.");
        // We need at least a workflowID or a portfolioID.
        if (portfolioID == null && workflowID == null) {
            throw new NullPointerException("At least one of the parameters workflowID or portfolioID"
                    + " must not be null.");
        }

        // getId3 is read after saveBo, so saveBo must leave the generated ID on the object;
        // otherwise the link row gets no valid options ID.
        save(newWfPfAnnotOptions, conn);

        if (portfolioID != null) { // --> Connect via WfPfAnOptPortf.
            WfPfAnOptPortfDao wfPfAnOptPortfDao = new WfPfAnOptPortfDao(context, session);
            WfPfAnOptPortf wfPfAnOptPortf = wfPfAnOptPortfDao.createBo();
            wfPfAnOptPortf.setPortfolioID(portfolioID);
            wfPfAnOptPortf.setWfpfannotoptionsID(newWfPfAnnotOptions.getId());
            wfPfAnOptPortfDao.save(wfPfAnOptPortf, conn);
        } else { // workflowID != null --> Connect via WfPfAnOptWorkfl.
            WfPfAnOptWorkflDao wfPfAnOptWorkflDao = new WfPfAnOptWorkflDao(context, session);
            WfPfAnOptWorkfl wfPfAnOptWorkfl = wfPfAnOptWorkflDao.createBo();
            wfPfAnOptWorkfl.setWorkflowID(workflowID);
            wfPfAnOptWorkfl.setWfpfannotoptionsID(newWfPfAnnotOptions.getId());
            wfPfAnOptWorkflDao.save(wfPfAnOptWorkfl, conn);
        }
    }

    /**
     * Updates a given WfPfAnnotOptions in the DB.
     *
     * @param newWfPfAnnotOptions the new WfPfAnnotOptions to be put into the DB.
     * @param wfPfAnnotOptionsID the ID of the WfPfAnnotOptions to be updated.
     * @param conn DB connection to use.
     * @throws SQLException on database error.
     * @throws SecSignerException
     * @throws BoException
     */
    public void updateById(WfPfAnnotOptions newWfPfAnnotOptions, Long wfPfAnnotOptionsID, Connection conn)
            throws SQLException, SecSignerException, BoException {
        // newWfPfAnnotOptions and wfPfAnnotOptionsID must not be null.
        Objects.requireNonNull(newWfPfAnnotOptions, "Given WfPfAnnotOptions must not be null.");
        Objects.requireNonNull(wfPfAnnotOptionsID, "Given WfPfAnnotOptions ID must not be null.");

        WfPfAnnotOptions example = new WfPfAnnotOptions();
        example.setId(wfPfAnnotOptionsID);

        if (countBo(example, conn) != 1L) {
            // countByExample runs a second time only to build the message, so the reported count
            // may differ from the one that was tested.
            throw new SQLException("WfPfAnnotOptions with ID " + wfPfAnnotOptionsID
                    + " returned " + countBo(example, conn)
                    + " results. Only one row expected.");
        }

        // The example holds only the ID, so the update targets exactly the row that was just
        // counted.
        updateBo(newWfPfAnnotOptions, example, conn);
    }

    /**
     * Takes the given WfPfAnnotOptions and saves it in the DB.
     * If wfPfAnnotOptionsID is given, that WfPfAnnotOptions is updated. Otherwise the options are saved for
     * the given portfolio or workflow: a linked WfPfAnnotOptions with the same SigAnnotationID is updated,
     * else a new one is created and linked.
     *
     * @param newWfPfAnnotOptions the new WfPfAnnotOptions to be saved.
     * @param wfPfAnnotOptionsID the ID of the WfPfAnnotOptions to be updated. Used first if not null.
     * @param portfolioID The ID of the portfolio that should be linked to the new
     *                WfPfAnnotOptions. Used if wfPfAnnotOptionsID is null.
     * @param workflowID The ID of the workflow that should be linked to the new
     *                WfPfAnnotOptions. Used if wfPfAnnotOptionsID and portfolioID are null.
     *                At least one of wfPfAnnotOptionsID, portfolioID, workflowID must not be null.
     * @param conn DB connection to use.
     * @throws SQLException on database error.
     * @throws SecSignerException
     * @throws BoException
     */
    public void saveAssignment(WfPfAnnotOptions newWfPfAnnotOptions, Long wfPfAnnotOptionsID, Long portfolioID, Long workflowID, Connection conn)
            throws SQLException, SecSignerException, BoException {
        Objects.requireNonNull(newWfPfAnnotOptions, "Given WfPfAnnotOptions must not be null.");

        if (portfolioID == null && workflowID == null && wfPfAnnotOptionsID == null) {
            throw new NullPointerException("At least one of the parameters annotOptionsID, workflowID or portfolioID must not be null.");
        }

        if (wfPfAnnotOptionsID != null) {
            updateById(newWfPfAnnotOptions, wfPfAnnotOptionsID, conn);
        } else if (portfolioID != null) {
            // Link with WfPfAnOptPortf.
            linkByPortfolio(newWfPfAnnotOptions, portfolioID, conn);
        } else {
            // Only the workflowID is known --> Link with WfPfAnOptWorkfl.
            linkByWorkflow(newWfPfAnnotOptions, workflowID, conn);
        }
    }

    /**
     * Takes the given WfPfAnnotOptions and saves it in the DB for the defined portfolioID.
     * If there was already a corresponding WfPfannotoptions it is updated. Otherwise, it will be saved again.
     *
     * @param newWfPfAnnotOptions the new WfPfAnnotOptions to be saved.
     * @param portfolioID The ID of the portfolio that should be linked to the new
     *                WfPfAnnotOptions.
     * @param conn DB connection to use.
     * @throws SQLException on database error.
     * @throws SecSignerException
     * @throws BoException
     */
    private final void linkByPortfolio(WfPfAnnotOptions newWfPfAnnotOptions, Long portfolioID, Connection conn) throws SQLException, SecSignerException, BoException {
        WfPfAnOptPortfDao wfPfAnOptPortfDao = new WfPfAnOptPortfDao(context, session);
        WfPfAnOptPortf wfPfAnOptPortfExample = wfPfAnOptPortfDao.createBo();
        wfPfAnOptPortfExample.setPortfolioID(portfolioID);
        List<WfPfAnOptPortf> wfTableData = wfPfAnOptPortfDao.findByExample(wfPfAnOptPortfExample, conn);

        // If there were result options: Check if there was already a WfPfAnnotOptions for our sigAnnotID, if so --> update, otherwise --> create new
        Long wfPfAnnotOptionsID = null;

        for (final WfPfAnOptPortf wfPfAnOptPortf : wfTableData) {
            // getSigAnnotationID on the stored options must not be null, or equals throws a
            // NullPointerException.
            WfPfAnnotOptions oldWfPfAnnotOptions = getById(wfPfAnOptPortf.getWfpfannotoptionsID(), conn);
            if ((oldWfPfAnnotOptions.getSigAnnotationID()).equals(newWfPfAnnotOptions.getSigAnnotationID())) {
                wfPfAnnotOptionsID = oldWfPfAnnotOptions.getId();
                break;
            }
        }

        if (wfPfAnnotOptionsID == null) { // No matching WfPfAnnotOptions found -> create new one.
            linkToWorkflowOrPortfolio(newWfPfAnnotOptions, portfolioID, null, conn);
        } else {
            updateById(newWfPfAnnotOptions, wfPfAnnotOptionsID, conn);
        }
    }

    /**
     * Takes the given WfPfAnnotOptions and saves it in the DB for the defined workflowID.
     * If there was already a corresponding WfPfannotoptions it is updated. Otherwise, it will be saved again.
     *
     * @param newWfPfAnnotOptions the new WfPfAnnotOptions to be saved.
     * @param workflowID The ID of the workflow that should be linked to the new
     *                WfPfAnnotOptions.
     * @param conn DB connection to use.
     * @throws SQLException on database error.
     * @throws SecSignerException
     * @throws BoException
     */
    private final void linkByWorkflow(WfPfAnnotOptions newWfPfAnnotOptions, Long workflowID, Connection conn) throws SQLException, SecSignerException, BoException {
        WfPfAnOptWorkflDao wfPfAnOptWorkflDao = new WfPfAnOptWorkflDao(context, session);
        WfPfAnOptWorkfl wfPfAnOptWorkflExample = wfPfAnOptWorkflDao.createBo();
        wfPfAnOptWorkflExample.setWorkflowID(workflowID);
        List<WfPfAnOptWorkfl> wfTableData = wfPfAnOptWorkflDao.findByExample(wfPfAnOptWorkflExample, conn);

        // If there were result options: Check if there was already a WfPfAnnotOptions for our sigAnnotID, if so --> update, otherwise --> create new
        Long wfPfAnnotOptionsID = null;

        for (final WfPfAnOptWorkfl wfPfAnOptWorkfl : wfTableData) {
            // Here too, the stored SigAnnotationID must not be null.
            WfPfAnnotOptions oldWfPfAnnotOptions = getById(wfPfAnOptWorkfl.getWfpfannotoptionsID(), conn);
            if ((oldWfPfAnnotOptions.getSigAnnotationID()).equals(newWfPfAnnotOptions.getSigAnnotationID())) {
                wfPfAnnotOptionsID = oldWfPfAnnotOptions.getId();
                break;
            }
        }

        if (wfPfAnnotOptionsID == null) { // No matching WfPfAnnotOptions found -> create new one.
            linkToWorkflowOrPortfolio(newWfPfAnnotOptions, null, workflowID, conn);
        } else {
            updateById(newWfPfAnnotOptions, wfPfAnnotOptionsID, conn);
        }
    }
}
