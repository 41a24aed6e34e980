/*
 * Holds one organisation's configuration. It covers service name, logo and icon ids with their
 * alignment values, a test-environment flag, default language, region and phone prefix, base URLs
 * and page meta values. Its key is the attribute orgId, kept in a field of this class rather than
 * in the inherited id, and isSingleKey returns false. validate first runs the superclass checks,
 * then length checks on the string values. toString prints only orgId and the base URL.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class OrgConfig extends BusinessObject {
	private static final long serialVersionUID = 20240524001L;
	
	/**
	 * The order here is the order defAttributes returns. Every name maps to a getter and setter
	 * pair in this class.
	 */
	private static final String[] attributeNames = { "orgId", "dateChanged", "modifiedBy", "serviceNameId", "serviceLogoId", 
			"serviceLogoAlignm",  "loginLogoId", "loginLogoAlignm", "extSigLogoId", "extSigLogoAlignm", "secSignAppLogoId", 
			"favIconId", "isTestEnv", "defaultLang", "defaultRegion", "defaultPhonePrefix", "userEntityNameId", "dashboardFontId",
			"baseUrl", "baseUrlInProp","metaRobots","metaAuthor"};

	/**
	 * Holds the key named by getIdName. setOrgId writes only this field, not the inherited id.
	 */
	private Long orgId;
	/**
	 * Kept as a Long, not as a date type, and validate does not check it.
	 */
	private Long dateChanged;
	private Long serviceNameId;
	private Long serviceLogoId;
	private Long serviceLogoAlignm;

	private Long loginLogoId;
	private Long loginLogoAlignm;
	private Long extSigLogoId;
	private Long extSigLogoAlignm;
	private Long secSignAppLogoId;
	/**
	 * A nullable wrapper, so the flag has three states: true, false and unset.
	 */
	private Boolean isTestEnv;

	private String defaultLang;
	private String defaultRegion;
	private String defaultPhonePrefix;
	
	private Long favIconId;
	private Long userEntityNameId;
	private String baseUrl;
	private String baseUrlInProp;
	private String metaRobots;
	private String metaAuthor;
	/**
	 * Set through setModifiedBy and not checked by validate.
	 */
	private String modifiedBy;
	
	@Override
	public String getIdName() {
		return "orgId";
	}
	
	@Override
	public boolean isSingleKey() {
		return false;
	}
	
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException {
		// The superclass checks run before the length checks, so any failure they raise comes
		// first.
		super.validate();
		
		// Each call gets the attribute name, the getter value and a limit. The two URLs and the
		// two meta values use 255.
		checkMaxLength("baseUrl", getBaseUrl(), 255);
		checkMaxLength("baseUrlInProp", getBaseUrlInProp(), 255);
		// The default language, region and phone prefix share the smaller limit of 20.
		checkMaxLength("defaultLang", getDefaultLang(), 20);
		checkMaxLength("defaultRegion", getDefaultRegion(), 20);
		checkMaxLength("defaultPhonePrefix", getDefaultPhonePrefix(), 20);
		checkMaxLength("metaRobots", getMetaRobots(), 255);
		checkMaxLength("metaAuthor", getMetaAuthor(), 255);
	}
	
	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long id) {
		orgId = id;
	}

	public String getBaseUrl() {
		return this.baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getBaseUrlInProp() {
		return this.baseUrlInProp;
	}

	public void setBaseUrlInProp(String baseUrlInProp) {
		this.baseUrlInProp = baseUrlInProp;
	}

	public Long getDateChanged() {
		return dateChanged;
	}

	public void setDateChanged(Long dateChanged) {
		this.dateChanged = dateChanged;
	}

	public Long getServiceNameId() {
		return serviceNameId;
	}

	public void setServiceNameId(Long serviceNameId) {
		this.serviceNameId = serviceNameId;
	}

	public Long getServiceLogoId() {
		return serviceLogoId;
	}

	public void setServiceLogoId(Long serviceLogoId) {
		this.serviceLogoId = serviceLogoId;
	}

	public Long getServiceLogoAlignm() {
		return serviceLogoAlignm;
	}

	public void setServiceLogoAlignm(Long serviceLogoAlignm) {
		this.serviceLogoAlignm = serviceLogoAlignm;
	}


	public Long getLoginLogoAlignm() {
		return loginLogoAlignm;
	}

	public Long getLoginLogoId() {
		return loginLogoId;
	}

	public void setLoginLogoId(Long loginLogoId) {
		this.loginLogoId = loginLogoId;
	}

	public void setLoginLogoAlignm(Long loginLogoAlignm) {
		this.loginLogoAlignm = loginLogoAlignm;
	}

	public Long getExtSigLogoId() {
		return extSigLogoId;
	}

	public void setExtSigLogoId(Long extSigLogoId) {
		this.extSigLogoId = extSigLogoId;
	}

	public Long getExtSigLogoAlignm() {
		return extSigLogoAlignm;
	}

	public void setExtSigLogoAlignm(Long extSigLogoAlignm) {
		this.extSigLogoAlignm = extSigLogoAlignm;
	}

	public Long getSecSignAppLogoId() {
		return secSignAppLogoId;
	}

	public void setSecSignAppLogoId(Long secSignAppLogoId) {
		this.secSignAppLogoId = secSignAppLogoId;
	}

	public Boolean getIsTestEnv() {
		return this.isTestEnv;
	}

	public void setIsTestEnv(Boolean isTestEnv) {
		this.isTestEnv = isTestEnv;
	}

	public String getDefaultLang() {
		return this.defaultLang;
	}

	public void setDefaultLang(String defaultLang) {
		this.defaultLang = defaultLang;
	}

	public String getDefaultRegion() {
		return defaultRegion;
	}

	public void setDefaultRegion(String defaultRegion) {
		this.defaultRegion = defaultRegion;
	}

	public String getDefaultPhonePrefix() {
		return this.defaultPhonePrefix;
	}

	public Long getFavIconId() {
		return favIconId;
	}

	public void setFavIconId(Long favIconId) {
		this.favIconId = favIconId;
	}

	public Long getUserEntityNameId() {
		return userEntityNameId;
	}

	public void setUserEntityNameId(Long userEntityNameId) {
		this.userEntityNameId = userEntityNameId;
	}

	public String getMetaRobots() {
		return metaRobots;
	}

	public void setMetaRobots(String metaRobots) {
		this.metaRobots = metaRobots;
	}

	public String getMetaAuthor() {
		return metaAuthor;
	}

	public void setMetaAuthor(String metaAuthor) {
		this.metaAuthor = metaAuthor;
	}
	
	/**
	 * Reads baseUrl through its getter but orgId directly. A config with orgId 7 and no base URL
	 * prints "OrgConfig (orgid:7, baseurl: null)".
	 */
	@Override
	public String toString() {
		return "OrgConfig (orgid:" + orgId + ", baseurl: " + getBaseUrl()+")";
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
		
	}


	/**
	 * Declared among the methods, yet listed in attributeNames as dashboardFontId, with its
	 * accessors below.
	 */
	private Long dashboardFontId;

	public String getModifiedBy() {
		return modifiedBy;
	}

	public void setDefaultPhonePrefix(String defaultPhonePrefix) {
		this.defaultPhonePrefix = defaultPhonePrefix;
	}

	public Long getDashboardFontId() {
		return dashboardFontId;
	}

	public void setDashboardFontId(Long dashboardFontId) {
		this.dashboardFontId = dashboardFontId;
	}
}
