/*
 * Serves REST requests that list, show, create, update, delete and test external LDAP directory
 * settings for the session's organization. GET, POST and DELETE first branch on whether the
 * request is in the path-id form; POST also checks boolean test flags, and each test builds a
 * temporary directory object from request parameters, turns it into an LdapConnector and runs one
 * query. Create and update store the directory, rebuild its use-case rows, sync
 * external-to-internal group mappings and auto groups, then reset the organization's directory
 * service. The fields defaultGroupNames and autoGroupMap are filled while a request is handled and
 * read later by createHtml, so the handler must run before rendering.
 */
package welroren.secsignersigg;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.ExtLdapAutoGroup;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.ExtLdapUseCase;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.UsrGrpExtGrpMap;
import welroren.user.bo.UserGroup;

/**
 *         External LDAP directory are used by SecSigId for authentication by LDAP or Active Directory with filter to groups and apply users to them.
 */
public class ExtLdapDirRestRequest extends RestRequest
{
  /* Data structure */
  private static ArrayList<String> loginDefaultGroups = new ArrayList<String>(Arrays.asList("Login with Password",
                                                                                            "Login with Password and AccessPass",
                                                                                            "Login with Password and Fido",
                                                                                            "Login with Password and MailOtp",
                                                                                            "Login with Password and TOTP"));
  /**
   * Together with the login list above, this and the next two lists form the allow-list of
   * internal group names that can take external LDAP group mappings. Their contents are also
   * written, comma-separated, into the HTML page.
   */
  private static ArrayList<String> signatureDefaultGroups = new ArrayList<String>(Arrays.asList("SignaturePortal Signature Verification",
                                                                                                "SignaturePortal Workflow User",
                                                                                                "SignaturePortal Template User",
                                                                                                "SignaturePortal Timestamp Signature",
                                                                                                "SignaturePortal Signature General Signature",
                                                                                                "SignaturePortal SecSigner Usage"));
  private static ArrayList<String> localSignatureDefaultGroups = new ArrayList<String>(Arrays.asList("SignaturePortal Local Simple Signature",
                                                                                                     "SignaturePortal Local Advanced Signature",
                                                                                                     "SignaturePortal Local Qualified Signature",
                                                                                                     "SignaturePortal Local Digital Seal Signature"));
  private static ArrayList<String> remoteSignatureDefaultGroups = new ArrayList<String>(Arrays.asList("SignaturePortal Remote Simple Signature",
                                                                                                      "SignaturePortal Remote Advanced Signature",
                                                                                                      "SignaturePortal Remote Qualified Signature",
                                                                                                      "SignaturePortal Remote Digital Seal Signature"));

  /**
   * Filled at the start of doGet and doPost. Read by createExtUserGroupMappings and by both page
   * builders, so those must not run before a handler has set it.
   */
  private List <String> defaultGroupNames;
  private String useCasesWithGroups;
  /**
   * Set only by getDirectoryDetails; buildDetailsPage reads it, so the details page depends on
   * that method having run in the same request.
   */
  private Map<String, Object> autoGroupMap;

  /**
   * Returns the organization's default user group names that also appear in one of the four static
   * lists, in the order the default groups are returned. A null result from the lookup gives an
   * empty list, so the mapping loop and the page placeholders then see no groups.
   */
  protected List <String> getDefaultGroupNames (RequestContext context, Connection con)
  {
    List<String> groupsDefaults = new ArrayList <String> ();
    // getOrgIdOrDefault is used here, while most other lookups in this class use getSessionOrgId.
    List<DefaultUserGroup> defaultUserGroups = DefaultUserGroup.getDefaultUserGroups (getOrgIdOrDefault (), context, con);
    if (defaultUserGroups != null)
    {
      for (DefaultUserGroup dflt : defaultUserGroups)
      {
      String currentGroupName = dflt.getGroupName();
      // Exact, case-sensitive match against the static names; a default group named slightly
      // differently is dropped and gets no mapping parameters.
      if (loginDefaultGroups.contains(currentGroupName) ||
          signatureDefaultGroups.contains(currentGroupName) ||
          localSignatureDefaultGroups.contains(currentGroupName) ||
          remoteSignatureDefaultGroups.contains(currentGroupName))
      {
        groupsDefaults.add(dflt.getGroupName());
      }
    }
    }
    return groupsDefaults;
  }

  @Override
  protected void doGet (RequestContext context, Connection con)
    throws SQLException, SecSignerException, SecResultException
  {
    // Loaded before any branch because createExtUserGroupMappings and the HTML builders read the
    // field later in the same request.
    defaultGroupNames = getDefaultGroupNames(context, con);
    if (isUsingRestDefaults())
    {
      // Return ext ldap directory by id.
      Long directoryId;
      try
      {
        // In the path-id form, path segment 0 is expected to be a numeric directory id. A
        // non-numeric segment is turned into a 400 error instead of a generic failure.
        directoryId = getPathParamLong(0);
      } catch (NumberFormatException e)
      {
        String msg = "Could not convert parameter to numeric during an ext ldap provider get request.";
        // Logs the offending segment and the parse error, while the client only gets the fixed
        // message below.
        Logger.logExceptionWithMessage(e, "The value for '" + getPathParam(0) + "' is not numeric (" + getPathParam( 0 ) + "): " + e.getMessage());
        throw new SecSignerException(400, msg);
      }
      // The details map becomes the result, which buildDetailsPage later substitutes into the
      // page.
      result = getDirectoryDetails(directoryId, context, con);
    } else {
      // Return list of directories
      result = listDirectories(context, con);
    }
  }

  @Override
  protected void doPost (RequestContext context, Connection con)
    throws SQLException, SecSignerException, SecResultException
  {
    // Loaded up front for the same reason as in doGet: create and update both run
    // createExtUserGroupMappings.
    defaultGroupNames = getDefaultGroupNames(context, con);
    // The test-permission check applies only in the path-id form, where tests may reuse the stored
    // password of an existing directory. Create and update check their own permissions inside
    // their methods.
    if (isUsingRestDefaults()
        && (isTestConnection() || isTestUserSearch() || isTestGroupSearch() || isTestOuSearch() || isSearchUserAttributesTest())
        && !permissionChecker.hasPermission("welroren.secsignid.rest.v1.LDAPDirectory.updateExtLdapDirectory", context, con))
    {
      throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to test ext ldap directory.", 403);
    }
    // Flags are checked in a fixed order, so if several test flags are true only the first in this
    // chain runs. Only when no flag is set does the id decide between update and create.
    if ( isTestConnection() )
      result = testConnection(context, con, isUsingRestDefaults());
    else if ( isTestUserSearch() )
      result = testUserSearch(context, con, isUsingRestDefaults());
    else if ( isTestGroupSearch() )
      result = testGroupSearch(context, con, isUsingRestDefaults());
    else if ( isTestOuSearch() )
      result = testOuSearch(context, con, isUsingRestDefaults());
    else if ( isSearchUserAttributesTest() )
      result = searchUserAttributesTest(context, con, isUsingRestDefaults());
    else if (isUsingRestDefaults())
    {
      // Update directory parameters
      result = updateDirectory(getPathParamLong(0), context, con);
    } else {
      // Create a new directory
      result = createDirectory(context, con);
    }
  }

  /**
   * Looks up a single user by the value given in "searchUserforAttributes" and returns all of that
   * user's attributes if the entry found really carries that value as its user name. Otherwise, or
   * on a parse error, the result is just success false.
   */
  private final Map <String, Object> searchUserAttributesTest (RequestContext context, Connection con, boolean defaults)
    throws SecSignerException, SQLException
  {
    String userNameAttribute = getFirstParamValue("searchUserforAttributes");
    String password = null;
    // In the path-id form the stored password is offered as a fallback, but
    // buildDirectoryForOuSearch prefers a non-empty "userpwd" parameter over it.
    if (defaults)
    {
      ExtLdapDirService extLdapDirService = new ExtLdapDirService(context, getIdentityProvider());
      ExtLdapDir ldapDirFromPasswordStore = extLdapDirService.getConnectorById(getPathParamLong(0), getSessionOrgId(), true, con).getLdapDir();
      password = getStoredPassword(ldapDirFromPasswordStore);
    }
    // Reuses the OU-search builder, which fills the widest set of connection and attribute fields.
    ExtLdapDir ldapDir = buildDirectoryForOuSearch(password);
    LdapConnector connector = ExtLdapDirService.toConnector(ldapDir);

    List<OAuthUserData> userList;
    try
    {
      // The second argument is passed as false here and in testUserSearch; its effect is decided
      // inside the connector.
      userList = connector.queryUsers(userNameAttribute, false);
    }
    catch (ParseException exc)
    {
      Logger.logError("ParseException on searching for User in LDAP");
      Map <String, Object> result = new HashMap <String, Object>();
      result.put ("success", Boolean.FALSE);
      return result;
    }
    // Only the first returned user is checked, even if the query matched several entries.
    if (userList != null && !userList.isEmpty())
    {
      OAuthUserData user = userList.get(0);
      if (user != null)
      {
        Map<String, List<String>> claims = user.getClaims();
        // Succeeds only when the first value of the connector's user name attribute equals the
        // query string exactly; for example, a query "jdoe" matching an entry whose name attribute
        // is "JDoe" returns success false.
        if (claims != null && claims.get(connector.getUserNameAttribute()).get(0).equals(userNameAttribute))
        {
          Map <String, Object> result = new HashMap <String, Object>();
          result.put ("success", Boolean.TRUE);
          result.put ("mapOfAttributes", claims);
          return result;
        }
      }
    }
    Map <String, Object> result = new HashMap <String, Object>();
    result.put ("success", Boolean.FALSE);
    return result;
  }

