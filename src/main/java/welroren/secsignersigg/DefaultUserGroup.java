/*
 * Defines default user groups, each with a fixed name, three marker attributes and a set of data
 * process right names, and makes the database match them for each organization.
 * checkDefaultUserGroups clears the two static caches and fills the process-access cache from the
 * organization's process access rows. It then runs checkDefaultUserGroup for every listed group,
 * which creates a missing group and rewrites attributes, rights and login links only where the
 * stored state differs, then assigns pin accounts. Subclasses supply their values through the
 * constructor and may override isApplicable, getLoginMethods and getPins. Both caches are static
 * and keyed by organization ID.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.GrpLoginMethod;
import welroren.pintan.bo.Pin;
import welroren.pintan.bo.ReqCreateAccount;
import welroren.pintan.bo.ResCreateAccount;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserGroupAttribute;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.OrgProcessAccess;
import welroren.workflow.bo.ProcessAccess;

/**
 * Abstract, so only subclasses with concrete names and rights are created; all fields are final
 * and hold no per-organization state, which lets one set of instances be checked against several
 * organizations in turn.
 */
public abstract class DefaultUserGroup
{
    /**
     * Used as the lookup key both in the database query by name and organization and in the
     * per-organization user group cache.
     */
    protected final String groupName;
    /**
     * Set of dotted data process names; hasDataProcessRights compares its size with the number of
     * stored process access rows.
     */
    protected final Set<String> dataProcessRights;
    /**
     * Every entry must be stored with exactly this name and value, otherwise all attributes of the
     * group are rewritten.
     */
    protected final Map<String, String> defaultAttributes;

    /**
     * Per organization, maps a group name to the UserGroup looked up for it, shared by all default
     * groups during one check.
     */
    private static LoadingCache<Map<String, UserGroup>> userGroupCache = new LoadingCache<>( ( key ) ->
        new HashMap<>() );

    /**
     * Per organization, holds process access objects under keys of the form
     * "procaccess-<dataProcessId>-<userGroupId>" and is handed to the DAOs when rights are
     * resolved and checked.
     */
    private static LoadingCache<Map<String, BusinessObject>> processAccessCache = new LoadingCache<>( ( key ) ->
        new HashMap<>() );

    protected DefaultUserGroup( String groupName, String nameKey, String apiDescriptionKey, final String ... dataProcessRights )
    {
        this.groupName = groupName;
        this.defaultAttributes = new HashMap<>();
        // Stored as the string "true", and hasRequiredAttributes compares values as strings, so
        // the stored value must match this exact spelling.
        this.defaultAttributes.put( "DefaultUserGroupReadOnly", Boolean.TRUE.toString() );
        this.defaultAttributes.put( "DefaultUserGroupDescription", apiDescriptionKey );
        this.defaultAttributes.put( "DefaultUserGroupShortDescription", nameKey );
        // Duplicates collapse into one entry, so a right listed twice produces only one process
        // access row.
        this.dataProcessRights = Arrays.stream( dataProcessRights ).collect( Collectors.toSet() );
        // For example, rights "a", "b", "a" give a set of size 2 against 3 arguments, which
        // triggers the warning; construction still succeeds with the reduced set.
        if( dataProcessRights.length != this.dataProcessRights.size() )
        {
            Logger.logWarning( "Duplicate data process rights are given in default user group " + this.groupName );
            final Set<String> items = new HashSet<>();
            // items.add returns false on the second and later occurrence of a value, so only
            // repeated names pass the filter; for "a", "b", "a" the result is {"a"}.
            Set<String> duplicates = Arrays.stream( dataProcessRights )
                .filter( n -> !items.add( n ) )
                .collect( Collectors.toSet() );
            Logger.logWarning( "Duplicates: " + duplicates );
        }
    }

