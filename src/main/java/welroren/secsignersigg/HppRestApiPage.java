/*
 * Publishes a Swagger description of the /rest/hpp/v1 API built from the Onboarding and
 * Transaction request classes. Only GET is allowed, POST and DELETE answer method-not-allowed, and
 * the output is shown through SwaggerPage.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Set;

/**
 * /rest/hpp/v1
 */
public class HppRestApiPage extends RestRequest {

	@Override
	protected Set<Integer> allowedMethods() {
		return getOnlyMethods;
	}

	@Override
	protected void doGet(RequestContext context, Connection conn) {
		// The class names listed here decide which operations appear in the generated description.
		result = SwaggerDescriptions.buildSwagger(this, context, "SecSign ID REST Api", null, "v1",
				"/rest/hpp/v1",
				new String[] {
						"welroren.secsignid.rest.hpp.v1.Onboarding",
						"welroren.secsignid.rest.hpp.v1.Transaction",
				});
	}

	@Override
	protected void doPost(RequestContext context, Connection conn) throws SecResultException {
		throw methodNotAllowed();
	}

	@Override
	protected void doDelete(RequestContext context, Connection conn) throws SecResultException {
		throw methodNotAllowed();
	}

	@Override
	public TemplatePage createPage(RequestContext context, Connection conn) {
		return new SwaggerPage(this);
	}

	@Override
	public StringBuilder createHtml() {
		// no pattern file
		return null;
	}

}
