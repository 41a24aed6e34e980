/*
 * Provides a read-only endpoint that answers GET with a Swagger description of the XS2A REST API,
 * built for three REST resource classes and rendered through SwaggerPage; POST and DELETE are
 * rejected.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Set;

public class Xs2aSwaggerEndpoint extends RestRequest {

    @Override
    protected Set<Integer> allowedMethods() {
        return getOnlyMethods;
    }

    @Override
    public TemplatePage createPage(RequestContext requestContext, Connection conn) {
        // Passes this endpoint itself to the page that renders its result.
        return new SwaggerPage(Xs2aSwaggerEndpoint.this);
    }

    @Override
    public StringBuilder createHtml() {
        return null;
    }

    /**
     * Builds the Swagger description of the XS2A REST API.
     *
     */
    @Override
    protected void doGet(RequestContext ctx, Connection conn) {
        // The description is built anew on each request and embeds the running server version; the
        // three class names are passed as the resources to describe under the /rest/xs2a/v1/ base
        // path.
        result = SwaggerDescriptions.buildSwagger(
                this,
                ctx,
                "SecSign ID REST Api",
                "Swagger description for SecSign ID Server for PSD2/XS2A to start a two step authentication for AIS (account information system) and PIS (payment initiation system). SecSign ID Server Version is " + SecSignIdServer.getVersion() + ".",
                "v1",
                "/rest/xs2a/v1/",
                new String[]{"welroren.secsignid.rest.xs2a.v1.XS2ATwoStepAuth",
                        "welroren.secsignid.rest.xs2a.v1.XS2AToken",
                        "welroren.secsignid.rest.xs2a.v1.Key"});
    }

    @Override
    protected void doPost(RequestContext ctx, Connection conn)
            throws SecResultException {
        // we are read-only
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection conn)
            throws SecResultException {
        // we do not need delete at all.
        throw methodNotAllowed();
    }
}
