/*
 * Resolves the ten name fields of a certificate subject by merging a certificate profile with
 * values from the caller, and fails with a ParseException when the profile requires a field that
 * ends up empty. For each field the profile supplies a selector number and an optional preset
 * value. Selector 1 forces the field to null. Otherwise a non-empty preset wins over the caller's
 * value, and selector 3 rejects an empty result. The second constructor feeds an IdProfile's
 * values into the first, and the getters only read what construction resolved.
 */
package welroren.secsignersigg;

import java.text.ParseException;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.user.bo.IdProfile;

public class CertSubject {

	/**
	 * After construction each field is null when its selector was 1; otherwise it holds the
	 * profile preset or the caller's value, which may be null or empty for a non-mandatory field.
	 */
	private String givenName;
	private String surname;
	private String title;
	private String country;
	private String state;
	private String locality;
	private String streetAddress;
	private String postalCode;
	private String organization;
	private String organizationUnit;

	/**
	 * Fields are resolved in declaration order, and the first mandatory field left empty aborts
	 * construction, so no partly built subject escapes. Note that postalCode comes before
	 * streetName here, unlike the field order, so callers must pass arguments by position with
	 * care.
	 */
	public CertSubject(final CertProfile certProfile,
			final String givenName, final String surname,
			final String title, final String organization, final String orgUnit,
			final String country, final String state,
			final String locality, final String postalCode, final String streetName) throws ParseException {

		// Only selector values 1 and 3 get special handling. Any other value keeps the field
		// optional: the preset or caller value is used, and emptiness is allowed.
		int mandatoryFlag = certProfile.getGivenNameSel().intValue();

		// check if givenName field is mandatory
		if (mandatoryFlag == 1) {
			// Selector 1 discards both the preset and the caller's value, and it skips the
			// mandatory check entirely.
			this.givenName = null;
		} else {
			String value = certProfile.getGivenNameVal();
			// The preset takes precedence. For example, preset "Anna" with caller value "Maria"
			// gives "Anna"; an empty or null preset with caller "Maria" gives "Maria".
			if (StringUtil.isNotEmpty(value)) {
				this.givenName = value;
			} else {
				this.givenName = givenName;
			}
			// The check runs after the fallback, so it fails only when both sources are empty. For
			// example, selector 3 with preset "" and caller null throws; the same inputs with
			// selector 2 leave the field null.
			if (StringUtil.isNullOrEmpty(this.givenName) && (mandatoryFlag == 3))
				throw new ParseException("The subject's given name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.",0);
		}

		// check if surname field is mandatory
		mandatoryFlag = certProfile.getSurNameSel().intValue();
		// Surname follows the same rules as the given name: 1 clears, the preset beats the caller,
		// 3 demands a non-empty result.
		if (mandatoryFlag == 1) {
			this.surname = null;
		} else {
			String value = certProfile.getSurNameVal();
			if (StringUtil.isNotEmpty(value)) {
				this.surname = value;
			} else {
				this.surname = surname;
			}
			if (StringUtil.isNullOrEmpty(this.surname) && (mandatoryFlag == 3))
				throw new ParseException("The subject's surname is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.",0);
		}

		// check if title field is mandatory
		mandatoryFlag = certProfile.getTitleSel().intValue();
		if (mandatoryFlag == 1) {
			this.title = null;
		} else {
			String value = certProfile.getTitleVal();
			if (StringUtil.isNotEmpty(value)) {
				this.title = value;
			} else {
				this.title = title;
			}
			if (StringUtil.isNullOrEmpty(this.title) && (mandatoryFlag == 3))
				throw new ParseException("The subject's title is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.",0);
		}

		// check if country field is mandatory
		mandatoryFlag = certProfile.getCountryNameSel().intValue();
		if (mandatoryFlag == 1) {
			this.country = null;
		} else {
			String value = certProfile.getCountryNameVal();
			if (StringUtil.isNotEmpty(value)) {
				this.country = value;
			} else {
				this.country = country;
			}
			if (StringUtil.isNullOrEmpty(this.country) && (mandatoryFlag == 3))
				throw new ParseException("The subject's country name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.",0);
		}

		// check if state field is mandatory
		mandatoryFlag = certProfile.getStateOrProvinceSel().intValue();
		if (mandatoryFlag == 1) {
			this.state = null;
		} else {
			String value = certProfile.getStateOrProvinceVal();
			if (StringUtil.isNotEmpty(value)) {
				this.state = value;
			} else {
				this.state = state;
			}
			if (StringUtil.isNullOrEmpty(this.state) && (mandatoryFlag == 3))
				throw new ParseException("The subject's state or province is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.",0);
		}

		// check if city field is mandatory
		mandatoryFlag = certProfile.getLocalityNameSel().intValue();
		if (mandatoryFlag == 1) {
			this.locality = null;
		} else {
			String value = certProfile.getLocalityNameVal();
			if (StringUtil.isNotEmpty(value)) {
				this.locality = value;
			} else {
				this.locality = locality;
			}
			if (StringUtil.isNullOrEmpty(this.locality) && (mandatoryFlag == 3))
				throw new ParseException("The subject's locality name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.",0);
		}

		// check if address 1 field is mandatory
		mandatoryFlag = certProfile.getStreetAddressSel().intValue();
		if (mandatoryFlag == 1) {
			this.streetAddress = null;
		} else {
			String value = certProfile.getStreetAddressVal();
			if (StringUtil.isNotEmpty(value)) {
				this.streetAddress = value;
			} else {
				// The street address falls back to the streetName parameter, which the IdProfile
				// constructor fills from getAddress1.
				this.streetAddress = streetName;
			}
			if (StringUtil.isNullOrEmpty(this.streetAddress) && (mandatoryFlag == 3))
				throw new ParseException("The subject's street address is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.",0);
		}

		// check if postal code field is mandatory
		mandatoryFlag = certProfile.getPostalCodeSel().intValue();
		if (mandatoryFlag == 1) {
			this.postalCode = null;
		} else {
			String value = certProfile.getPostalCodeVal();
			if (StringUtil.isNotEmpty(value)) {
				this.postalCode = value;
			} else {
				this.postalCode = postalCode;
			}
			if (StringUtil.isNullOrEmpty(this.postalCode) && (mandatoryFlag == 3))
				throw new ParseException("The subject's postal code is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.",0);
		}

		// check if company name field is mandatory
		mandatoryFlag = certProfile.getOrgNameSel().intValue();
		if (mandatoryFlag == 1) {
			this.organization = null;
		} else {
			String value = certProfile.getOrgNameVal();
			if (StringUtil.isNotEmpty(value)) {
				this.organization = value;
			} else {
				this.organization = organization;
			}
			if (StringUtil.isNullOrEmpty(this.organization) && (mandatoryFlag == 3))
				throw new ParseException("The subject's organizational name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.",0);
		}

		// check if subunit name field is mandatory
		mandatoryFlag = certProfile.getOrgUnitNameSel().intValue();
		if (mandatoryFlag == 1) {
			this.organizationUnit = null;
		} else {
			String value = certProfile.getOrgUnitNameVal();
			if (StringUtil.isNotEmpty(value)) {
				this.organizationUnit = value;
			} else {
				// The organization unit falls back to orgUnit, which the IdProfile constructor
				// fills from getDepartment.
				this.organizationUnit = orgUnit;
			}
			if (StringUtil.isNullOrEmpty(this.organizationUnit) && (mandatoryFlag == 3))
				throw new ParseException("The subject's organizational unit name is mandatory according to the certificate profiles but neither the certificate profile nor the values given by the caller contain a value for this field.",0);
		}
	}

	/**
	 * Maps the IdProfile into the main constructor: idName becomes the title, companyName the
	 * organization, department the unit, city the locality, zipCode the postal code and address1
	 * the street. Any ParseException from the field checks passes through unchanged.
	 */
	public CertSubject(final CertProfile certProfile,
			IdProfile idProfile) throws ParseException {
		this(certProfile, idProfile.getFirstName(),
				idProfile.getLastName(), idProfile.getIdName(), idProfile
				.getCompanyName(), idProfile.getDepartment(), idProfile
				.getCountry(), idProfile.getState(), idProfile.getCity(),
				idProfile.getZipCode(), idProfile.getAddress1());
	}

	/**
	 * The getters return the resolved values as they are: null for suppressed fields, and possibly
	 * null or empty for optional fields that had no value.
	 */
	public String getGivenName() {
		return givenName;
	}

	public String getSurname() {
		return surname;
	}

	public String getCountry() {
		return country;
	}

	public String getState() {
		return state;
	}

	public String getLocality() {
		return locality;
	}

	public String getStreetAddress() {
		return streetAddress;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getOrganization() {
		return organization;
	}

	public String getOrganizationUnit() {
		return organizationUnit;
	}

}
