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

    /**
     * May be null; putResult then drops every value.
     */
    private final Map<String, Object> result;

    /**
     * Private, so create and createList are the only ways to build one.
     */
    private ProcessedPortfolio(WorkflPortfolio portfolio, WorkflPfStep step, Map<String, Object> result) {
        this.portfolio = portfolio;
        this.step = step;
        this.result = result;
    }

    /**
     * @param portfolio the portfolio
     * @param step the processed step of the portfolio
     * @param result the result of the processing, which moving on adds its values to; may be null
     */
    public static ProcessedPortfolio create(WorkflPortfolio portfolio, WorkflPfStep step, Map<String, Object> result) {
        return new ProcessedPortfolio(portfolio, step, result);
    }

    /**
     * @return a list holding the one processed portfolio, see {@link #create}
     */
    public static List<ProcessedPortfolio> createList(WorkflPortfolio portfolio, WorkflPfStep step, Map<String, Object> result) {
        // An ArrayList rather than a fixed list, so callers can add more processed portfolios to
        // it.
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

    /**
     * Adds a value to the result of the processing, if there is one.
     */
    public void putResult(String key, Object value) {
        // A portfolio made without a result map ignores putResult quietly, without failing.
        if (result != null) {
            // The map is the one handed to create, so the caller sees the value in its own map.
            result.put(key, value);
        }
    }
}
