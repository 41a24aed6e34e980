/*
 * Push notification settings of an organisation: host, port, bundle id, certificate bytes and
 * password for both iOS and Mac, plus a service account JSON held as bytes. getIdName keys the
 * settings by orgId alone, while isSingleKey and isPersistent report false to the base class.
 * There is no validate override, so any field may be null. toString prints only whether passwords
 * and the JSON are set and only the lengths of the certificates.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BusinessObject;

public class PushNotiSettings extends BusinessObject{
	private static final long serialVersionUID=20230630001L;
	@SuppressWarnings("unused")
	private Long orgId;
	private String iOSHost;
	private Long iOSPort;
	private String iOSBundleId;
	private byte[] iOSCert;
	private String iOSPassword;
	private String macHost;
	private Long macPort;
	private String macBundleId;
	private byte[] macCert;
	private String macPassword;
	private byte[] fbServiceAccntJson;

	/**
	 * Twelve names passed on by defAttributes, starting with orgId.
	 */
	private static final String[] attributeNames={"orgId","iOSHost","iOSPort","iOSBundleId","iOSCert","iOSPassword","macHost","macPort","macBundleId","macCert","macPassword","fbServiceAccntJson"};
	
	@Override
	public String getIdName() {
		return "orgId";
	}
	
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
	
	public void setOrgId(Long orgId) {
		this.orgId=orgId;
	}
	
	public String getIOSHost()	{
		return iOSHost;
	}
	public void setIOSHost(String iOSHost) {
		this.iOSHost = iOSHost;
	}
	public Long getIOSPort() {
		return iOSPort;
	}
	public void setIOSPort(Long iOSPort) {
		this.iOSPort = iOSPort;
	}
	public String getIOSBundleId() {
		return iOSBundleId;
	}
	public void setIOSBundleId(String iOSBundleId) {
		this.iOSBundleId = iOSBundleId;
	}
	
	/**
	 * Returns the held array rather than a copy; the same holds for getMacCert and
	 * getFbServiceAccntJson.
	 */
	public byte[] getIOSCert() {
		return iOSCert;
	}
	public void setIOSCert(byte[] iOSCert) {
		this.iOSCert = iOSCert;
	}
	public String getIOSPassword() {
		return iOSPassword;
	}
	public void setIOSPassword(String iOSPassword)	{
		this.iOSPassword = iOSPassword;
	}
	public String getMacHost() {
		return macHost;
	}
	public void setMacHost(String macHost) {
		this.macHost = macHost;
	}
	public Long getMacPort() {
		return macPort;
	}
	public void setMacPort(Long macPort) {
		this.macPort = macPort;
	}
	public String getMacBundleId() {
		return macBundleId;
	}
	public void setMacBundleId(String macBundleId) {
		this.macBundleId = macBundleId;
	}
	public byte[] getMacCert() {
		return macCert;
	}
	
	public void setMacCert(byte[] macCert) {
		this.macCert = macCert;
	}
	public String getMacPassword() {
		return macPassword;
	}
	public void setMacPassword(String macPassword) {
		this.macPassword = macPassword;
	}
	public byte[] getFbServiceAccntJson() {
		return fbServiceAccntJson;
	}
	public void setFbServiceAccntJson(byte[] fbServiceAccntJson) {
		this.fbServiceAccntJson = fbServiceAccntJson;
	}
	
	/**
	 * Each non-null field adds "name=value, " and null fields are left out; orgId is never shown.
	 * For example, iOSHost "h" with a 3-byte macCert gives "PushNotiSettings [iOSHost=h,
	 * macCert.length=3, ]". Passwords and the JSON show only "[is set]", and the JSON entry has no
	 * trailing comma.
	 */
	@Override
	public String toString() {
		return "PushNotiSettings ["
				+ (iOSHost != null ? "iOSHost=" + iOSHost + ", " : "")
				+ (iOSPort != null ? "iOSPort=" + iOSPort + ", " : "")
				+ (iOSBundleId != null ? "iOSBundleId=" + iOSBundleId + ", "
						: "")
				+ (iOSCert != null ? "iOSCert.length=" + iOSCert.length + ", "
						: "")
				+ (iOSPassword != null ? "iOSPassword=[is set], " : "")
				+ (macHost != null ? "macHost=" + macHost + ", " : "")
				+ (macPort != null ? "macPort=" + macPort + ", " : "")
				+ (macBundleId != null ? "macBundleId=" + macBundleId + ", "
						: "")
				+ (macCert != null ? "macCert.length=" + macCert.length + ", "
						: "") 
				+ (macPassword != null ? "macPassword=[is set], " : "")
				+ (fbServiceAccntJson != null ? "fbServiceAccntJson=[is set]" : "") + "]";
	}


	public Long getOrgId() {
		return orgId;
	}
}
