package welroren.secsignersigg;

import java.sql.SQLException;
import java.util.Date;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Prepares a copy of a portfolio and returns the protocol builder that works on that copy.
 */
public interface PortfolioInitializer {

    /**
     * Creates the protocol builder for a copy of the given portfolio.
     * @param portfolio Portfolio to initialize.
     * @param modificationTime Time to set as modification date of the copy.
     * @return Protocol builder of the copied portfolio.
     * @throws SQLException If a database error occurs.
     */
    WorkflowProtocolBuilder initialize(final WorkflPortfolio portfolio, final Date modificationTime)
        throws SecSignerException, SQLException;
}
