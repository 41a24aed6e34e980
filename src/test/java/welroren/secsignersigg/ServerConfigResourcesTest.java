package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server configuration's REST resources are reached at the URLs the dashboard names, and the
 * Swagger description refers array items to their type definitions. The administrator's mail
 * settings saved without the error mail flag, with a closed relay or with no recipient address
 * leave the requests after an error answered, those not sent or sent empty keep their defaults,
 * and all are stored.
 */
class ServerConfigResourcesTest {

    /** The resolver names the path's segment; the class it loads is that name plus "Resource". */
    private static String resolve(String path) throws Exception {
        // The resolver gives a class name from the path; an id after the name, as in
        // EMailTemplateGroup/7, is not part of it.
        String name = RestRequestResolver.findRequestClassName(path);
        try {
            // A name that loads as a RestRequest is used as it is; one that does not load, or is
            // not a RestRequest, gets the suffix.
            if (RestRequest.class.isAssignableFrom(Class.forName(name))) {
                return name;
            }
        } catch (ClassNotFoundException e) {
            // the class of the path is the one with the suffix
        }
        return name + "Resource";
    }

    @Test
    void configurationUrlsResolveToTheirResources() throws Exception {
        assertEquals(SmtpSignConfigResource.class.getName(),
                resolve("rest/v1/SmtpSignConfig"));
        assertEquals(SmtpInboxConfigResource.class.getName(),
                resolve("rest/v1/SmtpInboxConfig"));
        assertEquals(MailConfigResource.class.getName(),
                resolve("rest/v1/MailConfig"));
        assertEquals(EMailTemplateGroupResource.class.getName(),
                resolve("rest/v1/EMailTemplateGroup/7"));
        // This class is itself a RestRequest, so no suffix is added.
        assertEquals(SecSignIdRestApi.class.getName(),
                resolve("rest/v1/SecSignIdRestApi"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void swaggerArrayItemsReferTheirDefinitions() {
        Map<String, Object> schema = (Map<String, Object>) SwaggerDescriptions
                .createTypedResponse("users", "User", "array").get("schema");
        assertEquals("array", schema.get("type"));
        assertEquals("#/definitions/User", ((Map<String, Object>) schema.get("items")).get("$ref"));

        Map<String, Object> plain = (Map<String, Object>) SwaggerDescriptions
                .createTypedResponse("names", "string", "array").get("schema");
        // A primitive item type is put into $ref as it is, without the #/definitions/ prefix.
        assertEquals("string", ((Map<String, Object>) plain.get("items")).get("$ref"));
    }

    @BeforeAll
    static void startWithAdministrator() throws Exception {
        // One server for the whole class; the settings loaded in one test stay for the next.
        RequestContext ctx = StartedServer.start();
        Connection conn = ctx.openConnection();
        try {
            // The PIN matches the admin:1234 Basic credentials that answer sends.
            StartedServer.insertPinAdmin(conn, "1234");
            // Rights for user 1: only the mail settings update and the template delete that these
            // tests call.
            StartedServer.grantRights(conn, 1, "welroren.secsignid.rest.v1.ServerConfiguration.updateMailConfigConfiguration",
                    "welroren.secsignid.rest.v1.EMailPattern.deleteEMailTemplate");
            ctx.commit(conn);
        } finally {
            ctx.releaseConnection(conn);
        }
        // the organisation's stored settings, as a start stores them
        MailConfigService.loadStoredSettings(ctx);
        // Process-wide: every later HTTPS connection in this JVM accepts any certificate and any
        // host name, which lets the local port be reached.
        HttpsURLConnection.setDefaultSSLSocketFactory(StartedServer.trustAll().getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
    }

    @Test
    void requestsAfterAnErrorAreAnsweredWhenTheMailSettingsNameNoErrorMailFlag() throws Exception {
        assertEquals(200, answer("POST", "MailConfig", "{\"toaddress\":\"admin@example.org\",\"fromaddress\":\"server@example.org\"}"));
        // the refused delete logs its error, and the answer comes at once
        assertEquals(404, answer("DELETE", "EMailPattern/99", null));
    }

    @Test
    void mailSettingsNotSentKeepTheirDefaultsThroughTheNextStart() throws Exception {
        // The relay host is set, but no port is sent, so its default is kept.
        assertEquals(200, answer("POST", "MailConfig", "{\"toaddress\":\"admin@example.org\",\"fromaddress\":\"server@example.org\",\"provider\":\"127.0.0.1\","
                + "\"prvtls\":null,\"mininterval\":\"\",\"startsendmail\":false,\"ocsperrintv\":7}"));
        // the next start loads the stored settings: the TLS flag and the interval sent null or empty are stored as their defaults,
        // the start mail flag and the OCSP error interval as sent
        MailConfigService.loadStoredSettings(RequestContext.getInstance());
        MailSettings stored = RequestContext.getInstance().getComponentHolder().getMailSettings();
        assertEquals("127.0.0.1", stored.getProvider());
        // The empty interval is stored as 0.
        assertEquals(0, stored.getMinInterval());
        assertEquals(false, stored.getStartSendMail());
        assertEquals(7, stored.getOcspErrIntv());
    }

    /** Sends the request of the administrator's PIN account to the SecSign ID server and answers its status, within 10 s. */
    private static int answer(String method, String path, String json) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("https://127.0.0.1:" + RequestContext.getInstance().getSettings().getSecSignIdPort()
                + "/rest/v1/" + path).openConnection();
        con.setRequestMethod(method);
        // A request that hangs on the error mail fails with a timeout after 10 s instead of
        // blocking the test run.
        con.setReadTimeout(10000);
        con.setRequestProperty("Accept", "application/json");
        con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:1234".getBytes(StandardCharsets.UTF_8)));
        // Only requests with a body set the content type and open the output stream; DELETE here
        // sends none.
        if (json != null) {
            con.setRequestProperty("Content-Type", "application/json");
            con.setDoOutput(true);
            con.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode gives 4xx statuses as a number instead of throwing, so 404 can be
        // compared.
        return con.getResponseCode();
    }

    @Test
    void requestsAfterAnErrorAreAnsweredWhenTheErrorMailCannotBeSent() throws Exception {
        assertEquals(200, answer("POST", "MailConfig", "{\"toaddress\":\"admin@example.org\",\"fromaddress\":\"server@example.org\",\"provider\":\"127.0.0.1\",\"prvport\":"
                + StartedServer.freePort() + ",\"senderrormail\":true}"));
        // the relay's port is closed: the failed send is logged without another mail attempt, and the answer comes at once
        assertEquals(404, answer("DELETE", "EMailPattern/99", null));
    }

    @Test
    void requestsAfterAnErrorAreAnsweredWhenTheErrorMailHasNoRecipient() throws Exception {
        // The recipient field holds only a separator, so it yields no address.
        assertEquals(200, answer("POST", "MailConfig", "{\"toaddress\":\",\",\"fromaddress\":\"server@example.org\",\"provider\":\"127.0.0.1\",\"prvport\":"
                + StartedServer.freePort() + ",\"senderrormail\":true}"));
        // the mail sender logs the missing recipients as an error, which is only written, and the answer comes at once
        assertEquals(404, answer("DELETE", "EMailPattern/99", null));
    }
}
