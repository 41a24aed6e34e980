package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflowConf;

/**
 * Convenience builder for building and sending emails.
 */
public class EmailBuilder
{
    /**
     * Every send resolves per-organisation configuration through this id, so it may never be null.
     */
    private final Long orgId;
    private final int patternType;
    private String language;
    /**
     * Parameters, tags, recipients and attachments are created lazily; null means nothing has been
     * added.
     */
    private Map<String, String> parameters;
    private Set<String> tags;
    private List<Signer2> recipients;
    private String contentKey;
    private ContentItemList attachments;
    private Long referenceId;
    private String templateName;
    private String fileName;
    private String subject;
    /**
     * Overwritten for each recipient, so only the entry of the last sent recipient remains.
     */
    private SignatureEntryTo builtEntry;
    private boolean logSending;

    /**
     * Constructor
     *
     * @param orgId the orgId (not null)
     * @param patternType The pattern type to use
     */
    public EmailBuilder(Long orgId, int patternType)
    {
        this.orgId = Objects.requireNonNull(orgId);
        this.patternType = patternType;
    }

    /**
     * Add some parameters.
     */
    public EmailBuilder addParameters(Map<String, String> parameters)
    {
        if (parameters == null)
            return this;
        if (this.parameters == null)
            this.parameters = new HashMap<>();
        // Later values replace earlier ones for the same key.
        this.parameters.putAll(parameters);
        return this;
    }

    /**
     * Add a single parameter.
     */
    public EmailBuilder addParameter(String key, String value)
    {
        if (key == null)
            throw new IllegalArgumentException("Cannot add pattern in email builder. Key is null.");
        if (parameters == null)
            parameters = new HashMap<>();
        // Null values are allowed; only the key must be non-null.
        parameters.put(key, value);
        return this;
    }

    /**
     * Add some additional tags.
     *
     * @param tags a set of tags
     * @return the current builder
     */
    public EmailBuilder addTags(Set<String> tags)
    {
        if (tags == null)
            return this;
        if (this.tags == null)
            this.tags = new HashSet<>();
        this.tags.addAll(tags);
        return this;
    }

    /**
     * Add a recipient
     *
     * @param recipient
     * @return the current builder
     */
    public EmailBuilder addRecipient(Signer2 recipient)
    {
        if (recipient == null)
            throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient is null.");
        if (recipients == null)
            recipients = new LinkedList<>();
        // Recipients are kept in insertion order and duplicates are not removed, so the same
        // recipient gets one mail per add.
        this.recipients.add(recipient);
        return this;
    }

    /**
     * Add a recipient using a user id
     *
     * @param userId
     * @return the current builder
     */
    public EmailBuilder addRecipient(UserId userId)
    {
        if (userId == null)
            throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient User ID is null.");
        return addRecipient(Signer2.ofUser(userId));
    }

    /**
     * Add a recipient using a user id and a specific email address
     *
     * @param userId
     * @return the current builder
     */
    public EmailBuilder addRecipient(UserId userId, String email)
    {
        if (userId == null)
            throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient User ID is null.");
        return addRecipient(Signer2.ofUserWithName(userId, email));
    }

    /**
     * Add a recipient using a SecSign id
     *
     * @param secSignId
     * @return the current builder
     */
    public EmailBuilder addRecipient(SecSignID secSignId)
    {
        if (secSignId == null)
            throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient SecSign ID is null.");
        return addRecipient(Signer2.ofSecSignId(secSignId));
    }

    /**
     * Add a recipient using a SecSign id and a specific email address
     *
     * @param secSignId
     * @return the current builder
     */
    public EmailBuilder addRecipient(SecSignID secSignId, String email)
    {
        if (secSignId == null)
            throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient SecSign ID is null.");
        return addRecipient(Signer2.ofSecSignIdWithName(secSignId, email));
    }

    /**
     * Add a recipient using a string as email address
     *
     * @param address the email address to use (e.g. user@mail.example)
     * @return the current builder
     */
    public EmailBuilder addRecipient(String address)
    {
        if (StringUtil.isNullOrEmpty(address))
            throw new IllegalArgumentException("Cannot add recipient in email builder. Recipient email address is null or empty.");
        return addRecipient(Signer2.ofName(address));
    }

    /**
     * Sets the content key for the attachment to use.
     *
     * @param contentKey
     * @return the current builder
     */
    public EmailBuilder setContentKey(String contentKey)
    {
        this.contentKey = contentKey;
        return this;
    }

    /**
     * Enables sending logging. If enabled, every email sent to a recipient with a SecSign ID is logged
     * as a use of that SecSign ID.
     */
    public EmailBuilder enableSendLogging()
    {
        this.logSending = true;
        return this;
    }

