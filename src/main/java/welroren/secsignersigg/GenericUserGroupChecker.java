/*
 * Makes sure that every user group of an organization has a generic user group record. Local user
 * groups are registered under type 1 and external groups under type 2, both through
 * findOrCreateGroup with the group's ID and name. The public entry points log exceptions instead
 * of throwing; because the organization loop sits inside one try block, a failure stops the check
 * for the organizations after it.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.ExtUserGroup;
import welroren.user.bo.UserGroup;

/**
 * Checks for each local user group and external group if there exists a linked generic user group in the database.
 */
public class GenericUserGroupChecker
{
    public static void checkGenericUserGroups( RequestContext ctx, Connection c )
    {
        try
        {
            // The organization IDs are passed on unchecked; checkGenericUserGroupsForOrgs handles
            // a null or empty array.
            final Long[] orgs = new OrgDao( ctx, null ).getAllOrgIds( c );
            checkGenericUserGroupsForOrgs( orgs, ctx, c );
        }
        catch( Exception e )
        {
            Logger.logWarning( "Error during generic user group check: " +
                e.getLocalizedMessage() );
            Logger.logException( e );
        }
    }

    public static void checkGenericUserGroupsForOrgs( final Long[] orgs, final RequestContext ctx, final Connection c )
    {
        try
        {
            Logger.logTrace( "Will check whether a generic user group is linked to all local user groups and external groups." );
            // A null or empty array only logs a warning and returns.
            if( null == orgs || 1 > orgs.length )
            {
                Logger.logWarning( "There is no organization. Cannot check generic user groups." );
                return;
            }

            for( final Long org : orgs )
            {
                checkGenericUserGroupsForOrg( org, ctx, c );
            }
            Logger.logInfo( "All generic user groups have been checked." );
        }
        catch( Exception e )
        {
            Logger.logWarning( "Error during generic user group check: " +
                e.getLocalizedMessage() );
            Logger.logException( e );
        }
    }

    private static void checkGenericUserGroupsForOrg( final Long org, final RequestContext ctx, final Connection c ) throws SecSignerException, SQLException, BoException
    {
        // Thrown as ServiceException, which the caller catches and logs, ending the loop over
        // organizations.
        if( org == null )
            throw new ServiceException( "Cannot check generic user groups. OrgId is null." );

        final GenericUserGroupRepository repo = new GenericUserGroupRepository( ctx, null );

        // local groups check
        final UserGroupDao userGroupDao = new UserGroupDao( ctx, null );
        List<UserGroup> localGroups = userGroupDao.findByOrgId( c, org );
        if( !localGroups.isEmpty() )
        {
            // Type 1 marks local user groups; DefaultUserGroup.linkToLoginMethods uses the same
            // type for its groups.
            Long type = 1L;
            for( UserGroup gr : localGroups )
            {
                repo.findOrCreateGroup( type, gr.getId(), gr.getName(), org, c );
            }
        }

        // group import (external groups) check
        final ExtUserGroupService extGroupDao = new ExtUserGroupService( ctx, null );
        List<ExtUserGroup> extGroups = extGroupDao.listByOrg( org, c );
        if( !extGroups.isEmpty() )
        {
            // Type 2 marks groups imported from an external source, keyed by the external group's
            // ID.
            Long type = 2L;
            for( ExtUserGroup ext : extGroups )
            {
                repo.findOrCreateGroup( type, ext.getId(), ext.getName(), org, c );
            }
        }
    }
}
