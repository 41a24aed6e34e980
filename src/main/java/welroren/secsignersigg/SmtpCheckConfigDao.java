package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import welroren.secpki.bo.SmtpCheckConfig;

/**
 * Data access for SMTP check configurations, at most one per organization.
 */
public class SmtpCheckConfigDao extends BaseDao<SmtpCheckConfig> {

	public SmtpCheckConfigDao(RequestContext context, DaoConfig appServer) {
		super(context, appServer);
	}

	@Override
	protected SmtpCheckConfig createBo() {
		return new SmtpCheckConfig();
	}

	/**
	 * Retrieve the SmtpCheckConfig for the passed orgId.
	 * 
	 * @param orgId Id of the organization to get the SmtpCheckConfig for
	 * @param connection Database connection.
	 * @return The SmtpCheckConfig. {@code null} if there was no result.
	 * @throws SecSignerException gets thrown when the query returns 
	 *             more than one object (per orgId)
	 */
	public SmtpCheckConfig getByOrgId(Long orgId, Connection connection) throws SQLException, SecSignerException {
		Logger.logDump("Get SmtpCheckConfig for orgId: " + orgId);
		SmtpCheckConfig example = new SmtpCheckConfig();
		example.setOrgId(orgId);
		List<SmtpCheckConfig> configs = findByExample(example, connection);
		// More than one row for one orgId breaks the one-per-organization rule and is reported
		// instead of picking one.
		if (configs.size() > 1) { 
            throw new SecSignerException("Expected exactly one SmtpCheckConfig for orgId: " + orgId 
                    + ", but found: " + configs.size()); 
        }
		return (configs.isEmpty()) ? null : configs.get(0);
	}
	
	/**
	 * Retrieve all SmtpCheckConfig objects.
	 * 
	 * @param connection Database connection.
	 * @return A list of SmtpCheckConfig objects. Empty list if there is no result.
	 * @throws SecSignerException gets thrown if there are multiple records for one orgId in the returned object list.
	 * @throws SQLException 
	 */
	public List<SmtpCheckConfig> getAllConfigs(Connection connection) throws SQLException, SecSignerException {
		Logger.logDump("Get SmtpCheckConfigs for all Orgs");
		// A null result from getAll2 is treated as no rows.
		List<SmtpCheckConfig> config = readAllBos(connection);
		if (config == null) {
			Logger.logTrace("Found no SmtpCheckConfigs in the database");
			config = new ArrayList<>();
		} else {
            Set<Long> set = new HashSet<>();
            for (SmtpCheckConfig smtpSignConfig : config) {
                // Set.add returns false for an orgId already seen, so the first duplicate aborts
                // the whole read. Several configs with a null orgId also count as duplicates.
                if (!set.add(smtpSignConfig.getOrgId())) {
                    throw new SecSignerException("Expected exactly one SmtpCheckConfig for orgId "
                            + smtpSignConfig.getOrgId());
                }
            }
		}
		return config;
	}

	/**
	 * Loads all default SmtpCheckConfig properties from the properties file.
	 * 
	 * @param requestContext
	 * @param connection Database connection.
	 * @return The properties file config as SmtpCheckConfig object.
	 */
	public SmtpCheckConfig readFromProperties(RequestContext requestContext, Connection connection) {
		Logger.logTrace("Read SmtpCheckConfig properties from file");
		ServerConfig settings = context.getSettings();
		SmtpCheckConfig config = new SmtpCheckConfig();
		// Without a configured short name, the orgId stays null, so the result cannot be passed to
		// updateConfig, which requires an orgId.
		if (settings.getSigCheckOrgShortName() != null) {
			config.setOrgId(OrgDao.findOrgIdByShortName(settings.getSigCheckOrgShortName(), requestContext, connection));
		}
		config.setPort(settings.getSigCheckPort());
		config.setSuffix(settings.getSigCheckSuffix());
		config.setBindAddress(settings.getSigCheckBindAddress());
		config.setListenBacklog(settings.getSigCheckListenBacklog());
		config.setSmtpDomain(settings.getSigCheckDomain());
		config.setSendtoPort(settings.getSigCheckSendToPort());
		config.setSendtoAddress(settings.getSigCheckSendToAddress());
		config.setSendtoAuthUsername(settings.getSigCheckSendToAuthUsername());
		config.setSendtoAuthPassword(settings.getSigCheckSendToAuthPassword());
		config.setSendtoTls(settings.isSigCheckSendToTls());
		config.setSendtoStartTls(Boolean.valueOf(settings.getSigCheckSendToStartTls()));
		config.setSendtoPlaintext(Boolean.valueOf(settings.getSigCheckSendToPlainTextOnly()));
		config.setOkSubject(settings.getSigCheckOkSubject());
		config.setOkRecipient(settings.getSigCheckOkRecipient());
		config.setInvalidReject(settings.isSigCheckInvalidReject());
		config.setInvalidSubject(settings.getSigCheckInvalidSubject());
		config.setInvalidRecipient(settings.getSigCheckInvalidRecipient());
		config.setNosigReject(settings.isSigCheckNoSigReject());
		config.setNosigSubject(settings.getSigCheckNoSigSubject());
		config.setNosigRecipient(settings.getSigCheckNoSigRecipient());
		return config;
	}

	/**
	 * Update a SmtpCheckConfig to the database.
	 *  
	 * @param config The updated SmtpCheckConfig object.
	 * @param connection Database connection.
	 * @return The id of the updated config if update was successful.
	 * @throws SecSignerException 	If the update failed or the config was not found in the database.
	 * @throws SQLException 
	 */
	public Long updateConfig(SmtpCheckConfig config, Connection connection) throws SecSignerException, SQLException {
		// Updates the existing row of config's organization, matched by its stored id, not by the
		// id inside config.
		Logger.logDump("Update SmtpCheckConfig");
		Objects.requireNonNull(config.getOrgId(), "Cannot update SmtpCheckConfig for an orgId, because orgId is null");
		SmtpCheckConfig prevConfig = getByOrgId(config.getOrgId(), connection);
		// getByOrgId returns null when the organization has no configuration, which is reported
		// as the documented SecSignerException.
		if (prevConfig == null) {
			throw new SecSignerException("Can not update SmtpCheckConfig: Config not found in database");
		}
		Long configId = prevConfig.getId();

		SmtpCheckConfig whereConfig = new SmtpCheckConfig();
		whereConfig.setId(configId);

		long numUpdated = 0;
		try {
			Logger.logTrace("Update SmtpCheckConfig in database for orgId: " + config.getOrgId());
			// dateCreated and createdBy are passed as the named fields for validateFields.
			validateFields(config, Arrays.asList("dateCreated", "createdBy"));
			numUpdated = update(config, whereConfig, connection);
		} catch (BoException e) {
			throw new SecSignerException("Cannot update SmtpCheckConfig: " + e.getMessage(), e);
		}
		// Anything but exactly one changed row counts as failure, for example if the row
		// disappeared after it was read.
		if (numUpdated != 1) {
			throw new SecSignerException("Can not update SmtpCheckConfig: Config not found in database");
		} else {
			return configId;
		}
	}
}
