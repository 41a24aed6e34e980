package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * A portfolio together with the step that has just been processed in it, as handed to
 * PortfolioActionHandler.moveToNextStep.
 */
public class ProcessedPortfolio {

    private final WorkflPortfolio portfolio;

    private final WorkflPfStep step;

    private ProcessedPortfolio(WorkflPortfolio portfolio, WorkflPfStep step) {
        this.portfolio = portfolio;
        this.step = step;
    }

    /**
     * @param portfolio the portfolio
     * @param step the processed step of the portfolio
     * @param result the result of the processing, which moving on does not need
     */
    public static ProcessedPortfolio create(WorkflPortfolio portfolio, WorkflPfStep step, Map<String, Object> result) {
        return new ProcessedPortfolio(portfolio, step);
    }

    /**
     * @return a list holding the one processed portfolio, see {@link #create}
     */
    public static List<ProcessedPortfolio> createList(WorkflPortfolio portfolio, WorkflPfStep step, Map<String, Object> result) {
        List<ProcessedPortfolio> list = new ArrayList<>();
        list.add(create(portfolio, step, result));
        return list;
    }

    public WorkflPortfolio getPortfolio() {
        return portfolio;
    }

    public WorkflPfStep getStep() {
        return step;
    }
}
