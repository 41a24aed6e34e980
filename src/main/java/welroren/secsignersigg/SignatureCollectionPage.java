/*
 * Shows the signature collection page together with its OTP and eID patterns. doGet adds the
 * signing feature flags and, when a known action id is given, that action's type.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SignatureCollectionPage extends SignaturePageBase
{
    @Override
    protected void doGet(RequestContext request, Connection db) throws SQLException, SecSignerException, SecResultException
    {
        super.doGet(request, db);
        SignaturePageBase.putSigningFeatureFlags(result, request, session, db);

        // The action id comes from the first path parameter, falling back to the cid query value.
        // wrklfactiontype is set only when the session's attribute bag knows that id, using the
        // entry's first target id.
        String actionStr = getPathParam(0);
        if (actionStr == null)
            actionStr = getFirstParamValue("cid");
        if (actionStr != null && session.getAttributeBag().findById(actionStr) != null)
        {
            Long actionType = session.getAttributeBag().findById(actionStr).getFirstTargetId();
            result.put("wrklfactiontype", actionType);
        }
    }

    @Override
    public StringBuilder createHtml()
    {
        // The collection page comes first, then the OTP and eID pattern templates.
        List<String> includes = new ArrayList<String>(3);
        includes.add("signatureportal/signatureportal_signature_collection.html");
        includes.add("signatureportal/signatureportal_signature_otp_pattern.html");
        includes.add("signatureportal/signatureportal_signature_eid_pattern.html");

        return buildPage(includes.toArray(new String[0]));
    }

}