  /**
   * Checks that the given URL, login and password can reach the server by running a group query
   * and discarding its result. On success it returns the parent DN of the login as a suggested
   * user base DN.
   */
  private final Map <String, Object> testConnection (RequestContext context, Connection con, boolean defaults)
    throws SecSignerException, SQLException
  {
    String password = null;
    // Only in the path-id form is a stored password looked up; getStoredPassword returns it only
    // if the requested server URL matches the stored one.
    if (defaults)
    {
      ExtLdapDirService extLdapDirService = new ExtLdapDirService(context, getIdentityProvider());
      ExtLdapDir ldapDirFromPasswordStore = extLdapDirService.getConnectorById(getPathParamLong(0), getSessionOrgId(), false, con).getLdapDir();
      password = getStoredPassword(ldapDirFromPasswordStore);
    }
    ExtLdapDir ldapDir = buildDirectoryForTestConnection(password);
    LdapConnector connector = ExtLdapDirService.toConnector(ldapDir);
    try
    {
      // Used purely as a reachability and bind probe; any SecSignerException raised here ends the
      // test.
      connector.queryAllUserGroups();
    }
    catch (SecSignerException exc)
    {
      // Only a "Connection refused" message gets the extra host-to-IP report; every other failure
      // is rethrown unchanged.
      if (exc.getMessage().contains("Connection refused"))
      {
        try
        {
          // Resolve the host name to report its IP address
          String url = connector.getServerUrl();
          int startOfHost = url.indexOf("://") + 3;
          InetAddress addr = InetAddress.getByName(url.substring(startOfHost));
          throw new SecSignerException (translate("30000147") + " " + connector.getServerUrl() + " , IP: " + addr.getHostAddress());
        }
        catch (UnknownHostException exc2)
        {
          // When the host cannot be resolved, the original connection error is rethrown instead of
          // the enriched one.
          throw exc;
        }
      } else
        throw exc;
    }
    Map <String, Object> result = new HashMap <String, Object>();
    result.put ("success", Boolean.TRUE);
    // Derived from the "login" parameter alone, so it is only a suggestion and is not checked
    // against the server.
    result.put ("userbasedn", getLoginParentDn());
    return result;
  }

  /**
   * Lists up to ten users under the user base DN with their DN and group memberships, and suggests
   * a group base DN from the first user's first group. The stored password is used only in the
   * path-id form and only when the request has no "userpwd".
   */
  private final Map <String, Object> testUserSearch (RequestContext context, Connection con, boolean defaults)
    throws SecSignerException, SQLException
  {
    String password = null;
    // A non-empty "userpwd" always wins; the stored password is fetched only when it is missing or
    // empty.
    if (defaults && (getFirstParamValue("userpwd") == null || getFirstParamValue("userpwd").isEmpty()))
    {
      // Use cached passwort
      ExtLdapDirService extLdapDirService = new ExtLdapDirService(context, getIdentityProvider());
      ExtLdapDir ldapDirFromPasswordStore = extLdapDirService.getConnectorById(getPathParamLong(0), getSessionOrgId(), false, con).getLdapDir();
      password = getStoredPassword(ldapDirFromPasswordStore);
    }
    ExtLdapDir ldapDir = buildDirectoryForUserSearch(password);
    LdapConnector connector = ExtLdapDirService.toConnector(ldapDir);

    List<OAuthUserData> userList;
    try
    {
      // An empty search value is passed to list users in general rather than one specific user.
      userList = connector.queryUsers("", false);
    }
    catch (ParseException exc)
    {
      Logger.logError("ParseException on searching for Users in LDAP User Base DN");
      Map <String, Object> result = new HashMap <String, Object>();
      result.put ("success", Boolean.FALSE);
      return result;
    }
    // Each entry is a triple of user name, DN and the member-of values rendered with
    // List.toString, for example "[cn=a, cn=b]", or "" when there are none.
    List<String[]> rangeOfUsers = new ArrayList <String[]> ();
    String foundUser = "";
    for (OAuthUserData iterator : userList)
    {
      String loginName = iterator.getLoginName();
      // The user's login name is used as the claim key whose first value is the display user name;
      // users without it are skipped and do not count toward the limit of ten.
      List <String> userNameList = iterator.getClaims().get (loginName);
      
      if (null == userNameList)
      {
        Logger.logWarning ("Skipping a found LDAP user since it does not have the configured user name attribute '" + loginName + "'.");
        continue;
      }
      
      String foundUserName = userNameList.get(0);
      String dnName = "";
      // Remembers the first listed user's name; it later drives the group base DN suggestion.
      if (foundUser == null || foundUser.isEmpty())
        foundUser = foundUserName;
      // The DN is taken from "distinguishedName", then "dn", and only if both are missing from a
      // second query whose subject is used. That second query costs one extra server round trip
      // per user.
      if (iterator.getClaims().get("distinguishedName") != null)
      {
        dnName = iterator.getClaims().get("distinguishedName").get(0);
      }
      else if (iterator.getClaims().get("dn") != null)
      {
        dnName = iterator.getClaims().get("dn").get(0);
      } else {
        try
        {
          // A parse failure in this per-user lookup aborts the whole test with success false,
          // discarding users already collected.
          OAuthUserData user = connector.queryUser(connector.getUserNameAttribute(), foundUserName, null);
          dnName = user.getSubject();
        }
        catch (ParseException exc)
        {
          Logger.logError("ParseException on getting distinguished Name for Users in LDAP");
          Map <String, Object> result = new HashMap <String, Object>();
          result.put ("success", Boolean.FALSE);
          return result;
        }
      }
      // The member-of attribute name comes from the request, so it must match the name the server
      // returns in the claims.
      List <String> userGroups = iterator.getClaims().get(getFirstParamValue("attrusermemberof"));
      if (userGroups != null && !userGroups.isEmpty())
        rangeOfUsers.add(new String[] {foundUserName, dnName, userGroups.toString()});
      else 
        rangeOfUsers.add(new String[] {foundUserName, dnName, ""});
      // Stops after ten collected users to keep the test response small.
      if (rangeOfUsers.size() >= 10)
        break;
    }
    
    String userBaseDn = "";
    
      // Uses the first listed user's memberships; the suggestion stays "" when that user has no
      // groups or the first group has no distinguishedName.
      List<String> groupNames = connector.queryUserGroupMemberships(foundUser);
      if (groupNames != null && !groupNames.isEmpty())
      {
        List<Map<String, List<byte[]>>> groups;
        
        // Only the first membership is looked up, and its entry's parent DN becomes the
        // suggestion.
        groups = connector.queryUserGroupsWithFilter(groupNames.get(0));
        if (groups != null && !groups.isEmpty() && groups.get(0).get("distinguishedName") != null
            && !groups.get(0).get("distinguishedName").isEmpty())
          userBaseDn = getParentDnFromEntry(groups.get(0));
      }

    // success is true even when no user was found; then foundUsers is empty.
    Map <String, Object> result = new HashMap <String, Object>();
    result.put ("success", Boolean.TRUE);
    result.put ("foundUsers", rangeOfUsers);
    result.put ("usergroupbasedn", userBaseDn);
    return result;
  }


  /**
   * Lists up to ten groups with their name, DN and first member, using the group attribute names
   * sent in the request. The stored password is used the same way as in testUserSearch.
   */
  private final Map <String, Object> testGroupSearch (RequestContext context, Connection con, boolean defaults)
    throws SecSignerException, SQLException
  {
    String password = null;
    if (defaults && (getFirstParamValue("userpwd") == null || getFirstParamValue("userpwd").isEmpty()))
    {
      // Use cached passwort
      ExtLdapDirService extLdapDirService = new ExtLdapDirService(context, getIdentityProvider());
      ExtLdapDir ldapDirFromPasswordStore = extLdapDirService.getConnectorById(getPathParamLong(0), getSessionOrgId(), false, con).getLdapDir();
      password = getStoredPassword(ldapDirFromPasswordStore);
    }
    ExtLdapDir ldapDir = buildDirectoryForUserSearchTest(password);
    LdapConnector connector = ExtLdapDirService.toConnector(ldapDir);

    // Every group is fetched first and the list is trimmed afterwards, so the query cost does not
    // depend on the limit of ten.
    List <Map<String, List<byte[]>>> result = connector.queryAllUserGroups();
    List<String[]> foundGroups = new ArrayList <String[]>();
    for (Map <String, List<byte[]>> iterator : result)
    {
      String groupName = "";
      String groupDN = "";
      String userMember = "";
      // Raw attribute values are decoded as UTF-8; a group without the configured name attribute
      // keeps an empty name.
      if (iterator.get(getFirstParamValue("attrgroupname")) != null && !iterator.get(getFirstParamValue("attrgroupname")).isEmpty())
        groupName = new String (iterator.get(getFirstParamValue("attrgroupname")).get(0), StandardCharsets.UTF_8);
      // The DN follows the same "distinguishedName" then "dn" order as the user search.
      if (iterator.get("distinguishedName") != null && !iterator.get("distinguishedName").isEmpty())
        groupDN = new String (iterator.get("distinguishedName").get(0), StandardCharsets.UTF_8);
      else if (iterator.get("dn") != null && !iterator.get("dn").isEmpty())
          groupDN = new String (iterator.get("dn").get(0), StandardCharsets.UTF_8);
      // Only the first member value is shown, not the whole member list.
      if (iterator.containsKey(getFirstParamValue("attrgroupmember")))
        userMember = new String (iterator.get(getFirstParamValue("attrgroupmember")).get(0), StandardCharsets.UTF_8);
      foundGroups.add(new String[] {groupName, groupDN, userMember});
      // Stops after ten groups.
      if (foundGroups.size() >= 10)
        break;

    }

    Map <String, Object> responseSearchGroup = new HashMap <String, Object>();
    responseSearchGroup.put ("success", Boolean.TRUE);
    responseSearchGroup.put ("foundGroups", foundGroups);
    return responseSearchGroup;
  }

