package welroren.secpki.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * URL entry of a trusted CA. Instances sort by URL text.
 */
public class TrustedCAURL extends BusinessObject implements Comparable<TrustedCAURL> {
	
        private static final long serialVersionUID = 100008;
	
	/** ID of trusted CA this URL belongs to.
         */
        private Long trustedCAId;
	/**
	 * ID of URL type.
	 */
	private Long trustedCAURLTypeId;
	/**
	 * URL of a trusted CA.
	 */
	protected String url;
	/**
	 * Attribute names match the field names. The same static array is returned to every caller.
	 */
	private static final String[] attributeNames = { "trustedCAId", "trustedCAURLTypeId", "url" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

        public Long getTrustedCAId() {
            return trustedCAId;
	}
                
	public void setTrustedCAId(Long trustedCAId) {
            this.trustedCAId = trustedCAId;
	}
	
	/**
	 * Set ID of URL type.
	 */
	public void setTrustedCAURLTypeId(Long trustedCAURLTypeId) { this.trustedCAURLTypeId = trustedCAURLTypeId; }
	
	/**
	 * Set URL.
	 */
	public void setUrl(String url) { this.url = url; }
	
	/**
	 * Get URL.
	 */
	public String getUrl() { return this.url; }
	
	@Override
	public String toString() { return url; }
        
	/**
	 * A null argument sorts before this instance. A null url on either side throws a
	 * NullPointerException. Ordering is case-sensitive, as String.compareTo is.
	 */
	@Override
	public int compareTo(TrustedCAURL o) {
            
            if (o == null)
		return 1;
		
            return this.url.compareTo(o.url);
	}
                

	public Long getTrustedCAURLTypeId() {
		return trustedCAURLTypeId;
	}
}
