/*
 * Tests user, settings, organisation, signature and session requests, each sent as one
 * administrator of an organisation of its own against the started server's test database. admin()
 * creates that organisation, person, user id and one personal data field on its first call, and
 * keeps the user id in a static field that every test shares. run() executes a request through
 * SecPkiApiRequestsTest.execute as that administrator and fails the test on any non-zero status.
 * Tests mix direct SQL through StartedServer.sql, for setup and for checking stored rows, with
 * request round trips. Rows written by one test stay in the database for the others, except where
 * a test deletes them itself.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;


import org.junit.jupiter.api.Test;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.bo.Org;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.EmailEncrCon;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;
import welroren.secpki.bo.ReqSign;
import welroren.secpki.bo.ReqVerifyCertificate;
import welroren.secpki.bo.ResVerifyCertificate;
import welroren.secpki.bo.SecPKIAdmin;
import welroren.user.bo.ReqTransferUserCertExpWrn;
import welroren.user.bo.ResTransferUserCertExpWrn;
import welroren.user.bo.Person;
import welroren.user.bo.UserCertExpWrn;
import welroren.user.bo.UserId;

/**
 * The user and settings requests of PKIUserSecAppServer (part B), run behind the licence check as
 * after a granted access check, against the test database of the started server.
 */
class PkiUserSettingsRequestsTest {

    /**
     * The administrator shared by every test; it stays null until admin() first runs and then
     * holds the ids of the rows that admin() inserted.
     */
    private static UserId admin;

    /** An administrator of an organisation of its own, with a person that has a personal data field. */
    private static synchronized UserId admin() throws Exception {
        // The method is synchronized and checks for null, so the rows are inserted once even if
        // tests run in parallel, and each later call returns the same ids.
        if (admin == null) {
            StartedServer.start();
            admin = new UserId();
            // Each INSERT ends in RETURNING, so sql hands back the generated key. The keys chain
            // together: the org id and the person id are both needed by the userid row below.
            admin.setOrgId(StartedServer.sql("INSERT INTO secpki.org(shortname, name) VALUES (?, ?) RETURNING orgid", "settings", "Settings org"));
            admin.setPersonId(StartedServer.sql("INSERT INTO secpki.person(lastname, firstname) VALUES (?, ?) RETURNING personid", "Setter", "Sue"));
            admin.setId(StartedServer.sql("INSERT INTO secpki.userid(orgid, useridtypeid, personid) VALUES (?, ?, ?) RETURNING useridid",
                    admin.getOrgId(), 1, admin.getPersonId()));
            // The type "Shoe size" and the value "42" for the administrator's person are what
            // personalDataFieldsOfAUserAreRead reads back.
            long type = StartedServer.sql("INSERT INTO secpki.persondatatype(description) VALUES (?) RETURNING persondatatypeid", "Shoe size");
            StartedServer.sql("INSERT INTO secpki.extpersondata(content, personid, persondatatypeid) VALUES (?, ?, ?)", "42", admin.getPersonId(), type);
        }
        return admin;
    }

    /**
     * The cast is unchecked: the caller picks T through the assignment target or a type witness
     * such as this.<TextResponse2>run. A mismatching response type fails with a ClassCastException
     * at the caller.
     */
    @SuppressWarnings("unchecked")
    private static <T extends SecPKIResponse> T run(SecPKIRequest request) throws Exception {
        // admin() runs first, so the setup rows exist before any request is sent.
        T answer = (T) SecPkiApiRequestsTest.execute(request, admin());
        // The status message is used as the assertion message, so a failure shows the server's own
        // reason.
        assertEquals(0, answer.getStatusCode(), answer.getStatusMsg());
        return answer;
    }

