/*
 * Holds one pairing of a certificate profile id with an allowed DNS domain and requires both parts
 * in validate. Instances are ordered, compared and hashed by that pair, so they can sit in sorted
 * or hashed collections.
 */
package welroren.ca.certmanage.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class CertProfDomain extends BusinessObject implements Comparable<CertProfDomain>{

	private static final long serialVersionUID = 20240528001L;
	
	private static final String[] attributeNames =
	{ 
		"CertProfileId", "allowedDnsDomain"
	};
	
	
	private Long certProfileId;
	
	
	private String allowedDnsDomain;

	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public boolean isPersistent() { 
		return false; 
	}
	
	// composite key made of both columns
	@Override
	public String getIdName() { 
		return "certProfileId, allowedDnsDomain"; 
	}
	
	@Override
	public void validate() throws LengthLimitException {
		// compareTo, equals and hashCode dereference both fields, so an object must pass these
		// checks before it is compared or hashed.
		if ( this.getCertProfileId() == null )
			throw new LengthLimitException(this, "certProfileId", BoErrorType.REQUIRED); 
		if ( this.getAllowedDnsDomain() == null )
			throw new LengthLimitException(this, "allowedDnsDomain", BoErrorType.REQUIRED); 
	}


	public Long getCertProfileId() {
		return certProfileId;
	}


	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}


	public String getAllowedDnsDomain() {
		return allowedDnsDomain;
	}


	public void setAllowedDnsDomain(String allowedDnsDomain) {
		this.allowedDnsDomain = allowedDnsDomain;
	}


	@Override
	public int compareTo(CertProfDomain o) {
		int i;
		// Orders by profile id first and only then by domain, using case-sensitive
		// String.compareTo: (4, "z.org") sorts before (5, "a.org"), and "Example.com" differs from
		// "example.com".
		i = this.certProfileId.compareTo(o.getCertProfileId());
		if ( 0 != i ) return i;
		return this.allowedDnsDomain.compareTo(o.getAllowedDnsDomain());
	}
	
	@Override
	public boolean equals(Object o) {
		if ( !(o instanceof CertProfDomain) )
			return false;
		// Equal exactly when both id and domain match; anything that is not a CertProfDomain, null
		// included, is unequal.
		return compareTo((CertProfDomain) o) == 0;
	}
	
	@Override
	public int hashCode() {
		// ORs the id's low 32 bits with the domain's hash, so equal pairs always give equal
		// values.
		return certProfileId.intValue() | allowedDnsDomain.hashCode();
		
	}


}
