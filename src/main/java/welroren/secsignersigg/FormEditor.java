/*
 * Serves the form editor as a split view. doGet requires one of the create data rights after the
 * base handling, and createPage returns a SplitViewPage. That page asks getEditorPart for its
 * left, right and javascript parts, which is why createHtml returns null.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

public class FormEditor extends SignaturePageBase
{
    @Override
    protected void doGet(RequestContext request, Connection db) throws SQLException, SecSignerException, SecResultException
    {
        super.doGet(request, db);
        // The right check runs after the base call, which has already set up the session it needs.
        requireAnyDataRight(RestMethodNames.createMethods, request, db);
    }

    @Override
    public TemplatePage createPage(RequestContext request, Connection db)
    {
        return new SplitViewPage(this, db);
    }

    @Override
    public StringBuilder getEditorPart(String part)
    {
        switch (part)
        {
            case "left":
            return getPatternText("signatureportal/signatureportal_formeditor_left.html");
            case "right":
            return getPatternText("signatureportal/signatureportal_formeditor_right.html");
            case "javascript":
            return getPatternText("signatureportal/signatureportal_formeditor_javascript.html");
            default:
            // Any other part name is treated as a template path and rendered through buildPage,
            // unlike the three raw pattern texts above.
            return super.buildPage(part);
        }
    }

    @Override
    public StringBuilder createHtml()
    {
        // Parts are delivered by getEditorPart
        return null;
    }

}