    @Test
    void personalDataFieldsOfAUserAreRead() throws Exception {
        ReadExtendedPersonalDataFieldValueRequest value = new ReadExtendedPersonalDataFieldValueRequest();
        // The user id goes into setFieldId, and together with the field name it selects the value
        // "42" that admin() stored.
        value.setFieldId(admin().getId().intValue());
        value.setFieldName("Shoe size");
        assertEquals("42", this.<TextResponse2>run(value).getText());

        ReadExtendedPersonalDataFieldsRequest fields = new ReadExtendedPersonalDataFieldsRequest();
        // The person id goes into setPersonDataTypeId. The answer must hold exactly the one field
        // inserted for this person.
        fields.setPersonDataTypeId(admin().getPersonId().intValue());
        ExtPersonDataResponse read = run(fields);
        PersonDataTypesResponse types = run(new ReadAllPersonalDataTypesRequest());
        // Other tests or data may add types, so the check only needs "Shoe size" to be somewhere
        // in the list.
        assertTrue(java.util.Arrays.stream(types.getTypes()).anyMatch(t -> "Shoe size".equals(t.getDescription())));
        assertEquals(1, read.getExtPersonData().length);
        assertEquals("Shoe size", read.getExtPersonData()[0].getPersonDataTypeName());

        // The highest type id in the table is expected as the last of the used codes, so the codes
        // must end with the newest type that has data.
        long used = StartedServer.sql("SELECT max(persondatatypeid) FROM secpki.persondatatype");
        IntegerArrayResponse2 usedTypes = run(new ReadUsedPersonDataTypeIdRequest());
        assertEquals(used, usedTypes.getCodes()[usedTypes.getCodes().length - 1].longValue());
    }

    @Test
    void userIdsOfAPersonAndTheUserIdAreRead() throws Exception {
        GetUserIdsForPersonRequest forPerson = new GetUserIdsForPersonRequest();
        // The person id is read back from the stored userid row, so the request is checked against
        // the link as the database holds it.
        forPerson.setPersonId((int) StartedServer.sql("SELECT personid FROM secpki.userid WHERE useridid = ?", admin().getId()));
        IntegerLevelsResponse ids = run(forPerson);
        // The person has exactly one user id, the administrator's.
        assertEquals(1, ids.getLevels().length);
        assertEquals(admin().getId().intValue(), ids.getLevels()[0].intValue());

        ReadUserIdRequest read = new ReadUserIdRequest();
        read.setUserId(admin().getId().intValue());
        UserIdResponse user = run(read);
        assertEquals("Setter", user.getUserId().getPerson().getLastName());
    }

    @Test
    void secPkiSettingsOfTheOrganisationAreWrittenInPlaceAndRead() throws Exception {
        AdminResponse none = run(new ReadSecPKIAdminRequest());
        // Before any write, the organisation has no SecPKI settings, and the answer carries null.
        assertNull(none.getAdmin());
        // Two writes, with types 2 and then 3. Afterwards there is still one row, holding 3, which
        // shows that the second write replaced the first instead of adding a row.
        for (long type = 2; type <= 3; type++) {
            SecPKIAdmin settings = new SecPKIAdmin();
            settings.setCertStatChkTypeId(type);
            WriteSecPKIAdminRequest write = new WriteSecPKIAdminRequest();
            write.setSecPKIAdmin(settings);
            run(write);
        }
        assertEquals(1, StartedServer.sql("SELECT count(*) FROM secpki.secpkiadmin WHERE orgid = ?", admin().getOrgId()));
        AdminResponse read = run(new ReadSecPKIAdminRequest());
        assertEquals(3L, read.getAdmin().getCertStatChkTypeId());
    }

    @Test
    void logLevelsOfAServerAreStoredOnceAndChanged() throws Exception {
        // Levels 20 and then 30 are saved for key 77, both with row version 1.
        for (int level = 20; level <= 30; level += 10) {
            SavePkiLogLevelRequest save = new SavePkiLogLevelRequest();
            save.setKeyId(77);
            save.setLevel(level);
            save.setRowVersion(1);
            run(save);
        }
        // One row holds the last level, 30, and has jdbcdebuglevel 1, the value sent as the row
        // version.
        assertEquals(1, StartedServer.sql("SELECT count(*) FROM secpki.secpkiloglevel WHERE secpkiserverid = ? AND maxloglevel = ? AND jdbcdebuglevel = ?",
                77, 30, 1));
        // No second row exists for server 77, so the second save changed the first row.
        assertEquals(1, StartedServer.sql("SELECT count(*) FROM secpki.secpkiloglevel WHERE secpkiserverid = ?", 77));
    }