  /**
   * Returns up to ten names from the connector's listGroupNames, which this test uses for the
   * organizational-unit preview. A parse failure returns success false.
   */
  private final Map <String, Object> testOuSearch (RequestContext context, Connection con, boolean defaults)
    throws SecSignerException, SQLException
  {
    String password = null;
    if (defaults && (getFirstParamValue("userpwd") == null || getFirstParamValue("userpwd").isEmpty()))
    {
      // Use cached passwort
      ExtLdapDirService extLdapDirService = new ExtLdapDirService(context, getIdentityProvider());
      ExtLdapDir ldapDirFromPasswordStore = extLdapDirService.getConnectorById(getPathParamLong(0), getSessionOrgId(), true, con).getLdapDir();
      password = getStoredPassword(ldapDirFromPasswordStore);
    }
    ExtLdapDir ldapDir = buildDirectoryForOuSearch(password);
    LdapConnector connector = ExtLdapDirService.toConnector(ldapDir);

    List<String> userList;
    try
    {
      // ParseException is the only failure turned into a false result; connector exceptions
      // propagate to the caller.
      userList = connector.listGroupNames();
    }
    catch (ParseException exc)
    {
      Logger.logError("ParseException on getting organizational units in LDAP");
      Map <String, Object> result = new HashMap <String, Object>();
      result.put ("success", Boolean.FALSE);
      return result;
    }

    Map <String, Object> result = new HashMap <String, Object>();
    result.put ("success", Boolean.TRUE);
    // subList returns a view of the first ten names, for example twelve names give the first ten;
    // shorter lists are returned whole.
    if (userList.size() > 10)
      result.put ("foundOU", userList.subList(0, 10));
    else
      result.put ("foundOU", userList);
    return result;
  }

  /**
   * Deletes one or more directories whose ids sit in path segment 0, and needs the path-id form.
   * The directory service is reset once after all deletions rather than after each one.
   */
  @Override
  protected void doDelete (RequestContext context, Connection con)
    throws SQLException, SecSignerException, SecResultException
  {
    if (isUsingRestDefaults())
    {
      // Delete a specific directory by id
      Long[] ids = getPathParamLongs(0);
      // A null id array deletes nothing and skips the reset.
      if (ids != null)
      {
        // Each id goes through deleteDirectory, which checks permission per id; an exception stops
        // the loop after the earlier ids were already processed.
        for (Long id : ids)
          deleteDirectory(id, context, con);
        context.getDirectoryService().reset(getSessionOrgId());
      }
    } else {
      // Deletion without an id in the path is rejected.
      throw wrongParameterCount();
    }
  }

  /**
   * Boolean.parseBoolean is true only for "true" in any letter case; a missing parameter or a
   * value such as "on" or "1" gives false. The other flag readers below behave the same way.
   */
  private final boolean isTestConnection()
  {
    return Boolean.parseBoolean( getFirstParamValue( "testConnectionInput" ) );
  }
  
  private final boolean isSearchUserAttributesTest()
  {
    return Boolean.parseBoolean( getFirstParamValue( "searchUserforAttributesInput" ) );
  }

  private final boolean isTestUserSearch()
  {
    return Boolean.parseBoolean( getFirstParamValue( "testUserSearchInput" ) );
  }

  private final boolean isTestGroupSearch()
  {
    return Boolean.parseBoolean( getFirstParamValue( "testGroupSearchInput" ) );
  }
  
  private final boolean isTestOuSearch()
  {
    return Boolean.parseBoolean( getFirstParamValue( "testOUSearchInput" ) );
  }
  
  /**
   * Drops the first comma-separated part of the "login" parameter and keeps the rest. For example
   * "cn=admin,ou=people,dc=example,dc=org" gives "ou=people,dc=example,dc=org", and a login
   * without a comma gives "".
   */
  private final String getLoginParentDn()
  {
    String parentDn = "";

    String testLogin = getFirstParamValue("login");

    // A plain split on commas, so an escaped comma inside an RDN value is treated as a separator
    // too.
    String[] chunksTest = testLogin.split (",");

    for (int i = 1; i < chunksTest.length; i++)
    {
      if (!parentDn.isEmpty())
        parentDn = parentDn + ",";
      parentDn = parentDn + chunksTest[i];
    }
    return parentDn;
  }
  
  /**
   * Same parent-DN rule as getLoginParentDn, applied to the first "distinguishedName" value of an
   * entry decoded as UTF-8. The caller checks that the attribute exists and is not empty before
   * calling.
   */
  private static String getParentDnFromEntry (Map<String, List<byte[]>> entry)
  {
    String dn = new String (entry.get("distinguishedName").get (0), StandardCharsets.UTF_8);
    String parentDn = "";

    String[] chunksTest = dn.split (",");

    for (int i = 1; i < chunksTest.length; i++)
    {
      if (!parentDn.isEmpty())
        parentDn = parentDn + ",";
      parentDn = parentDn + chunksTest[i];
    }
    return parentDn;
  }

  /**
   * Returns one directory as a map and adds its auto groups under "autogroup" (reference id to
   * group name) and "autogroupString" (names joined with commas). It also leaves the same
   * auto-group map in the field for buildDetailsPage.
   */
  private final Map<String, Object> getDirectoryDetails(Long directoryId, RequestContext context, Connection con)
    throws SecResultException
  {
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.LDAPDirectory.getLDAPDirectoryDetails", context, con))
    {
      throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get details of a ext ldap directory.", 403);
    }
    ExtLdapDirService extLdapDirService = new ExtLdapDirService(context, getIdentityProvider());
    ExtLdapDir ldapDir;
    /*
     *  Get ldap dir detail for a given directoryId.
     */    
    try
    {
      // Any failure while loading, including a missing directory, is wrapped as a 500 error with
      // the cause's message.
      ldapDir = extLdapDirService.getDirectory(directoryId, getSessionOrgId(), con);
    } catch (Exception e)
    {
      throw new SecResultException("Cannot get the ext ldap directory with id '" + directoryId +"': "+ e.getMessage(), 500, e);
    }
    // JSON object
    Map<String, Object> ldapDirDetailsJSON = toMap(ldapDir);
    
    ExtLdapAutoGroupService autoGroupService = new ExtLdapAutoGroupService (context, getIdentityProvider());
    try
    {    
      // Replaced before the lookup so a later page render never sees groups from an earlier call;
      // if the lookup fails, the map may be empty or partly filled.
      autoGroupMap = new HashMap <String,Object> ();
      StringBuilder autoGroupString = new StringBuilder();
      // Auto groups are looked up per directory and organization; an empty list leaves both
      // entries empty.
      List<ExtLdapAutoGroup>autoGroupList = autoGroupService.findAutoGroups (directoryId, getSessionOrgId(), con);
      if (!autoGroupList.isEmpty())
      {
        GenericUserGroupRepository groupRep = new GenericUserGroupRepository(context, getIdentityProvider());
        for (ExtLdapAutoGroup exGroup: autoGroupList)
        {
          Long groupId = exGroup.getGenericUserGroupId ();
          String genericGroupName = groupRep.getReferencedGroupName (groupId, con);
          GenericUserGroup genGroup = groupRep.getById (groupId, con);
          // Keyed by the generic group's reference id as a string, for example reference id 42
          // with name "Staff" gives "42" mapped to "Staff".
          autoGroupMap.put (String.valueOf (genGroup.getReferenceId ()) , genericGroupName);
          
          if (autoGroupString.length () == 0)
            autoGroupString.append (genericGroupName);
          else
            autoGroupString.append ("," + genericGroupName);
        }
      }
      // "autogroupString" holds the StringBuilder object itself, not a String; for example names
      // "A" and "B" give "A,B".
      ldapDirDetailsJSON.put ("autogroup", autoGroupMap);
      ldapDirDetailsJSON.put ("autogroupString", autoGroupString);
    }
    catch (Exception ex)
    {
      // Auto-group errors are only logged, so the details are still returned, possibly without the
      // auto-group entries.
      Logger.logError ("Error updating auto groups for OIDC IdP " + directoryId);
      Logger.logException(ex);
    }
    
    return ldapDirDetailsJSON;
  }

