package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.RegASmartCrdProf;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.ca.certmanage.bo.SmartcardProfile;

/**
 * 
 * Provides search queries to find smartcard profiles that may be seen by a registration authority administrator,
 * or only smartcard profiles for a certain organization.
 *
 */
public class SmartcardProfileService extends BaseDao<SmartcardProfile>
{
  /**
   * The session is kept by the base class for later data base access.
   */
  public SmartcardProfileService ( RequestContext config , DaoConfig session )
  {
    super ( config , session);
  }

  /**
   * Finds the smartcard profiles for an organization.
   * @param adminUserId  the user ID whose registration authority admin groups are used if orgAdmin is true.
   * @param orgId the ID of the organization, must not be null.
   * @param all true to get all active smartcard profiles of the organization.
   * @param orgAdmin true to get the active smartcard profiles assigned to registration authorities
   *                 administered by the user. Ignored if all is true.
   *                 If both flags are false, the profiles for the orgId and without orgId are returned.
   * @param directoryService the server session, needed if orgAdmin is true.
   * @param secPKIConnection open connection to SecPKI data base
   * @return the smartcard profiles found
   * @throws SecSignerException if orgId is null or the query cannot be built.
   * @throws SQLException
   */
  @NotNull
  public List<SmartcardProfile> getSmartcardProfiles ( Long adminUserId , Long orgId , boolean all , boolean orgAdmin , ServerSession directoryService, Connection secPKIConnection) throws SecSignerException, SQLException
  {
    List<SmartcardProfile>  smartcardProfiles         = null;
    if ( null == orgId )
    {  throw new SecSignerException ( "Cannot get list of smartcard profiles for org: Org ID is null." );  }

    // When all is true, orgAdmin and adminUserId are ignored.
    if ( all )
    {
      Logger.logInfo ( "Get all active smartcard profiles for the organization with ID " + orgId + "." );
      SmartcardProfile  smartcardProfileSelect = new SmartcardProfile ();
      smartcardProfileSelect.setOrgId ( orgId );
      smartcardProfileSelect.setActive ( true );
      smartcardProfiles = findByExample ( smartcardProfileSelect , secPKIConnection );
    }
    else
    {
      // Only this branch uses the user's registration authority groups and needs the directory
      // session.
      if ( orgAdmin )
      {
        smartcardProfiles = findByExample ( findProfilesForUser ( adminUserId , orgId , directoryService , secPKIConnection ) , secPKIConnection );
      }
    
      else
      {
        Logger.logInfo ( "Get all smartcard profiles for orgId " + orgId + " and without orgId." );
        SmartcardProfile  smartcardProfileSelect = new SmartcardProfile ();
        // The linked selector adds a second alternative, so profiles with this orgId or no orgId
        // are returned.
        smartcardProfileSelect.setUpdateNullAttributes ( new String[]{"orgId"} );
        SmartcardProfile  smartcardProfilWithoutOrg = new SmartcardProfile ();
        smartcardProfilWithoutOrg.setOrgId ( orgId );
        try
        {   
          smartcardProfileSelect.addLink(smartcardProfilWithoutOrg);
        }
        catch ( DisallowedAttributeException e )
        {
          Logger.logException ( e );
          throw new SecSignerException ( "Could not build OR query to find the smartcard profiles: " + e.getMessage () );
        }
          smartcardProfiles = findByExample ( smartcardProfileSelect , secPKIConnection );
      }        // if not (all)
    }
    // This may hold whatever search returns, as no branch replaces a null result.
    return smartcardProfiles;
  }

  /**
   * Checks if a registration authority administrator is allowed to access a certain smartcard profile
   * in an organizational unit.
   * @param profileId  The ID of the smartcard profile.
   * @param userId     The user ID of the registration authority administrator.
   * @param orgId      The ID of the organization.
   * @param svcCon     The server session.
   * @param secPKIConnection open JDBC connection
   * @return           True if the user is allowed to access the profile.
   * @throws           SecSignerException if the data base cannot be accessed.
   */
  public  boolean  isAuthorizedForProfile ( Long profileId , Long userId , Long orgId , ServerSession svcCon , Connection secPKIConnection) throws SecSignerException
  {                        // isAuthorizedForProfile
    boolean             bAuthorized         = false;
    List<SmartcardProfile>  smartcardProfiles = null;
    SmartcardProfile        smartcardProfileSelect = null;
    SmartcardProfile        iterator            = null;

    // Profile 1 is removed from the query, so this check always fails for profile 1.
    smartcardProfileSelect = findProfilesForUser ( userId , orgId , svcCon , secPKIConnection);
    // exclude the smartcard profile with ID 1
    iterator = new SmartcardProfile();
    iterator.setId( 1L);
    smartcardProfileSelect.remove(iterator);
    try
    {  smartcardProfiles = findByExample ( smartcardProfileSelect , secPKIConnection );  }
    catch ( Exception e )
    {
      Logger.logException ( e );
      throw new SecSignerException ( "Could not check if the registration authority admin " + userId + " is authorized to access the smartcard profile " + profileId + ": " + e.getMessage () );
    }
    for ( SmartcardProfile test : smartcardProfiles )
    {
      // Compares the profile IDs as objects, so a null profileId never matches.
      if ( test.getId ().equals ( profileId ) )
      {
        bAuthorized = true;
        break;
      }
    }
    return bAuthorized;
  }                                        // isAuthorizedForProfile

