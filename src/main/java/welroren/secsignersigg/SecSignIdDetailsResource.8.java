package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import welroren.bo.Contact;
import welroren.bo.ContactType;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;

public class SecSignIdDetailsResource extends UserResource
{

    private static final String[] resourceNames = new String[] { "secsignid", "restoration", "groups", "usergroups",
                    "fido", "smartcard", "password", "devices", "person", "idprofile",
                    "shippingaddress", "extdata", "status", "statistics", "history", "pwdstatistics", "bbs", "totp",
                    "password", "certificate", "signunits", "sigimages", "usercontingent", "dltgraceperiod" };
    private boolean accessGranted;

    protected Map<String, Object> migrateSecSignId(String oldUserName, String newUserName, Long sessionUserId, Long sessionOrgId,
                    RequestContext context, Connection conn) throws SecResultException, SecSignerException, SQLException
    {
        Map<String, Object> result;
        
        // Usernames that differ only in letter case count as the same name, because creation
        // stores the name lowercased; migrating such a pair would target the same account, so the
        // request is rejected with 400.
        if (oldUserName.equalsIgnoreCase(newUserName))
        {
            throw new SecResultException("Old and new SecSign ID username are equal. Cannot migrate SecSign ID.", 400);
        }
        UserIdService userIdService = new UserIdService(context, getResourceNames());
        // The old SecSignID must be loaded before the new one is created, because its user ID
        // supplies the org for the new account and its profile becomes the template.
        SecSignID oldSecSignID = loadSecSignId(oldUserName, context, conn);
        UserId oldUserId = userIdService.findUserId(oldSecSignID.getUserIdId(), conn);

        // The idProfile of the old user will be migrated and replace the created profile.
        IdProfileDao idProfileDao = new IdProfileDao(context, getResourceNames());
        // This profile object is passed into the creation below as the template and is then
        // written again over the new user's profile row, so its key fields are cleared between the
        // two steps.
        IdProfile idProfile = idProfileDao.findByUserIdId(oldSecSignID.getUserIdId(), conn);

        String extGuid = null;
        byte[] totpSecret  = null;
        OriginTag origin = new OriginTag(SessionOrigin.OTHER, "Acme migration from: " + oldUserName);
        // Create migrated secsignid with default config values
        result = createSecSignIdWithProfile(newUserName, oldUserId.getOrgId(), totpSecret, idProfile, extGuid, origin, context, conn);


        // Migrate IdProfile
        SecSignID newSecSignID = loadSecSignId(newUserName, context, conn);
        // The id and user ID of the old profile are cleared so the update copies only its values
        // onto the row selected by the temp object and does not move keys from the old user.
        idProfile.setId(null);
        idProfile.setUserIdId(null);
        // The temp object is the match criterion: only the profile row of the new user ID is
        // updated.
        IdProfile tempIdProfile = new IdProfile();
        tempIdProfile.setUserIdId(newSecSignID.getUserIdId());
        try
        {
            idProfileDao.update(idProfile, tempIdProfile, conn);
        }
        catch (BoException e)
        {
            Logger.logException(e);
            throw serverErrorWithCause("Cannot update profile of migrated secsign id", e);
        }

        // Delete old shadow ID profile
        IdProfileShadowDao idProfileShadowDao = new IdProfileShadowDao(context, getResourceNames());
        // Shadow rows are removed for the session org returned by getOrgId2, which may differ from
        // the old user's org used for creation.
        long deletedIdProfileShadowEntries = idProfileShadowDao.deleteByUserIdAndOrgId(oldSecSignID.getUserIdId(), getOrgId2(), conn);
        Logger.logTrace("Deleted " + deletedIdProfileShadowEntries + " user profile shadow entries.");


        // Migrate person data
        UserId newUserId = userIdService.findUserId(newSecSignID.getUserIdId(), conn);
        PersonDao personDao = new PersonDao(context, getResourceNames());
        Person oldPerson = personDao.getPerson(conn, oldUserId.getPersonId(), false);
        // Clearing the id keeps the old person's key out of the update, so only field values are
        // copied onto the new person, who is matched through the temp object.
        oldPerson.setId(null);

        Person tempPerson = new Person();
        tempPerson.setId(newUserId.getPersonId());
        try
        {
            personDao.updatePerson(oldPerson, tempPerson, conn);
        }
        catch (BoException e)
        {
            Logger.logException(e);
            throw serverErrorWithCause("Cannot update person of migrated secsign id", e);
        }

        // Delete old shadow person
        PersonShadowManager personShadowManager = new PersonShadowManager(context, getResourceNames());
        long deletedPersonShadowEntries = personShadowManager.deleteShadowsForPerson(oldUserId.getPersonId(), getOrgId2(), conn);
        Logger.logTrace("Deleted " + deletedPersonShadowEntries + " user person shadow entries.");



        // Migrate contact(s)
        ContactBl contactBl = new ContactBl(context, getResourceNames());
        List<Contact> oldUserContacts = contactBl.getContactsByPersonId(oldUserId.getPersonId(), conn);
        // New contacts are replaced only when the old user has at least one; with none, the
        // contacts created for the new user are kept as they are.
        if (!oldUserContacts.isEmpty())
        {
            // Delete new contact
            Contact tempContact = new Contact();
            tempContact.setPersonId(newUserId.getPersonId());
            contactBl.deleteByPerson(tempContact, conn);

            // Insert old contact
            for (Contact oldContact : oldUserContacts)
            {
                // Each old contact is reinserted as a new row for the new person; the id is
                // cleared so insert assigns a fresh key instead of reusing the old one.
                oldContact.setId((Long) null);
                oldContact.setPersonId(newUserId.getPersonId());
                try
                {
                    contactBl.insertContact(oldContact, conn);
                }
                catch (BoException e)
                {
                    Logger.logException(e);
                    throw serverErrorWithCause("Cannot insert new contact for migrated secsign id", e);
                }
            }
        }

        // Delete old shadow contact
        ContactShadowBl contactShadowBl = new ContactShadowBl(context, getResourceNames());
        long deletedShadowContacts = contactShadowBl.deleteByPerson(oldUserId.getPersonId(), getOrgId2(), conn);
        Logger.logTrace("Deleted " + deletedShadowContacts + " user contact shadow entries.");



        // Migrate other user data
        Long currentOrgId = getOrgId2();
        PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao(context,  getResourceNames());
        ExtPersonDataDao dao = new ExtPersonDataDao(context,  getResourceNames());
        ExtPersonData entry = new ExtPersonData();
        entry.setPersonId(oldUserId.getPersonId());
        List<ExtPersonData> dataEntries = dao.findMatching(entry, conn);
        // Set when any backup step fails; the old entries are then removed in bulk after the loop,
        // so no old data is left in place under its original type.
        boolean backupFailed = false;
        for (ExtPersonData ent : dataEntries)
        {
            try
            {
                // The copy to the new person runs before the backup and aborts the whole migration
                // on failure, while a failed backup only sets the flag and carries on.
                dao.replaceContent(newUserId.getPersonId(), ent.getPersonDataTypeId(), new String[] { ent.getContent() }, currentOrgId, conn);
            }
            catch (BoException e)
            {
                Logger.logException(e);
                throw serverErrorWithCause("Cannot update ext person data with type '" + ent.getPersonDataTypeId() + "' of migrated secsign id", e);
            }

            try
            {
                // Make backup of old user data
                PersonDataType entType = personDataTypeDao.findById(ent.getPersonDataTypeId(), conn);
                String entryDescr = entType != null ? entType.getDescription() : null;
                // When the type row is missing or has no description, a name derived from the
                // numeric type ID is used, so the backup type name is never built from null.
                if (entryDescr == null) { entryDescr = PersonDataType.getPersonDataTypeAsString(ent.getPersonDataTypeId().intValue()); }

                // Check if this type exist and create a new one if doesn't
                Long backupPersonDataTypeId = personDataTypeDao.findIdByDescription(conn, "Migration Backup: "+ entryDescr);
                if(backupPersonDataTypeId == null)
                {
                    PersonDataType backupEntry = new PersonDataType();
                    backupEntry.setDescription("Migration Backup: " + entryDescr);
                    backupEntry.setCreatedBy(this.getSessionUserId());
                    
                    personDataTypeDao.createType(backupEntry, currentOrgId, conn);
                    // The id is read back from the object after createType, which is expected to
                    // fill it in on insert.
                    backupPersonDataTypeId = backupEntry.getId();
                }
                // The backup is stored on the old person under the backup type, and only
                // afterwards is the original entry deleted, so the value lives on one of the two
                // rows at every step.
                dao.replaceContent(ent.getPersonId(), backupPersonDataTypeId, new String[] {ent.getContent()}, currentOrgId, conn);


                // Delete old Data
                dao.deleteEntry(ent, conn);
            }
            catch (Exception e)
            {
                Logger.logError("Backup of ext person data type '" + ent.getDescription() + "' failed: "+ e.getMessage());
                Logger.logException(e);
                backupFailed = true;
            }
        }

        // Delete old shadow ext person data
        ExtPersDatShadowDao extPersDatShadowDao = new ExtPersDatShadowDao(context, getResourceNames());
        long deletedExtPersDatShadowEntries = extPersDatShadowDao.deleteByPersonId(oldUserId.getPersonId(), getOrgId2(), conn);
        Logger.logTrace("Deleted " + deletedExtPersDatShadowEntries + " ext person data shadow entries.");

 
        // Delete old ext person data objects, if creation of backup for them has failed
        if (backupFailed)
        {
            Logger.logTrace("Backup of ext person data failed. Delete all ext person data entries of migrated SecSignID '" + oldUserName + "'.");
            entry = new ExtPersonData();
            entry.setPersonId(oldUserId.getPersonId());
            long deletedExtPersonData = dao.deleteByPersonData(entry, conn);
            Logger.logTrace("Deleted " + deletedExtPersonData + " ext person data entries.");
        }

        // If the old SecSignID has a status of type 6, set the new SecSignID to 'to be activated'
        UserStatusHistoryDao userStatusHistoryDao = new UserStatusHistoryDao(context, getResourceNames());
        // Status type 6 is used here to mean "to be activated"; the new ID inherits it only when
        // the old ID ever had a status of that type.
        if (userStatusHistoryDao.getLastUserStatusOfType(6, conn, oldUserId.getId()) != null)
        {
            changeUserStatus(newUserId.getId(), newSecSignID, null, 6, "Changed status to 'to be activated' because of migration", context, conn);
        }

        // Add new SecSignID to groups of old SecSignID
        UserGroupDao userGroupDao = new UserGroupDao(context, getResourceNames());
        List<UserGroup> oldUserGroups  = userGroupDao.findByUserIdWithOptions(oldUserId.getId(), false, false, conn);
        // Membership is copied group by group; groups that are nameless, anonymous or already
        // joined are skipped inside addUserToGroup, while a group in another org fails the call if
        // the session cannot access other orgs.
        for (UserGroup group : oldUserGroups)
        {
            addUserToGroup(group, newUserId.getId(), context, conn);
        }


        // Lock SecSignId
        InetAddress originAddress = getClientAddress();
        String userAgentString = getRequest().getUserAgent();
        try
        {
            String logIndecent = "User '" + oldUserName + "' was migrated to new user '" + newUserName + "'.";
            // The old ID is locked only after all data has been copied, so a failure in any step
            // before this leaves the old account usable.
            getSecSignIdService().lockSecSignId(oldSecSignID, logIndecent, sessionUserId, sessionOrgId, null, originAddress, userAgentString, true, conn);
        }
        catch (AuthSessionException e)
        {
            Logger.logException(e);
            throw serverErrorWithCause("Cannot lock SecSignID '" + oldUserName + "'", e);
        }
        // Delete Status Shadow
        UserStatusShadowDao userStatusShadowDao = new UserStatusShadowDao(context, getResourceNames());
        long deletedUserStatusShadowEntries = userStatusShadowDao.deleteShadowsByUserIdAndOrg(oldSecSignID.getUserIdId(), getOrgId2(), conn);
        Logger.logTrace("Deleted " + deletedUserStatusShadowEntries + " user status shadow entries.");


        //log the migration of a SecSignId in statistics
        SecSignIdUseBL bl = new SecSignIdUseBL(context, null);
        SecSignIDUse secSignIdUse = new SecSignIDUse();
        secSignIdUse.setSecSignIdId(newSecSignID.getSecSignIdId());
        // Use type 33 records this event as a migration in the statistics.
        secSignIdUse.setSecSignIDUseTypeId(33L); //Use Type Migrated
        try
        {
            bl.insertUse(secSignIdUse, conn);
        }
        catch (Exception e)
        {
            // A failed statistics insert aborts the migration even though the data has already
            // been moved; the caller's transaction handling on conn decides what remains.
            throw serverErrorWithCause("Could not log the migration of a SecSignID in the database", e);
        }

        // Return the SecSignId data (name) of the newly created user.
        return result;
    }

