/*
 * Sends SecPKI API request objects as the administrator of a newly created organisation and checks
 * the answers against rows written and read with direct SQL. admin() creates that organisation and
 * a user ID once and keeps them for all tests. Every request runs through
 * SecPkiApiRequestsTest.execute with that user, and the local execute additionally requires status
 * 0. Tests that expect a refusal call the shared executor directly and inspect the status or
 * message themselves. Rows are not removed afterwards, so checks compare against this
 * organisation's rows or against IDs just created.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

import welroren.bo.AlertAdmin;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.ExtSecSignId;
import welroren.user.bo.ExtSecSignIdServ;
import welroren.user.bo.OrgPersonData;
import welroren.user.bo.Person;
import welroren.user.bo.PersonDataChoice;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.ReqGetUserStatusHistory;
import welroren.user.bo.ResGetUserStatusHistory;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserPersonCert;
import welroren.workflow.bo.DataItemAccess;

/**
 * SecPKI API requests of PKIUserSecAppServer that list and change an organisation's settings, run
 * through their handler behind the licence and access check against the test database.
 */
class PkiUserRequestsATest {

    /**
     * Set once by admin() and then shared by all tests of the class.
     */
    private static UserId admin;

    /** An administrator of an organisation of its own. */
    private static synchronized UserId admin() throws Exception {
        // The synchronized method and the null check ensure the organisation and its user row are
        // inserted only once, even if tests run in parallel.
        if (admin == null) {
            StartedServer.start();
            admin = new UserId();
            sql("INSERT INTO secpki.org(shortname, name) VALUES (?, ?)", "parta", "Part A org");
            // The new organisation's ID is read back as the highest orgid. This holds only while
            // no other insert into that table runs in between.
            admin.setOrgId(sql("SELECT max(orgid) FROM secpki.org"));
            // The user ID row is attached to the new organisation; its ID is read back the same
            // way.
            sql("INSERT INTO secpki.userid(orgid, useridtypeid) VALUES (?, ?)", admin.getOrgId(), 1);
            admin.setId(sql("SELECT max(useridid) FROM secpki.userid"));
        }
        return admin;
    }

    /**
     * The server is started before every statement, so a test may call sql before admin(). The
     * number returned serves as a count, an ID or a single column value, depending on the
     * statement.
     */
    private static long sql(String sql, Object... values) throws Exception {
        StartedServer.start();
        return StartedServer.sql(sql, values);
    }

    private static SecPKIResponse execute(welroren.secpki.api.SecPKIRequest request) throws Exception {
        // Java evaluates the arguments left to right, so the request is built before admin() runs,
        // and that call may create the administrator.
        SecPKIResponse answer = (SecPKIResponse) SecPkiApiRequestsTest.execute(request, admin());
        // Status 0 means success. On failure, the status text becomes the assertion message.
        assertEquals(0, answer.getStatusCode(), answer.getStatusMsg());
        return answer;
    }

    @Test
    void scheduleOfAServerProcessIsListedAndDeleted() throws Exception {
        // A schedule and one period are inserted directly, and the list request finds the schedule
        // by its server process name.
        sql("INSERT INTO secpki.schedule(orgid, serverprocess, description) VALUES (?, ?, ?)", admin().getOrgId(), "partA.batch", "Part A batch");
        long scheduleId = sql("SELECT max(scheduleid) FROM secpki.schedule");
        sql("INSERT INTO secpki.scheduleperiod(scheduleid, startdayofweekid, starthour, startminute, interval) VALUES (?, ?, ?, ?, ?)",
                scheduleId, 1, 2, 0, 60);
        ScheduleListRequest list = new ScheduleListRequest();
        list.setScheduleName("partA.batch");
        ScheduleListResponse schedules = (ScheduleListResponse) execute(list);
        assertEquals(1, schedules.getSchedules().size());
        assertEquals(scheduleId, schedules.getSchedules().get(0).getScheduleId());
        DeleteScheduleRequest delete = new DeleteScheduleRequest();
        // The delete request takes an int ID, so the long key is narrowed.
        delete.setScheduleId((int) scheduleId);
        execute(delete);
        assertEquals(0, sql("SELECT count(*) FROM secpki.schedule WHERE scheduleid = ?", scheduleId));
        // Deleting the schedule must also remove its period rows.
        assertEquals(0, sql("SELECT count(*) FROM secpki.scheduleperiod WHERE scheduleid = ?", scheduleId));
    }

