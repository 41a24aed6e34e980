package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.bo.EMailGroup;
import welroren.bo.EMailPattern;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

/**
 * Helper class for building emails for any kind of email recipient.
 */
public class EmailPatternUtils {
    /**
     * Builder pattern to send emails.
     *
     * @param patternTypeId the pattern type ID
     * @param orgId         the organization ID
     * @return the email builder
     */
    public static EmailBuilder create(final int patternTypeId, final Long orgId) {
        return new EmailBuilder(orgId, patternTypeId);
    }

    /**
     * Builder pattern to send emails with a custom name.
     *
     * @param patternTypeId the pattern type ID
     * @param name          the name of the custom email
     * @param orgId         the organization ID
     * @return the email builder
     */
    public static EmailBuilder createNamed(final int patternTypeId, final String name, final Long orgId) {
        return create(patternTypeId, orgId).setLanguage(name);
    }

    /**
     * Send an email with default sender, subject, and optional attachments.
     * <p>
     * If the pattern has its own sender address the email is sent with it. Otherwise, it is sent with the default sender email address.
     * <p>
     * If the pattern type is an SMS or push notification pattern the method refuses to send the email and throws an
     * {@link AuthSessionException}.
     *
     * @param emailAddress the email recipient address
     * @param pattern      the email pattern to use for generating the email subject and snippet
     * @param attachments  the attachments to append to the email 
     * @param languageId   the language ID, used for logging
     * @param requestContext the request context. 
     * @return true if the email was sent, false otherwise. Returns false without sending if {@code emailAddress} is null or empty.
     * @throws AuthSessionException when the pattern type is an SMS or push notification pattern
     * @throws SecSignerException   if the email cannot be sent
     */
    public static boolean sendEmail(
        final String emailAddress,
        final SignatureEntryTo pattern,
        final ContentItemList attachments,
        final int languageId,
        final RequestContext requestContext
    ) throws AuthSessionException, SecSignerException {
        // The SMS and push checks run before the empty-address check, so a wrong pattern type
        // throws even when there is no recipient address.
        final Integer patternTypeId = pattern.getIndex();

        if (DefaultEmailGroup.isSmsPatternType(pattern.getIndex())) {
            throw new AuthSessionException(
                "Can't send email to Address '" + emailAddress
                    + "' because the emailPatternTypeId is for SMS and not email.",
                14
            );
        }

        if (DefaultEmailGroup.isSecondaryPatternType(pattern.getIndex())) {
            throw new AuthSessionException(
                "Can't send email to Address '" + emailAddress
                    + "' because the emailPatternTypeId is for push notification and not email.",
                14
            );
        }

        if (StringUtil.isNullOrEmpty(emailAddress)) {
            Logger.logWarning(
                "Cannot send an email with attachment generated from email pattern with ID '" +
                patternTypeId + "' because email address is null or empty."
            );
            return false;
        }

        Logger.logInfo("Sending an email to address '" + emailAddress + "' created from email pattern with ID " +
            patternTypeId + " for language '" + LanguageDao.getLanguageCode(languageId) + "' (" + languageId + ") with " +
            ContentItemList.sizeOf(attachments) + " attachments");

        // The pattern's own sender address wins only when it is non-empty; otherwise the mail
        // settings' default sender is used.
        String from = requestContext.getComponentHolder().getMailSettings().getFromAddress();
        if(StringUtil.isNotEmpty(pattern.getLocation()))
            from = pattern.getLocation();
        
        // The pattern's attachments are appended after the caller's attachments before the list is
        // flattened into an array.
        return requestContext.sendEmail(emailAddress, pattern.getName(), pattern.getReason(), from, 
            ContentItemList.toItemArray(ContentItemList.append(attachments, pattern.getAttachments())));
    }

