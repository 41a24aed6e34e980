package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

/**
 * <strong>PortfolioInfo</strong> resource is responsible for retrieving the
 * status of a portfolio by id. A GET request with the portfolio id as the
 * only URL parameter returns the status of that portfolio.
 */
public class PortfolioInfoService extends WorkflowPortfolioBase
{

/* ------------------------------------------------------------- *\
   Webservice Methods
\* ------------------------------------------------------------- */
    @Override
    protected Set<Integer> allowedMethods() {
        // This resource is read-only, so only GET is allowed and POST and DELETE are refused.
        return getOnlyMethods;
    }

    @Override
    protected void doGet(RequestContext context, final Connection connection)
        throws SQLException, SecResultException
    {
        // Exactly one URL parameter, the portfolio ID, is accepted; any other count is rejected.
        if (getPathParamCount() == 1) {
            result = getPortfolioStatus(getPathParamLong(0), context, connection);
        }
        else {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void doPost(RequestContext context, final Connection connection)
        throws SecResultException
    {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext context, final Connection connection)
        throws SecResultException
    {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder createHtml() {
        return null;
    }
}