    /**
     * Adds one user to a group through a new user role row. Nameless groups and the anonymous
     * group are skipped with a warning, an existing membership is ignored, and other failures are
     * thrown.
     */
    private final void addUserToGroup(UserGroup reference, Long userIdId, RequestContext context,
                                      Connection conn) throws SQLException, SecResultException, SecSignerException
    {
        // Get organization
        Long orgId = getOrgId2();
        // The org check uses a null-safe comparison, so a group with no org still counts as
        // different from a non-null session org.
        if (!SoapUtils.equalsNullSafe(reference.getOrgId(), orgId))
        {
            // The user should be added to a group in another org. Only sessions that can access other orgs may do this.
            if (!context.getSession().canAccessOtherOrgs())
            {
                throw new SecResultException("User will be added to a group in another org. Usergroup org '" + reference.getOrgId() + "' and session org '" + orgId + "'.", 403);
            }
            Logger.logInfo("User will be added to a group in another org. Usergroup org '" + reference.getOrgId() + "' and session org '" + orgId + "'.");
        }
        
        if (reference.getName() == null)
        {
            Logger.logWarning("Found a group with no groupname. Group has ID :" + reference.getId());
            return;
        }

        // User cannot be inserted into the anonymous group.
        if (reference.getName().equalsIgnoreCase("Anonymous"))
        {
            Logger.logWarning("Cannot insert a user into the anonymous group, since this group represents users that are anonymous. Will skip the group.");
            return;
        }

        // Set the basic properties of the user role object
        UserRole role = new UserRole();
        role.setUserGroup(reference);
        role.setUserIdId(userIdId);

        UserRoleDao roleDao = new UserRoleDao(context, getResourceNames());
        try
        {
            roleDao.insertUserRole(role, conn);

        }
        catch (SQLException e)
        {
            // A duplicate-membership SQL error is treated as success so that repeated or
            // overlapping group lists do not fail the whole operation.
            if (roleDao.isAlreadyMember(e))
            {
                // user is already member of current user group. Ignore and continue with next group.
                Logger.logInfo("UserID " + userIdId + " is already member of user group " + reference.getName());
                return;
            }
            throw e;
        }
        catch (BoException e)
        {
            Logger.logException(e);
            throw serverErrorWithCause("Cannot update user group membership of user.", e);
        }
    }


