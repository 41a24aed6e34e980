/*
 * Data access for PortalLogin records via PortalBL; createBo hands the base class a fresh
 * PortalLogin.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.PortalLogin;

public class PortalLoginDao extends PortalBL<PortalLogin> {

	public PortalLoginDao(final RequestContext reqCtx, final DaoConfig connection) {
		super(reqCtx, connection);
	}

	@Override
	protected PortalLogin createBo() {
		return new PortalLogin();
	}
}
