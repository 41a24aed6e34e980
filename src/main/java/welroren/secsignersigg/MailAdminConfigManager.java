/*
 * Reads and writes the single mail-admin config row allowed per org, on top of BaseDao, and merges
 * server-property settings into it. Each setting has a value field and a matching Prop field that
 * holds the last value taken from the properties. When a stored config exists,
 * updateFromProperties compares the stored value, the previous Prop value and the new Prop value
 * for each setting, so that edits made from the dashboard are not overwritten. When no config is
 * stored, the property values are inserted as they are. The property side can come from
 * buildFromProperties, which fills only the Prop fields from the server settings.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import welroren.mail.SmtpHostPort;
import welroren.secpki.bo.MailAdminConfig;

public class MailAdminConfigManager extends BaseDao<MailAdminConfig> {

	public MailAdminConfigManager(RequestContext context, DaoConfig session) {
		super(context, session);
	}

	@Override
	protected MailAdminConfig createBo() {
		return new MailAdminConfig();
	}

	/**
	 * Searches by example with only the org ID set. Returns the single match, or null when there
	 * is none, and throws when more than one row matches. A null orgId fails with a
	 * NullPointerException before any query is made.
	 */
	public MailAdminConfig findByOrgId(Long orgId, Connection dbConn) throws SQLException, SecSignerException
	{
		Objects.requireNonNull(orgId, "Cannot get MailAdminConfig. OrgId is null");

		MailAdminConfig bo = new MailAdminConfig();
		bo.setOrgId(orgId);
		List<MailAdminConfig> configs = findByExample(bo, dbConn);

		// The duplicate check comes first, so a bad table is reported rather than silently using
		// its first row.
		if (configs.size() > 1)
			throw new SecSignerException("Expected none or one MailAdminConfig for org with orgId " + orgId);
		else if (CollectionUtils.isNotEmpty(configs))
			return configs.get(0);
		else
			return null;
	}

	/**
	 * Returns every stored config, or an empty list when the read gives null. Fails on the first
	 * org ID that is seen twice.
	 */
	public List<MailAdminConfig> findAll(Connection dbConn) throws SQLException, SecSignerException
	{
		List<MailAdminConfig> configs = readAllBos(dbConn);

		if (configs == null)
			return Collections.emptyList();

		// Each org should only have none or one MailAdminConfig.
		Set<Long> orgIds = new HashSet<>();
		// HashSet.add returns false for a repeat. For org IDs 5, 7, 5 the loop throws at the third
		// row and names 5. Two rows with a null org ID also count as a repeat.
		for (MailAdminConfig config : configs) {
			if (!orgIds.add(config.getOrgId()))
				throw new SecSignerException("Expected exactly one MailAdminConfig for org with orgId " + config.getOrgId());
		}

		return configs;
	}

	/** Creates a MailAdminConfig that contains the values from the properties file. */
	public MailAdminConfig buildFromProperties(Long orgId) {

		// The orgId is not checked here; only the insert path of updateFromProperties requires it.
		ServerConfig settings = context.getSettings();
		MailAdminConfig config = new MailAdminConfig();

		config.setOrgId(orgId);
		config.setToAddressProp(settings.getMailAdminTo());
		config.setFromAddressProp(settings.getMailAdminFrom());
		config.setReplyToAddressProp(settings.getMailAdminReplyTo());

		// Without a configured SMTP server, the host, user, port, password, TLS and plaintext Prop
		// fields are all null.
		SmtpHostPort smtpServer = settings.getMailAdminSmtpServer();
		config.setProviderProp(smtpServer != null ? smtpServer.getHostName() : null);
		config.setPrvAuthUserProp(smtpServer != null ? smtpServer.getAuthUserName() : null);
		config.setPrvPortProp(smtpServer != null ? smtpServer.getPort() : null);
		config.setPrvAuthPwdProp(smtpServer != null ? smtpServer.getAuthPassword() : null);

		// Unlike its neighbours, this field becomes false, not null, when no SMTP server is
		// configured.
		config.setPrvStartTls(smtpServer != null && smtpServer.isTls());
		config.setPrvTlsProp(smtpServer != null ? smtpServer.isStartTlsToBeUsed() : null);
		config.setPrvPlaintextProp(smtpServer != null ? smtpServer.isSendPlainTextOnly() : null);

		config.setStartSendMailProp(settings.isStartupSendAdminEmail());
		config.setSendErrorMailProp(settings.isMailAdminSenderrorEmail());

		config.setMinIntervalProp(settings.getMailAdminMinimumInterval());
		config.setOcspErrIntvProp(settings.getOcspErrorMinimumInterval());

		return config;
	}

	/** Inserts the properties' config or updates the stored config with changed properties' values. */
	public void updateFromProperties(MailAdminConfig temp, MailAdminConfig propConfig, Connection dbConn) throws SecSignerException, SQLException, BoException
	{
		// A null propConfig always throws, even before checking whether temp is null.
		Objects.requireNonNull(propConfig, "Cannot update with values from properties. MailAdminConfig propConfig is null");

		// Insert with values from properties.
		if (temp == null) {
			// Insert path: the value fields are filled from the Prop fields first, so the stored
			// value and the recorded property value start out equal.
			Objects.requireNonNull(propConfig.getOrgId(), "Cannot insert MailAdminConfig. OrgId is null");
			syncValues(propConfig);
			save(propConfig, dbConn);
			return;
		}

		// Each call passes a name used in log lines, the stored value, the last recorded property
		// value and the new property value. The setter writes both the value and its Prop field so
		// they stay equal once a change is applied.
		applyPropertyChange("toAddress", temp.getToAddress(), temp.getToAddressProp(), propConfig.getToAddressProp(),
			v -> { temp.setToAddress((String)v); temp.setToAddressProp((String)v); });

		applyPropertyChange("fromAddress", temp.getFromAddress(), temp.getFromAddressProp(), propConfig.getFromAddressProp(),
			v -> { temp.setFromAddress((String)v); temp.setFromAddressProp((String)v); });

		applyPropertyChange("replyToAddress", temp.getReplyToAddress(), temp.getReplyToAddressProp(), propConfig.getReplyToAddressProp(),
			v -> { temp.setReplyToAddress((String)v); temp.setReplyToAddressProp((String)v); });

		applyPropertyChange("provider", temp.getProvider(), temp.getProviderProp(), propConfig.getProviderProp(),
			v -> { temp.setProvider((String)v); temp.setProviderProp((String)v); });

		applyPropertyChange("prvPort", temp.getPrvPort(), temp.getPrvPortProp(), propConfig.getPrvPortProp(),
			v -> { temp.setPrvPort((Integer)v); temp.setPrvPortProp((Integer)v); });

		applyPropertyChange("prvAuthUser", temp.getPrvAuthUser(), temp.getPrvAuthUserProp(), propConfig.getPrvAuthUserProp(),
			v -> { temp.setPrvAuthUser((String)v); temp.setPrvAuthUserProp((String)v); });

		applyPropertyChange("prvAuthPwd", temp.getPrvAuthPwd(), temp.getPrvAuthPwdProp(), propConfig.getPrvAuthPwdProp(),
			v -> { temp.setPrvAuthPwd((String)v); temp.setPrvAuthPwdProp((String)v); });

		applyPropertyChange("prvTls", temp.getPrvTls(), temp.getPrvStartTls(), propConfig.getPrvStartTls(),
			v -> { temp.setPrvTls((Boolean)v); temp.setPrvStartTls((Boolean)v); });

		applyPropertyChange("prvStartTls", temp.getPrvPlaintext(), temp.getPrvTlsProp(), propConfig.getPrvTlsProp(),
			v -> { temp.setPrvPlaintext((Boolean)v); temp.setPrvTlsProp((Boolean)v); });

		applyPropertyChange("prvPlaintext", temp.getPrvStartTlsProp(), temp.getPrvPlaintextProp(), propConfig.getPrvPlaintextProp(),
			v -> { temp.setPrvStartTlsProp((Boolean)v); temp.setPrvPlaintextProp((Boolean)v); });

		// A null or false property value becomes false, so once applied these two flags are never
		// stored as null.
		applyPropertyChange("startSendMail", temp.getStartSendMail(), temp.getStartSendMailProp(), propConfig.getStartSendMailProp(),
			v -> { Boolean b = v != null && (Boolean)v; temp.setStartSendMail(b); temp.setStartSendMailProp(b); });

		applyPropertyChange("sendErrorMail", temp.getSendErrorMail(), temp.getSendErrorMailProp(), propConfig.getSendErrorMailProp(),
			v -> { Boolean b = v != null && (Boolean)v; temp.setSendErrorMail(b); temp.setSendErrorMailProp(b); });

		applyPropertyChange("minInterval", temp.getMinInterval(), temp.getMinIntervalProp(), propConfig.getMinIntervalProp(),
			v -> { temp.setMinInterval((Integer)v); temp.setMinIntervalProp((Integer)v); });

		applyPropertyChange("ocspErrIntv", temp.getOcspErrIntv(), temp.getOcspErrIntvProp(), propConfig.getOcspErrIntvProp(),
			v -> { temp.setOcspErrIntv((Integer)v); temp.setOcspErrIntvProp((Integer)v); });

		// All columns are written, so every change the merge made is stored.
		updateBoAttrs(temp, getQualifiedTableName(temp), temp.defAttributes(),
			temp.defAttributes(), dbConn);
	}

	/**
	 * Updates the row matched by org ID alone. A missing org ID throws a NullPointerException.
	 */
	public void updateConfig(MailAdminConfig temp, Connection dbConn) throws SecSignerException, SQLException, BoException
	{
		Objects.requireNonNull(temp.getOrgId(), "Cannot update MailAdminConfig without a set orgId.");

		MailAdminConfig crit = new MailAdminConfig();
		crit.setOrgId(temp.getOrgId());

		// The write set is every defined attribute except prvstarttls and prvplaintext, so those
		// stored columns keep their values.
		temp.setSelectedAttributes(attributesWithout(temp, "prvstarttls", "prvplaintext"));
		long rows = update(temp, crit, dbConn);
		// A row count other than one is only logged. For example, 0 rows when the org has no
		// stored config leaves the database unchanged and raises no exception.
		if (rows != 1)
			Logger.logError("Updating MailAdminConfig updated " + rows + " configs in the database for orgId " + temp.getOrgId());
	}

	/** Copies the properties' values into the values when inserting a new MailAdminConfig. */
	private final void syncValues(MailAdminConfig config) {

		// The value fields take the Prop values so that applyPropertyChange later sees value and
		// previous property as equal, and treats a property change as allowed.
		config.setToAddress(config.getToAddressProp());
		config.setFromAddress(config.getFromAddressProp());
		config.setProvider(config.getProviderProp());
		config.setPrvPort(config.getPrvPortProp());
		config.setPrvAuthUser(config.getPrvAuthUserProp());
		config.setPrvAuthPwd(config.getPrvAuthPwdProp());
		config.setPrvTls(config.getPrvStartTls());
		config.setPrvPlaintext(config.getPrvTlsProp());
		config.setPrvStartTlsProp(config.getPrvPlaintextProp());
		config.setStartSendMail(config.getStartSendMailProp());
		config.setSendErrorMail(config.getSendErrorMailProp());
		config.setMinInterval(config.getMinIntervalProp());
		config.setOcspErrIntv(config.getOcspErrIntvProp());
	}

	/**
	 * Decides, per setting, whether a new property value replaces the stored one and calls the
	 * setter only when it does. The password value is masked in the log. Examples: stored 25,
	 * previous 25, new 587 applies 587. Stored 465, previous 25, new 587 keeps 465 with a warning.
	 * Stored null, previous null, new 587 applies 587. Stored null, previous 25 keeps null with a
	 * warning. Comparison uses equals on the stored value.
	 */
	private static void applyPropertyChange(String propertyName, Object dbValue, Object previousPropValue,
											Object newPropValue, Consumer<Object> updateConfig)
	{
		// This case returns even when the previous property had a value, so the Prop field is not
		// cleared.
		if (dbValue == null && newPropValue == null) { // No value in db and properties.
			return;
		}
		else if (dbValue == null && previousPropValue == null) {
			// Neither db nor previous properties have a value, the properties file value is taken.
			Logger.logInfo("MailAdminConfigBL: Property file changed property " + propertyName + ':' + ("prvAuthPwd".equals(propertyName) ? "****" : newPropValue) +". Updating value in database.");
			updateConfig.accept(newPropValue);
		}
		else if (dbValue == null) {
			// The db value was removed while the previous properties had one.
			Logger.logWarning("MailAdminConfigBL: Property file tried to update property "
					+ propertyName + ". Not allowed, because property was already changed via dashboard.");
		}
		else if (dbValue.equals(newPropValue)) {
			// The db already holds the properties value. Nothing to do here.
			return;
		}
		else if (!dbValue.equals(previousPropValue)) {
			// The config was changed from the dashboard. The dashboard overrules the properties' config.
			Logger.logWarning("MailAdminConfigBL: Property file tried to update property "
					+ propertyName + ". Not allowed, because property was already changed via dashboard.");
		}
		else {
			// The properties were changed and the value was not changed from the dashboard.
			Logger.logInfo("MailAdminConfigBL: Property file changed property " + propertyName + ':' + ("prvAuthPwd".equals(propertyName) ? "****" : newPropValue) +". Updating value in database.");
			updateConfig.accept(newPropValue);
		}
	}

	/** The attributes of a config without the given ones, which are compared ignoring case. */
	private static String[] attributesWithout(MailAdminConfig config, String... excluded) {
		List<String> result = new ArrayList<>();
		// Keeps the order of defAttributes. Excluded names that are not among the attributes have
		// no effect.
		for (String attribute : config.defAttributes()) {
			if (!StringUtil.containsValue(excluded, attribute, true))
				result.add(attribute);
		}
		return result.toArray(new String[0]);
	}
}
