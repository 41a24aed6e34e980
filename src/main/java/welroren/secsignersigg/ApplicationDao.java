/*
 * Data access for PortalApiApp records, built on PortalBL: createBo supplies the empty object the
 * base class fills, and findByApplicationId looks up one record by its application ID through the
 * inherited query-by-example.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.portal.bo.PortalApiApp;

public class ApplicationDao extends PortalBL<PortalApiApp> {

	public ApplicationDao(final RequestContext reqCtx, final DaoConfig connection) {
		super(reqCtx, connection);
	}

	@Override
	protected PortalApiApp createBo() {
		return new PortalApiApp();
	}

	public PortalApiApp findByApplicationId(final String applicationId, final Connection con) throws SQLException, SecSignerException {
		final PortalApiApp appSample = new PortalApiApp();
		appSample.setApplicationId(applicationId);
		// The sample carries only the application ID set just above, and it is handed to
		// findByExample on the caller's connection.
		final List<PortalApiApp> result = findByExample(appSample, con);
		if (result.isEmpty()) {
			return null;
		} else if (result.size() != 1) {
			throw new SecSignerException("Found " + result.size() + " entries for an application with the application ID '" + applicationId + "'.");
		} else {
			return result.get(0);
		}
	}
}
