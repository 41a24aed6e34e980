package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import welroren.secpki.bo.SmtpSignConfig;

/**
 * Data access for SMTP sign configurations, at most one per organization.
 */
public class SmtpSignConfigDao extends BaseDao<SmtpSignConfig> {

	public SmtpSignConfigDao(RequestContext context, DaoConfig appServer) {
		super(context, appServer);
	}

	@Override
	protected SmtpSignConfig createBo() {
		return new SmtpSignConfig();
	}

	/**
	 * Retrieve the SmtpSignConfig for the passed orgId.
	 * 
	 * @param orgId Id of the organization to get the SmtpSignConfig for
	 * @param connection Database connection.
	 * @return The SmtpSignConfig. {@code null} if there was no result.
	 * @throws SecSignerException gets thrown when the query returns 
	 *             more than one object (per orgId)
	 */
	public SmtpSignConfig getByOrgId(Long orgId, Connection connection) throws SQLException, SecSignerException {
		Logger.logDump("Get SmtpSignConfig for orgId " + orgId);
		SmtpSignConfig example = new SmtpSignConfig();
		example.setOrgId(orgId);
		List<SmtpSignConfig> configs = findByExample(example, connection);
		// More than one row for one orgId breaks the one-per-organization rule.
		if (configs.size() > 1) { 
		    throw new SecSignerException("Expected exactly one SmtpSignConfig for orgId " + orgId 
		            + ", but found " + configs.size()); 
		}
		return (configs.isEmpty()) ? null : configs.get(0);
	}

	/**
	 * Retrieve all SmtpSignConfigs from the database.
	 * 
	 * @param connection Database connection.
	 * @return List of SmtpSignConfig objects of all orgs.
	 * 			Empty List if there is no result.
	 * @throws SQLException
	 */
	public List<SmtpSignConfig> getAllConfigs(Connection connection) throws SQLException, SecSignerException {
		Logger.logDump("Get SmtpSignConfigs for all orgs");
		List<SmtpSignConfig> config = readAllBos(connection);
		if (config == null) { 
		    Logger.logTrace("Found no SmtpSignConfigs in the database");
		    // The empty result is immutable, unlike the returned list when rows exist.
		    return Collections.emptyList(); 
		} else {
            Set<Long> set = new HashSet<>();
            for (SmtpSignConfig smtpSignConfig : config) {
                // The first repeated orgId aborts the whole read.
                if (!set.add(smtpSignConfig.getOrgId())) {
                    throw new SecSignerException("Expected exactly one SmtpSignConfig for orgId " 
                            + smtpSignConfig.getOrgId());
                }
            }
		}
		return config;
	}

	/**
	 * Loads all default SmtpSignConfig properties from the properties file.
	 * 
	 * @param orgId
	 * @return The properties file config as SmtpSignConfig object.
	 */
	public SmtpSignConfig readFromProperties(Long orgId) {
		Logger.logTrace("Read SmtpSignConfig from properties file");
		ServerConfig settings = context.getSettings();

		SmtpSignConfig config = new SmtpSignConfig();
		config.setOrgId(orgId);
		config.setPort(settings.getSmtpPort());
		config.setBindAddress(settings.getSmtpBindAddress());
		config.setListenBacklog(settings.getSmtpListenBacklog());
		config.setSmtpDomain(settings.getSmtpDomain());
		config.setSendToPort(settings.getSmtpSendToPort());
		config.setSendToAddress(settings.getSmtpSendToAddress());
		config.setSendToAuthUsername(settings.getSmtpSendToAuthUsername());
		config.setSendToAuthPassword(settings.getSmtpSendToAuthPassword());
		config.setSendToTls(settings.isSmtpSendToTls());
		config.setSendToStartTls(null == settings.getSmtpSendToStartTls() ? null : Boolean.valueOf(settings.getSmtpSendToStartTls()));
		config.setSendToPlaintext(null == settings.getSmtpSendToPlainTextOnly() ? null : Boolean.valueOf(settings.getSmtpSendToPlainTextOnly()));
		config.setCopyAllToDebugDir(settings.isCopyAllMailsToDebugDir());
		config.setCopyUsigToDebugDir(settings.isCopyUnsignedMailsToDebugDir());
		config.setCopyErrToDebugDir(settings.isCopyErrorMailsToDebugDir());
		config.setErrormsgSender(settings.getSmtpErrorMsgSender());
		config.setSign(settings.isSmtpSignEnabled());
		config.setSendReport(settings.isSendReportWithSignedMails());
		config.setArchiveSignedMails(settings.isArchiveSignedMails());
		config.setKeepFileRecordDir(settings.getKeepFileRecordDir());
		config.setFileRecordDailyDir(settings.isKeepFileRecordInDailySubdir());
		config.setSignCondition(settings.getSignCondition());
		config.setIncludeSigIntoPdf(settings.isSignIncludeSigInPdf());
		config.setFilenameHeaderName(settings.getFilenameHeaderName());
		config.setMaxRetry(settings.getSmtpMaxRetry());
		config.setRetryMaxWaitTime(settings.getSmtpRetryMaxWaitTime());
		config.setWarnmailThreshold(settings.getSmtpRetryWarnMailThreshold());
		config.setAdminmailThreshold(settings.getSmtpRetryAdminWarnMailThreshold());
		config.setSendToTimeout(settings.getSmtpSendToTimeout());
		config.setLogPartDetails(settings.isLogPartDetails());
		config.setUseOversigTsServer(SmtpSignConfig.DEFAULT_FALSE);
		
		return config;
	}

	/**
	 * Update a SmtpSignConfig to the database.
	 * 
	 * @param config The updated SmtpSignConfig object.
	 * @param connection Database connection.
	 * @return The id of the updated config if update was successful.
	 * @throws SecSignerException 	If the update failed or the config was not found in the database.
	 * @throws SQLException
	 */
	public Long updateConfig(SmtpSignConfig config, Long orgId, Connection connection)
			throws SecSignerException, SQLException {
		Logger.logDump("Update SmtpSignConfig");
		Objects.requireNonNull(config.getOrgId(), "Cannot update smtp sign config for an orgId, because orgId is null.");
		SmtpSignConfig prevConfig = getByOrgId(config.getOrgId(), connection);
		// A missing configuration makes getByOrgId return null.
		if (prevConfig == null) {
			throw new SecSignerException("Can not update SmtpSignConfig: Config not found in database");
		}
		Long configId = prevConfig.getId();

		SmtpSignConfig whereConfig = new SmtpSignConfig();
		whereConfig.setId(configId);

		long numUpdated = 0;
		try {
			Logger.logTrace("Update SmtpSignConfig in the database for orgId " + config.getOrgId());
			// dateCreated and createdBy are passed as the named fields for validateFields.
			validateFields(config, Arrays.asList("dateCreated", "createdBy"));
			numUpdated = update(config, whereConfig, connection);
		} catch (BoException e) {
			throw new SecSignerException("Cannot update smtp sign config: " + e.getMessage(), e);
		}
		
		// Exactly one changed row is required; anything else counts as failure.
		if (numUpdated != 1) {
			throw new SecSignerException("Can not update SmtpSignConfig: Config not found in database");
		} else {
			return configId;
		}
	}
}