  /**
   * Returns every directory of the session organization, each converted with toMap and keyed by
   * its id as a string, so the client receives an object rather than an array.
   */
  private final Map<String, Object> listDirectories(RequestContext context, Connection con)
    throws SecResultException, SQLException, SecSignerException
  {
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.LDAPDirectory.getLDAPDirectoryList", context, con))
    {
      throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get list of saml service provider.", 403);
    }
    ExtLdapDirService extLdapDirService = new ExtLdapDirService(context, getIdentityProvider());
    // The first argument is passed as true; its effect is decided inside the service.
    List<ExtLdapDir> extLdapDirList = extLdapDirService.listDirectoriesWithUseCases(true, getSessionOrgId(), con);
  
    Map<String, Object> extLdapDirs = new HashMap<String, Object>();
  
    for (ExtLdapDir extLdapDir : extLdapDirList)
    {
      // Ids are unique per directory, so no entry overwrites another unless two directories share
      // an id.
      extLdapDirs.put(String.valueOf(extLdapDir.getId()), toMap(extLdapDir));
    }
  
    return extLdapDirs;
  }

  /*********************************************************************************
   * Create Ext LDap directory
   *********************************************************************************/
  private final Map<String, Object> createDirectory(RequestContext context, Connection con)
    throws SecResultException, SecSignerException, SQLException
  {
    // Creates a directory from request parameters, then its use cases, group mappings and auto
    // groups, in that order, since the later steps need the id read from the directory after
    // insert. Permission is checked first, and createExtUserGroupMappings checks its own
    // permission again.
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.LDAPDirectory.createExtLdapDirectory", context, con))
    {
      throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to create ext ldap directory.", 403);
    }
    // Build ldap dir from restRequest parameter
    
    /*
     *  Create Ldap directory
     */
    try
    {
      // Passing null makes the builder collect absent fields into a throwaway list, so every field
      // from the request is set as given.
      ExtLdapDir newExtLdapDir = buildDirectoryFromRequest(null);
      // New directories always start active; activation is later changed through the status-only
      // update.
      newExtLdapDir.setActive(true);
      // The id read from this object afterwards is used for the use cases, mappings and auto
      // groups.
      new ExtLdapDirService(context, getIdentityProvider()).insert(newExtLdapDir, con);
      
      /**
       * Save use-case items
       */
      ExtLdapUseCaseService extLdapUseCaseService = new ExtLdapUseCaseService(context, getIdentityProvider());
      // Use cases come only from the flags in the request; an empty list skips the batch insert.
      List<ExtLdapUseCase> useCaseItems = buildUseCases(newExtLdapDir.getId());
      if (!useCaseItems.isEmpty())
      {
        extLdapUseCaseService.insertBatchList(useCaseItems, con);
      }
      
      // Runs after insert because the external groups it creates reference the new directory's id.
      createExtUserGroupMappings (context, con, newExtLdapDir);
      
      // Boolean.valueOf is true only for "true" in any letter case; any other value clears the
      // auto groups in the else branch.
      if (Boolean.valueOf(getFirstParamValue("autoGroupBox")))
      {
        try
        {
          GenericUserGroupRepository groupRep = new GenericUserGroupRepository(context, getIdentityProvider());
          // Each "autoGroup" value must be a numeric id; a non-numeric value throws
          // NumberFormatException, which this BoException catch does not handle.
          String[] ldapGroupArr = getParameterValues("autoGroup");
          if (ldapGroupArr == null)
            ldapGroupArr = new String[] {};
          Long [] ldapGroupProviderIds = new Long [ldapGroupArr.length];
          for(int i = 0; i < ldapGroupArr.length; i++)
          {
            Long l = Long.valueOf (ldapGroupArr[i]);
            // Translates each submitted id into the id of the matching generic group, using type
            // id 1 in the lookup; the resulting array keeps the submitted order.
            ldapGroupProviderIds[i] = groupRep.findGroup (Long.valueOf(1L), l, getSessionOrgId(),con).getId ();
          }

          ExtLdapAutoGroupService syncService = new ExtLdapAutoGroupService (context, getIdentityProvider());
          // Replaces the directory's whole auto-group set with the given ids, so an empty array
          // removes all of them.
          syncService.replaceAutoGroups (ldapGroupProviderIds, newExtLdapDir.getId(), getSessionOrgId(), con);
        }
        catch (BoException ex)
        {
          Logger.logExceptionWithMessage (ex, "BoException on update external Group mappings");
        }
      }
      else
      {
        // With the box off, an empty array is passed so that no auto groups remain for the new
        // directory.
        ExtLdapAutoGroupService syncService = new ExtLdapAutoGroupService (context, getIdentityProvider());
        syncService.replaceAutoGroups (new Long[] {}, newExtLdapDir.getId(), getSessionOrgId(), con);
      }
      // Reset after all writes so the organization's cached directory view includes the new
      // directory.
      context.getDirectoryService().reset(getSessionOrgId());
      return toMap(newExtLdapDir);
    }
    catch (BoException e)
    {
      // Business-object failures become a 400 error carrying the underlying message.
      Logger.logException(e);
      throw new SecResultException("Extern ldap directory could not be created: " + e.getMessage(), 400);
    }
    catch (Exception e)
    {
      // Errors whose message holds this marker are logged with the text below and reported as a
      // translated message; all other exceptions are rethrown unchanged.
      if (e.getMessage ().contains ("UNI0417"))
      {
        Logger.logError("Trying to create a LDAP-Directory, of which the url, username or User Base DN already exists in the database. Please check data!"); 
        Logger.logException(e);
        throw new SecSignerException (translate("30000152"));
      }
      else
      {
        throw e;
      }
    }
  }
  
