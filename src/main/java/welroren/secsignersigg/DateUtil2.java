package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.IntSummaryStatistics;
import java.util.Properties;

/**
 * The licence settings of the server: the features and yearly limits of the signed licence file
 * that the setting "welroren.licence" names. {@link Licence} checks the file's signature and its
 * trusted signer; the signed content is an XML properties document whose keys are the feature
 * names ("SignaturePortal" = "true") and the limits ("MaxOrgs" = "5"; 0 means unlimited).
 *
 * Without a loaded licence every feature is refused and every limit query fails.
 */
public class DateUtil2
{
	/** The licence's values, or {@code null} if no valid licence is loaded. */
	private final Properties values;
	/**
	 * Null when no licence is loaded.
	 */
	private final Date licenceFileDate;
	/**
	 * Why no licence is loaded; null once a licence is loaded.
	 */
	private final String problem;

	/**
	 * A null values object marks a licence that refuses every feature and fails every limit query.
	 */
	private DateUtil2(Properties values, Date licenceFileDate, String problem)
	{
		this.values = values;
		this.licenceFileDate = licenceFileDate;
		this.problem = problem;
	}

	/** Loads the licence file that the settings name; a missing or invalid file gives a licence that refuses all. */
	public static DateUtil2 load(String path)
	{
		// A blank path counts as unset, and the path is trimmed before use.
		if (path == null || path.trim().isEmpty()) {
			Logger.logError("No licence file is configured (welroren.licence).");
			return new DateUtil2(null, null, "no licence file configured");
		}
		try {
			return fromSignedLicence(Files.readAllBytes(new File(path.trim()).toPath()));
		}
		catch (IOException | ParseException e) {
			Logger.logError("Cannot use the licence file '" + path + "': " + e.getMessage());
			return new DateUtil2(null, null, e.getMessage());
		}
	}

	/** Reads the licence values out of a signed licence; the signature is checked by {@link Licence}. */
	public static DateUtil2 fromSignedLicence(byte[] content) throws ParseException, IOException
	{
		// Values are read only after the Licence constructor accepts the content; if it throws, no
		// values are read.
		Licence licence = new Licence(content);
		Properties values = new Properties();
		// A malformed XML document raises InvalidPropertiesFormatException, an IOException, so
		// load turns it into a refusing licence as well.
		values.loadFromXML(new ByteArrayInputStream(licence.getLicenceXml()));
		return new DateUtil2(values, licence.getTimestamp(), null);
	}

	public static Date now()
	{
		return new Date();
	}

