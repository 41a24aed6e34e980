/*
 * Answers GET with a Swagger description built by SwaggerDescriptions for version v1 under
 * /rest/v1 from five listed resource names, and rejects POST and DELETE. The page is rendered by
 * the SwaggerPage from createPage, not by createHtml.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Set;

/**
 * REST endpoint providing the Swagger description of the SecSign ID REST API
 */
public class SecSignIdRestApi extends AbstractRestHandler {

    public SecSignIdRestApi() {
    }

    @Override
    protected Set<Integer> allowedMethods() {
        return getOnlyMethods;
    }

    @Override
    protected void doGet(RequestContext ak, Connection ai) {
        result = SwaggerDescriptions.buildSwagger(this, ak, "SecSign ID REST Api", null, "v1", "/rest/v1", new String[]{"welroren.secsignid.rest.v1.SecSignId",
                "welroren.secsignid.rest.v1.Device",
                "welroren.secsignid.rest.v1.UserGroup",
                "welroren.secsignid.rest.v1.IdServerInfo",
                "welroren.secsignid.rest.v1.ServerSession"});
    }

    @Override
    protected void doPost(RequestContext ak, Connection ai) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext ak, Connection ai) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    public TemplatePage createPage(RequestContext ak, Connection ai) {
        // A new SwaggerPage bound to this handler is built on each call.
        TemplatePage page = new SwaggerPage(this);

        return page;
    }


    @Override
    public StringBuilder createHtml() {
        return null; // Uses swagger template
    }
}