    @Test
    void alertSettingIsStoredForTheRequestersOrganisationAndListed() throws Exception {
        // Only the alert type and the address are set, with no organisation. The count below shows
        // the organisation is taken from the requester.
        AlertAdmin alert = new AlertAdmin();
        alert.setAlertTypeId(1L);
        alert.setMailTo("alerts@parta.example");
        InsertAlertAdminRequest insert = new InsertAlertAdminRequest();
        insert.setAlertAdmin(alert);
        execute(insert);
        AlertAdminListResponse alerts = (AlertAdminListResponse) execute(new AlertAdminListRequest());
        assertEquals(1, alerts.getAlerts().size());
        assertEquals("alerts@parta.example", alerts.getAlerts().get(0).getMailTo());
        // Exactly one alert row for this organisation, matching the single entry listed.
        assertEquals(1, sql("SELECT count(*) FROM secpki.alertadmin WHERE orgid = ?", admin().getOrgId()));
    }

    @Test
    void statusHistoryOfAUserIdIsListed() throws Exception {
        // One history row with status type 2 for the administrator's user ID. Its date comes from
        // the database clock.
        sql("INSERT INTO secpki.userstatushistory(useridid, userstatustypeid, statusdescription, statuschangedate) VALUES (?, ?, ?, now())",
                admin().getId(), 2, "locked by part A");
        ReqGetUserStatusHistory request = new ReqGetUserStatusHistory();
        // The request takes the user ID as an int.
        request.setUserIdId(admin().getId().intValue());
        ResGetUserStatusHistory history = (ResGetUserStatusHistory) execute(request);
        assertEquals(1, history.getUserStatusHistoryList().size());
        assertEquals("locked by part A", history.getUserStatusHistoryList().get(0).getStatusDescription());
    }

    @Test
    void administratorWithoutSysAdminGroupListsItsOwnOrganisation() throws Exception {
        // Without a sysadmin group, only the administrator's own organisation is answered: one
        // entry labelled with its short name.
        OrgListResponse orgs = (OrgListResponse) execute(new AdminOrgListRequest());
        assertEquals(1, orgs.getOrgs().length);
        assertEquals("parta", orgs.getLabels()[0]);
    }

    @Test
    void countryListHoldsTheCountryNames() throws Exception {
        // A country is added directly. The list is checked only for containment, so other country
        // rows do not disturb the test.
        sql("INSERT INTO secpki.country(shortname2, shortname3, name) VALUES (?, ?, ?)", "PA", "PAA", "Partaland");
        StringListResponse countries = (StringListResponse) execute(new CountryListRequest());
        assertTrue(java.util.Arrays.asList(countries.getTags()).contains("Partaland"));
    }

    @Test
    void dataProcessSubTreeIsListedDownToTheDepthLimitAndAUserGroupsAccessToIt() throws Exception {
        sql("INSERT INTO secpki.dataprocess(shortname) VALUES (?)", "partA");
        long top = sql("SELECT max(dataprocessid) FROM secpki.dataprocess");
        // Three levels: top, its child and the child's own child, which is addressed as top + 1.
        // This holds only while the IDs are handed out in sequence with nothing inserted in
        // between.
        sql("INSERT INTO secpki.dataprocess(shortname, parentid) VALUES (?, ?)", "child", top);
        sql("INSERT INTO secpki.dataprocess(shortname, parentid) VALUES (?, ?)", "grandchild", (top + 1));
        DataProcessSubTreeWithMaxDepthLimitRequest limited = new DataProcessSubTreeWithMaxDepthLimitRequest();
        // The top node's ID goes in through setOffset and the depth through setLimit. With limit
        // 1, the top and its child are answered (2 items); without a limit, all 3 down to the
        // grandchild.
        limited.setOffset((int) top);
        limited.setLimit(1);
        assertEquals(2, ((RawListResponse) execute(limited)).getItems().size());
        DataProcessSubTreeRequest whole = new DataProcessSubTreeRequest();
        whole.setOffset((int) top);
        assertEquals(3, ((RawListResponse) execute(whole)).getItems().size());

        sql("INSERT INTO secpki.usergroup(orgid, name) VALUES (?, ?)", admin().getOrgId(), "Part A group");
        long group = sql("SELECT max(usergroupid) FROM secpki.usergroup");
        // The new group gets access to the child node.
        sql("INSERT INTO secpki.processaccess(dataprocessid, usergroupid) VALUES (?, ?)", (top + 1), group);
        ProcessAccessListRequest accesses = new ProcessAccessListRequest();
        // The group's ID goes in through setProcessId. The answer holds the one access, naming the
        // child node's ID.
        accesses.setProcessId((int) group);
        ProcessAccessResponse answer = (ProcessAccessResponse) execute(accesses);
        assertEquals(1, answer.getProcessAccesses().size());
        assertEquals(top + 1, answer.getProcessAccesses().get(0).getDataProcessId());
    }

