package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.forms.bo.Field;
import welroren.forms.bo.FormComponent;
import welroren.workflow.bo.FormHistory;
import welroren.workflow.bo.WorkflowHistory;

public class FormHistoryService  extends BaseDao<FormHistory>
{
	public FormHistoryService(RequestContext context, DaoConfig session)
	{
		super(context, session);
	}

	@Override
	protected FormHistory createBo() 
	{
		return new FormHistory();
	}

	/**
	 * Never returns null; an empty or null id list throws instead.
	 */
	@NotNull
    public List<FormHistory> getFormHistories(List<Long> historyIds, Connection conn) throws SecSignerException, SQLException {
        if(CollectionUtils.isEmpty(historyIds)) {
            throw new SecSignerException("Cannot get form history entries for history id. History id list is null or empty.");
        }
    
        final FormHistory example = new FormHistory();
        // A single id is matched by plain equality; two or more use a condition over the whole
        // value list.
        if(historyIds.size() == 1) {
            example.setWorkflowHistoryId(historyIds.get(0));
        } else {
            try {
                example.addCondition("workflowHistoryId", 12, historyIds); // 12: condition type for a value list
            } catch (BoException e) {
                throw new SecSignerException("Cannot set QBE pattern for workflowHistoryId in FormHistory: " + e.getMessage(), e);
            }
        }
    
        return findByExample(example, conn);
    }
    
    /**
     * Add a form history entry by the given form id.
     * Following entries are inserted:
     * - One entry for the whole form with the action FormCreated
     * - Entries for every field of the form with the action FormFieldAdded
     *
     * @param formId The id of the newly created form
     * @param history The corresponding workflow history
     */
    public void addFormHistory(Long formId, WorkflowHistory history, Connection conn) throws SecResultException {
        try {
            // Add history entry for the creation of the form
            FormHistory entity = new FormHistory();
            entity.setWorkflowHistoryId(history.getId());
            entity.setFormId(formId);
            entity.setFormStatus(FormStatusService.FormHistoryAction.FORM_CREATED);
            save(entity, conn);
    
            // Add history entries for the fields of the form
            final FieldDao fieldDao = new FieldDao(context, session);
    
            // Create the example for the query
            final FormComponent comparisonComponent = new FormComponent();
            comparisonComponent.setFieldId(1L);
    
            final FormComponent componentExample = new FormComponent();
            componentExample.setFormId(formId); // Only fields of this form
            componentExample.addSort("fieldid", 2); // Sorted by their business id
            // Removing a component with field id 1 from the example leaves that field out of the
            // join.
            componentExample.remove(comparisonComponent);
            componentExample.setTableNameForNestedSelect("FormComponent"); // Set the alias
    
            final Field fieldExample = new Field();
            fieldExample.addCondition("fieldid", 12, componentExample); // Join component -> field
    
            final List<Field> fields = fieldDao.findByExample(fieldExample, conn);
    
            for(Field field : fields) {
                entity = new FormHistory();
                entity.setWorkflowHistoryId(history.getId());
                entity.setFormId(formId);
                entity.setFormFieldName(field.getName());
                entity.setFormStatus(FormStatusService.FormHistoryAction.FORM_FIELD_ADDED);
                save(entity, conn);
            }
        } catch(BoException | SecSignerException | SQLException e) {
            Logger.logException(e);
            throw new SecResultException("Error while inserting form history entry. Reason: " + e.getLocalizedMessage(), e);
        }
    }

}
