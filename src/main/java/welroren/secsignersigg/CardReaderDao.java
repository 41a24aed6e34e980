/*
 * Data access for CardReader rows; it adds to BaseDao only the factory for empty CardReader
 * objects.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.CardReader;

public class CardReaderDao
extends BaseDao <CardReader> {

	
	public CardReaderDao(RequestContext co, DaoConfig st) {
		super(co, st);
	}

	
	@Override
	protected CardReader createBo() {
		return new CardReader();
	}
	
}
