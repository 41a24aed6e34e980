/*
 * Signature portal page whose dashboard body is a split view. The admin request builds the split
 * view pattern, and its javascript, left and right editor parts are inserted at their
 * placeholders.
 */
package welroren.secsignersigg;

import java.sql.Connection;

public class SplitViewPage extends SignaturePortalPage {

	public SplitViewPage(SecSignWebRequest request, Connection conn) 
	{
		super(request, conn);
	}
	@Override
	protected StringBuilder loadTemplateBuilder()
	{
		// Any request type other than SignaturePageBase is only logged, and null is returned
		// instead of a body.
		if (!(this.request instanceof SignaturePageBase)) {
			Logger.logException(new SecSignerException("Error while rendering signature portal split view, rest request was not a subclass of UIRequest!"));
			return null;
		}
		// The check above is on this.request, while the cast applies to getAdminRequest().
		SignaturePageBase restRequest = (SignaturePageBase) this.getAdminRequest();
		StringBuilder pattern = restRequest.buildPage(new String[] { "signatureportal/signatureportal_splitview.html" });
		StringBuilder javascript = restRequest.getEditorPart("javascript");
		StringBuilder left = restRequest.getEditorPart("left");
		StringBuilder right = restRequest.getEditorPart("right");
		replacePlaceholder(javascript, pattern, "%splitview_javascript_template%");
		replacePlaceholder(left, pattern, "%splitview_left_template%");
		replacePlaceholder(right, pattern, "%splitview_right_template%");
		return pattern;
	}
}