    @Test
    void certificateExpiryWarningsOfTheOrganisationAreStoredInPlaceAndRead() throws Exception {
        // Warnings for 10 and then 20 days ahead are stored for the organisation.
        for (int days = 10; days <= 20; days += 10) {
            UserCertExpWrn settings = new UserCertExpWrn();
            settings.setWarnDaysAhead(days);
            ReqTransferUserCertExpWrn store = new ReqTransferUserCertExpWrn();
            store.setUserCertExpWrn(settings);
            run(store);
        }
        // A request with no settings in it reads them back. It returns 20, and one row remains, so
        // the second store replaced the first.
        ResTransferUserCertExpWrn read = run(new ReqTransferUserCertExpWrn());
        assertEquals(20, read.getUserCertExpWrn().getWarnDaysAhead());
        assertEquals(1, StartedServer.sql("SELECT count(*) FROM secpki.usercertexpwrn WHERE orgid = ?", admin().getOrgId()));
    }

    @Test
    void organisationsAreChangedAndNewOnesMeetTheLicenceLimit() throws Exception {
        Org org = new Org();
        // The id of the administrator's own organisation makes this an update of it. The short
        // name is sent unchanged.
        org.setId(admin().getOrgId());
        org.setShortName("settings");
        org.setName("Renamed org");
        UpdateOrgRequest update = new UpdateOrgRequest();
        update.setOrg(org);
        OrgResponse changed = run(update);
        assertEquals("Renamed org", changed.getOrg().getName());

        Org other = new Org();
        other.setShortName("another");
        InsertOrgRequest insert = new InsertOrgRequest();
        insert.setOrg(other);
        // Called through execute instead of run, because run would fail on the non-zero status
        // expected here.
        SecPKIResponse refused = (SecPKIResponse) SecPkiApiRequestsTest.execute(insert, admin());
        assertEquals(-1, refused.getStatusCode());
        assertTrue(refused.getStatusMsg().contains("No valid licence"), refused.getStatusMsg());
        // The refusal writes nothing: there is no row with the new short name.
        assertEquals(0, StartedServer.sql("SELECT count(*) FROM secpki.org WHERE shortname = ?", "another"));
    }

    @Test
    void membersOfAGroupAndUsersWithoutGroupAreRead() throws Exception {
        UserGroupMembersRequest withoutGroup = new UserGroupMembersRequest();
        // With no group id set, the request lists users without a group, and the only one it
        // returns is the administrator.
        PersUsrIdArrayResponse ungrouped = run(withoutGroup);
        assertEquals(1, ungrouped.getIdentities().length);
        assertEquals(admin().getId(), ungrouped.getIdentities()[0].getUserIdId());

        UserGroupMembersRequest group = new UserGroupMembersRequest();
        // A group id with no members gives an empty array, not an error.
        group.setUserGroupId(999_999L);
        assertEquals(0, this.<PersUsrIdArrayResponse>run(group).getIdentities().length);
    }

    @Test
    void certificateOfAnUnknownIssuerIsNotValid() throws Exception {
        String pem = Files.readString(Path.of("conf/secsigner/softcert.pem"));
        // The 27 added is the length of "-----BEGIN CERTIFICATE-----". The substring is the Base64
        // body between the markers, line breaks included, and the MIME decoder skips those line
        // breaks.
        pem = pem.substring(pem.indexOf("-----BEGIN CERTIFICATE-----") + 27, pem.indexOf("-----END CERTIFICATE-----"));
        ReqVerifyCertificate request = new ReqVerifyCertificate();
        request.setCertificate(java.util.Base64.getMimeDecoder().decode(pem));
        request.setCertStatChkType(1);
        ResVerifyCertificate answer = run(request);
        // The certificate is reported as not valid, and its check result carries a comment giving
        // the reason.
        assertFalse(answer.getValid());
        assertTrue(answer.getCertCheckResult().getComment() != null);
    }

    @Test
    void dataItemsAreListedChangedAndDeleted() throws Exception {
        StartedServer.sql("INSERT INTO secpki.dataitem(shortname, description) VALUES (?, ?)", "invoices", "Invoices");
        RecordListResponse list = run(new ReadDataItemListRequest());
        // The row was inserted by SQL and is found in the list by its short name; get() throws,
        // and so fails the test, if it is not listed.
        welroren.workflow.bo.DataItem item = list.getRecords().stream().map(DataItemHolder::getDataItem)
                .filter(i -> "invoices".equals(i.getShortName())).findFirst().get();
        item.setDescription("Paid invoices");
        UpdateDataItemRequest update = new UpdateDataItemRequest();
        update.setDataItem(item);
        run(update);
        assertEquals(1, StartedServer.sql("SELECT count(*) FROM secpki.dataitem WHERE description = ?", "Paid invoices"));

        DeleteDataItemRequest delete = new DeleteDataItemRequest();
        // The id comes from the listed item, so the delete targets the row that was just renamed.
        delete.setDataItemId(item.getId().intValue());
        run(delete);
        assertEquals(0, StartedServer.sql("SELECT count(*) FROM secpki.dataitem WHERE shortname = ?", "invoices"));
    }

