/*
 * Data access for LastPortalLogin records on top of PortalBL, whose only addition is createBo
 * supplying an empty LastPortalLogin.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.LastPortalLogin;

public class LastPortalLoginDao extends PortalBL<LastPortalLogin> {

	public LastPortalLoginDao(final RequestContext reqCtx, final DaoConfig connection) {
		super(reqCtx, connection);
	}

	@Override
	protected LastPortalLogin createBo() {
		return new LastPortalLogin();
	}
}
