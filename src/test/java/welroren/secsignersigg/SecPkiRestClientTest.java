/*
 * Runs SecPkiRestClient against a JDK HttpServer on a free loopback port. The server serves one
 * fixed JSON body at the smartcard profile path and records the Authorization header it receives.
 * Each test builds the server through clientAnswering, which keeps it in a field so the AfterEach
 * method can stop it.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import welroren.ca.certmanage.bo.SmartcardProfile;

/**
 * The token initialisation's conversation with SecPKI: SecPkiRestClient sends the access token as
 * bearer and reads the smartcard profiles from the answer, and an answer with an error code fails.
 */
class SecPkiRestClientTest {

    private HttpServer server;
    /**
     * Written by the server's handler thread and read by the test once the client call has
     * returned.
     */
    private String authorization;

    private SecPkiRestClient clientAnswering(String json) throws Exception {
        // Port 0 picks a free port, and a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rest/v1/SmartcardProfile/ActiveAssignedToUserOnly", exchange -> {
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The body length is passed up front, so the response is sent with that Content-Length
            // instead of chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // token-1 is the access token the test expects to see again as Bearer token-1.
        return new SecPkiRestClient("http://127.0.0.1:" + server.getAddress().getPort(), null, "token-1", true);
    }

    @AfterEach
    void stop() {
        if (null != server) {
            server.stop(0);
        }
    }

    @Test
    void readsTheProfilesWithTheBearerToken() throws Exception {
        // The answer is keyed by profile id and every value is a JSON string. The client has to
        // turn id and userpinlen into Long and genrandomuserpin into Boolean.
        SecPkiRestClient client = clientAnswering("{\"7\":{\"id\":\"7\",\"tokenlabel\":\"Card\",\"userpinlen\":\"6\","
            + "\"genrandomuserpin\":\"true\",\"profilename\":\"Staff\",\"defaultsecoficrpin\":\"12345678\"}}");

        Collection<SmartcardProfile> profiles = client.listActiveSmartcardProfiles();

        assertEquals("Bearer token-1", authorization);
        assertEquals(1, profiles.size());
        SmartcardProfile profile = profiles.iterator().next();
        assertEquals(Long.valueOf(7), profile.getId());
        assertEquals(Long.valueOf(6), profile.getUserPinLength());
        assertEquals(Boolean.TRUE, profile.getGenRandomUserPin());
        assertEquals("12345678", profile.getDefaultSecOficrPin());
    }

    @Test
    void anAnswerWithAnErrorCodeFails() throws Exception {
        // An errorcode field in the answer makes the client fail with a ParseException whose
        // message quotes both the code and the message.
        SecPkiRestClient client = clientAnswering("{\"errorcode\":\"403\",\"errormsg\":\"not allowed\"}");

        ParseException ex = assertThrows(ParseException.class, client::listActiveSmartcardProfiles);
        assertEquals("SecPKI request failed with code 403 and message 'not allowed'.", ex.getMessage());
    }
}
