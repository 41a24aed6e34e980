/*
 * A portal step in which every request handler is an empty method, so any GET, POST or DELETE
 * reaching it adds nothing to the result.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

/**
 * Portal step without allowed methods; all request handlers do nothing.
 */
public class UnusedPortalStep extends AbstractPortalStep {

    @Override
    protected Set<Integer> allowedMethods() {
        // Answers null for the allowed methods, just as createHtml answers null for the page, so
        // no methods or markup come from this step.
        return null;
    }

    @Override
    protected void doGet(RequestContext lc, Connection cn)
            throws SQLException, SecSignerException, SecResultException {
    }

    @Override
    protected void doPost(RequestContext lc, Connection cn)
            throws SQLException, SecSignerException, SecResultException {
    }

    @Override
    protected void doDelete(RequestContext lc, Connection cn)
            throws SQLException, SecSignerException, SecResultException {
    }

    @Override
    public StringBuilder createHtml() {
        return null;
    }

}