    /**
     * Runs inside one try block, so an exception in any organization is logged and ends the check
     * for all organizations that follow it.
     */
    public static void checkDefaultUserGroups( RequestContext ctx, Connection c )
    {
        try
        {
            Logger.logTrace( "Will check whether all default user groups have the configured assigned data process rights in the database." );
            // Both caches are emptied first so that group and access data cached by an earlier run
            // are not reused against the current database state.
            userGroupCache.clear();
            processAccessCache.clear();

            final Long[] orgs = new OrgDao( ctx, null ).getAllOrgIds( c );

            // A null result logs a warning; an empty array skips the loop but still logs the
            // success message.
            if( null == orgs )
                Logger.logWarning( "There is no organization in the database. Cannot check whether all default user groups have the configured assigned data process rights in the database." );
            else
            {
                final DataProcessService dataProcessDao = new DataProcessService( ctx, null );
                dataProcessDao.getRootDataProcess( c );

                // The group list is built once and the same instances are checked for every
                // organization.
                final Collection<DefaultUserGroup> groups = listDefaultGroups();
                for( final Long org : orgs )
                {
                    long startTime = System.currentTimeMillis();
                    Logger.logVerbose( "Check default user groups for org with ID '" + org + "'." );

                    // load org process access rights
                    List<OrgProcessAccess> lst = new OrgProcessAccessService( ctx, null ).getOrgProcessAccesses( org, c );
                    if( !lst.isEmpty() )
                    {
                        // The cache is filled with ProcessAccess objects copied from the
                        // organization's process access rows, e.g. data process 12 and user group
                        // 34 give the key "procaccess-12-34", before any group is checked.
                        Map<String, BusinessObject> cache = getProcessAccessMap( org );
                        for( OrgProcessAccess opa : lst )
                        {
                            final ProcessAccess access = new ProcessAccess();
                            access.setUserGroupId( opa.getUserGroupId() );
                            access.setDataProcessId( opa.getDataProcessId() );
                            access.setIncludeChildren( opa.getIncludeChildren() );

                            cache.put( "procaccess-" + opa.getDataProcessId() + "-" + opa.getUserGroupId(), access );
                        }
                    }

                    // Groups are checked in the order listDefaultGroups returns them.
                    for( final DefaultUserGroup group : groups )
                        checkDefaultUserGroup( group, org, dataProcessDao, ctx, c );

                    long endTime = System.currentTimeMillis();
                    Logger.logVerbose( "Default user groups check for org with ID '" + org + "' took " + ( endTime - startTime ) + "ms." );
                }
                Logger.logInfo( "All default user groups have the configured assigned data process rights in the database." );
            }

        }
        catch( Exception e )
        {
            Logger.logWarning( "Error during default user group check: " + e.getLocalizedMessage() );
            Logger.logException( e );
        }
    }

    /**
     * Checks the default user groups of one organization.
     */
    public static void checkDefaultUserGroupsForOrg( final Long org, final RequestContext ctx, final Connection c )
    {
        try
        {
            Logger.logTrace( "Will check whether all default user groups have the configured assigned data process rights in the database "
                + " for org ID '" + org + "'." );

            // When this organization has an entry, the whole cache is cleared, entries of other
            // organizations included; unlike checkDefaultUserGroups, the process-access cache is
            // not filled from organization rows here.
            if( userGroupCache.containsKey( org ) )
                userGroupCache.clear();

            if( processAccessCache.containsKey( org ) )
                processAccessCache.clear();

            final DataProcessService dataProcessDao = new DataProcessService( ctx, null );
            dataProcessDao.getRootDataProcess( c );

            final Collection<DefaultUserGroup> groups = listDefaultGroups();
            for( final DefaultUserGroup group : groups )
                checkDefaultUserGroup( group, org, dataProcessDao, ctx, c );
            Logger.logInfo( "All default user groups have the configured assigned data process rights in the database." );

        }
        catch( Exception e )
        {
            Logger.logWarning( "Error during default user group check: " + e.getLocalizedMessage() );
            Logger.logException( e );
        }
    }

