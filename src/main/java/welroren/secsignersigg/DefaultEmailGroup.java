package welroren.secsignersigg;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.bo.EMailGroup;
import welroren.bo.EMailPattern;
import welroren.bo.EMailPttrnType;

/**
 * Abstract default email group.
 *
 */
public abstract class DefaultEmailGroup {
	
	public static final Set<Integer> smsPatternTypeIds;
	
	public static final Set<Integer> secondaryPatternTypeIds;
	
	
	/**
	 * Initialize with the default groups.
	 */
	static
	{
		smsPatternTypeIds = Collections.unmodifiableSet(CollectionUtils.setOf(
				Integer.valueOf(56),
				Integer.valueOf(57),
				Integer.valueOf(58)
		));
		
		secondaryPatternTypeIds = Collections.unmodifiableSet(CollectionUtils.setOf(
				Integer.valueOf(71),
				Integer.valueOf(72)
		));
	}
	
	/**
	 * The folder which is checked for email pattern files that are not found in the server jar.
	 */
	public static String patternBasePath;
	
	static
	{
		// Runs in class initialization, so the configuration must already be available when this
		// class is first touched; the result is fixed for the life of the class.
		if (RequestContext.getInstance().getSettings().getPriorityServerRoot() != null) {
			final String baseDirectory = RequestContext.getInstance().getSettings().getPriorityServerRoot();
			// In file system mode the folder is the full pattern directory under the base
			// directory; otherwise it is a relative path, used only by the file fallback in
			// readPatterns.
			patternBasePath = baseDirectory + "welroren/secappserver/" + "emailpattern/pattern";
		} else {
			patternBasePath = "welroren/secappserver/";
		}
	}
	
	
	/**
	 * Get the email pattern template file name for the given email pattern type id.
	 * 
	 * @param patternTypeId The email pattern type id.
	 * @return The email template file name for the pattern type.
	 */
	private static String getPatternFileName(final Integer patternTypeId)
	{
		// The merged map is the single lookup for template file names by pattern type id, so every
		// type a group can load must have an entry in one of the two source maps or readPatterns
		// fails with "filename is null". It is merged here, not in the static block: a group class
		// initialised first runs that block while its own map is still null.
		return MapHelper.merge(SignaturePortalDefaultEmailGroup.titles, SecSignIdEmailGroup.patternFileNames2).get(patternTypeId);
	}
	
	/**
	 * Check whether this patter type is delivered by SMS.
	 * @param patternTypeId The id of the pattern type.
	 * @return <code>true</code> if it is an SMS pattern.
	 */
	public static boolean isSmsPatternType(final Integer patternTypeId)
	{
		return smsPatternTypeIds.contains(patternTypeId);
	}
	
	/**
	 * Check whether this pattern type is a secondary pattern type.
	 *
	 * @param patternTypeId The id of the pattern type.
	 * @return <code>true</code> if it is a secondary pattern type.
	 */
	public static boolean isSecondaryPatternType(final Integer patternTypeId)
	{
		return secondaryPatternTypeIds.contains(patternTypeId);
	}
	
	/**
	 * Map a pattern of a default group to a {@link RecipientData} object.
	 * 
	 * @param pattern The pattern to be converted.
	 * @return The recipient data object representation.
	 * @throws SecSignerException if the email groupe for the pattern does not exist.
	 */
	public static RecipientData toPattern(final EMailPattern pattern) throws SecSignerException
	{
		final Integer patternTypeId = pattern.getEMailPttrnTypeId();
		final DefaultEmailGroup group = getGroupForType(patternTypeId);
		// The recipient object comes from the group's own factory so configurePattern sees the
		// subclass-specific type; the group id is then overwritten with the pattern's own id.
		final RecipientData dataObj = TransferObject.copyFromBo(pattern, group.newPattern());
		final RecipientData recipientData = group.configurePattern(dataObj);
		recipientData.setGroupId(pattern.getId());
		return recipientData;
	}
	
	/**
	 * Check whether the pattern type id belongs to the signature portal default email group.
	 *
	 * @param patternTypeId The pattern type id to be checked.
	 * @return <code>true</code> if it is a pattern type of the signature portal group.
	 */
	public static boolean isOtherGroupPatternType(final Integer patternTypeId)
	{
		return SignaturePortalDefaultEmailGroup.ids.contains(patternTypeId);
	}
	
	
	/**
	 * The list of default email groups.
	 */
	private static List<DefaultEmailGroup> defaultGroups = Arrays.asList(
			new SignaturePortalDefaultEmailGroup(RequestContext.getInstance()),
			new SecSignIdEmailGroup(RequestContext.getInstance()));
	
