/*
 * Builds a RestRequest subclass from hand-written HTTP request bytes and calls process to check
 * method dispatch: an allowed method with a handler runs it and its result map is returned, while
 * a method outside allowedMethods, or one allowed but without an overridden handler, ends in
 * RestException with 405. A last case parses a multipart body with a repeated field.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * A REST request runs the handler of its HTTP method when the method is allowed, with the path
 * parameters after the resource name, and answers any other method with 405.
 */
class RestRequestTest {

    /** A request as the resolver creates it: no constructor of its own, the data comes by init. */
    static class Probe extends RestRequest {
        @Override
        protected Set<Integer> allowedMethods() {
            // GET, POST and DELETE are allowed but only GET and POST are overridden, so DELETE
            // reaches the base class's handler, which answers 405.
            return methodsGetPostDelete;
        }

        @Override
        protected void doGet(RequestContext ctx, Connection conn) {
            // Path parameter 0 is the first segment after the resource name Probe, 12 in the
            // request built below.
            result.put("id", getPathParamLong(0));
        }

        @Override
        protected void doPost(RequestContext ctx, Connection conn) {
        }
    }

    private static Probe probe(String method) throws Exception {
        HttpRequest request = new HttpRequest(new ByteArrayInputStream(
                (method + " /rest/v1/Probe/12 HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.UTF_8)));
        Probe probe = new Probe();
        // Null context and connection suffice because the handlers shown never use them.
        probe.init(null, request, new RequestTarget(request), 1L, null);
        return probe;
    }

    @Test
    void allowedMethodRunsItsHandler() throws Exception {
        assertEquals(12L, probe("GET").process(null, null).get("id"));
    }

    @Test
    void methodOutsideTheAllowedSetIsRefused() {
        RestException e = assertThrows(RestException.class, () -> probe("PUT").process(null, null));
        assertEquals(405, e.getHttpStatus());
    }

    @Test
    void allowedMethodWithoutHandlerIsRefused() {
        RestException e = assertThrows(RestException.class, () -> probe("DELETE").process(null, null));
        assertEquals(405, e.getHttpStatus());
    }

    @Test
    void repeatedFieldOfAFullFormIsJoined() throws Exception {
        StringBuilder body = new StringBuilder();
        // Forty distinct fields f0 to f39, then f39 again with w; the values of the repeated name
        // come back joined by a comma.
        for (int i = 0; i < 40; i++) {
            body.append("--b\r\nContent-Disposition: form-data; name=\"f").append(i).append("\"\r\n\r\nv\r\n");
        }
        body.append("--b\r\nContent-Disposition: form-data; name=\"f39\"\r\n\r\nw\r\n--b--\r\n");
        ByteArrayInputStream in = new ByteArrayInputStream(
                StartedServer.message("POST", "rest/v1/Probe", "multipart/form-data; boundary=b", body.toString()));
        HttpRequest request = new HttpRequest(in);
        // The body is decoded by a separate call on the same stream once the head has been read.
        request.decodeBody(in);
        assertEquals("v,w", request.getParameter("f39"));
    }
}
