/*
 * Serves a GET-only REST endpoint that returns a Swagger 2.0 document for the BOSS v1 requests.
 * SwaggerDescriptions.buildSwagger assembles it from the five listed request classes, SwaggerPage
 * renders it, and POST and DELETE are refused.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Set;

public class BossSwaggerRequest extends RestRequest {
  @Override
  protected Set<Integer> allowedMethods() {
    return getOnlyMethods;
  }

  @Override
  protected void doGet(RequestContext ctx, Connection con) {
    // Each listed class is instantiated and must report a resource path starting with
    // "/rest/boss/v1". A class that fails this, or cannot be loaded, becomes an error entry under
    // paths rather than failing the whole document. The null description makes buildSwagger
    // generate a default one containing the server version and base path.
    result = SwaggerDescriptions.buildSwagger(this, ctx, "SecSign ID BOSS REST Api", null, "v1",
        "/rest/boss/v1", new String[]{
            "welroren.secsignid.rest.boss.v1.EmailOnboarding",
            "welroren.secsignid.rest.boss.v1.UserStatus",
            "welroren.secsignid.rest.boss.v1.UserData",
            "welroren.secsignid.rest.boss.v1.ResetPassword",
            "welroren.secsignid.rest.boss.v1.TwoStepAuth"});
  }

  @Override
  protected void doPost(RequestContext ctx, Connection con) throws SecResultException {
    throw methodNotAllowed();
  }

  @Override
  protected void doDelete(RequestContext ctx, Connection con) throws SecResultException {
    throw methodNotAllowed();
  }

  @Override
  public TemplatePage createPage(RequestContext ctx, Connection con) {
    return new SwaggerPage(this);
  }

  @Override
  public StringBuilder createHtml() {
    return null;
  }
}