	/**
	 * Get the default email group for the given pattern type.
	 * 
	 * @param patternTypeId The id of the pattern type.
	 * @return The group which contains the pattern.
	 * @throws SecSignerException if no default email group is found.
	 */
	public static DefaultEmailGroup getGroupForType(final Integer patternTypeId) throws SecSignerException
	{
		for (final DefaultEmailGroup group : defaultGroups) {
			if (group.isPatternTypeSupported(patternTypeId)) {
				return group;
			}
		}
		throw new SecSignerException("Did not find the default email group for email pattern with type '" + patternTypeId + "'.");
	}
	
	/**
	 * Get the default email group id for the given pattern type id and org id.
	 * 
	 * @param patternTypeId The pattern type id to get the group id.
	 * @param orgId The id of the org for which the group id is needed.
	 * @param conn The connection to the database.
	 * @return The id of the default email group found for the given org and pattern type.
	 * @throws SecSignerException if the group id cannot be found.
	 */
	public static Long getDefaultEmailGroupId(final Integer patternTypeId, final Long orgId, final Connection conn) throws SecSignerException
	{
		// Fails fast with a NullPointerException before any lookup, unlike the SecSignerException
		// used for the other failures here.
		if (orgId == null) {
			throw new NullPointerException("Cannot get default email group id. OrgId is null.");
		}
		final Long groupType = Long.valueOf(getGroupForType(patternTypeId).getGroupType());
		
		final EMailGroup emailGroup = new EMailGroup();
		emailGroup.setDefaultEMailGroup(Boolean.valueOf(true));
		emailGroup.setEMailGroupTypeId(groupType);
		emailGroup.setOrgId(orgId);

		final RequestContext serverContext = RequestContext.getInstance();
		final EMailGroupDao emailGroupDao = new EMailGroupDao(serverContext, null);
		final List<EMailGroup> emailGroups;
		try
		{
			emailGroups = emailGroupDao.findByExample(emailGroup, conn);
		}
		catch (final SQLException e)
		{
			throw new SecSignerException("Could not get the default email group list in org with ID '" + orgId + "': " + e.getMessage(), e);
		}
		// Exactly one default group of this type must exist per org; zero and more than one are
		// both errors, so a duplicate default group blocks every caller.
		if (emailGroups.isEmpty()) {
			throw new SecSignerException("Did not find the default email group for type " + patternTypeId + " in org with ID '" + orgId + "'.");
		} else if (emailGroups.size() != 1) {
			throw new SecSignerException("Found " + emailGroups.size() + " default email groups for type " + patternTypeId + " in org with ID '" + orgId + "'.");
		}
		return emailGroups.get(0).getId();
	}
	
	/**
	 * Load the patter with the given id for the given language code.
	 * 
	 * @param patternTypeId The id of the pattern type to be loaded.
	 * @param languageId The id of the language in which the pattern should be translated.
	 * @param emailGroupId The id of the email group in which the pattern should be.
	 * @param orgId The id of the organization in which the has to be found.
	 * @param conn The connection to the database.
	 * @return The email pattern of the given type and id for the given language.
	 */
	public static List<EMailPattern> loadPatterns(final Integer patternTypeId, final int languageId, final Long emailGroupId, final Long orgId, final Connection conn)
	{
		// Failures are logged and swallowed, so callers cannot tell an unsupported type or a load
		// error from a type that simply has no templates; all yield an empty list.
		final RequestContext serverContext = RequestContext.getInstance();
		final String languageCode = LanguageDao.getLanguageCode(languageId);
		for (final DefaultEmailGroup group : defaultGroups)
		{
			if (group.isPatternTypeSupported(patternTypeId))
			{
				try {
					return group.loadPatternsForType(patternTypeId, languageCode, emailGroupId, orgId, serverContext, conn);
				}
				catch (final SecSignerException | SQLException e)
				{
					Logger.logException(e);
				}
			}
		}
		return Collections.emptyList();
	}

	/**
	 * The server context.
	 */
	protected RequestContext serverContext;
	
	/**
	 * The group in which the patterns are created.
	 */
	protected EMailGroup emailGroup;
	
	
	/**
	 * Constructor.
	 * @param serverContext The context of the server.
	 */
	protected DefaultEmailGroup(final RequestContext serverContext)
	{
		this.serverContext = serverContext;
		emailGroupDao = new EMailGroupDao(serverContext, null);
	}
	
