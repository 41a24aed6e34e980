/*
 * Carries the settings of a certificate profile and checks them before use. Many subject and
 * extension attributes come as a pair of a Long selector and an optional String value, alongside
 * Boolean flags and Long ids. validate walks the fields in a fixed order and throws a
 * LengthLimitException naming the first one that is null where required or longer than 255
 * characters, so fixing one error can reveal the next. Two accessor pairs, spelled UsrPrincipal
 * and UsrPrincipl, share the same fields, and isDefaultProfile is derived from the readOnly flag.
 */
package welroren.ca.certmanage.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class CertProfile extends BusinessObject {

	private static final long serialVersionUID = 20241111001L;
	
	/**
	 * Each entry matches the spelling of a getter of this class rather than of a field: "active"
	 * pairs with getActive over field active5, and "UsrPrinciplNameSel" and "UsrPrinciplNameVal"
	 * pair with the alias accessors at the end of the class.
	 */
	private static final String[] attributeNames =
	{
	"orgId","ProfileName","customer","active","ValidDays", "hashAlgId",
	"RsaKeyBits","RsaKeyBitsA","EccCurveOid",
	"CommonNameSel", "CommonNameVal", "GivenNameSel", "GivenNameVal",
	"SurNameSel", "SurNameVal", "titleSel", "titleVal",
	"CountryNameSel", "CountryNameVal", "StateOrProvinceSel", "StateOrProvinceVal",
	"LocalityNameSel", "LocalityNameVal", "StreetAddressSel", "StreetAddressVal",
	"PostalCodeSel", "PostalCodeVal", "OrgNameSel", "OrgNameVal",
	"OrgUnitNameSel", "OrgUnitNameVal",
	"SanRfc822NameSel", "SanRfc822NameVal",
	"sanDnsNamesMax", "wildcardDnsDomOk", "wildcardDnsDomOkA", 
	"ipAddrOk", "ipAddrOkA", "subjCnMustBeSanToo",
	"UsrPrinciplNameSel", "UsrPrinciplNameVal",
	"restrictionSel", "restrictionVal",
	"ocspUrlSel", "ocspUrlVal", "ocspNoCheckSel",
	"crlDistPointSel", "crlDistPointVal",
	"KeyUsage", "BasicConstraintsCa", "submitterEmailMand", "procedureNameMand", "csrUploadSel", 
	"readOnly", "autoRenew", "revokeAtRenewal", "lockUserIfCrtInval", "validNotBeforeEdit",		
	"genRandomPwd", "passwordSendModeId", "qualCertTypeId", "allowPrivKeyDownld",
	"allowForSoftkeys", "allowForSmartcards",
	"signModeId", "winCaConfigName", "winCaCertTemplate", "regAuthPinLetterId",
	"delPrivKeyOnDownld", "sendPrKeyDwnldLink", "subjFromUsername"
	};
	
	
	/**
	 * Backs getActive and setActive despite its name; validate requires it and reports a missing
	 * value under "Active".
	 */
	private Boolean active5;
	/**
	 * Required by validate; the id itself is not looked up or range-checked here.
	 */
	private Long hashAlgId;

	/**
	 * Required, but validate sets no bounds, so zero or a negative count passes.
	 */
	private Long sanDnsNamesMax;
	/**
	 * Each Boolean from here to subjCnMustBeSanToo is required; the A variants are separate flags
	 * checked on their own, so wildcardDnsDomOk and wildcardDnsDomOkA may hold different values.
	 */
	private Boolean wildcardDnsDomOk;
	private Boolean wildcardDnsDomOkA;
	private Boolean ipAddrOk;
	private Boolean ipAddrOkA;
	private Boolean subjCnMustBeSanToo;

	/**
	 * As with the other Sel/Val pairs, the Long selector must be set while the String value may be
	 * null or hold up to 255 characters.
	 */
	private Long restrictionSel;	
	private String restrictionVal;
	
	/**
	 * ocspUrlSel and ocspUrlVal follow the selector/value rule; ocspNoCheckSel, despite its Sel
	 * suffix, is a required Boolean, not a Long selector.
	 */
	private Long ocspUrlSel;
	private String ocspUrlVal;
	private Boolean ocspNoCheckSel;

	private Long crlDistPointSel;
	private String crlDistPointVal;

	/**
	 * The only String that validate requires; an empty name passes, since only null and lengths
	 * above 255 are rejected.
	 */
	private String profileName;
	/**
	 * Optional; only its length is capped at 255.
	 */
	private String customer;
	/**
	 * Required, with no range check, so 0 or a negative number of days passes.
	 */
	private Long validDays;

	/**
	 * Not read by validate, so it may still be null after validation succeeds.
	 */
	private Long orgId;

	/**
	 * Neither rsaKeyBits nor rsaKeyBitsA is checked by validate; eccCurveOid is optional but
	 * capped at 255 characters.
	 */
	private Long rsaKeyBits;
	private String eccCurveOid;
	
	/**
	 * From here through orgUnitName each subject attribute is a required Long selector paired with
	 * an optional String value of at most 255 characters.
	 */
	private Long commonNameSel;
	private String commonNameVal;
	
	private Long givenNameSel;
	private String givenNameVal;
	
	private Long surNameSel;
	private String surNameVal;

	private Long titleSel;
	private String titleVal;
	
	private Long countryNameSel;
	private String countryNameVal;

	private Long stateOrProvinceSel;
	private String stateOrProvinceVal;
	
	private Long localityNameSel;
	private String localityNameVal;

	private Long streetAddressSel;
	private String streetAddressVal;

	private Long postalCodeSel;
	private String postalCodeVal;

	private Long orgNameSel;
	private String orgNameVal;
	
	private Long orgUnitNameSel;
	private String orgUnitNameVal;
	
	private Long sanRfc822NameSel;
	private String sanRfc822NameVal;

	/**
	 * Reached through two accessor pairs, getUsrPrincipalName... and getUsrPrinciplName..., so a
	 * value set through either is seen by both.
	 */
	private Long usrPrincipalNameSel;
	private String usrPrincipalNameVal;

	/**
	 * Required by validate, which does not inspect the value or its bits.
	 */
	private Long keyUsage;
	private Boolean basicConstraintsCa;
	
	/**
	 * Each Boolean in this group, and the Long csrUploadSel, must be non-null for validate to
	 * pass; readOnly also decides isDefaultProfile.
	 */
	private Boolean readOnly;
	private Boolean autoRenew;
	private Boolean revokeAtRenewal;
	private Boolean lockUserIfCrtInval;
	private Boolean validNotBeforeEdit;
	private Long csrUploadSel;
	private Boolean submitterEmailMand;
	private Boolean procedureNameMand;

	/**
	 * All of these are required except qualCertTypeId, which validate never reads and which may
	 * stay null.
	 */
	private Boolean genRandomPwd;
	private Long passwordSendModeId;
	private Long qualCertTypeId;
	private Boolean allowPrivKeyDownld;
	private Boolean delPrivKeyOnDownld;
	private Boolean sendPrKeyDwnldLink;
	private Boolean subjFromUsername;
	private Boolean allowForSoftkeys;
	private Boolean allowForSmartcards;
	
	/**
	 * Required Long; the two String names after it are optional and capped at 255 characters.
	 */
	private Long signModeId;
	private String winCaConfigName;
	private String winCaCertTemplate;
	/**
	 * Listed in attributeNames but not checked by validate, like rsaKeyBits, orgId, qualCertTypeId
	 * and regAuthPinLetterId.
	 */
	private Long rsaKeyBitsA;
	
	private Long regAuthPinLetterId;
	


	@Override
	public String[] defAttributes() {
        return attributeNames;
    }



	// mandatory fields must be set, text fields are limited to 255 characters
	@Override
	public void validate() throws LengthLimitException {
		// p is reused for every String field below, and each read is tested for null before
		// length() is called on it.
		String p = getProfileName();
		if ( null == p ) {
		    throw new LengthLimitException(this, "ProfileName", BoErrorType.REQUIRED);
		}
		// Reached only for a non-null name: 255 characters pass, 256 throw TOO_LONG.
		if ( p.length() > 255 ) {
		    throw new LengthLimitException(this, "ProfileName", BoErrorType.TOO_LONG);
		}
		// A null customer skips the length check entirely.
		p = getCustomer();
		if ( null != p ) {
			if ( p.length() > 255 ) {
			    throw new LengthLimitException(this, "customer", BoErrorType.TOO_LONG);
			}			
		}
		// Long fields are checked for presence only; no value is compared against a range.
		if ( null == getValidDays() ) {
		    throw new LengthLimitException(this, "ValidDays", BoErrorType.REQUIRED);
		}
		p = getEccCurveOid();
		if ( null != p && p.length() > 255 ) {
		    throw new LengthLimitException(this, "EccCurveOid", BoErrorType.TOO_LONG);
		}
		if ( null == getCommonNameSel() ) {
		    throw new LengthLimitException(this, "CommonNameSel", BoErrorType.REQUIRED);
		}
		p = getCommonNameVal();
		if ( null != p && p.length() > 255 ) {
		    throw new LengthLimitException(this, "CommonNameVal", BoErrorType.TOO_LONG);
		}
		if ( null == getRestrictionSel() ) {
		    throw new LengthLimitException(this, "RestrictionSel", BoErrorType.REQUIRED);
		}
		p = getRestrictionVal();
		if ( null != p && p.length() > 255 ) {
		    throw new LengthLimitException(this, "RestrictionVal", BoErrorType.TOO_LONG);
		}
		if ( null == getOcspUrlSel() ) {
		    throw new LengthLimitException(this, "OcspUrlSel", BoErrorType.REQUIRED);
		}
		p = getOcspUrlVal();
		if ( null != p && p.length() > 255 ) {
		    throw new LengthLimitException(this, "OcspUrlVal", BoErrorType.TOO_LONG);
		}
		if ( null == getCrlDistPointSel() ) {
		    throw new LengthLimitException(this, "CrlDistPointSel", BoErrorType.REQUIRED);
		}
		p = getCrlDistPointVal();
		if ( null != p && p.length() > 255 ) {
		    throw new LengthLimitException(this, "CrlDistPointVal", BoErrorType.TOO_LONG);
		}

		// From here the hash algorithm id and the Boolean flags must be non-null; false is
		// accepted, only null is rejected.
		if ( null == getHashAlgId() ) {
		    throw new LengthLimitException(this, "HashAlgId", BoErrorType.REQUIRED);
		}

		// getActive reads field active5, so a null there fails under the name Active.
		if ( null == getActive() ) {
		    throw new LengthLimitException(this, "Active", BoErrorType.REQUIRED);
		}
		if ( null == getSanDnsNamesMax() ) {
		    throw new LengthLimitException(this, "SanDnsNamesMax", BoErrorType.REQUIRED);
		}
		if ( null == getWildcardDnsDomOk() ) {
		    throw new LengthLimitException(this, "wildcardDnsDomOk", BoErrorType.REQUIRED);
		}
		if ( null == getWildcardDnsDomOkA() ) {
		    throw new LengthLimitException(this, "wildcardDnsDomOkA", BoErrorType.REQUIRED);
		}
		if ( null == getIpAddrOk() ) {
		    throw new LengthLimitException(this, "ipAddrOk", BoErrorType.REQUIRED);
		}
		if ( null == getIpAddrOkA() ) {
		    throw new LengthLimitException(this, "ipAddrOkA", BoErrorType.REQUIRED);
		}
		if ( null == getSubjCnMustBeSanToo() ) {
		    throw new LengthLimitException(this, "subjCnMustBeSanToo", BoErrorType.REQUIRED);
		}
		if ( null == getOcspNoCheckSel() ) {
		    throw new LengthLimitException(this, "ocspNoCheckSel", BoErrorType.REQUIRED);
		}

		// Subject attributes are checked in the order given name, surname, title, country, state,
		// locality, street, postal code, organisation and unit, each selector before its value.
		if ( null == getGivenNameSel() ) {
		    throw new LengthLimitException(this, "GivenNameSel", BoErrorType.REQUIRED);
		}
		p = getGivenNameVal();
		if ( null != p && p.length() > 255 ) {
		    throw new LengthLimitException(this, "GivenNameVal", BoErrorType.TOO_LONG);
		}
		if ( null == getSurNameSel() ) {
		    throw new LengthLimitException(this, "SurNameSel", BoErrorType.REQUIRED);
		}
		p = getSurNameVal();
		if ( null != p && p.length() > 255 ) {
		    throw new LengthLimitException(this, "SurNameVal", BoErrorType.TOO_LONG);
		}
		if ( null == getTitleSel() ) {
		    throw new LengthLimitException(this, "TitleSel", BoErrorType.REQUIRED);
		}
		p = getTitleVal();
		if ( null != p && p.length() > 255 ) {
		    throw new LengthLimitException(this, "TitleVal", BoErrorType.TOO_LONG);
		}
		if ( null == getCountryNameSel() ) {
		    throw new LengthLimitException(this, "CountryNameSel", BoErrorType.REQUIRED);
		}
		p = getCountryNameVal();
		if ( null != p && p.length() > 255 ) {
		    throw new LengthLimitException(this, "CountryNameVal", BoErrorType.TOO_LONG);
		}
		if ( null == getStateOrProvinceSel() ) {
		    throw new LengthLimitException(this, "StateOrProvinceSel", BoErrorType.REQUIRED);
		}
		p = getStateOrProvinceVal();
		if ( null != p && p.length() > 255 ) {
		    throw new LengthLimitException(this, "StateOrProvinceVal", BoErrorType.TOO_LONG);
		}
		if ( null == getLocalityNameSel() ) {
		    throw new LengthLimitException(this, "LocalityNameSel", BoErrorType.REQUIRED);
		}
		p = getLocalityNameVal();
		if ( null != p && p.length() > 255 ) {
		    throw new LengthLimitException(this, "LocalityNameVal", BoErrorType.TOO_LONG);
		}
		if ( null == getStreetAddressSel() ) {
		    throw new LengthLimitException(this, "StreetAddressSel", BoErrorType.REQUIRED);
		}
		p = getStreetAddressVal();
		if ( null != p && p.length() > 255 ) {
		    throw new LengthLimitException(this, "StreetAddressVal", BoErrorType.TOO_LONG);
		}
		if ( null == getPostalCodeSel() ) {
		    throw new LengthLimitException(this, "PostalCodeSel", BoErrorType.REQUIRED);
		}
		p = getPostalCodeVal();
		if ( null != p && p.length() > 255 ) {
		    throw new LengthLimitException(this, "PostalCodeVal", BoErrorType.TOO_LONG);
		}
		if ( null == getOrgNameSel() ) {
		    throw new LengthLimitException(this, "OrgNameSel", BoErrorType.REQUIRED);
		}
		p = getOrgNameVal();
		if ( null != p && p.length() > 255 ) {
		    throw new LengthLimitException(this, "OrgNameVal", BoErrorType.TOO_LONG);
		}
		if ( null == getOrgUnitNameSel() ) {
		    throw new LengthLimitException(this, "OrgUnitNameSel", BoErrorType.REQUIRED);
		}
		p = getOrgUnitNameVal();
		if ( null != p && p.length() > 255 ) {
		    throw new LengthLimitException(this, "OrgUnitNameVal", BoErrorType.TOO_LONG);
		}
		if ( null == getSanRfc822NameSel() ) {
		    throw new LengthLimitException(this, "SanRfc822NameSel", BoErrorType.REQUIRED);
		}
		// The selector is read through getUsrPrincipalNameSel but the error names
		// UsrPrinciplNameSel, the spelling used in attributeNames.
		if ( null == getUsrPrincipalNameSel() ) {
		    throw new LengthLimitException(this, "UsrPrinciplNameSel", BoErrorType.REQUIRED);
		}
		p = getUsrPrincipalNameVal();
		if ( null != p && p.length() > 255 ) {
		    throw new LengthLimitException(this, "UsrPrinciplNameVal", BoErrorType.TOO_LONG);
		}
		// Key usage and the CA basic-constraints flag must be present, but their values are not
		// inspected.
		if ( null == getKeyUsage() ) {
		    throw new LengthLimitException(this, "KeyUsage", BoErrorType.REQUIRED);
		}
		if ( null == getBasicConstraintsCa() ) {
		    throw new LengthLimitException(this, "BasicConstraintsCa", BoErrorType.REQUIRED);
		}

		if ( null == getReadOnly() ) {
		    throw new LengthLimitException(this, "readOnly", BoErrorType.REQUIRED);
		}
		if ( null == getAutoRenew() ) {
		    throw new LengthLimitException(this, "autoRenew", BoErrorType.REQUIRED);
		}
		if ( null == getRevokeAtRenewal() ) {
		    throw new LengthLimitException(this, "revokeAtRenewal", BoErrorType.REQUIRED);
		}
		if ( null == getLockUserIfCrtInval() ) {
		    throw new LengthLimitException(this, "lockUserIfCrtInval", BoErrorType.REQUIRED);
		}
		if ( null == getValidNotBeforeEdit() ) {
		    throw new LengthLimitException(this, "validNotBeforeEdit", BoErrorType.REQUIRED);
		}
		// csrUploadSel is the one Long among these required settings; the rest are Booleans.
		if ( null == getCsrUploadSel() ) {
		    throw new LengthLimitException(this, "csrUploadSel", BoErrorType.REQUIRED);
		}
		if ( null == getSubmitterEmailMand() ) {
		    throw new LengthLimitException(this, "submitterEmailMand", BoErrorType.REQUIRED);
		}
		if ( null == getProcedureNameMand() ) {
		    throw new LengthLimitException(this, "procedureNameMand", BoErrorType.REQUIRED);
		}

		if ( null == getGenRandomPwd() ) {
		    throw new LengthLimitException(this, "genRandomPwd", BoErrorType.REQUIRED);
		}
		// passwordSendModeId is the one Long in this block; qualCertTypeId and regAuthPinLetterId,
		// though in attributeNames, are not checked.
		if ( null == getPasswordSendModeId() ) {
		    throw new LengthLimitException(this, "passwordSendModeId", BoErrorType.REQUIRED);
		}
		if ( null == getAllowPrivKeyDownld() ) {
		    throw new LengthLimitException(this, "allowPrivKeyDownld", BoErrorType.REQUIRED);
		}
		if ( null == getDelPrivKeyOnDownld() ) {
		    throw new LengthLimitException(this, "delPrivKeyOnDownld", BoErrorType.REQUIRED);
		}
		if ( null == getSendPrKeyDwnldLink() ) {
		    throw new LengthLimitException(this, "sendPrKeyDwnldLink", BoErrorType.REQUIRED);
		}
		if ( null == getSubjFromUsername() ) {
		    throw new LengthLimitException(this, "subjFromUsername", BoErrorType.REQUIRED);
		}
		if ( null == getAllowForSoftkeys() ) {
		    throw new LengthLimitException(this, "allowForSoftkeys", BoErrorType.REQUIRED);
		}
		if ( null == getAllowForSmartcards() ) {
		    throw new LengthLimitException(this, "allowForSmartcards", BoErrorType.REQUIRED);
		}
		
		if ( null == getSignModeId() ) {
		    throw new LengthLimitException(this, "signModeId", BoErrorType.REQUIRED);
		}
		// Both names are optional and only their length is limited, so a profile with neither set
		// passes.
		p = getWinCaConfigName();
		if ( null != p && p.length() > 255 ) {
		    throw new LengthLimitException(this, "winCaConfigName", BoErrorType.TOO_LONG);
		}
		p = getWinCaCertTemplate();
		if ( null != p && p.length() > 255 ) {
		    throw new LengthLimitException(this, "winCaCertTemplate", BoErrorType.TOO_LONG);
		}
		
	}



	public String getProfileName() {
		return profileName;
	}



	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}



	public String getCustomer() {
		return customer;
	}



	public void setCustomer(String customer) {
		this.customer = customer;
	}



	public Long getValidDays() {
		return validDays;
	}



	public void setValidDays(Long validDays) {
		this.validDays = validDays;
	}



	public Long getOrgId() {
		return orgId;
	}



	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}



	public Long getRsaKeyBits() {
		return rsaKeyBits;
	}



	public void setRsaKeyBits(Long rsaKeyBits) {
		this.rsaKeyBits = rsaKeyBits;
	}



	public String getEccCurveOid() {
		return eccCurveOid;
	}



	public void setEccCurveOid(String eccCurveOid) {
		this.eccCurveOid = eccCurveOid;
	}



	/**
	 * Selector values are not interpreted anywhere in this class; validate only requires them to
	 * be set.
	 */
	public Long getCommonNameSel() {
		return commonNameSel;
	}



	public void setCommonNameSel(Long commonNameSel) {
		this.commonNameSel = commonNameSel;
	}



	public String getCommonNameVal() {
		return commonNameVal;
	}



	public void setCommonNameVal(String commonNameVal) {
		this.commonNameVal = commonNameVal;
	}



	public Long getGivenNameSel() {
		return givenNameSel;
	}



	public void setGivenNameSel(Long givenNameSel) {
		this.givenNameSel = givenNameSel;
	}



	public String getGivenNameVal() {
		return givenNameVal;
	}



	public void setGivenNameVal(String givenNameVal) {
		this.givenNameVal = givenNameVal;
	}



	public Long getSurNameSel() {
		return surNameSel;
	}



	public void setSurNameSel(Long surNameSel) {
		this.surNameSel = surNameSel;
	}



	public String getSurNameVal() {
		return surNameVal;
	}



	public void setSurNameVal(String surNameVal) {
		this.surNameVal = surNameVal;
	}



	public Long getTitleSel() {
		return titleSel;
	}



	public void setTitleSel(Long titleSel) {
		this.titleSel = titleSel;
	}



	public String getTitleVal() {
		return titleVal;
	}



	public void setTitleVal(String titleVal) {
		this.titleVal = titleVal;
	}



	public Long getCountryNameSel() {
		return countryNameSel;
	}



	public void setCountryNameSel(Long countryNameSel) {
		this.countryNameSel = countryNameSel;
	}



	public String getCountryNameVal() {
		return countryNameVal;
	}



	public void setCountryNameVal(String countryNameVal) {
		this.countryNameVal = countryNameVal;
	}



	public Long getStateOrProvinceSel() {
		return stateOrProvinceSel;
	}



	public void setStateOrProvinceSel(Long stateOrProvinceSel) {
		this.stateOrProvinceSel = stateOrProvinceSel;
	}



	public String getStateOrProvinceVal() {
		return stateOrProvinceVal;
	}



	public void setStateOrProvinceVal(String stateOrProvinceVal) {
		this.stateOrProvinceVal = stateOrProvinceVal;
	}



	public Long getLocalityNameSel() {
		return localityNameSel;
	}



	public void setLocalityNameSel(Long localityNameSel) {
		this.localityNameSel = localityNameSel;
	}



	public String getLocalityNameVal() {
		return localityNameVal;
	}



	public void setLocalityNameVal(String localityNameVal) {
		this.localityNameVal = localityNameVal;
	}



	public Long getStreetAddressSel() {
		return streetAddressSel;
	}



	public void setStreetAddressSel(Long streetAddressSel) {
		this.streetAddressSel = streetAddressSel;
	}



	public String getStreetAddressVal() {
		return streetAddressVal;
	}



	public void setStreetAddressVal(String streetAddressVal) {
		this.streetAddressVal = streetAddressVal;
	}



	public Long getPostalCodeSel() {
		return postalCodeSel;
	}



	public void setPostalCodeSel(Long postalCodeSel) {
		this.postalCodeSel = postalCodeSel;
	}



	public String getPostalCodeVal() {
		return postalCodeVal;
	}



	public void setPostalCodeVal(String postalCodeVal) {
		this.postalCodeVal = postalCodeVal;
	}



	public Long getOrgNameSel() {
		return orgNameSel;
	}



	public void setOrgNameSel(Long orgNameSel) {
		this.orgNameSel = orgNameSel;
	}



	public String getOrgNameVal() {
		return orgNameVal;
	}



	public void setOrgNameVal(String orgNameVal) {
		this.orgNameVal = orgNameVal;
	}



	public Long getOrgUnitNameSel() {
		return orgUnitNameSel;
	}



	public void setOrgUnitNameSel(Long orgUnitNameSel) {
		this.orgUnitNameSel = orgUnitNameSel;
	}



	public String getOrgUnitNameVal() {
		return orgUnitNameVal;
	}



	public void setOrgUnitNameVal(String orgUnitNameVal) {
		this.orgUnitNameVal = orgUnitNameVal;
	}



	public Long getSanRfc822NameSel() {
		return sanRfc822NameSel;
	}



	public void setSanRfc822NameSel(Long sanRfc822NameSel) {
		this.sanRfc822NameSel = sanRfc822NameSel;
	}



	public String getSanRfc822NameVal() {
		return sanRfc822NameVal;
	}



	public void setSanRfc822NameVal(String sanRfc822NameVal) {
		this.sanRfc822NameVal = sanRfc822NameVal;
	}



	public Long getUsrPrincipalNameSel() {
		return usrPrincipalNameSel;
	}



	public void setUsrPrincipalNameSel(Long usrPrincipalNameSel) {
		this.usrPrincipalNameSel = usrPrincipalNameSel;
	}



	public String getUsrPrincipalNameVal() {
		return usrPrincipalNameVal;
	}



	public void setUsrPrincipalNameVal(String usrPrincipalNameVal) {
		this.usrPrincipalNameVal = usrPrincipalNameVal;
	}



	/**
	 * Returns field active5, which appears in attributeNames as "active".
	 */
	public Boolean getActive() {
		return active5;
	}



	public void setActive(Boolean active5) {
		this.active5 = active5;
	}



	public Long getHashAlgId() {
		return hashAlgId;
	}



	public void setHashAlgId(Long hashAlgId) {
		this.hashAlgId = hashAlgId;
	}



	public Long getSanDnsNamesMax() {
		return sanDnsNamesMax;
	}



	public void setSanDnsNamesMax(Long sanDnsNamesMax) {
		this.sanDnsNamesMax = sanDnsNamesMax;
	}



	public Boolean getWildcardDnsDomOk() {
		return wildcardDnsDomOk;
	}



	public void setWildcardDnsDomOk(Boolean wildcardDnsDomOk) {
		this.wildcardDnsDomOk = wildcardDnsDomOk;
	}



	public Boolean getWildcardDnsDomOkA() {
		return wildcardDnsDomOkA;
	}



	public void setWildcardDnsDomOkA(Boolean wildcardDnsDomOkA) {
		this.wildcardDnsDomOkA = wildcardDnsDomOkA;
	}



	public Boolean getIpAddrOk() {
		return ipAddrOk;
	}



	public void setIpAddrOk(Boolean ipAddrOk) {
		this.ipAddrOk = ipAddrOk;
	}



	public Boolean getIpAddrOkA() {
		return ipAddrOkA;
	}



	public void setIpAddrOkA(Boolean ipAddrOkA) {
		this.ipAddrOkA = ipAddrOkA;
	}



	public Boolean getSubjCnMustBeSanToo() {
		return subjCnMustBeSanToo;
	}



	public void setSubjCnMustBeSanToo(Boolean subjCnMustBeSanToo) {
		this.subjCnMustBeSanToo = subjCnMustBeSanToo;
	}



	public Boolean getOcspNoCheckSel() {
		return ocspNoCheckSel;
	}



	public void setOcspNoCheckSel(Boolean ocspNoCheckSel) {
		this.ocspNoCheckSel = ocspNoCheckSel;
	}



	public Long getRestrictionSel() {
		return restrictionSel;
	}



	public void setRestrictionSel(Long restrictionSel) {
		this.restrictionSel = restrictionSel;
	}



	public String getRestrictionVal() {
		return restrictionVal;
	}



	public void setRestrictionVal(String restrictionVal) {
		this.restrictionVal = restrictionVal;
	}



	public Long getOcspUrlSel() {
		return ocspUrlSel;
	}



	public void setOcspUrlSel(Long ocspUrlSel) {
		this.ocspUrlSel = ocspUrlSel;
	}



	public String getOcspUrlVal() {
		return ocspUrlVal;
	}



	public void setOcspUrlVal(String ocspUrlVal) {
		this.ocspUrlVal = ocspUrlVal;
	}



	public Long getCrlDistPointSel() {
		return crlDistPointSel;
	}



	public void setCrlDistPointSel(Long crlDistPointSel) {
		this.crlDistPointSel = crlDistPointSel;
	}



	public String getCrlDistPointVal() {
		return crlDistPointVal;
	}



	public void setCrlDistPointVal(String crlDistPointVal) {
		this.crlDistPointVal = crlDistPointVal;
	}



	public Long getKeyUsage() {
		return keyUsage;
	}



	public void setKeyUsage(Long keyUsage) {
		this.keyUsage = keyUsage;
	}



	public Boolean getBasicConstraintsCa() {
		return basicConstraintsCa;
	}



	public void setBasicConstraintsCa(Boolean basicConstraintsCa) {
		this.basicConstraintsCa = basicConstraintsCa;
	}



	/**
	 * Returns the raw Boolean, which may be null before validate has passed; isDefaultProfile
	 * gives a null-tolerant reading.
	 */
	public Boolean getReadOnly() {
		return readOnly;
	}



	public void setReadOnly(Boolean readOnly) {
		this.readOnly = readOnly;
	}



	public Boolean getAutoRenew() {
		return autoRenew;
	}



	public void setAutoRenew(Boolean autoRenew) {
		this.autoRenew = autoRenew;
	}



	public Boolean getRevokeAtRenewal() {
		return revokeAtRenewal;
	}



	public void setRevokeAtRenewal(Boolean revokeAtRenewal) {
		this.revokeAtRenewal = revokeAtRenewal;
	}



	public Boolean getLockUserIfCrtInval() {
		return lockUserIfCrtInval;
	}



	public void setLockUserIfCrtInval(Boolean lockUserIfCrtInval) {
		this.lockUserIfCrtInval = lockUserIfCrtInval;
	}



	public Boolean getValidNotBeforeEdit() {
		return validNotBeforeEdit;
	}



	public void setValidNotBeforeEdit(Boolean validNotBeforeEdit) {
		this.validNotBeforeEdit = validNotBeforeEdit;
	}



	public Long getCsrUploadSel() {
		return csrUploadSel;
	}



	public void setCsrUploadSel(Long csrUploadSel) {
		this.csrUploadSel = csrUploadSel;
	}



	public Boolean getSubmitterEmailMand() {
		return submitterEmailMand;
	}



	public void setSubmitterEmailMand(Boolean submitterEmailMand) {
		this.submitterEmailMand = submitterEmailMand;
	}



	public Boolean getProcedureNameMand() {
		return procedureNameMand;
	}



	public void setProcedureNameMand(Boolean procedureNameMand) {
		this.procedureNameMand = procedureNameMand;
	}



	public Boolean getGenRandomPwd() {
		return genRandomPwd;
	}



	public void setGenRandomPwd(Boolean genRandomPwd) {
		this.genRandomPwd = genRandomPwd;
	}



	public Long getPasswordSendModeId() {
		return passwordSendModeId;
	}



	public void setPasswordSendModeId(Long passwordSendModeId) {
		this.passwordSendModeId = passwordSendModeId;
	}



	/**
	 * May return null even after validate succeeds, since this field is never checked.
	 */
	public Long getQualCertTypeId() {
		return qualCertTypeId;
	}



	public void setQualCertTypeId(Long qualCertTypeId) {
		this.qualCertTypeId = qualCertTypeId;
	}



	public Boolean getAllowPrivKeyDownld() {
		return allowPrivKeyDownld;
	}



	public void setAllowPrivKeyDownld(Boolean allowPrivKeyDownld) {
		this.allowPrivKeyDownld = allowPrivKeyDownld;
	}



	public Boolean getDelPrivKeyOnDownld() {
		return delPrivKeyOnDownld;
	}



	public void setDelPrivKeyOnDownld(Boolean delPrivKeyOnDownld) {
		this.delPrivKeyOnDownld = delPrivKeyOnDownld;
	}



	public Boolean getSendPrKeyDwnldLink() {
		return sendPrKeyDwnldLink;
	}



	public void setSendPrKeyDwnldLink(Boolean sendPrKeyDwnldLink) {
		this.sendPrKeyDwnldLink = sendPrKeyDwnldLink;
	}



	public Boolean getSubjFromUsername() {
		return subjFromUsername;
	}



	public void setSubjFromUsername(Boolean subjFromUsername) {
		this.subjFromUsername = subjFromUsername;
	}



	public Boolean getAllowForSoftkeys() {
		return allowForSoftkeys;
	}



	public void setAllowForSoftkeys(Boolean allowForSoftkeys) {
		this.allowForSoftkeys = allowForSoftkeys;
	}



	public Boolean getAllowForSmartcards() {
		return allowForSmartcards;
	}



	public void setAllowForSmartcards(Boolean allowForSmartcards) {
		this.allowForSmartcards = allowForSmartcards;
	}



	public Long getSignModeId() {
		return signModeId;
	}



	public void setSignModeId(Long signModeId) {
		this.signModeId = signModeId;
	}



	/**
	 * Optional: present in attributeNames but not read by validate, so null is a normal value.
	 */
	public Long getRegAuthPinLetterId() {
		return regAuthPinLetterId;
	}



	public void setRegAuthPinLetterId(Long regAuthPinLetterId) {
		this.regAuthPinLetterId = regAuthPinLetterId;
	}



	public String getWinCaCertTemplate() {
		return winCaCertTemplate;
	}



	public void setWinCaCertTemplate(String winCaCertTemplate) {
		this.winCaCertTemplate = winCaCertTemplate;
	}



	public String getWinCaConfigName() {
		return winCaConfigName;
	}



	public void setWinCaConfigName(String winCaConfigName) {
		this.winCaConfigName = winCaConfigName;
	}



	/**
	 * Not checked by validate, so callers must expect null here.
	 */
	public Long getRsaKeyBitsA() {
		return rsaKeyBitsA;
	}



	public void setRsaKeyBitsA(Long rsaKeyBitsA) {
		this.rsaKeyBitsA = rsaKeyBitsA;
	}



	/** Returns whether this is one of the server's default profiles, which are read-only for its administrators. */
	public boolean isDefaultProfile() {
		// Boolean.TRUE.equals treats null as false, so a profile whose readOnly was never set
		// counts as not default instead of failing on unboxing.
		return Boolean.TRUE.equals(readOnly);
	}

	/**
	 * Alias of getUsrPrincipalNameSel over the same field, spelled like the UsrPrinciplNameSel
	 * entry in attributeNames.
	 */
	public Long getUsrPrinciplNameSel() {
		return usrPrincipalNameSel;
	}

	/**
	 * Writes the same field as setUsrPrincipalNameSel; whichever setter is called last wins.
	 */
	public void setUsrPrinciplNameSel(Long usrPrincipalNameSel) {
		this.usrPrincipalNameSel = usrPrincipalNameSel;
	}

	/**
	 * Alias of getUsrPrincipalNameVal over the same field, spelled like the UsrPrinciplNameVal
	 * attribute entry.
	 */
	public String getUsrPrinciplNameVal() {
		return usrPrincipalNameVal;
	}

	public void setUsrPrinciplNameVal(String usrPrincipalNameVal) {
		this.usrPrincipalNameVal = usrPrincipalNameVal;
	}
}
