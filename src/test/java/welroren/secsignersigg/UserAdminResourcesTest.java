/*
 * Drives the administration REST resources for users, user groups, external groups, PIN accounts,
 * the deleted-name block list, smart card profiles, statistics and contingents. Requests take the
 * same path the web server uses, against a database opened for this test class. A one-time setup
 * inserts an administrator and a second user with a PIN account, grants the administrators' group
 * the listed rights and logs in. Each test then sends requests through that one session and checks
 * the returned maps. Where a test needs extra rights or rows, it writes them with SQL and commits
 * before calling. The ids written in the setup depend on the tables starting empty.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The user, user group, PIN account, statistic and smart card REST resources as the resolver finds them for
 * their URL, run for a logged-in administrator (a session as a PIN login makes it) against the
 * shipped tables in a database of their own on the PostgreSQL server of this machine.
 */
class UserAdminResourcesTest extends AdminRequestTest {

    /** The rights of the administrators' group. */
    private static final String[] RIGHTS = {
        "welroren.secsignid.rest.v1.PINAccount.getPINAccountList",
        "welroren.secsignid.rest.v1.PINAccount.getPINAccountDetails",
        "welroren.secsignid.rest.v1.PINAccount.createPINAccount",
        "welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus",
        "welroren.secsignid.rest.v1.PINAccount.lockUser",
        "welroren.secsignid.rest.v1.User.getUserDetails",
        "welroren.secsignid.rest.v2.DeletedSecSignIdBlockList.getBlockList",
        "welroren.secsignid.rest.v2.DeletedSecSignIdBlockList.updateBlockList",
        "welroren.secsignid.rest.v1.SmartcardProfile.createSmartcardProfile",
        "welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileDetails",
        "welroren.secsignid.rest.v1.SmartcardProfile.updateSmartcardProfile",
        "welroren.secsignid.rest.v1.SmartcardProfile.deleteSmartcardProfile",
        "welroren.secsignid.rest.v1.Statistic.getSecSignIdStatistic",
        "welroren.secsignid.rest.v2.UserContingent.getUserContingent",
        "welroren.secsignid.rest.v2.UserContingent.createUserContingent",
        "welroren.secsignid.rest.v2.UserContingentHistory.getUserContingentHistory",
        "welroren.secsignid.rest.v1.UserGroup.getGroupList",
        "welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails",
        "welroren.secsignid.rest.v1.UserGroup.createUserGroup",
    };

    @BeforeAll
    static void openDatabaseWithAdministrator() throws Exception {
        // The settings name the database used only by this class.
        ctx = StartedServer.open(StartedServer.settings("userresttest"));

        // The connection stays open for the class; tests use it to insert rows and count them
        // directly.
        conn = ctx.openConnection();
        // the ids are the ones generated in the empty tables: 1, 2, ...
        StartedServer.insertAdmin(conn, "SysAdmin", 1, true, "ada.admin");
        // the administrator's SecSign ID with a status change in its history
        StartedServer.sql(conn, "INSERT INTO secpki.userstatushistory(useridid, userstatustypeid, statusdescription, statuschangedate) VALUES (?, ?, ?, now() - CAST(? AS interval))",
                1, 2, "locked for a test", "1 day");
        // a PIN account as a licensed creation leaves it
        StartedServer.sql(conn, "INSERT INTO secpki.person(lastname) VALUES (?)", "apiclient");
        // The PIN account's user ID: organisation 1, type 1 and person 2, the person row inserted
        // just above. It becomes user ID 2.
        StartedServer.sql(conn, "INSERT INTO secpki.userid(orgid, useridtypeid, personid) VALUES (?, ?, ?)", 1, 1, 2);
        // Status type 1 with no PIN errors; a later test changes the account to status 2.
        StartedServer.sql(conn, "INSERT INTO secpki.userstatus(userstatustypeid, useridid, pinerrorcount, statuschangedate) VALUES (?, ?, ?, now())",
                1, 2, 0);
        // The first pin row gets id 1, which the tests address as PinAccount/1.
        StartedServer.sql(conn, "INSERT INTO secpki.pin(orgid, useridid, extaccountname) VALUES (?, ?, ?)", 1, 2, "apiclient");
        // Grants every entry of RIGHTS to group 1; the tests add further rights only where they
        // need them.
        StartedServer.grantRights(conn, 1, RIGHTS);
        // The session from this login is kept in admin, which every call below uses.
        login(new WebServer(false));
    }