    /**
     * Generate an {@link SignatureEntryTo} for the given recipient, patternType, accessFlags and variables.
     * <p>
     * The pattern is searched in the language given by the access flags. If none is found, the English version is used, and
     * after that the first pattern available in any language. If no pattern can be found, an exception is thrown.
     * <p>
     * The template variables of the found pattern are replaced afterwards.
     *
     * @param recipient     the account to send this alert to
     * @param patternTypeId the pattern type ID of this alert
     * @param accessFlags   the current AccessFlags
     * @param variables     the variables to replace in the pattern
     * @param removeVars    the variables to remove from the pattern
     * @param orgId         the current organization
     * @param requestContext the request context.
     * @return the hydrated alert
     * @throws AuthSessionException if the recipient or organization is missing or there are no E-mail patterns available
     */
    public static SignatureEntryTo buildEmailPattern(
        Signer2 recipient,
        final int patternTypeId,
        final AccessFlags accessFlags,
        final Map<String, String> variables,
        final Set<String> removeVars,
        final Long orgId,
        final RequestContext requestContext,
        final Connection con
    ) throws AuthSessionException, SecSignerException {
        return buildEmailPatternFull(recipient, null, patternTypeId, accessFlags, null,
                null, null, variables, removeVars, orgId, requestContext, con);
    }

    /**
     * Builds the hydrated entry for a recipient; a null email group ID falls back to the default
     * group for the pattern type and organization.
     */
    public static SignatureEntryTo buildEmailPatternFull(
        Signer2 recipient,
        Long emailGroupId,
        int patternTypeId,
        AccessFlags accessFlags,
        String salutationType,
        String senderEmailOverride,
        String contactOverride,
        Map<String, String> varsInit,
        Set<String> removeVarsInit,
        Long orgId,
        RequestContext requestContext,
        Connection con        
    ) throws AuthSessionException, SecSignerException {

        // Recipient and organization are checked before any lookup, so neither null can reach the
        // group or pattern loading.
        if (recipient == null) {
            throw new AuthSessionException(
                "Cannot get email pattern for email pattern type id '"
                    + patternTypeId
                    + "'. Email recipient is null.",
                42
            );
        }

        if (orgId == null) {
            throw new AuthSessionException(
                "Cannot get email pattern for email pattern type id '"
                    + patternTypeId
                    + "'. OrgID is null.",
                42
            );
        }

        if (emailGroupId == null) {
            emailGroupId = DefaultEmailGroup.getDefaultEmailGroupId(patternTypeId, orgId, con);
        }
        EMailGroup g = null;
        
        // Both a ServiceException and an SQLException from the group lookup are rewrapped as a
        // SignerException carrying the group and pattern type IDs.
        try {
        	EMailGroupDao dao = BlFactory.getInstance(EMailGroupDao.class);
            g = dao.getByIdAndOrg(emailGroupId, orgId, con);
        } catch (ServiceException | SQLException e) {
            throw new SignerException("Could not load email group with ID '" + emailGroupId + "' for pattern with " +
                "type '" + patternTypeId + "': " + e.getMessage(), e);
        }
        
        // Keys are wrapped in percent signs here so they match the "%NAME%" form used by the tag
        // values built next.
        Map<String, String> vars = wrapTagKeys(varsInit);
        
        Map<String, String> tagValues = buildTagValues(accessFlags, orgId, g, requestContext, con);

        EmailHtmlBuilder.TemplateOptions opt = new EmailHtmlBuilder.TemplateOptions(
            salutationType,
            vars,
            tagValues,
            removeVarsInit
        );

        // The language code is taken from the access flags comment, and the same value selects the
        // theme texts in buildTagValues.
        final String bId = accessFlags.getComment();
        final int lId = LanguageDao.getLanguageId(bId);
        final RecipientData t = loadPatternData(patternTypeId, emailGroupId, lId, orgId, requestContext, con);

        // A contact override replaces the pattern's stored certificate bytes, and it also forces
        // the branch below to be skipped.
        if(StringUtil.isNotEmpty(contactOverride))
            t.setCertificate(contactOverride.getBytes());

        // The plain template path runs only when the pattern is not explicitly inactive and no
        // contact override is given; a null active flag still counts as active.
        if(!(SoapUtils.isExactlyFalse(t.getActive())) && !StringUtil.isNotEmpty(contactOverride)) {
            Logger.logInfo("Replacing tags in alert text with id '" + patternTypeId + "': " + vars.keySet());
            final boolean isSms = DefaultEmailGroup.isSmsPatternType(patternTypeId);
    
            final SignatureEntryTo entry = buildFromTemplate(t, isSms, opt);
    
            // Errors while copying the group's sender address and SMS sender are logged, not
            // thrown, so the entry is still returned. A null group also ends up here.
            try {
            	entry.setLocation(g.getSenderAddress());
            	entry.setContact(g.getSenderSms());
                entry.setVisible(isSms);
            } catch (Exception e) {
                Logger.logException(e);
            }
            // some emails are sent from a custom email address
            if(StringUtil.isNotEmpty(senderEmailOverride))
            	entry.setLocation(senderEmailOverride);
            
            return entry;
        }
        
        // The full HTML builder is used for explicitly inactive patterns and for every call that
        // has a contact override.
        SignatureEntryTo signatureEntry;
        try {
            signatureEntry = EmailHtmlBuilder.buildEmail(t, accessFlags, g, recipient, opt, requestContext, con);
        } catch (SecResultException e) {
            throw new SignerException("Could not create email with new format", e);
        }
        
        // some emails are sent from a custom email address
        if(StringUtil.isNotEmpty(senderEmailOverride))
        	signatureEntry.setLocation(senderEmailOverride);
       
        return signatureEntry;
    }