    /**
     * Get all default user groups that exist in the database for one organization.
     *
     * @return List of default user groups in the organization.
     */
    public static List<DefaultUserGroup> getDefaultUserGroups( final Long org, final RequestContext ctx, final Connection c )
    {
        try
        {
            Logger.logTrace( "Will get all default user groups in the database for org ID '" + org + "'." );

            if( userGroupCache.containsKey( org ) )
                userGroupCache.clear();

            if( processAccessCache.containsKey( org ) )
                processAccessCache.clear();

            new DataProcessService( ctx, null ).getRootDataProcess( c );

            final Collection<DefaultUserGroup> groups = listDefaultGroups();
            List<DefaultUserGroup> foundGroups = new ArrayList<>();
            for( final DefaultUserGroup group : groups )
            {
                if( group.existsInOrg( org, ctx, c ) )
                {
                    Logger.logTrace( "Found default group '" + group.getGroupName() + "." );
                    foundGroups.add( group );
                }
            }
            Logger.logTrace( "Got all default groups in the database." );
            return foundGroups;
        }
        catch( Exception e )
        {
            Logger.logWarning( "Error during get default user group: " + e.getLocalizedMessage() );
            Logger.logException( e );
            return Collections.emptyList();
        }
    }

    /**
     * The steps depend on their order: the group must exist before its attributes, rights and
     * login links can be looked up by group ID. Pin accounts come last because they need the group
     * ID to assign the group to each pin user.
     */
    private static void checkDefaultUserGroup( DefaultUserGroup group, final Long org, final DataProcessService dataProcessDao,
        final RequestContext ctx, final Connection c ) throws SQLException, SecSignerException, BoException
    {
        Logger.logVerbose( "Check default user group '" + group.getGroupName() + "' for org with ID '" + org + "'." );

        // A group that is not applicable is skipped entirely, so it is neither created nor
        // repaired.
        if( false == group.isApplicable( ctx ) )
            return;

        if( false == group.existsInOrg( org, ctx, c ) )
        {
            // The lookup in existsInOrg left a null entry in the cache, so later lookups query the
            // database again and find the newly created group.
            group.createUserGroup( org, ctx, c );
        }

        if( false == group.hasRequiredAttributes( org, ctx, c ) )
        {
            group.replaceUserGroupAttributes( org, ctx, c );
        }

        if( false == group.hasDataProcessRights( org, dataProcessDao, ctx, c ) )
        {
            group.replaceDataProcessRights( org, dataProcessDao, ctx, c );
        }

        if( false == group.isLinkedToLoginMethods( org, ctx, c ) )
        {
            group.linkToLoginMethods( org, ctx, c );
        }

        // Runs on every check; assignPinAccounts returns at once when the group defines no pins.
        group.assignPinAccounts( org, ctx, c );
    }

    /**
     * Default for groups that apply in every setup; subclasses override it to skip themselves.
     */
    protected boolean isApplicable( RequestContext ctx )
    {
        return true;
    }

    /**
     * True when every required login type ID is among the group's "DASHBOARD" login methods; extra
     * methods are ignored. Example: required [3, 5] with stored {3, 5, 7} gives true, stored {3}
     * gives false.
     */
    protected boolean isLinkedToLoginMethods(Long orgId, RequestContext context, Connection conn) throws ServiceException
    {
        // if there are no login methods then the group is "finished"
        List<Long> loginTypeIds = this.getLoginMethods(context);
        // A group without required login methods counts as linked, so linkToLoginMethods is not
        // called for it.
        if(loginTypeIds.isEmpty()) return true;

        try
        {
            Long userGroupId = findUserGroupId(orgId, context, conn);
            GrpLoginMethodRepository defaultValueRepository = new GrpLoginMethodRepository(context, null);
            List<GrpLoginMethod> loginMethods = defaultValueRepository.findMethodsForUserGroups("DASHBOARD", userGroupId, orgId, conn);
            // No stored login methods at all means not linked, whatever is required.
            if(loginMethods.isEmpty()) return false;

            // check if all required login types are in the group
            List<Long> existingLoginTypeIds = loginMethods.stream().map(GrpLoginMethod::getLoginTypeId).collect(Collectors.toList());
            Set<Long> existingLoginTypeSet = new HashSet<>(existingLoginTypeIds);
            return existingLoginTypeSet.containsAll(loginTypeIds);
        }
        catch(SecSignerException | BoException | SQLException ex)
        {
            // Checked exceptions are wrapped in ServiceException, which checkDefaultUserGroup lets
            // propagate.
            throw new ServiceException("Error while checking if default user group " + this + " is already linked to "
                    + "group login methods " + loginTypeIds, ex);
        }
    }

