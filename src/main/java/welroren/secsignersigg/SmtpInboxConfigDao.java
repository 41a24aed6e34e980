package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import welroren.secpki.bo.SmtpInboxConfig;

/**
 * Data access for SMTP inbox configurations, at most one per organization.
 */
public class SmtpInboxConfigDao extends BaseDao<SmtpInboxConfig> {

	public SmtpInboxConfigDao(RequestContext context, DaoConfig appServer) {
		super(context, appServer);
	}

	@Override
	protected SmtpInboxConfig createBo() {
		return new SmtpInboxConfig();
	}

	/**
	 * Retrieve the SmtpInboxConfig for the passed orgId.
	 * 
	 * @param orgId Id of the organization to get the SmtpInboxConfig for
	 * @param connection Database connection.
	 * @return The SmtpInboxConfig. {@code null} if there was no result.
	 * @throws SecSignerException gets thrown when the query returns 
	 *             more than one object (per orgId)
	 */
	public SmtpInboxConfig getByOrgId(Long orgId, Connection connection) throws SQLException, SecSignerException {
		Logger.logDump("Get SmtpInboxConfig for orgId " + orgId);
		SmtpInboxConfig example = new SmtpInboxConfig();
		example.setOrgId(orgId);
		List<SmtpInboxConfig> configs = findByExample(example, connection);
		// More than one row for one orgId breaks the one-per-organization rule.
		if (configs.size() > 1) { 
            throw new SecSignerException("Expected exactly one SmtpInboxConfig for orgId " + orgId + ", but found " 
                    + configs.size()); 
        }
		return (configs.isEmpty()) ? null : configs.get(0);
	}

	/**
	 * Retrieve all SmtpInboxConfigs from the database.
	 * 
	 * @param connection Database connection.
	 * @return A List of SmtpInboxConfig objects of all orgs. Empty list if there is no result.
	 * @throws SecSignerException gets thrown if there are multiple records for one orgId in the returned object list.
	 * @throws SQLException 
	 */
	public List<SmtpInboxConfig> getAllConfigs(Connection connection) throws SQLException, SecSignerException {
		Logger.logDump("Get SmtpInboxConfig for all orgs");
		// A null result from getAll2 is treated as no rows.
		List<SmtpInboxConfig> config = readAllBos(connection);
		if (config == null) { 
		    Logger.logTrace("Found no SmtpInboxConfigs in the database");
		    config = new ArrayList<>();
		} else {
            Set<Long> set = new HashSet<>();
            for (SmtpInboxConfig smtpSignConfig : config) {
                // The first repeated orgId aborts the whole read; the message names
                // SmtpInboxClient although configs are being checked.
                if (!set.add(smtpSignConfig.getOrgId())) {
                    throw new SecSignerException("Expected exactly one SmtpInboxClient for orgId " 
                            + smtpSignConfig.getOrgId());
                }
            }
		}
		return config;
	}
	
	/**
	 * Loads all default SmtpInboxConfig properties from the properties file.
	 * 
	 * @param orgId
	 * @return The properties file config as SmtpInboxConfig object.
	 */
	public SmtpInboxConfig readFromProperties(Long orgId) {
		Logger.logTrace("Read SmtpInboxConfig from properties file");
		ServerConfig settings = context.getSettings();

		SmtpInboxConfig config = new SmtpInboxConfig();
		config.setOrgId(orgId);
		config.setPort(settings.getInboxPort());
		config.setBindAddress(settings.getInboxBindAddress());
		config.setListenBacklog(settings.getInboxListenBacklog());
		config.setInboxDomain(settings.getInboxDomain());
		return config;
	}

	/**
	 * Update a SmtpInboxConfig to the database.
	 * 
	 * @param config The updated SmtpInboxConfig object.
	 * @param connection Database connection.
	 * @return The id of the updated config if update was successful.
	 * @throws SecSignerException 	If the update failed or the config was not found in the database.
	 * @throws SQLException 
	 */
	public Long updateConfig(SmtpInboxConfig config, Connection connection)
			throws SQLException, SecSignerException {
		// Updates the existing row of config's organization, matched by its stored id.
		Logger.logDump("Update SmtpInboxConfig");
		Objects.requireNonNull(config.getOrgId(), "Can not update SmtpInboxConfig for an orgId, because orgId is null.");

		SmtpInboxConfig prevConfig = getByOrgId(config.getOrgId(), connection);
		// A missing configuration makes getByOrgId return null.
		if (prevConfig == null) {
			throw new SecSignerException("Can not update SmtpInboxConfig: Config not found in database");
		}
		Long configId = prevConfig.getId();
		SmtpInboxConfig whereConfig = new SmtpInboxConfig();
		whereConfig.setId(configId);
		long numUpdated = 0;
		try {
			Logger.logTrace("Update SmtpInboxConfig in the database for orgId: " + config.getOrgId());
			// dateCreated and createdBy are passed as the named fields for validateFields.
			validateFields(config, Arrays.asList("dateCreated", "createdBy"));
			numUpdated = update(config, whereConfig, connection);
		} catch (BoException e) {
			throw new SecSignerException("Can not update SmtpInboxConfig: " + e.getMessage(), e);
		}
		// Exactly one changed row is required; anything else counts as failure.
		if (numUpdated != 1) {
			throw new SecSignerException("Can not update SmptInboxConfig: Config not found in database");
		} else {
			return configId;
		}
	}
}
