/*
 * Runs a search against an external LDAP directory for a POST request and answers with a list of
 * matched groups, users and organizational units. doPost checks the permission, reads the search
 * parameters, and gets an LdapConnector from one of two sources: a directory configuration sent in
 * the request body and built by buildExtLdapDir, or a stored directory looked up by id. The
 * comma-separated searchFor value selects which of the three queries run. Each hit becomes a small
 * map added to one list, which is stored under "result". GET and DELETE are refused.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.ExtLdapDir;

/**
 * This class handles searches in an external LDAP directory.
 */
public class ExtLdapSearchRestHandler extends AbstractRestHandler {

    /* -------------------------------------------------------------------------- */
    /*                     HTML or rest methods                                   */
    /* -------------------------------------------------------------------------- */
    @Override
    protected void doGet(RequestContext context, Connection connection) throws SecResultException {
        throw methodNotAllowed();
    }
    
    @Override
    protected void doPost(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {
        //check permission
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.LDAPEntity.searchExtLdapDirectory", context, connection)) {
            // The permission check comes before any parameter is read, so a caller without the
            // permission gets a 403 before any directory is contacted.
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to search ext ldap directory.", 403);
        }
        
        List<Map<String, Object>> items = new ArrayList<>();

        
        String searchTerm = this.getRequest().getStringParameter("searchTerm");
        String searchFor = getFirstParamValue("searchFor");
        String searchWithMail = getFirstParamValue("searchWithMail");
        // A missing or empty searchWithMail leaves false; any other value goes through
        // Boolean.parseBoolean, so only a case-insensitive "true" turns it on, e.g. "yes" gives
        // false.
        boolean searchWithMailBool = false;
        if (searchWithMail != null && !searchWithMail.isEmpty()) {
            searchWithMailBool =  Boolean.parseBoolean(searchWithMail);
        }
        
        // Without searchFor no directory is contacted and the response carries an empty result
        // list.
        if(searchFor != null && !searchFor.isEmpty()) {
            
            ExtLdapDirService extLdapDirService = new ExtLdapDirService(context, this.getNameKeys());
            LdapConnector ldapConnector = null;
            // Check for parameters sent in the body of the post
            if (getFirstParamValue("url") != null) {
                // Test configuration with parameters sent by post.
                ExtLdapDir ldapDir =  null;
                // If a userpwd parameter is present, or there is no id to look up, the
                // configuration comes entirely from the request; otherwise the stored directory
                // may supply a fallback password.
                if ( getFirstParamValue("userpwd") != null || getRequest().getParameter("id") == null ) {
                    // password was provided or there is no existing directory to take it from
                    ldapDir = buildExtLdapDir(null, context, connection, null); 
                } else {
                    // passwd was not provided. Search for the old one; it is only reused for the stored directory url.
                    ExtLdapDir oldLdapDir = extLdapDirService.getDirectory(Long.valueOf(getRequest().getStringParameter("id")), getSessionOrgId(), connection);
                    // The stored password is reused only when the posted url equals the stored
                    // one; with a changed url the fallback is null, so the directory gets no
                    // password.
                    String storedPwd = getFirstParamValue("url").equals(oldLdapDir.getUrl()) ? oldLdapDir.getPasswd() : null;
                    ldapDir = buildExtLdapDir(null, context, connection, storedPwd); 
                }
                ldapConnector = ExtLdapDirService.toConnector(ldapDir);
            } else {
                // Here the id is parsed with Long.decode, which also accepts forms like "0x1F",
                // while the branch above uses Long.valueOf; a non-numeric id throws
                // NumberFormatException.
                ldapConnector = extLdapDirService.getConnectorById(Long.decode(getRequest().getStringParameter("id")), getSessionOrgId(), true, connection);
            }

            // Tokens are matched exactly, so "user,group" runs both queries but "user, group" with
            // a space runs only the user query; results always come in the order groups, users,
            // units.
            List<String> searchForListTmp = Arrays.asList(searchFor.split(","));

            if (searchForListTmp.contains("group")) {
                List<Map<String, List<byte[]>>> groups = ldapConnector.queryUserGroups(searchTerm);
                for (Map<String, List<byte[]>> g : groups) {
                    Map<String, Object> group = new HashMap<>();
                    // Both id and text take the first cn value of the entry, decoded as UTF-8.
                    group.put("id" , new String(g.get("cn").get(0), StandardCharsets.UTF_8));
                    group.put("type", "group");
                    group.put("text", new String(g.get("cn").get(0), StandardCharsets.UTF_8));
                    items.add(group);
                }
            }

            if (searchForListTmp.contains("user")) {
                List<OAuthUserData> users;
                // A ParseException from the user query is only trace-logged, so groups and units
                // found in the same request are still returned.
                try {
                    users = ldapConnector.queryUsers(searchTerm, searchWithMailBool);
                    for (OAuthUserData u : users) {
                        Map<String, Object> group = new HashMap<>();
                        group.put("type", "user");
                        // The name is the first element of the cn claim, which is cast to a List.
                        group.put("name", ((List)u.getClaims().get("cn")).get(0) );
                        items.add(group);
                    }
                } catch (ParseException e) {
                    Logger.logTrace("ParseException on search Users in LDAP for searchTerm " + searchTerm);
                }

            }

            if (searchForListTmp.contains("ou")) {
                List<Map<String, List<byte[]>>> ous = ldapConnector.queryOrganizationalUnits(searchTerm);

                for (Map<String, List<byte[]>> ou : ous) {
                    Map<String, Object> out = new HashMap<>();
                    out.put("type", "ou");
                    // Each unit is reported by the first value of its ou attribute, decoded as
                    // UTF-8.
                    out.put("name", new String(ou.get("ou").get(0), StandardCharsets.UTF_8));
                    items.add(out);
                }
            }
        }
        // Set on every POST that passes the permission check, even when searchFor was missing and
        // the list is empty.
        result.put("result", items);
    }

