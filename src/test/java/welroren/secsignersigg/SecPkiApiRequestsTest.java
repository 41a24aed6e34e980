package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.Test;

import welroren.secpki.api.SecPKIRequest;

/**
 * SecPKI API requests as the admin client sends them: serialized and gzipped, posted to
 * /SecPkiApi of the web server, answered by the request's handler.
 */
class SecPkiApiRequestsTest {

    /** Posts the request and returns the status line's code and the deserialized answer. */
    static Object post(SecPKIRequest request) throws Exception {
        int port = StartedServer.start().getSettings().getWebServerPort();
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/SecPkiApi").openConnection();
        con.setReadTimeout(20_000);
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/java-serialized-object");
        try (OutputStream out = con.getOutputStream()) {
            out.write(SoapUtils.serializeGzip(request));
        }
        assertEquals(200, con.getResponseCode());
        return SoapUtils.readGzipObject(con.getInputStream());
    }

    @Test
    void serverStatusIsAnsweredOverTheWebServer() throws Exception {
        SignProfileResponse status = (SignProfileResponse) post(new SecPKIServerStatusRequest());
        assertEquals(0, status.getStatusCode());
        assertNotNull(status.getLabel());
    }
}
