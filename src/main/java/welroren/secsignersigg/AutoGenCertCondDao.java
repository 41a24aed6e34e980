/*
 * Picks the certificate profile for automatically generating a user certificate in an organisation
 * by matching the user's e-mail against the domains configured for that org.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.AutoGenCertCond;

public class AutoGenCertCondDao
extends BaseDao <AutoGenCertCond> {

	
	public AutoGenCertCondDao(RequestContext co, DaoConfig st) {
		super(co, st);
	}
	
	
	public Long findCertProfileId(Long orgId, String userMail, Connection con)
			throws SecSignerException, SQLException {

		if (null == orgId) {
			throw new SecSignerException("Cannot get auto generate certificate configuration for an orgid. OrgID is null!");
		}
		String lowerCaseMail = userMail == null ? null : userMail.toLowerCase();

		AutoGenCertCond condition = new AutoGenCertCond();
		condition.setOrgId(orgId);
		List<AutoGenCertCond> found =  findByExample(condition, con);
		Long default_certprofileId = null;
		
		if (found.isEmpty()) {
			Logger.logTrace("Did not find an entry in database table AutoGenCertCond for orgid '" + orgId + "'.");
			return null;
		}

		// Search for a specific domain
		for (AutoGenCertCond autoGenCertCond : found) {
			Long certProfileId = autoGenCertCond.getCertProfileId();
			String domain = autoGenCertCond.getEmailDomain();
			if (StringUtil.isNullOrEmpty(domain)) {
				default_certprofileId = certProfileId;
				continue;
			}
			if (null != lowerCaseMail && lowerCaseMail.endsWith(domain.toLowerCase())) {
				Logger.logTrace("Matching certificate profile ID to automatically generate a user certificate for " + lowerCaseMail
						+ " in org " + orgId + " is " + certProfileId + ".");
				return certProfileId;
			}
		}
		if (null != default_certprofileId) {
			Logger.logTrace("Default certificate profile ID to automatically generate user certificates for org " + orgId
				+ " is " + default_certprofileId + ".");
		}
		return default_certprofileId;
	}


	
	@Override
	protected AutoGenCertCond createBo() {
		return new AutoGenCertCond();
	}
	
}
