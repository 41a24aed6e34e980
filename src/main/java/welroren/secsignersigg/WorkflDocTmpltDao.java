/*
 * Reads, inserts, updates and deletes workflow template documents through the BaseDao methods,
 * each on a connection the caller passes in. Lookups build an example object. For lookups without
 * the document or without defaults, that example is first adjusted with remove against a template
 * filled by createDefaultTemplate. Deleting a template first removes its WorkflDocAccess and
 * WflDocSigAnnot rows, and deleteByWorkflowId runs that delete for every template found for a
 * workflow. Document bytes are either kept on the row or written to the file the row names.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflDocSigAnnot;
import welroren.workflow.bo.WorkflDocAccess;
import welroren.workflow.bo.WorkflDocTmplt;

public class WorkflDocTmpltDao extends BaseDao<WorkflDocTmplt>
{
    public WorkflDocTmpltDao(final RequestContext requestContext, final DaoConfig thread)
    {
        super(requestContext, thread);
    }

    @Override
    protected WorkflDocTmplt createBo()
    {
        return new WorkflDocTmplt();
    }

    public void deleteByWorkflowId(final Long workflowId, final Connection connection) throws SecSignerException, SQLException
    {
        if (workflowId == null)
        {
            throw new SecSignerException("Cannot delete entries from WorkflDocTmplt. Workflow ID is null.");
        }

        // Each template goes through deleteTemplate, so its access and annotation rows go too. An
        // exception stops the loop, and templates after the failing one are not reached.
        List<WorkflDocTmplt> templates = findTemplates(workflowId, false, connection);

        for (WorkflDocTmplt template : templates)
        {
            this.deleteTemplate(template.getId(), connection);
        }
    }

    public WorkflDocTmplt getTemplate(final Long id, final boolean includeDocument, final Connection conn)
        throws SecSignerException, SQLException
    {
        WorkflDocTmplt template;

        if(includeDocument){
            if(conn instanceof PooledConnection){
                ((PooledConnection)conn).destroy();
            }

            template = getById(id, conn);

            try
            {
                // The bytes come from WorkflDocumentDao.readDocumentData. A failure is logged and
                // rethrown with the same status and cause, and with the template ID added to the
                // message.
                template.setDocument(WorkflDocumentDao.readDocumentData(template));
            }
            catch (SecSignerException ex)
            {
                Logger.logException(ex);
                throw new SecSignerException(
                    ex.getStatus(),
                    "Could not read the template document with ID " + template.getId() + ": " + ex.getMessage(),
                    ex.getCause());
            }
        } else {
            WorkflDocTmplt defaultTemplate = createDefaultTemplate();
            WorkflDocTmplt filter = new WorkflDocTmplt();
            filter.setId(id);

            filter.remove(defaultTemplate);

            // Returns null when nothing matches and throws status 115 when more than one row
            // matches, so a result here is the single matching row.
            List<WorkflDocTmplt> adt = findByExample(filter, conn);
            if(adt.isEmpty()){
                return null;
            }
            if(adt.size()>1){
                throw new SecSignerException(115, "Found " + adt.size() + " instances of WorkflDocTmplt in database for ID '" + id + "'. Must be exactly 1.");
            }

            template = adt.get(0);
        }

        return template;
    }

    @NotNull
    private static WorkflDocTmplt createDefaultTemplate()
    {
        // Builds a new template with every listed field filled: IDs and counts 1, strings empty,
        // flags true and start date now. getTemplate and findTemplates pass it to remove on their
        // example.
        WorkflDocTmplt defaultTemplate = new WorkflDocTmplt();
        defaultTemplate.setId(1L);
        defaultTemplate.setWorkflowId(1L);
        defaultTemplate.setOrgId(1L);
        defaultTemplate.setWorkflowDocIndex(1);
        defaultTemplate.setWorkflowDocType("");
        defaultTemplate.setDescription("");
        defaultTemplate.setName("");
        defaultTemplate.setDocumentName("");
        defaultTemplate.setFormId(1L);
        defaultTemplate.setNote("");
        defaultTemplate.setNumberOfPages(1);
        defaultTemplate.setNumberOfSignatures(1);
        defaultTemplate.setFormFields("");
        defaultTemplate.setUseInWorkflow(true);
        defaultTemplate.setSignInWorkflow(true);
        defaultTemplate.setDateCreated(1L);
        defaultTemplate.setSortIndex(1L);
        defaultTemplate.setStartDate(new Date());
        return defaultTemplate;
    }

    @NotNull
    public List<WorkflDocTmplt> findTemplates(Long workflowId, boolean includeDefault, Connection connection) throws SQLException
    {
        WorkflDocTmplt example = new WorkflDocTmplt();
        example.setWorkflowId(workflowId);
        example.setCode("workflowDocIndex ASC");

        // With includeDefault true, the example is queried as built, holding only the workflow ID
        // and the code value.
        if(!includeDefault){
            WorkflDocTmplt defaultTemplate = createDefaultTemplate();
            example.remove(defaultTemplate);
        }

        return findByExample(example, connection);
    }


    public void deleteTemplate(Long workflowDocTmpltId, final Connection connection) throws SecSignerException, SQLException
    {
        // Both helper DAOs share this DAO's context and session and run on the caller's
        // connection.
        WorkflDocAccessDao workflDocAccessDao = new WorkflDocAccessDao(context, session);
        WflDocSigAnnotDao wflDocSigAnnotDao = new WflDocSigAnnotDao(context, session);

        // Delete entries from WorkflDocAccess table:
        WorkflDocAccess workflDocAccess = new WorkflDocAccess();
        workflDocAccess.setWorkflDocTmplId(workflowDocTmpltId);

        // The count of removed rows is only logged at trace level; removing zero rows is not an
        // error.
        long numberAffected = workflDocAccessDao.delete(workflDocAccess, connection);
        Logger.logTrace(
            "Deleted " + numberAffected + " entries from WorkflDocAccess table " +
            "in order to delete the workflow template document with ID '" + workflowDocTmpltId + "'.");

        // Delete entries from WflDocSigAnnot table:
        WflDocSigAnnot wflDocSigAnnot = new WflDocSigAnnot();
        wflDocSigAnnot.setWorkflDocTmpltId(workflowDocTmpltId);

        numberAffected = wflDocSigAnnotDao.delete(wflDocSigAnnot, connection);
        Logger.logTrace(
            "Deleted " + numberAffected + " entries from WflDocSigAnnot table " +
            "in order to delete the workflow template document with ID '" + workflowDocTmpltId + "'.");

        // Delete template:
        WorkflDocTmplt example = new WorkflDocTmplt();
        example.setId(workflowDocTmpltId);

        try
        {
            // The template row is deleted last, after its access and annotation rows. A
            // BoException is rethrown as a SecSignerException naming the ID.
            deleteByBo(example, connection);
        }
        catch (BoException e)
        {
            throw new SecSignerException("Cannot delete workflow template document " +
                "with ID '" + workflowDocTmpltId + "': " + e.getMessage(), e);
        }
    }

    public void insertTemplate(@NotNull WorkflDocTmplt workflDocTmpltInstance, final Connection connection) throws SecSignerException
    {
        Objects.requireNonNull(workflDocTmpltInstance, "Given workflow template document must not be null.");

        // A template without a document type gets version 9 before saving; one with a type keeps
        // its own version.
        if (workflDocTmpltInstance.getWorkflowDocType() == null)
        {
            workflDocTmpltInstance.setVersion(9);
        }

        try
        {
            save(workflDocTmpltInstance, connection);

        }
        catch (BoException | SQLException | SecSignerException e)
        {
            // BoException, SQLException and SecSignerException all leave as one SecSignerException
            // with a fixed message and the original as its cause.
            throw new SecSignerException("Cannot insert workflow template document.", e);
        }
    }

    public void updateDocumentData(
        final Long id,
        final byte[] documentData,
        final Connection conn
    ) throws SecSignerException, IOException, SQLException {
        if (id == null)
        {
            throw new SecSignerException("Cannot update document data in workflow document. Workflow document ID is null.");
        }

        if (documentData == null)
        {
            throw new SecSignerException("Cannot update document data in workflow document. Document data is null.");
        }

        // The current row supplies the stored file name that decides where the new bytes go.
        WorkflDocTmplt template = getById(id, conn);

        WorkflDocTmplt id2 = new WorkflDocTmplt();
        id2.setId(id);

        // Update the document data and properties
        WorkflDocTmplt newTemplate = new WorkflDocTmplt();

        newTemplate.setFormId((long)documentData.length);

        String storedFileName = template.getStoredFileName();
        // Without a stored file name, the bytes travel in the update object. With one, they are
        // written to that file by FileUtils.writeFile before the row update runs, so a failed row
        // update leaves the file already overwritten.
        if(null == storedFileName) {
            newTemplate.setDocument(documentData);
            newTemplate.setSelectedAttributes(new String[]{"docStoredFileName"});
        } else {
            FileUtils.writeFile(storedFileName, documentData);
            newTemplate.setSelectedAttributes(new String[]{"document"});
        }

        long updateCount;

        try
        {
            updateCount = update(newTemplate, id2, conn);
        }
        catch (BoException e)
        {
            throw new SecSignerException(
                "Cannot update the document in template document: " + e.getMessage(), e);
        }

        // Any count other than exactly one row raises an exception naming the template's document
        // ID.
        if (1 != updateCount)
        {
            throw new SecSignerException("Could not update the document in template document " + template.getDocumentId() +
                ". Updated " + updateCount + " rows instead of 1.");
        }
    }
}
