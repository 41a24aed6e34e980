/*
 * Runs DAO and service queries against a PostgreSQL database and checks the rows they find, insert
 * or change. Each test does its work inside a StartedServer.rolledBack callback, which supplies
 * the context and the connection that every DAO call takes. Rows are set up either through the
 * DAOs themselves or with plain SQL through StartedServer.insert and StartedServer.sql. Keys made
 * from System.nanoTime() keep each test's rows apart from any other rows in the same tables. The
 * assertions then pin down joins, filters, ordering, and which columns an update writes.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.forms.bo.FormComponent;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SignUpItem;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.workflow.bo.AutoSigPos;
import welroren.workflow.bo.WflSigPos;

/**
 * The joins and updates that DAOs ask the query layer for, against the PostgreSQL server of this
 * machine.
 */
class DaoQueriesTest {

    @Test
    void aCertificateFindsOnlyTheUsersLinkedToIt() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            UserIdService users = new UserIdService(context, null);
            UserCrtBelongsToDao links = new UserCrtBelongsToDao(context, null);
            // The two users get the hashes certificate and certificate + 1, so a lookup by one
            // hash that also returned the other user would show the join ignoring the hash.
            long certificate = System.nanoTime();
            Long[] userIds = new Long[2];
            for (int i = 0; i < 2; i++) {
                UserId user = new UserId();
                user.setOrgId(1L);
                user.setUserIdTypeId(1L);
                users.saveBoFlagged(user, con, true);
                userIds[i] = user.getId();
                UserCrtBelongsTo link = new UserCrtBelongsTo();
                link.setHashCertificate(certificate + i);
                link.setUserIdId(user.getId());
                links.insert(link, con);
            }
            // Asking for certificate + 1 must return only the second user, whose id was recorded
            // in userIds[1] after saveBoFlagged assigned it.
            List<UserId> found = links.getUserIdsByCertificate(certificate + 1, con);
            assertEquals(1, found.size());
            assertEquals(userIds[1], found.get(0).getId());
        });
    }

    @Test
    void aUsersCertificatesAreThoseLinkedToItAlone() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            long certificate = System.nanoTime();
            long[] userIds = new long[2];
            for (int i = 0; i < 2; i++) {
                // as the admin client's login finds them: a certificate of type 1 of each user, linked by its hash
                userIds[i] = StartedServer.insert(con, "INSERT INTO secpki.userid(orgid, useridtypeid) VALUES (?, ?)", 1, 1);
                StartedServer.sql(con, "INSERT INTO secpki.usercertificate(usercertificateid, hashcertificate, certificatetypeid, useridid)"
                        + " VALUES (?, ?, ?, ?)", certificate + i, certificate + i, 1, userIds[i]);
                StartedServer.sql(con, "INSERT INTO secpki.usercrtbelongsto(hashcertificate, useridid) VALUES (?, ?)", certificate + i, userIds[i]);
            }
            // Both users hold a type 1 certificate, so a query that matched on type or on the link
            // table alone would return two hashes instead of the one for userIds[1].
            List<UserCertificate> found = new UserCertificateManager(context, null).getUserCertificatesByUserIdAndType(con, userIds[1], 1);
            assertEquals(List.of(certificate + 1), found.stream().map(UserCertificate::getHashCertificate).toList());
        });
    }

    @Test
    void aUserLoadsWithTheTypeItWasCreatedWith() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            UserIdService users = new UserIdService(context, null);
            UserId special = users.createSpecialUserId(1L, con);
            // The user is reloaded by id, and its type must be the one createSpecialUserId stored,
            // which the assertion fixes at 32.
            assertEquals(32L, users.loadUserId(special.getId(), false, con).getUserIdType().getId());
        });
    }

    @Test
    void fidoCleanUpSelectsOnlyUnfinishedRegistrationsOlderThanTheTimeout() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            long secSignIdId = System.nanoTime();
            String insert = "INSERT INTO secpki.fidocredential(secsignidid, credentialid, datecreated) VALUES (?, ?, now() - CAST(? AS interval))";
            // The third value is cast to an interval and subtracted from now(), so this row is one
            // hour old and has no credential id.
            long unfinishedOld = StartedServer.insert(con, insert, secSignIdId, null, "1 hour");
            // a registered key of the same age and an unfinished registration still within its timeout stay
            StartedServer.insert(con, insert, secSignIdId, "registered", "1 hour");
            StartedServer.insert(con, insert, secSignIdId, null, "1 minute");
            // The cutoff is 300_000 ms, five minutes ago. The one-hour rows are older than the
            // cutoff and the one-minute row is not. Of the two old rows, only the one without a
            // credential id counts as unfinished.
            List<Long> found = new FidoCredentialService(context, null)
                    .findByDateCreated(new java.util.Date(System.currentTimeMillis() - 300_000), con).stream()
                    .filter(c -> Long.valueOf(secSignIdId).equals(c.getSecSignIdId())).map(c -> c.getId()).toList();
            assertEquals(List.of(unfinishedOld), found);
        });
    }

    @Test
    void everyUseCaseOfAnOrgGetsItsOwnDefaultSignUpConfig() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            long orgId = System.nanoTime();
            // Creating the default configurations for a fresh organisation must give login and
            // external use separate rows, and the external one must come with its own sign-up
            // items.
            SignUpConfigChecker.checkSignUpConfigsForOrg(orgId, context, con);
            SignUpConfManager confs = new SignUpConfManager(context, null);
            SignUpConf login = confs.getLoginSignUpConf(orgId, con);
            SignUpConf ext = confs.getExtSignUpConf(orgId, con);
            assertNotEquals(login.getId(), ext.getId());
            SignUpItem items = new SignUpItem();
            items.setSignUpConfId(ext.getId());
            assertFalse(new SignUpItemDao(context, null).findByExample(items, con).isEmpty());
            SignUpConf duplicate = SignUpConfManager.createDefaultSignUpConf();
            duplicate.setOrgId(orgId);
            duplicate.setUsecase(0L);
            // Two more configurations with use case 0 are stored, one through save and one through
            // saveSignUpConf. Neither may change which row getExtSignUpConf returns afterwards.
            confs.save(duplicate, con);
            SignUpConf again = SignUpConfManager.createDefaultSignUpConf();
            again.setUsecase(0L);
            confs.saveSignUpConf(again, null, orgId, con);
            assertEquals(ext.getId(), confs.getExtSignUpConf(orgId, con).getId());
        });
    }

    @Test
    void anUpdateWritesItsValuesAndTheAttributesItSelectsAsNull() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            OidcIdentityProviderDao dao = new OidcIdentityProviderDao(context, null);
            Long id = dao.createIdentityProvider("idp", "https://idp/auth", "https://idp/token", "client", "secret",
                    "https://app/back", null, "openid", "sub", null, null, null, Boolean.TRUE, null, 1L, con).getId();
            // The name and several other arguments are null here. The reads below show that a null
            // is written to its column instead of leaving the old value.
            dao.updateIdentityProvider(null, "https://idp/auth", "https://idp/token", "client2", "secret",
                    "https://app/back", null, "openid email", "sub", null, null, null, null, id, 1L, con);
            OidcIdentityProv read = dao.findByIdForOrg(id, 1L, con);
            assertNull(read.getName());
            assertEquals("client2", read.getClientId());
            assertEquals("openid email", read.getAuthScope());
        });
    }

    @Test
    void orPatternsAreAlternativesAlsoInsideAnAndPattern() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            String anna = "anna" + System.nanoTime(), bert = "bert" + System.nanoTime();
            StartedServer.insertSecSignId(anna, con);
            StartedServer.insertSecSignId(bert, con);
            // no conditions of its own, the user name OR the priority code
            assertEquals(bert, new SecSignIdBL(context, null).findSecSignIdByUsernameOrPriorityCode(bert, 1L, true, con).getUserName());
            // the organisation AND (user name OR last name)
            long org = System.nanoTime();
            // Both organisations get a row with last name Lang, so only the organisation condition
            // can tell them apart.
            for (long o : new long[] { org, org + 1 })
                StartedServer.sql(con, "INSERT INTO secpki.allsecsigniduse(orgid, username, lastname) VALUES (?, ?, ?)", o, bert + o, "Lang");
            // The lower-case term lang must match the last name Lang. The organisation must be
            // applied to both OR alternatives, or the row of org + 1 would also come back.
            List<AllSecSignIDUse> found = new SecSignIdUseSearch(context, null).searchAllUsers("lang", true,
                    new String[] { "userName", "lastName" }, null, true, null, org, con);
            assertEquals(1, found.size());
            assertEquals(bert + org, found.get(0).getUserName());
        });
    }

    @Test
    void aNameThatIsItsClassNameIsAConditionLikeAnyOther() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            long org = System.nanoTime();
            for (String name : new String[] { "UserGroup", "Viewers" })
                StartedServer.sql(con, "INSERT INTO secpki.usergroup(orgid, name) VALUES (?, ?)", org, name);
            // the group named after its class, not every group of the organisation
            assertEquals("UserGroup", new UserGroupDao(context, null).findByNameAndOrg("UserGroup", org, con).getName());
        });
    }

    @Test
    void aLinkWithoutChildrenGrantsTheLinkedProcessButNotTheOnesBelowIt() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            String top = "linked" + System.nanoTime();
            // The RETURNING clause makes the call yield the new process id, which the child row
            // and the access grant below refer to.
            long process = StartedServer.sql(con, "INSERT INTO secpki.dataprocess(shortname) VALUES (?) RETURNING dataprocessid", top);
            StartedServer.sql(con, "INSERT INTO secpki.dataprocess(shortname, parentid) VALUES (?, ?)", "below", process);
            long group = StartedServer.sql(con, "INSERT INTO secpki.usergroup(orgid, name) VALUES (?, ?) RETURNING usergroupid", 1, top);
            // includechildren 0 limits the grant to the linked process itself.
            StartedServer.sql(con, "INSERT INTO secpki.processaccess(dataprocessid, usergroupid, includechildren) VALUES (?, ?, ?)", process, group, 0);
            UserGroupDao groups = new UserGroupDao(context, null);
            UserGroup userGroup = groups.getById(group, con);
            assertTrue(groups.hasAccessRightByName(userGroup, top, null, null, con));
            // The dotted name addresses the child process under its parent, which the grant
            // without children does not reach.
            assertFalse(groups.hasAccessRightByName(userGroup, top + ".below", null, null, con));
        });
    }

    @Test
    void aRegistrationAuthorityFindsTheCertificateProfilesMappedToIt() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            long org = System.nanoTime();
            String profile = "INSERT INTO secpki.certprofile(orgid, profilename, active) VALUES (?, ?, ?)";
            long mapped = StartedServer.insert(con, profile, org, "Mapped", 1);
            StartedServer.insert(con, profile, org, "Unmapped", 1);
            long authority = StartedServer.insert(con, "INSERT INTO secpki.registauth(orgid, name) VALUES (?, ?)", org, "RA");
            // Only the Mapped profile gets a row in the mapping table; Unmapped is active in the
            // same organisation but must not be returned.
            StartedServer.insert(con, "INSERT INTO secpki.regauthcrtprof(registauthid, certprofileid) VALUES (?, ?)", authority, mapped);
            List<CertProfile> found = new CertProfileMappingDao(context, null).getMappedCertProfiles(authority, org, con);
            assertEquals(List.of("Mapped"), found.stream().map(CertProfile::getProfileName).toList());
        });
    }

    @Test
    void signaturePositionTemplatesAreFoundByPartOfTheirNameInNameOrder() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            long creator = System.nanoTime();
            for (String name : new String[] { "signature box", "initials", "big stamp sig" })
                StartedServer.sql(con, "INSERT INTO secpki.wflsigpos(createdby, name) VALUES (?, ?)", creator, name);
            // the template search of SPWorkflowSigPos
            List<String> found = new SigPosDao(context, null).findByName(creator, "Sig", true, con).stream().map(WflSigPos::getName).toList();
            assertEquals(List.of("big stamp sig", "signature box"), found);
        });
    }

    @Test
    void anAutomaticSignaturePositionUpdateWritesTheNewPositionToTheRowOfItsId() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            long org = System.nanoTime();
            String insert = "INSERT INTO secpki.autosigpos(orgid, searchphrase) VALUES (?, ?)";
            StartedServer.insert(con, insert, org, "Sign here");
            long second = StartedServer.insert(con, insert, org, "Initial here");
            // as SPAutoSigPos updates a position: the new values, then the row they are written to
            AutoSigPos newPos = new AutoSigPos();
            newPos.setSearchPhrase("Signature");
            AutoSigPos where = new AutoSigPos();
            where.setId(second);
            // The first argument carries the values to write and the second selects the row by id.
            // One updated row is expected, and the other position of the organisation keeps its
            // phrase.
            assertEquals(1L, new AutoSigPosDao(context, null).updateEntry(newPos, where, con));
            assertEquals(second, StartedServer.sql(con, "SELECT autosigposid FROM secpki.autosigpos WHERE orgid = ? AND searchphrase = ?", org, "Signature"));
            assertEquals(1, StartedServer.sql(con, "SELECT count(*) FROM secpki.autosigpos WHERE orgid = ? AND searchphrase = ?", org, "Sign here"));
        });
    }

    @Test
    void replacingAPersonsFieldStoresItsNewContent() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            long person = System.nanoTime();
            ExtPersonDataDao fields = new ExtPersonDataDao(context, null);
            fields.replaceContent(person, 1L, new String[] { "old" }, 1L, con);
            // The second call must replace the first value for the same person and type, so a read
            // finds one row, not two.
            fields.replaceContent(person, 1L, new String[] { "new" }, 1L, con);
            assertEquals(List.of("new"), fields.findByPersonAndType(person, 1, con).stream().map(ExtPersonData::getContent).toList());
        });
    }

    @Test
    void thePortfolioCopyFindsTheDocumentChecksAndMessagesOfThePortfolio() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            long portfolioId = System.nanoTime(), stepId = portfolioId + 1;
            StartedServer.insert(con, "INSERT INTO secpki.workflpfdoccheck(workflportfolioid, workflpfstepid) VALUES (?, ?)", portfolioId, stepId);
            StartedServer.insert(con, "INSERT INTO secpki.workflpfmessage(workflportfolioid, workflpfstepid) VALUES (?, ?)", portfolioId, stepId);
            // Each table holds one row for this portfolio, linked to the same step id, and each
            // DAO must find it by portfolio id alone.
            assertEquals(1, new WorkflPfDocCheckDao(context, null).findByPortfolioId(portfolioId, con).size());
            assertEquals(1, new WorkflPfMessageDao(context, null).findByPortfolioId(portfolioId, con).size());
        });
    }

    @Test
    void aFormsComponentsAreReadAgainAfterTheirRequiredFlagIsSet() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            long formId = System.nanoTime();
            StartedServer.insert(con, "INSERT INTO secpki.formcomponent(formid, sequence, fieldid, isrequired) VALUES (?, ?, ?, ?)",
                    formId, 1, 1, 0);
            FormComponentDao dao = new FormComponentDao(context, null);
            // The component is inserted with isrequired 0, which the DAO must read as FALSE.
            assertEquals(List.of(Boolean.FALSE), dao.findByFormId(formId, con).stream().map(FormComponent::getIsRequired).toList());
            dao.setRequired(true, formId, List.of(1), con);
            // The second read must show the flag written by setRequired, not the value of the
            // first read.
            assertEquals(List.of(Boolean.TRUE), dao.findByFormId(formId, con).stream().map(FormComponent::getIsRequired).toList());
        });
    }

    @Test
    void changesForOneOrgLeaveTheProviderOfAnotherOrgAlone() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            OidcIdentityProviderDao dao = new OidcIdentityProviderDao(context, null);
            Long id = dao.createIdentityProvider("idp", "https://idp/auth", "https://idp/token", "client", "secret",
                    "https://app/back", null, "openid", "sub", null, null, null, Boolean.TRUE, null, 2L, con).getId();
            // The provider belongs to org 2 while the update and state change name org 1. The
            // update must leave the row alone, and the state change must fail.
            dao.updateIdentityProvider("idp", "https://idp/auth", "https://idp/token", "client", "other",
                    "https://app/back", null, "openid", "sub", null, null, null, null, id, 1L, con);
            org.junit.jupiter.api.Assertions.assertThrows(SecSignerException.class, () -> dao.updateActiveState(Boolean.FALSE, id, 1L, con));
            OidcIdentityProv read = dao.findByIdForOrg(id, 2L, con);
            // The client secret and the active flag are still those given when the provider was
            // created for org 2.
            assertEquals("secret", read.getClientSecret());
            assertEquals(Boolean.TRUE, read.getActive());
        });
    }

    @Test
    void anOrganisationWithoutTrustGrantsIsAuthorizedForNoTrustedCa() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            // the start's trusted CA 600 exists, but no grant names this organisation
            ServerSession session = new PortalServerSession("test", "ada", java.net.InetAddress.getLoopbackAddress(), "agent", System.nanoTime());
            // For an organisation with no grant, the list is null rather than empty.
            assertNull(new TrustedCAManager(context, session).listTrustedCAs(true, con));
        });
    }

    @Test
    void rowsThatCallersInsertAreStored() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            UserNotification notice = new MailConfigNotice(1L, 1L);
            new NotificationDao(context, null).persistAll(List.of(notice), con);
            // The notification is found by its key rendered as text in the refid column.
            assertEquals(1, StartedServer.sql(con, "SELECT count(*) FROM secpki.notification WHERE refid = ?", notice.getNotificationKey().toString()));
            UserReminderDao reminders = new UserReminderDao(context, null);
            long user = System.nanoTime();
            // Incrementing a reminder that does not exist yet must store it with a count of 1.
            reminders.incrementReminderCount(user, 1, con);
            assertEquals(1, reminders.findReminder(user, 1, con).getReminderCount());
            FormInstanceService instances = new FormInstanceService(context, null);
            Long id = instances.createFormInstance(7L, con).getId();
            assertEquals(7L, instances.getById(id, con).getFormId());
            welroren.bo.SecSignature signature = new welroren.bo.SecSignature();
            signature.setDescription("contract " + System.nanoTime());
            signature.setSignDataTypeId(1L);
            signature.setSignature(new byte[] { 1 });
            new SecSignatureService(context, null).insertSecSignature(signature, true, 1L, con);
            // The description carries a nanoTime suffix, so the count of 1 refers to this insert
            // alone.
            assertEquals(1, StartedServer.sql(con, "SELECT count(*) FROM secpki.secsignature WHERE description = ?", signature.getDescription()));
        });
    }

    @Test
    void anUpdateWithoutTheGraphApiFlagOrPromptClearsTheirColumnsAlone() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            OidcIdentityProviderDao dao = new OidcIdentityProviderDao(context, null);
            Long id = dao.createIdentityProvider("idp", "https://idp/auth", "https://idp/token", "client", "secret",
                    "https://app/back", "login", "openid", "sub", null, null, Boolean.TRUE, Boolean.TRUE, null, 1L, con).getId();
            // Compared with the create call, the prompt and the Graph API flag are now null while
            // the other values repeat. Only those two columns should become null.
            dao.updateIdentityProvider("idp", "https://idp/auth", "https://idp/token", "client", "secret",
                    "https://app/back", null, "openid", "sub", null, null, null, Boolean.TRUE, id, 1L, con);
            OidcIdentityProv read = dao.findByIdForOrg(id, 1L, con);
            assertNull(read.getUseGraphApi());
            assertNull(read.getAuthPrompt());
        });
    }
}
