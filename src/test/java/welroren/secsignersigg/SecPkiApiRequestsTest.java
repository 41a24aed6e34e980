/*
 * Drives API requests in two ways. post sends a gzipped serialized request over HTTP to the
 * running web server and reads the gzipped answer. execute feeds the same bytes through a local
 * socket pair into a SecAppServerThread and calls its private executeRequest by reflection, so the
 * access check is never run. The HTTP tests show the refusal without a licence, while the execute
 * tests reach the handlers and check their answers and the rows they leave. Both paths first start
 * the shared server through StartedServer.start, and the handler tests run as an administrator
 * created lazily once for the class.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.jupiter.api.Test;

import welroren.bo.Org;
import welroren.pintan.bo.ReqChangePinAdmin;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.Person;
import welroren.user.bo.UserId;

/**
 * SecPKI API requests as the admin client sends them: serialized and gzipped, posted to
 * /SecPkiApi of the web server, answered by the request's handler. Without a licence the access
 * check refuses the handlers' requests, so their tests begin behind it: the session reads the
 * request from its socket and runs the handler that the request names, as after a granted check.
 */
class SecPkiApiRequestsTest {

    /** Posts the request and returns the status line's code and the deserialized answer. */
    static Object post(SecPKIRequest request) throws Exception {
        // StartedServer.start returns the running context, and its settings supply the web server
        // port the request is posted to.
        int port = StartedServer.start().getSettings().getWebServerPort();
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/SecPkiApi").openConnection();
        con.setReadTimeout(20_000);
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        // The body is the gzip of a Java serialized object, the same form that
        // SoapUtils.readGzipObject reverses on the answer.
        con.setRequestProperty("Content-Type", "application/java-serialized-object");
        try (OutputStream out = con.getOutputStream()) {
            out.write(SoapUtils.serializeGzip(request));
        }
        // Refusals and handler errors still arrive as HTTP 200; their failure is carried in the
        // status code inside the response object.
        assertEquals(200, con.getResponseCode());
        return SoapUtils.readGzipObject(con.getInputStream());
    }

    @Test
    void serverStatusIsAnsweredOverTheWebServer() throws Exception {
        SignProfileResponse status = (SignProfileResponse) post(new SecPKIServerStatusRequest());
        assertEquals(0, status.getStatusCode());
        assertNotNull(status.getLabel());
    }

    /** Reads the request as the session reads it from its socket and runs its handler for the user. */
    static Object execute(SecPKIRequest request, UserId user) throws Exception {
        StartedServer.start();
        // Port 0 lets the system pick a free port. client connects to it and accepted is the
        // server side that the session reads from and writes to, so the answer comes back on
        // client's input stream.
        try (ServerSocket server = new ServerSocket(0);
                Socket client = new Socket("127.0.0.1", server.getLocalPort());
                Socket accepted = server.accept()) {
            // The request is written before readRequest, so the session finds the whole request
            // waiting on its socket.
            client.getOutputStream().write(SoapUtils.serializeGzip(request));
            SecAppServerThread session = new SecAppServerThread(accepted, null);
            session.readRequest();
            // The user is set only after reading, where the access check would have placed it; a
            // null user runs the request with no user at all.
            session.setUserId(user);
            // executeRequest is private, so it is looked up by its exact parameter types and
            // opened with setAccessible. The request name decides which handler class and method
            // run.
            Method execute = SecAppServerThread.class.getDeclaredMethod("executeRequest", String.class, Long.class);
            execute.setAccessible(true);
            execute.invoke(session, request.getRequestName(), 0L);
            // The session writes its answer to the accepted socket, so it is read from the
            // client's side.
            return SoapUtils.readGzipObject(client.getInputStream());
        }
    }

    /**
     * Builds a root administrator request for a new organisation with short name first. The
     * licence test checks that no org or person row with these values is left behind.
     */
    private static RootAdminRequest rootAdmin() {
        Person person = new Person();
        person.setFirstName("Ada");
        person.setLastName("Root");
        UserId admin = new UserId();
        admin.setPerson(person);
        Org org = new Org();
        org.setShortName("first");
        org.setName("First organisation");
        RootAdminRequest request = new RootAdminRequest();
        request.setRootUserId(admin);
        request.setRootOrg(org);
        return request;
    }

    /** A request that names a handler method that does not exist. */
    static class UnknownTaskRequest extends SecPKIRequest {
        private static final long serialVersionUID = 1L;
        private final String name;

        UnknownTaskRequest(String name) {
            this.name = name;
        }

        /**
         * The name is returned unchanged, so a test can point the session at any class and method
         * string, including ones that do not exist.
         */
        @Override
        public String getRequestName() {
            return name;
        }