  /**
   * Brings the external-to-internal group mappings in line with the request for each allowed
   * default group name. For each internal group that exists, it deletes type-1 external mappings
   * whose names are no longer submitted, then checks each submitted LDAP group on the server,
   * creates it locally if needed and maps it. Any failure, including a missing LDAP group, is
   * wrapped into one 400 error.
   */
  private final void createExtUserGroupMappings (RequestContext context, Connection con, ExtLdapDir newExtLdapDir)
    throws SecResultException
  {
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.ExtUserGroup.createExtUserGroup", context, con))
    {
      throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to create an external user group.", 403);
    }

    ExtUserGroupService extUserGroupService = new ExtUserGroupService(context, getIdentityProvider());
    UserGroupDao userGroupDao = new UserGroupDao (context, getIdentityProvider());
    UserGroupExtGroupMapDao usrGrpExtGrpMapDao = new UserGroupExtGroupMapDao (context, getIdentityProvider());
    GenericUserGroupRepository groupRepository = new GenericUserGroupRepository(context, getIdentityProvider());

    Logger.logTrace ("Get LdapConnector for extLdapDir '" + newExtLdapDir.getName() + "'");
    // The connector uses the given directory's settings and password; updateDirectory fills the
    // stored password in before calling this method.
    LdapConnector connector = ExtLdapDirService.toConnector(newExtLdapDir);

    // When the box is not checked, every default group gets an empty list, so its existing type-1
    // mappings are all deleted below.
    Boolean isExternalGroupBoxActivated = Boolean.valueOf (getFirstParamValue("externalGroupBox"));
    Logger.logTrace ("External groups activated is '" + isExternalGroupBoxActivated + "'");

    try
    {
      // Relies on defaultGroupNames being set by doGet or doPost; only names in the static lists
      // reach this loop.
      for (String defaultGroupName : defaultGroupNames)
      {
        String [] externalGroups;

        Logger.logTrace ("Get external groups for '" + defaultGroupName + "'");
        if (isExternalGroupBoxActivated)
        {
          // The request carries one multi-valued parameter per internal group, named exactly like
          // that group.
          externalGroups = getParameterValues(defaultGroupName);
          if (externalGroups != null)
          {
            Logger.logTrace ("External groups for '" + defaultGroupName + "' is " + Arrays.toString(externalGroups));
            // A single empty value is how an empty selection arrives; it is treated as no groups,
            // so no empty name is checked on the server.
            if (externalGroups.length == 1 && externalGroups[0].isEmpty())
              externalGroups = new String[]{};
          }
          else
            externalGroups = new String[]{};
        }
        else
          externalGroups = new String[]{};

        // Internal groups that do not exist in the organization are skipped with a trace message
        // instead of raising an error.
        UserGroup internalGroup = userGroupDao.findByNameAndOrg(defaultGroupName, getSessionOrgId(), con);
        if (internalGroup != null)
        {
          Long usergroupId = internalGroup.getId();
          Logger.logTrace ("ID for group '" + defaultGroupName + "' is " + usergroupId);
          // Loads every mapping of this internal group before the submitted list is applied, so
          // stale mappings can be found.
          List<UsrGrpExtGrpMap> mapItems = usrGrpExtGrpMapDao.findByUserGroupId(usergroupId, con);

          if (!mapItems.isEmpty())
          {
            Logger.logTrace ("Already existing mapping for group '" + defaultGroupName + "' found");
            for (UsrGrpExtGrpMap mapItem : mapItems)
            {
              Long extUserGroupId = mapItem.getExtUserGroupId();
              Logger.logTrace ("Group id for found external group is '" + extUserGroupId + "'");
              ExtUserGroup extUserGroup = extUserGroupService.loadExtUserGroup(extUserGroupId, false, con);
              Logger.logTrace ("Group Name for found external group is '" + extUserGroup.getName() + "'");
              // Only external groups of type id 1 are considered for deletion; mappings to other
              // types stay untouched.
              if (extUserGroup.getExtUserGroupTypeId().equals(Long.valueOf("1")))
              {
                String extUserGroupName = extUserGroup.getName();
                boolean foundInList = false;
                for (String externalGroupName : externalGroups)
                {
                  if (externalGroupName.equals(extUserGroupName))
                  {
                    Logger.logTrace ("Group '" + externalGroupName + "' still in list, do not delete mapping");
                    foundInList = true;
                    break;
                  }
                }

                // Names are compared exactly and case-sensitively, so a mapping to "Admins" is
                // deleted if "admins" is submitted instead.
                if (!foundInList)
                {
                  Logger.logTrace ("Group not in list, delete mapping for  extusergroupid '" + extUserGroupId + "' -> '" + usergroupId + "'");
                  usrGrpExtGrpMapDao.deleteMapping(extUserGroupId, usergroupId, con);
                }
              }
            }
          }

          // Each submitted name is checked and mapped; an exception here stops the loop, leaving
          // the deletions above and earlier mappings in place.
          for (String externalGroupName : externalGroups)
          {
            Logger.logTrace ("Check group '" + externalGroupName + "' exists in LDAP.");
            // The group must be found on the server; an empty result throws, and the outer catch
            // wraps that into the 400 error.
            List <Map <String, List<byte[]>>> groups = connector.queryUserGroupsWithFilter(externalGroupName);
            if (groups.isEmpty())
              throw new SecResultException("The group \"" + externalGroupName + "\" given for the internal group \"" + defaultGroupName + "\" does not exist in the LDAP Directory ");

            Logger.logTrace ("Get or create external group '" + externalGroupName + "'");
            // Finds or creates the local external group of type id 1 for this directory, so
            // submitting an existing name adds no duplicate.
            ExtUserGroup extUserGroup = extUserGroupService.getOrCreateExtUserGroup(Long.valueOf("1"), newExtLdapDir.getId(), externalGroupName, getSessionOrgId(), con);
            groupRepository.findOrCreateGroup (Long.valueOf(2L), extUserGroup.getId (), extUserGroup.getName(), getSessionOrgId(), con);
            // Reads the internal group id again by name; it refers to the same group loaded before
            // the loop.
            Long  usrGrpId = userGroupDao.findByNameAndOrg(defaultGroupName, getSessionOrgId(), con).getId();
            Logger.logTrace ("GroupID to save is '" + usrGrpId + "'");

            // Mappings are looked up from the external group's side to find out whether this
            // internal group is already linked.
            List<UsrGrpExtGrpMap> usrGrpExtGrpMaps = usrGrpExtGrpMapDao.findByExtUserGroupId(extUserGroup.getId(), con);
            boolean mapItemFound = false;
            for (UsrGrpExtGrpMap usrGrpExtGrpMap : usrGrpExtGrpMaps)
            {
              if (usrGrpExtGrpMap.getUserGroupId().equals(usrGrpId))
              {
                mapItemFound = true;
                break;
              }
            }

            if (!mapItemFound)
            {
              // A new mapping is created only when none exists, so repeated submissions stay
              // idempotent.
              usrGrpExtGrpMapDao.createMapping(usrGrpId, extUserGroup.getId (), con);

              Logger.logTrace ("Rebuild group hierarchy after adding '" + extUserGroup.getId() + "' -> '" + usrGrpId + "'");
              // The directory service is reset after each new mapping so the group hierarchy
              // includes it.
              context.getDirectoryService().reset(getSessionOrgId ());
            }
          }
        }
        else
          Logger.logTrace ("Group not found. May not be created because of license, just skip.");
      }
    }
    catch (Exception e)
    {
      Logger.logException(e);
      // Every exception, including SecResultException, is rewrapped with status 400 and the
      // original message appended.
      throw new SecResultException("Error creating external user group mappings: " + e.getMessage (), 400, e);
    }
  }

  /*********************************************************************************
   * Update Ext LDap directory
   *********************************************************************************/
  private final Map<String, Object> updateDirectory(Long directoryId, RequestContext context, Connection con) 
    throws SecResultException, SecSignerException, SQLException
  {
    // Updates one directory. With update=status only the active flag changes; otherwise the stored
    // fields, use cases, group mappings and auto groups are all replaced from the request. The
    // permission check runs first in both cases.
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.LDAPDirectory.updateExtLdapDirectory", context, con))
    {
      throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update ext ldap directory.", 403);
    }

    ExtLdapDirService extLdapDirService = new ExtLdapDirService(context, getIdentityProvider());
    
    /*
     *  Update selected items which are user editable from ui
     */
    ExtLdapDir extLdapDirFilterAttrs =  new ExtLdapDir();
    // This object serves only as the filter for updateBo, selecting the row by id.
    extLdapDirFilterAttrs.setId(directoryId);
    
    // Compared ignoring case, so "Status" also selects the activation-only path.
    if ("status".equalsIgnoreCase(getFirstParamValue("update")))
    {
      // Only the value "1" activates; any other value deactivates, and a missing "status"
      // parameter throws a NullPointerException here.
      Boolean stateActivation = getFirstParamValue("status").equals("1");
      // Build update ldap dir object.
      ExtLdapDir updateActivationDirectoryData = new ExtLdapDir();
      updateActivationDirectoryData.setActive(stateActivation);
      // Update Selected attributes which require updation in table
      try
      {
        extLdapDirService.updateBo(updateActivationDirectoryData, extLdapDirFilterAttrs, con);
        
      } catch (BoException e)
      {
        throw internalError("Status of extern ldap directory could not be updated", e);
      }
      context.getDirectoryService().reset(getSessionOrgId());
      // Both update paths return the filter object's map, which holds only the id.
      return toMap(extLdapDirFilterAttrs);
    }
    
    try
    {
      List<String> missingFields = new LinkedList <> ();
      // The builder records request fields that were absent or empty in this list.
      ExtLdapDir updateDirectoryData = buildDirectoryFromRequest(missingFields);
      if (!missingFields.isEmpty ())
      {
        // The collected names are passed to setSelectedAttributes before updateBo; how updateBo
        // uses them is decided there.
        updateDirectoryData.setSelectedAttributes (missingFields.toArray (new String[0]));
      }

      // Runs before the use cases and mappings, so a failure here leaves them unchanged.
      extLdapDirService.updateBo(updateDirectoryData, extLdapDirFilterAttrs, con);
      
    /*
     * Update Use Case items
     * Delete use-case.
     * Add new use-case
     */
     ExtLdapUseCaseService extLdapUseCaseService = new ExtLdapUseCaseService(context, getIdentityProvider());
     // A use case carrying only the directory id serves as the delete filter, removing all
     // previous use cases of this directory.
     ExtLdapUseCase ldapUseCase = new ExtLdapUseCase();
     ldapUseCase.setExtLdapDirId(directoryId);
     // 1. Delete prevoius use-cases
     extLdapUseCaseService.delete(ldapUseCase, con);
     // Built after the delete; a missing required group name throws a SecResultException here,
     // after the old use cases were already deleted.
     List<ExtLdapUseCase> useCaseItems = buildUseCases(directoryId);
     // 2. Add use case items to reset
     if (!useCaseItems.isEmpty())
     {
      for(ExtLdapUseCase iteratorUseCase : useCaseItems)
         extLdapUseCaseService.insert(iteratorUseCase, con);
     }     
     
     // create new mapping for use case with groups or update (including delete)
     updateDirectoryData.setId (directoryId);
     // Copies the stored password into the object so the connector built in
     // createExtUserGroupMappings can bind even if the request had no password; it replaces any
     // password from the request.
     updateDirectoryData.setPasswd (extLdapDirService.getConnectorById(getPathParamLong(0), getSessionOrgId (), false, con).getLdapDir ().getPasswd ());
     // The id is set first because external groups created there reference it.
     createExtUserGroupMappings (context, con, updateDirectoryData);
      
      // Same auto-group handling as in createDirectory, with the existing directory id.
      if (Boolean.valueOf(getFirstParamValue("autoGroupBox")))
      {
        try
        {
          GenericUserGroupRepository groupRep = new GenericUserGroupRepository(context, getIdentityProvider());
          String[] ldapGroupArr = getParameterValues("autoGroup");
          if (ldapGroupArr == null)
            ldapGroupArr = new String[] {};
          Long [] ldapGroupProviderIds = new Long [ldapGroupArr.length];
          for(int i = 0; i < ldapGroupArr.length; i++)
          {
            Long l = Long.valueOf (ldapGroupArr[i]);
            ldapGroupProviderIds[i] = groupRep.findGroup (Long.valueOf(1L), l, getSessionOrgId(),con).getId ();
          }

          ExtLdapAutoGroupService syncService = new ExtLdapAutoGroupService (context, getIdentityProvider());
          syncService.replaceAutoGroups (ldapGroupProviderIds, directoryId, getSessionOrgId(), con);
        }
        catch (BoException ex)
        {
          Logger.logExceptionWithMessage (ex, "BoException on update external Group mappings");
        }
      }
      else
      {
        ExtLdapAutoGroupService syncService = new ExtLdapAutoGroupService (context, getIdentityProvider());
        syncService.replaceAutoGroups (new Long[] {}, directoryId, getSessionOrgId(), con);
      }
      // Reset after all writes so cached directory data reflects the changes.
      context.getDirectoryService().reset(getSessionOrgId());
      return toMap(extLdapDirFilterAttrs);
    }
    catch (BoException e)
    {
      // BoExceptions from the full update become an internal error; other exceptions propagate
      // unchanged.
      throw internalError("Extern ldap directory could not be updated", e);
    }
  }

