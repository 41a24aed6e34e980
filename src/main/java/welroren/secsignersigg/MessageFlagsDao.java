/*
 * Data access for MessageFlags records via PortalBL. createBo supplies empty objects, and save
 * routes every two-argument save through the three-argument overload with false as its last
 * argument.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.portal.bo.MessageFlags;

public class MessageFlagsDao extends PortalBL<MessageFlags> {

	public MessageFlagsDao(final RequestContext reqCtx, final DaoConfig connection) {
		super(reqCtx, connection);
	}

	@Override
	protected MessageFlags createBo() {
		return new MessageFlags();
	}

	@Override
	public void save(final BusinessObject bo, final Connection con) throws SecSignerException, LengthLimitException, SQLException {
		save(bo, con, false);
	}
}