    /**
     * Creates a SecSignID from request parameters, with the TOTP secret parsed for that username
     * and the profile built from defaults.
     */
    private final Map<String, Object> listUsers(RequestContext context, Connection conn) throws SecResultException
    {
        // This path is guarded by the plain create permission, unlike deleteUserContact, which
        // needs the admin create permission.
        if(!permissionChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.createSecSignId", context, conn))
        {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to create secsignid.", 403);
        }

        String userName = getParameter("secsignid");
        String extGuid = getParameter("extguid");
        byte[] totpSecret  = parseTotpSecret(userName);
        OriginTag origin = new OriginTag(SessionOrigin.DASHBOARD, "The user was created by: " + permissionChecker.getUserName());

        return createSecSignIdWithProfile(userName, this.getOrgId2(), totpSecret, null, extGuid, origin, context, conn);
    }

 
    // Create a new SecSignId
    private final Map<String, Object> deleteUserContact(Long currentOrgId, Long sysAdminUserGroupId,
                                                  RequestContext context, Connection conn) throws SecResultException, SQLException, SecSignerException
    {
        // Throw an exception if the user has no permission to create a new secsighn id (to the current org).
        if(!permissionChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdmin", context, conn))
        {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to create secsignid and set the new secsign id as admin.", 403);
        }

        // The current organization should be used if no organization is given with the request.
        if(null == currentOrgId) { currentOrgId =  this.getOrgId2(); }

        // Check if user should be created in another organization
        boolean isAnotherOrg = !currentOrgId.equals(this.getOrgId2());
        // Throw an exception if the user has no permission to create a new secsighn id in the different organization.
        if(isAnotherOrg)
        {
            if (!permissionChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdminInDifferentOrg", context, conn))
            {
                throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to create secsignid in another org and set the new secsign id as admin.", 403);
            }
        }

        String userName = getParameter("secsignid");
        String extGuid = getParameter("extguid");

        byte[] totpSecret  = null;

        OriginTag origin = new OriginTag(SessionOrigin.OTHER, "User was created with a usergroup/userrole. (Acme)");

        Map<String, Object> result = createSecSignIdWithProfile(userName, currentOrgId, totpSecret, null, extGuid, origin, context, conn);

        Logger.logTrace("Update user '" + userName + "' and set characteristics for 'intern' users by assign to usergroup with ID '" + sysAdminUserGroupId + "'.");

        SecSignID secSignID = this.loadSecSignId(userName, context, conn);
        UserGroupDao userGroupDao = new UserGroupDao(context, getResourceNames());
        UserRoleDao userRoleDao = new UserRoleDao(context, getResourceNames());

        // Add user to a group (if applicable and this ID is given with request)
        if (null != sysAdminUserGroupId)
        {
            UserGroup sysAdminGroup;
            try
            {
                // Lookup errors give 500, while a missing group gives 400 below, so a bad group ID
                // from the client is told apart from a database failure.
                sysAdminGroup  = userGroupDao.findByIdAndOrg(sysAdminUserGroupId, currentOrgId, conn);
            }
            catch (Exception e)
            {
                Logger.logException(e);
                throw new SecResultException("No usergroup found with id '" + sysAdminUserGroupId + "': " + e.getMessage(), 500, e);
            }

            if (sysAdminGroup == null)
            {
                throw new SecResultException("No usergroup found with id '" + sysAdminUserGroupId + "'.", 400);
            }

            // Logs and continues if the user is already member of the group.
            addUserToGroup(sysAdminGroup, secSignID.getUserIdId(), context, conn);
        }


        // Check if there is a 'SysAdmin' group in the given org.
        if(isAnotherOrg)
        {
            UserGroup sysAdminGroup;
            // A missing SysAdmin group is created first, so the role insert that follows has a
            // group to refer to.
            if (null == userGroupDao.findIdByName("SysAdmin", currentOrgId, conn))
            {
                Logger.logWarning("The org with ID '" + currentOrgId + "' does not have a SysAdmin usergroup. Create a new group.");
                // Create new group 'SysAdmin' in other org.
                sysAdminGroup = new UserGroup();
                sysAdminGroup.setOrgId(currentOrgId);
                sysAdminGroup.setName("SysAdmin");
                try
                {
                    userGroupDao.insertGroup(sysAdminGroup, conn);
                }
                catch (BoException | SecSignerException | SQLException e)
                {
                    throw new SecResultException("Cannot create SysAdmin group in org with ID '" + currentOrgId + "': " + e.getMessage(), 500, e);
                }
            }

            // Add user to SysAdminGroup of the given org.
            try
            {
                // Only the user ID is passed here, so which org's SysAdmin group is used is
                // decided inside addUserToSysAdminGroup.
                userRoleDao.addUserToSysAdminGroup(secSignID.getUserIdId(), conn);
            }
            catch (SecSignerException | SQLException | BoException e)
            {
                throw new SecResultException("Cannot add user to SysAdmin group in org with ID '" + currentOrgId + "': " + e.getMessage(), 500, e);
            }
        }

        if (this.hasParameter("logintype") || this.hasParameter("userlogintype"))
        {
            updateLoginTypeValue(userName, context, conn);
        }

        SecSignIdBL secSignIdBl = new SecSignIdBL(context, getResourceNames());

        // In SecSignID Service the SysAdmin must set an initial password (generated in SS ID serv.) and
        // send this password to newly created SecSignID (by eMail).
        Logger.logTrace("User will be sent an email with generated password to activate user '" + secSignID + "'.");

        // The password is set without a policy check whether it comes from the request or is
        // generated.
        String initialPassword = getParameter("newuserpwd");

        // Generate a password if there's no password given with request
        if (StringUtil.isNotEmpty(initialPassword))
        {
            // A new password is given with the request. Set Password for the new SecSignID.
            // Do not check if the password is allowed.
        }
        else
        {
            // User admin hasn't given a password. Generate a new initial password for the new SecSignID.
            // Do not check if the generated password is allowed.
            initialPassword = getSecSignIdService().generatePassword(userName, 2, getOrgId2(), conn);
        }

        // Set initial password for the new SecSignID if a password is in secsignid activation email.
        try
        {
            // The password must be stored before the mail is sent, so the mailed password is the
            // one that works.
            secSignIdBl.setInitialPassword(secSignID, initialPassword, conn);
        }
        catch (Exception e)
        {
            // Update password was not possible.
            Logger.logException(e);
            throw new SecResultException("The password cannot be updated for '" + userName + "' to sent an email: " +
                                         e.getMessage(), 500);
        }


        // Send activation email to user
        try
        {
            EmailPatternUtils.create(11, currentOrgId)
                .forSecSignId(secSignID)
                .withValue("SECSIGNID", userName)
                .withValue("USER_NAME", userName)
                .withValue("USER_PASSWORD", initialPassword)
                .send(conn);
        }
        catch(Exception ex)
        {
            Logger.logExceptionWithMessage(ex, "Cannot send email to SecSign ID '" + userName + "': " + ex.getMessage());
            String errorMessage = "Cannot send email to SecSign ID '" + userName + "'. Wrong email address in users profile? (Original error message: " + ex.getMessage() + ").";
            notifyUser(errorMessage);
        }

        // Activate the new SecSignID
        activateSecSignId(secSignID, isAnotherOrg, context, conn);

        return result;
    }

    // Create a new SecSignId with the given parameters
    private final Map<String, Object> createSecSignIdWithProfile(String secSignId,
                                                                  Long currentOrgId,
                                                                  byte[] totpSecret,
                                                                  IdProfile templateProfile,
                                                                  String extGuid,
                                                                  OriginTag origin,
                                                                  RequestContext ctx,
                                                                  Connection conn) throws SecResultException
    {
        try
        {
            // Checked before lowercasing, because toLowerCase would throw on null.
            if (StringUtil.isNullOrEmpty(secSignId))
            {
                throw new SecResultException("Cannot create a SecSignID with empty username.", 400);
            }

            // Use lower case letters for the new user name.
            String newUserName = secSignId.toLowerCase();

            // Ensure that the lower case user name is not empty
            if (StringUtil.isNullOrEmpty(newUserName))
            {
                throw new SecResultException("Cannot create a SecSignID with empty username.", 400);
            }

            // Check if current org is set.
            if (null == currentOrgId)
            {
                Logger.logTrace("Org ID of new user is null. Get the session/hostname org ID.");
                currentOrgId = getOrgIdOrDefault();
            }

            // firstUser is true only when no user IDs and no SysAdmins exist; it changes the mail
            // decision and clears the reset-password flag for that account.
            boolean firstUser = (countUserIds(conn) < 1 && countSysAdmins(conn) < 1);

            Logger.logInfo("Create" + (firstUser ? " the first" : "") + " secsign id with new name '" + newUserName +  "'.");

            // Get ID profile with default values.
            IdProfile newProfile = templateProfile;
            if (null == newProfile) { newProfile = createDefaultProfile((Collection<String>) null); }


            DuplCheckConfDao duplCheckConfDao = new DuplCheckConfDao(ctx, getResourceNames());
            // Duplicate checking runs against the template profile before anything is created, so
            // a duplicate aborts with no partial user.
            duplCheckConfDao.checkDuplicate(newProfile, null, currentOrgId, conn);

            // Create new SecSignID with profile
            boolean pendingFlag = false;
            Long creatorUserIdId = getSessionUserId();

            // The ID is created as not pending; the profile is written again right after, by user
            // ID, so the stored row matches newProfile.
            getSecSignIdService().createSecSignId(newUserName, currentOrgId, newProfile, pendingFlag, totpSecret, false, extGuid, true, creatorUserIdId, origin, conn);

            Logger.logInfo("Created SecSign ID with username '" + newUserName +  "'.");

            Map<String, Object> result = new HashMap<>();
            result.put("secsignid", newUserName);

            // Get User ID record of newly created SecSignID.
            SecSignID secSignID = this.loadSecSignId(newUserName, ctx, conn);

            // Set ID profile of newly created SecSignID
            IdProfileDao idProfileDao = new IdProfileDao(ctx, getResourceNames());
            IdProfile tempNewProfile = new IdProfile();
            tempNewProfile.setUserIdId(secSignID.getUserIdId());
            idProfileDao.update(newProfile, tempNewProfile, conn);

            // Create shipping address if given with request.
            JsonObject jsonObject = getRequest().getJsonBody();
            if (jsonObject != null && jsonObject.hasKey("shippingaddress"))
            {
                JsonObject shippingAddress = jsonObject.getObject("shippingaddress");
                String co = shippingAddress.getString("co");
                String address1 = shippingAddress.getString("address1");
                String address2 = shippingAddress.getString("address2");
                String zip = shippingAddress.getString("zip");
                String city = shippingAddress.getString("city");
                String countryCode = shippingAddress.getString("country");

                // An address is stored only if at least one of address1, zip or city is present;
                // co, address2 or country alone are ignored.
                if (StringUtil.isNotEmpty(address1) || StringUtil.isNotEmpty(zip) || StringUtil.isNotEmpty(city))
                {
                    UserIdService userIdService = new UserIdService(ctx, getResourceNames());

                    // Get person of newly created SecSign ID
                    Person newPerson = getPersonForUserIdId(secSignID.getUserIdId(), ctx, conn);


                    // Create contact for newly created SecSignID
                    ContactBl cBl = new ContactBl(ctx, getResourceNames());
                    // An existing contact of type 2 is updated in place, and otherwise a new one
                    // is created, so the person never has two contacts of that type from this
                    // step.
                    Contact contact = newPerson.getContact(ContactType.TYPE_2);

                    if (contact == null)
                    {
                        contact = new Contact();
                        contact.setPerson(newPerson);
                        contact.setContactTypeId(ContactType.TYPE_2);
                    }

                    // Data from request body
                    contact.setCo(co);
                    contact.setAddress1(address1);
                    contact.setAddress2(address2);
                    contact.setZipCode(zip);
                    contact.setCity(city);

                    // Get ID of country
                    contact.setContactId(userIdService.getCountryId(countryCode, conn));

                    // Insert contact if it is a new contact or update the existing contact.
                    if (null == contact.getId3())
                    {
                        cBl.insertContact(contact, conn);
                        Logger.logTrace("Inserted contact " + contact + " for SecSignID '" + newUserName + "'");
                    }
                    else
                    {
                        cBl.updateContact(contact, conn);
                        Logger.logTrace("Updated contact " + contact + " for SecSignID '" + newUserName + "'");
                    }
                }
            }

            String extPersonId = getParameter("extpersonid");
            SecSignIdBL secSignIdBl = new SecSignIdBL(ctx, getResourceNames());
            if (extPersonId != null)
            {
                // Each external attribute is written twice: as an attribute of the user ID and as
                // ext person data of type 14 to 17 under the default org.
                setExtAttributeValues(secSignID.getUserIdId(), 14, new String[] { extPersonId }, ctx, conn);
                secSignIdBl.updateExtPersonDataValues(newUserName, getOrgIdOrDefault(), 14, new String[] { extPersonId }, conn);
            }

            String extCustomerId = getParameter("extcustomerid");
            if (extCustomerId != null)
            {
                setExtAttributeValues(secSignID.getUserIdId(), 15, new String[] { extCustomerId }, ctx, conn);
                secSignIdBl.updateExtPersonDataValues(newUserName, getOrgIdOrDefault(), 15, new String[] { extCustomerId }, conn);
            }

            String extEppnShibboleth = getParameter("exteppnshibboleth");
            if(extEppnShibboleth != null)
            {
                setExtAttributeValues(secSignID.getUserIdId(), 16, new String[] { extEppnShibboleth }, ctx, conn);
                secSignIdBl.updateExtPersonDataValues(newUserName, getOrgIdOrDefault(), 16,new String[] { extEppnShibboleth }, conn);
            }

            String extEmployeeNo = getParameter("extemployeeno");
            if(extEmployeeNo != null)
            {
                setExtAttributeValues(secSignID.getUserIdId(), 17, new String[] { extEmployeeNo }, ctx, conn);
                secSignIdBl.updateExtPersonDataValues(newUserName, getOrgIdOrDefault(), 17,new String[] { extEmployeeNo }, conn);
            }

            // ADD usergroup to the newly created user
            if (this.hasParameter("groupsToAdd"))
            {
                // Entries are trimmed and blanks dropped, so a parameter holding only blanks adds
                // no groups.
                List<String> groupsToAdd = getParameterValues("groupsToAdd").stream()
                                .map(String::trim)
                                .filter(StringUtil::isNotEmpty)
                                .collect(Collectors.toList());
                if(!groupsToAdd.isEmpty())
                {
                    setUserGroups(secSignID.getUserIdId(), groupsToAdd, true, ctx, conn);
                }
            }
            
            // ADD usergroups to the newly created user according to their loginMethods
            if(this.hasParameter("loginMethod"))
            {
                List<String> groupsFromLoginTypes = new LinkedList<>();
                List<Long> loginMethod = getLongParameters("loginMethod");
                UserGroupLoginBl userGroupLoginBl = new UserGroupLoginBl(ctx);
                
                for(Long loginType : loginMethod)
                {
                    List<UserGroup> userGroups =  userGroupLoginBl.getUserGroupsByLoginType(getResourceNames(), getOrgId2(), conn, loginType);
                    for(UserGroup currUserGroup : userGroups)
                    {
                        groupsFromLoginTypes.add(currUserGroup.getName());
                    }
                }
                if(!groupsFromLoginTypes.isEmpty())
                {
                    super.setUserGroups(secSignID.getUserIdId(), groupsFromLoginTypes, true, ctx, conn);
                }
            }

            String newPassword = getParameter("newpwd");
            String generatePasswordStr = getParameter("generatepwd");
            // Boolean.parseBoolean gives false for null or any value other than "true", so a
            // missing parameter never generates a password.
            boolean generatePassword = Boolean.parseBoolean(generatePasswordStr);
            boolean pwdMustBeChanged = false;
            int hashAlgorithm = 
                            2;
            
            // A supplied password takes priority; only a generated one must be changed by the
            // user.
            if (generatePassword && StringUtil.isNullOrEmpty(newPassword))
            {
                newPassword = getSecSignIdService().generatePassword(newUserName, hashAlgorithm, currentOrgId, conn);
                pwdMustBeChanged = true;
            }
            
            if (StringUtil.isNotEmpty(newPassword))
            {
                // check if password is allowed and throw exception if it is not
                if(!getSecSignIdService().isPasswordAllowed(newPassword, null,  secSignID.getUserName(), secSignID.getUserIdId(), 2, getOrgId2(), conn))
                {
                    Logger.logTrace("The password for the new user '" + secSignID.getUserName() + "' is not allowed according to password policy. Creation will be aborted!");
                    throw new SecResultException("The password of the new user is not allowed according to the current Password-Policy!", 400);
                }
                
                setPassword(secSignID, newPassword, pwdMustBeChanged, hashAlgorithm, ctx, conn);
                
                try
                {
                    // Setting a password switches the login type to 2.
                    secSignIdBl.updateLoginType(secSignID, Integer.valueOf(2), conn);
                }
                catch (AuthSessionException e)
                {
                    // Update of the login type failed.
                    throw serverErrorWithCause("Cannot update login type of SecSignID '" + newUserName + "'", e);
                }
            }
            
            // Disable reset password flag for the first super admin account 
            if (firstUser && StringUtil.isNotEmpty(newPassword))
            {
                SecSignID toChangeResetPwdFlag = new SecSignID();
                toChangeResetPwdFlag.setUserIdId(secSignID.getUserIdId());
                
                SecSignID newSecSignID = new SecSignID();
                newSecSignID.setResetPassword(false);
                
                try
                {
                    secSignIdBl.updateSecSignIdFlags(newSecSignID, toChangeResetPwdFlag, conn);
                }
                catch (Exception e)
                {
                    Logger.logExceptionWithMessage(e, "Failed to disable the password reset flag for the freshly created super admin.");
                }
            }
            
            UserConfig config = new UserConfigDao(ctx, getResourceNames()).findConfig(currentOrgId, conn);

            String restoreCode = getParameter("restorecode");
            // For the first user only the global mail option counts; otherwise mail is sent when
            // the org config asks for it, or when a password exists without a restore code.
            // Example: no restore code and newpwd given gives true.
            boolean sendCreationMail = firstUser
                            ? ctx.getOptions().isMailNotificationEnabled()
                            : SoapUtils.isExactlyTrue(config.getSendCreatedMail())
                                    || (StringUtil.isNullOrEmpty(restoreCode) && !StringUtil.isNullOrEmpty(newPassword));
            // suppressmail cannot stop the mail for the first user.
            if (!firstUser && hasParameter("suppressmail") && Boolean.parseBoolean(getParameter("suppressmail")))
            {
                sendCreationMail = false;
            }
            
            boolean hasEmailAddress = !StringUtil.isNullOrEmpty(newProfile.getEmailAddress());
            
            // Restoration is applied when the config enables it, a restore code is given or the
            // profile has an email address; any one of the three is enough.
            if (SoapUtils.isExactlyTrue(config.getActivateRestoratn())
                    || !StringUtil.isNullOrEmpty(restoreCode)
                    || hasEmailAddress)
            {
                String reason = "";
                if (SoapUtils.isExactlyTrue(config.getActivateRestoratn()))
                {
                    reason = " because automatically activation restoration is enabled by user config for org '" + config.getOrgId() + "'.";
                }
                else if (newProfile.getEmailAddress() != null)
                {
                    reason = " because an email address (" + newProfile.getEmailAddress() + ") is found in user profile.";
                }
                Logger.logInfo("Activating Restoration and Updating ID Profile for " + newUserName + reason);
                // Automatically activate restoration
                result.putAll(applyRestoration(secSignID, newProfile.getEmailAddress(), restoreCode, true, false, true, ctx, conn));
            }

            // Send the creation email if enabled and the profile has an email address
            if (sendCreationMail && StringUtil.isNotEmpty(newProfile.getEmailAddress()))
            {
                // Create a user OTP and create a new one if it is already used.
                // This may happen for users that are created simultaneously by different SysAdmins.
                String userOtp = ""; // temporal initialization
                boolean userOtpCreated =  false;
                UserIdOtpDao userIdOtpDao = new UserIdOtpDao(ctx, getResourceNames());
                String newUserEmailAddress = null; // temporal initialization
                // Loops until an OTP is stored that was not already in use; 21 random bytes give a
                // 28-character Base64 string, so collisions are rare and the loop usually runs
                // once.
                while(!userOtpCreated)
                {
                    int nonceLen = 21;
                    byte[] nonce = KeyManager2.generateRandomBytes(nonceLen);
                    userOtp = Base64Codec.encode(nonce);
                    // Get email address of the new SecSignID
                    newUserEmailAddress = new SecSignIdBL(ctx, getResourceNames()).getEmailAddress2(secSignID, conn);
                    userOtpCreated = userIdOtpDao.saveOtpIfUnused(userOtp, secSignID.getUserIdId(),
                            Long.valueOf(1L), currentOrgId, newUserEmailAddress, null, conn);
                }

                Map<String, String> mailingTags = new HashMap<>();
                mailingTags.put("SECSIGNID", newUserName);
                mailingTags.put("USER_NAME", newUserName);
                mailingTags.put("USER_PASSWORD",  newPassword);
                // Set URL of the ID Server

                mailingTags.put("ID_SERVER_SERVICE_NAME", getServiceNameForOrg(getOrgIdOrDefault(), conn));
                mailingTags.put("ID_SERVER_URL", UrlBuilder.forOrg(getOrgId2())
                                                                .path(DashboardRequests.loginPath())
                                                                .param("otp", userOtp)
                                                                .build());

                try
                {
                    EmailPatternUtils.create(9, currentOrgId)
                                    .forSecSignId(secSignID)
                                    .withValues(mailingTags)
                                    .send(conn);
                }
                catch(Exception ex)
                {
                    // A mail failure only notifies the user; the created ID is kept.
                    Logger.logExceptionWithMessage(ex, "Cannot send email to SecSign ID '" + newUserName + "': " + ex.getMessage());
                    String errorMessage = "Cannot send email to SecSign ID '" + newUserName + "'. Wrong email address in users profile? (Original error message: " + ex.getMessage() + ").";
                    notifyUser(errorMessage);
                }
            }

            Logger.logInfo("Successfully created the SecSign ID '"+ newUserName +"'.");

            // Return the SecSignId data (name) of the newly created user.
            return result;
        }
        catch (JsonException e)
        {
            Logger.logException(e);
            throw new SecResultException("SecSign ID shall be created but posted json data could not be parsed: " + e.getMessage(), 400);
        }
        catch (Exception e)
        {
            Logger.logException(e);
            // Auth session errors are treated as client errors (400); all other errors give 500.
            int statusCode = (e instanceof AuthSessionException) ? 400 : 500;
            throw new SecResultException("SecSign ID cannot be created: " + e.getMessage(), statusCode);
        }
    }



    /**
     * This method creates the first SecSign id on the server
     *
     * @param ctx request context of the current service call
     * @param conn db datatbase connection
     * @return a map with the name of the new secsign id
     * @throws SecSignerException
     * @throws SQLException
     * @throws SecResultException
     */
    private final Map<String, Object> createFirstSecSignId(RequestContext ctx,
                                                           Connection conn) throws SecResultException, SQLException,
                                                                            SecSignerException
    {
        // Return the secsignid of the newly created user.
        // secsignid provided initially as parameter

        String userName = getParameter("secsignid");
        String extGuid = getParameter("extguid");

        try
        {
            // The first user is created in the default org, with no TOTP secret and the default
            // profile.
            Map<String, Object> result = createSecSignIdWithProfile(userName, getOrgIdOrDefault(), null, null , extGuid, new OriginTag(SessionOrigin.OTHER, "First user in SecSign ID server"), ctx, conn);
            // Set the default login type for the SecSignID
            if (this.hasParameter("logintype"))
            {
                updateLoginTypeValue(userName, ctx, conn);
            }
            
            return result;
        }
        catch (SecResultException e)
        {
            // Clear leftovers when the creation of the secsignid fails
            SecSignWebRequest.clearNumberCounts();
            throw e;
        }
    }

 
}