    @Test
    void emailEncryptionConditionsAreInsertedListedAndDeleted() throws Exception {
        EmailEncrCon condition = new EmailEncrCon();
        condition.setDescription("Encrypt partners");
        condition.setOrgId(admin().getOrgId());
        EmailEncryptConditionRequest insert = new EmailEncryptConditionRequest();
        insert.setCondition(condition);
        // The insert answers with the organisation's list of conditions, here just the new one.
        assertEquals(1, this.<EmailEncrConResponse>run(insert).getEncrConfigs().length);

        EmailEncrConResponse listed = run(new EmailEncryptConditionRequest());
        assertEquals("Encrypt partners", listed.getEncrConfigs()[0].getDescription());

        EmailEncryptConditionRequest delete = new EmailEncryptConditionRequest();
        // A request carrying only setNewCondition with the listed entry deletes that condition, as
        // the count of 0 below confirms.
        delete.setNewCondition(listed.getEncrConfigs()[0]);
        run(delete);
        assertEquals(0, StartedServer.sql("SELECT count(*) FROM secpki.emailencrcon WHERE orgid = ?", admin().getOrgId()));
    }

    @Test
    void emailEncryptionConditionMovedToTheTopKeepsOneChain() throws Exception {
        try {
            // each new condition goes to the top: staff, board, partners
            for (String description : new String[] { "partners", "board", "staff" }) {
                EmailEncrCon condition = new EmailEncrCon();
                condition.setDescription(description);
                condition.setOrgId(admin().getOrgId());
                EmailEncryptConditionRequest insert = new EmailEncryptConditionRequest();
                insert.setCondition(condition);
                run(insert);
            }
            // Per the order above, listed[1] is "board". Clearing its super condition id and
            // sending it again moves it to the top, above "staff", and "partners" stays last.
            EmailEncrCon[] listed = this.<EmailEncrConResponse>run(new EmailEncryptConditionRequest()).getEncrConfigs();
            listed[1].setSuperConditionId(null);
            EmailEncryptConditionRequest move = new EmailEncryptConditionRequest();
            move.setCondition(listed[1]);
            run(move);
            EmailEncrCon[] moved = this.<EmailEncrConResponse>run(new EmailEncryptConditionRequest()).getEncrConfigs();
            assertEquals("board staff partners", java.util.Arrays.stream(moved).map(EmailEncrCon::getDescription)
                    .collect(java.util.stream.Collectors.joining(" ")));
        } finally {
            // The finally block removes every condition of the organisation whether the test
            // passes or fails, so the other condition test, which expects exactly one entry, is
            // not affected.
            StartedServer.sql("DELETE FROM secpki.emailencrcon WHERE orgid = ?", admin().getOrgId());
        }
    }

    @Test
    void accountsOfAUserAndTheAdministratorsMailSettingsAreRead() throws Exception {
        // The pin row links the administrator's user id to the external account name "sue".
        StartedServer.sql("INSERT INTO secpki.pin(orgid, useridid, extaccountname) VALUES (?, ?, ?)", admin().getOrgId(), admin().getId(), "sue");
        ReadAccountListRequest accounts = new ReadAccountListRequest();
        // The user id goes into setAccountId, and the first listed item must name "sue" with the
        // administrator as its owner.
        accounts.setAccountId(admin().getId().intValue());
        ItemListResponse items = run(accounts);
        assertEquals("sue", items.getItems().get(0).getName());
        assertEquals(admin().getId(), items.getItems().get(0).getOwnerId());

        ReadExtAccountNamesRequest names = new ReadExtAccountNamesRequest();
        names.setExtAccountId(admin().getId().intValue());
        assertEquals(java.util.List.of("sue"), this.<StringListResponse2>run(names).getNames());

        TextPairResponse mail = run(new GetAdminMailConfigRequest());
        // The administrator's mail configuration returns the mail-from address held in the
        // server's settings.
        assertEquals(RequestContext.getInstance().getSettings().getMailAdminFrom(), mail.getValue());
    }