  /**
   * Builds the query for all active smartcard profiles assigned to registration authorities whose
   * admin user group contains the user, directly or transitively.
   * @param adminUserId The user ID of the registration authority administrator.
   * @param orgId       The ID of the organization.
   * @param svcCon      The server session.
   * @param secPKIConnection open JDBC connection
   * @return            The query object for the smartcard profiles.
   * @throws SecSignerException if a parameter is missing or the query cannot be built.
   */
  public static SmartcardProfile findProfilesForUser ( Long adminUserId , Long orgId , ServerSession svcCon , Connection secPKIConnection) throws SecSignerException
  {
    SmartcardProfile        smartcardProfileSelect         = null;

    if(adminUserId == null )
      throw new SecSignerException ( "Cannot get list of smartcard profiles assigned to a user: UserIdId is null." );
    if(svcCon == null )
      throw new SecSignerException ( "Cannot get list of smartcard profiles assigned to a user: Session is null." );
    
    Logger.logInfo ( "Get all smartcard profiles assigned to a registration authority of whose administrator's usergroup the userId "
      + adminUserId + " is member." );
    DirectoryServiceManager dirService = DirectoryServiceManager.create(svcCon, orgId).enableAllServices ();
    // Transitive memberships count, so membership through nested groups also grants the profiles.
    boolean bRetrieveTransitiveMemberships = true;
    Set<Long> superiorGroupUserGroups = new HashSet<Long> ();
    for (DirectoryUserGroup directoryUserGroup : dirService.getGroupsForUserId(adminUserId, secPKIConnection, bRetrieveTransitiveMemberships))
    {
      Logger.logTrace(
        "Smartcard profile look-up: The userId "
          + adminUserId
        + " is member of the group "
        + directoryUserGroup
        +".");
      // Groups without a generic ID are logged and skipped instead of failing the lookup.
      if (directoryUserGroup.getReferenceId().isPresent())
        superiorGroupUserGroups.add(directoryUserGroup.getReferenceId().get());
      else
      {
        Logger.logError(
          "Smartcard profile look-up: The userId "
          + adminUserId
          + " is member of the group "
          + directoryUserGroup
          + " which lacks a generic user group ID.");
      }
        
    }
    // An empty IN list would be invalid, so -1 is added as an ID that matches no group.
    if ( superiorGroupUserGroups.isEmpty () )
      superiorGroupUserGroups.add(-1L);
    RegistAuth  adminRegistAuth = new RegistAuth ();
    try
    {
      // The three conditions nest: admin groups select authorities, authorities select
      // assignments, assignments select profiles.
      adminRegistAuth.addCondition ( "adminUserGroupID" , Types.VARCHAR , superiorGroupUserGroups );
    }
    catch ( DatabaseException e )
    {
      Logger.logException ( e );
      throw new SecSignerException ( "Cannot set pattern IN condition for adminUserGroupID to find smartcard profiles for userIdId '" + adminUserId +
        "' in org with ID '" + orgId + "': " + e.getMessage () , e );
    }
    // exclude the registration authority with ID 1
    RegistAuth    iterator    = new RegistAuth();
    // Authority 1 is removed so its profiles are not offered through it.
    iterator.setId(1L);
    adminRegistAuth.setTableNameForNestedSelect("RegistAuth"); 
    adminRegistAuth.remove(iterator);
    
    RegASmartCrdProf    regAsmpSelect    = new RegASmartCrdProf ();
    try
    {
      regAsmpSelect.addCondition ( "REGISTAUTHID" , Types.VARCHAR ,adminRegistAuth);
    }
    catch ( DatabaseException e )
    {
      Logger.logException ( e );
      throw new SecSignerException ( "Cannot set pattern IN condition for registAuthId to find smartcard profiles for userIdId '" + adminUserId +
        "' in org with ID '" + orgId + "': " + e.getMessage () , e );
    }
    // exclude the assignment of the smartcard profile with ID 1
    RegASmartCrdProf    iterator1    = new RegASmartCrdProf();
    // Assignments of profile 1 are removed so that profile is never returned.
    iterator1.setSmartcardProfileId(1L);
    regAsmpSelect.setName("RegASmartCrdProf"); 
    regAsmpSelect.remove(iterator1);
    
    smartcardProfileSelect = new SmartcardProfile ();
    // Only active profiles are returned, whatever the assignments say.
    smartcardProfileSelect.setActive ( true );
    try
    {
      smartcardProfileSelect.addCondition ( "smartcardprofileid" , Types.VARCHAR , regAsmpSelect );
    }
    catch ( DatabaseException e )
    {
      Logger.logException ( e );
      throw new SecSignerException ( "Cannot set pattern IN condition for smartcardProfileId to find smartcard profiles for userIdId '" + adminUserId +
        "' in org with ID '" + orgId + "': " + e.getMessage () , e );
    }

    return smartcardProfileSelect;
  }                                        // findProfilesForUser

  @Override
  protected SmartcardProfile createBo ()
  {
    return new SmartcardProfile();
  }

}
