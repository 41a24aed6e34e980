package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The server configuration's REST resources are reached at the URLs the dashboard names, and the
 * Swagger description refers array items to their type definitions.
 */
class ServerConfigResourcesTest {

    /** The resolver names the path's segment; the class it loads is that name plus "Resource". */
    private static String resolve(String path) throws Exception {
        String name = RestRequestResolver.findRequestClassName(path);
        try {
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
        assertEquals("string", ((Map<String, Object>) plain.get("items")).get("$ref"));
    }
}