	/**
	 * Access to the email groups in the database.
	 */
	private EMailGroupDao emailGroupDao;
	/**
	 * Check whether all email pattern are available in the database for all orgs.
	 * @param serverContext The current server context.
	 * @param conn The connection to the database.
	 */
	public static void checkAllPatterns(final RequestContext serverContext, final Connection conn)
	{
		final OrgDao orgDao = new OrgDao(serverContext, null);
		final Long[] orgIds;
		try
		{
			orgIds = orgDao.getAllOrgIds(conn);
		}
		catch (SQLException e)
		{
			Logger.logError("Could not get org form database to check email pattern: " + e.getMessage());
			Logger.logException(e);
			return;
		}
		// No orgs is a normal state on a fresh installation, logged at info level rather than
		// treated as an error.
		if (ArrayUtils.isEmpty(orgIds)) {
			Logger.logInfo("No Org exists yet so email pattern are not yet available in the database.");
		}
		else
		{
			try
			{
				Logger.logTrace("Will check whether all email pattern are available in the database for all organziations.");
				checkPatternsForOrgs(orgIds, serverContext, conn);
				Logger.logInfo("All default email pattern have been set in the database.");
			}
			catch (Exception e)
			{
				Logger.logWarning("Error during email pattern check: " + e.getLocalizedMessage());
				Logger.logException(e);
			}
		}
	}
	
	/**
	 * Check whether the email pattern are available in the database for the given org id.
	 * 
	 * @param orgId The org id to check the patterns for.
	 * @param serverContext The current server context.
	 * @param conn The connection to the database.
	 */
	public static void checkPatternsForOrg(final Long orgId, final RequestContext serverContext, final Connection conn)
	{
		try
		{
			Logger.logTrace("Will check whether all email pattern are available in the database for org ID '" + orgId + "'.");
			checkPatternsForOrgs(new Long[] {orgId}, serverContext, conn);
			Logger.logInfo("All default email pattern have been set in the database.");
		}
		catch (Exception e)
		{
			Logger.logWarning("Error during email pattern check: " + e.getLocalizedMessage());
			Logger.logException(e);
		}
	}
	
	/**
	 * Check whether the database contains all email pattern (types) and the default email group for the given orgs.
	 * 
	 * @param orgIds The ids of all orgs for which the pattern are to be checked.
	 * @param serverContext The current server context.
	 * @param conn The connection to the database.
	 */
	private static void checkPatternsForOrgs(final Long[] orgIds, final RequestContext serverContext, final Connection conn)
	{
		if (ArrayUtils.isEmpty(orgIds))
		{
			Logger.logInfo("No Org exists yet so email pattern are not yet available in the database.");
		}
		else
		{
			final SecSignIdEmailGroup secsignIdGroup = new SecSignIdEmailGroup(serverContext);
			final SignaturePortalDefaultEmailGroup sigPortalGroup = new SignaturePortalDefaultEmailGroup(serverContext);
			for (final Long orgId : orgIds)
			{
				// Shared across both groups of one org so checkGroupPatterns can detect a pattern
				// type id that appears in more than one group; it is reset for each org.
				final Set<Integer> patternTypeIDs = new HashSet<>();
				// The SecSign ID group is checked if any one of these license flags is on; each
				// group is only ensured and filled when its feature is licensed.
				if (serverContext.getLicence().isSecSignIdEnabled() ||
					serverContext.getLicence().isSecSignIdPortalEnabled() ||
					serverContext.getLicence().isSecSignIdApiEnabled() ||
		            serverContext.getLicence().isSecSignIdServerEnabled() ||
		            serverContext.getLicence().isSecSignIdCloudEnabled()) {
					checkGroupPatterns(secsignIdGroup, patternTypeIDs, orgId, serverContext, conn);
				} else {
					Logger.logWarning("Default email group '" + secsignIdGroup.getGroupName() + "' is not enabled by licence and cannot be checked for org with ID '" + orgId + "'.");
				}
				if (serverContext.getLicence().isSignaturePortalEnabled()) {
					checkGroupPatterns(sigPortalGroup, patternTypeIDs, orgId, serverContext, conn);
				} else {
					Logger.logWarning("Default email group '" + sigPortalGroup.getGroupName() + "' is not enabled by licence and cannot be checked for org with ID '" + orgId + "'.");
				}
			}
		}
	}
	
