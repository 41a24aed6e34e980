/*
 * Shows the REST API page: after the base placeholders it fills %swagger-json% with the REST
 * request's result map as JSON and %resturl% with its resource path, so the request must be a
 * RestRequest.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

public class SwaggerPage extends AdminPage {
    public SwaggerPage(SecSignWebRequest request) {
        super(request, "secsignid-admin-swagger-rest-api.html", null);
    }

    @Override
    protected void fillPlaceholders(StringBuilder html) {
        super.fillPlaceholders(html);

        Map<String, String> fillings = new HashMap<>();

        RestRequest admReq = getAdminRequest();
        fillings.put("%swagger-json%", Json.toJson(admReq.getResultMap()));
        fillings.put("%resturl%", admReq.getResourcePath());

        StringUtil.replaceKeysWithFlag(html, fillings, false);
    }
}
