package welroren.secpki.bo;

import welroren.secsignersigg.AuditedBusinessObject;

/**
 * business object representing a loaded algorithm catalogue<br> 
 *
 */
public class AlgoCat extends AuditedBusinessObject {

	/**
	 * Bump this value whenever the serialized field layout changes.
	 */
	private static final long serialVersionUID = 100001L;

	private String algoCatName;
	private String algoCatNameUrl;
	private String algoCatUrl;
	private byte[] algoCat;

	@Override
	public boolean isSingleKey() {
		return false;
	}

	/**
	 * "DateChanged" has no matching field in this class, and the URL entries are spelled "URL"
	 * while the fields use "Url".
	 */
	protected static String[] attributeNames = {
		"algoCatName",
		"algoCatNameURL",
		"algoCatURL",
		"DateChanged",
		"algoCat",
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * This object is not persistent; it only holds a loaded catalogue in memory.
	 */
	@Override
	public boolean isPersistent() {
		return false;
	}

        /** {@summary Get the name of the algorithm catalogue} **/	
	public String getAlgoCatName() {
		return algoCatName;
	}

        /** {@summary Get the name URL of the algorithm catalogue} **/	
	public String getAlgoCatNameUrl() {
		return algoCatNameUrl;
	}

        /** {@summary Get the URL of the algorithm catalogue} **/	
	public String getAlgoCatUrl() {
		return algoCatUrl;
	}

        /** {@summary Get the raw content of the algorithm catalogue} **/	
	public byte[] getAlgoCat() {
		// The array is returned as stored, so a caller that changes it also changes this object.
		return algoCat;
	}


	public void setAlgoCatName(String algoCatName) {
		this.algoCatName = algoCatName;
	}

	public void setAlgoCatNameURL(String algoCatNameUrl) {
		this.algoCatNameUrl = algoCatNameUrl;
	}

	public void setAlgoCatURL(String algoCatUrl) {
		this.algoCatUrl = algoCatUrl;
	}

	public void setAlgoCat(byte[] algoCat) {
		this.algoCat = algoCat;
	}
}
