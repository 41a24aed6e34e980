/*
 * One row of an IP range table that links a numeric start and end address to a city location id.
 * getIdName returns the start number's name, and the class reports itself as not single-keyed and
 * not persistent. validate requires all three values, checked in the order start, end, location.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Cross Reference Tabelle from IP-Provider, um IP-Adresse einem CityLocationId, bzw. einer Region zuzuordnen.
 * 
 */
public class CityWhoIsIP extends BusinessObject {
	private static final long serialVersionUID = 100000L;

	private Long startIpNum;

	private Long endIpNum;
	
	private Long cityLocationId;

	private static final String[] attributeNames = {
	    "StartIpNum",
		"EndIpNum",
		"CityLocationId",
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
		// Only presence is checked. Any Long values pass, and the errors use lower camel case
		// names such as "startIpNum".
		if (getStartIpNum() == null) {
			throw new LengthLimitException(this, "startIpNum", BoErrorType.REQUIRED);
		}
		if (getEndIpNum() == null) {
			throw new LengthLimitException(this, "endIpNum", BoErrorType.REQUIRED);
		}
		if (getCityLocationId() == null) {
			throw new LengthLimitException(this, "cityLocationId", BoErrorType.REQUIRED);
		}
	}

	public Long getStartIpNum() {
		return startIpNum;
	}

	public Long getEndIpNum() {
		return endIpNum;
	}

	public Long getCityLocationId() {
		return cityLocationId;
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


	public void setStartIpNum(Long startIpNum) {
		this.startIpNum = startIpNum;
	}

	public void setEndIpNum(Long endIpNum) {
		this.endIpNum = endIpNum;
	}

	public void setCityLocationId(Long cityLocationId) {
		this.cityLocationId = cityLocationId;
	}
}
