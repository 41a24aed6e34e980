/*
 * Checks that the resolver maps a REST path to the expected resource class and that the resource,
 * set up from a raw request, handles it: the setup resource builds a named script file for a
 * domain, and the pattern details handler rejects an unknown group type from its path.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The workflow portal's REST resources as the resolver finds them for their URL.
 */
class PortalSetupResourcesTest {

    /**
     * Builds the request from a raw HTTP message with no body, asserts that the resolver picks
     * this resource's own class for the path with the query cut off at the first question mark,
     * and then initialises the resource from that request.
     */
    private static <T extends RestRequest> T request(T resource, String method, String pathAndQuery) throws Exception {
        HttpRequest request = new HttpRequest(new ByteArrayInputStream(
                (method + " /" + pathAndQuery + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.UTF_8)));
        assertEquals(resource.getClass().getName(), RestRequestResolver.findRequestClassName(pathAndQuery.split("\\?")[0]));
        resource.init(null, request, new RequestTarget(request), 1L, null);
        return resource;
    }

    @Test
    void officeDomainScriptCreatesAndVerifiesTheDomain() throws Exception {
        AzureOfficeSetupResource resource = request(new AzureOfficeSetupResource(), "POST",
                "rest/v1/AzureOfficeSetup?execL=DOWNLOAD&id=7&part=one&domain=example.org");
        // Both arguments are null, and the test passes, so this download branch needs neither a
        // context nor a connection.
        resource.doPost(null, null);
        Map<String, Object> result = resource.result;
        // The export name is made from the query's id 7 and part one.
        assertEquals("SAML_Azure_Office_Setup7_Part_one.ps1", result.get("export"));
        assertTrue(((String) result.get("file")).contains("New-MsolDomain -Name example.org -Authentication Federated\n"
                + "Get-MsolDomainVerificationDns -DomainName example.org"));
    }

    @Test
    void patternDetailsAreTheTemplateGroupsOfTheNamedType() throws Exception {
        SignaturePortalPatternDetailsHandler handler = request(new SignaturePortalPatternDetailsHandler(), "GET",
                "rest/signatureportal/v1/SignaturePortalPatternDetailsHandler/EMailGroupType/NoSuchKind/User/5");
        // the e-mail template group resource reads the group type of the path
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> handler.doGet(null, null));
        assertTrue(e.getMessage().contains("NoSuchKind"));
    }
}
