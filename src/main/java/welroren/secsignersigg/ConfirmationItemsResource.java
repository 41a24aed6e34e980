/*
 * Serves the REST endpoint for changes that wait for a second user's approval under the four-eyes
 * rule. The pending changes sit in shadow tables. doGet fills the inherited result map with one
 * section per kind of change, using one private loader per kind, and each loader checks
 * permissions and the organisation of the session. doPost confirms one item: it routes the
 * lower-cased first path element to a confirm helper that applies the change, usually deletes the
 * shadow row and refuses with 409 if the session user created that row. doDelete drops the shadow
 * rows without applying them. createHtml builds HTML from whatever doGet placed in result, keyed
 * by the names in itemKeys.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Contact;
import welroren.bo.ContactShadow;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.MobDeviceShadow;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.pintan.bo.Pin;
import welroren.user.bo.ExtPersDatShadow;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileShadow;
import welroren.user.bo.Person;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.PersonShadow;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusShadow;

/**
 * Get list of all actions performed which are waiting for confirmation.
 * <p>
 * Such action are e.g. change of user data which are waiting for confirmation because the change has been requested by another user for 4 EYES Principle.
 * <p>
 * The data structure contains a list of sections, one for each action type. Inside each section, a list of confirmation items is provided indexed by the id of the already performed change in each section.
 * <p>
 * The data structure looks like this:<br>
 * <p>
 * &#123;"sectionName1": &#123;1: "attr1": "value1", "attr2": value2"&#125;,
 * <p>
 * &nbsp;"sectionName1": &#123;7: "attr1": "value2"&#125;,
 * <p>
 * ...
 * <p>
 * &#125;
 */
public class ConfirmationItemsResource extends SecSignIdDetailsResource {


    /**
     * The names of all fields/JSON objects that may be returned.
     */
    private static final String[] itemKeys = new String[]{
            "idprofile",
            "idprofile_mobnum",
            "idprofile_pwdletter",
            "person",
            "contact",
            "devices",
            "extdata",
            "secsignidstatus",
            "userstatus",
            "autolocksecsignid",
            "secsignid",
            "migration",
            "exportbbs",
            "dltgraceperiod"
    };

