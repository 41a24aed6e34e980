package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.RegASmartCrdProf;
import welroren.ca.certmanage.bo.RegAuthCrtProf;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.ca.certmanage.bo.SmartcardProfile;

/**
 * BL for cert profile mapping data objects. 
 */
public class CertProfileMappingDao extends AbstractEntityBl<RegAuthCrtProf> {

	/**
	 * Creates a new instance of this kind of bl. 
	 * 
	 * @param context the context to use.
	 * @param session the session to use.
	 */
	public CertProfileMappingDao (RequestContext context, DaoConfig session) {
		super(context, session);
	}

	@Override
	protected RegAuthCrtProf createBo() {
		return new RegAuthCrtProf();
	}

	@Override
	public void save (
			BusinessObject bo, 
			Connection connection) throws SecSignerException, LengthLimitException, SQLException {
		
		save(bo, 
				connection,
				false);
	}

	/**
	 * Gets the mapped cert profiles for the given registration authority id.
	 * 
	 * @param registAuthId the registration authority id.
	 * @param orgId the org id.
	 * @param connection the connection to use. 
	 * @return the mapped cert profiles for the given registration authority id.
	 * @throws SecSignerException if the org ID or the registration authority ID is missing
	 * or the query condition cannot be set.
	 */
	public List<CertProfile> getMappedCertProfiles(
			Long registAuthId, 
			Long orgId, 
			Connection connection) throws SecSignerException, SQLException {

		// orgId is checked before registAuthId, so when both are null the message names orgId.
		if (orgId == null) {
			throw new SecSignerException("Cannot get mapped certificate profiles since orgId is null.");
		}
		
		if (registAuthId == null) {
			throw new SecSignerException("Cannot get mapped certificate profiles since registAuthId is null.");
		}
		
		// create delegate and link to be mapped
		RegAuthCrtProf crtProfMappingDlg = new RegAuthCrtProf();
		crtProfMappingDlg.setCertProfileId(Long.valueOf(1L));
		RegAuthCrtProf crtProfMappingExample = new RegAuthCrtProf();
		crtProfMappingExample.setRegistAuthId(registAuthId);
		crtProfMappingExample.setName("RegAuthCrtProf");
		// The example needs its registAuthId and name set before it is used in the condition
		// below.
		crtProfMappingExample.remove(crtProfMappingDlg);

		// example cert profile linked to crtProfMappingExample via a condition
		CertProfile exampleCrtProfWithDelegate = new CertProfile();
		exampleCrtProfWithDelegate.setOrgId(orgId);
		try {
			// The condition ties the profile's certProfileId to the mapping example. A BoException
			// is rethrown with both IDs in the message.
			exampleCrtProfWithDelegate.addCondition("certProfileId", 12, crtProfMappingExample);
		} catch (BoException boException) {
			throw new SecSignerException(
					"Cannot get mapped certificate profiles for "
					+ "registration authority id '" + registAuthId 
					+ "' in org with ID '" + orgId + "': " 
					+ boException.getMessage(), boException);
		}
		
		// A new DAO is built for each call and shares this DAO's context and session.
		CertProfileDao certProfileQuery = new CertProfileDao(context, session);
		return certProfileQuery.findByExample(exampleCrtProfWithDelegate, connection);

	}