        @Override
        public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
            // Errors come back as a DeleteResponse, so callers can cast the answer to
            // SecPKIResponse and read its status code and message.
            return new DeleteResponse(errorCode, errorMessage);
        }
    }

    @Test
    void loginWithoutCertificateIsAnsweredWithoutUser() throws Exception {
        // A login request with no certificate goes through the same post path; the test only pins
        // the status code it receives.
        SecPKIResponse answer = (SecPKIResponse) post(new LoginRequest());
        assertEquals(2, answer.getStatusCode());
    }

    @Test
    void handlerRequestsAreRefusedWithoutLicence() throws Exception {
        // Three kinds of request get the same refusal code over HTTP: a valid handler request, a
        // search, and the name of a class that does not exist. The search's refusal keeps the
        // request's own response type. Because the unknown class is refused the same way, the
        // refusal comes before the handler name is resolved.
        assertEquals(15, ((SecPKIResponse) post(rootAdmin())).getStatusCode());
        SecPKIResponse search = (SecPKIResponse) post(new SearchUserIdRequest());
        assertEquals(15, search.getStatusCode());
        assertTrue(search instanceof UserIdsResponse);
        assertEquals(15, ((SecPKIResponse) post(new UnknownTaskRequest("welroren.secappserver.pki.NoSuchSecAppServer.run"))).getStatusCode());
    }

    @Test
    void rootAdminBehindTheAccessCheckMeetsTheLicenceLimitAndLeavesNoRows() throws Exception {
        // Run past the access check with no user, the root admin request reaches the licence
        // limit. The row counts afterwards show that the handler leaves nothing behind on that
        // failure.
        DeleteResponse answer = (DeleteResponse) execute(rootAdmin(), null);
        assertEquals(-1, answer.getStatusCode());
        assertTrue(answer.getStatusMsg().contains("No valid licence"), answer.getStatusMsg());
        assertEquals(0, StartedServer.sql("SELECT count(*) FROM secpki.org WHERE shortname = ?", "first"));
        assertEquals(0, StartedServer.sql("SELECT count(*) FROM secpki.person WHERE lastname = ?", "Root"));
    }

    /**
     * Shared by the tests of this class and filled on first use by admin().
     */
    private static UserId admin;

    /** An administrator of an organisation of its own, stored as the tables hold it. */
    private static synchronized UserId admin() throws Exception {
        // The synchronized null check creates the organisation with short name search only once,
        // even when tests run in parallel.
        if (admin == null) {
            admin = SecPkiRequester.admin("search");
        }
        return admin;
    }

    @Test
    void userSearchFindsTheUsersOfTheOrganisationByName() throws Exception {
        SearchUserIdRequest request = new SearchUserIdRequest();
        // Admin is the last name that SecPkiRequester stores for its administrator, so exactly
        // that user is expected back.
        request.setUsers(new KeyValuePair[] { new KeyValuePair("Nachname", "Admin") });
        UserIdsResponse answer = (UserIdsResponse) execute(request, admin());
        assertEquals(0, answer.getStatusCode(), answer.getStatusMsg());
        assertEquals(1, answer.getUserIds().length);
        assertEquals(admin().getId(), answer.getUserIds()[0].getId());
    }

    @Test
    void userGroupIsCreatedInTheRequestersOrganisation() throws Exception {
        InsertUserGroupRequest request = new InsertUserGroupRequest();
        request.setName("Editors");
        UserGroupResponse answer = (UserGroupResponse) execute(request, admin());
        assertEquals(0, answer.getStatusCode(), answer.getStatusMsg());
        // The group row must carry the requester's orgid, since the request itself names no
        // organisation.
        assertEquals(1, StartedServer.sql("SELECT count(*) FROM secpki.usergroup WHERE name = ? AND orgid = ?", "Editors", admin().getOrgId()));
    }

    @Test
    void dataBaseTablesAreNotCreatedOverExistingOnes() throws Exception {
        CreateDbTablesRequest request = new CreateDbTablesRequest();
        // The started server has already created its tables in this database, so the handler
        // refuses rather than creating them a second time.
        request.setNames(new String[] { "secpkidb" });
        SecPKIResponse answer = (SecPKIResponse) execute(request, admin());
        assertEquals(-1, answer.getStatusCode());
        assertTrue(answer.getStatusMsg().contains("contains tables already"), answer.getStatusMsg());
    }

    @Test
    void administratorSetsANewPinOfAnAccountOfTheOrganisation() throws Exception {
        // A pin row for the admin's organisation is inserted directly with the value old. After
        // the change, no row for that account may still hold it.
        StartedServer.sql("INSERT INTO secpki.pin(orgid, useridid, extaccountname, pin) VALUES (?, ?, ?, ?)",
                admin().getOrgId(), admin().getId(), "pinuser1", "old");
        ReqChangePinAdmin request = new ReqChangePinAdmin();
        request.setAccount("pinuser1");
        request.setNewPIN("87654321");
        SecPKIResponse answer = (SecPKIResponse) execute(request, admin());
        assertEquals(0, answer.getStatusCode(), answer.getStatusMsg());
        assertEquals(0, StartedServer.sql("SELECT count(*) FROM secpki.pin WHERE extaccountname = ? AND pin = ?", "pinuser1", "old"));
    }

    @Test
    void crlScheduleOfAnUnknownTrustCenterIsRefused() throws Exception {
        ReadScheduleForCRLRequest request = new ReadScheduleForCRLRequest();
        // 999 is an ID that no trust center has here, and the refusal message quotes that ID back.
        request.setScheduleId(999);
        SecPKIResponse answer = (SecPKIResponse) execute(request, admin());
        assertEquals(105, answer.getStatusCode());
        assertTrue(answer.getStatusMsg().contains("no trustcenter with the specified ID 999"), answer.getStatusMsg());
    }

    @Test
    void requestOfAnUnknownHandlerGetsTheSessionsError() throws Exception {
        // An unknown class and an unknown method on a known class give different session messages.
        // Both are reached only because execute skips the access check.
        SecPKIResponse unknownClass = (SecPKIResponse) execute(new UnknownTaskRequest("welroren.secappserver.pki.NoSuchSecAppServer.run"), null);
        assertEquals(-1, unknownClass.getStatusCode());
        assertTrue(unknownClass.getStatusMsg().contains("does not know the request class"));
        SecPKIResponse unknownTask = (SecPKIResponse) execute(new UnknownTaskRequest("welroren.secappserver.pki.PKIUserSecAppServer.noSuchTask"), null);
        assertTrue(unknownTask.getStatusMsg().contains("There is no method 'noSuchTask'"));
    }
}