  /**
   * Deletes one directory after a per-call permission check and maps the two known database
   * failures to 500 errors with readable messages.
   */
  private final void deleteDirectory(Long directoryId, RequestContext context, Connection con)
    throws SecResultException, SecSignerException, SQLException
  {
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.LDAPDirectory.deleteExtLdapDirectory", context, con))
    {
      throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to delete ext ldap directory.", 403);
    }
    /*
     * Delete Ldap directory
     */
    Logger.logInfo("Deleting ldap ext dir with ID '" + directoryId +"'.");
    try
    {
      // The organization id is passed with the id, so the delete applies within the session
      // organization.
      new ExtLdapDirService(context, getIdentityProvider()).deleteDirectory(directoryId, getSessionOrgId(), con);
    }
    catch (SQLIntegrityConstraintViolationException e)
    {
      Logger.logException(e);
      // Integrity violations are reported as the directory still being referenced elsewhere, which
      // is what the message states.
      throw new SecResultException("External LDAP directory cannot be deleted as it is referenced by a SAML service provider or a SAML response attribute.", 500, e);
    }
    catch (BoException e)
    {
      Logger.logException(e);
      throw new SecResultException("External LDAP directory cannot be deleted: " + e.getMessage (), 500, e);
    }
  }

  /**
   * Builds a full directory from request parameters, setting fixed fields explicitly and the
   * remaining "attr*" and "object*" parameters through reflection. Names of fields that were
   * absent or empty are added to missingFields; callers that pass null get a local list that is
   * then discarded.
   */
  private final ExtLdapDir buildDirectoryFromRequest(List <String> missingFields)
          throws SecResultException
  {
    // Lets callers pass null without the adds below failing.
    if (missingFields == null)
      missingFields = new LinkedList <> ();
    
    ExtLdapDir extLdapDir = new ExtLdapDir();
    extLdapDir.setOrgId(getSessionOrgId());
    String url = getFirstParamValue("url");
    extLdapDir.setUrl(url);
    String user = getFirstParamValue("login");
    extLdapDir.setLogin(user);
    String pwd = getFirstParamValue("userpwd");
    // An empty or absent password leaves the field unset instead of storing an empty string.
    if (!StringUtil.isNullOrEmpty (pwd))
    {
      extLdapDir.setPasswd(pwd);
    }
    String userBaseDN = getFirstParamValue("usersbasedn");
    extLdapDir.setUsersBaseDN(userBaseDN);
    
    String groupBaseDn = getFirstParamValue("usergroupbasedn");
    extLdapDir.setUserGroupBaseDN(groupBaseDn);
    // The value is set even when null, and the field is also noted as missing; the same holds for
    // the fields below.
    if (groupBaseDn == null)
      missingFields.add ("userGroupBaseDN");
    
   
    String ldapUserFilter = getFirstParamValue("ldapusernamepatter");
    extLdapDir.setLdapUsernamePattern(ldapUserFilter);
    if (ldapUserFilter == null)
      missingFields.add ("ldapUsernamePatter");

    // Boolean.valueOf gives false for a missing value, so resolve name defaults to false.
    Boolean groupResolveName = Boolean.valueOf(getFirstParamValue("resolvename"));
    extLdapDir.setResolveName (groupResolveName);

    Long nestedGroupDepth;
    String nestedGroupsDepth = getFirstParamValue("nestedgroupsdepth");
    try
    {
      // A missing depth becomes 0, for example "3" gives 3, and a non-number such as "x" is logged
      // and stored as null.
      if (nestedGroupsDepth == null)
        nestedGroupDepth = Long.valueOf(0);  
      else
        nestedGroupDepth = Long.valueOf(nestedGroupsDepth);
      
    } catch (Exception e)
    {
      Logger.logError("The LDAP-dir parameter nestedgroupsdepth '" + nestedGroupsDepth + "' is no integer.");
      // The catch covers every exception, so an invalid value never aborts the request.
      nestedGroupDepth = null;
    }
    
    extLdapDir.setNestedGroupsDepth(nestedGroupDepth);
    
    String urlAfterLogin = getFirstParamValue("urlafterlogin");
    // Without a value the field is only noted as missing; a present value passes through
    // checkUrlAfterLogin first.
    if(StringUtil.isNullOrEmpty(urlAfterLogin))
      missingFields.add ("urlAfterLogin");
    else
      extLdapDir.setUrlAfterLogin(checkUrlAfterLogin(urlAfterLogin));
    
    String shortName = getFirstParamValue("shortname");
    extLdapDir.setShortName(shortName);
    if(shortName == null)
      missingFields.add ("shortName");
    
    String desc = getFirstParamValue("description");
    extLdapDir.setDescription(desc);
    if(desc == null)
      missingFields.add ("description");
    
    // Map the remaining "attr*" and "object*" parameters to the matching setters
    Method[] methods = extLdapDir.getClass ().getDeclaredMethods ();
    // Maps each setter's lowercased name without "set" to the method, for example setAttrGroupName
    // becomes "attrgroupname". getDeclaredMethods covers only methods declared in ExtLdapDir
    // itself, not inherited ones.
    Map <String, Method> methodNameMap = new HashMap<> ();
    for (Method m : methods)
    {
      String tmp = m.getName ();
      // If two setters differ only in parameter type, the later one found replaces the earlier,
      // and the order of getDeclaredMethods is unspecified.
      if (tmp.startsWith ("set"))
        methodNameMap.put (tmp.substring (3).toLowerCase (), m);
    }

    // Parameters are flattened to one string per key before scanning.
    Map <String, String> map = MapHelper.toStringMap (getParams ());
    Iterator <Map.Entry <String, String>> iter = map.entrySet ().iterator ();
    while (iter.hasNext ())
    {
      Map.Entry <String, String> entry = iter.next ();
      String key = entry.getKey ();

      // Only keys with these prefixes are applied by reflection, so fields set explicitly above
      // are not set a second time here unless their key has one of these prefixes.
      if (key.startsWith ("attr") || key.startsWith ("object"))
      {
        String value = entry.getValue ();
        // An empty value is noted as missing instead of being set.
        if (StringUtil.isNullOrEmpty (value))
        {
          missingFields.add (key);
        }
        else
        {
          // Keys are matched without regard to case; a key with no matching setter is ignored
          // silently.
          Method m = methodNameMap.get (key.toLowerCase ());
          if (m != null)
          {
            try
            {
              // The value is always passed as a String; a setter with another parameter type
              // throws IllegalArgumentException, which is logged and skipped.
              m.invoke (extLdapDir, value);
            }
            catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
            {
              Logger.logExceptionWithMessage (ex, "Cannot set value " + key);
            }
          }
        }
      }
    }

    return extLdapDir;
  }
  
  /**
   * Builds a minimal directory with just URL, login and password, enough for a bind. With a null
   * argument it also serves getStoredPassword to read the requested server URL.
   */
  private final ExtLdapDir buildDirectoryForTestConnection(String password)
  {
    ExtLdapDir extLdapDir = new ExtLdapDir();
    extLdapDir.setOrgId(getSessionOrgId());
    String url = getFirstParamValue("url");
    extLdapDir.setUrl(url);
    String user = getFirstParamValue("login");
    extLdapDir.setLogin(user);
    String pwd = getFirstParamValue("userpwd");
    // A non-empty request password always wins over the fallback; with neither, no password is
    // set.
    if (!StringUtil.isNullOrEmpty (pwd))
    {
      extLdapDir.setPasswd(pwd);
    }
    else if (password != null)
      extLdapDir.setPasswd(password);
    
    return extLdapDir;
  }

  /**
   * Returns the stored password only if the requested server is the one the directory was stored with.
   */
  private final String getStoredPassword(ExtLdapDir storedDir)
  {
    // Both URLs come from the connector, so they are compared in the form the connector builds
    // from each directory rather than as raw strings.
    String storedUrl = ExtLdapDirService.toConnector(storedDir).getServerUrl();
    String requestedUrl = ExtLdapDirService.toConnector(buildDirectoryForTestConnection(null)).getServerUrl();
    // Any difference, such as another host or port, returns null, so a changed URL is never bound
    // with the old password.
    if (storedUrl != null && storedUrl.equals(requestedUrl))
      return storedDir.getPasswd();
    return null;
  }

