/*
 * Static checks that read a workflow document's type id and compare it with fixed values,
 * alongside a plain DAO for the document types themselves.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflDocType;
import welroren.workflow.bo.WorkflDocument;

public class WorkflDocTypeDao extends BaseDao<WorkflDocType> {
    public WorkflDocTypeDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected WorkflDocType createBo() {
        return new WorkflDocType();
    }

    public static boolean isType4To6(WorkflDocument document) {
        // A null document or a null type id makes each of these checks return false rather than
        // throw.
        if (document == null || document.getWorkflDocTypeId() == null) {
            return false;
        }

        // The comparison goes through Integer.equals, so a type id of 5 yields true here, while
        // isType2 and isType3 yield false for it.
        return Integer.valueOf(4).equals(document.getWorkflDocTypeId()) || Integer.valueOf(5).equals(document.getWorkflDocTypeId()) || Integer.valueOf(6).equals(document.getWorkflDocTypeId());
    }

    public static boolean isType2(WorkflDocument document) {
        if (document == null || document.getWorkflDocTypeId() == null) {
            return false;
        }

        return Integer.valueOf(2).equals(document.getWorkflDocTypeId());
    }

    public static boolean isType3(WorkflDocument document) {
        if (document == null || document.getWorkflDocTypeId() == null) {
            return false;
        }

        return Integer.valueOf(3).equals(document.getWorkflDocTypeId());
    }
}
