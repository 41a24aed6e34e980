/*
 * Data access for CardReaderType rows; it adds to BaseDao only the factory for empty
 * CardReaderType objects.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.CardReaderType;

public class CardReaderTypeDao
extends BaseDao <CardReaderType> {

	
	public CardReaderTypeDao(RequestContext co, DaoConfig st) {
		super(co, st);
	}

	
	@Override
	protected CardReaderType createBo() {
		return new CardReaderType();
	}
	
}
