/*
 * Audited record of a plugin registration: the account id, email, IP address, PIN id, site URL and
 * name, plugin type and name, and the time of the last info update. validate requires the creation
 * date, which it reads through the inherited getStartDate and reports as dateCreated. It then
 * checks the remaining fields in a fixed order and throws on the first failure.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class PluginReg extends AuditedBusinessObject {
	private static final long serialVersionUID = 20200824001L;
	private Long secSignId;
	private String email;
	private String ipAddress;
	private Long pinId;
	private String url;
	private String siteName;
	private Long pluginTypeId;
	private String pluginName;
	private Date lastInfoUpdate;
	/**
	 * Ten names passed on by defAttributes. secSignIdId is served by getSecSignIdId and
	 * setSecSignIdId, and dateCreated has no field in this class.
	 */
	private static final String attributeNames[] = {"secSignIdId", "dateCreated", "email", "ipAddress", "pinId", "url", "siteName", "pluginTypeId", "pluginName", "lastInfoUpdate"};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException {
		if (getStartDate() == null)
			throw new LengthLimitException(this, "dateCreated", BoErrorType.REQUIRED);
		// A null email passes; a present one longer than 255 characters fails.
		String s = getEmail();
		if (s != null) {
			if (s.length() > 255)
				throw new LengthLimitException(this, "email", BoErrorType.TOO_LONG);
		}
		// The same variable s is reused for each string. The IP address has a tighter limit of 100
		// characters, so a 101-character value throws TOO_LONG.
		s = getIpAddress();
		if (s == null)
			throw new LengthLimitException(this, "ipAddress", BoErrorType.REQUIRED);
		if (s.length() > 100)
			throw new LengthLimitException(this, "ipAddress", BoErrorType.TOO_LONG);
		if (getPinId() == null)
			throw new LengthLimitException(this, "pinId", BoErrorType.REQUIRED);
		s = getUrl();
		if (s == null)
			throw new LengthLimitException(this, "url", BoErrorType.REQUIRED);
		if (s.length() > 255)
			throw new LengthLimitException(this, "url", BoErrorType.TOO_LONG);
		s = getSiteName();
		if (s == null)
			throw new LengthLimitException(this, "siteName", BoErrorType.REQUIRED);
		if (s.length() > 255)
			throw new LengthLimitException(this, "siteName", BoErrorType.TOO_LONG);
		if (getPluginTypeId() == null)
			throw new LengthLimitException(this, "pluginTypeId", BoErrorType.REQUIRED);
		s = getPluginName();
		if (s == null)
			throw new LengthLimitException(this, "pluginName", BoErrorType.REQUIRED);
		if (s.length() > 255)
			throw new LengthLimitException(this, "pluginName", BoErrorType.TOO_LONG);
	}

	/**
	 * getSecSignId and getSecSignIdId read the same field, and either setter overwrites the value
	 * that both getters return.
	 */
	public Long getSecSignId() {
		return this.secSignId;
	}

	public void setSecSignId(Long secSignId) {
		this.secSignId = secSignId;
	}

	/** The secSignId field under its attribute name, "secSignIdId". */
	public Long getSecSignIdId() {
		return secSignId;
	}

	public void setSecSignIdId(Long secSignId) {
		this.secSignId = secSignId;
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getIpAddress() {
		return this.ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public Long getPinId() {
		return this.pinId;
	}

	public void setPinId(Long pinId) {
		this.pinId = pinId;
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSiteName() {
		return this.siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public Long getPluginTypeId() {
		return this.pluginTypeId;
	}

	public void setPluginTypeId(Long pluginTypeId) {
		this.pluginTypeId = pluginTypeId;
	}

	public String getPluginName() {
		return this.pluginName;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	/**
	 * Returns the held Date reference, so a caller that mutates it changes this record.
	 */
	public Date getLastInfoUpdate() {
		return this.lastInfoUpdate;
	}

	public void setLastInfoUpdate(Date lastInfoUpdate) {
		this.lastInfoUpdate = lastInfoUpdate;
	}
}
