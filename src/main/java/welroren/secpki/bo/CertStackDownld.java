/*
 * Holds a downloaded certificate stack: its name, the URLs of its name and content, the date it
 * changed and its raw bytes; isSingleKey and isPersistent both return false.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * business object representing a loaded certificate stack<br> 
 *
 */
public class CertStackDownld extends BusinessObject {

	private static final long serialVersionUID = 20180827001L;

	private String certStackName;
	private String certStackNameUrl;
	private String certStackUrl;
	private byte[] certStack;

	@Override
	public boolean isSingleKey() {
		return false;
	}

	/**
	 * Five names in a fixed order; their case differs from the accessors, e.g. CertStackNameURL
	 * against setCertStackNameUrl.
	 */
	protected static String[] attributeNames = {
		"CertStackName",
		"CertStackNameURL",
		"CertStackURL",
		"DateChanged",
		"certStack",
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public boolean isPersistent() {
		return false;
	}

	public String getCertStackName() {
		return certStackName;
	}

	public void setCertStackName(String certStackName) {
		this.certStackName = certStackName;
	}

	public String getCertStackNameUrl() {
		return certStackNameUrl;
	}

	public void setCertStackNameUrl(String certStackNameUrl) {
		this.certStackNameUrl = certStackNameUrl;
	}

	public String getCertStackUrl() {
		return certStackUrl;
	}

	public void setCertStackUrl(String certStackUrl) {
		this.certStackUrl = certStackUrl;
	}

	public byte[] getCertStack() {
		return certStack;
	}

	/**
	 * Keeps a reference to the given array; later changes to that array show through getCertStack.
	 */
	public void setCertStack(byte[] certBytes) {
		certStack = certBytes;
	}
		

	/**
	 * Backs the DateChanged attribute, which sits fourth in attributeNames.
	 */
	private java.util.Date dateChanged;

	public java.util.Date getDateChanged() {
		return dateChanged;
	}

	public void setDateChanged(java.util.Date dateChanged) {
		this.dateChanged = dateChanged;
	}
}
