/*
 * Runs the server's settings REST resources the way the web server would, against one database
 * shared by every test. openDatabaseWithAdministrator runs once, before the tests: it starts the
 * server with the SMTP forward address and port overridden, inserts the administrator, grants
 * RIGHTS to group 1 and logs in, filling the inherited ctx, conn, server and admin. Each test then
 * goes through call, which builds the raw request, resolves its handler and fills the request
 * context, then processes the request and returns the answer as a map. Rows written by one test
 * stay for the rest, so tests that need the default e-mail group or an org config row set it up
 * themselves first.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server's settings resources: the SMTP servers' settings (the start stores those of the
 * settings file for an organisation without stored settings and hands the stored ones to the SMTP
 * servers, and a change saved through the REST resources reaches them at once), app update
 * messages, person data types, user groups, profile settings and the theme with its logo slots. Run
 * as the resolver finds the resources for their URL, for a logged-in administrator, against the
 * shipped tables in a database of the run's own on the PostgreSQL server of this machine.
 */
class ServerSettingsResourcesTest extends AdminRequestTest {

    /** The rights of the administrators' group. */
    private static final String[] RIGHTS = {
        "welroren.secsignid.rest.v1.ServerConfiguration.getMailConfigConfiguration",
        "welroren.secsignid.rest.v1.ServerConfiguration.updateMailConfigConfiguration",
        "welroren.secsignid.rest.v1.AppUpdateMessage.createAppUpdateMessage",
        "welroren.secsignid.rest.v1.AppUpdateMessage.getAppUpdateMessagesList",
        "welroren.secsignid.rest.v1.AppUpdateMessage.deleteAppUpdateMessage",
        "welroren.secsignid.rest.v1.PersonData.createExtPersonDataType",
        "welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeList",
        "welroren.secsignid.rest.v1.GenericUserGroup.createGenericUserGroup",
        "welroren.secsignid.rest.v1.GenericUserGroup.getGenericUserGroupList",
        "welroren.secsignid.rest.v1.GroupTemplate.createGroupTemplate",
        "welroren.secsignid.rest.v1.GroupTemplate.getGroupTemplateList",
        "welroren.secsignid.rest.v1.UserProfile.getProfileAttributes",
        "welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration",
        "welroren.secsignid.rest.v1.UserProfileConfiguration.updateProfileConfiguration",
        "welroren.secsignid.rest.v1.Schedule.getServerScheduleList",
        "welroren.secsignid.rest.custom.v1.DashboardSettings.getOrganizationConfiguration",
        "welroren.secsignid.rest.custom.v1.DashboardSettings.updateOrganizationConfiguration",
        "welroren.secsignid.rest.custom.v1.Theme.getCustomThemeConfiguration",
        "welroren.secsignid.rest.custom.v1.Color.getThemeColors",
        "welroren.secsignid.rest.custom.v1.LogoFont.getThemeLogosAndFonts",
        "welroren.secsignid.rest.custom.v1.Text.getThemeTexts",
        "welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateList",
        "welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateDetails",
        "welroren.secsignid.rest.v1.EMailPattern.createEMailTemplate",
        "welroren.secsignid.rest.v1.EMailPattern.updateEMailTemplate",
        "welroren.secsignid.rest.v1.EMailTemplateGroup.createEMailGroup",
        "welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupList",
        "welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupDetails",
        "welroren.secsignid.rest.v1.EMailTemplateGroup.updateEMailGroup",
        "welroren.secsignid.rest.v1.EMailTemplateGroup.deleteEMailGroup",
        "welroren.secsignid.rest.v1.FourEyesPrinciple.getFourEyesConfiguration",
        "welroren.notifications.getAdminNotifications",
        "welroren.secsignid.rest.v1.Task.getTaskList",
        "welroren.secsignid.rest.v1.Task.deleteTask",
        "welroren.secsignid.rest.v1.Organization.getOrganizationDetails",
        "welroren.secsignid.rest.v1.Organization.updateOrganization",
    };

    @BeforeAll
    static void openDatabaseWithAdministrator() throws Exception {
        Properties settings = StartedServer.settings("serversettingstest");
        settings.setProperty("secappserver.smtp.sendto.address", "127.0.0.1");
        settings.setProperty("secappserver.smtp.sendto.port", "2525");
        // ctx has to be set before openConnection is called on it.
        ctx = StartedServer.open(settings);

        conn = ctx.openConnection();
        StartedServer.insertAdmin(conn, "SysAdmin", 1, true, null);
        StartedServer.grantRights(conn, 1, RIGHTS);
        login(new WebServer(false));
    }