    /**
     * Creates an ExtLdapDir from the request parameters.
     *
     * @param customData not used
     * @param pwdFallback password used when the request contains none
     *
     * @return ExtLdapDir
     */
    private final ExtLdapDir buildExtLdapDir(List<String> customData, RequestContext context, Connection connection, String pwdFallback) {
        String nestedGroupsDepthString = getFirstParamValue("nestedgroupsdepth");
        Long nestedGroupsDepth = null;
        // A non-numeric depth is logged and left null instead of failing the request, e.g. "3"
        // sets 3 while "abc" sets no depth.
        try {
            if (nestedGroupsDepthString != null) {
                nestedGroupsDepth = Long.valueOf(nestedGroupsDepthString);
            }
        } catch(Exception e) {
                Logger.logError("The LDAP parameter nestedgroupsdepth '" + nestedGroupsDepthString + "' is no integer.");
        }

        ExtLdapDir extLdapDir = new ExtLdapDir();
        extLdapDir.setOrgId(this.getSessionOrgId());
        extLdapDir.setUrl(getFirstParamValue("url"));
        extLdapDir.setLogin(getFirstParamValue("login"));
        extLdapDir.setUsersBaseDN(getFirstParamValue("usersbasedn"));
        extLdapDir.setUserGroupBaseDN(getFirstParamValue("usergroupbasedn"));
        extLdapDir.setObjectClassUser(getFirstParamValue("objectclassuser"));
        extLdapDir.setAttrAccountName(getFirstParamValue("attraccountname"));
        extLdapDir.setAttrUserMemberOf(getFirstParamValue("attrusermemberof"));
        extLdapDir.setObjectClassGroup(getFirstParamValue("objectclassgroup"));
        extLdapDir.setObjectClassGroup(getFirstParamValue("objectclassgroup"));
        extLdapDir.setAttrGroupName(getFirstParamValue("attrgroupname"));
        extLdapDir.setAttrGroupMember(getFirstParamValue("attrgroupmember"));
        extLdapDir.setNestedGroupsDepth(nestedGroupsDepth);
        // Boolean.valueOf gives false for a missing value or anything other than a
        // case-insensitive "true", so resolveName is off by default.
        extLdapDir.setResolveName(Boolean.valueOf(getFirstParamValue("resolvename")));
        extLdapDir.setAttrOuDescription(getFirstParamValue("attrouname"));
        extLdapDir.setAttrOuName(getFirstParamValue("objectclassou"));

        String password = getFirstParamValue("userpwd");
        
        // A non-empty userpwd wins; otherwise the fallback applies, and with neither the password
        // stays unset.
        if (!StringUtil.isNullOrEmpty(password)) {
            extLdapDir.setPasswd(password);
        } else if (pwdFallback != null) {
            // keep old password
            extLdapDir.setPasswd(pwdFallback);
        }

        return extLdapDir;
    }
   
    @Override
    protected void doDelete(RequestContext context, Connection connection) throws SecResultException {
        throw methodNotAllowed();
    }

    @Override
    public TemplatePage createPage(RequestContext context, Connection connection) {
        return new AdminDashboardPage(this, connection);
    }

    @Override
    protected String[] getInfoParamNames() {
        return null;
    }

    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPostPut;
    }

    @Override
    public StringBuilder createHtml() {
        return null;
    }
    
}