    /**
     * Collects all items waiting for confirmation into the result.
     *
     * @param requestContext request context
     * @param connection     database connection
     */
    @Override
    protected void doGet(RequestContext requestContext, Connection connection) throws SQLException, SecSignerException, SecResultException {

        // This is the gate for the whole listing. A user without the ConfirmationItem permission
        // gets 403 before any shadow table is read, even if they hold the permissions that single
        // loaders check later.
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.ConfirmationItem.getConfirmationItems", requestContext, connection)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get list of items and actions to be confirmed.", 403);
        }

        // One variable serves the three loaders that return several sections at once. The wildcard
        // type lets it hold their Map<String, Map<String, Object>> results.
        Map<String, ?> data;

        // userstatus
        data = loadUserStatusShadows(requestContext, connection);
        // An empty map means either that the user lacked every status permission or that no
        // section passed its four-eyes and non-empty checks. The three keys are then written as
        // explicit nulls, so the result always contains them. A non-empty map can still lack a
        // key, and get then returns null for that section.
        if (!data.isEmpty()) {
            result.put("secsignidstatus", data.get("secsignidstatus"));
            result.put("userstatus", data.get("userstatus"));
            result.put("autolocksecsignid", data.get("autolocksecsignid"));
        } else {
            result.put("secsignidstatus", null);
            result.put("userstatus", null);
            result.put("autolocksecsignid", null);
        }

        // idprofile
        data = loadIdProfileShadows(requestContext, connection);
        if (!data.isEmpty()) {
            // putAll copies only the sections that loadIdProfileShadows decided to publish. Here a
            // left-out key is simply absent from result, while the else branch writes all four
            // keys as null.
            result.putAll(data);
        } else {
            result.put("idprofile", null);
            result.put("idprofile_mobnum", null);
            result.put("idprofile_pwdletter", null);
            result.put("exportbbs", null);
        }

        // person
        result.put("person", createFirstSecSignId(requestContext, connection));

        // contact
        result.put("contact", listUsers(requestContext, connection));

        // mobile devices
        result.put("devices", loadMobileDeviceShadows(requestContext, connection));

        // external person data
        result.put("extdata", loadExtPersonDataShadows(requestContext, connection));

        // secsignid changes
        data = createCertificateUser(requestContext, connection);
        // This works the same way as the status block. createCertificateUser returns an empty map
        // when the user holds none of its three permissions, and the three SecSign ID sections
        // become null.
        if (!data.isEmpty()) {
            result.put("secsignid", data.get("secsignid"));
            result.put("migration", data.get("migration"));
            result.put("dltgraceperiod", data.get("dltgraceperiod"));
        } else {
            result.put("secsignid", null);
            result.put("migration", null);
            result.put("dltgraceperiod", null);
        }
    }

    /**
     * The list of all secsign id changes (password reset, migration, deletion grace period) to confirm.
     *
     * @param requestContext the request context
     * @param connection     database connection
     * @return the secsign id changes to confirm
     * @throws SecSignerException server error
     * @throws SQLException       server error
     */
    @NotNull
    private Map<String, Map<String, Object>> createCertificateUser(final RequestContext requestContext, final Connection connection) throws SecSignerException, SQLException {
        // The map stays empty when none of the three permissions below is held. doGet turns that
        // into null for the secsignid, migration and dltgraceperiod sections.
        final Map<String, Map<String, Object>> result = new HashMap<>();

        // Any one of the password, migration or grace-period permissions is enough to read the
        // shadows. Each bucket is published further down only if its own permission and four-eyes
        // check pass.
        if (permissionChecker.hasAnyPermission(passwordMethods, requestContext, connection) ||
                permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId", requestContext, connection) ||
                permissionChecker.hasPermission("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", requestContext, connection)) {
            // The DAO reads the pending SecSign ID changes and the BL object supplies the current
            // record for the old- values. Both are built from the same request context and
            // identity provider as every other helper in this class.
            SecSignIDShadowDao dao = new SecSignIDShadowDao(requestContext, getIdentityProvider());
            final SecSignIdBL bl = new SecSignIdBL(requestContext, getIdentityProvider());
            // Shadows are read for getSessionOrgId() only, so items belonging to other organisations
            // never appear.
            List<SecSignIDShadow> resultList = dao.findByOrgId(getSessionOrgId(), connection);

            // There are four buckets keyed by SecSign ID user name. Because a HashMap keeps one
            // value per key, a second shadow for the same user name in the same bucket replaces
            // the first.
            Map<String, Object> resetMap = new HashMap<>();
            Map<String, Object> migrationMap = new HashMap<>();
            Map<String, Object> dltReset = new HashMap<>();
            Map<String, Object> dltDelete = new HashMap<>();
            for (final SecSignIDShadow secSignIDShadow : resultList) {
                // The shadow's own fields come first. The four puts after it add the shadow
                // metadata under fixed keys, and those overwrite any toMap entry with the same
                // key.
                final Map<String, Object> secSigIdMap = toMap(secSignIDShadow);
                secSigIdMap.put("shadowdatecreated", secSignIDShadow.getShadowDateCreated());
                secSigIdMap.put("shadowcreatedby", secSignIDShadow.getShadowCreatedBy());
                // The creator's user name is read through getSecSignIdRecord, which can be null.
                // In that case the key is present with a null value rather than the loop failing.
                secSigIdMap.put("shadowcreatedsecsignid", (secSignIDShadow.getSecSignIdRecord() == null ? null : secSignIDShadow.getSecSignIdRecord().getUserName()));
                secSigIdMap.put("secsignidid", secSignIDShadow.getSecSignIdId());

                // also add old data values
                final SecSignID oldData = bl.getById(secSignIDShadow.getSecSignIdId(), connection);

                // The current values of the live SecSign ID are merged in under old- prefixed
                // keys, so each entry carries both the requested and the present state. This is
                // the same role that old-content plays for external person data.
                secSigIdMap.putAll(addPrefix("old-", toMap(oldData)));

                // is this a grace period change?
                if (ActionType.ACTION_TYPE_22.equals(secSignIDShadow.getShadowActionType())) {
                    // The grace-period types are tested before isMigration. A shadow of type 22
                    // goes to the edit bucket and one of type 23 to the delete bucket, whatever
                    // its migration flag says.
                    dltReset.put(secSignIDShadow.getUserName(), secSigIdMap);
                } else if (ActionType.ACTION_TYPE_23.equals(secSignIDShadow.getShadowActionType())) {
                    dltDelete.put(secSignIDShadow.getUserName(), secSigIdMap);
                } else {
                    // Migration wins over password reset. A shadow that is flagged as a migration
                    // and also has resetPassword set is filed only as a migration.
                    if (secSignIDShadow.isMigration()) {
                        secSigIdMap.put("newsecsignidusername", secSignIDShadow.getNewSecSignId());
                        // String.valueOf turns a null user name into the key "null", while the
                        // grace-period buckets above use the raw value, which a HashMap stores as
                        // a null key.
                        migrationMap.put(String.valueOf(secSignIDShadow.getUserName()), secSigIdMap);
                    } else if (Boolean.TRUE.equals(secSignIDShadow.getResetPassword())) {
                        // Only an explicit Boolean.TRUE counts as a reset. A null or false
                        // resetPassword falls through to the warning below.
                        resetMap.put(String.valueOf(secSignIDShadow.getUserName()), secSigIdMap);
                    } else {
                        // The shadow is logged and left out of every bucket. It still exists in
                        // the table and can be confirmed or deleted through its id.
                        Logger.logWarning("Found a secsignid shadow entry which is neither a migration nor a password reset for secsignid '" + secSignIDShadow.getUserName() + "'.");
                    }
                }
            }

            // password reset
            if (requiresFourEyesPrinciple(passwordMethods, requestContext, connection) &&
                    permissionChecker.hasAnyPermission(passwordMethods, requestContext, connection)) {
                // Password resets are published only when four-eyes is required for the password
                // methods and the user holds at least one of them. Otherwise the key is missing
                // and doGet stores null for secsignid.
                result.put("secsignid", resetMap);
            }

            // migration
            if (requiresFourEyesPrincipleForMethod("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId", requestContext, connection)
                    && permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId", requestContext, connection)) {
                // The migration bucket needs both the four-eyes flag for migrateSecSignId and that
                // permission. Without them the collected migrations are discarded.
                result.put("migration", migrationMap);
            }


            // deletion grace period
            if (requiresFourEyesPrincipleForMethod("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", requestContext, connection)
                    && permissionChecker.hasPermission("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", requestContext, connection)) {
                // The nested map always carries both editdltgraceperiod and deletedltgraceperiod,
                // even when they are empty. createHtml reads these two sub-keys and blanks the
                // empty ones.
                Map<String, Object> dltMap = new HashMap<>();
                dltMap.put("editdltgraceperiod", dltReset);
                dltMap.put("deletedltgraceperiod", dltDelete);
                result.put("dltgraceperiod", dltMap);
            }
        }

        // The map can hold from zero to three of the keys secsignid, migration and dltgraceperiod.
        return result;
    }

    /**
     * Lists all contact changes waiting for confirmation.
     *
     * @param requestContext request context
     * @param connection     database connection
     * @return the contact changes to confirm, or null if not permitted
     * @throws SQLException       db problems
     * @throws SecSignerException server error
     */
    private Map<String, Object> listUsers(RequestContext requestContext, Connection connection) throws SQLException, SecSignerException {

        // Any one of the four person-data or contact-deletion permissions unlocks the contact
        // listing. The per-item checks below only decide which fields each entry gets.
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.User.updateUserPersonData", requestContext, connection) &&
                !permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData", requestContext, connection) &&
                !permissionChecker.hasPermission("welroren.secsignid.rest.v1.User.deleteUserContact", requestContext, connection) &&
                !permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.deleteUserContact", requestContext, connection)) {
            // Null, not an empty map, tells doGet to publish a null contact section. It is also
            // what a user without these permissions receives.
            return null;
        }

        // Five helpers are built for every call, before it is known whether any shadow exists. All
        // of them share the request context and the identity provider.
        ContactShadowBl bl = new ContactShadowBl(requestContext, getIdentityProvider());
        ContactBl contactBl = new ContactBl(requestContext, getIdentityProvider());
        SecSignIdBL secSignIdBL = new SecSignIdBL(requestContext, getIdentityProvider());
        PersonDao personDao = new PersonDao(requestContext, getIdentityProvider());
        UserIdService userIdService = new UserIdService(requestContext, getIdentityProvider());
        // Only contact shadows of the session's organisation are read, so changes pending in other
        // organisations never appear here.
        List<ContactShadow> contactShadows = bl.getShadowsByOrg(getSessionOrgId(), connection);

        // Both maps are keyed by person id, so two contact shadows of the same person in the same
        // bucket leave only the last one read.
        Map<String, Object> updateUserList = new HashMap<>();
        Map<String, Object> deleteUserList = new HashMap<>();

        for (ContactShadow contactShadow : contactShadows) {
            // This toMap overload takes the connection as well, unlike the one used for SecSign ID
            // shadows.
            Map<String, Object> map = toMap(contactShadow, connection);
            map.put("contactid", contactShadow.getContactId());
            map.put("shadowdatecreated", contactShadow.getDateCreated());
            map.put("shadowcreatedby", contactShadow.getCreatedBy());
            map.put("secsignid", contactShadow.getSecSignId());
            // A person with a SecSign ID is shown by that ID. A person without one is resolved
            // through the person record and its userid.
            SecSignID secSignID = secSignIdBL.getSecSignIdForPersonId(contactShadow.getPersonId(), connection);
            if (secSignID == null) {
                // If any lookup or checkAccess throws, the exception is logged and the entry is
                // still listed, only without affectedsecsignid and affectedprofile.
                try {
                    Person person = personDao.getById(contactShadow.getPersonId(), connection);
                    UserId userId = userIdService.findByPersonId(person.getId(), connection);
                    checkAccess(userId);
                    // The display name is the first and last name joined by one space, each passed
                    // through nonNullOrEmpty first.
                    map.put("affectedsecsignid", StringUtil.nonNullOrEmpty(person.getFirstName()) + " " + StringUtil.nonNullOrEmpty(person.getLastName()));
                    map.put("affectedprofile", UserResource.userUrl(userId.getId()));
                } catch (Exception e) {
                    Logger.logException(e);
                }
            } else {
                // The SecSignID object itself is stored, not its user name. The profile link comes
                // from userUrl of this resource, whereas the branch above uses
                // UserResource.userUrl.
                map.put("affectedsecsignid", secSignID);
                map.put("affectedprofile", userUrl(secSignID));
            }

            // The stored contact supplies the old- values. It is looked up by the contact id of
            // the shadow, not by the person id.
            Contact contact = contactBl.getById(contactShadow.getContactId(), connection);

            map.putAll(addPrefix("old-", toMap(contact, connection)));
            // A shadow of ACTION_TYPE_3 is a pending deletion. Every other action type, including
            // null, which equals returns false for, is treated as an update.
            if (ActionType.ACTION_TYPE_3.equals(contactShadow.getActionType())) {
                deleteUserList.put(String.valueOf(contactShadow.getPersonId()), map);
            } else {
                updateUserList.put(String.valueOf(contactShadow.getPersonId()), map);
            }
        }

        Map<String, Object> list = new HashMap<>();

        // The two sub-lists are added only when four-eyes is required for their method sets, so
        // the map returned can be empty. doGet still stores it, unlike the null returned to a user
        // without permission.
        if (requiresFourEyesPrinciple(RestMethodNames.updatePersonDataMethods, requestContext, connection)) {
            list.put("editcontact", updateUserList);
        }
        if (requiresFourEyesPrinciple(RestMethodNames.deleteUserContactMethods, requestContext, connection)) {
            list.put("deletecontact", deleteUserList);
        }
        return list;
    }

    /**
     * Lists all person data changes waiting for confirmation.
     *
     * @param requestContext the request context
     * @param connection     database connection
     * @return the person data changes to confirm, or null if not permitted
     * @throws SQLException       server error
     * @throws SecSignerException server error
     * @throws SecResultException if a person shadow entry has no userid
     */
    private Map<String, Object> createFirstSecSignId(RequestContext requestContext, Connection connection) throws SQLException, SecSignerException, SecResultException {

        // Both early returns give null. The four-eyes check comes first, so the permission lookups
        // are skipped when the person-data methods need no confirmation.
        if (!requiresFourEyesPrinciple(RestMethodNames.updatePersonDataMethods, requestContext, connection)) {
            return null;
        }

        // Either of the two updateUserPersonData permissions is enough to list person changes.
        // confirmPersonData later checks the one that matches the user's type.
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.User.updateUserPersonData", requestContext, connection) &&
                !permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData", requestContext, connection)) {
            return null;
        }

        // get all person changes that have to be confirmed
        PersonDao personDao = new PersonDao(requestContext, getIdentityProvider());
        PersonShadowManager dao = new PersonShadowManager(requestContext, getIdentityProvider());
        SecSignIdBL secSignIdBL = new SecSignIdBL(requestContext, getIdentityProvider());
        UserIdService userIdService = new UserIdService(requestContext, getIdentityProvider());
        // Person shadows are read for the session organisation only, like every other loader in
        // this class.
        List<PersonShadow> personShadows = dao.getShadowsByOrg(getSessionOrgId(), connection);

        Map<String, Object> createFirstSecSignIdList = new HashMap<>();

        for (PersonShadow personShadow : personShadows) {
            Map<String, Object> map;
            Long userId;
            SecSignID secSignID = secSignIdBL.getSecSignIdForPersonId(personShadow.getPersonId(), connection);
            // The userid is needed both for the profile link and for loading the old person
            // values. It is taken from the SecSign ID when there is one.
            if (secSignID != null) {
                userId = secSignID.getUserIdId();
            } else {
                // fall back to the first userid of the person
                UserId searchId = new UserId();
                searchId.setPersonId(personShadow.getPersonId());
                // findByExample is given a UserId that has only the person id set, so it returns
                // every userid of that person.
                final List<UserId> userIds = userIdService.findByExample(searchId, connection);
                if (userIds.isEmpty()) {
                    // One person shadow without any userid throws out of doGet, so the whole GET
                    // fails and not just the person section.
                    throw internalError("Found a person shadow entry to be confirmed by no userid", null);
                }
                // The first userid in the returned list is used. Which one that is depends on the
                // order the service returns.
                userId = userIds.get(0).getId();
            }
            // Add data
            map = toMap(personShadow);

            map.put("personid", personShadow.getPersonId());
            map.put("shadowdatecreated", personShadow.getShadowDateCreated());
            map.put("shadowcreatedby", personShadow.getShadowCreatedBy());
            map.put("secsignid", personShadow.getSecSignId());

            // Without a SecSign ID, the displayed name comes from the requested new names in the
            // shadow. listUsers, in contrast, uses the names stored on the person.
            if (secSignID == null) {
                map.put("affectedsecsignid", StringUtil.nonNullOrEmpty(personShadow.getFirstName()) + " " + StringUtil.nonNullOrEmpty(personShadow.getLastName()));
                map.put("affectedprofile", UserResource.userUrl(userId));
            } else {
                map.put("affectedsecsignid", secSignID);
                map.put("affectedprofile", userUrl(secSignID));
            }

            // loadPerson reads the person's current data. toMap below pairs it with the userid
            // found above to build the old- entries.
            Person person = personDao.loadPerson(connection, personShadow.getPersonId(), false);

            // also add old person data values
            map.putAll(addPrefix("old-", toMap(person, userId, connection)));

            // Entries are keyed by person id, which is the id that doPost and doDelete expect for
            // the person section.
            createFirstSecSignIdList.put(String.valueOf(personShadow.getPersonId()), map);
        }

        return createFirstSecSignIdList;
    }

    /**
     * Lists all user status changes waiting for confirmation.
     *
     * @param requestContext The request context with the user logged in.
     * @param connection     The connection (transaction) to perform the request in.
     * @return the list of userstatus changes to confirm
     * @throws SQLException       server error
     * @throws SecSignerException server error
     */
    @NotNull
    private Map<String, Map<String, Object>> loadUserStatusShadows(RequestContext requestContext, Connection connection) throws SQLException, SecSignerException {
        // A user without any status permission gets an immutable empty map, not null. doGet then
        // writes the three status keys as null.
        if (permissionChecker.hasAnyPermission(userStatusMethods, requestContext, connection)) {
            UserStatusShadowDao dao = new UserStatusShadowDao(requestContext, getIdentityProvider());
            List<UserStatusShadow> userStatusShadowList;
            userStatusShadowList = dao.getShadowsByOrgId(getSessionOrgId(), connection);

            Map<String, Map<String, Object>> result = new HashMap<>();

            Map<String, Object> infoList = new HashMap<>();
            Map<String, Object> freshShadowsList = new HashMap<>();
            Map<String, Object> oldShadowsList = new HashMap<>();
            Map<String, Object> autoLockList = new HashMap<>();

            // The services below are created only when there is at least one shadow. With no
            // shadows the loop is skipped and every bucket stays empty.
            if (!userStatusShadowList.isEmpty()) {
                UserIdService userIdService = new UserIdService(requestContext, getIdentityProvider());
                PinAccountService pinAccountService = new PinAccountService(requestContext, getIdentityProvider());

                UserStatusDao userStatusDao = new UserStatusDao(requestContext, getIdentityProvider());
                for (UserStatusShadow statusShadow : userStatusShadowList) {
                    Map<String, Object> map;
                    // The flag records which branch the shadow took. After the loop body it
                    // decides whether the entry goes to the SecSign ID buckets or to userstatus.
                    boolean isSecSignIdStatus = false;

                    // Add data
                    map = toMap(statusShadow);

                    map.put("shadowdatecreated", statusShadow.getShadowDateCreated());
                    map.put("shadowcreatedby", statusShadow.getShadowCreatedBy());
                    map.put("secsignid", statusShadow.getSecSignId());

                    // A shadow naming an affected SecSign ID is checked by isUserStatusPermitted
                    // against the requested status. When that check fails the item is skipped
                    // silently.
                    if (statusShadow.getAffectedSecSignId() != null) {
                        isSecSignIdStatus = true;
                        if (!isUserStatusPermitted(statusShadow, requestContext, connection)) {
                            continue;
                        }
                        map.put("affectedsecsignid", statusShadow.getAffectedSecSignId());
                        map.put("affectedprofile", userUrl(statusShadow.getAffectedSecSignId()));
                    } else {
                        // Shadows without an affected SecSign ID are resolved through their
                        // userid. The userid type then decides which status permission is needed.
                        try {
                            UserId userId = userIdService.getById(statusShadow.getUserIdId(), connection);
                            checkAccess(userId);
                            Person person = userId.getPerson();
                            // Type 4 needs the PIN account status permission, type 1 the user
                            // status permission and type 17 the SecSign ID status permission. Any
                            // other type id passes with no extra check, and a missing permission
                            // skips the item.
                            if (userId.getUserIdTypeId() == 4) {
                                if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus", requestContext, connection)) {
                                    continue;
                                }
                            } else if (userId.getUserIdTypeId() == 1) {
                                if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.User.updateUserStatus", requestContext, connection)) {
                                    continue;
                                }
                            } else if (userId.getUserIdTypeId() == 17) {
                                if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", requestContext, connection)) {
                                    continue;
                                }
                            }

                            // For type 4 the displayed name and the link come from the PIN record
                            // found by the userid. The link is built by PinAccountResource rather
                            // than UserResource.
                            if (userId.getUserIdTypeId() == 4) {
                                Pin pin = pinAccountService.findPinByUserIdId(connection, userId.getUserIdId());

                                map.put("affectedsecsignid", pin.getExtAccountName());
                                map.put("affectedprofile", PinAccountResource.userUrl(pin.getId()));
                            } else {
                                if (person != null) {
                                    map.put("affectedsecsignid", StringUtil.nonNullOrEmpty(person.getFirstName()) + " " + StringUtil.nonNullOrEmpty(person.getLastName()));
                                } else {
                                    // When the userid has no person, its toString output is shown
                                    // as the affected name.
                                    map.put("affectedsecsignid", userId.toString());
                                }
                                map.put("affectedprofile", UserResource.userUrl(userId.getId()));
                            }
                        } catch (Exception e) {
                            // Only the logging happens here. The loop goes on to read the old
                            // status and still lists the item, without the affected fields.
                            Logger.logException(e);
                        }
                    }

                    // also add old user status values
                    UserStatus oldStatus = userStatusDao.getLastUserStatus(connection, statusShadow.getUserIdId());

                    // irrecoverably locked users need no confirmation, drop the shadow
                    if (oldStatus.getUserStatusTypeId() == 3) {
                        // Even in this GET path the shadow rows of that userid in the session
                        // organisation are deleted on the given connection, and the entry is not
                        // listed.
                        Logger.logError("Found a userstatus shadow entry fur irrecoverably locked user with userID '" + statusShadow.getUserIdId() + "'. Will delete entry.");
                        dao.deleteShadowsByUserIdAndOrg(statusShadow.getUserIdId(), getSessionOrgId(), connection);
                        continue;
                    }

                    // also add old user status values
                    map.putAll(addPrefix("old-", toMap(oldStatus, requestContext, connection, false)));

                    // SecSign ID status changes are split by creator. If the shadow was created by
                    // the affected userid itself it goes to autolocksecsignid, otherwise to
                    // secsignidstatus. Status changes of other accounts go to userstatus, and all
                    // three are keyed by userid id.
                    if (isSecSignIdStatus) {

                        // equalsNullSafe compares the creator with the userid id, so the split
                        // still works when either value is null.
                        if (SoapUtils.equalsNullSafe(statusShadow.getShadowCreatedBy(), statusShadow.getUserIdId())) {
                            // shadow created by the affected secsign id itself
                            autoLockList.put(String.valueOf(statusShadow.getUserIdId()), map);
                        } else {
                            oldShadowsList.put(String.valueOf(statusShadow.getUserIdId()), map);
                        }
                    } else {
                        infoList.put(String.valueOf(statusShadow.getUserIdId()), map);
                    }
                }
            }

            // secsignid status needs its own method permission
            if (!oldShadowsList.isEmpty() && requiresFourEyesPrinciple(secSignIdStatusMethods, requestContext, connection)) {
                // A section is put into the result only if it is non-empty and its four-eyes rule
                // applies. Pending items can therefore exist while the returned map stays empty.
                result.put("secsignidstatus", oldShadowsList);
            }

            // autolocksecsignid needs another feature flag
            if (!autoLockList.isEmpty() &&
                    requiresFourEyesPrincipleForMethod("welroren.secsignid.rest.v1.SecSignId.lockInactiveSecSignIdAutomatically", requestContext, connection)) {
                // Automatic locks are governed by the four-eyes flag of
                // lockInactiveSecSignIdAutomatically and not by the general SecSign ID status
                // methods.
                result.put("autolocksecsignid", autoLockList);
            }

            // user status needs the user lock methods to be permitted
            if (!infoList.isEmpty() && requiresFourEyesPrinciple(userLockMethods, requestContext, connection)) {
                // User and PIN status changes are shown only when four-eyes is required for the
                // user lock methods.
                result.put("userstatus", infoList);
            }
            return result;
        } else {
            // Collections.emptyMap is immutable. doGet only tests and reads it, so that is enough.
            return Collections.emptyMap();
        }
    }

    /**
     * Lists all changes of external persons data
     *
     * @param requestContext The request context with the user logged in.
     * @param connection     The connection (transaction) to perform the request in.
     * @return the list of ext person data changes to confirm
     * @throws SecSignerException  db error
     * @throws SQLException        db error
     * @throws SecResultException  other errors
     */
    private Map<String, Object> loadExtPersonDataShadows(RequestContext requestContext, Connection connection) throws SecSignerException, SQLException, SecResultException {
        // Returns null when external person data needs no confirmation. The permission test
        // follows, and its failure also ends in null at the bottom of the method.
        if (!requiresFourEyesPrinciple(extLoginMethods, requestContext, connection)) {
            return null;
        }

        if (permissionChecker.hasAnyPermission(extLoginMethods, requestContext, connection)) {
            ExtPersDatShadowDao dao = new ExtPersDatShadowDao(requestContext, getIdentityProvider());
            ExtPersonDataDao extPersonData = new ExtPersonDataDao(requestContext, getIdentityProvider());
            SecSignIdBL secSignIdBL = new SecSignIdBL(requestContext, getIdentityProvider());
            UserIdService userIdService = new UserIdService(requestContext, getIdentityProvider());
            PersonDao personDao = new PersonDao(requestContext, getIdentityProvider());
            // All external person data shadows of the session organisation are read. Filtering by
            // data type happens inside the loop.
            List<ExtPersDatShadow> resultList = dao.findShadowsByOrgId(getSessionOrgId(), connection);

            Map<String, Object> list = new HashMap<>();
            if (!resultList.isEmpty()) {
                for (final ExtPersDatShadow extPersDatShadow : resultList) {
                    Map<String, Object> map = null;
                    String oldExtValue = null;
                    // The data type decides which permission is needed. isExtPersonDataPermitted
                    // maps each known type to one update method, and unknown types are refused,
                    // which skips the item.
                    int dataTypeId = extPersDatShadow.getPersonDataTypeId().intValue();
                    if (!isExtPersonDataPermitted(dataTypeId, requestContext, connection)) {
                        continue;
                    }
                    map = toMap(extPersDatShadow);
                    Long personId = extPersDatShadow.getPersonId();
                    int persDatType = extPersDatShadow.getPersonDataTypeId().intValue();
                    String nodeName = PersonDataType.getPersonDataTypeAsString(dataTypeId);
                    // Only the part of the type name from its first space onward is kept as the
                    // type label, so the label starts with that space.
                    nodeName = nodeName.substring(nodeName.indexOf(' '));

                    // add the data from the extpersondatashadow table
                    map.put("extdataid", extPersDatShadow.getExtPersonDataId());
                    map.put("personid", extPersDatShadow.getPersonId());
                    map.put("content", extPersDatShadow.getContent());
                    map.put("type", nodeName);
                    map.put("shadowdatecreated", extPersDatShadow.getShadowDateCreated());
                    map.put("shadowcreatedby", extPersDatShadow.getShadowCreatedBy());
                    map.put("secsignid", extPersDatShadow.getSecSignId());

                    // A person with a SecSign ID takes the old value from that ID's external data.
                    // A person without one takes it through checkField on the person.
                    SecSignID secSignID = secSignIdBL.getSecSignIdForPersonId(extPersDatShadow.getPersonId(), connection);
                    if (secSignID == null) {
                        Person person = personDao.getById(personId, connection);
                        UserId userId = userIdService.findByPersonId(personId, connection);
                        checkAccess(userId);
                        map.put("affectedsecsignid", StringUtil.nonNullOrEmpty(person.getFirstName()) + " " + StringUtil.nonNullOrEmpty(person.getLastName()));
                        map.put("affectedprofile", UserResource.userUrl(userId.getId()));

                        // checkField may return null. In that case old-content is stored as null.
                        TextResponse2 tr = extPersonData.checkField(Long.valueOf(persDatType), personId, connection);
                        if (tr != null) {
                            oldExtValue = tr.getText();
                        }
                    } else {
                        map.put("affectedsecsignid", secSignID);
                        map.put("affectedprofile", userUrl(secSignID));

                        ExtPersonData data;
                        try {
                            // The current value is read in the SecSign ID's own organisation and
                            // not in the session organisation.
                            Long currentOrgID = secSignID.getOrgId();
                            // The data is read with the SecSign ID's own organisation, not
                            // getSessionOrgId().
                            data = secSignIdBL.getExtPersonDataForSecSignId(secSignID.getUserName(), currentOrgID, persDatType, connection);
                        } catch (BoException e) {
                            // A lookup failure is turned into a 500 SecResultException that names
                            // the SecSign ID and the ext person data id. It ends the whole GET.
                            throw new SecResultException("Cannot get current value from ext person data table for SecSign ID '" + secSignID + "' with type " + extPersDatShadow.getExtPersonDataId() + ": " + e.getMessage(), 500, e);
                        }
                        oldExtValue = data.getContent();
                    }

                    // also add old external person data value
                    map.put("old-content", oldExtValue);
                    // Entries are keyed by the ext person data id. Each entry also carries
                    // personid, which is the id confirmExtPersonData and doDelete look up.
                    list.put(String.valueOf(extPersDatShadow.getExtPersonDataId()), map);
                }
            }
            // An empty map here means permitted but nothing pending, which is different from the
            // null returned when four-eyes or permission is missing.
            return list;
        }
        // nothing to add
        return null;
    }

    /**
     * Lists all changes of mobile devices that have been done.
     *
     * @param requestContext The request context with the user logged in.
     * @param connection     The connection (transaction) to perform the request in.
     * @return the list of mobile devices change waiting for user confirmation
     * @throws SecSignerException db error
     * @throws SQLException       db error
     */
    private Map<String, Object> loadMobileDeviceShadows(RequestContext requestContext, Connection connection) throws SecSignerException, SQLException {
        // The device section is null unless four-eyes is required for the mobile device methods
        // and the user holds at least one of them.
        if (!requiresFourEyesPrinciple(mobileDeviceMethods, requestContext, connection)) {
            return null;
        }

        if (permissionChecker.hasAnyPermission(mobileDeviceMethods, requestContext, connection)) {
            MobDeviceShadowDao dao = new MobDeviceShadowDao(requestContext, getIdentityProvider());
            SecSignIdBL secSignIdBL = new SecSignIdBL(requestContext, getIdentityProvider());
            // Device shadows are read for the session organisation, and each is then filtered by
            // the specific action it requests.
            List<MobDeviceShadow> resultList = dao.findShadows(getSessionOrgId(), connection);

            Map<String, Object> list = new HashMap<>();
            for (final MobDeviceShadow mobDeviceShadow : resultList) {
                Map<String, Object> map;
                // isMobileDevicePermitted checks delete, full update, unblock or block, depending
                // on the shadow. Refused items are skipped silently.
                if (!isMobileDevicePermitted(mobDeviceShadow, requestContext, connection)) {
                    continue;
                }
                // add the data from the mobile device shadow
                map = toMap(mobDeviceShadow);
                map.put("mobiledeviceid", mobDeviceShadow.getMobileDeviceId());
                map.put("shadowdatecreated", mobDeviceShadow.getShadowDateCreated());
                map.put("shadowcreatedby", mobDeviceShadow.getShadowCreatedBy());
                map.put("secsignid", mobDeviceShadow.getSecSignId());

                // The affected SecSign ID is read by id from the shadow, so every device entry
                // carries both the ID object and its profile link.
                SecSignID secSignID = secSignIdBL.getById(mobDeviceShadow.getSecSignIdId(), connection);
                map.put("affectedsecsignid", secSignID);
                map.put("affectedprofile", userUrl(secSignID));

                // Keyed by mobile device id, which is the id that confirmMobileDevices and
                // doDelete look up for devices.
                list.put(String.valueOf(mobDeviceShadow.getMobileDeviceId()), map);
            }
            return list;
        }
        // nothing to add
        return null;
    }

    /**
     * List the changes in the idprofile accounts which have to be confirmed.
     *
     * @param requestContext request context
     * @param connection     database connection
     * @return the list of IdProfile changes to confirm
     * @throws SQLException       server error
     * @throws SecSignerException server error
     */
    @NotNull
    private Map<String, Map<String, Object>> loadIdProfileShadows(RequestContext requestContext, Connection connection) throws SQLException, SecSignerException {
        // The result starts empty and gains keys only for sections that pass their checks below.
        // doGet writes the four id profile keys as null only when nothing was added.
        Map<String, Map<String, Object>> result = new HashMap<>();

        // Any of the three profile-related permissions unlocks the read. Each of the four buckets
        // then needs its own four-eyes flag and permission before it is published.
        if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", requestContext, connection) ||
                permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber", requestContext, connection) ||
                permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData", requestContext, connection)) {
            IdProfileDao idprofileDao = new IdProfileDao(requestContext, getIdentityProvider());
            IdProfileShadowDao idprofileShadowDao = new IdProfileShadowDao(requestContext, getIdentityProvider());
            SecSignIdBL secSignIdBL = new SecSignIdBL(requestContext, getIdentityProvider());

            List<IdProfileShadow> idProfileShadowList = idprofileShadowDao.findByOrgId(getSessionOrgId(), connection);

            // There are four buckets keyed by userid id: plain profile updates, mobile number
            // changes, password-letter requests and BBS export items. A second shadow with the
            // same userid in the same bucket replaces the first.
            Map<String, Object> newItemList = new HashMap<>();
            Map<String, Object> updateMobileList = new HashMap<>();
            Map<String, Object> updatePwdLetterList = new HashMap<>();
            Map<String, Object> deleteUserList = new HashMap<>();

            if (!idProfileShadowList.isEmpty()) {
                for (IdProfileShadow idProfileShadow : idProfileShadowList) {
                    final Map<String, Object> profileMap = toMap(idProfileShadow);
                    profileMap.put("shadowdatecreated", idProfileShadow.getShadowDateCreated());
                    profileMap.put("shadowcreatedby", idProfileShadow.getShadowCreatedBy());
                    profileMap.put("secsignid", idProfileShadow.getSecSignId());
                    // The affected SecSign ID is resolved from the userid, and it is later reused
                    // to load the stored profile for the old- values.
                    SecSignID secSignID = secSignIdBL.getSecSignIdForUserIdId(idProfileShadow.getUserIdId(), connection);
                    profileMap.put("affectedsecsignid", secSignID);
                    profileMap.put("affectedprofile", userUrl(secSignID));

                    if (SoapUtils.equalsNullSafe(ActionType.ACTION_TYPE_3, idProfileShadow.getShadowActionType())) {
                        // ACTION_TYPE_3 shadows go straight to the export bucket. No old profile
                        // values are added to them.
                        deleteUserList.put(String.valueOf(idProfileShadow.getUserIdId()), profileMap);
                    } else {
                        // Type 20 marks a mobile number change. Types 21 and 1 mark a profile
                        // change that needs a password letter.
                        boolean isMobile = SoapUtils.equalsNullSafe(ActionType.ACTION_TYPE_20, idProfileShadow.getShadowActionType());
                        boolean isSendPwdLetter = SoapUtils.equalsNullSafe(ActionType.ACTION_TYPE_21, idProfileShadow.getShadowActionType())
                                || SoapUtils.equalsNullSafe(ActionType.ACTION_TYPE_1, idProfileShadow.getShadowActionType());

                        // also add old values
                        IdProfile oldProfile = idprofileDao.findBySecSignId(secSignID, connection);

                        // IdProfileDao.toMap of the stored profile is merged in with the old-
                        // prefix, next to the requested values from the shadow.
                        profileMap.putAll(addPrefix("old-", IdProfileDao.toMap(oldProfile)));

                        // flag whether a password letter has to be sent
                        profileMap.put("sendpwdletter", isSendPwdLetter);

                        // The password-letter test comes before the mobile test, so types 21 and 1
                        // go to idprofile_pwdletter, type 20 to idprofile_mobnum and any other
                        // type to idprofile.
                        if (isSendPwdLetter) {
                            updatePwdLetterList.put(String.valueOf(idProfileShadow.getUserIdId()), profileMap);
                        } else if (isMobile) {
                            updateMobileList.put(String.valueOf(idProfileShadow.getUserIdId()), profileMap);
                        } else {
                            newItemList.put(String.valueOf(idProfileShadow.getUserIdId()), profileMap);
                        }
                    }
                }
            }

            // user profile values
            if ((!newItemList.isEmpty() || !updatePwdLetterList.isEmpty()) &&
                    requiresFourEyesPrincipleForMethod("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", requestContext, connection) &&
                    permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", requestContext, connection)) {
                // Both lists are published together when either is non-empty, so one of them can
                // be an empty map in the result.
                result.put("idprofile", newItemList);
                result.put("idprofile_pwdletter", updatePwdLetterList);

            }

            // mobile number changes need either the idprofile or the mobile number permission
            if (!updateMobileList.isEmpty() &&
                    requiresFourEyesPrincipleForMethod("welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber", requestContext, connection) &&
                    (permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", requestContext, connection) ||
                            permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber", requestContext, connection))) {
                // A mobile number change is shown to users who hold either the general profile
                // permission or the mobile number permission, as long as four-eyes applies to
                // updateMobilePhoneNumber.
                result.put("idprofile_mobnum", updateMobileList);
            }

            // export bbs data
            if (!deleteUserList.isEmpty() &&
                    requiresFourEyesPrincipleForMethod("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData", requestContext, connection) &&
                    permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData", requestContext, connection)) {
                // Export items need both the four-eyes flag and the permission of
                // updateBBSAndExportData.
                result.put("exportbbs", deleteUserList);
            }
        }

        // The map can hold up to four keys: idprofile, idprofile_pwdletter, idprofile_mobnum and
        // exportbbs.
        return result;
    }

    /**
     * Invoke confirmation for one specific operation. The REST path in the URL must have 2 elements:<br>
     * <p>
     * <ul>
     * <li>the name of the action to confirm</li>
     * <li>the id of the change in the result return</li>
     * </ul>
     *
     * @param requestContext The current request context.
     * @param connection     The connection (transaction) to perform the request in.
     * @throws SecSignerException server error
     * @throws SQLException       db failure
     * @throws SecResultException code validation problems
     */
    @Override
    protected void doPost(RequestContext requestContext, Connection connection) throws SQLException, SecSignerException, SecResultException {
        // The path must have the default shape of a section name followed by an id. Anything else
        // is rejected before the path elements are read.
        if (!isUsingRestDefaults()) {
            throw wrongParameterCount();
        }

        // The section name is lower-cased, so for example DEVICES and devices pick the same case.
        // The id is parsed only inside each case, where Long.valueOf throws NumberFormatException
        // for non-numeric text.
        final String method = getPathParam(0).toLowerCase();
        final String idString = getPathParam(1);
        // The session userid is used by the exportbbs case to refuse confirming a change the same
        // user created. The helpers read it again themselves.
        final Long currentUserId = getSessionUserIdId();

        Logger.logTrace("Confirm item from shadow table '" + method + "' with id " + idString + " by user '" + permissionChecker.getUserName() + "'");

        switch (method) {
            // All three status sections use the same helper, getExtPersonData, which applies the
            // pending status shadows of the given userid id.
            case "userstatus":
            case "secsignidstatus":
            case "secsignid_autolocksecsignid":
                getExtPersonData(Long.valueOf(idString), requestContext, connection);
                break;

            // The id is a mobile device id, which is the key used in the devices listing.
            case "devices":
                confirmMobileDevices(Long.valueOf(idString), requestContext, connection);
                break;

            // The id is used as a person id, which the listing carries in each entry's personid
            // field.
            case "extdata":
                confirmExtPersonData(Long.valueOf(idString), requestContext, connection);
                break;

            // The three profile sections share confirmIdProfile. It applies every pending shadow
            // of types 2, 1, 20 and 21 for the userid, not only the section named in the path.
            case "idprofile":
            case "idprofile_mobnum":
            case "idprofile_pwdletter":
                confirmIdProfile(Long.valueOf(idString), requestContext, connection);
                break;

            // The id is a person id, matching the keys of the person listing.
            case "person":
                confirmPersonData(Long.valueOf(idString), requestContext, connection);
                break;

            // The id is a person id, matching the keys of the contact listing, and confirmContact
            // matches it against the person id of contact shadows.
            case "contact":
                confirmContact(Long.valueOf(idString), requestContext, connection);
                break;

            // The id is a SecSign ID id. The listing of these sections is keyed by user name and
            // carries this id in each entry's secsignidid field.
            case "secsignid":
            case "secsignid_migration":
            case "dltgraceperiod":
                confirmSecSignId(Long.valueOf(idString), requestContext, connection);
                break;

            // The export case is handled inline. Either the general profile permission or the BBS
            // export permission is accepted.
            case "secsignid_exportbbs":
                if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", requestContext, connection) &&
                        !permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData", requestContext, connection)) {
                    throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update idprofile data.", 403);
                }
                final Long currentOrganitionId = getSessionOrgId();
                IdProfileShadowDao idprofileShadowDao = new IdProfileShadowDao(requestContext, getIdentityProvider());
                // All profile shadows of this userid id in the session organisation are read, not
                // only those of type 3. The type is checked per shadow below.
                final List<IdProfileShadow> idProfileShadowList = idprofileShadowDao.findByUserIdAndOrgId(Long.valueOf(idString), currentOrganitionId, connection);

                // When no shadow is found the request succeeds without doing anything, whereas
                // getExtPersonData throws in the same situation.
                if (!idProfileShadowList.isEmpty()) {
                    SecSignIdBL secSignIdBL = new SecSignIdBL(requestContext, getIdentityProvider());

                    for (final IdProfileShadow idProfileShadow : idProfileShadowList) {
                        // The four-eyes rule: the user who created the shadow cannot confirm it
                        // and gets 409.
                        if (idProfileShadow.getShadowCreatedBy().equals(currentUserId)) {
                            throw new SecResultException("Cannot confirm BBS data export because it has to be done by another user for the 4 eyes principle", 409);
                        }

                        // The checks run per shadow inside the loop. When a later shadow fails
                        // them, the exception comes after earlier shadows were already reactivated
                        // and deleted on this connection.
                        if (!ActionType.ACTION_TYPE_3.equals(idProfileShadow.getShadowActionType())) {
                            throw new SecResultException("Cannot confirm BBS data export because the action type '" + idProfileShadow.getShadowActionType() + "' is wrong. The type must be '" + ActionType.ACTION_TYPE_3 + "'", 400);
                        }

                        // reactivate in bbs
                        reactivateInBbs(secSignIdBL.getSecSignIdForUserIdId(idProfileShadow.getUserIdId(), connection),
                                idProfileShadow.getShadowCreatedBy(), currentUserId, requestContext, connection);

                        // deleteByUserIdAndOrgId removes the rows for the whole userid and
                        // organisation. The count must be exactly 1, and a result of 0 or 2 throws
                        // 400.
                        final long ndeleted = idprofileShadowDao.deleteByUserIdAndOrgId(idProfileShadow.getUserIdId(), currentOrganitionId, connection);
                        if (ndeleted != 1) {
                            throw new SecResultException("Could not delete confirmation item for '" + method + "' with id '" + idString + "'. Deleted " + ndeleted + " entries", 400);
                        }

                    }

                }
                break;

            default:
                throw unknownParameter();
        }
    }

    /**
     * End the waiting indicator without any action by deleting the shadow entry of the given confirmation item.
     *
     * @param requestContext The request context containing all relevant data for a request
     * @param connection     The connection (transaction) to perform the request in.
     * @throws SQLException       db problems
     * @throws SecSignerException depending errors
     * @throws SecResultException difficulties with the parameters
     */
    @Override
    protected void doDelete(RequestContext requestContext, Connection connection) throws SQLException, SecSignerException, SecResultException {
        // Discarding an item needs its own deleteConfirmationItem permission. It is checked before
        // the path is parsed.
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.ConfirmationItem.deleteConfirmationItem", requestContext, connection)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get list of items and actions to be confirmed.", 403);
        }

        // The same path shape as in doPost is required: section name, then id.
        if (!isUsingRestDefaults()) {
            throw wrongParameterCount();
        }
        final String method = getPathParam(0).toLowerCase();
        final String idString = getPathParam(1);

        switch (method) {
            // For idprofile and for export items every profile shadow of the userid in the session
            // organisation is deleted, whatever its action type.
            case "idprofile":
            case "secsignid_exportbbs":
                IdProfileShadowDao idpShadowDao = new IdProfileShadowDao(requestContext, getIdentityProvider());
                idpShadowDao.deleteByUserIdAndOrgId(Long.valueOf(idString), getSessionOrgId(), connection);
                break;

            case "idprofile_mobnum":
                idpShadowDao = new IdProfileShadowDao(requestContext, getIdentityProvider());
                // Only the type 20 shadows of the userid are removed, so other pending profile
                // changes of the same user stay.
                idpShadowDao.deleteByUserIdOrgIdAndActionType(Long.valueOf(idString), getSessionOrgId(), ActionType.ACTION_TYPE_20, connection);
                break;

            case "idprofile_pwdletter":
                idpShadowDao = new IdProfileShadowDao(requestContext, getIdentityProvider());
                // Only type 21 shadows are removed by this case.
                idpShadowDao.deleteByUserIdOrgIdAndActionType(Long.valueOf(idString), getSessionOrgId(), ActionType.ACTION_TYPE_21, connection);
                break;

            case "person":
                PersonShadowManager personShadowManager = new PersonShadowManager(requestContext, getIdentityProvider());
                // All person shadows of the person in the session organisation are removed without
                // applying them.
                personShadowManager.deleteShadowsForPerson(Long.valueOf(idString), getSessionOrgId(), connection);
                break;

            case "contact":
                ContactShadowBl contactShadowBl = new ContactShadowBl(requestContext, getIdentityProvider());
                // Contact shadows are removed by person id, so every pending contact change of
                // that person goes at once.
                contactShadowBl.deleteByPerson(Long.valueOf(idString), getSessionOrgId(), connection);
                break;

            case "devices":
                MobDeviceShadowDao mobDeviceShadowDao = new MobDeviceShadowDao(requestContext, getIdentityProvider());
                // The id is a mobile device id, and all its shadows in the session organisation
                // are removed.
                mobDeviceShadowDao.deleteShadowsByDevice(Long.valueOf(idString), getSessionOrgId(), connection);
                break;

            case "extdata":
                ExtPersDatShadowDao extDataDao = new ExtPersDatShadowDao(requestContext, getIdentityProvider());
                // The id is treated as a person id, so all pending external data changes of that
                // person are dropped.
                extDataDao.deleteByPersonId(Long.valueOf(idString), getSessionOrgId(), connection);
                break;

            case "secsignidstatus":
            case "userstatus":
            case "secsignid_autolocksecsignid":
                UserStatusShadowDao userStatusDao = new UserStatusShadowDao(requestContext, getIdentityProvider());
                // The three status sections share one deletion by userid id and organisation.
                userStatusDao.deleteShadowsByUserIdAndOrg(Long.valueOf(idString), getSessionOrgId(), connection);
                break;

            case "secsignid_migration":
            case "dltgraceperiod":
            case "secsignid":
                SecSignIDShadowDao daoCertUser = new SecSignIDShadowDao(requestContext, getIdentityProvider());
                // The id is the SecSign ID id, so migrations, password resets and grace-period
                // changes of that ID are all removed together.
                daoCertUser.deleteByIdAndOrg(Long.valueOf(idString), getSessionOrgId(), connection);
                break;

            default:
                // Any section name not listed above, such as a misspelt one, ends in
                // unknownParameter.
                throw unknownParameter();
        }
    }

    /**
     * Confirm the pending user status change: apply it and delete the shadow entry.
     *
     * @param userId         user id
     * @param requestContext The request context containing all relevant data for a request
     * @param connection     The connection (transaction) to perform the request in.
     * @throws SecSignerException server error
     * @throws SQLException       db problems
     * @throws SecResultException problems with update
     */
    private void getExtPersonData(Long userId, RequestContext requestContext, Connection connection) throws SecSignerException, SQLException, SecResultException {
        // Holding any one of the status methods lets the user in. Each shadow below is then
        // checked against the permission for its own kind of change.
        if (!permissionChecker.hasAnyPermission(userStatusMethods, requestContext, connection)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update a user status.", 403);
        }

        SecSignIdBL secSignIdBL = new SecSignIdBL(requestContext, getIdentityProvider());
        UserIdService userIdService = new UserIdService(requestContext, getIdentityProvider());

        UserStatusShadowDao userStatusShadowDao = new UserStatusShadowDao(requestContext, getIdentityProvider());

        // The shadows are selected by userid id and session organisation. None found means an
        // internal error at the end, not a silent success.
        final List<UserStatusShadow> result = userStatusShadowDao.getShadowsByUserIdAndOrg(userId, getSessionOrgId(), connection);
        if (!result.isEmpty()) {
            final Long currentUserId = getSessionUserIdId();
            UserStatusDao updateStatus = new UserStatusDao(requestContext, getIdentityProvider());
            for (final UserStatusShadow shadow : result) {
                // The user who requested the status change may not confirm it, which gives 409.
                if (shadow.getShadowCreatedBy().equals(currentUserId)) {
                    throw new SecResultException("Cannot confirm userstatus because it has to be done by another user for the 4 eyes principle", 409);
                }

                // This uses the same split as the listing: SecSign ID status changes go through
                // isUserStatusPermitted, and others through the userid type, where 4, 1 and 17
                // each need their own permission.
                if (shadow.getAffectedSecSignId() != null) {
                    if (!isUserStatusPermitted(shadow, requestContext, connection)) {
                        throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update status of a secsign id.", 403);
                    }
                } else {
                    try {
                        UserId userId_ = userIdService.getById(shadow.getUserIdId(), connection);
                        checkAccess(userId_);

                        if (userId_.getUserIdTypeId() == 4) {
                            if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus", requestContext, connection)) {
                                throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update status of a PIN account.", 403);
                            }
                        } else if (userId_.getUserIdTypeId() == 1) {
                            if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.User.updateUserStatus", requestContext, connection)) {
                                throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update status of a user.", 403);
                            }
                        } else if (userId_.getUserIdTypeId() == 17) {
                            if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", requestContext, connection)) {
                                throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update status of a SecSign ID user.", 403);
                            }
                        }
                    } catch (Exception e) {
                        throw internalError("Could not get userid to change user status", e);
                    }
                }
                // set the status
                final int newStatus = shadow.getUserStatusTypeId().intValue();
                final String description = shadow.getStatusDescription() == null ? "" : shadow.getStatusDescription();

                // The SecSign ID and the last status are looked up by the userid id given in the
                // path, while applyUserStatus receives the shadow's userid id. The query above
                // makes the two the same.
                final SecSignID secSignID = secSignIdBL.getSecSignIdForUserIdId(userId, connection);
                final UserStatus oldStatus = updateStatus.getLastUserStatus(connection, userId);
                // applyUserStatus receives the requester and the confirmer as separate ids, and
                // the true argument is passed for every confirmation.
                applyUserStatus(shadow.getUserIdId(), secSignID, oldStatus, newStatus, description, shadow.getShadowCreatedBy(), getSessionUserIdId(), true, requestContext, connection);

                // delete the shadow entry
                final long ndeleted = userStatusShadowDao.deleteShadowsByUserIdAndOrg(shadow.getUserIdId(), shadow.getShadowOrgId(), connection);
                if (ndeleted != 1) {
                    throw new SecResultException("Could not delete confirmation item for 'UserStatus' with id '" + userId + "'. Deleted " + ndeleted + " entries", 400);
                }
            }
        } else {
            // An id with no pending status shadow gives an internal error, while the other confirm
            // helpers simply do nothing in that case.
            throw internalError("Did not find an entry for userstatus with id '" + userId + "' waiting for user confirmation", null);
        }
    }

    /**
     * Confirm the pending person data changes: apply them and delete the shadow entries.
     *
     * @param personId       person id
     * @param requestContext The request context containing all relevant data for a request
     * @param connection     The connection (transaction) to perform the request in.
     * @throws SecSignerException server error
     * @throws SQLException       db problems
     * @throws SecResultException problems with update
     */
    private void confirmPersonData(Long personId, RequestContext requestContext, Connection connection) throws SecSignerException, SQLException, SecResultException {
        // Either updateUserPersonData permission is enough to enter. The userid type below then
        // picks the one that is required.
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.User.updateUserPersonData", requestContext, connection) &&
                !permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData", requestContext, connection)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update person data.", 403);
        }

        PersonShadowManager personShadowManager = new PersonShadowManager(requestContext, getIdentityProvider());
        // All person shadows of this person in the session organisation are applied in turn.
        List<PersonShadow> result = personShadowManager.getShadowsForPerson(personId, getSessionOrgId(), connection);
        if (!result.isEmpty()) {
            UserIdService userIdService = new UserIdService(requestContext, getIdentityProvider());
            PersonDao personDao = new PersonDao(requestContext, getIdentityProvider());

            final Long currentUserId = getSessionUserIdId();
            for (PersonShadow shadow : result) {
                // The four-eyes rule: the requester of a person change cannot confirm it, which
                // gives 409.
                if (shadow.getShadowCreatedBy().equals(currentUserId)) {
                    throw new SecResultException("Cannot confirm person data change because it has to be done by another user for the 4 eyes principle", 409);
                }

                UserId userId = userIdService.findByPersonId(shadow.getPersonId(), connection);
                // Type 1 needs the User permission and type 17 the SecSign ID permission. Other
                // types need no further permission, and checkAccess runs after either check.
                if (userId.getUserIdTypeId() == 1) {
                    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.User.updateUserPersonData", requestContext, connection)) {
                        throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update person data of user.", 403);
                    }
                } else if (userId.getUserIdTypeId() == 17) {
                    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData", requestContext, connection)) {
                        throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update person data of a SecSign ID user.", 403);
                    }
                }
                checkAccess(userId);

                // The old object carries only the person id, which identifies the record that
                // update changes.
                final Person oldPersonData = new Person();
                oldPersonData.setId(shadow.getPersonId());

                final Person newPersonData = new Person();
                // The requested values are copied from the shadow into a fresh Person, so the
                // shadow's fields become the new person data.
                BaseDao.copyFields(shadow, newPersonData);
                // Fields that are null in the shadow are collected by name so that the update
                // clears them, as the note in confirmIdProfile also states. For example, a shadow
                // without a middle name adds middlename.
                final List<String> nullAttributeList = new ArrayList<>();
                if (newPersonData.getTitle() == null) {
                    nullAttributeList.add("title");
                }
                if (newPersonData.getFirstName() == null) {
                    nullAttributeList.add("firstname");
                }
                if (newPersonData.getMiddleName() == null) {
                    nullAttributeList.add("middlename");
                }
                if (newPersonData.getLastName() == null) {
                    nullAttributeList.add("lastname");
                }
                if (newPersonData.getEmail() == null) {
                    nullAttributeList.add("email");
                }
                if (newPersonData.getGenderTypeId() == null) {
                    nullAttributeList.add("genderTypeId");
                }
                if (newPersonData.getBirthPlace() == null) {
                    nullAttributeList.add("birthPlace");
                }
                if (newPersonData.getBirthDate() == null) {
                    nullAttributeList.add("birthDate");
                }

                if (newPersonData.getBirthFamilyName() == null) {
                    nullAttributeList.add("birthFamilyName");
                }
                if (newPersonData.getNationality() == null) {
                    nullAttributeList.add("nationality");
                }
                if (newPersonData.getOrganizationName() == null) {
                    nullAttributeList.add("organizationName");
                }
                if (newPersonData.getOrganizationUnit() == null) {
                    nullAttributeList.add("organizationUnit");
                }

                // empty attributes
                if (!nullAttributeList.isEmpty()) {
                    // setUpdateNullAttributes is called only when the list is non-empty. With no
                    // null fields the update writes only the copied values.
                    newPersonData.setUpdateNullAttributes(nullAttributeList.toArray(new String[]{}));
                }

                try {
                    // A BoException from the update is logged and rethrown as an internal error.
                    // That stops the loop before this person's shadows are deleted.
                    personDao.update(newPersonData, oldPersonData, connection);
                } catch (BoException e) {
                    Logger.logException(e);
                    throw internalError("Cannot update idprofile data that was waiting for user confirmation", e);
                }

                // deleteShadowsForPerson removes all shadows of the person in the organisation.
                // The count must be exactly 1, otherwise 400 is thrown.
                final long ndeleted = personShadowManager.deleteShadowsForPerson(shadow.getPersonId(), getSessionOrgId(), connection);
                if (ndeleted != 1) {
                    throw new SecResultException("Could not delete confirmation item for Person with id '" + personId + "'. Deleted " + ndeleted + " entries", 400);
                }
            }
        }
    }

    /**
     * Confirm the pending contact changes: update or delete the contacts and delete the shadow entries.
     *
     * @param contactId      contact id
     * @param requestContext The request context containing all relevant data for a request
     * @param connection     The connection (transaction) to perform the request in.
     * @throws SecSignerException server error
     * @throws SQLException       db problems
     * @throws SecResultException problems with update
     */
    private void confirmContact(Long contactId, RequestContext requestContext, Connection connection) throws SecSignerException, SQLException, SecResultException {
        // Contact confirmation reuses the person-data permissions. There is no separate contact
        // permission.
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.User.updateUserPersonData", requestContext, connection) &&
                !permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData", requestContext, connection)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update contact data.", 403);
        }

        ContactShadowBl contactShadowBl = new ContactShadowBl(requestContext, getIdentityProvider());
        // The example pattern matches contact shadows by person id and session organisation, so
        // the path id is a person id despite the parameter's name.
        final ContactShadow shadowPattern = new ContactShadow();
        shadowPattern.setPersonId(contactId);
        shadowPattern.setOrgId(getSessionOrgId());
        List<ContactShadow> result = contactShadowBl.findByExample(shadowPattern, connection);
        if (!result.isEmpty()) {
            final Long currentUserId = getSessionUserIdId();
            UserIdService userIdService = new UserIdService(requestContext, getIdentityProvider());
            ContactBl contactBl = new ContactBl(requestContext, getIdentityProvider());

            for (ContactShadow shadow : result) {
                // The four-eyes rule: the requester of a contact change cannot confirm it, which
                // gives 409.
                if (shadow.getCreatedBy().equals(currentUserId)) {
                    throw new SecResultException("Cannot confirm idprofile change because it has to be done by another user for the 4 eyes principle", 409);
                }

                UserId userId = userIdService.findByPersonId(shadow.getPersonId(), connection);
                // This is the same userid type check as in confirmPersonData. It is followed by
                // checkAccess for the person's userid.
                if (userId.getUserIdTypeId() == 1) {
                    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.User.updateUserPersonData", requestContext, connection)) {
                        throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update person data of user.", 403);
                    }
                } else if (userId.getUserIdTypeId() == 17) {
                    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData", requestContext, connection)) {
                        throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update person data of a SecSign ID user.", 403);
                    }
                }
                checkAccess(userId);

                // The contact object carries only the contact id. It is the key for both the
                // delete and the update below.
                final Contact contact = new Contact();
                contact.setContactId(shadow.getContactId());

                // ACTION_TYPE_3 deletes the stored contact. A SecSignerException from the delete
                // becomes an internal error.
                if (ActionType.ACTION_TYPE_3.equals(shadow.getActionType())) {// delete contact
                    try {
                        contactBl.delete(contact, connection);
                    } catch (SecSignerException e) {
                        Logger.logException(e);
                        throw internalError("Cannot update idprofile data that was waiting for user confirmation", e);
                    }
                } else {
                    // copy the changed fields and mark the missing ones to be set to null
                    final Contact newContactData = new Contact();
                    // For an update, the shadow's fields are copied, and
                    // ContactBl.getMissingFields names the fields that the update is to clear.
                    BaseDao.copyFields(shadow, newContactData);
                    List<String> nullAttributeList = ContactBl.getMissingFields(newContactData);
                    if (!nullAttributeList.isEmpty()) {
                        newContactData.setUpdateNullAttributes(nullAttributeList.toArray(new String[]{}));
                    }
                    try {
                        contactBl.update(newContactData, contact, connection);
                    } catch (BoException e) {
                        Logger.logException(e);
                        throw internalError("Cannot update idprofile data that was waiting for user confirmation", e);
                    }
                }

                // delete shadow entry
                ContactShadow contactShadow = new ContactShadow();
                contactShadow.setContactId(shadow.getContactId());
                // The shadow is deleted by contact id. The count must be exactly 1, otherwise 400
                // is thrown.
                final long ndeleted = contactShadowBl.delete(contactShadow, connection);
                if (ndeleted != 1) {
                    throw new SecResultException("Could not delete confirmation item for 'Contact' with id '" + contactId + "'. Deleted " + ndeleted + " entries", 400);
                }
            }
        }
    }

    /**
     * Confirm the pending external person data changes: set the new content or delete the data.
     *
     * @param personId       person id
     * @param requestContext The request context containing all relevant data for a request
     * @param connection     The connection (transaction) to perform the request in.
     * @throws SecSignerException server error
     * @throws SQLException       db problems
     * @throws SecResultException problems with update
     */
    private void confirmExtPersonData(Long personId, RequestContext requestContext, Connection connection) throws SecSignerException, SQLException, SecResultException {
        // Holding any external-login method lets the user in. Each shadow is then checked against
        // the permission for its data type.
        if (!permissionChecker.hasAnyPermission(extLoginMethods, requestContext, connection)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update external person data.", 403);
        }

        ExtPersDatShadowDao extDataDao = new ExtPersDatShadowDao(requestContext, getIdentityProvider());

        // The shadows are matched by person id and the session organisation, so the path id is a
        // person id.
        final ExtPersDatShadow shadowPattern = new ExtPersDatShadow();
        shadowPattern.setPersonId(personId);
        shadowPattern.setShadowOrgId(getSessionOrgId());
        final List<ExtPersDatShadow> result = extDataDao.findByExample(shadowPattern, connection);
        if (!result.isEmpty()) {

            SecSignIdBL secSignIdBL = new SecSignIdBL(requestContext, getIdentityProvider());
            ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(requestContext, getIdentityProvider());

            final Long currentUserId = getSessionUserIdId();
            for (ExtPersDatShadow shadow : result) {
                // The four-eyes rule: the requester of an external data change cannot confirm it,
                // which gives 409.
                if (shadow.getShadowCreatedBy().equals(currentUserId)) {
                    throw new SecResultException("Cannot confirm ext person data change because it has to be done by another user for the 4 eyes principle", 409);
                }

                int dataTypeId = shadow.getPersonDataTypeId().intValue();
                // This is the same per-type permission map used by the listing. An unknown type is
                // refused with 403.
                if (!isExtPersonDataPermitted(dataTypeId, requestContext, connection)) {
                    throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update external person data.", 403);
                }

                // delete the data if there is no content or a deletion was requested, otherwise set the new content
                if (shadow.getContent() == null || shadow.getShadowActionType().equals(ActionType.ACTION_TYPE_3)) {
                    // A shadow without content, or one of ACTION_TYPE_3, deletes the person's data
                    // of that type in the session organisation.
                    extPersonDataDao.deleteByPersonAndType(shadow.getPersonId(), shadow.getPersonDataTypeId(), getSessionOrgId(), connection);
                } else {
                    String newContent = shadow.getContent();
                    // The new value is written through the person's SecSign ID, looked up from the
                    // shadow's person id.
                    SecSignID secSignID = secSignIdBL.getSecSignIdForPersonId(shadow.getPersonId(), connection);
                    // The new value is checked through importPersonData first, then stored
                    // with replaceContent.
                    try {
                        // importPersonData receives the new value first, and replaceContent then
                        // stores the same value for the person and type in the session
                        // organisation.
                        importPersonData(secSignID.getUserIdId(), dataTypeId, new String[]{newContent}, requestContext, connection);
                        extPersonDataDao.replaceContent(shadow.getPersonId(), shadow.getPersonDataTypeId(), new String[]{shadow.getContent()}, getSessionOrgId(), connection);
                    } catch (BoException | ConfigException e) {
                        Logger.logException(e);
                        throw internalError("Ext person data secsign id cannot be updated", e);
                    }
                }
            }
        }
    }

    /**
     * Confirm the pending idprofile/mobile phone changes: apply them, send a password letter if required and delete the shadow entries.
     *
     * @param userId         user id
     * @param requestContext The request context containing all relevant data for a request
     * @param connection     The connection (transaction) to perform the request in.
     * @throws SecSignerException server error
     * @throws SQLException       db problems
     * @throws SecResultException problems with update
     */
    private void confirmIdProfile(Long userId, RequestContext requestContext, Connection connection) throws SecSignerException, SQLException, SecResultException {
        // Either the general profile permission or the mobile number permission is enough. The
        // check happens once for all types, before the shadows are read.
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", requestContext, connection) &&
                !permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber", requestContext, connection)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update idprofile data.", 403);
        }

        IdProfileShadowDao idprofileShadowDao = new IdProfileShadowDao(requestContext, getIdentityProvider());

        // Only types 2, 1, 20 and 21 are selected. Type 3 export items are confirmed through the
        // secsignid_exportbbs case of doPost instead.
        final List<IdProfileShadow> idProfileShadowList = idprofileShadowDao.findByUserIdOrgIdAndActionTypes(userId, getSessionOrgId(),
                CollectionUtils.listOf(ActionType.ACTION_TYPE_2, ActionType.ACTION_TYPE_1, ActionType.ACTION_TYPE_20, ActionType.ACTION_TYPE_21), connection);
        if (!idProfileShadowList.isEmpty()) {
            final Long loggedInUserId = getSessionUserIdId();
            IdProfileDao profileDao = new IdProfileDao(requestContext, getIdentityProvider());
            for (final IdProfileShadow idProfileShadow : idProfileShadowList) {
                // The four-eyes rule: the requester of a profile change cannot confirm it, which
                // gives 409.
                if (idProfileShadow.getShadowCreatedBy().equals(loggedInUserId)) {
                    throw new SecResultException("Cannot confirm idprofile change because it has to be done by another user for the 4 eyes principle", 409);
                }
                // The old profile carries only the userid id, which identifies the record to
                // update.
                final IdProfile oldIdProfile = new IdProfile();
                oldIdProfile.setUserIdId(idProfileShadow.getUserIdId());

                // attributes that are null in the new profile are to be cleared
                List<String> nullAttributeList = new ArrayList<>();
                final IdProfile newIdProfile = new IdProfile();
                // A mobile change sets only the number and its verified flag, so the update cannot
                // touch any other profile field. Only mobilphonenr can be cleared on this path.
                if (SoapUtils.equalsNullSafe(ActionType.ACTION_TYPE_20, idProfileShadow.getShadowActionType())) {
                    // set only the fields which should be changed
                    newIdProfile.setMobilPhoneNr(idProfileShadow.getMobilPhoneNr());
                    newIdProfile.setMobilPhoneNrVerifd(idProfileShadow.getMobilPhoneNrVerifd());
                    if (newIdProfile.getMobilPhoneNr() == null) {
                        nullAttributeList.add("mobilphonenr");
                    }
                } else {
                    // The stored profile is read only to compare the email address before and
                    // after.
                    final IdProfile currentIdProfile = profileDao.findByUserIdId(idProfileShadow.getUserIdId(), connection);
                    final String oldMailAddress = currentIdProfile.getEmailAddress();
                    final String newMailAddress = idProfileShadow.getEmailAddress();

                    BaseDao.copyFields(idProfileShadow, newIdProfile);
                    // an empty or changed mail address is no longer verified
                    if (newMailAddress == null || newMailAddress.isEmpty() || !newMailAddress.equalsIgnoreCase(oldMailAddress)) {
                        newIdProfile.setEmailAddressVerifd(false);
                    }

                    if (newIdProfile.getTitle() == null) {
                        nullAttributeList.add("title");
                    }
                    if (newIdProfile.getNobilityTitle() == null) {
                        nullAttributeList.add("nobilitytitle");
                    }
                    if (newIdProfile.getFirstName() == null) {
                        nullAttributeList.add("firstname");
                    }
                    if (newIdProfile.getMiddleName() == null) {
                        nullAttributeList.add("middlename");
                    }
                    if (newIdProfile.getLastName() == null) {
                        nullAttributeList.add("lastname");
                    }
                    if (newIdProfile.getBirthDate() == null) {
                        nullAttributeList.add("birthdate");
                    }
                    if (newIdProfile.getBirthPlace() == null) {
                        nullAttributeList.add("birthplace");
                    }
                    if (newIdProfile.getBirthCountry() == null) {
                        nullAttributeList.add("birthcountry");
                    }
                    if (newIdProfile.getEmailAddress() == null) {
                        nullAttributeList.add("emailaddress");
                    }
                    if (newIdProfile.getMobilPhoneNr() == null) {
                        nullAttributeList.add("mobilphonenr");
                    }
                    if (newIdProfile.getLandlineNr() == null) {
                        nullAttributeList.add("landlineNr");
                    }
                    if (newIdProfile.getSalutation() == null) {
                        nullAttributeList.add("salutation");
                    }
                    if (newIdProfile.getMailSalutation() == null) {
                        nullAttributeList.add("mailsalutation");
                    }

                    if (newIdProfile.getLanguage() == null) {
                        nullAttributeList.add("language");
                    }
                    if (newIdProfile.getPosition() == null) {
                        nullAttributeList.add("position");
                    }
                    if (newIdProfile.getDepartment() == null) {
                        nullAttributeList.add("department");
                    }
                    if (newIdProfile.getCompanyName() == null) {
                        nullAttributeList.add("companyName");
                    }
                    if (newIdProfile.getCo() == null) {
                        nullAttributeList.add("co");
                    }
                    if (newIdProfile.getAttrAddition1() == null) {
                        nullAttributeList.add("attraddition1");
                    }
                    if (newIdProfile.getAttrAddition2() == null) {
                        nullAttributeList.add("attraddition2");
                    }
                    if (newIdProfile.getAddress1() == null) {
                        nullAttributeList.add("address1");
                    }
                    if (newIdProfile.getAddress2() == null) {
                        nullAttributeList.add("address2");
                    }
                    if (newIdProfile.getCity() == null) {
                        nullAttributeList.add("city");
                    }
                    if (newIdProfile.getState() == null) {
                        nullAttributeList.add("state");
                    }
                    if (newIdProfile.getZipCode() == null) {
                        nullAttributeList.add("zipCode");
                    }
                    if (newIdProfile.getCountry() == null) {
                        nullAttributeList.add("country");
                    }
                }

                if (!nullAttributeList.isEmpty()) {
                    // Passing new String[0] lets toArray allocate an array of the right size. The
                    // list holds the names of every shadow field that is null.
                    newIdProfile.setUpdateNullAttributes(nullAttributeList.toArray(new String[0]));
                }
                try {
                    // A BoException from the update is logged and becomes an internal error. The
                    // shadow is not deleted in that case.
                    profileDao.update(newIdProfile, oldIdProfile, connection);
                } catch (BoException e) {
                    Logger.logException(e);
                    throw internalError("Cannot update idprofile data that was waiting for user confirmation", e);
                }

                // send password letter
                if (SoapUtils.equalsNullSafe(ActionType.ACTION_TYPE_21, idProfileShadow.getShadowActionType())
                        || SoapUtils.equalsNullSafe(ActionType.ACTION_TYPE_1, idProfileShadow.getShadowActionType())) {
                    // Types 21 and 1 also send a password letter, using the SecSign ID of the
                    // shadow's userid.
                    SecSignID secSignID = new SecSignIdBL(requestContext, getIdentityProvider()).getSecSignIdForUserIdId(idProfileShadow.getUserIdId(), connection);
                    ServerConfig appServerSettings = requestContext.getSettings();
                    // The letter is sent only when a second BBS URL is configured. Otherwise the
                    // profile update alone completes the confirmation.
                    if (appServerSettings.getBbsUrl2() != null) {
                        Logger.logTrace("User password reset will be done by sending the password letter vis BBS2 '" + appServerSettings.getBbsUrl2() + "'.");
                        try {
                            // The requester and the confirmer are passed separately. Any exception
                            // while sending becomes an internal error that names the SecSign ID.
                            getMobileAuthService().sendPasswordLetter(secSignID, idProfileShadow.getShadowCreatedBy(), loggedInUserId, false, false, connection);
                        } catch (Exception e) {
                            Logger.logException(e);
                            throw internalError("Cannot confirm the password reset of secsignid '" + secSignID.getUserName() + "' because the password letter cannot be sent for '" + secSignID.getUserName() + "'", e);
                        }
                    }
                }

                // The delete is limited to this shadow's action type, so the other pending types
                // of the same userid stay. The count must be exactly 1, otherwise 400 is thrown.
                final long ndeleted = idprofileShadowDao.deleteByUserIdOrgIdAndActionType(idProfileShadow.getUserIdId(), getSessionOrgId(), idProfileShadow.getShadowActionType(), connection);
                if (ndeleted != 1) {
                    throw new SecResultException("Could not delete confirmation item for 'Idprofile' with id '" + userId + "'. Deleted " + ndeleted + " entries", 400);
                }
            }
        }
    }


    /**
     * Confirm the pending secsign id changes (migration, password reset, deletion grace period) and delete the shadow entries.
     *
     * @param secSignIdId    The secsignid id to confirm.
     * @param requestContext The request context containing all relevant data for a request
     * @param connection     The connection (transaction) to perform the request in.
     * @throws SecSignerException server error
     * @throws SQLException       db problems
     * @throws SecResultException problems with update
     */
    private void confirmSecSignId(Long secSignIdId, RequestContext requestContext, Connection connection) throws SecSignerException, SQLException, SecResultException {
        // All four permissions are read once, before the loop. Each shadow then needs only the one
        // that matches its kind.
        final boolean hasMigratePermission = permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId", requestContext, connection);
        final boolean hasResetPassswordPermission = permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPassword", requestContext, connection) ||
                permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified", requestContext, connection);
        final boolean hasOfflinePermissoon = permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.resetUserPassword", requestContext, connection);
        boolean hasDeletionGracePeriodPermission = permissionChecker.hasPermission("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", requestContext, connection);

        SecSignIDShadowDao secSignIDShadowDao = new SecSignIDShadowDao(requestContext, getIdentityProvider());
        // The shadows are selected by SecSign ID id and session organisation, so one request can
        // confirm a migration, a reset and a grace-period change together.
        final List<SecSignIDShadow> result = secSignIDShadowDao.findByIdAndOrg(secSignIdId, getSessionOrgId(), connection);
        if (!result.isEmpty()) {
            final Long currentUserId = getSessionUserIdId();
            final ServerConfig settings = requestContext.getSettings();

            SecSignIdBL secSignIdBl = new SecSignIdBL(requestContext, getIdentityProvider());

            for (final SecSignIDShadow shadow : result) {
                // The four-eyes rule: the requester of the SecSign ID change cannot confirm it,
                // which gives 409.
                if (shadow.getShadowCreatedBy().equals(currentUserId)) {
                    throw new SecResultException("Cannot confirm update of secsign id because it has to be done by another user for the 4 eyes principle", 409);
                }

                // is this a migration?
                if (shadow.isMigration()) {
                    // This is a migration shadow object
                    if (!hasMigratePermission) {
                        // A migration needs the migrate permission. The migration itself runs in
                        // migrateSecSignId with the old name, the new name, the requester and the
                        // confirmer.
                        throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to migrate secsign id.", 403);
                    }

                    // migrate secsignid
                    final String newUsername = shadow.getNewSecSignId();
                    migrateSecSignId(shadow.getUserName(), newUsername, shadow.getShadowCreatedBy(), currentUserId, requestContext, connection);
                } else {
                    if (ActionType.ACTION_TYPE_22.equals(shadow.getShadowActionType())
                            || ActionType.ACTION_TYPE_23.equals(shadow.getShadowActionType())) {
                        // deletion grace period, check permission
                        if (!hasDeletionGracePeriodPermission) {
                            // Both grace-period types, 22 for edit and 23 for delete, run through
                            // the same updateGracePeriod call with the shadow's date and duration.
                            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update the deletion grace period.", 403);
                        }

                        // update grace period
                        try {
                            // The grace period is updated by the path id. The query above ensures
                            // that it equals the shadow's SecSign ID id.
                            secSignIdBl.updateGracePeriod(secSignIdId, shadow.getDltGracePeriodDate(), shadow.getDltGracePeriodDuration(), connection);
                        } catch (BoException | SecSignerException | SQLException e) {
                            Logger.logException(e);
                            Logger.logError("Can't update the grace period of the SecSign ID: " + e.getMessage());
                            // BoException, SecSignerException and SQLException are each logged and
                            // turned into a 500 SecResultException that carries the cause's
                            // message.
                            throw new SecResultException("Can't update the grace period of the SecSign ID: " + e.getMessage(), 500);
                        }

                    } else {
                        //This is a password reset shadow object
                        if (!hasResetPassswordPermission && !hasOfflinePermissoon) {
                            // A reset is allowed with the update-password, the
                            // unverified-update-password or the reset-password permission.
                            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to reset/update user password data.", 403);
                        }
                        // With a second BBS URL configured, the reset is done by sending a
                        // password letter. Without one, the hash and salt from the shadow are
                        // written directly.
                        if (settings.getBbsUrl2() != null) {
                            Logger.logTrace("User password reset will be done by sending the password letter vis BBS2 '" + settings.getBbsUrl2() + "'.");
                            try {
                                SecSignID secSignID = new SecSignID();
                                // The SecSignID passed to sendPasswordLetter is built from the
                                // shadow's fields, and its id is set explicitly to the shadow's
                                // SecSign ID id.
                                BaseDao.copyFields(shadow, secSignID);
                                secSignID.setId(shadow.getSecSignIdId());
                                getMobileAuthService().sendPasswordLetter(secSignID, shadow.getShadowCreatedBy(), currentUserId, false, false, connection);
                            } catch (Exception e) {
                                Logger.logException(e);
                                throw internalError("Cannot confirm the password reset of secsignid '" + shadow.getUserName() + "' because the password letter cannot be sent for '" + shadow.getUserName() + "'", e);
                            }
                        } else {
                            Logger.logTrace("User password reset will be stored in database directly.");
                            SecSignID secSignID = new SecSignID();
                            secSignID.setId(shadow.getSecSignIdId());
                            secSignID.setUserName(shadow.getUserName());
                            try {
                                // Only the id and user name are set on the target, and
                                // updatePasswordHashAndSalt writes the shadow's password hash and
                                // salt.
                                secSignIdBl.updatePasswordHashAndSalt(secSignID, shadow.getPassword(), shadow.getSalt(), connection);
                            } catch (AuthSessionException | SecSignerException | SQLException e) {
                                Logger.logException(e);
                                throw internalError("Cannot reset password of secsignid '" + shadow.getUserName() + "'", e);
                            }
                        }
                    }


                }

                // delete the shadow entry
                long ndeleted = secSignIDShadowDao.deleteByIdAndOrg(shadow.getSecSignIdId(), getSessionOrgId(), connection);
                // The delete is by SecSign ID id and organisation. The count must be exactly 1,
                // otherwise 400 is thrown.
                if (ndeleted != 1) {
                    throw new SecResultException("Could not delete confirmation item for 'SecSignId' with id '" + secSignIdId + "'. Deleted " + ndeleted + " entries", 400);
                }
            }
        }
    }

    /**
     * Confirm the pending mobile device changes: delete or update the devices.
     *
     * @param deviceId The mobile device id to confirm.
     * @throws SecSignerException server error
     * @throws SQLException       db problems
     * @throws SecResultException problems with update
     */
    private void confirmMobileDevices(Long deviceId, RequestContext requestContext, Connection connection) throws SecSignerException, SQLException, SecResultException {
        // Holding any mobile device method lets the user in. isMobileDevicePermitted then checks
        // the specific action of each shadow.
        if (!permissionChecker.hasAnyPermission(mobileDeviceMethods, requestContext, connection)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update mobile devices of a user.", 403);
        }

        MobDeviceShadowDao mobDeviceDao = new MobDeviceShadowDao(requestContext, getIdentityProvider());
        // The shadows are selected by device id and session organisation.
        List<MobDeviceShadow> result = mobDeviceDao.findShadowsByDeviceAndOrg(deviceId, getSessionOrgId(), connection);

        if (!result.isEmpty()) {
            final Long currentUserId = getSessionUserIdId();
            MobileDeviceDao updateDeviceDao = new MobileDeviceDao(requestContext, getIdentityProvider());
            for (MobDeviceShadow shadow : result) {
                if (shadow.getShadowCreatedBy().equals(currentUserId)) {
                    // The 409 message names a deletion for ACTION_TYPE_3 and an update for any
                    // other type.
                    throw new SecResultException("Cannot confirm " + (ActionType.ACTION_TYPE_3.equals(shadow.getShadowActionType()) ? "deletion" : "update") + " of mobile device change because it has to be done by another user for the 4 eyes principle", 409);
                }

                // check the permission for the specific change
                if (!isMobileDevicePermitted(shadow, requestContext, connection)) {
                    throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update or delete mobile devices of a user.", 403);
                }

                if (ActionType.ACTION_TYPE_3.equals(shadow.getShadowActionType())) { // delete it
                    // A deletion removes the device by id. This path makes no separate delete call
                    // for the shadow.
                    updateDeviceDao.deleteByDeviceId(shadow.getMobileDeviceId(), connection);
                } else {
                    // An update changes only the active flag. The old object carries just the
                    // device id, which identifies the record.
                    if (ActionType.ACTION_TYPE_2.equals(shadow.getShadowActionType())) { // update it
                        final MobileDevice oldMobDevice = new MobileDevice();
                        oldMobDevice.setId(shadow.getMobileDeviceId());
                        final MobileDevice newMobileDevice = new MobileDevice();
                        newMobileDevice.setActive(shadow.getActive());
                        try {
                            updateDeviceDao.update(newMobileDevice, oldMobDevice, connection);
                        } catch (BoException e) {
                            Logger.logException(e);
                            throw internalError("Cannot update mobile device waited for user confirmation", e);
                        }

                        // delete the shadow entry
                        final MobDeviceShadow mobDeviceShadow = new MobDeviceShadow();
                        mobDeviceShadow.setMobileDeviceId(shadow.getMobileDeviceId());
                        // The shadow is deleted by device id. The count must be exactly 1,
                        // otherwise 400 is thrown.
                        final long ndeleted = mobDeviceDao.delete(mobDeviceShadow, connection);
                        if (ndeleted != 1) {
                            throw new SecResultException("Could not delete confirmation item for 'MobileDevice' with id '" + deviceId + "'. Deleted " + ndeleted + " entries", 400);
                        }
                    } else {
                        // Only types 3 and 2 are handled. Any other action type on a device shadow
                        // becomes an internal error.
                        throw internalError("Unsupported action " + shadow.getShadowActionType() + " for mobile devices", null);
                    }

                }
            }
        }
    }

    /**
     * Test if the current user may change the given type of external person data.
     *
     * @param personDataType The type of external person data.
     * @param requestContext The request context to get the certificate information from.
     * @param connection     The connection to use to access the database.
     * @return {@code true}, if the data type is allowed
     */
    private boolean isExtPersonDataPermitted(int personDataType, RequestContext requestContext, Connection connection) {
        String method = null;
        // Each supported type id maps to exactly one update method. For example, 15 is checked
        // against updateExtCustomerId and 12 against updateExtLoginName.
        switch (personDataType) {
            case 14:
                method = "welroren.secsignid.rest.v1.SecSignId.updateExtPersonId";
                break;
            case 15:
                method = "welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId";
                break;
            case 16:
                method = "welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth";
                break;
            case 17:
                method = "welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber";
                break;
            case 11:
                method = "welroren.secsignid.rest.v1.SecSignId.updateExtGUID";
                break;
            case 12:
                method = "welroren.secsignid.rest.v1.SecSignId.updateExtLoginName";
                break;
            default:
                // An unmapped type id is logged and refused, so the listing skips it and the
                // confirmation returns 403.
                Logger.logWarning("Unknown external person data type id: " + personDataType);
                return false;
        }

        return permissionChecker.hasPermission(method, requestContext, connection);
    }

    /**
     * Test if a mobile device change can be approved.
     *
     * @param mobDeviceShadow action
     * @param requestContext  The request context to get the certificate information from.
     * @param connection      The connection to use to access the database.
     * @return true, if the operation can be done
     */
    private boolean isMobileDevicePermitted(MobDeviceShadow mobDeviceShadow, RequestContext requestContext, Connection connection) {
        // A deletion needs deleteMobileDevices, and this answer is final: holding
        // updateMobileDevices does not allow a delete.
        if (mobDeviceShadow.getShadowActionType().equals(ActionType.ACTION_TYPE_3)) {
            // check if we want to delete the device
            return permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.deleteMobileDevices", requestContext, connection);
        }

        // updateMobileDevices allows every non-delete change, whether the device is activated or
        // deactivated.
        if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateMobileDevices", requestContext, connection)) { // check if all changes are allowed
            return true;
        }

        // Without the full update permission, activating a device (active TRUE) needs
        // unblockMobileDevices. Anything else, including a null active flag, needs
        // blockMobileDevices.
        if (Boolean.TRUE.equals(mobDeviceShadow.getActive())) {// restore permission
            return permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices", requestContext, connection);
        }
        // block permission
        return permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.blockMobileDevices", requestContext, connection);
    }

    /**
     * Certify that a user has the permission to direct the user status change.
     *
     * @param userStatusShadow userstatus update information
     * @param requestContext   The request context to get the certificate information from.
     * @param connection       The connection to use to access the database.
     * @return true, of the user permissions are set sufficient.
     */
    private boolean isUserStatusPermitted(final UserStatusShadow userStatusShadow, final RequestContext requestContext, final Connection connection) {
        // The SecSign ID updateUserStatus permission is read once and combined with the permission
        // for the requested status.
        final boolean isUpdateAllPermitted = permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", requestContext, connection);

        // Status 1 needs the general permission or unblockSecSignID, and status 2 the general
        // permission or blockSecSignID. Status 3 needs both the general permission and
        // lockIrrevocably. Any other status is refused.
        switch (userStatusShadow.getUserStatusTypeId().intValue()) {
            case 1:
                return isUpdateAllPermitted || permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.unblockSecSignID", requestContext, connection);
            case 2:
                return isUpdateAllPermitted || permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.blockSecSignID", requestContext, connection);
            case 3:
                return isUpdateAllPermitted && permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.lockIrrevocably", requestContext, connection);
            default:
                return false;
        }
    }

    /**
     * Render the resource to insert into an HTML page.
     *
     * @return the rendered confirmation items.
     */
    @Override
    public StringBuilder createHtml() {
        // The flag records whether any section produced output. If none did, a fallback block from
        // renderItem is appended after the loop.
        boolean entriesLoaded = false;

        // The page template supplies placeholders of the form %<key>list%, and the loop below
        // fills them.
        StringBuilder sbStringBuffer = getPatternText("pattern/pattern_confirm_items_details.html");
        final Long sessionUserId = getSessionUserIdId();
        Map<String, String> replaceMap = new HashMap<>();
        // The session userid is put into the template under %sessionuserid%.
        replaceMap.put("%sessionuserid%", String.valueOf(sessionUserId));

        for (String objectKey : itemKeys) {

            // The unchecked cast relies on doGet having stored maps or null under these keys. A
            // missing key reads as null and is treated as empty.
            final Map<String, Object> listMap = (Map<String, Object>) result.get(objectKey);
            if (CollectionUtils.isEmpty(listMap)) {
                // Empty sections get an empty string so their placeholder disappears. contact and
                // dltgraceperiod also blank their edit and delete placeholders, which are the ones
                // they actually use.
                replaceMap.put("%" + objectKey + "list%", "");

                if (objectKey.equals("contact") || objectKey.equals("dltgraceperiod")) {
                    replaceMap.put("%edit" + objectKey + "list%", "");
                    replaceMap.put("%delete" + objectKey + "list%", "");
                }
            } else {
                // Example: Render the section for devices
                String templateCategory = objectKey + "_shadow";

                // migration, export bbs data and auto lock have different template ids
                if (objectKey.equals("migration") || objectKey.equals("exportbbs") || objectKey.equals("autolocksecsignid")) {
                    // These three sections use template categories with a secsignid_ prefix, for
                    // example secsignid_migration_shadow. The same prefix appears in the section
                    // names that doPost and doDelete accept for them.
                    templateCategory = "secsignid_" + templateCategory;
                }

                try {
                    StringBuilder stringbuffer;
                    // contact holds two sub-maps, editcontact and deletecontact, which listUsers
                    // adds only under their four-eyes rules. Each is rendered into its own
                    // placeholder, or blanked when absent or empty.
                    if (objectKey.equals("contact")) {
                        // we have two categories for contact
                        Map<String, Object> editMap = (Map<String, Object>) listMap.get("editcontact");
                        if (editMap == null || editMap.isEmpty()) {
                            replaceMap.put("%edit" + objectKey + "list%", "");
                        } else {
                            stringbuffer = renderItem(editMap, objectKey + "_edit_shadow", true);
                            replaceMap.put("%edit" + objectKey + "list%", stringbuffer.toString());
                            entriesLoaded = true;
                        }

                        // rendering for deletion
                        Map<String, Object> deleteMap = (Map<String, Object>) listMap.get("deletecontact");
                        if (deleteMap == null || deleteMap.isEmpty()) {
                            replaceMap.put("%delete" + objectKey + "list%", "");
                        } else {
                            stringbuffer = renderItem(deleteMap, objectKey + "_delete_shadow", true);
                            replaceMap.put("%delete" + objectKey + "list%", stringbuffer.toString());
                            entriesLoaded = true;

                        }
                    } else if (objectKey.equals("dltgraceperiod")) {
                        // dltgraceperiod always holds both sub-maps, which can be empty. They are
                        // rendered with the edit and delete shadow categories of the section.
                        Map<String, Object> deleteMap = (Map<String, Object>) listMap.get("editdltgraceperiod");
                        if (deleteMap == null || deleteMap.isEmpty()) {
                            replaceMap.put("%editdltgraceperiodlist%", "");
                        } else {
                            stringbuffer = renderItem(deleteMap, objectKey + "_edit_shadow", true);
                            replaceMap.put("%editdltgraceperiodlist%", stringbuffer.toString());
                            entriesLoaded = true;

                        }

                        deleteMap = (Map<String, Object>) listMap.get("deletedltgraceperiod");
                        if (deleteMap == null || deleteMap.isEmpty()) {
                            replaceMap.put("%deletedltgraceperiodlist%", "");
                        } else {
                            stringbuffer = renderItem(deleteMap, objectKey + "_delete_shadow", true);
                            replaceMap.put("%deletedltgraceperiodlist%", stringbuffer.toString());
                            entriesLoaded = true;
                        }

                    } else {
                        // Any other section is rendered as a whole with its category, for example
                        // devices_shadow for devices.
                        stringbuffer = renderItem(listMap, templateCategory, true);
                        replaceMap.put("%" + objectKey + "list%", stringbuffer.toString());
                        entriesLoaded = true;
                    }
                } catch (Exception e) {
                    // A rendering failure is logged for that section only. Its placeholders stay
                    // unset, and the remaining sections still render.
                    Logger.logExceptionWithMessage(e, "Could not render '" + objectKey + "' confirmation item list.");
                }
            }
        }

        if (!entriesLoaded) {
            // The fallback is rendered with an empty map, a null category and false as the third
            // argument, while every section above passes true.
            final StringBuilder stringbuffer = renderItem(Collections.emptyMap(), null, false);
            sbStringBuffer.append(stringbuffer);
        }

        // All placeholders are replaced in the page buffer at once, after every section has been
        // rendered.
        StringUtil.replaceKeysWithFlag(sbStringBuffer, replaceMap, false);
        return sbStringBuffer;
    }
}