	/**
	 * Check the pattern types and patterns of the given group in the given org and insert missing patterns.
	 */
	private static void checkGroupPatterns(final DefaultEmailGroup group, final Set<Integer> patternTypeIDs, final Long orgId, final RequestContext serverContext, final Connection conn)
	{
		try {
			// Must run first: it sets the instance's emailGroup, which getEmailGroupId reads when
			// orphaned patterns are reassigned below.
			group.ensureDefaultGroup(orgId, conn);
			
			final EMailPatternManager emailPatternDao = new EMailPatternManager(serverContext, null);
			
			/* Check whether the database contains the pattern types. */
			final Set<Integer> patternTypeIdSet = group.getPatternTypeIds();
			final List<EMailPttrnType> patternTypeList = group.loadPatternTypes(conn);
			// Only counts are compared, so a database holding the same number of different types
			// passes; a mismatch aborts this group's whole check via the catch below.
			if (patternTypeList.size() != CollectionUtils.size(patternTypeIdSet)) {
				Logger.logWarning("Email pattern type set defined in code     : " + patternTypeIdSet);
				Logger.logWarning("Email pattern type set defined in database : " + ((patternTypeList.isEmpty()) ? "null" : patternTypeList.stream().map(EMailPttrnType::getSms).collect(Collectors.toSet())));
				throw new IllegalArgumentException("The email pattern type list contains different elements than the " +
						                           "set of email pattern type ids: " + CollectionUtils.size(patternTypeList) + " != " + CollectionUtils.size(patternTypeIdSet));
			} else if (!patternTypeList.isEmpty()) {
				for (final EMailPttrnType patternType : patternTypeList) {
					// A type seen earlier for the same org, under the other group, aborts the
					// check because a pattern may belong to only one group.
					if (patternTypeIDs.contains(patternType.getSms())) {
						throw new IllegalArgumentException("The email pattern type " + patternType.getSms() + " was checked already. " +
								"This means the email pattern is assigned to different groups. But an email pattern can belong only to one email group.");
					}
					patternTypeIDs.add(patternType.getSms());
					if (PortalMessageTemplates.getTemplateFields(patternType.getSms()).isEmpty()) {
						Logger.logWarning("The email pattern type '" + patternType.getSms() + "' seems to be missing " +
								"in list EmailPatternHelper.getPatternForEmailPatternTypeId to get the pattern for each email template.");
					}
					/* Group all pattern of this type in a default group. */
					final List<EMailPattern> patternList = emailPatternDao.findPatternsByType(patternType.getSms().intValue(), orgId, conn);
					for (final EMailPattern pattern : patternList) {
						// Patterns without a group are moved into this group's default group; the
						// update sets only the group id and matches on the pattern id.
						if (pattern.getEMailGroupId() == null) {
							final EMailPattern newData = new EMailPattern();
							newData.setEMailGroupId(group.getEmailGroupId());
							final EMailPattern oldData = new EMailPattern();
							oldData.setId(pattern.getId());
							emailPatternDao.update(newData, oldData, conn);
						}
					}
				}
				
				// Every group of this type in the org, not just the default one, gets any missing
				// pattern inserted, so custom groups are filled from the templates too.
				final List<EMailGroup> groupList = group.findGroups(orgId, serverContext, conn);
	
				/* For each email pattern type find the matching pattern. */
				for (final EMailPttrnType patternType : patternTypeList) {
					for (final EMailGroup emailGroup : groupList) {
						final List<EMailPattern> patternList = emailPatternDao.findPatternsByTypeAndGroup(patternType.getSms().intValue(), emailGroup.getId(), orgId, conn);
						if (patternList.isEmpty()) {
							Logger.logInfo("Org '" + OrgDao.findShortNameByOrgId(orgId, serverContext, conn) + "' with ID '" + orgId + "' is missing the email pattern '" + patternType.getName()
							                        + "' for email group '" + emailGroup.getName() + "' with ID '" + emailGroup.getId() + "'.");
							// A null language code makes readPatterns load the base, "_en" and
							// "_de" files so all languages are inserted at once.
							insertPattern(patternType, emailGroup.getId(), orgId, serverContext, conn);
						}
					}
				}
			}
		}
		catch (final Exception e)
		{
			Logger.logError("Cannot check email pattern for default email group '" + group.getGroupName() + "': " + e.getMessage());
			Logger.logException(e);
		}
	}
	
