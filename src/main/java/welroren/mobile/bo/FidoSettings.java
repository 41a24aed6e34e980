/*
 * Holds one organization's FIDO registration and metadata settings as a business object keyed by
 * orgId. The timing values, metadata update dates, raw metadata table of contents, preference
 * strings and attestation and algorithm flags sit in plain fields. The framework reaches them
 * through the attribute names that defAttributes returns. The overrides mark the object as
 * non-single-key and non-persistent. Every value is a wrapper type, so any setting can be left
 * null.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class FidoSettings extends BusinessObject {
	private static final long serialVersionUID = 20230906001L;
	
	/**
	 * The key column named by getIdName, so each organization has at most one settings row.
	 */
	private Long orgId;
	private Long regTimeout;
	private Long threadSleep;
	private Date nextUpdate;
	private Date lastUpdate;
	/**
	 * Raw bytes of the metadata table of contents, kept unparsed; the getter and setter pass the
	 * same array reference in and out.
	 */
	private byte[] metaDataTOC;
	private String userVerification;
	private String attConveyancePref;
	private Long mdUpdateInterval;
	/**
	 * The allow and only flags are Boolean wrappers, so null is a third state next to true and
	 * false and must be handled by callers before unboxing.
	 */
	private Boolean allowEd25519;
	private Boolean allowAttTypeNone;
	private Boolean allowAttTypeBasic;
	private Boolean allowAttTypeAttCa;
	private Boolean allowAttTypeSelf;
	private Boolean allowAttTypeAnnCa;
	private Boolean onlyDevicesWithMD;
	private Boolean onlyFidoCertified;
	
	/**
	 * Lists seventeen names, one for each instance field and in declaration order; a new field
	 * needs its name added here and a matching getter and setter.
	 */
	private static final String[] attributeNames = new String[] {
			"orgId", "regTimeout", "threadSleep", "nextUpdate", "lastUpdate", "metaDataTOC",
			"userVerification", "attConveyancePref", "mdUpdateInterval", "allowEd25519",
			"allowAttTypeNone", "allowAttTypeBasic", "allowAttTypeAttCa", "allowAttTypeSelf", 
			"allowAttTypeAnnCa", "onlyDevicesWithMD", "onlyFidoCertified"
	}; 
	
	/**
	 * Marks the object as not keyed by a single generated id, which matches getIdName naming
	 * orgId.
	 */
	@Override
	public boolean isSingleKey() {
		return false;
	}
	
	@Override
	public boolean isPersistent() {
		return false;
	}
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public String getIdName() {
		return "orgId";
	}
	
	

	/**
	 * Prints only the first six fields; the preference strings and all flags are left out of the
	 * text.
	 */
	@Override
	public String toString() {
		return "FidoSettings [orgId=" + orgId + " regTimeout=" + regTimeout + ", threadSleep=" + threadSleep + ", nextUpdate="
				+ nextUpdate + ", lastUpdate=" + lastUpdate + ", metaDataTOC=" + metaDataTOC
				+ "]";
	}

	
	// Setters & Getters
	
	public Long getRegTimeout() {
		return regTimeout;
	}
	
	public void setRegTimeout(Long regTimeout) {
		this.regTimeout = regTimeout;
	}

	public Long getThreadSleep() {
		return threadSleep;
	}

	public void setThreadSleep(Long threadSleep) {
		this.threadSleep = threadSleep;
	}

	public Date getNextUpdate() {
		return nextUpdate;
	}

	public void setNextUpdate(Date nextUpdate) {
		this.nextUpdate = nextUpdate;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public byte[] getMetaDataTOC() {
		return metaDataTOC;
	}

	public void setMetaDataTOC(byte[] metaDataTOC) {
		this.metaDataTOC = metaDataTOC;
	}

	public String getUserVerification() {
		return userVerification;
	}

	public void setUserVerification(String userVerification) {
		this.userVerification = userVerification;
	}

	public String getAttConveyancePref() {
		return attConveyancePref;
	}

	public void setAttConveyancePref(String attConveyancePref) {
		this.attConveyancePref = attConveyancePref;
	}

	public Long getMdUpdateInterval() {
		return mdUpdateInterval;
	}

	public void setMdUpdateInterval(Long mdUpdateInterval) {
		this.mdUpdateInterval = mdUpdateInterval;
	}

	public Boolean getAllowEd25519() {
		return allowEd25519;
	}

	public void setAllowEd25519(Boolean allowEd25519) {
		this.allowEd25519 = allowEd25519;
	}

	public Boolean getAllowAttTypeNone() {
		return allowAttTypeNone;
	}

	public void setAllowAttTypeNone(Boolean allowAttTypeNone) {
		this.allowAttTypeNone = allowAttTypeNone;
	}

	public Boolean getAllowAttTypeBasic() {
		return allowAttTypeBasic;
	}

	public void setAllowAttTypeBasic(Boolean allowAttTypeBasic) {
		this.allowAttTypeBasic = allowAttTypeBasic;
	}

	public Boolean getAllowAttTypeAttCa() {
		return allowAttTypeAttCa;
	}

	public void setAllowAttTypeAttCa(Boolean allowAttTypeAttCa) {
		this.allowAttTypeAttCa = allowAttTypeAttCa;
	}

	public Boolean getAllowAttTypeSelf() {
		return allowAttTypeSelf;
	}

	public void setAllowAttTypeSelf(Boolean allowAttTypeSelf) {
		this.allowAttTypeSelf = allowAttTypeSelf;
	}

	public Boolean getAllowAttTypeAnnCa() {
		return allowAttTypeAnnCa;
	}

	public void setAllowAttTypeAnnCa(Boolean allowAttTypeAnnCa) {
		this.allowAttTypeAnnCa = allowAttTypeAnnCa;
	}

	public Boolean getOnlyDevicesWithMD() {
		return onlyDevicesWithMD;
	}

	public void setOnlyDevicesWithMD(Boolean onlyDevicesWithMD) {
		this.onlyDevicesWithMD = onlyDevicesWithMD;
	}

	public Boolean getOnlyFidoCertified() {
		return onlyFidoCertified;
	}

	public void setOnlyFidoCertified(Boolean onlyFidoCertified) {
		this.onlyFidoCertified = onlyFidoCertified;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}



}