    @Test
    void dataItemSubTreeHoldsTheItemsBelowItAndAnUnknownItemIsRefused() throws Exception {
        sql("INSERT INTO secpki.dataitem(shortname, orgid) VALUES (?, ?)", "folder", admin().getOrgId());
        long top = sql("SELECT max(dataitemid) FROM secpki.dataitem");
        // The second item sits below the first, so the subtree from top holds 2 items.
        sql("INSERT INTO secpki.dataitem(shortname, orgid, parentid) VALUES (?, ?, ?)", "file", admin().getOrgId(), top);
        DataItemSubTreeRequest request = new DataItemSubTreeRequest();
        request.setOffset((int) top);
        assertEquals(2, ((RawListResponse) execute(request)).getItems().size());
        // 999999 is an ID no row is expected to have. The answer carries status -1 and a message
        // naming the ID, so the shared executor is called directly.
        request.setOffset(999999);
        SecPKIResponse unknown = (SecPKIResponse) SecPkiApiRequestsTest.execute(request, admin());
        assertEquals(-1, unknown.getStatusCode());
        assertTrue(unknown.getStatusMsg().contains("no entry with the ID 999999"), unknown.getStatusMsg());
    }

    @Test
    void companiesAreThoseOfThePersonsOfTheRequestersOrganisation() throws Exception {
        sql("INSERT INTO secpki.person(lastname, organizationname) VALUES (?, ?)", "Worker", "Acme");
        // A person whose user ID belongs to this organisation.
        sql("INSERT INTO secpki.userid(orgid, useridtypeid, personid) VALUES (?, ?, (SELECT max(personid) FROM secpki.person))",
                admin().getOrgId(), 1);
        sql("INSERT INTO secpki.person(lastname, organizationname) VALUES (?, ?)", "Stranger", "Elsewhere Inc");
        // The second person's user ID belongs to an organisation 1000 IDs further on, so that
        // person's company must not be answered.
        sql("INSERT INTO secpki.userid(orgid, useridtypeid, personid) VALUES (?, ?, (SELECT max(personid) FROM secpki.person))",
                (admin().getOrgId() + 1000), 1);
        StringListResponse2 companies = (StringListResponse2) execute(new CompaniesRequest());
        // The list must match exactly: only the company of this organisation's person.
        assertEquals(java.util.List.of("Acme"), companies.getNames());
    }

    @Test
    void pinAccountsOfTheOrganisationAreMappedToTheirUsers() throws Exception {
        sql("INSERT INTO secpki.pin(orgid, useridid, extaccountname) VALUES (?, ?, ?)", admin().getOrgId(), admin().getId(), "parta.account");
        // An account of another organisation, which must not be answered.
        sql("INSERT INTO secpki.pin(orgid, useridid, extaccountname) VALUES (?, ?, ?)", (admin().getOrgId() + 1000), 4711, "foreign.account");
        LongStringMapResponse accounts = (LongStringMapResponse) execute(new AccountListRequest());
        // The answer maps each user ID to its account name.
        assertEquals("parta.account", accounts.getTexts().get(admin().getId()));
        assertTrue(!accounts.getTexts().containsValue("foreign.account"));
    }