    /**
     * Links the group's generic user group to all required login types under the "DASHBOARD"
     * context that isLinkedToLoginMethods queries.
     */
    protected void linkToLoginMethods(Long orgId, RequestContext context, Connection conn) throws ServiceException
    {
        List<Long> loginMethods = this.getLoginMethods(context);
        if(loginMethods.isEmpty()) return;

        try
        {
            // create mobile user group
            GenericUserGroupRepository userGroupRepository = new GenericUserGroupRepository(context, null);
            Long userGroupId = findUserGroupId(orgId, context, conn);
            // Type 1 is the type GenericUserGroupChecker uses for local user groups, so both paths
            // call findOrCreateGroup with the same type and user group ID.
            GenericUserGroup result = userGroupRepository.findOrCreateGroup(1L, userGroupId, this.groupName, orgId, conn);

            // create group login methods
            UserGroupLoginBl userGroupLogin = new UserGroupLoginBl(context);
            userGroupLogin.linkGenericUserGroup(result, loginMethods, "DASHBOARD", null, conn);
        }
        catch(SecSignerException | BoException | SQLException ex)
        {
            throw new ServiceException("Error while linking default user group " + this + " to group login methods "
                + loginMethods, ex);
        }
    }

    /**
     * Default of no login methods, which makes both the link check and the linking do nothing.
     */
    protected List<Long> getLoginMethods(RequestContext context)
    {
        return Collections.emptyList();
    }

    /**
     * Default of no pins, so assignPinAccounts returns without touching the database.
     */
    protected List<Pin> getPins( final RequestContext ctx )
    {
        return Collections.emptyList();
    }

    /**
     * Builds new instances on each call; the list order is the order in which groups are checked,
     * and a default group takes part in the checks only if it is listed here.
     */
    private static Collection<DefaultUserGroup> listDefaultGroups()
    {
        final List<DefaultUserGroup> lst = Arrays.asList(
            new ViewAdminSetup(),
            new UserAdmin(),
            new UserSignatureImageEditor(),
            new UserInfoSetup(),
            new AtlassianAddonSetup(),
            new ShibbolethAddonSetup(),
            new NextcloudAddonSetup(),
            new Typo3AddonLogin(),
            new AdfsAddonSetup(),
            new CustomAddonSetup(),
            new KeycloakAddonSetup(),
            new PluginRegistrationSetup(),
            new InstallClientTask(),
            new SignaturePortalApi(),
            new SigVerificationApi(),
            new PortfolioDownloadApi(),
            new TemplateUserPortal(),
            new SignaturePortalUserPreset(),
            new WorkflowStarterPortal(),
            new RemoteSimpleSignaturePortal(),
            new RemoteAdvancedSignaturePortal(),
            new RemoteQualifiedSignaturePortal(),
            new RemoteDigitalSealSignaturePortal(),
            new LocalSimpleSignaturePortal(),
            new LocalAdvancedSignaturePortal(),
            new LocalQualifiedSignaturePortal(),
            new LocalDigitalSealSignaturePortal(),
            new BulkSignature(),
            new TimestampSignaturePortal(),
            new SignatureVerificationPortal(),
            new GeneralSignaturePortal(),
            new SecSignerUsagePortal(),
            new AutoSigPosAdmin(),
            new ArchiveUser(),
            new ArchiveMaintainer(),
            new ArchiveViewer(),
            new EMailPatternAdminGroup(),
            new EMailPatternEditorTask(),
            new PasswordLogin(),
            new AccessPassLogin(),
            new FidoLogin(),
            new PasswordFidoLogin(),
            new PasswordTotpLogin(),
            new PasswordMailOtpLogin(),
            new PasswordAccessPassLogin(),
            new AutogenerateUserCertGroup(),
            new RegistrationAuthoritySmartcardsTask(),
            new RegistrationAuthorityAdmin()
        );
        return lst;
    }

