package welroren.secsignersigg;

/**
 * Implemented by types that expose a list of named extra attributes.
 */
public interface ExtraAttributes {

	/**
	 * Returns the names of the attributes.
	 */
	public String[] getExtraAttributes();
}