    @Test
    void logLevelsStoredForAServerAreAnsweredAndMinusOneWhereNoneAre() throws Exception {
        // Server 77 gets max level 40, JDBC debug level 2 and active 1. The answer reads the last
        // of these back as true.
        sql("INSERT INTO secpki.secpkiloglevel(secpkiserverid, maxloglevel, jdbcdebuglevel, active) VALUES (?, ?, ?, ?)", 77, 40, 2, 1);
        PKILogLevelRequest request = new PKILogLevelRequest();
        request.setLevelId(77);
        PKILogLevelResponse stored = (PKILogLevelResponse) execute(request);
        assertEquals(40, stored.getMaxLogLevel());
        assertEquals(2, stored.getJdbcDebugLevel());
        assertTrue(stored.isDatabaseSettingsActive());
        request.setLevelId(78);
        // Server 78 has no row, yet the request still succeeds with status 0 and answers -1 as the
        // max level.
        assertEquals(-1, ((PKILogLevelResponse) execute(request)).getMaxLogLevel());
    }

    @Test
    void personDataTypesAndFieldsAreStored() throws Exception {
        PersonDataType shoeSize = new PersonDataType();
        // Only a description is set, and the new type is found by that description below.
        shoeSize.setDescription("Shoe size");
        AdaptPersonDataTypesRequest types = new AdaptPersonDataTypesRequest();
        types.setPersonDataTypes(new PersonDataType[] { shoeSize });
        execute(types);
        assertEquals(1, sql("SELECT count(*) FROM secpki.persondatatype WHERE description = ?", "Shoe size"));

        sql("INSERT INTO secpki.person(lastname) VALUES (?)", "Fielded");
        long person = sql("SELECT max(personid) FROM secpki.person");
        // An old field of the person, present before the update.
        sql("INSERT INTO secpki.extpersondata(personid, content) VALUES (?, ?)", person, "old");
        ExtPersonData field = new ExtPersonData();
        field.setPersonDataTypeName("Shoe size");
        field.setContent("44");
        AdaptExtendedPersonDataRequest fields = new AdaptExtendedPersonDataRequest();
        // The person's ID goes in through setMode. The field names its type by description, not by
        // ID.
        fields.setMode((int) person);
        fields.setPersonDataFields(new ExtPersonData[] { field });
        execute(fields);
        // The old field is gone after the request, so the person's fields are replaced rather than
        // added to.
        assertEquals(0, sql("SELECT count(*) FROM secpki.extpersondata WHERE personid = ? AND content = ?", person, "old"));
        // The new content is linked to the type found by the name "Shoe size", as the join on the
        // description shows.
        assertEquals(1, sql("SELECT count(*) FROM secpki.extpersondata e, secpki.persondatatype t WHERE e.personid = ? AND e.content = ? AND t.persondatatypeid = e.persondatatypeid AND t.description = ?",
                person, "44", "Shoe size"));
    }

    @Test
    void secSignIdOfTheOrganisationLeadsToItsUserId() throws Exception {
        // A name row of this organisation that points at the administrator's user ID. Asking by
        // that name answers the same ID.
        sql("INSERT INTO secpki.secsignid(username, useridid, orgid) VALUES (?, ?, ?)", "parta.user", admin().getId(), admin().getOrgId());
        SecSignIdRequest request = new SecSignIdRequest();
        request.setSecSignId("parta.user");
        assertEquals(admin().getId(), ((UserIdResponse) execute(request)).getUserId().getId());
    }

    @Test
    void externalSecSignIdOfAUserIsStoredListedResolvedAndDeleted() throws Exception {
        InsertExtSecSignIdRequest insert = new InsertExtSecSignIdRequest();
        insert.setPersonRef(5L);
        insert.setExtSecSignId("ext.parta");
        // The person reference is 5 and the server reference is the administrator's user ID.
        insert.setServerRef(admin().getId());
        execute(insert);
        ExtSecSignIdsRequest list = new ExtSecSignIdsRequest();
        list.setUserId(admin().getId());
        ExtSecSignId[] ids = ((ExtSecSignIdArrayResponse) execute(list)).getSecSignIds();
        assertEquals(1, ids.length);
        assertEquals("ext.parta", ids[0].getSecSignId());
        // The server ID read back is 5, the value set as the person reference.
        assertEquals(5L, ids[0].getExtSecSignIdServID());
        UserIdForExtSecSignIdRequest user = new UserIdForExtSecSignIdRequest();
        // Looking up server 5 with the name answers the administrator's user ID through
        // getTimestamp.
        user.setServerId(5);
        user.setExtSecSignId("ext.parta");
        assertEquals(admin().getId().longValue(), ((TimestampResponse2) execute(user)).getTimestamp());
        DeleteExtSecSignIdRequest delete = new DeleteExtSecSignIdRequest();
        // The delete takes the server ID 5 through setExtSecSignId and the name through
        // setSecSignId.
        delete.setExtSecSignId(5L);
        delete.setSecSignId("ext.parta");
        execute(delete);
        assertEquals(0, sql("SELECT count(*) FROM secpki.extsecsignid WHERE secsignid = ?", "ext.parta"));
        // After the delete, the same lookup fails. Only its message is checked, so the shared
        // executor is called directly.
        SecPKIResponse unknown = (SecPKIResponse) SecPkiApiRequestsTest.execute(user, admin());
        assertTrue(unknown.getStatusMsg().contains("There is no user ID for the external SecSign ID 'ext.parta'"), unknown.getStatusMsg());
    }

