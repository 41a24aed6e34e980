/*
 * One row of an IP range table that links a numeric start and end address to a country id.
 * getIdName returns the start number's name, and the class reports itself as not single-keyed and
 * not persistent. validate requires all three values.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Cross Reference Tabelle from IP-Provider, um IP-Adresse einem Land zuzuordnen.
 * 
 */
public class CountryWhoIsIP extends BusinessObject {
	private static final long serialVersionUID = 100002L;

	private Long startIpNum;

	private Long endIpNum;
	
	private Long countryId;

	private static final String[] attributeNames = {
	    "StartIpNum",
		"EndIpNum",
		"CountryId",
	};

    @Override
    public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Pruefen auf die fachliche Richtigkeit der Daten
	 * 
	 * @throws LengthLimitException
	 *             Validierungsfehler
	 */
    @Override
	public void validate() throws LengthLimitException {
		// Only presence is checked, in the order start, end, country. The errors use capitalised
		// names such as "StartIpNum".
		if (getStartIpNum() == null) {
			throw new LengthLimitException(this, "StartIpNum", BoErrorType.REQUIRED);
		}
		if (getEndIpNum() == null) {
			throw new LengthLimitException(this, "EndIpNum", BoErrorType.REQUIRED);
		}
		if (getCountryId() == null) {
			throw new LengthLimitException(this, "CountryId", BoErrorType.REQUIRED);
		}
	}

	public Long getStartIpNum() {
		return startIpNum;
	}

	public void setStartIpNum(Long startIpNum) {
		this.startIpNum = startIpNum;
	}

	public Long getEndIpNum() {
		return endIpNum;
	}

	public Long getCountryId() {
		return countryId;
	}

	public void setCountryId(Long countryId) {
		this.countryId = countryId;
	}
	
	@Override
	public String getIdName() {
		// Returns startIpNum as the id name in place of the base id.
		return "startIpNum";
	}

    @Override
    public boolean isSingleKey() {
        return false;
    }
    
    @Override
    public boolean isPersistent() {
        return false;
    }


	public void setEndIpNum(Long endIpNum) {
		this.endIpNum = endIpNum;
	}
}