    /** Runs a request as the web server does: the resolver's class for the path, the administrator's session. */
    private static Map<String, Object> call(String method, String pathAndQuery, String body) throws Exception {
        // The content type follows the body: null gives none (GET, DELETE), a body starting "{" is
        // JSON, one starting "--b" is multipart with boundary b, matching what logo() and upload()
        // build, and anything else is a form. For example, "name=Renamed&shortname=renamed" and
        // the empty body of a query-only POST are both sent as forms.
        String type = body == null ? null : body.startsWith("{") ? "application/json"
                : body.startsWith("--b") ? "multipart/form-data; boundary=b" : "application/x-www-form-urlencoded";
        // Every request runs for organisation 1 in the administrator's session.
        RestRequest rest = StartedServer.handler(server, StartedServer.message(method, pathAndQuery, type, body), 1L, admin);
        // the request's objects, as the web server and the REST dispatch keep them
        ctx.beginRequest();
        // The attributes are set before process, because the resources read the connection, the
        // database and the session from the request context.
        ctx.setAttribute(SecAppServerThread.class, rest.getConnection());
        ctx.setAttribute(Connection.class, conn);
        ctx.setAttribute(ServerSession.class, admin);
        try {
            return StartedServer.process(conn, rest);
        } finally {
            // finishRequest runs even when process throws, as in the 409 test, so the next call
            // does not start inside an unfinished request.
            RequestContext.finishRequest();
        }
    }

    @Test
    void storedSettingsLoadAtTheStartAndAfterASave() throws Exception {
        // Nothing is stored for the organisation at this point, so the load stores and applies the
        // settings file's values set in openDatabaseWithAdministrator.
        MailConfigService.loadStoredSettings(ctx);
        SignConfigTo loaded = ctx.getComponentHolder().getSignConfig();
        assertEquals(2525, loaded.getSendToPort());
        assertEquals("127.0.0.1", loaded.getSendToAddress());

        // the forward port and a sign condition changed in the shown settings, saved as the dashboard saves them
        Map<String, Object> shown = call("GET", "rest/v1/SmtpSignConfig", null);
        assertEquals(2525, shown.get("sendtoport"), shown.toString());
        // The GET answer is sent back with only a few fields changed, so every other setting is
        // posted with its current value.
        shown.put("sendtoport", 2626);
        shown.put("sign", true);
        shown.put("recipients", List.of("mail.example.org"));
        shown.put("conditions", List.of(Map.of("description", "subject contains [sign]", "signaturemode", 1)));
        Map<String, Object> saved = call("POST", "rest/v1/SmtpSignConfig", Json.toJson(shown));
        assertEquals(2626, saved.get("sendtoport"), saved.toString());
        List<?> conditions = (List<?>) saved.get("attachments");
        assertEquals(1, conditions.size(), saved.toString());
        assertTrue(conditions.get(0).toString().contains("subject contains [sign]"), saved.toString());
        // The component holder already carries the saved values, with no new load.
        SignConfigTo used = ctx.getComponentHolder().getSignConfig();
        assertEquals(2626, used.getSendToPort());
        assertTrue(used.getSign());
        assertEquals(List.of("mail.example.org"), used.getRecipients());

        Map<String, Object> inbox = call("GET", "rest/v1/SmtpInboxConfig", null);
        inbox.put("port", 2727);
        inbox.put("inboxdomain", "inbox.example.org");
        call("POST", "rest/v1/SmtpInboxConfig", Json.toJson(inbox));
        assertEquals("inbox.example.org", ctx.getComponentHolder().getListSettings().getInboxDomain());

        // the administrator's mail settings as the dashboard saves them: the senders use them at once
        Map<String, Object> mail = call("GET", "rest/v1/MailConfig", null);
        mail.put("toaddress", "admin@example.org");
        mail.put("fromaddress", "server@example.org");
        mail.put("provider", "127.0.0.1");
        mail.put("prvport", 2525);
        call("POST", "rest/v1/MailConfig", Json.toJson(mail));
        MailSettings adminMail = ctx.getComponentHolder().getMailSettings();
        assertEquals("server@example.org", adminMail.getFromAddress());
        assertEquals("127.0.0.1", adminMail.getHostPort().getHostName());
        assertEquals(2525, adminMail.getHostPort().getPort());

        // the next start loads what was stored, not the settings file's values
        ctx.getComponentHolder().setSignConfig(new SignConfigTo());
        // The holder's sign config was just replaced by an empty one, so 2626 can only come from
        // what the database stored.
        MailConfigService.loadStoredSettings(ctx);
        assertEquals(2626, ctx.getComponentHolder().getSignConfig().getSendToPort());
        assertEquals(2727, ctx.getComponentHolder().getListSettings().getPort());
        assertEquals("admin@example.org", ctx.getComponentHolder().getMailSettings().getToAddress());
    }