    /**
     * Goes through findUserGroup, so the answer comes from the cache when the group was already
     * looked up for this organization.
     */
    private final boolean existsInOrg( final Long org, RequestContext ctx, final Connection c ) throws SQLException, SecSignerException
    {
        final Long ugId = this.findUserGroupId( org, ctx, c );
        return ugId != null;
    }

    public String getGroupName()
    {
        return this.groupName;
    }

    private static Map<String, BusinessObject> getProcessAccessMap( final Long org )
    {
        return processAccessCache.get( org );
    }

    private static Map<String, UserGroup> getUserGroupMap( final Long org )
    {
        return userGroupCache.get( org );
    }

    private final Long findUserGroupId( final Long org, final RequestContext ctx, final Connection c ) throws SQLException, SecSignerException
    {
        final UserGroup ug = this.findUserGroup( org, ctx, c );
        return ( ug == null ) ? null : ug.getId();
    }

    private final UserGroup findUserGroup( final Long org, final RequestContext ctx, final Connection c ) throws SQLException, SecSignerException
    {
        final Map<String, UserGroup> groups = getUserGroupMap( org ); // cache
        // A hit returns the cached UserGroup without a query; otherwise the database is queried by
        // name and organization.
        UserGroup result = groups.get( groupName );
        if( result == null )
        {
            final UserGroupDao dao = new UserGroupDao( ctx, null );
            result = dao.findByNameAndOrg( groupName, org, c );
            // A null result is stored too, but get then returns null again, so a missing group is
            // queried anew on the next lookup.
            groups.put( groupName, result );
        }
        return result;
    }

    /**
     * Creates the group by name in the organization; a non-zero status code is turned into a
     * ServiceException carrying that code.
     */
    private final void createUserGroup( final Long org, RequestContext ctx, final Connection c ) throws SQLException, SecSignerException, BoException
    {
        final InsertUserGroupRequest req = new InsertUserGroupRequest();
        req.setOrgId( org );
        req.setName( this.groupName );

        final UserGroupDao dao = new UserGroupDao( ctx, null );
        final UserGroupResponse response = dao.insertUserGroup( c, req );
        if( response.getStatusCode() != 0 )
            throw new ServiceException( response.getStatusCode(), "Could not create usergroup: " + response.getStatusMsg() );
    }

