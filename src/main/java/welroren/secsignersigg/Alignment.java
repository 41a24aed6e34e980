package welroren.secsignersigg;

/**
 * Lists ways in which a managed object can be aligned.
 */
public enum Alignment {
	/**
	 * Labels are compared ignoring case by fromString.
	 */
	TOP("top"), BOTTOM("bottom"), CENTER("center");
	
	private final String label;
	
	/**
	 * Convert an alignment label to a type.
	 * 
	 * @param label e.g. top
	 * @return e.g. Alignment.TOP
	 */
	public static Alignment fromString(String label) {
		// Null and unknown labels both give null; use fromStringOrDefault to get a fallback.
		if (null == label)
			return null;
		else if (label.equalsIgnoreCase(TOP.getLabel()))
			return TOP;
		else if (label.equalsIgnoreCase(BOTTOM.getLabel()))
			return BOTTOM;
		else if (label.equalsIgnoreCase(CENTER.getLabel()))
			return CENTER;
		return null;
	}

	/**
	 * Convert a string to an alignment of given type.
	 * 
	 * @param str string to parse
	 * @param defValue default type if conversion fails
	 * @return a matching alignment type or <code>defValue</code> if no match
	 */
	public static Alignment fromStringOrDefault(String str, Alignment defValue) {
		Alignment result = Alignment.fromString(str);
		if (null == result)
			return defValue;
		return result;
	}
	
	/**
	 * Convert a bit mask of style flags to an alignment type.
	 * 
	 * @param flags a bit mask containing flags
	 * @return an <code>Alignment</code> if found, or <code>null</code> if no bit is set.
	 */
	public static Alignment fromFlags(int flags) {
		// Checked in order TOP, BOTTOM, CENTER, so when several bits are set TOP wins, then
		// BOTTOM.
		if ((flags & TOP.getFlag()) == TOP.getFlag())
			return TOP;
		else if ((flags & BOTTOM.getFlag()) == BOTTOM.getFlag())
			return BOTTOM;
		else if ((flags & CENTER.getFlag()) == CENTER.getFlag())
			return CENTER;
		return null;
	}
	
	private Alignment(String label) {
		this.label = label;
	}
	
	/**
	 * Get the label for this alignment type.
	 * 
	 * @return label
	 */
	public String getLabel() {
		return this.label;
	}

	/**
	 * Get the style flag bit for this alignment type.
	 * 
	 * @return flag bit
	 */
	public int getFlag() {
		switch (this) {
		case TOP:
			// Flags are single bits 32, 64 and 128, so they can be combined in one mask.
			return 32;
		case BOTTOM:
			return 64;
		case CENTER:
			return 128;
		}
		return 0;
	}
}