	private final List<EMailGroup> findGroups(final Long orgId, final RequestContext serverContext, final Connection conn) throws SQLException
	{
		final EMailGroup emailGroup = new EMailGroup();
		emailGroup.setEMailGroupTypeId(Long.valueOf(getGroupType()));
		emailGroup.setOrgId(orgId);
		
		final EMailGroupDao emailGroupDao = new EMailGroupDao(serverContext, null);
		return emailGroupDao.findByExample(emailGroup, conn);
	}
	
	/**
	 * Read the email patter for the given id and language.
	 * 
	 * @param patternTypeId The id of the pattern type.
	 * @param languageCode The language code for the pattern. Can be <code>null</code>.
	 *                     In this case the email pattern for all languages found are loaded.
	 * @param emailTypeDescription The description of the type.
	 * @param emailGroupId The id of the email group in which the pattern belongs.
	 * @param orgId The id of the org in which the pattern belongs.
	 * @param serverContext The current server context.
	 * @return The email pattern of the given type and language.
	 * @throws IOException Reading the pattern from the server jar failed.
	 * @throws SecSignerException The pattern cannot be read from server jar.
	 */
	private static List<EMailPattern> readPatterns(final Integer patternTypeId, final String languageCode, final String emailTypeDescription,
			                                       final Long emailGroupId, final Long orgId, final RequestContext serverContext) throws IOException, SecSignerException
	{
		final String patternFileName = getPatternFileName(patternTypeId);
		if (patternFileName == null) {
			throw new SecSignerException("Cannot load email pattern type. Email pattern filename is null for email pattern type " + patternTypeId + ".");
		}
		List<DocumentContent> documentList = null;
		final boolean useCustomLayout = serverContext.getOrgTheme(orgId).hasCustomTheme();
		if (useCustomLayout) {
			Logger.logInfo("Load default email pattern for ID '" + patternTypeId + "' and language code '" + languageCode
					+ "' for org with ID '" + orgId + "' from custom layout '" + serverContext.getOrgTheme(orgId).getCustomTheme() + "'.");
		} else {
			Logger.logInfo("Load default email pattern for ID '" + patternTypeId + "' and language code '" + languageCode + "' for org with ID '" + orgId + "'.");
		}
		// Lookup order is custom layout, then server jar resources (skipped in file system mode),
		// then the patternBasePath folder; each later source is tried only if the earlier ones
		// returned nothing.
		if (StringUtil.isNullOrEmpty(languageCode)) {
			if (useCustomLayout) {
				documentList =  Arrays.asList(serverContext.getOrgTheme(orgId).getCustomTheme().loadResources(
						"emailpattern/pattern/" + patternFileName,
						"emailpattern/pattern/" + patternFileName + "_en",
						"emailpattern/pattern/" + patternFileName + "_de"));
			}
			if (RequestContext.getInstance().getSettings().getPriorityServerRoot() == null && CollectionUtils.isEmpty(documentList)) {
				documentList = WebServer.loadResources(orgId, false,
						"emailpattern/pattern/" + patternFileName,
						"emailpattern/pattern/" + patternFileName + "_en",
						"emailpattern/pattern/" + patternFileName + "_de");
			}
		} else {
			if (useCustomLayout) {
				documentList =  Arrays.asList(serverContext.getOrgTheme(orgId).getCustomTheme().loadResources(
						"emailpattern/pattern/" + patternFileName + "_" + languageCode));
			}
			if (RequestContext.getInstance().getSettings().getPriorityServerRoot() == null && CollectionUtils.isEmpty(documentList)) {
				documentList = WebServer.loadResources(orgId, false,
						"emailpattern/pattern/" + patternFileName + "_" + languageCode);
			}
		}
		if (CollectionUtils.isEmpty(documentList)) {
			Logger.logWarning("Found no default email pattern for ID '" + patternTypeId + "' in server jar. Will check folder '" + patternBasePath + "'.");
			if (StringUtil.isNullOrEmpty(languageCode)) {
				documentList = Arrays.asList(FileUtil.loadFilesFromDir(patternBasePath, 
						new String[] {patternFileName, patternFileName + "_en", patternFileName + "_de"}));
			} else {
				documentList = Arrays.asList(FileUtil.loadFilesFromDir(patternBasePath,
						new String[] {patternFileName + "_" + languageCode}));
			}
		}
		if (CollectionUtils.isEmpty(documentList)) {
			throw new SecSignerException("Cannot load email pattern. No email body template was found with name '" + patternFileName + "' in the server jar.");
		}
		// Used when a template has no "=language" header line; with no requested language that
		// default is "en".
		final String finalLanguageCode = (StringUtil.isNullOrEmpty(languageCode)) ? "en" : languageCode;
		
		final List<EMailPattern> patternList = new ArrayList<>(); 
		for (final DocumentContent documentContent : documentList) {
			final BufferedReader templateReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(documentContent.getContent()), StandardCharsets.UTF_8));
			String patternLanguageCode = finalLanguageCode;
			String subject = null;
			final StringBuilder body = new StringBuilder();
			// 0 while reading "=key=value" header lines, 1 after the "=body" line; once in body
			// mode every following line is body text and header keys are no longer recognized.
			int bodyReadMode = 0;
			boolean isOldFormat = false;
			String line;
			while ((line = templateReader.readLine()) != null) {
				if (bodyReadMode == 0) {
					if (line.startsWith("=language")) {
						// Takes the text after the first '=' following the key, e.g.
						// "=language=de" gives "de"; a header without a value would fail here.
						patternLanguageCode = StringUtil.splitOnCharFiltered(line, '=', false)[1];
					} else if (line.startsWith("=format")) {
						// Format value 2 marks the old format; any other or unparsable value is
						// stored as the new format.
						isOldFormat = SoapUtils.numericEquals(SoapUtils.asInteger((Object) StringUtil.splitOnCharFiltered(line, '=', false)[1]), Integer.valueOf(2));
					} else if (line.startsWith("=subject")) {
						subject = StringUtil.splitOnCharFiltered(line, '=', false)[1];
					} else if (line.startsWith("=body")) {
						bodyReadMode = 1;
					}
				} else {
					// Each body line is trimmed, and blank lines still add a newline; runs of
					// newlines are then limited to two when the body is stored.
					final String str = line.trim();
					if (!str.isEmpty()) {
						body.append(str);
					}
					body.append('\n');
				}
			}
			templateReader.close();
			