    /**
     * Add a single attachment
     *
     * @param item
     * @return the current builder
     */
    public EmailBuilder addAttachment(ContentItem item)
    {
        if (item == null)
            return this;
        if (attachments == null)
            attachments = new ContentItemList(item);
        else
            attachments.addItem(item);
        return this;
    }

    /**
     * Add a list of attachments
     *
     * @param items
     * @return the current builder
     */
    public EmailBuilder addAttachments(List<ContentItem> items)
    {
        if (items == null)
            return this;
        if (attachments == null)
            attachments = new ContentItemList(items);
        else
            attachments.addAllItems(items);
        return this;
    }

    /**
     * Add a list of attachments
     *
     * @param items
     * @return the current builder
     */
    public EmailBuilder addAttachments(ContentItemList items)
    {
        if (items == null)
            return this;
        // Adding the items first guarantees attachments is non-null before setting the signed-only
        // flag.
        addAttachments(items.getItems());
        // The flag is only ever raised; a later non-signed-only list does not clear it.
        if (items.isSignedOnly())
            this.attachments.setSignedOnly(true);
        return this;
    }

    /**
     * Sets a reference id for the EmailPattern
     *
     * @param referenceId
     * @return the current builder
     */
    public EmailBuilder setReferenceId(Long referenceId)
    {
        this.referenceId = referenceId;
        return this;
    }

    /**
     * Sets the language to use for localised patterns
     *
     * @param language
     * @return the current builder
     */
    public EmailBuilder setLanguage(String language)
    {
        this.language = language;
        return this;
    }

    /**
     * Sets a custom template name
     *
     * @param templateName
     * @return the current builder
     */
    public EmailBuilder setTemplateName(String templateName)
    {
        this.templateName = templateName;
        return this;
    }

    /**
     * Sets a custom file name
     *
     * @param filename
     * @return the current builder
     */
    public EmailBuilder setFileName(String filename)
    {
        this.fileName = filename;
        return this;
    }

    /**
     * Sets a subject that replaces the one of the pattern
     *
     * @param subject the subject, or null for the pattern's one
     * @return the current builder
     */
    public EmailBuilder setSubject(String subject)
    {
        this.subject = subject;
        return this;
    }

    /**
     * Builds the email and sends it to all recipients.
     *
     * @param connection database connection
     * @return true if all mails could be delivered to all recipients
     * @throws AuthSessionException
     * @throws SecSignerException
     */
    public boolean send(Connection connection) throws AuthSessionException, SecSignerException
    {
        // Uses the explicitly set language, if any, as default for recipients without a profile
        // language.
        return send(language, connection);
    }

