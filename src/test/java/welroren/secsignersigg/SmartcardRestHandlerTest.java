/*
 * Builds raw HTTP/1.1 requests as text, feeds them to SmartcardRestHandler.handleRequest from an
 * in-memory stream, and checks the raw reply: status line, CORS header and body. No socket is
 * opened; send collects the reply in a buffer and returns it whole after the handler returns.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

/**
 * The card administration's REST requests as the dashboard sends them: the CORS preflight, a PIN
 * letter that was never made, and an initialisation without its access token.
 */
class SmartcardRestHandlerTest {

    private static String send(String method, String path, String body) throws Exception {
        // Content-Length is the UTF-8 byte count of the body, not its character count.
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        String request = method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/json\r\n"
            + "Content-Length: " + content.length + "\r\n\r\n" + body;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The two trailing nulls are passed as they stand.
        SmartcardRestHandler.handleRequest(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)), out, null, null);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void answersThePreflightAndAMissingPinLetter() throws Exception {
        String preflight = send("OPTIONS", "/rest/v1/Smartcard/Init", "");
        assertTrue(preflight.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(preflight.contains("Access-Control-Allow-Origin: *\r\n"));
        // An empty body shows as the reply ending right after the blank line that closes the
        // headers.
        assertTrue(preflight.endsWith("\r\n\r\n"), "the headers end");

        String letter = send("GET", "/rest/v1/Smartcard/PinLetter/alice", "");
        assertTrue(letter.startsWith("HTTP/1.1 500 "));
        assertTrue(letter.contains("Access-Control-Allow-Origin: *\r\n"));
        // A missing PIN letter comes back as a 500 reply with a JSON errormsg, not as an
        // exception, unlike the initialisation below.
        assertTrue(letter.endsWith("\r\n\r\n{\"errormsg\":\"There is no PIN letter to download for 'alice'.\"}"));
    }

    @Test
    void refusesAnInitialisationWithoutAccessToken() {
        // A missing access token surfaces as a ParseException thrown out of handleRequest rather
        // than as an error reply.
        ParseException ex = assertThrows(ParseException.class,
            () -> send("POST", "/rest/v1/Smartcard/Init", "{\"secPkiBaseUrl\":\"http://127.0.0.1:1\"}"));
        assertTrue(ex.getMessage().startsWith("Missing 'secPkiAccessToken'"));
        // The offset the handler reports for this missing field is 0.
        assertEquals(0, ex.getErrorOffset());
    }
}
