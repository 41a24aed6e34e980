package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * A portfolio whose step has changed its status, with the task that describes the change, as
 * handed to the closures and status notifications.
 */
public class FinishedPortfolio {

    private final WorkflPortfolio portfolio;

    private final WorkflPfStep step;

    private final WorkflowTask task;

    /**
     * Private; instances come only from create and the list factories below.
     */
    private FinishedPortfolio(WorkflPortfolio portfolio, WorkflPfStep step, WorkflowTask task) {
        this.portfolio = portfolio;
        this.step = step;
        this.task = task;
    }

    public static FinishedPortfolio create(WorkflPortfolio portfolio, WorkflPfStep step, WorkflowTask task) {
        return new FinishedPortfolio(portfolio, step, task);
    }

    /**
     * @return a list holding the one portfolio
     */
    public static List<FinishedPortfolio> createList(WorkflPortfolio portfolio, WorkflPfStep step, WorkflowTask task) {
        // An ArrayList rather than a fixed singleton list, so callers may add further portfolios
        // to it.
        List<FinishedPortfolio> list = new ArrayList<>();
        list.add(create(portfolio, step, task));
        return list;
    }

    /**
     * @return a list holding the one portfolio, without a task
     */
    public static List<FinishedPortfolio> createWithoutData(WorkflPortfolio portfolio, WorkflPfStep step) {
        // Passes a null task, so getTask returns null for these entries and readers must allow for
        // it.
        return createList(portfolio, step, null);
    }

    public WorkflPortfolio getPortfolio() {
        return portfolio;
    }

    public WorkflPfStep getStep() {
        return step;
    }

    public WorkflowTask getTask() {
        return task;
    }
}
