/*
 * Serves a REST resource for the remote signature provider accounts of the session's organisation.
 * GET returns one account by path id, or all of the org's accounts keyed by id. POST updates an
 * account by path id, or creates one when no id is given. DELETE removes accounts either by an
 * Extern or Intern user query parameter with two path segments, or by a list of ids in one
 * segment. Write paths check a named permission through permissionChecker and, where an existing
 * account is loaded, compare its org with the session org. Afterwards the affected user-id ids get
 * their permission cache cleared and their sessions suspended through unlinkFromOrg.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.user.bo.ExternalUser;

/**
 * REST endpoint to manage remote signature accounts.
 */
public class RemoteSignatureAccountResource extends AbstractRestHandler {

    /**
     * The number of path parameters selects the operation: one segment is an account id for
     * details, none lists the org's accounts, and any other count is rejected.
     */
    @Override
    protected void doGet(RequestContext ak, Connection ai) throws SQLException, ServiceException, RestException, SecSignerException {
        if (getPathParamCount() == 1) {
            result = getAccountDetails(getPathParamLong(0), ak, ai);
        } else if (getPathParamCount() == 0) {
            result = getAccountList(ak, ai);
        } else {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void doPost(RequestContext ak, Connection ai) throws SQLException, ServiceException, RestException, SecSignerException {
        // create business logic
        RemSigProvAccntBo accountDao = new RemSigProvAccntBo(ak, getIdentityProvider());

        // create account data from request
        RemSigProvAccnt account = buildAccountFromRequest();

        // Holds every user-id id whose account assignment changes; a set, so an update that keeps
        // the same owner clears that user only once.
        Set<Long> secSignIds = new HashSet<>();

        // One path segment means an update of an existing account, which must be found in the
        // session org before any permission check.
        if (getPathParamCount() == 1) {
            Long accountId = getPathParamLong(0);
            RemSigProvAccnt existingAccount = null;
            // Lookup failures are logged and treated like a missing account, so they end in the
            // not-found error below instead of propagating.
            try {
                existingAccount = accountDao.getAccount(accountId, getSessionOrgId(), ai);
            } catch (Exception e) {
                Logger.logException(e);
            }

            if (existingAccount == null) {
                throw notFound("RemSigProvAccnt", accountId);
            }

            // check FBP when the account does not belong to the session user
            Long sessionUserId = getSessionUserIdId();
            // Without the update permission a user may change an account only when it is theirs
            // both before and after the change. For example, session user 7 editing an account of
            // user 7 and sending useridid 7 passes, while sending useridid 8 needs the permission.
            if (!(sessionUserId.equals(existingAccount.getUserIdId()) && sessionUserId.equals(account.getUserIdId()))
                    && !permissionChecker.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureAccount.updateUserRemoteSignatureAccounts", ak, ai)) {
                throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to create remote signature account.", 403);
            }

            // check org
            if (!getSessionOrgId().equals(existingAccount.getOrgId())) {
                throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to delete remote signature account in another org.",
                        403);
            }

            // collect the previous and the new user id
            if (existingAccount.getUserIdId() != null) {
                // Both the previous and the new owner are collected, since the change affects the
                // permissions of each.
                secSignIds.add(existingAccount.getUserIdId());
            }
            if (account.getUserIdId() != null) {
                secSignIds.add(account.getUserIdId());
            }

            // update in database
            if (StringUtil.isNotEmpty(account.getSignmeIdentityId())) {
                // A non-empty signme identity id is passed to updateUserAccountUserName; otherwise
                // the provider user name goes to updateUserAccountIdentity.
                accountDao.updateUserAccountUserName(accountId, account.getSignmeIdentityId(), account.getRemSigProvTypeId(),
                        getSessionOrgId(), ai);
            } else {
                accountDao.updateUserAccountIdentity(accountId, account.getRemSigProvUserName(), account.getRemSigProvTypeId(), getSessionOrgId(), ai);
            }

        } else if (getPathParamCount() == 0) {

            // check FBP
            if (!getSessionUserIdId().equals(account.getUserIdId()) && !permissionChecker.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureAccount.createUserRemoteSignatureAccounts", ak, ai)) {
                // Reached when the new account is for another user and the caller lacks the create
                // permission; creating an account for oneself needs no permission.
                throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to create remote signature account.", 403);
            }

            if (account.getUserIdId() != null) {
                secSignIds.add(account.getUserIdId());
            }
            // create in database
            if (StringUtil.isNotEmpty(account.getSignmeIdentityId())) {
                // The same choice as in the update branch: a signme identity id is used when sent,
                // otherwise the provider user name.
                accountDao.upsertUserAccountByUserName(
                        account.getUserIdId(), account.getSignmeIdentityId(), account.getRemSigProvTypeId(), getSessionOrgId(), ai);
            } else {
                accountDao.upsertUserAccount(
                        account.getUserIdId(), account.getRemSigProvUserName(), account.getRemSigProvTypeId(), getSessionOrgId(), ai);
            }

        } else {
            throw wrongParameterCount();
        }

        // clear cache
        if (CollectionUtils.isNotEmpty(secSignIds)) {
            // An empty set skips both steps, so no cache or session call is made.
            Long[] ids = secSignIds.toArray(new Long[0]);
            // The permission cache is cleared before sessions are suspended; a failure in
            // unlinkFromOrg surfaces as an internal error after the database write has been made.
            SecAppServerThread.clearPermissionCache(ids);
            unlinkFromOrg(ids);
        }

    }

    @Override
    protected void doDelete(RequestContext ak, Connection ai) throws SQLException, ServiceException, RestException, SecSignerException, SecResultException {
        // Two path segments select deletion by user, named by the Extern or Intern query
        // parameter; the segment values are not read in this branch.
        if (getPathParamCount() == 2) {

            // check FBP
            if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureAccount.deleteRemoteSignatureAccounts", ak, ai)) {
                throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to delete remote signature account.", 403);
            }

            String externalUID = getFirstParamValue("Extern");
            String internalUID = getFirstParamValue("Intern");

            // At least one of the two parameters must be non-empty; when both are given, Extern is
            // used and Intern is ignored.
            if (StringUtil.isNullOrEmpty(externalUID)
                    && StringUtil.isNullOrEmpty(internalUID)) {
                throw unknownParameter();
            }

            RemSigProvAccntBo accountDao = new RemSigProvAccntBo(ak, getIdentityProvider());

            long count = 0;
            if (StringUtil.isNotEmpty(externalUID)) {
                ExternalUserDao euDao = new ExternalUserDao(ak, getIdentityProvider());
                ExternalUser eu = euDao.getExternalUser(externalUID, getSessionOrgId(), ai);
                // An unknown external user deletes nothing and ends without error, leaving count
                // at zero; this branch clears no permission cache and suspends no sessions.
                if (eu != null) {
                    // Only the external user id is set on the example passed to delete.
                    RemSigProvAccnt template = new RemSigProvAccnt();
                    template.setExternalUserId(eu.getId());
                    count = accountDao.delete(template, ai);
                    Logger.logTrace("Deleted " + count
                            + " remote signature provider accounts for external username '" + externalUID + "'.");
                }

            } else {
                // An Intern name that resolves to no SecSign ID is a not-found error, unlike an
                // unknown external user.
                SecSignID secSignId = getSecSignId(internalUID, ak, ai);
                if (secSignId == null) {
                    throw notFound("SecSignID", internalUID);
                }
                RemSigProvAccnt template = new RemSigProvAccnt();
                template.setUserIdId(secSignId.getUserIdId());
                count = accountDao.delete(template, ai);
                Logger.logTrace("Deleted " + count
                        + " remote signature provider accounts for internal username '" + internalUID + "'.");

                // The owner is cleared and its sessions suspended even when count is zero.
                Long[] ids = new Long[]{secSignId.getUserIdId()};

                // clear cache
                SecAppServerThread.clearPermissionCache(ids);
                unlinkFromOrg(ids);

            }

        } else if (getPathParamCount() == 1) {

            // The single path segment carries the account ids to delete, parsed by getLongParams.
            Long[] ids = getLongParams(0);

            Pair<List<Long>, List<Long>> result1 = null;

            // check FBP
            if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureAccount.deleteRemoteSignatureAccounts", ak, ai)) {
                // deleting multiple accounts requires FBP
                result1 = removeAccountsByIds(ids, ak, ai);
            } else {
                // Without the delete permission each id goes through deleteAccount, which then
                // allows only the caller's own accounts and stops the loop at the first id that
                // throws.
                List<Long> usrids = new ArrayList<>();
                for (Long id : ids) {
                    Long secSignIdId = deleteAccount(id, ak, ai);
                    if (secSignIdId != null) {
                        usrids.add(secSignIdId);
                    }
                }
                // Accounts deleted one by one report no external user ids, so the second list is
                // empty.
                result1 = Pair.of(usrids, Collections.emptyList());
            }

            // result1 is null when removeAccountsByIds got no ids or found no matching account;
            // then nothing is cleared.
            if (result1 != null && CollectionUtils.isNotEmpty(result1.getKey())) {
                ids = result1.getKey().toArray(new Long[0]);
                SecAppServerThread.clearPermissionCache(ids);
                unlinkFromOrg(ids);
            }

            if (result1 != null && CollectionUtils.isNotEmpty(result1.getValue())) {
            }

        } else {
            throw wrongParameterCount();
        }
    }


    /**
     * Returns null for no ids or no matching account in the session org. Otherwise it deletes the
     * matches and returns a pair of user-id ids and external user ids, taken from the rows read
     * before the delete.
     */
    private final Pair<List<Long>, List<Long>> removeAccountsByIds(Long[] ids, RequestContext ak, Connection ai) throws RestException, SQLException {
        if (ids == null || ids.length < 1) {
            return null;
        }

        // create business logic
        RemSigProvAccntBo accountDao = new RemSigProvAccntBo(ak, getIdentityProvider());

        // query to check if the database contains the account
        RemSigProvAccnt toDelete = new RemSigProvAccnt();
        toDelete.setOrgId(getSessionOrgId());   // to avoid that accounts from other organisations are deleted
        try {
            // Narrows the example, which already holds the session org, to the requested account
            // ids.
            toDelete.addCondition("remSigProvAccntId",
                    12, Arrays.asList(ids));
        } catch (DatabaseException e) {
            throw internalError("Could not delete the remote signature account", e);
        }
        // The rows are read before deleting so that their owners are still known afterwards.
        List<RemSigProvAccnt> deletedAccounts = accountDao.findByExample(toDelete, ai);

        if (deletedAccounts.isEmpty()) {
            return null;
        }

        //delete all accounts matching the request
        try {
            // The same example drives the delete, so requested ids that are absent or in another
            // org are skipped without error.
            long deleteResult = accountDao.delete(toDelete, ai);
            Logger.logTrace("Deleted " + deleteResult
                    + " entries in RemSigProvAccnt.");
        } catch (SecSignerException | SQLException e) {
            throw internalError("Could not delete the remote signature account", e);
        }

        List<Long> secSignIdIds = new ArrayList<>();
        List<Long> externalUserIds = new ArrayList<>();

        // collect data to use in order to remove cached secsign id sessions
        for (RemSigProvAccnt rpap : deletedAccounts) {
            // An account with both ids set is counted only as an internal user.
            if (rpap.getUserIdId() != null) {
                // SecSign ID is provided -> use it.
                secSignIdIds.add(rpap.getUserIdId());
            } else if (rpap.getExternalUserId() != null) {
                // external user
                externalUserIds.add(rpap.getExternalUserId());
            }
        }

        return Pair.of(secSignIdIds, externalUserIds);
    }

    /**
     * Deletes one account after the existence, ownership-or-permission and org checks, and returns
     * its owner's user-id id, which is null for an account without one; doDelete skips such nulls.
     */
    private final Long deleteAccount(Long id, RequestContext ak, Connection ai)
            throws RestException {

        RemSigProvAccntBo accountDao = new RemSigProvAccntBo(ak, getIdentityProvider());
        RemSigProvAccnt account = null;
        try {
            // Lookup failures are logged and end in the not-found error below.
            account = accountDao.getAccount(id, getSessionOrgId(), ai);
        } catch (Exception e) {
            Logger.logException(e);
        }

        if (account == null) {
            throw notFound("RemSigProvAccnt", id);
        }

        // User is allowed to delete his/her own accounts?
        if (!getSessionUserIdId().equals(account.getUserIdId())
                && !permissionChecker.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureAccount.deleteRemoteSignatureAccounts", ak, ai)) {
            throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to delete remote signature account.", 403);
        }

        // check org
        if (!getSessionOrgId().equals(account.getOrgId())) {
            throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to  delete remote signature account in another org.", 403);
        }

        try {
            //delete the account
            accountDao.deleteAccount(account.getId(), getSessionOrgId(), ai);
        } catch (SecSignerException | SQLException ex) {
            throw internalError("Could not delete the remote signature account", ex);
        }

        return account.getUserIdId();
    }

    /**
     * The permission is checked before the id, so an unpermitted caller gets 403 even for an
     * unparsable id.
     */
    private final Map<String, Object> getAccountDetails(Long accountId, RequestContext ak, Connection ai)
            throws RestException, ServiceException, SQLException, SecSignerException {
        // check FBP
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureAccount"
                + ".getRemoteSignatureAccountDetails", ak, ai)) {
            throw new RestException("User '" + permissionChecker.getUserName()
                    + "' is not allowed to get details of a remote signature account.", 403);
        }

        if (accountId == null) {
            throw unparsableParameter("Remote Signature Provider Account ID");
        }

        RemSigProvAccntBo accountDao = new RemSigProvAccntBo(ak, getIdentityProvider());
        // The account is read from path segment zero, the same value doGet passed in as accountId.
        RemSigProvAccnt detailsbo = accountDao.getAccount(getPathParamLong(0), getSessionOrgId(), ai);
        if (detailsbo == null) {
            throw notFound("RemSigProvAccnt", accountId);
        }

        // check org
        if (detailsbo != null && !getSessionOrgId().equals(detailsbo.getOrgId())) {
            throw new RestException("User '" + permissionChecker.getUserName()
                    + "' is not allowed to get details of a remote signature account in another org.", 403);
        }

        // map result
        return toBaseMap(detailsbo);
    }

    /**
     * Gets all remote signature provider accounts assigned to the org
     */
    private final Map<String, Object> getAccountList(RequestContext ak, Connection ai)
            throws RestException, ServiceException, SQLException, SecSignerException {

        // check FBP
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountsList", ak, ai)) {
            throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get list of a remote signature accounts.", 403);
        }

        // Keys are account ids as strings; an org without accounts yields an empty map.
        Map<String, Object> accountList = new HashMap<>();

        // get all accounts, which are linked to users of the given organization
        RemSigProvAccntBo accntdao = new RemSigProvAccntBo(ak, getIdentityProvider());
        List<RemSigProvAccnt> accounts1 = accntdao.findAccountsByOrg(getSessionOrgId(), ai);

        if (!accounts1.isEmpty()) {

            // get external user for id, to extract its name
            Set<Long> externalUserIds = accounts1
                    .stream()
                    .map(RemSigProvAccnt::getExternalUserId)
                    .filter(Objects::nonNull) // skip internal users
                    .collect(Collectors.toSet());
            ExternalUserDao externalUserDao = new ExternalUserDao(ak, getIdentityProvider());
            // External users are fetched in one query for all referenced ids and indexed by id.
            Map<Long, ExternalUser> externalUsers = externalUserDao.findByIds(externalUserIds, getSessionOrgId(), ai).stream()
                    .collect(Collectors.toMap(BusinessObject::getId, Function.identity()));

            // get secsignids based on found UserId IDs, to get the internal username (SecSign ID)
            Set<Long> userIdIds = accounts1
                    .stream()
                    .map(RemSigProvAccnt::getUserIdId)
                    .filter(Objects::nonNull) // skip external users
                    .collect(Collectors.toSet());
            SecSignIdBL secSignIdDao = new SecSignIdBL(ak, getIdentityProvider());
            List<SecSignID> ssids = secSignIdDao.getSecSignIdsForUserIdIds(userIdIds, true, ai);
            Map<Long, SecSignID> secSignIds = new HashMap<>();
            // The map stays empty when no SecSign IDs come back; Collectors.toMap throws
            // IllegalStateException if two SecSign IDs share one user-id id.
            if (!ssids.isEmpty()) {
                secSignIds = ssids.stream().collect(Collectors.toMap(SecSignID::getUserIdId, Function.identity()));
            }

            // Each account gets its display name from the two lookup maps, so no per-account query
            // is made.
            for (RemSigProvAccnt account : accounts1) {
                // build base description for response
                Map<String, Object> minimalMap = toAccountMap(account, secSignIds, externalUsers);

                // add to response list
                accountList.put(account.getId().toString(), minimalMap);
            }
        }

        return accountList;
    }

    /**
     * Extends the base map with the provider type name and one display name. External accounts
     * show the email address or, if it is absent, its SHA-256 value; internal accounts show the
     * SecSign ID user name.
     */
    private static Map<String, Object> toAccountMap(
            RemSigProvAccnt bo, Map<Long, SecSignID> secSignIds, Map<Long, ExternalUser> users) {
        // build map
        Map<String, Object> info = toBaseMap(bo);

        // add missing data
        info.put("remsigprovidername", RemSigProvTypeBo.getTypeName(bo.getRemSigProvTypeId()));
        // setup for empty
        info.put("externalusername", null);
        // Both name keys are always present, null when no name can be resolved.
        info.put("secsignidusername", null);
        // check for external user
        if (bo.getExternalUserId() != null) {
            // external user BO.
            ExternalUser extuser = users.get(bo.getExternalUserId());
            // A user missing from the lookup map leaves the name null.
            if (extuser != null) {
                if (extuser.getEmailAddress() != null) {
                    info.put("externalusername", extuser.getEmailAddress());
                } else {
                    // fall back to the hashed email address
                    info.put("externalusername", extuser.getEmailAddressSha256());
                }
            }
        } else if (bo.getUserIdId() != null) {
            // check for secsign id
            SecSignID id = secSignIds.get(bo.getUserIdId());
            if (id != null) {
                info.put("secsignidusername", id.getUserName());
            }
        }

        return info;
    }

    /**
     * useridid and remsigprovtypeid must be present and numeric, because Long.valueOf throws
     * NumberFormatException on null or on text such as useridid=abc.
     */
    private final RemSigProvAccnt buildAccountFromRequest() {
        //build account from request values
        RemSigProvAccnt account = new RemSigProvAccnt();
        // The org always comes from the session, never from the request.
        account.setOrgId(getSessionOrgId());
        account.setUserIdId(Long.valueOf(getFirstParamValue(new String[]{"useridid"})));
        account.setRemSigProvTypeId(Long.valueOf(getFirstParamValue(new String[]{"remsigprovtypeid"})));
        account.setRemSigProvUserName(getFirstParamValue(new String[]{"remsigprovusername"}));
        account.setSignmeIdentityId(getFirstParamValue(new String[]{"signmeidentityid"}));
        return account;
    }

    /**
     * Unlinks the accounts of the given user ids from the org stored in session.
     *
     * @param usrIds user ids of the accounts to unlink
     */
    private final void unlinkFromOrg(Long[] usrIds) throws RestException {
        // The session manager is looked up on each call from the current RequestContext instance,
        // not from the context passed to the handlers.
        SamlSessionManager org = RequestContext.getInstance().getService(SamlSessionManager.class);
        try {
            org.suspendSessionsForApps(getSessionOrgId(), usrIds);
        } catch (SecResultException e) {
            // SecResultException is wrapped into an internal RestException.
            throw internalError("Could not unlink the remote signature accounts", e);
        }

    }

    @Override
    public Set<Integer> allowedMethods() {
        return methodsGetPostPutDelete;
    }

    @Override
    public StringBuilder createHtml() {
        // With REST defaults in use no HTML is produced; otherwise the handler's result is
        // rendered with the remsigaccounts template.
        if (isUsingRestDefaults()) {
            return null;
        }
        return renderTemplate(result, "remsigaccounts", true);
    }

}
