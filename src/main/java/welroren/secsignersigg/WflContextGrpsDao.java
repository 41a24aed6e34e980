/*
 * Data access for rows linking a workflow context to a generic user group, built on the shared
 * entity base, with createBo supplying empty instances. Each id-taking method first rejects null
 * ids with a SecSignerException. It then builds an example object holding only the given ids and
 * passes it to a base-class call on the caller's connection. createMapping is the only method that
 * checks related data: it loads the context and the group through their own services and requires
 * both to report the same org before saving the link.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WflContextGrps;
import welroren.workflow.bo.WorkflowContext;

public class WflContextGrpsDao extends AbstractEntityBl<WflContextGrps> {

    public WflContextGrpsDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected WflContextGrps createBo() {
        return new WflContextGrps();
    }

    public long deleteByContextId(Long workflowContextId, Connection conn) throws SecSignerException, SQLException {
        // The id is checked before any example is built, so a null never reaches the base-class
        // call.
        if (workflowContextId == null) {
            throw new SecSignerException("Cannot delete mapping between generic usergroup and workflow context. Workflow context id is null.");
        }

        WflContextGrps wflContextGrps = new WflContextGrps();
        wflContextGrps.setWorkflowContextId(workflowContextId);
        return insertBo(wflContextGrps, conn);
    }

    public void deleteByGroupId(Long genericUserGroupId, Connection conn) throws SecSignerException, SQLException {
        if (genericUserGroupId == null) {
            throw new SecSignerException("Cannot delete mapping between generic usergroup and workflow context. Generic usergroup id is null.");
        }

        WflContextGrps wflContextGrps = new WflContextGrps();
        wflContextGrps.setGenericUserGroupId(genericUserGroupId);
        long nDeleted = insertBo(wflContextGrps, conn);
        // Nothing is returned to the caller; the count from the call above appears only in this
        // trace line.
        Logger.logTrace("Deleted " + nDeleted + " workflow context mappings for generic usergroup with ID '" + genericUserGroupId + "'.");
    }

    public void createMapping(Long workflowContextId, Long genericUserGroupId, Connection conn) throws SecSignerException, SQLException {
        if (workflowContextId == null) {
            throw new SecSignerException("Cannot create mapping between between workflow context and generic usergroup. Procuration abbreviation id is null.");
        }

        if (genericUserGroupId == null) {
            throw new SecSignerException("Cannot create mapping between between workflow context and generic usergroup. Generic usergroup id is null.");
        }

        // The context and group services are created per call with this DAO's context and session,
        // and they read through the same connection that was passed in.
        WorkflowContextService workflowContextService = new WorkflowContextService(context, session);
        WorkflowContext workflowContext = workflowContextService.getById(workflowContextId, conn);
        if (workflowContext == null) {
            throw new SecSignerException("Cannot create mapping between between workflow context and generic usergroup. Procuration abbreviation with id '" +
                workflowContextId + "' not found.");
        }

        GenericUserGroupRepository genericUserGroupRepository = new GenericUserGroupRepository(context, session);
        GenericUserGroup genericUserGroup = genericUserGroupRepository.getById(genericUserGroupId, conn);
        if (genericUserGroup == null) {
            throw new SecSignerException("Cannot create mapping between between workflow context and generic usergroup. Generic usergroup with id '" +
                genericUserGroupId + "' not found.");
        }

        // both sides must belong to the same org
        if (workflowContext.getOrgId() == null || !workflowContext.getOrgId().equals(genericUserGroup.getOrgId())) {
            // A context with a null org is always rejected, even when the group's org is null too,
            // because the null test on the context runs before equals; for example orgs 3 and 3
            // pass, while 3 and 4 or null and null fail.
            throw new SecSignerException("Cannot create mapping between between workflow context and generic usergroup. " +
                "The org of local usergroup is different than the org of the external usergroup.");
        }

        WflContextGrps grpsNewBo = new WflContextGrps();
        grpsNewBo.setWorkflowContextId(workflowContextId);
        grpsNewBo.setGenericUserGroupId(genericUserGroupId);
        try {
            // A BoException from save is wrapped with its message and cause; an SQLException
            // passes through unwrapped.
            save(grpsNewBo, conn);
        } catch (BoException e) {
            throw new SecSignerException("Cannot insert mapping between workflow context and generic usergroup: " + e.getMessage(), e);
        }
    }
    
    @NotNull
    public List<WflContextGrps> findByContextId(Long workflowContextId, Connection conn) throws SecSignerException, SQLException {
        if (workflowContextId == null) {
            throw new SecSignerException("Cannot get mappings between workflow context and generic usergroup. Procuration abbreviation id is null.");
        }
        WflContextGrps workflowContextGrps = new WflContextGrps();
        workflowContextGrps.setWorkflowContextId(workflowContextId);
        // The example carries only the context id, so every link for that context is returned,
        // whatever its group id.
        return findByExample(workflowContextGrps, conn);
    }
}