    /**
     * For each pin, reuses the account with the same external account name in the organization or
     * creates it, then adds this group to the pin's user. The group assignment runs on every
     * check, even for pins that already existed.
     */
    private final void assignPinAccounts( final Long org, final RequestContext ctx, final Connection c ) throws SQLException, SecSignerException
    {
        final List<Pin> pinsToCreate = this.getPins( ctx );
        if( pinsToCreate.isEmpty() )
            return;

        final PinAccountService pinCreator = new PinAccountService( ctx, null );
        final UserRoleDao groupAdder = new UserRoleDao( ctx, null );
        for( final Pin pinToCreate : pinsToCreate )
        {
            // A null result means no account with this external name exists in the organization
            // yet.
            Pin existingPin = pinCreator.findPinAccount( c, org, pinToCreate.getExtAccountName() );
            if( existingPin == null )
            {
                // create pin signer
                final ReqCreateAccount account = new ReqCreateAccount();
                account.setAccount( pinToCreate.getExtAccountName() );
                account.setPIN( pinToCreate.getPassword() );
                // The organization's short name is read from the database for each pin that has to
                // be created.
                account.setOrgShortName( new OrgDao(ctx, null).getShortNameByOrgId(c, org) );

                ResCreateAccount response;
                try
                {
                    response = pinCreator.createAccount( c, null, org, account );
                }
                catch( SecSignerException | BoException | SQLException ex )
                {
                    throw new ServiceException( "Could not create pin account/application user '" + pinToCreate.getExtAccountName()
                            + "' in org '" + org + "'.", ex );
                }
                // Status 0 means success; its returned pin supplies the user ID for the group
                // assignment below.
                if( response.getStatusCode() == 0 )
                    existingPin = response.getPin();
                else
                    throw new ServiceException( response.getStatusCode(), "Could not create pin account: " + response.getStatusMsg() );
            }

            // Resolved after any account creation; a missing group ID stops the whole assignment
            // with an exception.
            final Long ugId = this.findUserGroupId( org, ctx, c );
            if( ugId == null )
                throw new ServiceException( "Did not find the uergroup id for usergroup with name '" + this.groupName +
                    "' for creating the necessary application user" );

            // Assigns this group to the pin's user; a non-zero status code aborts the remaining
            // pins.
            final KeyResponse response2 = groupAdder.addGroupToUser( existingPin.getUserIdId(), ugId, org, c );
            if( response2.getStatusCode() != 0 )
                throw new ServiceException( response2.getStatusCode(), "Could not update userrole: " + response2.getStatusMsg() );
        }
    }

    /**
     * False when the group is missing, has no attributes at all, or lacks any default attribute
     * with the exact name and value; extra stored attributes do not matter.
     */
    private final boolean hasRequiredAttributes( final Long org, final RequestContext ctx, Connection c ) throws SQLException, SecSignerException
    {
        final Long ugId = this.findUserGroupId( org, ctx, c );
        if( ugId == null )
        {
            Logger.logWarning( "Did not find the usergroup id for usergroup with name '" + this.groupName +
                "' for checking if all necessary user gorup attribues are set" );
            return false;
        }
        final UserGroupAttributeDao dao = new UserGroupAttributeDao( ctx, null );
        final UserGroupAttribute search = new UserGroupAttribute();
        search.setUserGroupID( ugId );
        final List<UserGroupAttribute> assigned = dao.findByExample( search, c );
        if( assigned.isEmpty() )
            return false;

        // Example: a stored DefaultUserGroupReadOnly with value "false" matches the name but not
        // the value, so the method returns false and the attributes are rewritten.
        for( final Map.Entry<String, String> attribute : this.defaultAttributes.entrySet() )
        {
            final String key = attribute.getKey();
            final String value = attribute.getValue();
            boolean found = false;
            for( final UserGroupAttribute ugAttr : assigned )
            {
                if( key.equals( ugAttr.getAttributeName() ) &&
                    value.equals( ugAttr.getAttributeValue() ) )
                {
                    found = true;
                    break;
                }
            }
            if( false == found )
                return false;
        }
        return true;
    }


    /**
     * Replaces all attributes of the group, extra ones included, with the three default
     * attributes.
     */
    private final void replaceUserGroupAttributes( Long org, RequestContext ctx, Connection c ) throws SQLException, SecSignerException, BoException
    {
        final UserGroupAttributeDao ugAttrDao = new UserGroupAttributeDao( ctx, null );
        final Long ugId = this.findUserGroupId( org, ctx, c );
        if( ugId == null )
        {
            Logger.logWarning( "Did not find the usergroup id for usergroup with name '" + this.groupName +
                "' for replacing all user group attributes" );
            return;
        }
        UserGroupAttribute ugAttr = new UserGroupAttribute();
        ugAttr.setUserGroupID( ugId );
        // Deleting by an example that only sets the group ID removes every attribute row of this
        // group before the defaults are inserted.
        ugAttrDao.deleteByBo( ugAttr, c );

        // One object is reused for all inserts; each pass sets all three fields before inserting,
        // so no value carries over from the previous entry.
        ugAttr = new UserGroupAttribute();
        for( final Map.Entry<String, String> attribute : this.defaultAttributes.entrySet() )
        {
            ugAttr.setUserGroupID( ugId );
            ugAttr.setAttributeName( attribute.getKey() );
            ugAttr.setAttributeValue( attribute.getValue() );
            ugAttrDao.insert( ugAttr, c );
        }
    }