  /**
   * Builds a directory with the connection, user base and user attribute fields needed by
   * testUserSearch. The depth and password rules match buildDirectoryFromRequest, with the stored
   * password as a fallback.
   */
  private final ExtLdapDir buildDirectoryForUserSearch(String password)
  {
    Long nestedGroupDepth;
    String nestedGroupsDepth = getFirstParamValue("nestedgroupsdepth");
    try
    {
      // Same depth rule as in buildDirectoryFromRequest: missing gives 0, non-numeric gives null.
      if (nestedGroupsDepth == null)
        nestedGroupDepth = Long.valueOf(0);  
      else
        nestedGroupDepth = Long.valueOf(nestedGroupsDepth);
      
    } catch (Exception e)
    {
      Logger.logError("The LDAP parameter nestedgroupsdepth '" + nestedGroupsDepth + "' is no integer.");
      nestedGroupDepth = null;
    }
    
    ExtLdapDir extLdapDir = new ExtLdapDir();
    extLdapDir.setOrgId(getSessionOrgId());
    String url = getFirstParamValue("url");
    extLdapDir.setUrl(url);
    String user = getFirstParamValue("login");
    extLdapDir.setLogin(user);
    String userBaseDN = getFirstParamValue("usersbasedn");
    extLdapDir.setUsersBaseDN(userBaseDN);
    String userClass = getFirstParamValue("objectclassuser");
    extLdapDir.setObjectClassUser (userClass);
    String personClass = getFirstParamValue("objectclassperson");
    extLdapDir.setObjectClassPerson (personClass);
    String accountName = getFirstParamValue("attraccountname");
    extLdapDir.setAttrAccountName (accountName);
    String memberOf = getFirstParamValue("attrusermemberof");
    extLdapDir.setAttrUserMemberOf (memberOf);
    extLdapDir.setNestedGroupsDepth(nestedGroupDepth);
    // The request password takes precedence; the argument is used only when the request has none.
    String pwd = getFirstParamValue("userpwd");
    if (!StringUtil.isNullOrEmpty (pwd))
    {
      extLdapDir.setPasswd(pwd);
    }
    else if (password != null)
      extLdapDir.setPasswd(password);
    
    return extLdapDir;
  }

  /**
   * Builds a directory for testGroupSearch, adding group base DN, group object class, group name
   * and member attributes to the user-search fields.
   */
  private final ExtLdapDir buildDirectoryForUserSearchTest(String password)
  {
    Long nestedGroupDepth;
    String nestedGroupsDepth = getFirstParamValue("nestedgroupsdepth");
    try
    {
      if (nestedGroupsDepth == null)
        nestedGroupDepth = Long.valueOf(0);  
      else
        nestedGroupDepth = Long.valueOf(nestedGroupsDepth);
      
    } catch (Exception e)
    {
      Logger.logError("The LDAP parameter nestedgroupsdepth '" + nestedGroupsDepth + "' is no integer (for search user group test).");
      nestedGroupDepth = null;
    }
    
    ExtLdapDir extLdapDir = new ExtLdapDir();
    extLdapDir.setOrgId(getSessionOrgId());
    String url = getFirstParamValue("url");
    extLdapDir.setUrl(url);
    String user = getFirstParamValue("login");
    extLdapDir.setLogin(user);
    String userBaseDN = getFirstParamValue("usersbasedn");
    extLdapDir.setUsersBaseDN(userBaseDN);
    String groupBaseDn = getFirstParamValue("usergroupbasedn");
    extLdapDir.setUserGroupBaseDN(groupBaseDn);
    String userClass = getFirstParamValue("objectclassuser");
    extLdapDir.setObjectClassUser (userClass);
    String accountName = getFirstParamValue("attraccountname");
    extLdapDir.setAttrAccountName (accountName);
    String memberOf = getFirstParamValue("attrusermemberof");
    extLdapDir.setAttrUserMemberOf (memberOf);
    String groupClass = getFirstParamValue("objectclassgroup");
    extLdapDir.setObjectClassGroup(groupClass);
    String groupClass2 = getFirstParamValue("objectclassgroup");
    extLdapDir.setObjectClassGroup(groupClass2);
    String groupsName = getFirstParamValue("attrgroupname");
    extLdapDir.setAttrGroupName(groupsName);
    String groupsMember = getFirstParamValue("attrgroupmember");
    extLdapDir.setAttrGroupMember (groupsMember);
    extLdapDir.setNestedGroupsDepth(nestedGroupDepth);
    Boolean groupResolveName = Boolean.valueOf(getFirstParamValue("resolvename"));
    extLdapDir.setResolveName (groupResolveName);
    String pwd = getFirstParamValue("userpwd");
    if (!StringUtil.isNullOrEmpty (pwd))
    {
      extLdapDir.setPasswd(pwd);
    }
    else if (password != null)
      extLdapDir.setPasswd(password);
    
    return extLdapDir;
  }
  
  /**
   * Builds the widest test directory, used by testOuSearch and searchUserAttributesTest: all user
   * and group fields plus the OU name attribute and OU object class.
   */
  private final ExtLdapDir buildDirectoryForOuSearch(String password)
  {
    Long nestedGroupDepth;
    String nestedGroupsDepth = getFirstParamValue("nestedgroupsdepth");
    try
    {
      if (nestedGroupsDepth == null)
        nestedGroupDepth = Long.valueOf(0);  
      else
        nestedGroupDepth = Long.valueOf(nestedGroupsDepth);
      
    } catch (Exception e)
    {
      Logger.logError("The LDAP-dir parameter nestedgroupsdepth '" + nestedGroupsDepth + "' is no integer (for search OU test).");
      nestedGroupDepth = null;
    }
    
    ExtLdapDir extLdapDir = new ExtLdapDir();
    extLdapDir.setOrgId(getSessionOrgId());
    String url = getFirstParamValue("url");
    extLdapDir.setUrl(url);
    String user = getFirstParamValue("login");
    extLdapDir.setLogin(user);
    String userBaseDN = getFirstParamValue("usersbasedn");
    extLdapDir.setUsersBaseDN(userBaseDN);
    String groupBaseDn = getFirstParamValue("usergroupbasedn");
    extLdapDir.setUserGroupBaseDN(groupBaseDn);
    String userClass = getFirstParamValue("objectclassuser");
    extLdapDir.setObjectClassUser (userClass);
    String accountName = getFirstParamValue("attraccountname");
    extLdapDir.setAttrAccountName (accountName);
    String memberOf1 = getFirstParamValue("attrusermemberof");
    extLdapDir.setAttrUserMemberOf (memberOf1);
    String groupClass = getFirstParamValue("objectclassgroup");
    extLdapDir.setObjectClassGroup(groupClass);
    String groupsName = getFirstParamValue("attrgroupname");
    extLdapDir.setAttrGroupName(groupsName);
    String groupsMember = getFirstParamValue("attrgroupmember");
    extLdapDir.setAttrGroupMember (groupsMember);
    extLdapDir.setNestedGroupsDepth(nestedGroupDepth);
    Boolean groupResolveName = Boolean.valueOf(getFirstParamValue("resolvename"));
    extLdapDir.setResolveName (groupResolveName);
    // Only this builder sets the OU fields, so only the tests that use it can rely on them.
    String ouNameAttribute = getFirstParamValue("attrouname");
    extLdapDir.setAttrOuName (ouNameAttribute);
    String ouClass = getFirstParamValue("objectclassou");
    extLdapDir.setObjectClassOu(ouClass);
    String pwd = getFirstParamValue("userpwd");
    if (!StringUtil.isNullOrEmpty (pwd))
    {
      extLdapDir.setPasswd(pwd);
    }
    else if (password != null)
      extLdapDir.setPasswd(password);
    
    return extLdapDir;
  }

