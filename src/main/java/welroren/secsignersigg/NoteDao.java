/*
 * Data access for Note records via PortalBL, with createBo supplying empty Note objects.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.Note;

public class NoteDao extends PortalBL<Note> {

	public NoteDao(final RequestContext reqCtx, final DaoConfig connection) {
		super(reqCtx, connection);
	}

	@Override
	protected Note createBo() {
		return new Note();
	}
}
