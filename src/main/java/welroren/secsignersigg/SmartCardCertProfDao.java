/*
 * Data access for mapping rows between smartcard profiles and certificate profiles. Deleting a
 * mapping goes straight to delete. getMappedCertProfiles builds a nested select of mapping rows
 * for one smartcard profile and uses it to filter certificate profiles of one org through
 * CertProfileDao.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.SmartCrdCertProf;

public class SmartCardCertProfDao extends BaseDao<SmartCrdCertProf> {
	public SmartCardCertProfDao(RequestContext context, DaoConfig daoConfig) {
		super(context, daoConfig);
	}

	@Override
	protected SmartCrdCertProf createBo() {
		return new SmartCrdCertProf();
	}

	/**
	 * Bypasses any extra steps of the inherited deleteByBo and removes only the given row.
	 */
	@Override
	public void deleteByBo(BusinessObject entity, Connection con)
			throws SecSignerException, SQLException {
		delete(entity, con);
	}

	public List<CertProfile> getMappedCertProfiles(Long smartcardProfileId,
			Long orgId, Connection con) throws ServiceException, SQLException {
		if (orgId == null) {
			throw new ServiceException("Cannot get mapped certificate profiles "
					+ "for smartcard profile since orgId is null.");
		}

		if (smartcardProfileId == null) {
			throw new ServiceException("Cannot get mapped certificate profiles "
					+ "for smartcard profile since smartcardProfileId is null.");
		}

		// The mapping select is named after its table and trimmed by remove() with a template
		// whose only value is certProfileId; the same shape appears in the email group queries.
		SmartCrdCertProf mappingsFilter = new SmartCrdCertProf();
		mappingsFilter.setCertProfileId(Long.valueOf(1L));
		SmartCrdCertProf mappings = new SmartCrdCertProf();
		mappings.setSmartcardProfileId(smartcardProfileId);
		mappings.setName("SmartCrdCertProf");
		mappings.remove(mappingsFilter);

		CertProfile certProfile = new CertProfile();
		// The org id is placed in regAuthPinLetterId to restrict the result to the org.
		certProfile.setRegAuthPinLetterId(orgId);
		try {
			// Condition code 12 links certProfileId to the nested mapping select; a
			// DatabaseException here is turned into ServiceException.
			certProfile.addCondition("certProfileId", 12, mappings);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot get mapped certificate profiles "
					+ "for smartcard profile id '" + smartcardProfileId
					+ "' in org with ID '" + orgId + "': " + e.getMessage(), e);
		}

		final CertProfileDao certProfileDao = new CertProfileDao(this.context,
				this.session);
		return certProfileDao.findByExample(certProfile, con);
	}
}
