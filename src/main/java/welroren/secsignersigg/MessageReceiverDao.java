/*
 * Data access for MessageReceiver records via PortalBL. createBo supplies empty objects, and save
 * routes every two-argument save through the three-argument overload with false as its last
 * argument.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.portal.bo.MessageReceiver;

public class MessageReceiverDao extends PortalBL<MessageReceiver> {

	public MessageReceiverDao(final RequestContext reqCtx, final DaoConfig connection) {
		super(reqCtx, connection);
	}

	@Override
	protected MessageReceiver createBo() {
		return new MessageReceiver();
	}

	@Override
	public void save(final BusinessObject bo, final Connection con) throws SecSignerException, LengthLimitException, SQLException {
		save(bo, con, false);
	}
}