    @Test
    void appUpdateMessageIsCreatedListedAndDeleted() throws Exception {
        // All fields travel as query parameters with an empty body, and the id from the answer
        // names the message in the DELETE path.
        Map<String, Object> created = call("POST", "rest/v1/AppUpdateMessage?mobiletype=1&minallowedbuild=120"
                + "&enabled=true&blockall=false&languagecode=en&appmsg=Please%20update", "");
        Object id = created.get("id");
        Map<String, Object> list = call("GET", "rest/v1/AppUpdateMessage", null);
        assertTrue(list.toString().contains("Please update"), list.toString());

        call("DELETE", "rest/v1/AppUpdateMessage/" + id, null);
        // No other test creates app update messages, so the list is empty once this one is
        // deleted.
        assertTrue(call("GET", "rest/v1/AppUpdateMessage", null).isEmpty());
    }

    @Test
    void personDataTypeIsCreatedAndListedByItsName() throws Exception {
        call("POST", "rest/v1/PersonData?name=Department", "");
        // With this parameter the answer is keyed by the type's name, hence the containsKey check
        // on "Department".
        Map<String, Object> types = call("GET", "rest/v1/PersonData?usedesciptionaskey=true", null);
        assertTrue(types.containsKey("Department"), types.toString());
    }

    @Test
    void genericUserGroupIsCreatedAndJoinedToAGroupTemplate() throws Exception {
        // The id of the new group is passed on as genericusergroupids, which joins the group to
        // the template.
        Map<String, Object> group = call("POST", "rest/v1/GenericUserGroup?genusergroupname=Staff&genusergrouptypeid=1&referenceid=1", "");
        Object groupId = group.get("id");
        assertTrue(call("GET", "rest/v1/GenericUserGroup", null).toString().contains("Staff"));

        call("POST", "rest/v1/GroupTemplate?grouptemplatename=Office&genericusergroupids=" + groupId, "");
        Map<String, Object> templates = call("GET", "rest/v1/GroupTemplate", null);
        assertTrue(templates.toString().contains("Office"), templates.toString());
    }

    @Test
    void profileConfigurationIsSavedAndProfileAttributesListed() throws Exception {
        call("POST", "rest/v1/UserProfileConfiguration", "{\"showpassword\":false}");
        Map<String, Object> configuration = call("GET", "rest/v1/UserProfileConfiguration", null);
        assertEquals(Boolean.FALSE, configuration.get("showpassword"), configuration.toString());

        Map<String, Object> attributes = call("GET", "rest/v1/UserProfile", null);
        assertTrue(!attributes.isEmpty(), attributes.toString());
    }

    @Test
    void schedulesOrganisationSettingsAndFourEyesConfigurationAreShown() throws Exception {
        Map<String, Object> schedules = call("GET", "rest/v1/Schedule", null);
        assertTrue(schedules.isEmpty(), schedules.toString());

        call("POST", "rest/custom/v1/DashboardSettings?baseurl=https%3A%2F%2Fsign.example.org", "");
        Map<String, Object> settings = call("GET", "rest/custom/v1/DashboardSettings", null);
        assertTrue(settings.toString().contains("sign.example.org"), settings.toString());
        // the first save inserted the org's row; a new base URL updates that row
        call("POST", "rest/custom/v1/DashboardSettings?baseurl=https%3A%2F%2Fsign.example.org%2Fnew", "");
        settings = call("GET", "rest/custom/v1/DashboardSettings", null);
        assertEquals("https://sign.example.org/new", settings.get("baseurl"), settings.toString());

        Map<String, Object> fourEyes = call("GET", "rest/v1/FourEyesPrinciple", null);
        assertTrue(fourEyes.containsKey("enabled") || !fourEyes.isEmpty(), fourEyes.toString());
    }

    @Test
    void organisationTakesAFreeShortNameButNotAnotherOrganisationsOne() throws Exception {
        // The RETURNING orgid value comes back as the new organisation's id, and it is used in the
        // paths below.
        Long other = StartedServer.sql(conn, "INSERT INTO secpki.org(shortname, name) VALUES (?, ?) RETURNING orgid", "other", "Other org");
        call("POST", "rest/v1/Organization/" + other + "?shortname=renamed&name=Other%20org&baseurl=https%3A%2F%2Fother.example.org", "");
        assertEquals("renamed", call("GET", "rest/v1/Organization/" + other, null).get("shortname"));
        // The DAO finds the new short name in the database, not just in the answer.
        assertEquals(other, OrgDao.findOrgIdByShortName("renamed", ctx, conn));

        // the first org may not take the name that the other org now has
        assertEquals(409, assertThrows(SecResultException.class, () -> call("POST",
                "rest/v1/Organization/1?shortname=renamed&name=Test%20org&baseurl=https%3A%2F%2Fsign.example.org", "")).getHttpStatus());
    }

