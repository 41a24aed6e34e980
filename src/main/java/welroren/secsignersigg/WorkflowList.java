/*
 * An ArrayList of Workflow objects filled by copying a given collection, either directly or
 * through the static of factory.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.Workflow;

public class WorkflowList extends ArrayList<Workflow>
{
    private static final long serialVersionUID = -1041576156592107270L;

    @NotNull
    public static WorkflowList of(final List<Workflow> elements)
    {
        return new WorkflowList(elements);
    }

    public WorkflowList(final Collection<Workflow> elements)
    {
        super();
        // Keeps the source's iteration order, and a null source throws NullPointerException.
        addAll(elements);
    }
}
