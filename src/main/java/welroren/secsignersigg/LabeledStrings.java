package welroren.secsignersigg;

/**
 * Access methods for objects containing a label, value, and description string.
 */
public interface LabeledStrings
{
	/**
	 * Label, value and description are read separately, and each one can be fetched on its own.
	 */
	String getSubjectShortName();
	String getIssuerCommonName();
	String getIssuerOrganization();
}
