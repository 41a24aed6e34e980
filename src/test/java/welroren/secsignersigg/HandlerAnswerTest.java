/*
 * Requests paths of the started web server over plain HTTP and checks the status and body of each
 * answer. The WSDL path must answer with 200, while a failing handler and a refused request must
 * each answer with 500. For the failing handler, the error message must also appear in the error
 * body.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The answers of the web server to requests whose handler fails or refuses them.
 */
class HandlerAnswerTest {

    /**
     * The 10-second read timeout makes a handler that never answers fail the test instead of
     * blocking it.
     */
    private static HttpURLConnection get(String path) throws Exception {
        int port = StartedServer.start().getSettings().getWebServerPort();
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + path).openConnection();
        con.setReadTimeout(10_000);
        return con;
    }

    private static String body(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void webServiceDefinitionIsAnsweredOnAnEmptyDatabase() throws Exception {
        HttpURLConnection con = get("SOAP");
        assertEquals(200, con.getResponseCode());
        // The WSDL definitions must be served even when the database holds no data.
        assertTrue(body(con.getInputStream()).contains("wsdl:definitions"));
    }

    @Test
    void handlerThatFailsGetsItsErrorAnswer() throws Exception {
        HttpURLConnection con = get("metrics");
        assertEquals(500, con.getResponseCode());
        // The handler's refusal text must reach the client in the error body.
        assertTrue(body(con.getErrorStream()).contains("Will not allow the metrics request"));
    }

    @Test
    void requestRefusedWithoutLicenceGetsAnAnswer() throws Exception {
        HttpURLConnection con = get("SAML_Login");
        // Only the status is checked, not the body.
        assertEquals(500, con.getResponseCode());
    }
}