    @Test
    void changedPersonOfAUserIsStored() throws Exception {
        Person person = new Person();
        person.setFirstName("Susan");
        person.setLastName("Setter");
        UpdatePersonRequest update = new UpdatePersonRequest();
        // The user id goes into setPersonId. The check joins userid to person, so it confirms that
        // the person linked to that user now has the first name "Susan".
        update.setPersonId(admin().getId().intValue());
        update.setPerson(person);
        run(update);
        assertEquals(1, StartedServer.sql("SELECT count(*) FROM secpki.userid u JOIN secpki.person p ON p.personid = u.personid WHERE u.useridid = ? AND p.firstname = ?",
                admin().getId(), "Susan"));
    }

    @Test
    void externalSecSignIdServersAndIdsAreRegisteredAndChanged() throws Exception {
        InsertExtSecSignIdServerRequest insert = new InsertExtSecSignIdServerRequest();
        insert.setSecSignId("ids.example.org");
        insert.setServerRef(25100L);
        run(insert);
        // The query shows that setSecSignId was stored as the hostname and setServerRef as the
        // port. max picks the newest such row if several match.
        long serverId = StartedServer.sql("SELECT max(extsecsignidservid) FROM secpki.extsecsignidserv WHERE hostname = ? AND port = ?",
                "ids.example.org", 25100);

        UpdateExtSecSignIdServerRequest update = new UpdateExtSecSignIdServerRequest();
        // In the update, setSecSignId carries the server's id, setExtId the new hostname and
        // setNewSecSignId the new port, as the count below checks.
        update.setSecSignId(serverId);
        update.setExtId("ids2.example.org");
        update.setNewSecSignId(25200L);
        run(update);
        assertEquals(1, StartedServer.sql("SELECT count(*) FROM secpki.extsecsignidserv WHERE extsecsignidservid = ? AND hostname = ? AND port = ?",
                serverId, "ids2.example.org", 25200));

        // The external id row is inserted directly and then renamed on the same server. The old
        // name must be gone from every server.
        StartedServer.sql("INSERT INTO secpki.extsecsignid(extsecsignidservid, secsignid) VALUES (?, ?)", serverId, "sue.setter");
        UpdateExtSecSignIdRequest id = new UpdateExtSecSignIdRequest();
        id.setSecSignId(serverId);
        id.setExtId("sue.setter");
        id.setNewSecSignId(serverId);
        id.setNewExtId("susan.setter");
        run(id);
        assertEquals(1, StartedServer.sql("SELECT count(*) FROM secpki.extsecsignid WHERE extsecsignidservid = ? AND secsignid = ?",
                serverId, "susan.setter"));
        assertEquals(0, StartedServer.sql("SELECT count(*) FROM secpki.extsecsignid WHERE secsignid = ?", "sue.setter"));
    }

    @Test
    void tlsSessionIsRemovedFromTheCacheOfTheTlsServers() throws Exception {
        byte[] sessionId = { 1, 2, 3, 4 };
        StaticTlsServer cache = StartedServer.start().getTlsServer();
        cache.addSession(sessionId, null, null);
        RemoveTlsSessionRequest remove = new RemoveTlsSessionRequest();
        // A clone is sent, so the null lookup afterwards shows that the cache matched the session
        // by its bytes, not by the array object.
        remove.setSessionId(sessionId.clone());
        run(remove);
        assertNull(cache.getSession(sessionId));
    }

    /** A detached signature of the document made with the software key of the shipped signer settings. */
    private static byte[] softKeySignature(byte[] document) throws Exception {
        // Signer settings are read from target/secsigner.properties, and the software key file
        // they name signs with that key.
        java.util.Properties settings = new java.util.Properties();
        try (java.io.FileInputStream in = new java.io.FileInputStream("target/secsigner.properties")) {
            settings.load(in);
        }
        SignerApplication signer = new SignerApplication(settings, new java.io.File("target").getAbsolutePath(), null);
        signer.signWithKey(new welroren.cryptolib.SoftKey(FileUtil.readFileBytes(settings.getProperty("welroren.secsigner.softwarekey")), null), "softkey", null);
        // The first certificate entry is used as the software sign unit whose certificate chain
        // signs the document.
        SoftSignUnit2 unit = (SoftSignUnit2) signer.getCertificateEntries()[0];
        SignableDocument signing = new SignableDocument(document, null);
        // The hash algorithm is the one a new SignatureRecord carries by default.
        signing.setSelectionMode(new SignatureRecord().getHashAlgorithm());
        // signRequests fills the SignableDocument in place, and the signature bytes are then read
        // back from it through getOcspData.
        unit.signRequests(new SignableDocument[] { signing }, null, unit.getSignerCertChain(), null, false);
        return signing.getOcspData();
    }

