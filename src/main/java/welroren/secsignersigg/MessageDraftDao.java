/*
 * Data access for MessageDraft records via PortalBL; createBo gives the base class a fresh
 * MessageDraft to fill.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.MessageDraft;

public class MessageDraftDao extends PortalBL<MessageDraft> {

	public MessageDraftDao(final RequestContext reqCtx, final DaoConfig connection) {
		super(reqCtx, connection);
	}

	@Override
	protected MessageDraft createBo() {
		return new MessageDraft();
	}
}