    /**
     * Mutates and returns the caller's map. A null map yields an immutable empty map.
     */
    private static Map<String, String> wrapTagKeys(Map<String, String> vars) {
    
    	if (vars==null) {
    		return Collections.emptyMap();
    	}
    	
    	// Wrap keys that have no % on either side
        for (String key : new ArrayList<String>(vars.keySet())) {
            if(key.startsWith("%") || key.endsWith("%"))
                continue;
    
            String value = vars.remove(key);
            vars.put("%" + key + "%", value);
        }
        return vars;
    }

    private static SignatureEntryTo buildFromTemplate(
        RecipientData t,
        boolean isSms,
        EmailHtmlBuilder.TemplateOptions opt
    ) {
        // The label becomes the entry name, and the certificate bytes, read as UTF-8, become the
        // template body. Null bytes give an empty body.
        String name = EmailHtmlBuilder.renderSnippet(t.getLabel(), opt);

        String dv = "";
        if(t.getCertificate() != null)
            dv = new String(t.getCertificate(), StandardCharsets.UTF_8);

        String data = EmailHtmlBuilder.applyTemplate(dv, opt, isSms, true);

        return SignatureEntryTo.create(t.getSortIndex(), name, data);
    }


    /**
     * Loads a {@link RecipientData} converted from the BO {@link EMailPattern}.
     * <p>
     * First try using {@code languageId}. If no pattern is found, the method will try again
     * using the English language version of the email pattern. If this also fails, the first pattern found in one of the languages is
     * returned.
     *
     * @param typeId     the type of the email pattern
     * @param languageId the user's language ID
     * @param orgId      the user's organization ID
     * @return the pattern data, not null
     * @throws AuthSessionException if no pattern exists or it cannot be converted
     */
    public static RecipientData loadPatternData(
        final int typeId,
        final Long emailGroupId,
        final int languageId,
        final Long orgId,
        final RequestContext requestContext,
        Connection con
    ) throws AuthSessionException {

        final EMailPattern pattern = findEmailPattern(typeId, emailGroupId, languageId, orgId, requestContext, con);
        final RecipientData t;
        try {
            t = DefaultEmailGroup.toPattern(pattern);
        } catch (SecSignerException e) {
            throw new AuthSessionException("Cannot convert email pattern BO to email pattern TO: " + e.getMessage(), e);
        }

        // The portal URL keys for the type are stored on the loaded data after conversion from the
        // pattern BO.
        t.setTags(PortalMessageTemplates.getPortalUrlKeys(typeId));

        return t;
    }
    