    /** Runs a request as the web server does: the resolver's class for the path, the administrator's session. */
    private static Map<String, Object> call(String method, String pathAndQuery, String form) throws Exception {
        // Every request is sent form-urlencoded through the administrator's session. GET and
        // DELETE pass a null body.
        return call(admin, method, pathAndQuery, "application/x-www-form-urlencoded", form);
    }

    @Test
    void pinAccountCreationStaysBehindTheLicenceAndAnAccountIsShownAndLocked() throws Exception {
        // The create right is granted, so a refusal naming the licence shows that the licence, not
        // the rights, stops the creation.
        SecResultException refused = assertThrows(SecResultException.class,
                () -> call("POST", "rest/v1/PinAccount?name=newclient&pin=73194682", ""));
        assertTrue(refused.getMessage().contains("licence"), refused.getMessage());

        Map<String, Object> details = call("GET", "rest/v1/PinAccount/1", null);
        assertTrue(details.toString().contains("apiclient"), details.toString());

        // Setting status 2 on account 1 is read back as 2L, since assertEquals needs the same
        // boxed type as the value returned.
        call("POST", "rest/v1/PinAccount/1?update=status&status=2", "");
        Map<String, Object> locked = call("GET", "rest/v1/PinAccount/1", null);
        assertEquals(2L, ((Map<?, ?>) locked.get("status")).get("statustypeid"), locked.toString());
    }

    @Test
    void userDetailsShowThePersonStatusAndGroups() throws Exception {
        // The groups and person flags ask for the related data. The check looks for the person's
        // name part and the group SysAdmin.
        Map<String, Object> user = call("GET", "rest/v1/User/1?groups&person", null);
        assertTrue(user.toString().contains("Admin"), user.toString());
        assertTrue(user.toString().contains("SysAdmin"), user.toString());
    }

    @Test
    void createdUserGroupIsListedAndShownByItsName() throws Exception {
        // The group list is keyed by group name, and its id must match the one the create call
        // returned.
        Object id = call("POST", "rest/v1/UserGroup?group=Auditors", "").get("id");
        assertNotNull(id);
        Map<String, Object> groups = call("GET", "rest/v1/UserGroup", null);
        assertEquals(id, ((Map<?, ?>) groups.get("Auditors")).get("id"), groups.toString());
        assertTrue(groups.containsKey("SysAdmin"), groups.toString());

        Map<String, Object> group = call("GET", "rest/v1/UserGroup/Auditors", null);
        assertEquals(id, group.get("id"), group.toString());
        // A new group has no members, so its users entry is an empty list.
        assertEquals(List.of(), group.get("users"), group.toString());
    }

    @Test
    void userGroupCountsTheExternalGroupsMappedToItInTheListAndItsDetails() throws Exception {
        // Mapping external groups needs two more rights, committed before the requests that check
        // them.
        StartedServer.grantRights(conn, 1, "welroren.secsignid.rest.v1.ExtUserGroup.createExtUserGroup",
                "welroren.secsignid.rest.v1.GenericUserGroup.createGenericUserGroup");
        ctx.commit(conn);
        Object id = call("POST", "rest/v1/UserGroup?group=Readers", "").get("id");
        // Maps an external group of type 1 and provider 1 onto the new group. Both the list and
        // the details must then count one.
        call("POST", "rest/v1/ExtUserGroup?extusergroupname=Reading&extusergrouptypeid=1&extusergroupprovid=1&usergroupid=" + id, "");
        assertEquals(1L, ((Map<?, ?>) call("GET", "rest/v1/UserGroup", null).get("Readers")).get("numextusergroups"));
        assertEquals(1L, call("GET", "rest/v1/UserGroup/" + id, null).get("numextusergroups"));
    }

    @Test
    void blockedUserNameIsListedAndRemovedAgain() throws Exception {
        // The block list is keyed by position as a string, starting at "0".
        call("POST", "rest/v2/DeletedSecSignIdBlockList?username=gone.user&reason=left", "");
        Map<String, Object> list = call("GET", "rest/v2/DeletedSecSignIdBlockList", null);
        assertEquals(1, list.size(), list.toString());
        assertEquals("left", ((Map<?, ?>) list.get("0")).get("deleteReason"), list.toString());

        call("DELETE", "rest/v2/DeletedSecSignIdBlockList/Username/gone.user", null);
        assertTrue(call("GET", "rest/v2/DeletedSecSignIdBlockList", null).isEmpty());
        // A name no longer on the list cannot be removed again; the refusal carries HTTP status
        // 400.
        SecResultException unknown = assertThrows(SecResultException.class,
                () -> call("DELETE", "rest/v2/DeletedSecSignIdBlockList/Username/gone.user", null));
        assertEquals(400, unknown.getHttpStatus());
    }