    /**
     * Builds the email and sends it to all recipients.
     *
     * @param defaultLanguage the language to use if none is previously set. If none could be determined
     *                        use the default configured language.
     * @param connection      database connection
     * @return true if all mails could be delivered to all recipients
     * @throws AuthSessionException
     * @throws SecSignerException
     */
    public boolean send(String defaultLanguage, Connection connection) throws AuthSessionException, SecSignerException
    {
        if (recipients == null || recipients.isEmpty())
            throw new SecSignerException("Cannot send email with email pattern type '" + patternType + "' because no recipients are given.");

        RequestContext ctx = RequestContext.getInstance();
        // Falls back to the organisation's configured default language.
        if (defaultLanguage == null)
            defaultLanguage = ctx.getOrgTheme(orgId).getDefaultLanguage(connection);

        WorkflowConf config;
        try
        {
            config = WorkflowConfService.findConfig(orgId, connection);
        }
        catch (SecSignerException | SQLException e)
        {
            throw new SecSignerException("Could not load workflow config for org '" + orgId + "' for pattern with type '" + patternType + "': " + e.getMessage(), e);
        }

        // The group type decides whether role-specific attachment settings apply below.
        int groupType = DefaultEmailGroup.getGroupForType(patternType).getGroupType();

        boolean allSendingsSuccessful = true;
        for (Signer2 recipient : recipients)
        {
            IdProfile idProfile;
            String address;
            String language;
            if (recipient.getSecSignId() != null)
            {
                // Recipients with a SecSign ID take address and language from their profile unless
                // an explicit address was given.
                idProfile = EmailPatternUtils.resolveProfile(recipient, connection);
                address = StringUtil.nonNullOrDefault(recipient.getEmail(), idProfile.getEmailAddress());
                // A profile language wins over the default language for this recipient.
                language = StringUtil.nonNullOrDefault(idProfile.getLanguage(), defaultLanguage);
            }
            else
            {
                language = defaultLanguage;
                address = recipient.getEmail();
            }

            // Recipients without any address are skipped with a warning and do not make the result
            // false.
            if (StringUtil.isNullOrEmpty(address))
            {
                Logger.logWarning("No e-mail addess known for email recipient " + recipient + ".");
                continue;
            }

            // The flags fields carry mail settings: language in comment, attachment count in sort
            // order, filtered state in locked, and the attachment size limit in priority (-1 when
            // unset).
            AccessFlags flags = new AccessFlags();
            flags.setComment(language);
            flags.setSortOrder(ContentItemList.sizeOf(attachments));
            flags.setLocked(ContentItemList.isFilteredList(attachments));
            flags.setPriority(SoapUtils.intValueOr(config.getMaxSizeMailAttach(), -1));

            //statt des Defaults, die spezifischen Attacments
            if (groupType == 3)
            {
                // Without a handler role, no download-link or attachment settings are set for this
                // recipient.
                if (recipient.getHandler() != null)
                {
                    RecipientData.Role role = recipient.getHandler();
                    // Each role reads its own pair of settings: download link into sendMail and
                    // attachment into autoSign. Other roles leave both unset.
                    switch (role)
                    {
                        case SIGNER:
                            flags.setSendMail(config.getBooleanSetting("signer_mail_documents_as_download_link"));
                            flags.setAutoSign(config.getBooleanSetting("signer_mail_documents_as_attachment"));
                            break;

                        case EXTERN_SIGNER:
                            flags.setSendMail(config.getBooleanSetting("external_user_mail_documents_as_download_link"));
                            flags.setAutoSign(config.getBooleanSetting("external_user_mail_documents_as_attachment"));
                            break;

                        case WORKFLOW_STARTER:
                            flags.setSendMail(config.getBooleanSetting("workflow_starter_mail_documents_as_download_link"));
                            flags.setAutoSign(config.getBooleanSetting("workflow_starter_mail_documents_as_attachment"));
                            break;

                        case WORKFLOW_MANAGER:
                            flags.setSendMail(config.getBooleanSetting("workflow_manager_mail_documents_as_download_link"));
                            flags.setAutoSign(config.getBooleanSetting("workflow_manager_mail_documents_as_attachment"));
                            break;

                        case WORKFLOW_OBSERVER:
                            flags.setSendMail(config.getBooleanSetting("workflow_observer_mail_documents_as_download_link"));
                            flags.setAutoSign(config.getBooleanSetting("workflow_observer_mail_documents_as_attachment"));
                            break;
                    }

                    // Set only when the config value is exactly true; null counts as false.
                    flags.setArchived(SoapUtils.isExactlyTrue(config.getSignersAreVisible()));
                }
            }

            builtEntry = EmailPatternUtils.buildEmailPatternFull(recipient, referenceId, patternType, flags, templateName, contentKey, fileName, parameters, tags, orgId, ctx, connection);
            if (subject != null)
                builtEntry.setName(subject);
            boolean sent = EmailPatternUtils.sendEmail(address, builtEntry, attachments, LanguageDao.getLanguageId(language), ctx);
            // Non-short-circuit AND, so every recipient is still attempted after a failure.
            allSendingsSuccessful = allSendingsSuccessful & sent;
            if (logSending && recipient.getSecSignId() != null)
            {
                SecSignIdUseBL secSignIdUseBL = new SecSignIdUseBL(ctx, null);
                SecSignIDUse secSignIDUse = new SecSignIDUse();
                secSignIDUse.setSecSignIdId(recipient.getSecSignId().getId());
                // Use type 19 records an e-mail sent to this SecSign ID.
                secSignIDUse.setSecSignIDUseTypeId(Long.valueOf(19L));
                try
                {
                    secSignIdUseBL.save(secSignIDUse, connection);
                }
                catch (Exception e)
                {
                    // A logging failure aborts the whole send; recipients later in the list
                    // receive no mail although earlier mails were already sent.
                    throw new AuthSessionException("Could not log the sending of an e-mail in the database: " + e.getMessage(), 10);
                }
            }
        }
        // True only if every recipient with an address was sent successfully; skipped recipients
        // do not count.
        return allSendingsSuccessful;
    }

    /**
     * Returns the entry built for the last recipient
     *
     * @return the last built entry
     */
    public SignatureEntryTo getBuiltEntry()
    {
        return builtEntry;
    }

    /**
     * Returns the email as sent to the last recipient
     *
     * @return the sent email
     */
    public SentEmail build()
    {
        return new SentEmail(builtEntry);
    }
}
