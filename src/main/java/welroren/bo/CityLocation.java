/*
 * Maps a city location id to place data in plain text: the country short code, region, city,
 * postal code and coordinates. The id is kept in the base class and exposed as cityLocationId. It
 * reports itself as not persistent and not single-keyed. validate requires only the country code.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Mapping zwischen WhoIs-Tabellenwerte und Name von Stadt/Country im Klartext.
 * 
 */
public class CityLocation extends BusinessObject {

	private static final long serialVersionUID = 100008L;

	/**
	 * Kurzname (2-stellig) des Landes.
	 */
	protected String countryShortName2;	

	/**
	 * "CityLocationId" goes with the accessors that read and write the base id. The other names go
	 * with their own fields.
	 */
	private static final String[] attributeNames = {
	    "CityLocationId",
		"CountryShortName2",
		"Region",
		"CityName",
		"PostalCode",
		"Latitude",
		"Longitude",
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
		// Only the country code is checked. The region, city, postal code and coordinates may be
		// null or of any length.
		String shortName = getCountryShortName2();
		if (shortName == null) {
			throw new LengthLimitException(this, "countryShortName2", BoErrorType.REQUIRED);
		} else if (shortName.length() > 4) {
			throw new LengthLimitException(this, "countryShortName2", BoErrorType.TOO_LONG);
		}
	}

	public String getCountryShortName2() {
		return countryShortName2;
	}

	private String region;
	private String cityName;
	private String postalCode;
	/**
	 * The coordinates are kept as strings, and no numeric parsing or range check happens here.
	 */
	private String latitude;
	private String longitude;

	public Long getCityLocationId() {
		return getId();
	}

	public void setCityLocationId(Long cityLocationId) {
		// Writes the base id, the same value that setId changes.
		setId(cityLocationId);
	}

	public void setCountryShortName2(String countryShortName2) {
		this.countryShortName2 = countryShortName2;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
}