			/* Create the model. */
			final EMailPattern pattern = new EMailPattern();
			pattern.setOrgId(orgId);
			pattern.setEMailPttrnTypeId(patternTypeId);
			pattern.setEMailGroupId(emailGroupId);
			pattern.setDescription(emailTypeDescription);
			pattern.setModified(Boolean.FALSE);
			pattern.setOldFormat(Boolean.valueOf(isOldFormat));
			pattern.setLanguageId(Long.valueOf(LanguageDao.getLanguageId(patternLanguageCode)));
			pattern.setSubject(subject);
			pattern.setEmailBody(StringUtil.collapseNewlines(body.toString().trim(), 2).getBytes(StandardCharsets.UTF_8));
			
			/* Add to list. */
			patternList.add(pattern);
		}
		return patternList;
	}
	
	/**
	 * IOException from reading templates is wrapped into SecSignerException; a type missing from
	 * the database only leaves the description null.
	 */
	private final List<EMailPattern> loadPatternsForType(final Integer patternTypeId, final String languageCode, final Long groupId, final Long orgId, final RequestContext serverContext, final Connection conn) throws SecSignerException, SQLException
	{
		try
		{
			final EMailPttrnType patternType = loadPatternType(patternTypeId, conn);
			final String typeDescription;
			if (patternType != null) {
				typeDescription = patternType.getDescription();
			} else {
				typeDescription = null;
			}
			return readPatterns(patternTypeId, languageCode, typeDescription, groupId, orgId, serverContext);
		} catch (IOException e) {
			Logger.logException(e);
			throw new SecSignerException("Could not load email pattern for type id '" + patternTypeId + "' and language '" + languageCode + "': " + e.getMessage(), e);
		}
	}
	
	private static void insertPattern(final EMailPttrnType patternType, final Long emailGroupId, final Long orgId, final RequestContext serverContext, final Connection conn) throws SecSignerException, IOException
	{
		final List<EMailPattern> emailPatterns = readPatterns(patternType.getSms(), null, patternType.getDescription(), emailGroupId, orgId, serverContext);
		if (CollectionUtils.isEmpty(emailPatterns)) {
			throw new SecSignerException("Cannot create email pattern. Could not load email pattern from loaded email templates form server jar.");
		}
		final EMailPatternManager emailPatternDao = new EMailPatternManager(serverContext, null);
		try {
			emailPatternDao.insertBatchList(emailPatterns, conn);
		}
		catch (final BoException ex) {
			throw new SecSignerException("Could not insert email pattern: " + ex.getMessage(), ex);
		}
		catch (final SQLException ex) {
			// A duplicate key means the pattern already exists, e.g. inserted concurrently, and is
			// tolerated; any other SQL error fails the insert.
			if (!emailPatternDao.isSqlRetryable(ex)) {
				throw new SecSignerException("Could not insert email pattern: " + ex.getMessage(), ex);
			} else {
				Logger.logTrace("Email pattern already exists");
			}
		}
	}
	
	/* --------------- Methods intended to be overriden. ----------------- */
	
	/**
	 * Get the description of the group.
	 * @return The description of the group.
	 */
	protected abstract String getDisplayName();
	
	/**
	 * Get the name of the email group.
	 * @return The name of the email group.
	 */
	protected abstract String getGroupName();
	
	/**
	 * Get the type of the group.
	 * @return The type of the email group.
	 */
	public abstract int getGroupType();
	
	/**
	 * Configure the recipient data object created for a pattern of this group.
	 * @param recipient The recipient data object of a pattern in this group.
	 */
	protected abstract RecipientData configurePattern(RecipientData recipient);
	
	/**
	 * Create a new recipient data object for a pattern in this group.
	 * @return The new recipient data object.
	 */
	protected abstract RecipientData newPattern();
	
	/**
	 * Get all email pattern types for this group.
	 * @param conn The connnection to the database.
	 * @return The list of email pattern type objects.
	 * @throws SQLException The email pattern type table cannot be read from database.
	 * @throws SecSignerException The catalog id cannot be set for the criterion.
	 */
	protected List<EMailPttrnType> loadPatternTypes(final Connection conn) throws SQLException, SecSignerException
	{
		final Set<Integer> patternTypeIds = getPatternTypeIds(); 
		return loadPatternTypesByIds(patternTypeIds, conn);
	}
	
	/**
	 * Get all email pattern type ids supported by this group.
	 * @return The list of email pattern type ids.
	 */
	protected abstract Set<Integer> getPatternTypeIds();
	
	/* --------------- Methods using the "Methods intended to be overriden". ----------------- */
	
	/**
	 * Get the email pattern types for the given ids.
	 * @param patternTypeIds The ids of the patter types to lookup in database.
	 * @param conn The connection to the database.
	 * @return The list of email pattern type objects.
	 * @throws SecSignerException The catalog id cannot be set for the criterion.
	 * @throws SQLException The email pattern type table cannot be read from database.
	 */
	protected List<EMailPttrnType> loadPatternTypesByIds(final Collection<Integer> patternTypeIds, final Connection conn) throws SecSignerException, SQLException
	{
		if (CollectionUtils.isEmpty(patternTypeIds)) {
			return Collections.emptyList();
		}
		final EMailPttrnTypeManager emailPatternTypeDao = new EMailPttrnTypeManager(this.serverContext, null);
		final EMailPttrnType criterion = new EMailPttrnType();
		try
		{
			// Builds one query for all ids at once; an empty id set returns early above instead of
			// querying.
			criterion.addCondition("EMailPttrnTypeId", 12, patternTypeIds);
		}
		catch (final BoException e)
		{
			throw new SecSignerException("Cannot add pattern condition for EMailPttrnTypeId: " + e.getMessage(), e);
		}
		return emailPatternTypeDao.findByExample(criterion, conn);
	}
	
	/**
	 * Get the email pattern type for the given id.
	 * @param patternTypeId The id of the patter type to lookup in database.
	 * @param conn The connection to the database.
	 * @return The email pattern types for the given id.
	 * @throws SQLException The email pattern type table cannot be read from database.
	 */
	protected EMailPttrnType loadPatternType(final Integer patternTypeId, final Connection conn) throws SQLException
	{
		if (patternTypeId == null) {
			return null;
		}
		final EMailPttrnTypeManager emailPatternTypeDao = new EMailPttrnTypeManager(this.serverContext, null);
		final EMailPttrnType criterion = new EMailPttrnType();
		criterion.setSms(patternTypeId);
		final List<EMailPttrnType> patternTypeList = emailPatternTypeDao.findByExample(criterion, conn);
		if (patternTypeList.isEmpty()) {
			return null;
		}
		// Only the first match is used if several rows share the id.
		return patternTypeList.get(0);

	}
	
	/**
	 * Get the id of the email group created for all patterns loaded from this {@link DefaultEmailGroup}.
	 * @return The id of the email group which is created/checked for keeping all patterns of this {@link DefaultEmailGroup}.
	 * @throws SecSignerException if the email group was not set.
	 */
	private final Long getEmailGroupId() throws SecSignerException
	{
		if (this.emailGroup == null) {
			throw new SecSignerException("EMail Group is not set. Call checkAndCreateEmailGroup first.");
		}
		return emailGroup.getId();
	}
	
	/**
	 * Make sure the default group of this class exists (otherwise create it).
	 * @param orgId The id of the org in which the group shall be created.
	 * @param conn The connection to the database.
	 * @throws SecSignerException if the group existance cannot be checked or the group cannot be created.
	 * @throws SQLException Databse error on fetching the group from database.
	 */
	protected void ensureDefaultGroup(final Long orgId, final Connection conn) throws SecSignerException, SQLException
	{
		// Both paths set this.emailGroup, existing row or newly inserted one, which
		// getEmailGroupId depends on.
		if (!defaultGroupExists(orgId, conn)) {
			createDefaultGroup(orgId, conn);
		}
	}
	
	/**
	 * Creates the default group of this class in the given org.
	 * @throws SecSignerException if the group cannot be created.
	 * @throws SQLException Databse error on fetching the group from database.
	 */
	private final void createDefaultGroup(final Long orgId, final Connection conn) throws SecSignerException, SQLException
	{
		if (orgId == null) {
			throw new SecSignerException("Cannot create the default email group '" + getGroupName() + "'. OrgId is null.");
		}
		Logger.logInfo("Create default email group '" + getGroupName() + "' with type '" + this.getGroupType() + "' in org '" + orgId + "'.");
		
		final Date date = new Date();

		final EMailGroup emailGroup = new EMailGroup();
		emailGroup.setOrgId(orgId);
		emailGroup.setEMailGroupTypeId(Long.valueOf(getGroupType()));
		emailGroup.setShortName(getGroupName());
		emailGroup.setName(getDisplayName());
		emailGroup.setDescription("Default EMail Group : " + getDisplayName());
		emailGroup.setDefaultEMailGroup(Boolean.valueOf(true));
		emailGroup.setStartDate(date);
		emailGroup.setEndDate(date);
		try {
		    emailGroupDao.insert(emailGroup, conn);
			// Set only after a successful insert, so a failed insert leaves any previously loaded
			// group in place.
			this.emailGroup = emailGroup;
		} catch (final BoException e) {
			Logger.logException(e);
		    throw new SecSignerException("Cannot insert default email group '" + getGroupName() + "': " + e.getMessage(), e);
		}
	}
	
	/**
	 * Check whether the default email group of this class exists.
	 * @param orgId The ID of the org where the default email group is to be checked.
	 * @param conn The connection to the database.
	 * @return <code>true</code> if the group exists.
	 * @throws SecSignerException If the org id is null.
	 */
	private final boolean defaultGroupExists(final Long orgId, final Connection conn) throws SecSignerException, SQLException
	{
		if (orgId == null) {
			throw new SecSignerException("Cannot check whether the default email group '" + getGroupName() + "' exists. OrgId is null.");
		}
		Logger.logInfo("Check if default email group '" + getGroupName() + "' with type '" + this.getGroupType() + "' exists in org '" + orgId + "'.");
		
		final EMailGroup emailGroup = new EMailGroup();
		emailGroup.setOrgId(orgId);
		emailGroup.setEMailGroupTypeId(Long.valueOf(getGroupType()));
		emailGroup.setDefaultEMailGroup(Boolean.valueOf(true));
		
		final List<EMailGroup> emailGroups = emailGroupDao.findByExample(emailGroup, conn);
		if (!emailGroups.isEmpty()) {
			// With several default groups of this type the first one returned is taken without
			// error.
			this.emailGroup = emailGroups.get(0);
	        Logger.logInfo("Default email group '" + getGroupName() + "' with type '" + this.getGroupType() + "' exists in org '" + orgId + "'.");
			return true;
		} else {
	        Logger.logWarning("Default email group '" + getGroupName() + "' with type '" + this.getGroupType() + "' does not exist in org '" + orgId + "'.");
			return false;
		}
	}
	
	/**
	 * Check whether this group supports the given pattern type.
	 * 
	 * @param patternTypeId The id of the pattern type.
	 * @return <code>true</code> if the pattern type belongs to this group.
	 */
	private final boolean isPatternTypeSupported(final Integer patternTypeId)
	{
		// Null ids are never supported, so getGroupForType throws for them and loadPatterns
		// returns an empty list.
		if (patternTypeId == null) {
			return false;
		}
		return getPatternTypeIds().contains(patternTypeId);
	}
}
