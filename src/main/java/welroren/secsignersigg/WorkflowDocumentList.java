package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflDocument;

/**
 * Generic but type safe ArrayList for WorkflDocument. copyOf returns a copy
 * of the List. Simply enhancing the ArrayList.
 */
public class WorkflowDocumentList extends ArrayList<WorkflDocument> {

    private static final long serialVersionUID = 4193605883085516720L;

    @NotNull
    public static WorkflowDocumentList copyOf(final List<WorkflDocument> docs){
        return new  WorkflowDocumentList(docs);
    }

    /**
     * Use copyOf() (except in derived classes!)
     */
    public WorkflowDocumentList(Collection<WorkflDocument> c) {
        addAll(c);
    }

}
