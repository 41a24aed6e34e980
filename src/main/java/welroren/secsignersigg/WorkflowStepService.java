/*
 * Declares the step lookups and conversions used by workflow code. These cover finding a
 * portfolio's current step and signer, listing signers and related steps, reading document access
 * and signature annotations, filtering documents, and building map views of steps and signers. The
 * history recorder uses getCurrentSigner, getDocumentAccess, getSignatureTypes and getActionId.
 * Every method declares SQLException, and most add SecResultException, SecSignerException or
 * ServiceException.
 */
package welroren.secsignersigg;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

public interface WorkflowStepService {
    public WorkflPfStep getCurrentStep(
            @NotNull final Long workflowId, @NotNull final Long userSignerId)
            throws SQLException, SecResultException;

    public WorkflPfStep getStepForSigner(
            final Long userSignerId)
            throws SQLException, SecResultException;

    public WorkflPfStep getStepForSignerWithInfo(
            final Long userSignerId, final boolean includeSignerInfo)
            throws SQLException, SecResultException;

    /**
     * The boolean flags choose which optional parts go into the step map.
     */
    public Map<String, Object> toStepMap(
            final WorkflPfStep workflPfStep,
            final WorkflPortfolio workflowInfo,
            final boolean includeApprovedInfo,
            final boolean dateAndTimeAction,
            final boolean uploadHistory,
            final boolean withAddressLookup,
            final boolean attachments) throws SecResultException, SQLException, SecSignerException;

    WorkflPfStep getPortfolioStep(
            WorkflPortfolio address,
            Long step,
            final boolean updateModifiedBy
    ) throws SQLException, SecResultException, SecSignerException;

    public WflPfStepSigner getStepSigner(
            final WorkflPortfolio portfolio,
            final WorkflPfStep step,
            final Long signerId)
            throws SQLException, ServiceException;

    public boolean canSign(
            final WorkflPortfolio portfolio,
            final Long workflowSessionId,
            final WorkflPfStep step)
            throws SQLException, SecSignerException, SecResultException;

    public Map<String, Object> toBasicStepMap(
            final WorkflPfStep workflPfStep,
            final WorkflPortfolio workflowInfo)
            throws SecResultException, SQLException, SecSignerException;

    /**
     * Takes the step object itself, despite the parameter name.
     */
    public boolean isWorkflowStep(
            final WorkflPfStep wflPfStepId)
            throws SecSignerException, SQLException;

    /**
     * The recorder calls this with includeSignerInfo true and checks for null before reading role,
     * type, email, name, order, language and company.
     */
    public WflPfStepSigner getCurrentSigner(
            final WorkflPortfolio portfolio,
            final WorkflPfStep step,
            final boolean includeSignerInfo)
            throws SecResultException, SecSignerException, SQLException;

    public WflPfStepSigner getFirstSigner(
            final WorkflPfStep workflPfStep) throws SQLException, SecSignerException;

    public List<Map<String, Object>> toSignerMaps(
            final WorkflPfStep workflPfStep,
            final WorkflPortfolio workflowInfo)
            throws SecResultException, SQLException, SecSignerException;

    public List<WflPfStepSigner> getStepSigners(
            final WorkflPfStep step, final Long stepId)
            throws ServiceException, SQLException;

    public Map<Long, List<WflPfDocSigAnnot>> getSignatureAnnotations(
            final WorkflPortfolio portfolio,
            final WorkflPfStep step)
            throws SQLException;

    /**
     * The recorder passes a document id as the first argument together with its step. It catches
     * any exception and then keeps access and signing allowed.
     */
    public WorkflPfDocAccess getDocumentAccess(
            final Long userId,
            final WorkflPfStep workflowStepId
    ) throws SecResultException, SQLException;

    public List<WflPfStepSigner> getStepSignersByIds(
            final Long stepId,
            final Long workflowInfo)
            throws SecSignerException, SQLException;

    /**
     * Returns the documents kept from the given list, as judged against the portfolio and the two
     * steps passed.
     */
    public List<? extends DocumentTemplate> filterDocuments(
            WorkflPortfolio uaId,
            List<? extends DocumentTemplate> document,
            WorkflPfStep currentWorkflPfStepId,
            WorkflPfStep otherStep
    ) throws SQLException, SecSignerException;

    public List<Long> getRelatedStepIds(
            @NotNull final Long dsId)
            throws SQLException, SecResultException;

    /**
     * Declared non-null, so the recorder streams the result directly to test whether any signature
     * type is not delegatable.
     */
    @NotNull
    public List<Long> getSignatureTypes(@NotNull final Long workflowPfStep) throws SQLException;

    /**
     * The recorder stores the result as the reference id of a step snapshot.
     */
    @NotNull
    public Long getActionId(@NotNull final Long dsId) throws SQLException;

    /**
     * @return the IDs of the documents selected for the signer of the step, as getRelatedStepIds
     */
    default List<Long> listStepIds(
            @NotNull final Long workflPfStepId)
            throws SQLException, SecResultException {
        // Delegates unchanged, so an override of getRelatedStepIds changes this result too unless
        // this method is also overridden.
        return getRelatedStepIds(workflPfStepId);
    }
}