    /**
     * Every configured right must be granted, resolved either by name or through the data process
     * service. The number of process access rows must also equal the number of configured rights,
     * so an extra or leftover row forces a reset.
     */
    private final boolean hasDataProcessRights( final Long org, final DataProcessService dataProcessDao, RequestContext ctx, Connection c ) throws SQLException, SecSignerException, BoException
    {
        final UserGroupDao userGroupDao = new UserGroupDao( ctx, null );
        final UserGroup ug = this.findUserGroup( org, ctx, c );
        final Map<String, BusinessObject> cache = getProcessAccessMap( org );
        final InetAddress ip = null;

        if( dataProcessDao == null )
        {
            for( final String right : this.dataProcessRights )
                if( !userGroupDao.hasAccessRightByName( ug, right, ip, cache, c ) )
                    return false;
        }
        else
        {
            for( final String right : this.dataProcessRights )
                if( !userGroupDao.hasAccessRight( ug, (DataProcess)dataProcessDao.resolveDotComName( right, cache, c ), ip, cache, c ) )
                    return false;
        }

        // ensure no wrong data process rights are attached
        final ProcessAccess example = new ProcessAccess();
        // Counts all process access rows of the group, not only those for configured rights.
        example.setUserGroupId( ug.getId() );
        final ProcessAccessDao processAccessDao = new ProcessAccessDao( ctx, null );
        final long count = processAccessDao.countBo( example, c );
        // Example: with 3 configured rights and 4 stored rows the method returns false even though
        // all 3 rights are granted, and replaceDataProcessRights rewrites them.
        if( count != this.dataProcessRights.size() )
        {
            Logger.logTrace( "UserGroup '" + ug.getName() + "' (" + ug.getId() + ") has " + count + " DataProcess rights but should have " +
                this.dataProcessRights.size() + ". Will reset the data process rights to the default values." );
            return false;
        }

        return true;
    }


    /**
     * Deletes every process access row of the group and inserts one row per configured right that
     * resolves to a data process.
     */
    private final void replaceDataProcessRights( final Long org, final DataProcessService dataProcessDao, RequestContext ctx, Connection c ) throws SQLException, SecSignerException, BoException
    {
        final ProcessAccessDao processAccessDao = new ProcessAccessDao( ctx, null );
        final Long ugId = this.findUserGroupId( org, ctx, c );
        if( ugId == null )
        {
            Logger.logWarning( "Did not find the usergroup id for usergroup with name '" + this.groupName +
                "' for replacing all data process rights" );
            return;
        }

        final DataProcessService dao = ( dataProcessDao == null ) ? new DataProcessService( ctx, null ) :
            dataProcessDao;

        final ProcessAccess condition = new ProcessAccess();
        condition.setUserGroupId( ugId );
        // All existing rows go first, so rights no longer configured disappear.
        processAccessDao.delete( condition, c );

        final Map<String, BusinessObject> cache = getProcessAccessMap( org );
        for( final String rights : this.dataProcessRights )
        {
            final DataProcess object = (DataProcess)dao.resolveDotComName( rights, cache, c );
            // A name that does not resolve gets no row; the row count then stays below the
            // configured count, so hasDataProcessRights reports a mismatch and the rights are
            // rewritten on each later check.
            if( object == null )
                continue;
            final ProcessAccess pa = new ProcessAccess();
            pa.setUserGroupId( ugId );
            pa.setDataProcessId( object.getDataProcessId() );
            // New rows never include child processes, whatever the organization rows in the cache
            // say.
            pa.setIncludeChildren( Boolean.FALSE );

            processAccessDao.insert( pa, c );
        }
    }

}