    /**
     * Lookup order: the requested language, then English, then the first pattern in any language.
     * Lookup exceptions are only trace-logged, so each failure falls through to the next step.
     */
    public static EMailPattern findEmailPattern(
        final int patternTypeId,
        final Long emailGroupId, 
        final int languageId,
        final Long orgId,
        final RequestContext requestContext,
        Connection con
    ) throws AuthSessionException{

    	final EMailPatternManager manager = BlFactory.getInstance(EMailPatternManager.class);
		EMailPattern pattern = null;

		// First try to get the pattern specifically for this language id.
		try {
			pattern = manager.getPatternByTypeAndLanguage(patternTypeId, languageId, emailGroupId, orgId, con);
		} catch (Exception e) {
			Logger.logTrace("Could not find an email pattern instance with email pattern type id '" + patternTypeId
					+ "' and language id '" + languageId + "': " + e.getMessage());
		}
		if (pattern != null) {
			return pattern;
		}

		// Nothing found for this language id. Maybe existing for English?
		int enLanguageId = LanguageDao.getLanguageId("en");
		// The English lookup is skipped when English was already the requested language, which
		// avoids a repeated query.
		if (languageId != enLanguageId) {
			try {
				Logger.logTrace("Getting english language version of email pattern");
				pattern = manager.getPatternByTypeAndLanguage(patternTypeId, enLanguageId, emailGroupId, orgId, con);
			} catch (Exception e) {
				Logger.logTrace("Could not find an email pattern instance with email pattern type id '" + patternTypeId
						+ "' and language id '" + enLanguageId + "': " + e.getMessage());
			}
		}
		if (pattern != null) {
			return pattern;
		}

		// Still nothing found. Take the first pattern in any language.
		try {
			// This last fallback ignores the email group and looks up by type and organization
			// only.
			pattern = manager.findFirstPatternByType(patternTypeId, orgId, con);
		} catch (Exception e) {
			Logger.logTrace("Could not find email pattern instance with email pattern type id '" + patternTypeId
					+ "' in any language: " + e.getMessage());
		}
		if (pattern != null) {
			return pattern;
		}
		
		throw new AuthSessionException(
			"No email pattern found with email pattern type id '" + patternTypeId + "' and language id '"
			+ languageId + "' nor an english version.", 
			10);
    }
    
    /**
     * Keys carry the percent signs so they match the wrapped variable keys. The support values
     * come from the contact data's city, country, phone and fax fields.
     */
    private static Map<String, String> buildTagValues(final AccessFlags flags, final Long orgId, final EMailGroup g,
            final RequestContext requestContext, Connection con) {
        // loaded first: the texts and the logo ids below are read from what the load fetched
        final OrgTheme theme = requestContext.getOrgTheme(orgId).load(con);
        final Map<String, String> tagValues = new HashMap<String, String>();
        tagValues.put("%SIGNATURE_PORTAL_SERVICE_NAME%", theme.getSignaturePortalName(flags.getComment(), con));
        tagValues.put("%ID_SERVER_SERVICE_NAME%", theme.getTextOrDefault(flags.getComment(), con));
        tagValues.put("%ID_SERVER_URL%", OrgConfigDao.getBaseUrl(orgId));
        tagValues.put("%DASHBOARD_LOGIN_URL%", UrlBuilder.buildUrl(orgId, DashboardRequests.loginPath()));
        
        // A group with its own logo uses that logo; a null group or a group without a logo gets
        // the service logo.
        if (g!=null && g.getEmailLogoId() != null ){
        	tagValues.put("%ID_SERVER_SERVICE_LOGO%", theme.getGroupLogoDataUri(g, con));
        }else{
        	tagValues.put("%ID_SERVER_SERVICE_LOGO%", theme.getServiceLogoDataUri(con));
        }
        
        final ContactData contactData = EMailGroupDao.getTheme(g, flags.getComment(), orgId, requestContext, con);
        tagValues.put("%ID_SERVER_SUPPORT_WEBSITE_URL%", contactData.getCity());
        tagValues.put("%ID_SERVER_SUPPORT_WEBSITE_NAME%", contactData.getCountry());
        tagValues.put("%ID_SERVER_SUPPORT_EMAIL_ADDRESS%", contactData.getPhone());
        tagValues.put("%ID_SERVER_SUPPORT_PHRASE%", contactData.getFax());

        return tagValues;
    }
    