    @Test
    void signatureIsCheckedAgainstItsDocumentAndSignaturesAreMerged() throws Exception {
        byte[] document = "Hello text\n".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] signature = softKeySignature(document);
        DocumentSig signed = new DocumentSig();
        signed.setDocument(document);
        signed.setSignature(signature);
        DocumentSig changed = new DocumentSig();
        // The same signature is paired with a document that differs only in the case of one
        // letter.
        changed.setDocument("Hello texT\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        changed.setSignature(signature);
        ReqVerifySignature request = new ReqVerifySignature();
        request.setDocumentSig(new DocumentSig[] { signed, changed });
        ResVerifySignature answer = run(request);
        // The overall result is not valid, because one of the two pairs fails.
        assertFalse(answer.getValid());
        String[] changedMessages = answer.getDocumentSigCheckResult()[1].getCheckMessages();
        // The last check message for the changed document reports that signature 0 does not match
        // it.
        assertEquals("The signature 0 does not match the document.", changedMessages[changedMessages.length - 1]);
        String[] signedMessages = answer.getDocumentSigCheckResult()[0].getCheckMessages();
        // No message for the unchanged document reports a mismatch; the joined messages serve as
        // the failure text.
        assertFalse(String.join(" ", signedMessages).contains("does not match"), String.join(" ", signedMessages));

        MergeSignaturesRequest merge = new MergeSignaturesRequest();
        // Two signatures made separately over the same document merge into one signed data object
        // holding both.
        merge.setSignatures(new byte[][] { signature, softKeySignature(document) });
        ByteDataResponse merged = run(merge);
        assertEquals(2, new SignedData(merged.getSignature()).getSignatureCount());
    }

    @Test
    void signingWithoutASignUnitOfTheUserIsRefused() throws Exception {
        DocumentSig document = new DocumentSig();
        document.setDocument("Hello text\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        ReqSign request = new ReqSign();
        request.setDocumentSig(new DocumentSig[] { document });
        request.setUserId(admin().getId().intValue());
        // Called through execute, because a refusal is expected: the administrator has no sign
        // unit, so the answer has status -1, this message and no signatures.
        SignatureResponse answer = (SignatureResponse) SecPkiApiRequestsTest.execute(request, admin());
        assertEquals(-1, answer.getStatusCode());
        assertEquals("No sign unit can be used for this signature request.", answer.getStatusMsg());
        assertNull(answer.getSignatures());
    }

    @Test
    void scheduleAndContactAreStored() throws Exception {
        welroren.bo.Schedule schedule = new welroren.bo.Schedule();
        schedule.setDescription("Nightly u2 run");
        schedule.setServerProcess("welroren.u2.NoProcess.run");
        schedule.setActive(Boolean.FALSE);
        schedule.setOrgId(admin().getOrgId());
        InsertScheduleRequest insert = new InsertScheduleRequest();
        insert.setSchedule(schedule);
        run(insert);
        // The schedule is stored for the administrator's organisation and is found by its
        // description.
        assertEquals(1, StartedServer.sql("SELECT count(*) FROM secpki.schedule WHERE description = ?", "Nightly u2 run"));

        welroren.bo.Contact contact = new welroren.bo.Contact();
        contact.setPersonId(admin().getPersonId());
        contact.setCity("Kiel");
        contact.setContactTypeId(1L);
        InsertContactRequest store = new InsertContactRequest();
        store.setContact(contact);
        run(store);
        // The contact is stored for the administrator's person and is found by person id and city.
        assertEquals(1, StartedServer.sql("SELECT count(*) FROM secpki.contact WHERE personid = ? AND city = ?", admin().getPersonId(), "Kiel"));
    }
}
