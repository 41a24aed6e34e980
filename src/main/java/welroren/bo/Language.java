/*
 * Holds a language with its English name, German name and two-letter code. validate requires all
 * three and checks them in that order, stopping at the first failure. Each name may hold up to 255
 * characters.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class Language extends BusinessObject {

	private static final long serialVersionUID = 20191112001L;
	private String englishName;
	private String germanName;
	private String languageCode2;
	
	/**
	 * No id attribute is listed here, only the three text fields.
	 */
	private static final String[] attributeNames = {
		"englishName", "germanName", "languageCode2"};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException {
		String englishName = getEnglishName();
		if (englishName == null)
			throw new LengthLimitException(this, "englishName", BoErrorType.REQUIRED);
		if (englishName.length() > 255)
			throw new LengthLimitException(this, "englishName", BoErrorType.TOO_LONG);

		String germanName = getGermanName();
		if (germanName == null)
			throw new LengthLimitException(this, "germanName", BoErrorType.REQUIRED);
		if (germanName.length() > 255)
			throw new LengthLimitException(this, "germanName", BoErrorType.TOO_LONG);
		// The code may be at most two characters: "de" passes and "deu" throws TOO_LONG. Only null
		// and a length above 2 are rejected, so an empty string or a single character also passes.
		String languageCode2 = getLanguageCode2();
		if (languageCode2 == null)
			throw new LengthLimitException(this, "languageCode2", BoErrorType.REQUIRED);
		if (languageCode2.length() > 2)
			throw new LengthLimitException(this, "languageCode2", BoErrorType.TOO_LONG);
	}

	public String getEnglishName() {
		return englishName;
	}

	public String getGermanName() {
		return germanName;
	}

	public String getLanguageCode2() {
		return languageCode2;
	}

	public void setLanguageCode2(String languageCode2) {
		this.languageCode2 = languageCode2;
	}

	public void setEnglishName(String englishName) {
		this.englishName = englishName;
	}

	public void setGermanName(String germanName) {
		this.germanName = germanName;
	}
}