    /**
     * Generate a name to display for a user, and make sure that the profile is loaded.
     * 
     * @param signer the account
     * @return the name to display
     */
    public static String getDisplayName(final Signer2 signer, Connection con) {
        // Profile loading failures are only logged. The name is then built from whatever the
        // signer already holds.
        try {
            resolveProfile(signer, con);
        } catch (SecSignerException e) {
            Logger.logException(e);
        }

        StringBuilder name = new StringBuilder();

        if (signer.getFirstName() != null) {
            name.append(signer.getFirstName());
        }
        
        if (signer.getLastName() != null) {
            if (name.length() > 0) {
                name.append(" ");
            }
            name.append(signer.getLastName());
        }

        // Fallback order: first and last name joined by a space, then user name, then account
        // name. If none is set the result is an empty string.
        if (name.length() < 1 && signer.getName() != null) {
            name.append(signer.getName());
        }

        if (name.length() < 1 && signer.getEmail() != null) {
            name.append(signer.getEmail());
        }

        return name.toString();
    }

    /**
     * Get the id profile of the account. Actually load the profile from the DB, if it's not in yet.
     * 
     * @param signer the account
     * @return the id profile
     * @throws SecSignerException if the profile cannot be loaded
     */
    public static IdProfile resolveProfile(final Signer2 signer, Connection con) throws SecSignerException {
    	// With neither identity nor user ID, the current profile is returned as is, possibly null.
    	if(signer.getSecSignId() == null && signer.getUserId() == null) {
    		return signer.getProfile();
    	}
        if (signer.getProfile() != null) {
            return signer.getProfile();

        } else if (signer.getSecSignId() != null) {
            
            // The identity takes precedence over the user ID. The loaded profile is cached on the
            // signer, so later calls skip the database.
            IdProfile idProfile = BlFactory.getInstance(IdProfileDao.class).findBySecSignId(signer.getSecSignId(), con);

            signer.setProfile(idProfile);
            return idProfile;
        } else {

            IdProfile idProfile = loadProfile(signer.getUserId(), con);

            // Populate in account.
            signer.setProfile(idProfile);
            return idProfile;
        }
    }

    public static IdProfile loadProfile(
        final UserId userId,
        Connection con
    ) throws SecSignerException {
        if (userId != null) {

            // A user ID type other than 1 is resolved by user ID. Type 1 goes through the person
            // record.
            if(userId.getUserIdTypeId().longValue() != 1L) {
                return BlFactory.getInstance(IdProfileDao.class).findByUserIdId(userId.getId(), con);
            }
            try {
                return IdProfileDao.fromPerson(BlFactory.getInstance(PersonDao.class).getPersonWithContacts(con, userId.getPersonId(), false));
            } catch (SQLException | SecSignerException e) {
                Logger.logException(e);
            }
        }

        // Reached when the user ID is null or the person lookup failed; an empty profile is
        // returned instead of null.
        return new IdProfile();
    }
}
