/*
 * Serves the change history of a user contingent as a read-only GET, rendered into an admin
 * dashboard page. The contingent comes either from a path parameter, which may be a numeric
 * contingent id or a user name, or from the logged-in SecSign ID. For a user name or the logged-in
 * user, findContingent is tried first; if it finds nothing, the user's assignment to a contingent
 * is used instead, and the history is then limited to that user. Each history row is turned into a
 * localized sentence built from its signature and identification counts, and the rows are keyed by
 * history id for the template.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntHistry;

/**
 * Only GET is served; POST and DELETE answer with methodNotAllowed.
 */
public class UserContingentHistoryHandler
    extends RestRequest
{

    @Override
    protected Set<Integer> allowedMethods()
    {
        return getOnlyMethods;
    }

    @Override
    protected void doGet(RequestContext context, Connection con)
    throws SQLException
        , SecSignerException
        , SecResultException
    {

        // 1. check session
        if(session == null) {
            // The session must carry a SecSign ID and a user id with a non-null id; each missing
            // piece raises an IllegalArgumentException rather than a SecResultException.
            throw new IllegalArgumentException("Session is null.");
        }
        else if(session.getSecSignId() == null) {
            throw new IllegalArgumentException("LoggedIn SecSign ID in session is null.");
        }
        else if(session.getUserId() == null) {
            throw new IllegalArgumentException("UserId in session is null.");
        }
        else if(session.getUserId().getId() == null) {
            throw new IllegalArgumentException("UserIdId in session is null.");
        }

        SecSignID secsignId = session.getSecSignId();
        if(secsignId == null) {
            throw new IllegalArgumentException("SecSign ID null");
        }
        UsrCntngntHistryDao dao = new UsrCntngntHistryDao(context, getIdentityProvider());

        // The path-parameter branch needs the getUserContingentHistory data process, REST defaults
        // and at least one path parameter. If any of these fails, the request falls back to the
        // caller's own contingent instead of being refused.
        if(session.hasDataProcess("welroren.secsignid.rest.v2.UserContingentHistory.getUserContingentHistory", context, con) && isUsingRestDefaults() && getPathParamCount() >= 1) {
            UserContingentDao ucd = new UserContingentDao(context, getIdentityProvider());
            Long userContingentId;
            UsrCntngntAssign namedAssign = null;
            try {
                // A numeric parameter is taken as a contingent id; anything else, such as "u1", is
                // resolved as a SecSign ID user name.
                userContingentId = Long.valueOf(getPathParam(0));
            }
            catch(NumberFormatException e) {
                Logger.logTrace("UrlParam '"+getPathParam(0)+"' is not a UserContingent Id but maybe a username");
                SecSignID metaSecSignId = getSecSignId(getPathParam(0), true, context, con);
                UserContingent uc = ucd.findContingent(metaSecSignId, con);
                if(uc != null) {
                    userContingentId = uc.getUserContingentId();
                }
                else {
                    UsrCntngntAssignDao daoAssign = new UsrCntngntAssignDao(context, getIdentityProvider()); 
                    // This fallback looks up the assignment of the user named in the URL.
                    UsrCntngntAssign assign = daoAssign.getAssignByUserId(metaSecSignId.getUserIdId(), con);
                    if(assign != null) {
                        userContingentId = assign.getUserContingentId();
                        namedAssign = assign;
                    }
                    else {
                       throw new SecResultException("No user contingent found to show history for", 2000010);
                    }
                }
            }
            // The contingent must belong to the caller's organisation, otherwise the request gets
            // a 403; this holds for numeric ids and resolved names alike.
            if(!ucd.getById(userContingentId, con).getOrgId().equals(session.getSecSignId().getOrgId())) {
                throw new SecResultException("OrgId doesn't match", 403);
            }
            // A null user filter requests the whole contingent history, while a non-null one
            // requests only the entries of the named assigned user.
            List<UsrCntngntHistry> history = dao.getContingentHistory(userContingentId, namedAssign != null ? namedAssign.getUserIdID() : null, con);
            result = toHistoryMap(history);
        }
        else {
            UserContingentDao ucd = new UserContingentDao(context, getIdentityProvider());
            // Without a usable path parameter, the caller's own contingent from findContingent
            // yields the full history; failing that, the caller's assignment yields a history
            // filtered to the caller.
            UserContingent uc = ucd.findContingent(secsignId, con);
            if(uc != null) {
                List<UsrCntngntHistry> history = dao.getContingentHistory(uc.getUserContingentId(), null, con);
                result = toHistoryMap(history);
            }
            else {
                UsrCntngntAssignDao daoAssign = new UsrCntngntAssignDao(context, getIdentityProvider());
                UsrCntngntAssign assign = daoAssign.getAssignByUserId(secsignId.getUserIdId(), con);
                if(assign != null) {
                    List<UsrCntngntHistry> history = dao.getContingentHistory(assign.getUserContingentId(), assign.getUserIdID(), con);
                    result = toHistoryMap(history);
                }
                else {
                    throw new SecResultException("No user contingent found to show history for", 2000010);
                }
            }
        }
    }

    @Override
    protected void doPost(RequestContext context, Connection con)
    throws SecResultException
    {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext context, Connection con)
    throws SecResultException
    {
        throw methodNotAllowed();
    }

    @Override
    public TemplatePage createPage(RequestContext context, Connection con)
    {
        return new AdminDashboardPage(this, con);
    }

    @Override
    public StringBuilder createHtml()
    {
        return renderTemplate(result, "user_contingent_history", true)
            .append("</div>");
    }

    private final Map<String, Object> toHistoryMap(List<UsrCntngntHistry> history)
    {
        // A new formatter is created per call, since SimpleDateFormat keeps mutable state. The map
        // is keyed by history id, so it does not keep the list order, and a null list gives an
        // empty map.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<String, Object> map = new HashMap<>();
        if(history != null) {
            for(UsrCntngntHistry entry : history) {
                Map<String, String> e = new HashMap<>();
                e.put("id", entry.getUsrCntngntHistryId().toString());
                e.put("dateCreated", sdf.format(entry.getDateCreated()));
                e.put("content", describeHistory(entry));
                map.put(entry.getUsrCntngntHistryId().toString(), e);
            }
        }
        return map;
    }

    private final String describeHistory(UsrCntngntHistry ch)
    {
        StringBuilder signature = new StringBuilder();

        // Each non-zero count adds one phrase, in this fixed order, with identification last.
        appendSignature(signature, ch.getSimpleSig(),           "71000119",  "71000132");
        appendSignature(signature, ch.getAdvancedSig(),         "71000120",  "71000133");
        appendSignature(signature, ch.getAdvancedSeal(),         "71000122",  "71000135");
        appendSignature(signature, ch.getQualifiedSealId(),       "71000123",  "71000136");
        appendSignature(signature, ch.getQualifiedSig(),        "71000124",  "71000137");
        appendSignature(signature, ch.getQualifiedSeal(),       "71000125",  "71000138");
        appendSignature(signature, ch.getSimpleRmtSig(),        "71000126",  "71000139");
        appendSignature(signature, ch.getAdvancedRmtSig(),      "71000127",  "71000140");
        appendSignature(signature, ch.getQualifiedRmtSig(),     "71000128",  "71000141");
        appendSignature(signature, ch.getQualifiedRmtSeal(),    "71000129",  "71000142");

        appendSignature(signature, ch.getIdentification(),      "71000121", "71000134");

        // Replaces the last ", " separator with a space and the translated connector. For counts 2
        // and 1, "P2, S1" becomes "P2 <connector> S1", while a single phrase has no comma and
        // stays unchanged.
        if(signature.lastIndexOf(",") != -1) {
            // replace the last comma by the translated connector
            signature.replace(signature.lastIndexOf(","), signature.lastIndexOf(",")+1, " " + translate("71000143"));
        }

        String historyLine;
        // Any positive count selects the template with user name and signature list.
        if(ch.getSimpleSig().intValue() > 0 || ch.getAdvancedSig().intValue() > 0 || ch.getAdvancedSeal().intValue() > 0 || ch.getQualifiedSealId().intValue() > 0 || ch.getQualifiedSig().intValue() > 0 || ch.getQualifiedSeal().intValue() > 0 ||
         ch.getSimpleRmtSig().intValue() > 0 || ch.getAdvancedRmtSig().intValue() > 0 || ch.getQualifiedRmtSig().intValue() > 0 || ch.getQualifiedRmtSeal().intValue() > 0 || ch.getIdentification().intValue() > 0) {
            historyLine = String.format(translate("71000118"), ch.getUsername(), signature);
        }
        else {
            // When every count is zero, the template takes only the user name.
            if(ch.getSimpleSig().intValue() == 0 && ch.getAdvancedSig().intValue() == 0 && ch.getAdvancedSeal().intValue() == 0 && ch.getQualifiedSealId().intValue() == 0 && ch.getQualifiedSig().intValue() == 0 && ch.getQualifiedSeal().intValue() == 0 &&
             ch.getSimpleRmtSig().intValue() == 0&& ch.getAdvancedRmtSig().intValue() == 0 && ch.getQualifiedRmtSig().intValue() == 0 && ch.getQualifiedRmtSeal().intValue() == 0 && ch.getIdentification().intValue() == 0) {
                historyLine = String.format(translate("71000235"), ch.getUsername());
            }
            else {
                // Reached only when no count is positive and at least one is negative. The
                // signature list then shows absolute values, and the template depends on whether
                // an external signer email is set.
                if(ch.getExtSignerEmail() != null) {
                    historyLine = String.format(translate("71000131"), ch.getExtSignerEmail(), signature, ch.getUsername());
                }
                else {
                    historyLine = String.format(translate("71000130"), ch.getUsername(), signature);
                }
            }
        }
        return historyLine;
    }

    private final void appendSignature(StringBuilder signature, Long count, String singularKey, String pluralKey)
    {
        // Zero adds nothing, and a negative count is shown by its absolute value. The plural key
        // is used only above 1, so both -1 and 1 use the singular key.
        if(count.intValue() != 0) {
            int absValue = count.intValue();
            if(absValue < 0) {
                absValue = Math.abs(absValue);
            }

            if(signature.length() > 0) {
                // Phrases after the first are separated by ", ", which describeHistory relies on
                // to place the connector.
                signature.append(", ");
            }
            signature.append(
                String.format(
                    (absValue > 1)? translate(pluralKey):translate(singularKey),
                    absValue)
                );
        }
    }
}
