package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Ordering runs by certificate profile, then email domain, then organization, and equals is based
 * on this ordering.
 */
public class AutoGenCertCond extends BusinessObject implements Comparable<AutoGenCertCond> {

	private static final long serialVersionUID = 20230313001L;

	private static final String[] attributeNames = {
		"OrgId",
		"EmailDomain",
		"CertProfileId",
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

        /**
         * {@summary Check if all required arguments are present.}
         **/
	@Override
	public void validate() throws LengthLimitException {
		// An organization is required. The email domain may be null, which means no domain is set.
		if (getOrgId() == null) {
			throw new LengthLimitException(this, "OrgId", BoErrorType.REQUIRED);
		}
		String emailDomain = getEmailDomain();
		if (emailDomain != null) {
			if (emailDomain.length() > 255) {
				throw new LengthLimitException(this, "EmailDomain",
						BoErrorType.TOO_LONG);
			}
		}
		if (getCertProfileId() == null) {
			throw new LengthLimitException(this, "CertProfileId",
					BoErrorType.REQUIRED);
		}
	}

	private Long orgId;
	private String emailDomain;
	private Long certProfileId;

        /**
         * {@summary Set reference to the owning organization.} 
         * @param orgId reference to the owning organization
         **/	
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getOrgId() {
		return this.orgId;
	}

        /**
         * {@summary Set email address domain.}
         * @param emailDomain Email address domain
         **/	
	public void setEmailDomain(String emailDomain) {
		this.emailDomain = emailDomain;
	}

	public String getEmailDomain() {
		return this.emailDomain;
	}

        /**
         * {@summary Set reference of the Profile to use for the auto generated certificate.}
         * @param certProfileId reference to certificate profile
         **/	
	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}

	public Long getCertProfileId() {
		return this.certProfileId;
	}

        /**
         * {@summary Compare with another instance of same type}
         */
	@Override
	public int compareTo(AutoGenCertCond ob) {
		// The profile ID and org ID must not be null here, otherwise this throws a
		// NullPointerException.
		int c = certProfileId.compareTo(ob.getCertProfileId());
		if (0 != c)
			return c;
		// A null email domain sorts before any non-null domain, and two null domains are equal.
		if (emailDomain == null) {
			c = (ob.getEmailDomain() == null) ? 0 : -1;
		} else {
			c = (ob.getEmailDomain() == null) ? 1 : emailDomain.compareTo(ob
					.getEmailDomain());
		}
		if (0 != c) {
			return c;
		}
		return orgId.compareTo(ob.getOrgId());
	}

        /**
         * {@summary Equality test with another instance of same type.}
         */
	@Override
	public boolean equals(Object ob) {
		if (!(ob instanceof AutoGenCertCond)) {
			return false;
		}
		// Two instances are equal exactly when compareTo returns 0.
		return compareTo((AutoGenCertCond) ob) == 0;
	}

	@Override
	public int hashCode() {
		// Objects that are equal have the same profile and org IDs, so they get the same hash;
		// both IDs must not be null.
		return certProfileId.intValue() + orgId.intValue();
	}

}
