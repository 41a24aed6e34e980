/*
 * Gives REST handlers a base with no behaviour: the allowed-methods set and the HTML output are
 * both null, and the GET, POST and DELETE handlers return without touching the context, the
 * connection or any result.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

/**
 * This is just a superclass for REST handlers with no functionality.
 *
 */
abstract class AbstractNoOpHandler extends AbstractPortalStep {

	@Override
	protected Set<Integer> allowedMethods() {
		return null;
	}

	@Override
	public StringBuilder createHtml() {
		return null;
	}

	@Override
	protected void doGet(RequestContext context, Connection connection) throws SQLException, SecSignerException, RestException {}

	@Override
	protected void doPost(RequestContext context, Connection connection) throws SQLException, SecSignerException, RestException {}

	@Override
	protected void doDelete(RequestContext context, Connection connection) throws SQLException, SecSignerException, RestException {}

}
