/*
 * Data access for PortalOptions records via PortalBL. createBo supplies empty objects, and save
 * always forwards to the three-argument overload with false as its last argument.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.portal.bo.PortalOptions;

public class PortalOptionsDao extends PortalBL<PortalOptions> {

	public PortalOptionsDao(final RequestContext reqCtx, final DaoConfig connection) {
		super(reqCtx, connection);
	}

	@Override
	protected PortalOptions createBo() {
		return new PortalOptions();
	}

	@Override
	public void save(final BusinessObject bo, final Connection con) throws SecSignerException, LengthLimitException, SQLException {
		save(bo, con, false);
	}
}
