/*
 * Data access for signer patterns. Deleting a pattern runs in a fixed order on the caller's
 * connection. First step signers referencing the pattern are updated through
 * WorkflowPfStepSignerDao. Then the pattern's action id is read, an id-only pattern object is
 * passed to insertBo, and StepSignerResolver processes that action. The query methods build an
 * example with one field set and pass it to findByExample.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WrkflSgnrPattern;

public class SignerPatternDao extends BaseDao<WrkflSgnrPattern> {

  public SignerPatternDao(RequestContext c, DaoConfig session) {
    super(c, session);
  }

  @Override
  protected WrkflSgnrPattern createBo() {
    return new WrkflSgnrPattern();
  }

  public void deleteSignerPattern(Long signerPatternId, Connection _conn) throws SecSignerException, SQLException {
    // A null id is rejected before anything is written.
    if (signerPatternId == null) {
      throw new SecSignerException("Cannot delete workflow step signer pattern. Signer pattern ID is null.");
    }
    // Remove reference in packeage flow step signer.
    WflPfStepSigner anUpdatePattern= new WflPfStepSigner();
    // The update object selects only wrkflSgnrPatternId and leaves it unset. The example matches
    // every WflPfStepSigner that references this pattern, so the update targets all of them at
    // once.
    anUpdatePattern.setSelectedAttributes(new String[] {"wrkflSgnrPatternId"});
    WflPfStepSigner anExample = new WflPfStepSigner();
    anExample.setWrkflSgnrPatternId(signerPatternId);
    WorkflowPfStepSignerDao workflowPfStepSignerDao = new WorkflowPfStepSignerDao(context, session);
    long updatedElements;
    try {
      updatedElements = workflowPfStepSignerDao.update(anUpdatePattern, anExample, _conn);
    } catch (BoException e) {
      throw new SecSignerException("Cannot remove reference in WflPfStepSigner to signer pattern with ID '" + signerPatternId + "': " + e.getMessage(), e);
    }
    Logger.logTrace("Updated " + updatedElements + " WflPfStepSigner entries in database to remove reference to signer pattern with ID '" + signerPatternId + "'.");
    // The action id is read before the id-only object reaches insertBo and is used only in the
    // final resolver call.
    Long actionId = getById(signerPatternId, _conn).getWorkflowActionId();
    WrkflSgnrPattern anUpdate = new WrkflSgnrPattern();
    anUpdate.setId(signerPatternId);
    insertBo(anUpdate, _conn);
    // This resolver is built from RequestContext.getInstance() and a null config, not from this
    // DAO's context and session.
    new StepSignerResolver(RequestContext.getInstance(), null).deleteWithOptions(actionId, _conn);
  }

  public List<WrkflSgnrPattern> getSignerPatterns(Long createdBy, Connection _conn) throws SQLException {
    // Only createdBy is set on the example, so the match is on the creator alone.
    WrkflSgnrPattern anExample = new WrkflSgnrPattern();
    anExample.setCreatedBy(createdBy);
    return findByExample(anExample, _conn);
  }

  /**
   * Lists the patterns of the given organisation.
   */
  public List<WrkflSgnrPattern> findByOrgId(Long orgId, Connection _conn) throws SQLException {
    WrkflSgnrPattern anExample = new WrkflSgnrPattern();
    anExample.setOrgId(orgId);
    return findByExample(anExample, _conn);
  }
}