    @Test
    void userListHoldsTheUsersFoundByTheSearchFieldsAsTheAdminClientSendsThem() throws Exception {
        sql("INSERT INTO secpki.person(firstname, lastname) VALUES (?, ?)", "Petra", "Listed");
        // User ID type 4 in this organisation. A status row and a PIN account follow, so the
        // answer can carry both.
        sql("INSERT INTO secpki.userid(orgid, useridtypeid, personid) VALUES (?, ?, (SELECT max(personid) FROM secpki.person))",
                admin().getOrgId(), 4);
        long user = sql("SELECT max(useridid) FROM secpki.userid");
        sql("INSERT INTO secpki.userstatus(userstatustypeid, useridid, statuschangedate) VALUES (?, ?, now())", 1, user);
        sql("INSERT INTO secpki.pin(orgid, useridid, extaccountname) VALUES (?, ?, ?)", admin().getOrgId(), user, "petra.pin");
        GetUserPersonCertListRequest request = new GetUserPersonCertListRequest();
        // The value given to setLastName is the first name of the inserted person, matching how
        // the search fields are expected to be sent.
        request.setLastName("Petra");
        java.util.List<UserPersonCert> users = ((UserPersonCertListResponse) execute(request)).getPersonCerts();
        assertEquals(1, users.size());
        assertEquals(user, users.get(0).getUserIdId());
        assertEquals("Listed", users.get(0).getLastName());
        assertEquals("petra.pin", users.get(0).getAccountName());
        assertEquals(1L, users.get(0).getUserStatusTypeId());
        // With one hit in total, page 2 is empty.
        request.setPageNumber(2);
        assertEquals(0, ((UserPersonCertListResponse) execute(request)).getPersonCerts().size());
    }

    @Test
    void userIsFoundByItsSecSignIdAndByItsIdWithItsOrganisation() throws Exception {
        sql("INSERT INTO secpki.secsignid(username, useridid, orgid) VALUES (?, ?, ?)", "portal.user", admin().getId(), admin().getOrgId());
        UserRequest request = new UserRequest();
        request.setNames(new String[] { "portal.user" });
        DocumentFieldsResponse byName = (DocumentFieldsResponse) execute(request);
        // For each user, getIdAt answers the user ID and getVersionAt the organisation ID.
        assertEquals(admin().getId(), byName.getIdAt(0));
        assertEquals(admin().getOrgId(), byName.getVersionAt(0));
        // The names are cleared so that the second lookup goes by ID alone.
        request.setNames(null);
        request.setIds(new Long[] { admin().getId() });
        assertEquals(admin().getOrgId(), ((DocumentFieldsResponse) execute(request)).getVersionAt(0));
    }

    @Test
    void choicesOfAPersonDataTypeAreListed() throws Exception {
        // Three choices over two type IDs. Asking for 901 answers its two, and both carry type
        // 901.
        sql("INSERT INTO secpki.persondatachoice(choice, persondatatypeid) VALUES (?, ?), (?, ?), (?, ?)", "blue", 901, "green", 901, "large", 902);
        PersonDataChoiceRequest request = new PersonDataChoiceRequest();
        request.setPersonDataType(901);
        PersonDataChoice[] choices = ((PersonDataChoicesResponse) execute(request)).getChoices();
        assertEquals(2, choices.length);
        assertEquals(901L, choices[0].getPersonDataTypeId());
    }