	/** Returns the start of the current counting year: January 1st, 0:00 of this year. */
	public static Date getStartOfCountingYear()
	{
		// Uses the default time zone; any moment of a year gives January 1st, 00:00:00.000 local
		// time.
		Calendar cal = new GregorianCalendar();
		cal.set(cal.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
		// set(year, month, day, hour, minute, second) keeps the current milliseconds, which would
		// make the start up to 999 ms late.
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	public boolean isLicenceSet()
	{
		return values != null;
	}

	/** Returns the date of the licence file, its signing time. */
	public Date getLicenceFileDate()
	{
		return licenceFileDate;
	}

	/** Returns whether the licence holds a feature; without a licence, no feature is held. */
	private boolean has(String feature)
	{
		// A feature is held only for the value "true" in any case; a missing key, "yes" or "1" all
		// mean not held.
		return values != null && Boolean.parseBoolean(values.getProperty(feature, "false").trim());
	}

	/** Returns a limit of the licence, 0 for unlimited; without a licence the query fails. */
	private long limit(String name)
	{
		// Throws instead of returning 0, because 0 means unlimited and a missing licence must not
		// read as unlimited.
		if (values == null) {
			throw new IllegalStateException("No valid licence is loaded: " + problem);
		}
		String value = values.getProperty(name);
		// A missing key gives 0, unlimited; " 5 " gives 5, and a value that is no number throws
		// NumberFormatException.
		return value == null ? 0 : Long.parseLong(value.trim());
	}

	/**
	 * Returns whether the licence allows a server process or data process. A name the licence does
	 * not mention is allowed only if {@code unlistedAllowed}; a refusal is logged if {@code logRefusal}.
	 */
	public boolean isLicensed(String name, boolean unlistedAllowed, boolean logRefusal)
	{
		// A listed name is decided by its value alone: "X" = "false" is refused even with
		// unlistedAllowed. Without a licence every name is refused.
		boolean allowed = values != null
				&& (values.containsKey(name) ? has(name) : unlistedAllowed);
		if (!allowed && logRefusal) {
			Logger.logWarning("The licence does not allow '" + name + "'.");
		}
		return allowed;
	}

	public boolean isDataProcessAllowed(String name, boolean unlistedAllowed, boolean logRefusal)
	{
		return isLicensed(name, unlistedAllowed, logRefusal);
	}

	/**
	 * The key is "CustomerCa." plus the ID, e.g. "CustomerCa.12" for ID 12.
	 */
	public boolean isCustomerCa(int trustCenterId)
	{
		return has("CustomerCa." + trustCenterId);
	}

	/**
	 * Returns the lowest and the highest ID of the customer CAs that the licence holds ("CustomerCa.ID"),
	 * none if it holds no customer CA.
	 */
	public Integer[] getCustomerCaIdBounds()
	{
		// Only keys whose value is true count. CustomerCa.3=true, CustomerCa.7=true and
		// CustomerCa.5=false give {3, 7}. A suffix that is no number throws NumberFormatException.
		IntSummaryStatistics ids = (values == null ? new Properties() : values).stringPropertyNames().stream()
				.filter(name -> name.startsWith("CustomerCa.") && has(name))
				.mapToInt(name -> Integer.parseInt(name.substring("CustomerCa.".length()).trim())).summaryStatistics();
		// An empty array rather than null when no customer CA is held.
		return ids.getCount() == 0 ? new Integer[0] : new Integer[] { ids.getMin(), ids.getMax() };
	}

	/**
	 * Each flag below is false without a licence, for a missing key, and for any value other than
	 * "true".
	 */
	public boolean isSignaturePortalEnabled() { return has("SignaturePortal"); }
	public boolean isSignatureServiceEnabled() { return has("SignatureService"); }
	public boolean isOidcIdpEnabled() { return has("OidcIdp"); }
	public boolean isSamlIdpEnabled() { return has("SamlIdp"); }
	public boolean isIdentityBrokerEnabled() { return has("IdentityBroker"); }
	public boolean isRemoteSignatureEnabled() { return has("RemoteSignature"); }
	public boolean isRemSigHstryAllowed() { return has("RemoteSignatureHistory"); }
	public boolean isFidoEnabled() { return has("Fido"); }
	public boolean isEidEnabled() { return has("Eid"); }
	public boolean isTotpEnabled() { return has("Totp"); }
	public boolean isSmsEnabled() { return has("Sms"); }
	public boolean isMailOtpEnabled() { return has("MailOtp"); }
	public boolean isMobileAuthEnabled() { return has("MobileAuth"); }
	public boolean isSecSignerLicensed() { return has("SecSigner"); }
	public boolean isSecSignIdEnabled() { return has("SecSignId"); }
	public boolean isSecSignIdPortalEnabled() { return has("SecSignIdPortal"); }
	public boolean isSecSignIdApiEnabled() { return has("SecSignIdApi"); }
	public boolean isSecSignIdServerEnabled() { return has("SecSignIdServer"); }
	public boolean isSecSignIdCloudEnabled() { return has("SecSignIdCloud"); }
	public boolean isSealingEnabled() { return has("Sealing"); }
	public boolean isQualifiedSignatureEnabled() { return has("QualifiedSignature"); }
	public boolean isActionType20Licensed() { return has("ActionType20"); }
	public boolean isActionType22Licensed() { return has("ActionType22"); }
	public boolean isActionType23Licensed() { return has("ActionType23"); }
	public boolean isFormFillLicensed() { return has("FormFill"); }
	public boolean isFormEditorEnabled() { return has("FormEditor"); }
	public boolean isFormPlusEnabled() { return has("FormPlus"); }
	public boolean isPublicValidatorAllowed() { return has("PublicValidator"); }
	public boolean isProcessWithoutLoginAllowed() { return has("ProcessWithoutLogin"); }
	public boolean isForwardingAllowed() { return has("Forwarding"); }
	public boolean isFixedReminderEnabled() { return has("FixedReminder"); }
	public boolean isExtUserDataDeletionEnabled() { return has("ExtUserDataDeletion"); }
	public boolean isCertGenEnabled() { return has("CertGen"); }
	public boolean isArchiSafeEnabled() { return has("ArchiSafe"); }
	public boolean hasCsmOption() { return has("CertServiceManager"); }
	public boolean hasUserCertOption() { return has("UserCert"); }
	public boolean hasCertWarning() { return has("CertWarning"); }
	public boolean hasLicenceOption() { return has("LicenceOption"); }
	public boolean isWorkflowEnabled() { return has("Workflow"); }
	public boolean isArchiveEnabled() { return has("Archive"); }
	public boolean isFormsEnabled() { return has("Forms"); }
	public boolean isOidcEnabled() { return has("Oidc"); }
	public boolean isSamlSpEnabled() { return has("SamlSp"); }
	public boolean isPinAccountPluginEnabled() { return has("PinAccountPlugin"); }
	public boolean isSecSignerWebRunEnabled() { return has("SecSignerWebRun"); }
	public boolean isUploadDocumentsEnabled() { return has("UploadDocuments"); }
	public boolean isWorkflowMailInboxEnabled() { return has("WorkflowMailInbox"); }
	public boolean isCustomerSealEnabled() { return has("CustomerSeal"); }
	public boolean isAutoSigPosEnabled() { return has("AutoSigPos"); }
	public boolean isMultipleOrgsEnabled() { return has("MultipleOrgs"); }
	public boolean isUserContingentEnabled() { return has("UserContingent"); }

	/**
	 * Each limit below is 0 for unlimited or a missing key, and throws IllegalStateException
	 * without a licence.
	 */
	public long getLicenceUserLimit() { return limit("MaxUsers"); }
	public long getMaxOrgs() { return limit("MaxOrgs"); }
	public long getExternalUserLimit() { return limit("MaxExternalUsers"); }
	public long getSignedDocHashLimit() { return limit("MaxSignedDocHashes"); }
	public long getCreatedEmailSigsLimit() { return limit("MaxEmailSignatures"); }
	public long getSecRouterCertLoginsLimit() { return limit("MaxSecRouterCertLogins"); }
	public long getMaxSignatureVerifications() { return limit("MaxSignatureVerifications"); }
	public long getMaxSignedPageVerifications() { return limit("MaxSignedPageVerifications"); }
	public long getMaxEmailSignatureVerifications() { return limit("MaxEmailSignatureVerifications"); }
	public long getMaxLocalSignatures() { return limit("MaxLocalSignatures"); }
	public long getMaxSimpleSignatures() { return limit("MaxSimpleSignatures"); }
	public long getMaxAdvancedSignatures() { return limit("MaxAdvancedSignatures"); }
	public long getMaxQualifiedSignatures() { return limit("MaxQualifiedSignatures"); }
	public long getMaxAdvancedSealSignatures() { return limit("MaxAdvancedSealSignatures"); }
	public long getMaxQualifiedSealSignatures() { return limit("MaxQualifiedSealSignatures"); }
	public long getMaxQualifiedSealIdSignatures() { return limit("MaxQualifiedSealIdSignatures"); }
	public long getMaxRemoteSignatures() { return limit("MaxRemoteSignatures"); }
	public long getMaxSimpleRemoteSignatures() { return limit("MaxSimpleRemoteSignatures"); }
	public long getMaxAdvancedRemoteSignatures() { return limit("MaxAdvancedRemoteSignatures"); }
	public long getMaxQualifiedRemoteSignatures() { return limit("MaxQualifiedRemoteSignatures"); }
	public long getMaxQualifiedRemoteSealSignatures() { return limit("MaxQualifiedRemoteSealSignatures"); }
	public long getMaxRemoteIdentifications() { return limit("MaxRemoteIdentifications"); }
	public long getMaxEidIdentifications() { return limit("MaxEidIdentifications"); }
	public long getMaxSecSignIdLogins() { return limit("MaxSecSignIdLogins"); }
	public long getMaxPasswordLogins() { return limit("MaxPasswordLogins"); }
	public long getMaxFidoLogins() { return limit("MaxFidoLogins"); }
	public long getMaxTotpLogins() { return limit("MaxTotpLogins"); }
	public long getMaxMailOtpLogins() { return limit("MaxMailOtpLogins"); }
	public long getMaxSmsLogins() { return limit("MaxSmsLogins"); }

	@Override
	public String toString()
	{
		// The TreeMap sorts the keys, so the listing has the same order on every call.
		return values == null ? "No valid licence: " + problem
				: "Licence of " + licenceFileDate + ": " + new java.util.TreeMap<>(values);
	}
}
