/*
 * Serves a description of the v2 REST API. GET builds the description map from a fixed list of
 * resource class names and stores it as the response result, and createPage hands rendering to a
 * SwaggerPage. POST and DELETE are refused.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Map;
import java.util.Set;

public class SecSignIdRestApi2 extends AbstractRestHandler
{

    @Override
    protected Set<Integer> allowedMethods()
    {
        return getOnlyMethods;
    }

    @Override
    public TemplatePage createPage(RequestContext ctx, Connection con)
    {
        return new SwaggerPage(this);
    }

    @Override
    public StringBuilder createHtml()
    {
        return null;
    }

    @Override
    protected void doGet(RequestContext ctx, Connection con)
    {
        // The title, version label, base path and fully qualified class names are passed to the
        // builder, and the null argument is passed as given. Only classes named in this array are
        // handed over, so a new v2 resource must be added here to be passed in.
        Map<String, Object> swagger = SwaggerDescriptions.buildSwagger(this, ctx, "SecSign ID REST Api", null, "v2",
                "/rest/v2", new String[]
                {
                    // SecSign ID Server REST v2
                    "welroren.secsignid.rest.v2.OnBoarding",
                    "welroren.secsignid.rest.v2.SDKOnBoarding",
                    "welroren.secsignid.rest.v2.MobilePhoneOnBoarding",
                    "welroren.secsignid.rest.v2.Login",
                    "welroren.secsignid.rest.v2.AuthSession",
                    "welroren.secsignid.rest.v2.TokenAuthSession",
                    "welroren.secsignid.rest.v2.TwoStepAuth",
                    "welroren.secsignid.rest.v2.TransactionRelease",
                    "welroren.secsignid.rest.v2.SecSignId",
                    "welroren.secsignid.rest.v2.OTP",
                    "welroren.secsignid.rest.v2.Token",
                    "welroren.secsignid.rest.v2.PluginRegistration",
                    "welroren.secsignid.rest.v2.AccessToken",
                    "welroren.secsignid.rest.v2.TOTP",
                    "welroren.secsignid.rest.v2.FIDO",
                    "welroren.secsignid.rest.v2.ServerSession",
                    "welroren.secsignid.rest.v2.SDK",

                });
        // Assigning result replaces the inherited response map instead of adding to it.
        this.result = swagger;
    }

    @Override
    protected void doPost(RequestContext ctx, Connection con) throws RestException
    {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection con) throws RestException
    {
        throw methodNotAllowed();
    }

}
