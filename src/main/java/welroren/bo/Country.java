/*
 * A country with a two-letter code, a three-letter code and a name. The id is kept in the base
 * class and exposed as countryId. It reports itself as not persistent and not single-keyed.
 * validate requires all three text fields and limits them to 4, 6 and 100 chars.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 *  Land mit zwei- und dreistelligem Kurznamen und Namen.
 */
public class Country extends BusinessObject {
	private static final long serialVersionUID = 100008L;

	/** 2-stelliger Kurzname des Landes */
	protected String shortName2;

	/** 3-stelliger Kurzname des Landes */
	protected String shortName3;
	
	/**
	 * "countryId" goes with the accessors that read and write the base id.
	 */
	private static final String[] attributeNames = {
	    "countryId",
		"ShortName2",
		"ShortName3",
		"Name",
	};

    @Override
    public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean isSingleKey() {
    	return false;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

	/**
	 * Pruefen auf die fachliche Richtigkeit der Daten
	 * 
	 * @throws LengthLimitException Validierungsfehler
	 */
	@Override
	public void validate() throws LengthLimitException {
		// Checked in the order ShortName2, ShortName3, Name, stopping at the first failure.
		String shortName2Value = getShortName2();
		if (shortName2Value == null) {
			throw new LengthLimitException(this, "ShortName2", BoErrorType.REQUIRED);
		} else if (shortName2Value.length() > 4) {
			throw new LengthLimitException(this, "ShortName2", BoErrorType.TOO_LONG);
		}
		
		String shortName3Value = getShortName3();
		if (shortName3Value == null) {
			throw new LengthLimitException(this, "ShortName3", BoErrorType.REQUIRED);
		} else if (shortName3Value.length() > 6) {
			throw new LengthLimitException(this, "ShortName3", BoErrorType.TOO_LONG);
		}
		
		String name = getName();
		if (name == null) {
			throw new LengthLimitException(this, "Name", BoErrorType.REQUIRED);
		} else if (name.length() > 100) {
			throw new LengthLimitException(this, "Name", BoErrorType.TOO_LONG);
		}
	}

	public String getShortName2() {
		return shortName2;
	}

	public void setShortName2(String shortName2) {
		this.shortName2 = shortName2;
	}

	public String getShortName3() {
		return shortName3;
	}

	public void setShortName3(String shortName3) {
		this.shortName3 = shortName3;
	}

	public Long getCountryId() {
		// Reads the base id, so setId and setCountryId change the same value.
		return getId();
	}

	public void setCountryId(Long countryId) {
		setId(countryId);
	}
}
