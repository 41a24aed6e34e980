/*
 * Data access for NoteFlags records via PortalBL. createBo supplies empty objects, and save always
 * forwards to the three-argument overload with false as its last argument.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.portal.bo.NoteFlags;

public class NoteFlagsDao extends PortalBL<NoteFlags> {

	public NoteFlagsDao(final RequestContext reqCtx, final DaoConfig connection) {
		super(reqCtx, connection);
	}

	@Override
	protected NoteFlags createBo() {
		return new NoteFlags();
	}

	@Override
	public void save(final BusinessObject bo, final Connection con) throws SecSignerException, LengthLimitException, SQLException {
		save(bo, con, false);
	}
}
