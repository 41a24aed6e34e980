/*
 * Data access for SdeDocument records via PortalBL; createBo hands the base class a fresh
 * SdeDocument.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.SdeDocument;

public class SdeDocumentDao extends PortalBL<SdeDocument> {

	public SdeDocumentDao(final RequestContext reqCtx, final DaoConfig connection) {
		super(reqCtx, connection);
	}

	@Override
	protected SdeDocument createBo() {
		return new SdeDocument();
	}
}