    @Test
    void importedDataItemsAreAddedOnceForTheOrganisation() throws Exception {
        ImportDataItemListRequest request = new ImportDataItemListRequest();
        // The empty name is skipped, so the first call adds 2 items.
        request.setDataItemNames(new String[] { "invoices", "contracts", "" });
        CountsResponse first = (CountsResponse) execute(request);
        assertEquals(2, first.getOffset());
        request.setDataItemNames(new String[] { "invoices", "letters" });
        // invoices already exists, so only letters is added and the offset is 1.
        CountsResponse second = (CountsResponse) execute(request);
        assertEquals(1, second.getOffset());
        // getTotal is expected to count every data item of the organisation, including those other
        // tests inserted.
        assertEquals(sql("SELECT count(*) FROM secpki.dataitem WHERE orgid = ?", admin().getOrgId()), second.getTotal().longValue());
        // invoices exists once, although it was sent in both calls.
        assertEquals(1, sql("SELECT count(*) FROM secpki.dataitem WHERE shortname = ? AND orgid = ?", "invoices", admin().getOrgId()));
    }

    @Test
    void certificatesOfATypeOfAPinAccountsUserAreAnsweredAndAnUnknownNameIsRefused() throws Exception {
        // A user ID of type 4 with a PIN account name, by which the request finds the user.
        sql("INSERT INTO secpki.userid(orgid, useridtypeid) VALUES (?, ?)", admin().getOrgId(), 4);
        long user = sql("SELECT max(useridid) FROM secpki.userid");
        sql("INSERT INTO secpki.pin(orgid, useridid, extaccountname) VALUES (?, ?, ?)", admin().getOrgId(), user, "cert.holder");
        // Two certificates of types 1 and 2 for the same user, written as hex byte values. Type 1
        // selects only the first.
        sql("INSERT INTO secpki.usercertificate(certificate, hashcertificate, certificatetypeid, useridid, serialnumber, subjectcommonname, issuercommonname) VALUES (?, ?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?, ?)",
                "\\x3082", 7001, 1, user, "0A1B", "Cert Holder", "Part A CA", "\\x3083", 7002, 2, user, "0C", "Other", "Part A CA");
        // Both certificates are linked to the user and the organisation by their hash numbers.
        sql("INSERT INTO secpki.usercrtbelongsto(hashcertificate, useridid, orgid) VALUES (?, ?, ?), (?, ?, ?)",
                7001, user, admin().getOrgId(), 7002, user, admin().getOrgId());
        UserCertificateRequest request = new UserCertificateRequest();
        request.setUserName("cert.holder");
        request.setType(1);
        ArchiveInfoResponse certificates = (ArchiveInfoResponse) execute(request);
        // getNames carries the serial numbers of the certificates found.
        assertEquals(java.util.List.of("0A1B"), java.util.List.of(certificates.getNames()));
        assertEquals("Cert Holder", certificates.getSubjects()[0]);
        // getHashes is expected to start with the first byte of the stored certificate value.
        assertEquals(0x30, certificates.getHashes()[0][0]);
        request.setUserName("nobody");
        // An unknown account name gives a message that names it.
        SecPKIResponse unknown = (SecPKIResponse) SecPkiApiRequestsTest.execute(request, admin());
        assertTrue(unknown.getStatusMsg().contains("There is no user with the name 'nobody'"), unknown.getStatusMsg());
    }

    @Test
    void externalSecSignIdServersAreListedAndDeleted() throws Exception {
        sql("INSERT INTO secpki.extsecsignidserv(hostname, port) VALUES (?, ?)", "id.parta.example", 443);
        long server = sql("SELECT max(extsecsignidservid) FROM secpki.extsecsignidserv");
        ExtSecSignIdServ[] servers = ((ExtSecSignIdServArrayResponse) execute(new ExtSecSignIdServersRequest())).getServIds();
        // Matched by host name, so other server rows do not disturb the check.
        assertTrue(java.util.Arrays.stream(servers).anyMatch(s -> "id.parta.example".equals(s.getHostName())));
        DeleteExtSecSignIdServerRequest delete = new DeleteExtSecSignIdServerRequest();
        delete.setExtSecSignIdServer(server);
        execute(delete);
        assertEquals(0, sql("SELECT count(*) FROM secpki.extsecsignidserv WHERE extsecsignidservid = ?", server));
    }