	/**
	 * Gets the mapped smartcard profiles for the given registration authority id.
	 * 
	 * @param registAuthId the registration authority id.
	 * @param orgId the org id.
	 * @param connection the connection to use. 
	 * @return the mapped smartcard profiles for the given registration authority id.
	 * @throws SecSignerException if the org ID or the registration authority ID is missing
	 * or the query condition cannot be set.
	 */
	public List<SmartcardProfile> getMappedSmartcardProfiles(
			Long registAuthId, 
			Long orgId, 
			Connection connection) throws SecSignerException, SQLException {

		// Same null checks and order as the certificate profile lookup.
		if (orgId == null) {
			throw new SecSignerException("Cannot get mapped smartcard profiles since orgId is null.");
		}
		
		if (registAuthId == null) {
			throw new SecSignerException("Cannot get mapped smartcarc profiles since registAuthId is null.");
		}
		
		// create delegate and link to be mapped
		RegASmartCrdProf smartcardProfMappingDlg = new RegASmartCrdProf();
		smartcardProfMappingDlg.setSmartcardProfileId(Long.valueOf(1L));
		RegASmartCrdProf smartcardProfMappingExample = new RegASmartCrdProf();
		smartcardProfMappingExample.setRegistAuthId(registAuthId);
		smartcardProfMappingExample.setName("RegASmartCrdProf");
		smartcardProfMappingExample.remove(smartcardProfMappingDlg);

		// example smartcard profile linked to smartcardProfMappingExample via a condition
		SmartcardProfile exampleSmartcardProfWithDelegate = new SmartcardProfile();
		exampleSmartcardProfWithDelegate.setOrgId(orgId);
		try {
			// Mirrors the certificate profile lookup, joining on smartcardProfileId instead.
			exampleSmartcardProfWithDelegate.addCondition("smartcardProfileId", 12, smartcardProfMappingExample);
		} catch (BoException boException) {
			throw new SecSignerException(
					"Cannot get mapped smartcard profiles for "
					+ "registration authority id '" + registAuthId 
					+ "' in org with ID '" + orgId + "': " 
					+ boException.getMessage(), boException);
		}
		
		SmartcardProfileService smartcardProfQuery = new SmartcardProfileService(context, session);
		return smartcardProfQuery.findByExample(exampleSmartcardProfWithDelegate, connection);
	
	}

	/**
	 * Gets the ID of the e-mail group assigned to the registration authorities that may use the given
	 * certificate profile. If several registration authorities are found, the group of the first one is used.
	 *  
	 * @param certProfileId the cert prof ID.
	 * @param connection the Connection to use. 
	 * @return the group ID, or null if none is found.
	 * @throws SecSignerException if the query fails.
	 */
	public Long getEmailGroupId (Long certProfileId, Connection connection) throws SecSignerException {
		RegistAuth example = new RegistAuth();
		RegistAuth dlg = new RegistAuth();		
		dlg.setEMailGroupId(Long.valueOf(1L));
		example.remove(dlg);	
		RegAuthCrtProf intDlg = new RegAuthCrtProf();
		intDlg.setCertProfileId(certProfileId);
		RegAuthCrtProf intDlg2 = new RegAuthCrtProf();
		intDlg2.setRegistAuthId(Long.valueOf(1));
		intDlg.remove(intDlg2);
		intDlg.setName("RegAuthCrtProf");
		RegistAuthManager manager = new RegistAuthManager(context, session);
		// registAuths stays null only if the try block throws, and the catch always rethrows, so
		// size() below never sees null.
		List registAuths = null;
		try {
			example.addCondition("registAuthId", 12, intDlg);
			// Only the e-mail group ID column is requested for each matching registration
			// authority.
			example.setSelectedAttributes(new String[] {"emailgroupid"});
			registAuths = manager.findByExample(example, connection);		
		} catch (Exception exc) {
			throw new SecSignerException(
					"Could not query the e-mail groups assigned to the "
					+ "registration authorities that may use the certificate profile with "
					+ "ID " + certProfileId + ".", exc);
		}
		
		// Several matches only cause a warning. The first entry in the order returned by
		// findByExample is still used.
		if (registAuths.size() > 1) {
			RegistAuth registAuth = (RegistAuth) registAuths.get(0);
			Logger.logWarning("There are several e-mail groups assigned to "
					+ "registration authorities that may use the certificate profile with "
					+ "ID " + certProfileId + ". Will use e-mail group ID " + registAuth.getEMailGroupId()
					+ " (" + registAuth.getName() + ").");
		}
		
		// An empty result returns null instead of throwing.
		return (registAuths.isEmpty()) ? null : ((RegistAuth) registAuths.get(0)).getEMailGroupId();		
		
	}
	
}
