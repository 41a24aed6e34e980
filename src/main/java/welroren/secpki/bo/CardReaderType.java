/*
 * Describes a card reader type by its description, keeping its type id in the inherited id;
 * compareTo orders types by description with nulls first, and toString returns the description.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * Card reader type business object<br>
 */
public class CardReaderType extends BusinessObject implements Comparable<CardReaderType> {

	private static final long serialVersionUID = 100008L;

	private static final String[] attributeNames = {
		"Description",
		"CardReaderTypeId",
	};

	@Override
	public boolean isSingleKey() {
		return false;
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

        /**
         * {@summary Compare card reader types based on description.} 
         * @param cmp another Card reader type object
         **/
	@Override
	public int compareTo(CardReaderType cmp) {
		// A null argument ranks below this object; between two descriptions a null one sorts
		// first, e.g. null against "A" gives -1, and two nulls give 0.
		if (cmp == null)
			return 1;
		if (cmp.description == null)
			return description == null ? 0 : 1;
		if (description == null)
			return -1;

		return description.compareTo(cmp.description);
	}

	@Override
	public String toString() {
		return getDescription();
	}


	/**
	 * The type id has no field of its own; it is read and written through the inherited getId and
	 * setId.
	 */
	public Long getCardReaderTypeId() {
		return getId();
	}

	public void setCardReaderTypeId(Long cardReaderTypeId) {
		setId(cardReaderTypeId);
	}
}
