/*
 * Answers a GET ping, and needs no database connection when the path is "ping". A GET without a
 * path parameter also pings, any other path is rejected, and POST and DELETE are refused.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Set;

/**
 * Answers ping requests; a ping needs no database connection.
 */
public class PingRestHandler extends AbstractRestHandler {

    @Override
    public boolean requiresConnection(Connection connection) {
        // Only the path "ping", in any case, skips the connection; every other request, including
        // a bare GET, follows the parent's rule.
        if (this.isUsingRestDefaults() && getPathParam(0).equalsIgnoreCase("ping")) {
            return false;
        } else {
            return super.requiresConnection(connection);
        }
    }
    
    @Override
    protected void doGet(RequestContext context, Connection connection) throws SecResultException {
        if (this.isUsingRestDefaults()) {
            if (getPathParam(0).equalsIgnoreCase("ping")) {
                result = ping(context, connection);
            } else {
                throw unknownParameter();
            }
        } else {
            result = ping(context, connection);
        }
    }

    @Override
    protected void doPost(RequestContext context, Connection connection) throws SecResultException {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext context, Connection connection) throws SecResultException {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder createHtml() {
        // Returns an empty page rather than null.
        return new StringBuilder();
    }

    @Override
    protected Set<Integer> allowedMethods() {
        return getOnlyMethods;
    }
    
}