    @Test
    void contactsOfAPersonUserGroupsOfTheOrganisationAndDataItemAccessesOfAGroupAreListed() throws Exception {
        sql("INSERT INTO secpki.person(lastname) VALUES (?)", "Contacted");
        Person person = new Person();
        person.setId(sql("SELECT max(personid) FROM secpki.person"));
        // The contact belongs to this organisation, and its city is what the answer is checked
        // for.
        sql("INSERT INTO secpki.contact(personid, orgid, city) VALUES (?, ?, ?)", person.getId(), admin().getOrgId(), "Partaburg");
        ContactsOfPersonRequest contacts = new ContactsOfPersonRequest();
        contacts.setPerson(person);
        assertEquals("Partaburg", ((ContactListResponse) execute(contacts)).getContacts().get(0).getCity());

        sql("INSERT INTO secpki.usergroup(orgid, name) VALUES (?, ?)", admin().getOrgId(), "Readers");
        long group = sql("SELECT max(usergroupid) FROM secpki.usergroup");
        java.util.List<UserGroup> groups = ((UserGroupListResponse) execute(new UserGroupListOfSysAdminRequest())).getGroups();
        assertTrue(groups.stream().anyMatch(g -> "Readers".equals(g.getName())));
        // Every group answered is checked by SQL to belong to the administrator's organisation.
        for (UserGroup g : groups)
            assertEquals(admin().getOrgId().longValue(), sql("SELECT orgid FROM secpki.usergroup WHERE usergroupid = ?", g.getId()));

        sql("INSERT INTO secpki.dataitem(shortname, orgid) VALUES (?, ?)", "ledger", admin().getOrgId());
        long item = sql("SELECT max(dataitemid) FROM secpki.dataitem");
        sql("INSERT INTO secpki.dataitemaccess(dataitemid, usergroupid) VALUES (?, ?)", item, group);
        DataItemAccessListRequest accesses = new DataItemAccessListRequest();
        // The group's ID goes in through setLimit. The answer holds the one access, naming the new
        // item.
        accesses.setLimit((int) group);
        java.util.List<DataItemAccess> list = ((DataItemAccessListResponse) execute(accesses)).getAccesses();
        assertEquals(1, list.size());
        assertEquals(item, list.get(0).getDataItemId());
    }

    @Test
    void personDataFieldsOfTheOrganisationAreStoredAndANewOneIsAddedBesideThem() throws Exception {
        OrgPersonData field = new OrgPersonData();
        field.setPersonDataTypeId(903L);
        field.setSort(1L);
        AdaptOrgPersonDataRequest request = new AdaptOrgPersonDataRequest();
        request.setOrgPersonDataFields(new OrgPersonData[] { field });
        // The field has no id, so this call stores one row.
        execute(request);
        assertEquals(1, sql("SELECT count(*) FROM secpki.orgpersondata WHERE persondatatypeid = ? AND orgid = ?", 903, admin().getOrgId()));
        // The stored row's id is set on the field, so the second call keeps it and adds only the
        // new field, leaving 2 rows for types 903 and 905.
        field.setId(sql("SELECT max(orgpersondataid) FROM secpki.orgpersondata WHERE persondatatypeid = ?", 903));
        // the new field has no id yet
        OrgPersonData added = new OrgPersonData();
        added.setPersonDataTypeId(905L);
        added.setSort(2L);
        request.setOrgPersonDataFields(new OrgPersonData[] { field, added });
        execute(request);
        assertEquals(2, sql("SELECT count(*) FROM secpki.orgpersondata WHERE persondatatypeid IN (903, 905) AND orgid = ?", admin().getOrgId()));
    }

    @Test
    void signatureIsAnsweredByItsId() throws Exception {
        // The stored signature is the two bytes 01 and 02, given in hex.
        sql("INSERT INTO secpki.secsignature(useridid, signature) VALUES (?, ?)", admin().getId(), "\\x0102");
        SecSignatureInfoRequest request = new SecSignatureInfoRequest();
        request.setSecSignatureId((int) sql("SELECT max(secsignatureid) FROM secpki.secsignature"));
        // The second byte of the answered signature is 2, matching the stored value.
        assertEquals(2, ((SignatureInfoResponse) execute(request)).getSignature().getSignature()[1]);
    }
}