    @Test
    void themeAndEmailTemplatePathsReachTheClassesThatCheckTheirRights() throws Exception {
        // Map.of holds the six path-to-class pairs; each path must resolve to its class name, and
        // a GET through it must run without throwing.
        Map<String, Class<?>> classes = Map.of("rest/custom/v1/Theme", CustomThemeConfigPage.class,
                "rest/custom/v1/LogoFont", OrgThemeLogoFontStep.class, "rest/custom/v1/Text", OrgThemeTextsStep.class,
                "rest/custom/v1/Color", OrgThemeColorsStep.class, "rest/custom/v1/EMailSettings", EmailSettingsHandler.class,
                "rest/v1/EMailPattern", EMailTemplateResource.class);
        for (Map.Entry<String, Class<?>> path : classes.entrySet()) {
            assertEquals(path.getValue().getName(), RestRequestResolver.findRequestClassName(path.getKey()));
            call("GET", path.getKey(), null);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void uploadedLogosAreListedUnderTheirSlots() throws Exception {
        // an organisation without its config row yet, as a new one is: the first logo is written to the row that it gets
        StartedServer.sql(conn, "DELETE FROM secpki.orgconfig WHERE orgid = ?", 1L);
        Object login = call("POST", "rest/custom/v1/LogoFont", logo("loginlogo", "logo.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\"/>"))
                .get("orgthemeimageid");
        Object favicon = call("POST", "rest/custom/v1/LogoFont", logo("favicon", "favicon.ico", "icon")).get("orgthemeimageid");
        // The logos are keyed by image id as a string, and each entry lists under "types" the
        // slots that the image fills.
        Map<String, Map<String, Object>> logos = (Map<String, Map<String, Object>>) call("GET", "rest/custom/v1/LogoFont", null).get("logos");
        assertEquals(List.of("loginlogo"), logos.get(login.toString()).get("types"), logos.toString());
        assertEquals(List.of("favicon"), logos.get(favicon.toString()).get("types"), logos.toString());
    }

    @Test
    void themeAnswersTheLogoUploadedToEachSlot() throws Exception {
        // Each slot gets its own SVG content, so every assertion below can tell which upload a
        // slot returned.
        for (String slot : List.of("servicelogo", "loginlogo", "extlogo", "favicon", "applogo")) {
            call("POST", "rest/custom/v1/LogoFont", logo(slot, slot + ".svg", "<svg id=\"" + slot + "\"/>"));
        }
        // The theme is read through the server context for organisation 1, not through a REST
        // answer.
        OrgTheme theme = ctx.getOrgTheme(1L);
        // the organisation's texts, the service name among them, as the theme's texts are saved
        theme.saveTexts(conn);
        assertEquals("<svg id=\"servicelogo\"/>", new String(theme.getServiceLogoData(conn), StandardCharsets.UTF_8));
        assertEquals("<svg id=\"loginlogo\"/>", new String(theme.getLoginLogoData(conn), StandardCharsets.UTF_8));
        assertEquals("<svg id=\"extlogo\"/>", new String(theme.getExtLogoData(conn), StandardCharsets.UTF_8));
        assertEquals("<svg id=\"favicon\"/>", new String(theme.getFaviconData(conn), StandardCharsets.UTF_8));
        // The applogo upload is what getSecondaryLogoData returns.
        assertEquals("<svg id=\"applogo\"/>", new String(theme.getSecondaryLogoData(conn), StandardCharsets.UTF_8));
    }

    @Test
    void serviceNameSavedAsAThemeTextIsThePagesServiceName() throws Exception {
        // Called before the text is posted, so the text is saved against organisation 1's config
        // row whatever earlier tests did to that row.
        new OrgConfigDao(ctx, null).checkOrgConfig(1L, conn);
        // The texts are keyed by language, then by text key, each with its lang and value.
        call("POST", "rest/custom/v1/Text", "{\"en\":{\"serviceName\":{\"lang\":\"en\",\"value\":\"Acme Sign\"}}}");
        // the text that the pages' %servicename% (the dashboard's title) and the mails' service name take
        assertEquals("Acme Sign", ctx.getOrgTheme(1L).getTextOrDefault("en", conn));
    }

    @Test
    void updatedTemplateAnswersTheSubjectAndBodyJustSent() throws Exception {
        // The group is then looked up by emailgrouptypeid 2 in organisation 1.
        new SecSignIdEmailGroup(ctx).ensureDefaultGroup(1L, conn);
        long group = StartedServer.sql(conn, "SELECT emailgroupid FROM secpki.emailgroup WHERE orgid = ? AND emailgrouptypeid = ?", 1, 2);
        Object id = call("POST", "rest/v1/EMailPattern", "emailpttrntypeid=14&emailgroupid=" + group
                + "&languagecode=en&subject=Old&body=Old+body").get("emailtemplateid");
        // The form body decodes to "<p>New body</p>", but the answer's message is "New body", so
        // the answer gives the body without its tags.
        Map<String, Object> updated = call("POST", "rest/v1/EMailPattern/" + id, "subject=New&body=%3Cp%3ENew+body%3C%2Fp%3E");
        assertEquals("New", updated.get("subject"), updated.toString());
        assertEquals("New body", updated.get("message"), updated.toString());
    }

    @Test
    void copiedEmailGroupIsShownUpdatedAndDeletedByItsId() throws Exception {
        new SecSignIdEmailGroup(ctx).ensureDefaultGroup(1L, conn);
        // The default group is the organisation 1 row with defaultemailgroup = 1.
        long group = StartedServer.sql(conn, "SELECT emailgroupid FROM secpki.emailgroup WHERE orgid = ? AND defaultemailgroup = ?", 1, 1);
        call("POST", "rest/v1/EMailPattern", "emailpttrntypeid=16&emailgroupid=" + group + "&languagecode=en&subject=Copied&body=Copied");
        // The copy is made from the default group, after the type-16 template was added, so the
        // copy's details can list it.
        Object copy = call("POST", "rest/v1/EMailTemplateGroup", "emailgroupid=" + group + "&name=Copy&shortname=copy").get("id");
        // the details list the templates that the copy took over
        Map<String, Object> details = call("GET", "rest/v1/EMailTemplateGroup/" + copy, null);
        assertTrue(details.get("emailpattern").toString().contains("subject=Copied"), details.toString());

        Map<String, Object> renamed = call("POST", "rest/v1/EMailTemplateGroup/" + copy, "name=Renamed&shortname=renamed");
        assertEquals(copy, renamed.get("id"), renamed.toString());
        assertEquals("renamed", renamed.get("shortname"), renamed.toString());
        // the reset gives its templates the built-in text of their type
        call("POST", "rest/v1/EMailTemplateGroup/" + copy, "reset=1");
        details = call("GET", "rest/v1/EMailTemplateGroup/" + copy, null);
        assertTrue(details.get("emailpattern").toString().contains("subject=Password forgotten"), details.toString());
        // a workflow that sends with the copy keeps no reference to the deleted group
        long workflow = StartedServer.insert(conn, "INSERT INTO secpki.workflow(orgid, shortname, active, emailgroupid) VALUES (?, ?, ?, ?)", 1, "Mailed", 1, copy);
        call("DELETE", "rest/v1/EMailTemplateGroup/" + copy, null);
        assertEquals(0, StartedServer.sql(conn, "SELECT count(*) FROM secpki.emailgroup WHERE emailgroupid = ?", copy));
        // No row is left where this workflow still has an emailgroupid set.
        assertEquals(0, StartedServer.sql(conn, "SELECT count(*) FROM secpki.workflow WHERE workflowid = ? AND emailgroupid IS NOT NULL", workflow));
        // the organisation's default group stays
        assertThrows(Exception.class, () -> call("DELETE", "rest/v1/EMailTemplateGroup/" + group, null));
    }

    @Test
    void emailGroupListShowsTheDefaultGroupAndItsCopy() throws Exception {
        new SecSignIdEmailGroup(ctx).ensureDefaultGroup(1L, conn);
        long group = StartedServer.sql(conn, "SELECT emailgroupid FROM secpki.emailgroup WHERE orgid = ? AND defaultemailgroup = ?", 1, 1);
        Object copy = call("POST", "rest/v1/EMailTemplateGroup", "emailgroupid=" + group + "&name=Listed&shortname=listed").get("id");
        Map<String, Object> list = call("GET", "rest/v1/EMailTemplateGroup", null);
        // The list is keyed by group id as a string, so the numeric ids are converted before the
        // lookup.
        assertTrue(list.containsKey(Long.toString(group)) && list.containsKey(copy.toString()), list.toString());
    }

    @Test
    void templateIsFetchedByItsLanguageCodeAndByItsLanguageNumber() throws Exception {
        new SecSignIdEmailGroup(ctx).ensureDefaultGroup(1L, conn);
        long group = StartedServer.sql(conn, "SELECT emailgroupid FROM secpki.emailgroup WHERE orgid = ? AND defaultemailgroup = ?", 1, 1);
        call("POST", "rest/v1/EMailPattern", "emailpttrntypeid=17&emailgroupid=" + group + "&languagecode=en&subject=Fetched&body=Fetched");
        // The same template is fetched once by the code "en" and once by the numeric id that
        // LanguageDao gives for "en".
        String path = "rest/v1/EMailPattern/EMailGroup/" + group + "/EMailPatternType/17/Language/";
        assertEquals("Fetched", call("GET", path + "en", null).get("subject"));
        assertEquals("Fetched", call("GET", path + LanguageDao.getLanguageId("en"), null).get("subject"));
    }

    @Test
    void templateSavedWithTheServiceLogoPlaceholderMailsTheUploadedLogo() throws Exception {
        // The service logo is uploaded first, so the placeholder in the template has an image to
        // stand for.
        call("POST", "rest/custom/v1/LogoFont", logo("servicelogo", "mail.svg", "<svg id=\"mail\"/>"));
        // the organisation's default group of the SecSign ID mails, as a licensed organisation gets it
        new SecSignIdEmailGroup(ctx).ensureDefaultGroup(1L, conn);
        long group = StartedServer.sql(conn, "SELECT emailgroupid FROM secpki.emailgroup WHERE orgid = ? AND emailgrouptypeid = ?", 1, 2);
        // The body decodes to <p><img src="%ID_SERVER_SERVICE_LOGO%"></p>, since %25 encodes the
        // percent sign.
        Map<String, Object> saved = call("POST", "rest/v1/EMailPattern", "emailpttrntypeid=15&emailgroupid=" + group
                + "&languagecode=en&subject=Invitation&body=%3Cp%3E%3Cimg+src%3D%22%25ID_SERVER_SERVICE_LOGO%25%22%3E%3C%2Fp%3E");
        assertEquals(15, saved.get("type"), saved.toString());

        // the sign-up invitation built from it in a request, as the server sends it
        AccessFlags flags = new AccessFlags();
        // The flags carry "en", the same code the template was saved under.
        flags.setComment("en");
        // The mail is built outside call, so the request context is opened with just the database,
        // then closed in the finally block.
        ctx.beginRequest();
        ctx.setAttribute(Connection.class, conn);
        SignatureEntryTo mail;
        try {
            mail = EmailPatternUtils.buildEmailPattern(new Signer2(), 15, flags, new HashMap<>(), null, 1L, ctx, conn);
        } finally {
            RequestContext.finishRequest();
        }
        // The built mail's name holds the subject and its reason holds the body, where the
        // placeholder has become a data URI of the uploaded SVG.
        assertEquals("Invitation", mail.getName());
        assertTrue(mail.getReason().contains("<img src=\"" + ImageUtils.toDataUri("<svg id=\"mail\"/>".getBytes(StandardCharsets.UTF_8)) + "\">"),
                mail.getReason());
    }

    /**
     * Builds a multipart body with boundary b: a "type" field naming the slot and a "logo_file"
     * part holding the file's name and content.
     */
    private static String logo(String type, String name, String content) {
        return "--b\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\n" + type + "\r\n--b\r\nContent-Disposition: form-data; "
                + "name=\"logo_file\"; filename=\"" + name + "\"\r\n\r\n" + content + "\r\n--b--\r\n";
    }

    @Test
    void notificationSettingsOfTheAdministratorAreShown() throws Exception {
        Map<String, Object> settings = call("GET", "rest/v1/NotificationConfig", null);
        assertTrue(settings.containsKey("notifications_types"), settings.toString());
        assertTrue(settings.containsKey("email_sent_option"), settings.toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    void runningRequestIsListedAsTaskAndStopped() throws Exception {
        // a request that another connection of the web server handles at the moment
        String head = "GET /rest/v1/Schedule HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n";
        // The raw HTTP text is parsed the way an incoming request would be, and the connection
        // uses an unconnected Socket.
        HttpRequest other = new HttpRequest(new ByteArrayInputStream(head.getBytes(StandardCharsets.UTF_8)));
        WebConnection connection = new WebConnection(server, new Socket());
        // The request is built for the Schedule path and placed in the connection's active
        // requests. The connection is then added to the server's connections, where the Task
        // resource can find it.
        RestRequest running = RestRequestResolver.createRequestFromPath(RestRequestResolver.findRequestClassName("rest/v1/Schedule"),
                connection, other, new RequestTarget(other), 1L, admin);
        ((java.util.Queue<WebServerRequest>) connection.getActiveRequests()).add(running);
        server.connections.add(connection);
        try {
            Map<String, Object> tasks = call("GET", "rest/v1/Task", null);
            // Exactly one task is listed, the request added above.
            assertEquals(1, tasks.size(), tasks.toString());
            String id = tasks.keySet().iterator().next();
            assertTrue(tasks.get(id).toString().contains("Schedule"), tasks.toString());

            // Deleting the task finishes the request, and after that the task list is empty.
            call("DELETE", "rest/v1/Task/" + id, null);
            assertTrue(running.isFinished());
            assertTrue(call("GET", "rest/v1/Task", null).isEmpty());
        } finally {
            // The connection is removed even on failure, so no later Task listing sees it.
            server.connections.remove(connection);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void userGroupSettingsAreExportedAndTheUploadedExportIsImported() throws Exception {
        StartedServer.sql(conn, "INSERT INTO secpki.genericusergroup(orgid, name, referenceid, genusergrouptypeid) VALUES (?, ?, ?, ?)",
                1, "Exported group", 1, 1);
        // The exported table's key is found without regard to case, as the key that starts with
        // "db_" and ends with "genericusergroup".
        Map<String, Object> export = call("GET", "rest/v1/SettingsImportExport/UserGroup?Configuration=UserGroup", null);
        String table = export.keySet().stream().filter(k -> k.toLowerCase().startsWith("db_") && k.toLowerCase().endsWith("genericusergroup"))
                .findFirst().orElseThrow();
        assertTrue(export.get(table).toString().contains("Exported group"), export.toString());

        // an upload whose content does not match its HMAC is not taken
        String file = Json.toJson(export, true, true);
        // Changing the group name alters the content but not the HMAC that came with it, so the
        // upload is refused and its answer has no id.
        Map<String, Object> refused = call("POST", "rest/v1/SettingsImportExport/Import?Import", upload(file.replace("Exported group", "Other group")));
        assertTrue(!refused.containsKey("id"), refused.toString());
        Map<String, Object> uploaded = call("POST", "rest/v1/SettingsImportExport/Import?Import", upload(file));
        assertEquals(Boolean.TRUE, uploaded.get("success"), uploaded.toString());

        // the confirmed import writes the uploaded values over the changed row
        StartedServer.sql(conn, "UPDATE secpki.genericusergroup SET name = ? WHERE name = ?", "Changed group", "Exported group");
        // Only the confirm step, given the upload's id, writes the values; the rename above is
        // then undone.
        assertEquals(Boolean.TRUE, call("POST", "rest/v1/SettingsImportExport/Confirm?Confirm&id=" + uploaded.get("id"), "").get("success"));
        assertEquals(1, StartedServer.sql(conn, "SELECT count(*) FROM secpki.genericusergroup WHERE name = ?", "Exported group"));
        assertEquals(0, StartedServer.sql(conn, "SELECT count(*) FROM secpki.genericusergroup WHERE name = ?", "Changed group"));

        // the signature annotations are exported with their images in Base64, as the import reads them
        StartedServer.sql(conn, "INSERT INTO secpki.sigannotation(orgid, sigannottypeid, signericonimg) VALUES (?, ?, ?)", 1, 2, new byte[] { 1, 2 });
        String annotations = call("GET", "rest/v1/SettingsImportExport/SigAnnotation?Configuration=SigAnnotation", null).toString();
        // The bytes 1 and 2 encode in Base64 as "AQI=": the 16 bits 00000001 00000010 split into
        // sextets 000000, 010000 and 0010 padded to 001000, which read A, Q, I, followed by one
        // "=".
        assertTrue(annotations.contains("signericonimg=AQI=") && annotations.contains("sigannottypeid=2"), annotations);
    }

    /**
     * Builds a multipart body with boundary b carrying the file as the "import_settings" part,
     * with a JSON content type.
     */
    private static String upload(String file) {
        return "--b\r\nContent-Disposition: form-data; name=\"import_settings\"; filename=\"settings.json\"\r\n"
                + "Content-Type: application/json\r\n\r\n" + file + "\r\n--b--\r\n";
    }

    @Test
    @SuppressWarnings("unchecked")
    void previewAndThemeShowTheTextsAndColoursPostedForTheSession() throws Exception {
        new OrgConfigDao(ctx, null).checkOrgConfig(1L, conn);
        call("POST", "rest/custom/v1/Text", "{\"en\":{\"serviceName\":{\"lang\":\"en\",\"value\":\"Stored Sign\"}}}");
        // Stores the primary and login-bg colours for the organisation; these are the values the
        // session must override.
        call("POST", "rest/custom/v1/Theme", "{\"colors\":{\"--primary\":\"#111111\",\"--login-bg\":\"#222222\"}}");
        // With insession set to true, this text and colour apply only to the administrator's
        // session, on top of the stored ones.
        call("POST", "rest/custom/v1/Theme", "{\"insession\":true,\"texts\":{\"en\":{\"serviceName\":{\"lang\":\"en\",\"value\":\"Preview Sign\"}}},"
                + "\"colors\":{\"--primary\":\"#AA0000\"}}");
        // The dashboard page and the login page are previewed, and their answers are joined, so
        // the counts below cover both pages.
        String previews = call("GET", "rest/custom/v1/Theme/Preview?previewurl=rest/v1/ServerConfiguration", null).get("preview") + "\n"
                + call("GET", "rest/custom/v1/Theme/Preview?previewurl=rest/login/v1/DashboardLogin", null).get("preview");
        Map<String, String> colors = (Map<String, String>) call("GET", "rest/custom/v1/Theme", null).get("colors");
        // the page itself as the server answers it for HTML, and the stylesheets that the pages link, in the session
        RestRequest page = StartedServer.handler(server, StartedServer.message("GET", "rest/v1/ServerConfiguration", null, null), 1L, admin);
        StartedServer.process(conn, page);
        String own = page.createPage(ctx, conn).render().toString();
        String previewCss = stylesheetOf(previews), ownCss = stylesheetOf(own);
        // the session's values end as a user ends them, by storing a colour and the service name from the session
        call("POST", "rest/custom/v1/Theme", "{\"colors\":{\"--primary\":\"#333333\"},"
                + "\"texts\":{\"en\":{\"serviceName\":{\"lang\":\"en\",\"value\":\"Kept Sign\"}}}}");
        String stored = call("GET", "rest/custom/v1/Theme/Preview?previewurl=rest/v1/ServerConfiguration", null).get("preview").toString();
        // split with limit -1 returns one more piece than the number of matches, so 3 pieces minus
        // 1 means both previews carry the session's title.
        assertEquals(2, previews.split("<title>Preview Sign - ", -1).length - 1, previews);
        // The "?" is escaped because split takes a regular expression.
        assertEquals(2, previews.split("href=\"/css/secsignid_variables.css\\?v=preview\"", -1).length - 1, previews);
        // the session's colour over the stored one in the preview's stylesheet, the stored one not posted in the session too
        assertTrue(previewCss.contains("--primary: #AA0000"), previewCss);
        // The login-bg colour was not posted in the session, so the stored value shows through.
        assertTrue(previewCss.contains("--login-bg: #222222"), previewCss);
        assertTrue(own.contains("href=\"/css/secsignid_variables.css?v=" + SecSignIdServer.getVersion() + "\""), own);
        assertTrue(ownCss.contains("--primary: #111111"), ownCss);
        // the session's colour over the stored one, the stored ones for the rest
        assertEquals("#AA0000", colors.get("--primary"));
        assertEquals("#222222", colors.get("--login-bg"));
        // once stored, the session's preview and its ?v=preview stylesheet show the stored ones
        assertTrue(stored.contains("<title>Kept Sign - "), stored);
        // The same ?v=preview link as before is fetched again; after the store it gives the stored
        // colour.
        String storedCss = stylesheetOf(previews);
        assertTrue(storedCss.contains("--primary: #333333"), storedCss);
    }

    /** The stylesheet that the page links first, as the server answers it in the administrator's session: only its query counts. */
    private static String stylesheetOf(String page) throws Exception {
        // The lazy (?s) match stops at the first stylesheet link, and $1 keeps only its query, for
        // example "?v=preview".
        String query = page.replaceFirst("(?s).*?href=\"/css/secsignid_variables\\.css([^\"]*)\".*", "$1");
        // The query is sent to the Theme path in the administrator's session, so a session preview
        // is answered as the session sees it.
        RestRequest request = StartedServer.handler(server, StartedServer.message("GET", "rest/custom/v1/Theme" + query, null, null), 1L, admin);
        return new OrgThemeCssPage(request, "css/secsignid_variables.css", conn).render().toString();
    }

    @Test
    void copiedEmailGroupsThemeNamesTheServiceLogoAndTheDashboardFont() throws Exception {
        // The ids of the uploaded logo and font come from the answers. The font is made the
        // dashboard font, and the copy is made only afterwards.
        Object logo = call("POST", "rest/custom/v1/LogoFont", logo("servicelogo", "group.svg", "<svg id=\"group\"/>")).get("orgthemeimageid");
        Object font = call("POST", "rest/custom/v1/LogoFont", "--b\r\nContent-Disposition: form-data; name=\"font_file\"; filename=\"group.woff\""
                + "\r\n\r\nfont\r\n--b--\r\n").get("orgthemefontid");
        call("POST", "rest/custom/v1/DashboardSettings?dashboardfontid=" + font, "");
        new SecSignIdEmailGroup(ctx).ensureDefaultGroup(1L, conn);
        long group = StartedServer.sql(conn, "SELECT emailgroupid FROM secpki.emailgroup WHERE orgid = ? AND defaultemailgroup = ?", 1, 1);
        Object copy = call("POST", "rest/v1/EMailTemplateGroup", "emailgroupid=" + group + "&name=Themed&shortname=themed").get("id");
        // The EMailSettings answer is keyed by group id, and the copy's entry gives the logo id as
        // companyid and the font id as departmentid.
        Map<?, ?> theme = (Map<?, ?>) call("GET", "rest/custom/v1/EMailSettings", null).get(copy.toString());
        assertEquals(logo.toString(), String.valueOf(theme.get("companyid")), theme.toString());
        assertEquals(font.toString(), String.valueOf(theme.get("departmentid")), theme.toString());
    }

    @Test
    void pageAskedInGermanWithoutItsBundleShowsTheEnglishHeadings() throws Exception {
        // The raw request asks for JSON in German, and the page's heading still comes out as
        // "Dashboard".
        byte[] message = ("GET /rest/custom/v1/Theme/Preview?previewurl=rest/v1/ServerConfiguration HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                + "Accept: application/json\r\nAccept-Language: de\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        String page = StartedServer.process(conn, StartedServer.handler(server, message, 1L, admin)).get("preview").toString();
        assertTrue(page.contains("<h1>Dashboard</h1>"), page);
    }

    @Test
    void notificationSettingsAreStoredOnTheirFirstRead() throws Exception {
        call("GET", "rest/v1/NotificationConfig", null);
        // The count is 1 whether or not the other NotificationConfig test ran first, so a second
        // read adds no second row for user 1 in organisation 1.
        assertEquals(1, StartedServer.sql(conn, "SELECT count(*) FROM secpki.notificationconf WHERE userid = ? AND orgid = ?", 1, 1));
    }
}
