package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The documents of a portfolio step that are sealed together.
 */
public class PortfolioDocuments {

    private final WorkflPortfolio portfolio;
    private final WorkflPfStep step;
    private final List<WorkflDocument> documents;

    /**
     * The list is kept as given, not copied.
     */
    private PortfolioDocuments(WorkflPortfolio portfolio, WorkflPfStep step, List<WorkflDocument> documents) {
        this.portfolio = portfolio;
        this.step = step;
        this.documents = documents;
    }

    /**
     * @param step the step of the documents, or null for the whole portfolio
     */
    public static PortfolioDocuments create(WorkflPortfolio portfolio, WorkflPfStep step, List<WorkflDocument> documents) {
        return new PortfolioDocuments(portfolio, step, documents);
    }

    /**
     * Returns the single group of one document.
     */
    public static List<PortfolioDocuments> create(WorkflPortfolio portfolio, WorkflPfStep step, WorkflDocument document) {
        // The returned list and its document list cannot be changed.
        return Collections.singletonList(create(portfolio, step, Collections.singletonList(document)));
    }

    public WorkflPortfolio getPortfolio() {
        return portfolio;
    }

    public WorkflPfStep getStep() {
        return step;
    }

    public List<WorkflDocument> getDocuments() {
        return documents;
    }

    /**
     * Returns the ID of the step, which keys the revision documents of the group; null for the whole portfolio.
     */
    public Long getRevisionKey() {
        // The step ID keeps the revision documents of different steps apart.
        return BaseDao.idOf(step);
    }

    /**
     * Returns the ID of the portfolio, for the signature annotations of the documents.
     */
    public Long getAnnotationData() {
        return BaseDao.idOf(portfolio);
    }
}