    @Test
    void smartcardProfileAndItsCertificateProfileMappingAreCreatedShownAndDeleted() throws Exception {
        // The profile has a token label, a user PIN of length 6 and a random user PIN. Its id
        // comes back in the response.
        Map<String, Object> created = call("POST",
                "rest/v1/SmartcardProfile?profilename=Staff&tokenlabel=STAFF&userpinlen=6&genrandomuserpin=true", "");
        Object id = created.get("id");
        assertNotNull(id, created.toString());

        Map<String, Object> details = call("GET", "rest/v1/SmartcardProfile/" + id, null);
        assertTrue(details.toString().contains("STAFF"), details.toString());

        // the card's key and certificate labels for a certificate profile
        call("POST", "rest/v1/SmartcardCertProfileMapping?smartcardprofileid=" + id
                + "&certprofileid=7&keylabel=SIGKEY&certlabel=SIGCERT", "");
        // The mapping is addressed by the smart card profile id, then the certificate profile id.
        Map<String, Object> mapping = call("GET", "rest/v1/SmartcardCertProfileMapping/" + id + "/7", null);
        assertTrue(mapping.toString().contains("SIGKEY"), mapping.toString());

        call("DELETE", "rest/v1/SmartcardProfile/" + id, null);
        // Deleting the profile makes a later read of it fail.
        assertThrows(SecResultException.class, () -> call("GET", "rest/v1/SmartcardProfile/" + id, null));
    }

    @Test
    void statisticListsTheCurrentStatusAndItsHistory() throws Exception {
        // The status list has two entries, and the second is the history row the setup dated one
        // day back.
        Map<String, Object> statistic = call("GET", "rest/v1/SecSignIdStatistic/ada.admin?userstatus", null);
        java.util.List<?> statuses = (java.util.List<?>) statistic.get("userstatuslist");
        assertEquals(2, statuses.size(), statistic.toString());
        assertTrue(statuses.get(1).toString().contains("locked for a test"), statuses.toString());
    }

    @Test
    void statisticListsTheLoginsOfTheLoginUseTypes() throws Exception {
        // Two uses of user ID 1, of types 3 and 28, both count as logins, so the login list has
        // two entries.
        StartedServer.sql(conn, "INSERT INTO secpki.secsigniduse(secsignidid, datecreated, secsignidusetypeid, servicestatedaddr) VALUES"
                + " (?, now(), ?, ?), (?, now(), ?, ?)", 1, 3, "portal.example", 1, 28, "wiki.example");
        ctx.commit(conn);
        List<?> logins = (List<?>) call("GET", "rest/v1/SecSignIdStatistic/ada.admin?logins", null).get("loginlist");
        assertEquals(2, logins.size(), logins.toString());
    }

    @Test
    void softSignUnitListAndUserSearchStayBehindTheSignaturePortalLicence() throws Exception {
        // Each path must be refused with HTTP 405, raised as RestException and not as
        // SecResultException.
        for (String path : new String[] {"rest/v1/SoftSignUnit?sealonly=true", "rest/signatureportal/v1/UserSearchHandler?key=ada"}) {
            RestException refused = assertThrows(RestException.class, () -> call("GET", path, null));
            assertEquals(405, refused.getHttpStatus(), path);
        }
    }

