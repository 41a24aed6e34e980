package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflowConf;

/**
 * Handles business logic for rem sig provider accounts.
 */
public class RemSigProvAccntBo
        extends BaseDao<RemSigProvAccnt> {

    public RemSigProvAccntBo(RequestContext context,
            DaoConfig session) {
        // The context and session are handed to the shared business logic base, which the find,
        // update, insert and delete helpers used below rely on.
        super(context, session);
    }

    /**
     * Creates a new empty business object.
     */
    @Override
    protected RemSigProvAccnt createBo() {
        // Used as the empty template object; callers set only the fields they want to match or
        // change.
        return new RemSigProvAccnt();
    }

    /**
     * @return true, if deletion of old rem sig prov accounts shall be enabled
     */
    public boolean isAccountDeletionEnabled() {
        // Deletion depends solely on the licence flag; the per-org day settings are read later, in
        // deleteInactiveAccounts.
        boolean enabled = context.getLicence().isRemoteSignatureEnabled();
        if (!enabled) {
            Logger.logInfo("Remote signature account deletion thread not started, because it is disabled in the licence.");
        }
        return enabled;
    }

    /**
     * Deletes all remote signature provider accounts of internal and external users whose last use date
     * lies before the configured number of days.
     *
     * @param orgSchedule The OrgSchedule for the jobs.
     * @param conn        Database connection
     * @throws SecSignerException If an error occurs
     */
    public void deleteInactiveAccounts(final OrgSchedule orgSchedule,
            Connection conn)
            throws SecSignerException, SQLException,
            BoException {
        // The org ID drives both the settings lookup and the filters below, so every deletion
        // stays within the scheduled org.
        Long orgId = orgSchedule.getOrgId();
        WorkflowSettingsDao wfsDao = new WorkflowSettingsDao(context, session);
        // Settings are read once and reused for both the internal and external pass.
        final Map<String, String> settings = wfsDao.getSettingsMap(orgId, conn);
        // -1 means "not configured"; only a positive day count triggers deletion, so zero or a
        // negative setting disables the pass.
        int delInactiveDays = -1;
        if (settings.get("delete_remotesigprov_account_internaluser_inactive") != null) {
            // A non-numeric setting value throws NumberFormatException here and aborts the whole
            // job, including the external pass.
            delInactiveDays = Integer
                    .parseInt(settings.get("delete_remotesigprov_account_internaluser_inactive"));
        }
        if (delInactiveDays > 0) {
            // Negated so the cut-off lies in the past; for example 90 days gives a date 90 days
            // before now.
            Date lastInactiveDate = DateUtils.daysFromNow(-1 * delInactiveDays);
            Logger.logVerbose(
                    "Checking remote signature provider accounts of internal users of org '" + orgId
                            + "' for inactivity of " + delInactiveDays
                            + " days (last use date before " + lastInactiveDate + ").");
            RemSigProvAccnt accountDel = new RemSigProvAccnt();
            accountDel.setOrgId(orgId);
            // addSortAttributes with "userIdId" restricts this pass to internal-user accounts, so
            // external-user accounts are left to the second pass.
            accountDel.addSortAttributes(new String[]{"userIdId"});
            // Condition code 9 is also used with the upper bound "until" in
            // warnExpiringIdentifications, so here it bounds dateUsed from above by the cut-off.
            accountDel.addCondition("dateUsed", 9, lastInactiveDate);

            long delCount = delete(accountDel, conn);
            Logger.logVerbose("Deleted " + delCount
                    + " remote signature provider accounts of internal users of org '" + orgId
                    + "' for inactivity of " + delInactiveDays + " days.");
        }

        // Reset so an internal-user setting cannot carry over when the external-user setting is
        // absent.
        delInactiveDays = -1;
        if (settings.get("delete_remotesigprov_account_externaluser_inactive") != null) {
            delInactiveDays = Integer
                    .parseInt(settings.get("delete_remotesigprov_account_externaluser_inactive"));
        }
        if (delInactiveDays > 0) {
            Date lastInactiveDate = DateUtils.daysFromNow(-1 * delInactiveDays);
            Logger.logVerbose(
                    "Checking remote signature provider accounts of external users of org '" + orgId
                            + "' for inactivity of " + delInactiveDays
                            + " days (last use date before " + lastInactiveDate + ").");
            RemSigProvAccnt accountDel = new RemSigProvAccnt();
            accountDel.setOrgId(orgId);
            // Restricts this pass to accounts that have an external user.
            accountDel.addSortAttributes(new String[]{"externalUserId"});
            accountDel.addCondition("dateUsed", 9, lastInactiveDate);

            long delCount = delete(accountDel, conn);
            Logger.logVerbose("Deleted " + delCount
                    + " remote signature provider accounts of external users of org '" + orgId
                    + "' for inactivity of " + delInactiveDays + " days.");
        }

    }

    /**
     * @return true, if the feature to inform the user about imminent end of identification shall be enabled
     */
    public boolean isIdentExpiryWarningEnabled() {
        // Both the signature portal and remote signature must be licensed for the warning job.
        boolean enabled = context.getLicence().isSignaturePortalEnabled() && context.getLicence().isRemoteSignatureEnabled();
        if (!enabled) {
            Logger.logInfo("Signature Portal remote signature identification expiration warning thread not started, because it is disabled in the licence.");
        }
        return enabled;
    }

    /**
     * Informs the users about the imminent end of their remote signature account identification.
     * @param orgSchedule   The OrgSchedule for the jobs.
     * @param conn          Database connection
     * @throws SecSignerException If an error occurs.
     */
    public void warnExpiringIdentifications(
            final OrgSchedule orgSchedule,
            Connection conn)
            throws SecSignerException,
            SQLException,
            BoException {
        final Long orgId = orgSchedule.getOrgId();

        final WorkflowConfService wfcService = new WorkflowConfService(context, session);
        final WorkflowConf wfc = wfcService.getConfigWithOverrides(orgId, conn);
        if (wfc != null) {
            // Zero or a negative value disables warnings for this org.
            final int warnDays = wfc.getRemoteSigProvIdentExpirationWarning();
            if (warnDays > 0) {
                int warnCount = wfc.getMaxInformCount();
                // Clamped to at least 1, which keeps the informCount filter meaningful and
                // prevents a division by zero in warnDays/warnCount.
                if (warnCount < 1) warnCount = 1;

                // Window end: accounts whose identification ends between now and this date are
                // warned. For example, warnDays 30 gives now plus 30 days.
                final Date until=DateUtils.daysFromNow(warnDays);
                final Date now = new Date();

                Logger.logVerbose("Checking signature portal user remote signature account identification status expiring between "+now+" and "+until);

                RemSigProvAccnt accFilter = new RemSigProvAccnt();
                accFilter.setOrgId(orgId);
                // Codes 7 and 9 bound identValidUntil to the window [now, until]; identifications
                // that have already expired are not warned.
                accFilter.addCondition("identValidUntil", 7, now);
                accFilter.addCondition("identValidUntil", 9, until);
                // Code 8 against warnCount limits the result to accounts still below the maximum
                // number of warnings.
                accFilter.addCondition("informCount", 8, (long) warnCount);
                final List<RemSigProvAccnt> accounts = findByExample(accFilter, conn);
                for (final RemSigProvAccnt acc : accounts) {
                    final Long userIdId=acc.getUserIdId();
                    // Accounts of external users have no userIdId and are never warned by this
                    // job.
                    if (userIdId!=null) {
                        boolean inform=false;
                        if (acc.getLastInformDate() == null) {
                            inform=true; // User was never informed yet
                        } else {
                            // Repeated warning, limited by the maximum number of warnings
                            if (acc.getInformCount() < warnCount) {
                                // With warnDays 30 and warnCount 3 the interval is 10 days.
                                // A repeated warning is due once the last one lies at least that
                                // interval in the past.
                                if (Instant.parse(String.valueOf(acc.getLastInformDate()))
                                        .isBefore(DateUtils.daysFromNow(-(warnDays/warnCount)).toInstant())) {
                                    inform=true;
                                }
                            }
                        }

                        if (inform) {
                            // The mail is sent before the counters are stored; if sending throws,
                            // the loop aborts and the account is not marked as informed.
                            informUserAboutIdentExpiration(wfc, acc, userIdId, conn);
                            RemSigProvAccnt filter=new RemSigProvAccnt();
                            filter.setId(acc.getId());
                            RemSigProvAccnt update = new RemSigProvAccnt();
                            // The filter matches on ID only, so exactly this account gets the new
                            // inform date and count.
                            update.setLastInformDate(now.toInstant().toString());
                            update.setInformCount(acc.getInformCount()+1);
                            update(update, filter, conn);
                        }
                    }
                }
            }
        }
    }

    /**
     * Informs the user about the imminent end of the identification of the given account.
     * @param wfc           The workflow configuration
     * @param account       The remote signature account whose identification expires.
     * @param userIdId      The ID of the user who is to be informed.
     * @param conn          Database connection
     * @throws SecSignerException If an error occurs.
     */
    private final void informUserAboutIdentExpiration(final WorkflowConf wfc,
            final RemSigProvAccnt account,
            final Long userIdId,
            Connection conn)
            throws SecSignerException {
        // Find user
        int langId=0;
        // These stay at their defaults when the user or profile lookup fails, because the
        // exceptions below are only logged.
        String emailAddr=null;
        String firstName=null;
        String lastName=null;
        UserId user=null;
        try {
            final UserIdService userService = new UserIdService(context, session);
            user = userService.findUserId(userIdId, conn);
            final IdProfileDao idpDao = new IdProfileDao(context, session);
            final IdProfile idp = idpDao.findByUserIdId(userIdId, conn);
            // If no profile is found, idp is null and the NullPointerException here is not caught
            // by the handlers below.
            firstName=idp.getFirstName();
            lastName=idp.getLastName();
            emailAddr=idp.getEmailAddress();
            langId=LanguageDao.getLanguageId(idp.getLanguage());
        } catch (SQLException ex) {
            Logger.logException(ex);
        } catch (SecSignerException ex) {
            Logger.logException(ex);
        }

        // Without an email address nothing is sent. The caller still records the warning as given,
        // because it does not see this early return.
        if (StringUtil.isNullOrEmpty(emailAddr)) {
            Logger.logWarning(
                    "Cannot inform user " + user + " with userIdId '" + userIdId
                            + "' about user remote signature account identification expiration as no email address is known.");
            return;
        }

        // If no user specified language is specified use organisation or installation default
        if (langId<1) {
            // The installation default locale is used first. A positive value from the org
            // workflow configuration then replaces it.
            langId = LanguageDao.getLanguageId(context.getLocale().getLanguage());
            if (wfc.getSigOverlayCount() != null) {
                int overrideLangId = wfc.getSigOverlayCount().intValue();
                if (overrideLangId>0) {
                    langId=overrideLangId;
                }
            }
        }
        final Date endDate=account.getIdentValidUntil();
        final String remSigProvType = RemSigProvTypeBo
                .getTypeName(account.getRemSigProvTypeId());
        final String language = LanguageDao.getLanguageCode(langId);
        // The language code from the language table becomes the locale, so the end date is
        // formatted in the recipient's language.
        final Locale locale=Locale.forLanguageTag(language);
        final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
        final String endDateStr = df.format(endDate);
        final Map<String, String> patternParameter = new HashMap<String, String>();
        // The keys are the placeholders of the email template. A null name is put in as-is when
        // the profile lookup failed.
        patternParameter.put("%FIRSTNAME%", firstName);
        patternParameter.put("%LASTNAME%", lastName);
        patternParameter.put("%REMOTE_SIGNATURE_PROVIDER%", remSigProvType);
        patternParameter.put("%IDENTIFICATION_END_DATE%", endDateStr);

        final EmailBuilder emailSender;
        try {
            // 48 selects the email pattern for this notification within the account's org.
            emailSender = EmailPatternUtils
                    .create(48, wfc.getOrgId());
            emailSender.addParameters(patternParameter).addRecipient(user).send(language, conn);
        } catch (Exception ex) {
            // Any failure while building or sending is wrapped, so the caller sees a single
            // exception type.
            throw new SecSignerException(ex.getMessage(), ex);
        }
    }


    /**
     * Returns to a given ID the rem sig provider account. Returns null if there is none, fails if there is more than 1 account.
     * @param remSigProvAccntId The ID of the remsig account.
     * @param orgId             The ID of the organisation.
     * @param conn              The database connection.
     * @return                  The remsig account to the given ID.
     * @throws SecSignerException   If an error occurs.
     * @throws SQLException         If an SQL error occurs.
     */
    public RemSigProvAccnt getAccount(final Long remSigProvAccntId,
                                      final Long orgId,
                                      final Connection conn)
            throws SecSignerException, SQLException {

        // Both IDs are required; the org ID keeps the lookup from returning an account of another
        // org.
        if (remSigProvAccntId==null) {
            throw new SecSignerException("Cannot get remote signature accounts for remSigProvAccntId. remSigProvAccntId is null.");
        }
        if (orgId==null) {
            throw new SecSignerException("Cannot get remote signature accounts for remSigProvAccntId. OrgId is null.");
        }

        final RemSigProvAccnt accnt = new RemSigProvAccnt();
        accnt.setId(remSigProvAccntId);
        accnt.setOrgId(orgId);

        final List<RemSigProvAccnt> accounts = findByExample(accnt, conn);
        if (accounts.isEmpty()) {
            return null;
        }
        else if (accounts.size()>1) {
            // The ID is expected to be unique, so more than one hit is treated as corrupt data
            // rather than resolved.
            throw new SecSignerException("Found " + accounts.size() + " entries in RemSigProvAccnt with ID '" + remSigProvAccntId + "' for org ID ' " + orgId + "'. Must be exactly 1!");
        }
        return accounts.get(0);
    }

    /**
     * Returns to a given UserIdId all remote signature accounts.
     * @param userIdId          The UserIdId of an UserId.
     * @param orgId             The ID of the organisation.
     * @param conn              The database connection.
     * @return                  The remote signature accounts to the given useridid.
     * @throws SecSignerException   If an error occurs.
     * @throws SQLException         If an SQL error occurs.
     */
    @NotNull
    public List<RemSigProvAccnt> findAccountsByUserId(final Long userIdId,
                                                      final Long orgId,
                                                      final Connection conn)
            throws SecSignerException, SQLException {
        // A null type means the type filter stays unset, so accounts of all provider types are
        // returned.
        return findAccountsByUserIdAndType(userIdId, null, orgId, conn);
    }

    /**
     * Returns to a given UserIdId all remote signature accounts of a certain type.
     * @param userIdId          The UserIdId of an UserId.
     * @param typeId            The ID of the type. If null is passed, all types are allowed.
     * @param orgId             The ID of the organisation.
     * @param conn              The database connection.
     * @return                  The remote signature accounts to the given useridid.
     * @throws SecSignerException   If an error occurs.
     * @throws SQLException         If an SQL error occurs.
     */
    @NotNull
    public List<RemSigProvAccnt> findAccountsByUserIdAndType(final Long userIdId,
                                                             final Long typeId,
                                                             final Long orgId,
                                                             final Connection conn)
            throws SecSignerException, SQLException {

        if (userIdId==null) {
            throw new SecSignerException("Cannot get remote signature accounts for useridid. UserIdId is null.");
        }
        if (orgId==null) {
            throw new SecSignerException("Cannot get remote signature accounts for useridid. OrgId is null.");
        }

        final RemSigProvAccnt accnt = new RemSigProvAccnt();
        accnt.setUserIdId(userIdId);
        accnt.setOrgId(orgId);
        accnt.setRemSigProvTypeId(typeId);
        // The code field here carries an ordering clause, so results come back ordered by provider
        // type.
        accnt.setCode("remSigProvTypeId ASC");

        return findByExample(accnt, conn);
    }

    /**
     * Returns to a given UserIdId, type Id and org Id all remote signature accounts of a certain type.
     * @param userIdId          The UserIdId of an UserId.
     * @param typeId            The ID of the type. If null is passed, all types are allowed.
     * @param orgId             The ID of the organisation.
     * @param conn              The database connection.
     * @return                  The remote signature accounts to the given useridid.
     * @throws SecSignerException   If an error occurs.
     * @throws SQLException         If an SQL error occurs.
     */
    @NotNull
    public List<RemSigProvAccnt> findAccountsByUserIdAndTypeChecked(final Long userIdId,
            final Long typeId,
            final Long orgId,
            final Connection conn)
            throws SecSignerException, SQLException {

        if (userIdId==null) {
            throw new SecSignerException("Cannot get remote signature accounts for useridid. UserIdId is null.");
        }
        if (orgId==null) {
            throw new SecSignerException("Cannot get remote signature accounts for useridid. OrgId is null.");
        }

        // This has the same body and checks as findAccountsByUserIdAndType.
        final RemSigProvAccnt accnt = new RemSigProvAccnt();
        accnt.setUserIdId(userIdId);
        accnt.setOrgId(orgId);
        accnt.setRemSigProvTypeId(typeId);
        accnt.setCode("remSigProvTypeId ASC");

        return findByExample(accnt, conn);
    }

    /**
     * Returns to a given external user name all remote signature accounts.
     * @param externalId        An external username.
     * @param orgId             The ID of the organisation.
     * @param conn              The database connection.
     * @return                  The remote signature accounts to the given external username.
     * @throws SecSignerException   If an error occurs.
     * @throws SQLException         If an SQL error occurs.
     */
    @NotNull
    public List<RemSigProvAccnt> findAccountsByExternalUser(final String externalId,
                                                            final Long orgId,
                                                            final Connection conn)
            throws SecSignerException, SQLException {
        return findAccountsByExternalUserAndType(externalId, null, orgId, conn);
    }

    /**
     * Returns to a given external user name all remote signature accounts of a certain type.
     * @param externalId        An external username.
     * @param typeId            The ID of the type. If null is passed, all types are allowed.
     * @param orgId             The ID of the organisation.
     * @param conn              The database connection.
     * @return                  The remote signature accounts to the given external username.
     * @throws SecSignerException   If an error occurs.
     * @throws SQLException         If an SQL error occurs.
     */
    @NotNull
    public List<RemSigProvAccnt> findAccountsByExternalUserAndType(final String externalId,
                                                                   final Long typeId,
                                                                   final Long orgId,
                                                                   final Connection conn)
            throws SecSignerException, SQLException {

        if (externalId==null) {
            throw new SecSignerException("Cannot get remote signature accounts for external user name. External user name is null.");
        }
        if (orgId==null) {
            throw new SecSignerException("Cannot get remote signature accounts for external user name. OrgId is null.");
        }

        final ExternalUserDao extUserDao = new ExternalUserDao(context, session);
        // An unknown external user name is created on the fly, so this lookup can write to the
        // database.
        ExternalUser extUser = extUserDao.getExternalUser(externalId, orgId, conn);
        if (extUser==null) {
            final WorkflowConfService wfcService = new WorkflowConfService(context, session);
            final WorkflowConf wfc = wfcService.getConfigWithOverrides(orgId, conn);
            // Whether the new external user is stored anonymised follows the org's workflow
            // configuration.
            final boolean anonymize=wfc.isAnonymizeExternalUser();
            extUser=extUserDao.saveExternalUser(externalId, anonymize, orgId, conn);
        }

        final RemSigProvAccnt accnt = new RemSigProvAccnt();
        accnt.setExternalUserId(extUser.getId());
        accnt.setOrgId(orgId);
        accnt.setRemSigProvTypeId(typeId);
        accnt.setCode("remSigProvTypeId ASC");

        return findByExample(accnt, conn);
    }

    /**
     * Unlike the strict variant, a null orgId is not rejected here; it is passed to the lookups as
     * is.
     */
    public List<RemSigProvAccnt> findAccountsByExternalUserAndTypeLenient(final String externalId,
            final Long typeId,
            final Long orgId,
            final Connection conn)
            throws SecSignerException, SQLException {

        if (externalId==null) {
            throw new SecSignerException("Cannot get remote signature accounts for external user name. External user name is null.");
        }
        final ExternalUserDao extUserDao = new ExternalUserDao(context, session);
        ExternalUser extUser = extUserDao.getExternalUser(externalId, orgId, conn);
        if (extUser==null) {
            final WorkflowConfService wfcService = new WorkflowConfService(context, session);
            final WorkflowConf wfc = wfcService.getConfigWithOverrides(orgId, conn);
            final boolean anonymize=wfc.isAnonymizeExternalUser();
            extUser=extUserDao.saveExternalUser(externalId, anonymize, orgId, conn);
        }

        final RemSigProvAccnt accnt = new RemSigProvAccnt();
        accnt.setExternalUserId(extUser.getId());
        accnt.setOrgId(orgId);
        accnt.setRemSigProvTypeId(typeId);
        accnt.setCode("remSigProvTypeId ASC");

        return findByExample(accnt, conn);
    }


    /**
     * Creates a new remote signature account for a given userIdId in a given org of a certain remote signature provider
     * with a given username in the remote signature provider.
     * If there is already an account for the same user, remote signature provider and username,
     * it will be updated, otherwise a new one will be added.
     * User name, type and organisation must match.
     * @param userIdId                  The UserIdId of an UserId.
     * @param remSigProvUserName        The UserId of a user in the remote signature provider.
     * @param typeId                    The ID of the remote signature provider type.
     * @param orgId                     The ID of the organisation.
     * @param conn                      The database connection.
     * @return                          The saved accound.
     * @throws SecSignerException       If an error occurs.
     * @throws SQLException             If an SQL error occurs.
     */
    public RemSigProvAccnt upsertUserAccount(final Long userIdId,
                                             final String remSigProvUserName,
                                             final Long typeId,
                                             final Long orgId,
                                             final Connection conn)
            throws SecSignerException, SQLException {
        // The null identity ID selects matching by remote username in saveAccount.
        return saveAccount(remSigProvUserName, null, userIdId, null, typeId, orgId, conn);
    }

    /**
     * Creates a new remote signature account for a given userIdId in a given org of a certain remote signature provider
     * with a given username in the remote signature provider.
     * If there is already an account for the same user, remote signature provider and username,
     * it will be updated, otherwise a new one will be added.
     * User name, type and organisation must match.
     * @param externalUserName          The UserId of an external user.
     * @param remSigProvUserName        The UserId of a user in the remote signature provider.
     * @param typeId                    The ID of the remote signature provider type.
     * @param orgId                     The ID of the organisation.
     * @param conn                      The database connection.
     * @return                          The saved account.
     * @throws SecSignerException       If an error occurs.
     * @throws SQLException             If an SQL error occurs.
     */
    public RemSigProvAccnt upsertExternalAccount(final String externalUserName,
                                                 final String remSigProvUserName,
                                                 final Long typeId,
                                                 final Long orgId,
                                                 final Connection conn)
            throws SecSignerException, SQLException {
        return saveAccount(remSigProvUserName, null, null, externalUserName, typeId, orgId, conn);
    }

    /**
     * Creates a new remote signature account for a given userIdId in a given org of a certain remote signature provider
     * with a given username in the remote signature provider.
     * If there is already an account for the same user, remote signature provider and username,
     * it will be updated, otherwise a new one will be added.
     * User name, type and organisation must match.
     * This methods defines the user name in the remote signature provider as specified in the signatureIdentityId.
     * @param userIdId                  The UserIdId of an UserId.
     * @param signmeIdentityId          The UserId of a user in the remote signature provider.
     * @param typeId                    The ID of the remote signature provider type.
     * @param orgId                     The ID of the organisation.
     * @param conn                      The database connection.
     * @return                          The saved accound.
     * @throws SecSignerException   If an error occurs.
     * @throws SQLException         If an SQL error occurs.
     */
    public RemSigProvAccnt upsertUserAccountByUserName(final Long userIdId,
            final String signmeIdentityId,
            final Long typeId,
            final Long orgId,
            final Connection conn)
            throws SecSignerException, SQLException {
        // The null username selects the identity-ID path in saveAccount.
        return saveAccount(null, signmeIdentityId, userIdId, null, typeId, orgId, conn);
    }

    /**
     * Creates a new remote signature account for an external user in a given org of a certain remote signature provider
     * with a given username in the remote signature provider.
     * If there is already an account for the same user, remote signature provider and username,
     * it will be updated, otherwise a new one will be added.
     * User name, type and organisation must match.
     * This methods defines the user name in the remote signature provider as specified in the signatureIdentityId.
     * @param externalUserName              The user name of an external user.
     * @param signmeIdentityId              The UserId of a user in the remote signature provider.
     * @param typeId                        The ID of the remote signature provider type.
     * @param orgId                         The ID of the organisation.
     * @param conn                          The database connection.
     * @return                              The saved accound.
     * @throws SecSignerException           If an error occurs.
     * @throws SQLException                 If an SQL error occurs.
     */
    public RemSigProvAccnt upsertExternalAccountByUserName(final String externalUserName,
                                                           final String signmeIdentityId,
                                                           final Long typeId,
                                                           final Long orgId,
                                                           final Connection conn)
            throws SecSignerException, SQLException {
        return saveAccount(null, signmeIdentityId, null, externalUserName, typeId, orgId, conn);
    }

    /**
     * Updates the name of a user in the remote signature provider. Does not change the user name stored in the system.
     * @param remSigProvAccntId             The ID of the remote signature provider account.
     * @param signmeIdentityId              THe new UserId of the user in the remote signature provider.
     * @param typeId                        The ID of the remote signature provider type.
     * @param orgId                         The ID of the organization.
     * @param conn                          The database connection.
     * @throws SecSignerException           If an error occurs.
     * @throws SQLException                 If an SQL error occurs.
     */
    public void updateUserAccountUserName(final Long remSigProvAccntId,
                                          final String signmeIdentityId,
                                          final Long typeId,
                                          final Long orgId,
                                          final Connection conn)
            throws SecSignerException, SQLException {
        updateAccount(remSigProvAccntId, null, signmeIdentityId, typeId, orgId, conn);
    }

    /**
     * Updates the name of a user in the remote signature provider. Does not modify the name in the system.
     * @param remSigProvAccntId             The ID of the remote signature provider account.
     * @param remSigProvUserName            THe new UserId of the user in the remote signature provider.
     * @param typeId                        The ID of the remote signature provider type.
     * @param orgId                         The ID of the organization.
     * @param conn                          The database connection.
     * @throws SecSignerException           If an error occurs.
     * @throws SQLException                 If an SQL error occurs.
     */
    public void updateUserAccountIdentity(final Long remSigProvAccntId,
                                          final String remSigProvUserName,
                                          final Long typeId,
                                          final Long orgId,
                                          final Connection conn)
            throws SecSignerException, SQLException {
        updateAccount(remSigProvAccntId, remSigProvUserName, null, typeId, orgId, conn);
    }

    /**
     * Exactly one of username and identity ID must be non-empty. The account must belong to the
     * given org and provider type.
     */
    private final void updateAccount(final Long remSigProvAccntId,
            final String remSigProvUserName,
            final String signmeIdentityId,
            final Long typeId,
            final Long orgId,
            final Connection conn)
            throws SecSignerException, SQLException {
        if (StringUtil.isNullOrEmpty(remSigProvUserName) && StringUtil.isNullOrEmpty(signmeIdentityId)) {
            throw new SecSignerException("Cannot update remote signature account. Neither remote signature username nor remote signature identity id was specified.");
        }
        if (StringUtil.isNotEmpty(remSigProvUserName) && StringUtil.isNotEmpty(signmeIdentityId)) {
            throw new SecSignerException("Cannot update remote signature account. Both, remote signature username and remote signature identity id, was specified.");
        }
        // The account is loaded first so the org and type checks compare stored values, not the
        // caller's claim.
        final RemSigProvAccnt accntBo = getById(remSigProvAccntId, conn);
        if (!SoapUtils.equalsNullSafe(accntBo.getOrgId(), orgId)) {
            throw new SecSignerException("Cannot update remote signature account. The remote signature account belongs to a different org.");
        }
        if (!SoapUtils.equalsNullSafe(accntBo.getRemSigProvTypeId(), typeId)) {
            throw new SecSignerException("Cannot update remote signature account. The remote signature account belongs to another remote signature provider.");
        }
        final RemSigProvAccnt accntUpdateBo = new RemSigProvAccnt();
        // clearedValues is filled but never passed to the update, so the other identifier is not
        // actually cleared.
        final List<String> clearedValues = new ArrayList<>();
        if (StringUtil.isNotEmpty(remSigProvUserName)) {
            accntUpdateBo.setRemSigProvUserName(remSigProvUserName);
            clearedValues.add("signmeIdentityId");
        }
        else {
            accntUpdateBo.setSignmeIdentityId(signmeIdentityId);
            clearedValues.add("remSigProvUserName");
        }
        accntUpdateBo.setOrgId(orgId);
        // A changed identity invalidates the earlier identification. The flags and the warning
        // count are reset so it must be checked again.
        accntUpdateBo.setIdentSufficient(false);
        accntUpdateBo.setSigningPossible(false);
        accntUpdateBo.setInformCount(0L);
        final RemSigProvAccnt accntEqualsBo = new RemSigProvAccnt();
        Long id = accntBo.getId();
        accntEqualsBo.setId(id);
        try {
            update(accntUpdateBo, accntEqualsBo, conn);
        } catch (BoException ex) {
            throw new SecSignerException("Cannot update rem sig account with ID '" + id + "': " + ex.getMessage(), ex);
        }
    }

    /**
     * Creates a new remote signature account for a given userIdId or external user name in a given org of a certain remote signature provider
     * with a given username in the remote signature provider.
     * If there is already an account for the same user, remote signature provider and username,
     * it will be updated, otherwise a new one will be added.
     * User name, type and organisation must match.
     * @param remSigProvUserName        The UserId of the user in the remote signature provider, if a remote signature provider is used that works with UserIds.
     * @param signmeIdentityId          The identity id of the user in the remote signature provider.
     * @param userIdId                  The UserIdId of an UserId, or null, if the user name is an external user name.
     * @param externalUserName          The UserName of an external user, or null, if the user is an internal user. In this case the userIdId must not be null.
     * @param typeId                    The ID of the remote signature provider type.
     * @param orgId                     The ID of the organisation.
     * @param conn                      The database connection.
     * @return                          The saved account.
     * @throws SecSignerException       If an error occurs.
     * @throws SQLException             If an SQL error occurs.
     */
    private final RemSigProvAccnt saveAccount(final String remSigProvUserName,
            final String signmeIdentityId,
            final Long userIdId,
            final String externalUserName,
            final Long typeId,
            final Long orgId,
            final Connection conn)
            throws SecSignerException, SQLException {

        // Exactly one identifier is allowed, so the match loop below compares one defined value.
        if (StringUtil.isNullOrEmpty(remSigProvUserName) && StringUtil.isNullOrEmpty(signmeIdentityId)) {
            throw new SecSignerException("Cannot create or update remote signature account. Neither remote signature username nor remote signature identity id was specified.");
        }
        if (StringUtil.isNotEmpty(remSigProvUserName) && StringUtil.isNotEmpty(signmeIdentityId)) {
            throw new SecSignerException("Cannot create or update remote signature account. Both, remote signature username and remote signature identity id, was specified.");
        }

        final RemSigProvAccnt accntBo = new RemSigProvAccnt();
        // The identity ID goes to a provider-specific field. For types that are neither sign-me
        // nor Swisscom it is dropped.
        accntBo.setRemSigProvUserName(remSigProvUserName);
        if (RemSigProvTypeBo.isSignMeType(typeId)) {
            accntBo.setSignmeIdentityId(signmeIdentityId);
        }
        else if (RemSigProvTypeBo.isSwisscomType(typeId)) {
            accntBo.setSwisscomIdentityId(signmeIdentityId);
        }
        accntBo.setRemSigProvTypeId(typeId);
        accntBo.setOrgId(orgId);
        accntBo.setCreatedOnServer(true);
        // Creating or re-saving counts as use, which resets the inactivity clock for the deletion
        // job.
        accntBo.setDateUsed(new Date());
        accntBo.setIdentSufficient(false);
        accntBo.setSigningPossible(false);
        accntBo.setInformCount(0L);


        final List<RemSigProvAccnt> accounts;
        // An internal user takes precedence when both a userIdId and an external user name are
        // given.
        if (userIdId!=null) {
            accntBo.setUserIdId(userIdId);
            accounts=findAccountsByUserIdAndType(userIdId, typeId, orgId, conn);
        }
        else if (externalUserName!=null) {
            final ExternalUserDao extUserDao=new ExternalUserDao(context, session);
            // findUser is expected to return an existing external user; null would fail on getId.
            // The lookup after it creates the user if missing.
            final ExternalUser extUser=extUserDao.findUser(externalUserName, orgId, conn);
            accntBo.setExternalUserId(extUser.getId());
            accounts=findAccountsByExternalUserAndType(externalUserName, typeId, orgId, conn);
        }
        else {
            throw new SecSignerException("Cannot create or update a remote siganture provider account. Neither UserId nor external username was given.");
        }

        RemSigProvAccnt matchingAccnt = null;
        for (final RemSigProvAccnt candidate : accounts) {
            // An account matches only when both identifiers are equal, nulls included. The first
            // match wins.
            if (Objects.equals(remSigProvUserName, candidate.getRemSigProvUserName())
                    && Objects.equals(signmeIdentityId, RemSigProvTypeBo.isSwisscomType(typeId)
                            ? candidate.getSwisscomIdentityId() : candidate.getSignmeIdentityId())) {
                matchingAccnt = candidate;
                break;
            }
        }
        if (matchingAccnt != null) {
            final RemSigProvAccnt accntEqualsBo = new RemSigProvAccnt();
            accntEqualsBo.setId(matchingAccnt.getId());
            try {
                // An existing match is overwritten with the full new state, including the reset
                // identification flags.
                update(accntBo, accntEqualsBo, conn);
            } catch (BoException ex) {
                throw new SecSignerException("Cannot update rem sig account with ID '" + matchingAccnt.getId() + "': " + ex.getMessage(), ex);
            }
            // Copies the matched ID onto the returned object so callers can address the updated
            // row.
            accntBo.setId(accntEqualsBo.getId());
        }
        else {
            try {
                insert(accntBo, conn);
            } catch (BoException ex) {
                throw new SecSignerException("Cannot insert new rem sig account: " + ex.getMessage(), ex);
            }
        }
        return accntBo;
    }

    /**
     * Sets the last use date of the given RemSigAccountId to the current date/time.
     * @param remSigAccountId           The ID of the remote signature account
     * @param conn                      The database connection.
     * @throws SecSignerException       If an error occurs.
     * @throws SQLException             If an SQL error occurs.
     */
    public void updateLastUseDate(final Long remSigAccountId,
                                  final Connection conn)
            throws SecSignerException,
                SQLException {

        if (remSigAccountId==null) {
            throw new SecSignerException("Cannot update last use date of remote signature account. RemSigAccountId is null.");
        }

        final RemSigProvAccnt accntBo = new RemSigProvAccnt();
        accntBo.setDateUsed(new Date());
        final RemSigProvAccnt accntEqualsBo = new RemSigProvAccnt();
        accntEqualsBo.setId(remSigAccountId);
        try {
            final long count=update(accntBo, accntEqualsBo, conn);
            // Zero updated rows are silently accepted; only more than one is an error.
            if (count>1) {
                throw new SecSignerException("Updated " + count + " remote signature provider accounts with ID '" + remSigAccountId + "'. Must be exactly 1!.");
            }
        } catch (BoException ex) {
            throw new SecSignerException("Cannot update rem sig account with ID '" + remSigAccountId + "': " + ex.getMessage(), ex);
        }
    }

    /**
     * Finds all rem sig provider accounts of a given org.
     * @param orgId                 The ID of the organization.
     * @param conn                  The database connection.
     * @return                      The list of all accounts of the given org.
     * @throws SecSignerException   If an error occurs.
     * @throws SQLException         If an SQL error occurs.
     */
    @NotNull
    public List<RemSigProvAccnt> findAccountsByOrg(final Long orgId,
                                                   final Connection conn)
            throws SecSignerException,
                SQLException {

        if (orgId==null) {
            throw new SecSignerException("Cannot get remote signature accounts for org. Org ID is null.");
        }

        final RemSigProvAccnt accnt = new RemSigProvAccnt();
        accnt.setOrgId(orgId);

        return findByExample(accnt, conn);
    }

    /**
     * Deletes all internal sign-me shadow accounts (test and production) of a given org.
     * @param orgId             The ID of the organisation.
     * @param conn              The database connection.
     * @return                  The number of deleted accounts.
     * @throws SecSignerException   If an error occurs.
     * @throws SQLException         If an SQL error occurs.
     */
    public long deleteInternalShadowAccounts(final Long orgId,
                                             final Connection conn)
            throws SecSignerException, SQLException {

        if (orgId==null) {
            throw new SecSignerException("Cannot delete internal signme shadow accounts. OrgId is null.");
        }

        final RemSigProvAccnt accntInternalTest = new RemSigProvAccnt();
        accntInternalTest.setOrgId(orgId);
        // Type 2 is the sign-me test provider and type 1 the production one (see
        // RemSigProvTypeBo).
        accntInternalTest.setRemSigProvTypeId(2L);
        // The sort attributes restrict the deletion to internal-user rows, the same way as in
        // deleteInactiveAccounts.
        accntInternalTest.addSortAttributes(new String[]{"userIdId","SignmeIdentityId"});
        long delCountTest=delete(accntInternalTest, conn);
        Logger.logTrace("Deleted " + delCountTest + " internal signme test shadow accounts.");

        final RemSigProvAccnt accntInternal = new RemSigProvAccnt();
        accntInternal.setOrgId(orgId);
        accntInternal.setRemSigProvTypeId(1L);
        accntInternal.addSortAttributes(new String[]{"userIdId","SignmeIdentityId"});
        long delCount=delete(accntInternal, conn);
        Logger.logTrace("Deleted " + delCount + " internal signme shadow accounts.");
        return delCount+delCountTest;
    }

    /**
     * Deletes all external sign-me shadow accounts (test and production) of a given org.
     * @param orgId             The ID of the organisation.
     * @param conn              The database connection.
     * @return                  The number of deleted accounts.
     * @throws SecSignerException   If an error occurs.
     * @throws SQLException         If an SQL error occurs.
     */
    public long deleteExternalShadowAccounts(final Long orgId,
                                             final Connection conn)
            throws SecSignerException, SQLException {

        if (orgId==null) {
            throw new SecSignerException("Cannot delete external signme shadow accounts. OrgId is null.");
        }

        final RemSigProvAccnt accntExtTest = new RemSigProvAccnt();
        accntExtTest.setOrgId(orgId);
        accntExtTest.setRemSigProvTypeId(2L);
        accntExtTest.addSortAttributes(new String[]{"externalUserId","SignmeIdentityId"});
        long delCountTest=delete(accntExtTest, conn);
        Logger.logTrace("Deleted " + delCountTest + " external signme test shadow accounts.");

        final RemSigProvAccnt accntExt = new RemSigProvAccnt();
        accntExt.setOrgId(orgId);
        accntExt.setRemSigProvTypeId(1L);
        accntExt.addSortAttributes(new String[]{"externalUserId","SignmeIdentityId"});
        long delCount=delete(accntExt, conn);
        Logger.logTrace("Deleted " + delCount + " external signme shadow accounts.");
        return delCount+delCountTest;
    }

    /**
     * Deletes all external rem sig provider accounts of a given org.
     * @param orgId             The ID of the organisation.
     * @param conn              The database connection.
     * @return                  The number of deleted accounts.
     * @throws SecSignerException   If an error occurs.
     * @throws SQLException         If an SQL error occurs.
     */
    public long deleteExternalAccounts(final Long orgId,
                                       final Connection conn)
            throws SecSignerException, SQLException {

        if (orgId==null) {
            throw new SecSignerException("Cannot delete external remote signature provider accounts. OrgId is null.");
        }

        final RemSigProvAccnt accntExt = new RemSigProvAccnt();
        accntExt.setOrgId(orgId);
        // No type filter, so external accounts of every provider in the org are deleted.
        accntExt.addSortAttributes(new String[]{"externalUserId"});
        long delCount=delete(accntExt, conn);
        Logger.logTrace("Deleted " + delCount + " external remote signature accounts in org with ID '"+orgId+"'.");
        return delCount;
    }

    /**
     * Deletes all external rem sig provider accounts of a given external user in a given org.
     * @param extUserId         The ID of the external user.
     * @param orgId             The ID of the organisation.
     * @param conn              The database connection.
     * @return                  The number of deleted accounts.
     * @throws SecSignerException   If an error occurs.
     * @throws SQLException         If an SQL error occurs.
     */
    public long deleteExternalAccountsForUser(final Long extUserId,
                                              final Long orgId,
                                              final Connection conn)
            throws SecSignerException, SQLException {

        if (orgId==null) {
            throw new SecSignerException("Cannot delete external remote signature provider accounts. OrgId is null.");
        }
        if (extUserId==null) {
            throw new SecSignerException("Cannot delete external remote signature provider accounts. ExternalUserId is null.");
        }

        final RemSigProvAccnt accntExt = new RemSigProvAccnt();
        accntExt.setOrgId(orgId);
        accntExt.setExternalUserId(extUserId);
        long delCount=delete(accntExt, conn);
        Logger.logTrace("Deleted " + delCount + " external remote signature accounts for external user with ID '"+extUserId+"' in org with ID '"+orgId+"'.");
        return delCount;
    }

    /**
     * Deletes a rem sig provider account by ID and org ID. ID must be primary key!
     * @param remSigProvAccntId RemSigProvAccntId, primary key!
     * @param orgId             OrgId.
     * @param conn              The database connection.
     * @throws SecSignerException   If an error occurs.
     * @throws SQLException         If an SQL error occurs.
     */
    public void deleteAccount(final Long remSigProvAccntId,
            final Long orgId,
            final Connection conn)
            throws SecSignerException, SQLException {
        if (remSigProvAccntId==null) {
            throw new SecSignerException("Cannot delete remote signature provider account. RemSigProvAccntId is null.");
        }
        if (orgId==null) {
            throw new SecSignerException("Cannot delete remote signature provider account. OrgId is null.");
        }

        final RemSigProvAccnt accnt = new RemSigProvAccnt();
        accnt.setOrgId(orgId);
        accnt.setId(remSigProvAccntId);
        try {
            // Both ID and org ID are matched, so an ID from another org deletes nothing.
            deleteByBo(accnt, conn);
        } catch (BoException ex) {
            throw new SecSignerException("Cannot delete remote signature account with ID '" + remSigProvAccntId + " in org with ID '"+orgId+"': " + ex.getMessage(), ex);
        }
    }

    /**
     * Updates the identity validity date, the identification status,
     * the minimal identity status and their associated valid states of a rem sig account.
     * @param remSigProvAccntId         ID of the rem sig prov accnt.
     * @param identValidUntil           Valid of identification. Min identification status valid until this day.
     * @param identStatus               Identification status.
     * @param minIdentStatus            Minimal identity status. Can be null for all minimal identification status.
     * @param identSufficient           identSufficient.
     * @param signingPossible           signingPossible
     * @param orgId                     Org ID.
     * @param conn                      Databse connection.
     * @throws SecSignerException       If an error occurs.
     * @throws SQLException             If an SQL error occurs.
     */
    public void updateIdentValidity(final Long remSigProvAccntId,
            final Date identValidUntil,
            final String identStatus,
            final String minIdentStatus,
            final boolean identSufficient,
            final boolean signingPossible,
            final Long orgId,
            final Connection conn)
            throws SecSignerException,
                SQLException {
        if (remSigProvAccntId==null) {
            throw new SecSignerException("Cannot update ident validity date for remote signature account. remSigProvAccntId is null.");
        }
        if (orgId==null) {
            throw new SecSignerException("Cannot update ident validity date for remote signature account. OrgId is null.");
        }
        // The account is checked for existence first, so a missing account gives a clear error
        // instead of a zero-row update.
        final RemSigProvAccnt accntBo = getAccount(remSigProvAccntId, orgId, conn);
        if (accntBo==null) {
            throw new SecSignerException("Did not find remote signature provider account with ID '"+remSigProvAccntId+"' in org with ID '"+orgId+"'.");
        }

        final RemSigProvAccnt accntEquals = new RemSigProvAccnt();
        accntEquals.setId(remSigProvAccntId);
        accntEquals.setOrgId(orgId);
        // Null arguments are collected as fields to be cleared. They are passed on only when
        // minIdentStatus is non-empty; otherwise null fields are simply left unchanged.
        final ArrayList<String> nulledValues = new ArrayList<>();

        final RemSigProvAccnt accntUpdateBo = new RemSigProvAccnt();
        // Date
        if (identValidUntil!=null) {
            accntUpdateBo.setIdentValidUntil(identValidUntil);
        } else {
            nulledValues.add("IdentValidUntil");
        }
        // Identity status
        if (identStatus!=null) {
            accntUpdateBo.setIdentStatus(identStatus);
        } else {
            nulledValues.add("IdentStatus");
        }
        // Minimal identity status
        if (minIdentStatus!=null) {
            accntUpdateBo.setMinIdentStatus(minIdentStatus);
        } else {
            nulledValues.add("MinIdentStatus");
        }
        accntUpdateBo.setIdentSufficient(identSufficient);
        accntUpdateBo.setSigningPossible(signingPossible);
        if (minIdentStatus!=null && !minIdentStatus.isEmpty()) {
            accntUpdateBo.setSelectedAttributes(nulledValues.toArray(new String[] {}));
        }
        long count;
        try {
            count=update(accntUpdateBo, accntEquals, conn);
        } catch (BoException ex) {
            throw new SecSignerException("Cannot update entry in table RemSigProvAccnt for ID '" + remSigProvAccntId + "' with org ID ' " + orgId + "': " + ex.getMessage(), ex);
        }
        // The update must hit exactly one row, matched by ID and org.
        if (count!=1) { throw new SecSignerException("Updated " + count + " entries in table RemSigProvAccnt for ID '" + remSigProvAccntId + "' with org ID ' " + orgId + "'. Must be exactly one!"); }
    }

    /**
     * Returns the remote signature identity (eg UserId) that can be used to uniquely identify the account at the
     * remote signing provider.
     * @return Remote signature identity
     */
    public static String getAccountIdentity(final RemSigProvAccnt acc) {
        if (acc==null) {
            return null;
        }
        else if (acc.getSignmeIdentityId() != null) {
            return acc.getSignmeIdentityId();
        }
        else if (acc.getRemSigProvUserName()!=null) {
            return acc.getRemSigProvUserName();
        }
        else if (acc.getSwisscomIdentityId()!=null) {
            return acc.getSwisscomIdentityId();
        }
        return null;
    }

    /**
     * Returns whether this account uses a name on the remote signing provider that should be provided to the
     * remote signing provider.
     * In the case of sign-me this is stored in the 'sign-me identity id' field.
     * @return True, if the account has a non-empty sign-me identity id.
     */
    public static boolean hasRemoteUserName(final RemSigProvAccnt acc) {
        if (acc==null) {
            return false;
        }
        else {
            // Only the sign-me identity ID counts; a Swisscom identity or a plain remote username
            // yields false.
            return StringUtil.isNotEmpty(acc.getSignmeIdentityId());
        }
    }
}
