/*
 * Prepares the signature editor for a direct signature started from a workflow preset. After the
 * parent GET handling it checks the access mode and loads the preset of the caller's organization.
 * The preset must have direct signature on and one allowed action type that the workflow config
 * permits. The shared result map then gets the action-type flags, the explicit right for the
 * action, the seal approval level, the current signer's fields and the directory or service name.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Page handler for a direct signature based on a workflow preset.
 */
public class DirectSignaturePresetPage extends SignatureEditorPage
{
    @Override
    protected void doGet(RequestContext requestContext, Connection connection)
            throws SQLException, SecSignerException, SecResultException
    {
        super.doGet(requestContext, connection);

        // Only access mode 1 may open this page; any other mode stops before the preset is read.
        if (1 != getAccessMode())
        {
            throw invalidAccessModeException();
        }

        Long presetId = getPathSegmentLong(0);
        WorkflowPresetService presetService = new WorkflowPresetService(requestContext, getServiceContext());
        WorkflowPreset preset = presetService.findPresetById(presetId, getOrganizationId(), connection);
        if (SoapUtils.isNotTrue(preset.getDirectSignature()))
        {
            throw new SecResultException("The workflow preset does not have direct signature enabled.");
        }
        // Checked before the id is unboxed to an int below, which would otherwise throw on null.
        if (preset.getAllowedActTypeId() == null)
        {
            throw new SecResultException("The workflow preset does not have a specific action.");
        }

        WorkflowConf workflowConf = loadWorkflowConf(result, requestContext, connection);
        int actTypeId = preset.getAllowedActTypeId();
        // Rejected with code 493 when the workflow config does not enable the preset's action
        // type.
        if (! workflowConf.isFlagEnabledInOther(actTypeId))
        {
            throw new SecResultException("Cannot sign documents. The action '" +
                WorkflActionTypeDao.getActionTypeName(actTypeId) +
                "' is not allowed by workflow config.", 493);
        }

        this.hasSecondaryAction = WorkflActionTypeDao.isRemoteSignatureType(actTypeId);
        this.hasSimpleSignAction = 1 == actTypeId;
        this.hasValidatorAction = 21 == actTypeId;
        result.put("singlesignpage", this.validatorOnly);

        result.put("wrklfactiontype", actTypeId);

        String signatureClassName = WorkflActionTypeDao.getSignatureClassNameLocal(actTypeId);
        // Without a signature class name there is no right to test, so the action counts as
        // explicitly allowed.
        if (signatureClassName != null)
        {
            boolean hasRightForAction = session.hasDataProcess(signatureClassName, requestContext, connection);
            result.put("explicitrightsforaction", hasRightForAction);
        }
        else
        {
            result.put("explicitrightsforaction", Boolean.TRUE);
        }

        // Level stays 1 unless the action is a seal type whose config says approval is not one.
        // Then Two, Three and Five are tried in that order, so Two and Five both enabled gives 2,
        // and none of them enabled keeps 1.
        Long level = 1L;
        if (WorkflActionTypeDao.isSealType(actTypeId))
        {
            if (workflowConf.isSigApprovalForSealNotOne())
            {
                if (workflowConf.isSigApprovalForSealTwo())
                {
                    level = 2L;
                }
                else if (workflowConf.isSigApprovalForSealThree())
                {
                    level = 3L;
                }
                else if (workflowConf.isSigApprovalForSealFive())
                {
                    level = 5L;
                }
            }
        }
        result.put("sigappovaltype", level);
        result.put("accesstype", null);

        putSignerFields(getCurrentSigner(requestContext, connection), result);

        String directoryName = getExtLdapDirName(getOrganizationId(), connection);
        // The session's LDAP service name replaces the organization directory name only for level
        // 5 and only when the session has an LDAP directory.
        if (level == 5 && session.hasLdapDir())
        {
            directoryName = session.getLdapDir().getServiceName();
        }
        result.put("extldapdirorservicename", directoryName);

        result.put("presetId", preset.getId());
    }
}