    @Test
    void userContingentIsCreatedShownAndItsHistoryListed() throws Exception {
        // No contingent exists before the assignment. The POST sets 5 simple and 2 advanced
        // signatures and 0 for every other kind.
        assertEquals(Boolean.FALSE, call("GET", "rest/v2/UserContingent/Assign?username=ada.admin", null).get("usercontingentexists"));
        call("POST", "rest/v2/UserContingent/Assign?username=ada.admin&simpleSig=5&advancedSig=2&advancedSeal=0"
                + "&qualifiedSealId=0&qualifiedSig=0&qualifiedSeal=0&simpleRmtSig=0&advancedRmtSig=0&qualifiedRmtSig=0"
                + "&qualifiedRmtSeal=0&identification=0", "");

        Map<String, Object> contingent = call("GET", "rest/v2/UserContingent/Assign?username=ada.admin", null);
        assertEquals(Boolean.TRUE, contingent.get("usercontingentexists"), contingent.toString());
        // Counts come back as strings, so the expected value is "5", not a number.
        assertEquals("5", contingent.get("simpleSig"), contingent.toString());

        // The history of the administrator's contingent has one entry, the assignment just made.
        Map<String, Object> history = call("GET", "rest/v2/UserContingentHistoryHandler/ada.admin", null);
        assertEquals(1, history.size(), history.toString());
        // the contingent's users and the SMS history of the session's own SecSign ID
        assertEquals("ada.admin", ((Map<?, ?>) call("GET", "rest/v2/UserContingentUsers", null).get("1")).get("secSignId"));
        assertEquals("ada.admin", call("GET", "rest/v2/SmsHistory", null).get("smshistoryuser"));
    }

    @Test
    void contingentHistoryEntryIsDescribedInWords() throws Exception {
        // a contingent of the PIN account's user with one entry: ada.admin used 1 simple and 2 advanced signatures
        long contingentId = StartedServer.insert(conn, "INSERT INTO secpki.usercontingent(orgid, admin) VALUES (?, ?)", 1L, 2L);
        // The row stores the used signatures as negative counts, -1 simple and -2 advanced, with
        // all others 0. The handler writes them as positive counts in words: "1 simple signature"
        // and "2 advanced signatures".
        StartedServer.sql(conn, "INSERT INTO secpki.usrcntngnthistry(usercontingentid, username, useridid, datecreated, simplesig,"
                + " advancedsig, advancedseal, qualifiedsealid, qualifiedsig, qualifiedseal, simplermtsig, advancedrmtsig,"
                + " qualifiedrmtsig, qualifiedrmtseal, identification) VALUES (?, ?, ?, now(), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                contingentId, "ada.admin", 1L, -1L, -2L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
        ctx.commit(conn);

        // Here the path segment is the contingent's numeric id, where the previous test passed a
        // user name.
        Map<String, Object> history = call("GET", "rest/v2/UserContingentHistoryHandler/" + contingentId, null);
        assertEquals(1, history.size(), history.toString());
        assertEquals("ada.admin used 1 simple signature and 2 advanced signatures.",
                ((Map<?, ?>) history.values().iterator().next()).get("content"), history.toString());
    }

    @Test
    void externalUserGroupGetsItsGenericGroupIsListedWithItsMappingAndDeletedWithIt() throws Exception {
        String rights = "welroren.secsignid.rest.v1.ExtUserGroup.";
        // Listing and deleting external groups need their own rights on top of creating them.
        StartedServer.grantRights(conn, 1, rights + "createExtUserGroup", rights + "getExtUserGroupList", rights + "deleteExtUserGroup",
                "welroren.secsignid.rest.v1.GenericUserGroup.createGenericUserGroup");
        ctx.commit(conn);
        // The external group is mapped onto local group 1, which the list later shows as SysAdmin.
        Object id = call("POST", "rest/v1/ExtUserGroup?extusergroupname=Staff&extusergrouptypeid=1&extusergroupprovid=1&usergroupid=1", "").get("id");
        // The external group list is keyed by the group's id as a string.
        Map<?, ?> listed = (Map<?, ?>) call("GET", "rest/v1/ExtUserGroup", null).get(String.valueOf(id));
        assertTrue(((Map<?, ?>) listed.get("mappedlocalusergroups")).containsKey("SysAdmin"), listed.toString());
        // Creating the external group also created a generic group of type 2 that refers to it,
        // counted here straight in SQL.
        String generic = "SELECT count(*) FROM secpki.genericusergroup WHERE genusergrouptypeid = ? AND referenceid = ?";
        assertEquals(1, StartedServer.sql(conn, generic, 2, id));

        call("DELETE", "rest/v1/ExtUserGroup/" + id, null);
        // After the delete, the generic group row and the external group row must both be gone, so
        // their counts add to zero.
        assertEquals(0, StartedServer.sql(conn, generic, 2, id) + StartedServer.sql(conn, "SELECT count(*) FROM secpki.extusergroup WHERE extusergroupid = ?", id));
    }
}