  /**
   * Turns enabled use-case flags into ExtLdapUseCase objects for one directory, each with index 0
   * and a fixed type id per flag. Flags are enabled only by "true" in any letter case. Three
   * signature-related flags require a group name and throw a 400 error without one.
   */
  private final List<ExtLdapUseCase> buildUseCases(Long extLdapDirId) throws SecResultException
  {
    List <ExtLdapUseCase> extLdapUseCaseList = new ArrayList <> ();

    /*
     * Check if paramater populated for add cert to secsign-id account is 'on'.
     */
    String addCertToSecsignIdAccount = getFirstParamValue("uc_secsigncreation");
    // Type id 1, with no required group.
    if (Boolean.parseBoolean(addCertToSecsignIdAccount))
    {
      ExtLdapUseCase ldapUseCase = new ExtLdapUseCase();
      ldapUseCase.setExtLdapDirId(extLdapDirId);
      // Every use case built here uses directory index 0.
      ldapUseCase.setExtLdapDirIndex(Long.valueOf(0l));
      ldapUseCase.setLdapUseCaseTypeId(Long.valueOf(1l));
      extLdapUseCaseList.add(ldapUseCase);
    }

    /*
     * Check if paramater populated for user group account creation is 'on'.
     */
    String checkUserGrpAlreadyExists = getFirstParamValue("uc_checkusergroup_accountcreation");
    if (Boolean.parseBoolean(checkUserGrpAlreadyExists))
    {
      ExtLdapUseCase ldapUseCase = new ExtLdapUseCase();
      ldapUseCase.setExtLdapDirId(extLdapDirId);
      ldapUseCase.setExtLdapDirIndex(Long.valueOf(0l));
      ldapUseCase.setLdapUseCaseTypeId(Long.valueOf(6l));
      // All submitted group values are joined with commas, for example "a" and "b" give "a,b";
      // without values no required group is set.
      String usrGrps[] = getParameterValues("uc_checkusergroup_accountcreation_usergroup");
      if(usrGrps != null && usrGrps.length > 0){
        ldapUseCase.setRequiredUserGroup(String.join(",",usrGrps));
      }      
      extLdapUseCaseList.add(ldapUseCase);
    }

    /*
     * Use cases that are switched on by a parameter and may have user groups.
     */
    Map<String, Long> usecaseParamMap = new HashMap <> ();
      // Flags with optional groups map parameter name to type id; each flag's groups come from the
      // parameter with "_usergroup" appended.
      usecaseParamMap.put("uc_dashboardlogin", Long.valueOf(3l));

      usecaseParamMap.put("uc_samlloginldap", Long.valueOf(9l));
      usecaseParamMap.put("uc_restloginldap", Long.valueOf(10l));

      usecaseParamMap.put("uc_getprofiledata", Long.valueOf(5l));
      usecaseParamMap.put("uc_enrollmentldap", Long.valueOf(12l));
      usecaseParamMap.put("uc_ltaaccess", Long.valueOf(11l));

      // Signature Portal signer is ldap
      usecaseParamMap.put("uc_signatureportal_signer", Long.valueOf(14l));

      Set<Map.Entry<String, Long>> entrySet = usecaseParamMap.entrySet();
      // A HashMap has no fixed iteration order, so the use cases from this loop may come out in
      // any order.
      for (Map.Entry<String, Long> entry : entrySet)
      {
        String param = entry.getKey();
        if (Boolean.parseBoolean(getFirstParamValue(param)))
        {
          ExtLdapUseCase ldapUseCase = new ExtLdapUseCase();
          ldapUseCase.setExtLdapDirId(extLdapDirId);
          ldapUseCase.setExtLdapDirIndex(Long.valueOf(0l));
          ldapUseCase.setLdapUseCaseTypeId(entry.getValue());
          // Same comma join as above, for example "uc_dashboardlogin_usergroup" with "x" and "y"
          // gives "x,y".
          String usrGrps[] = getParameterValues(param + "_usergroup");
          if(usrGrps != null && usrGrps.length > 0){
            ldapUseCase.setRequiredUserGroup(String.join(",",usrGrps));
          }
          extLdapUseCaseList.add(ldapUseCase);
        }
      }

      /*
       * Check if paramater populated for remote signature is 'on'.
       */
      String checkRequiredUserGrp_remotesig = getFirstParamValue("uc_checkusergroup_remotesig");
      if (Boolean.parseBoolean(checkRequiredUserGrp_remotesig))
      {
        ExtLdapUseCase ldapUseCase = new ExtLdapUseCase();
        ldapUseCase.setExtLdapDirId(extLdapDirId);
        ldapUseCase.setExtLdapDirIndex(Long.valueOf(0l));
        ldapUseCase.setLdapUseCaseTypeId(Long.valueOf(7l));
        String usrGrp = getFirstParamValue("required_usergroup_remotesig");
        // For this and the next two flags a single group name is required; a missing or empty name
        // aborts with 400, naming the use case through LdapUseCaseTypeDao.
        if(StringUtil.isNullOrEmpty(usrGrp))
          throw new SecResultException("Cannot create create or update the ext ldapdir use case " + LdapUseCaseTypeDao.usecaseName(7) + " because requeired usergroupname is null", 400);
        else
          ldapUseCase.setRequiredUserGroup(usrGrp);   
        extLdapUseCaseList.add(ldapUseCase);
      }
      
      /*
       * Check if paramater populated for local signature is 'on'.
       */
      String checkRequiredUserGrp_localsig = getFirstParamValue("uc_checkusergroup_localsig");
      if (Boolean.parseBoolean(checkRequiredUserGrp_localsig))
      {
        ExtLdapUseCase ldapUseCase = new ExtLdapUseCase();
        ldapUseCase.setExtLdapDirId (extLdapDirId);
        ldapUseCase.setExtLdapDirIndex(Long.valueOf(0l));
        ldapUseCase.setLdapUseCaseTypeId(Long.valueOf(8l));
        String usrGrp = getFirstParamValue("required_usergroup_localsig");
        if(StringUtil.isNullOrEmpty(usrGrp))
          throw new SecResultException("Cannot create create or update the ext ldapdir use case " + LdapUseCaseTypeDao.usecaseName(8) + " because requeired usergroupname is null", 400);
        else
          ldapUseCase.setRequiredUserGroup(usrGrp);   
        extLdapUseCaseList.add(ldapUseCase);
      }
      
      /*
       * Check if paramater populated for docusign dsa is 'on'.
       */
      String checkRequiredUserGrp_docusigndsa = getFirstParamValue("uc_checkusergroup_docusigndsasig");
      if (Boolean.parseBoolean(checkRequiredUserGrp_docusigndsa))
      {
        ExtLdapUseCase ldapUseCase = new ExtLdapUseCase();
        ldapUseCase.setExtLdapDirId (extLdapDirId);
        ldapUseCase.setExtLdapDirIndex(Long.valueOf(0l));
        ldapUseCase.setLdapUseCaseTypeId(Long.valueOf(13l));
        String usrGrp = getFirstParamValue("required_usergroup_docusigndsasig");
        if(StringUtil.isNullOrEmpty(usrGrp))
          throw new SecResultException("Cannot create create or update the ext ldapdir use case " + LdapUseCaseTypeDao.usecaseName(13) + " because requeired usergroupname is null", 400);
        else
          ldapUseCase.setRequiredUserGroup(usrGrp);   
        extLdapUseCaseList.add(ldapUseCase);
      }
    
    return extLdapUseCaseList;
  }

  /**
   * Only GET, POST and DELETE are handled by this resource.
   */
  @Override
  protected Set <Integer> allowedMethods()
  {
    return methodsGetPostDelete;
  }

  /**
   * The path-id form renders the details page filled from result; otherwise the create page is
   * shown.
   */
  @Override
  public StringBuilder createHtml()
  {
    if (isUsingRestDefaults())
      return buildDetailsPage();
    else
      return buildCreatePage();
  }

  /**
   * Builds the update dialog plus details pattern and substitutes the current result, the auto
   * groups and the group lists. It reads autoGroupMap, so getDirectoryDetails must have run first
   * in this request.
   */
  private final StringBuilder buildDetailsPage()
  {
    StringBuilder html = getPatternText("pattern/pattern_extldapdir_dialog_create_update.html");
    html.append(getPatternText("pattern/pattern_extldapdir_details.html"));
    // The result map's values become placeholder replacements before the fixed keys below are
    // added.
    Map<String, String> replacePairs = toReplaceValues (result);
    replacePairs.put("%isUpdate%", String.valueOf(true));
    replacePairs.put("%useCasesWithGroups%", useCasesWithGroups);
    // Auto groups go out as JSON when present; an empty map gives "".
    if (!autoGroupMap.isEmpty())
      replacePairs.put("%autogroup%", Json.toJson(autoGroupMap, false, false));
    else  
      replacePairs.put("%autogroup%", "");
    // Strips the brackets from List.toString, for example ["A", "B"] gives "A, B"; an empty list
    // gives "[]" and then "".
    replacePairs.put("%loginDefaultGroups%", loginDefaultGroups.toString().substring(1, loginDefaultGroups.toString().length() - 1));
    replacePairs.put("%signatureDefaultGroups%", signatureDefaultGroups.toString().substring(1, signatureDefaultGroups.toString().length() - 1));
    replacePairs.put("%localSignatureDefaultGroups%", localSignatureDefaultGroups.toString().substring(1, localSignatureDefaultGroups.toString().length() - 1));
    replacePairs.put("%remoteSignatureDefaultGroups%", remoteSignatureDefaultGroups.toString().substring(1, remoteSignatureDefaultGroups.toString().length() - 1));
    // Uses the same bracket stripping for the default group names found in the organization.
    replacePairs.put("%foundDefaultGroups%", defaultGroupNames.toString().substring(1, defaultGroupNames.toString().length() - 1));
    StringUtil.replaceKeysEscaped(html, replacePairs);
    return html;
  }

  /**
   * Builds the empty create dialog: no URL, no auto groups, isUpdate false, and the same
   * group-list placeholders as the details page.
   */
  private final StringBuilder buildCreatePage()
  {
    StringBuilder html = getPatternText("pattern/pattern_extldapdir_dialog_create_update.html");
    Map <String, String> replacePairs = toReplaceValues (result);
    // A null replacement for %url%; how a null value is written is decided by
    // StringUtil.replaceKeysEscaped.
    replacePairs.put ("%url%", null);
    replacePairs.put("%autogroup%", "");
    replacePairs.put("%isUpdate%", "false");
    replacePairs.put("%loginDefaultGroups%", loginDefaultGroups.toString().substring(1, loginDefaultGroups.toString().length() - 1));
    replacePairs.put("%signatureDefaultGroups%", signatureDefaultGroups.toString().substring(1, signatureDefaultGroups.toString().length() - 1));
    replacePairs.put("%localSignatureDefaultGroups%", localSignatureDefaultGroups.toString().substring(1, localSignatureDefaultGroups.toString().length() - 1));
    replacePairs.put("%remoteSignatureDefaultGroups%", remoteSignatureDefaultGroups.toString().substring(1, remoteSignatureDefaultGroups.toString().length() - 1));
    replacePairs.put("%foundDefaultGroups%", defaultGroupNames.toString().substring(1, defaultGroupNames.toString().length() - 1));
    StringUtil.replaceKeysEscaped(html, replacePairs);
    // The rendered result item is appended after the placeholders have been replaced, so it is not
    // subject to substitution.
    html.append(renderItem(result, "extldapdir", true));
    return html;
  }
}
