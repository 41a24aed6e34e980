package welroren.secsignersigg;

import java.util.Locale;

/**
 * The format of a created signature or seal: embedded in the PDF (PAdES), detached CMS (CAdES)
 * or XML (XAdES). DEFAULT leaves the choice to the document's type.
 */
public enum SignatureFormat {
	DEFAULT,
	PADES,
	CADES_DETACHED,
	XADES;

	/**
	 * Returns the format named by a request parameter such as "pades" or "cades_detached".
	 *
	 * @throws IllegalArgumentException if the value names no format
	 */
	public static SignatureFormat fromValue(String value) {
		if (value == null) {
			throw new IllegalArgumentException("No signature format given.");
		}
		// Trimming, mapping '-' to '_' and upper-casing in the root locale accept " cades-detached
		// " as CADES_DETACHED; valueOf throws IllegalArgumentException for any other name.
		return valueOf(value.trim().replace('-', '_').toUpperCase(Locale.ROOT));
	}
}
