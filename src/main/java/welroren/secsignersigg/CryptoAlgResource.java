/*
 * Serves cryptographic algorithm records over REST, with a permission check for each operation. A
 * GET fills the inherited result field with either one algorithm, chosen by the numeric id in the
 * first path parameter, or all algorithms keyed by id. createHtml later renders that same field
 * through HTML pattern files and picks details or list with the same isUsingRestDefaults test as
 * doGet, so it has to run after doGet has filled the result. A POST whose update value is
 * "suitability" writes up to three suitability dates onto the algorithm named by the path id.
 * DELETE is refused.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.dave.bo.CryptoAlg;

public class CryptoAlgResource extends CertOcspRespSearch
{
    /**
     * The branch decides the shape of this.result: a flat field map for one algorithm, or a map of
     * such maps; createHtml reads it back using the same test.
     */
    @Override
    protected void doGet(RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException
    {
        if (isUsingRestDefaults())
        {
            this.result = loadAlgorithmDetails(getPathParamLong(0), ctx, conn);
        }
        else
        {
            // return the list of all
            this.result = loadAllAlgorithms(ctx, conn);
        }
    }

    /**
     * Each entry maps the algorithm id as a string to the field map from toMap, so id 7 becomes
     * key "7"; a null list from the store yields an empty map, not an error.
     */
    private final Map<String, Object> loadAllAlgorithms(final RequestContext ctx, final Connection conn) throws SQLException,
                                                                                                         SecResultException
    {
        if (!this.permissionChecker.hasPermission("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.getCryptoAlgList", ctx,
                                              conn))
        {
            // A refusal surfaces as status 403 naming the user, before any database read.
            throw new SecResultException("User '" + this.permissionChecker.getUserName()
                                         + "' is not allowed to get list of known cryptographic algorithms.", 403);
        }

        final Map<String, Object> ret = new HashMap<>();

        final CryptoAlgStore store = new CryptoAlgStore(ctx, getIdentityProvider());
        List<CryptoAlg> algs = store.readAllBos(conn);
        if (algs != null)
        {
            for (CryptoAlg alg : algs)
            {
                ret.put(String.valueOf(alg.getId()), toMap(alg));
            }
        }
        return ret;
    }

    /**
     * An unknown id is not an error here: the empty map is returned, so the caller gets an empty
     * result rather than a failure status.
     */
    private final Map<String, Object> loadAlgorithmDetails(final Long id, final RequestContext ctx, final Connection conn) throws SQLException,
                                                                                                                           SecSignerException,
                                                                                                                           SecResultException
    {
        if (!this.permissionChecker.hasPermission("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.getCryptoAlgDetails", ctx, conn))
        {
            throw new SecResultException("User '" + this.permissionChecker.getUserName()
                                         + "' is not allowed to get details of known cryptographic algorithms.", 403);
        }

        final HashMap<String, Object> ret = new HashMap<>();
        final CryptoAlgStore store = new CryptoAlgStore(ctx, getIdentityProvider());
        CryptoAlg alg = store.getById(id, conn);
        if (alg != null)
        {
            return toMap(alg);
        }
        return ret;
    }

    @Override
    protected void doPost(final RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException
    {
        // Updates need the REST default path form carrying the algorithm id; any other parameter
        // count fails before the body is read.
        if (!isUsingRestDefaults()) throw wrongParameterCount();
        final Long id = getPathParamLong(0);

        final JsonObject body = getRequest().getJsonBody();
        // A missing JSON body ends the request with no write and no error.
        if (body == null) return;

        final String update = body.getString("update");
        // Only the update kind "suitability" triggers work; any other value, including a missing
        // one, is accepted and does nothing.
        if ("suitability".equals(update))
        {
            updateSuitability(id, ctx, conn);
        }
        // other update types are ignored
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection conn) throws SecResultException
    {
        throw methodNotAllowed();
    }

    /**
     * Builds a partial CryptoAlg holding only the dates present in the body and writes it to the
     * row matched by the id criteria. All three dates are parsed before any write, so one
     * unparseable date fails the whole request with status 400 and leaves the stored record
     * unchanged.
     */
    private final void updateSuitability(final Long id, final RequestContext ctx, final Connection conn) throws SQLException,
                                                                                                         SecSignerException,
                                                                                                         SecResultException
    {
        if (!this.permissionChecker.hasPermission("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.updateCryptoAlgorithm", ctx, conn))
        {
            throw new SecResultException("User '" + this.permissionChecker.getUserName()
                                         + "' is not allowed to update cryptographic algorithm.", 403);
        }

        final JsonObject body = getRequest().getJsonBody();

        // Starts empty and receives only the dates found in the body.
        final CryptoAlg alg = new CryptoAlg();
        // Stays false when none of the three keys is present, which skips the store call entirely.
        boolean changed = false;
        
        final String evDateStr = body.getString("evidenceValueUntil");
        if (evDateStr != null)
        {
            final Date evDate;
            try
            {
                evDate = parseDate(evDateStr);
            }
            catch (ParseException e)
            {
                throw new SecResultException("Could not parse the specified suitability date evidenceValueUntil: " + e.getMessage(), 400);
            }
            changed = true;
            alg.setEvidenceValueUntil(evDate);
        }
        
        final String ceDateStr = body.getString("toBeUsedUntil");
        if (ceDateStr != null)
        {
            final Date ceDate;
            try
            {
                ceDate = parseDate(ceDateStr);
            }
            catch (ParseException e)
            {
                throw new SecResultException("Could not parse the specified suitability date toBeUsedUntil: " + e.getMessage(), 400);
            }
            changed = true;
            alg.setToBeUsedUntil(ceDate);
        }
        
        final String tsDateStr = body.getString("toBeUsedUntilTrSrv");
        if (tsDateStr != null)
        {
            final Date tsDate;
            try
            {
                tsDate = parseDate(tsDateStr);
            }
            catch (ParseException e)
            {
                throw new SecResultException("Could not parse the specified suitability date toBeUsedUntilTrSrv: " + e.getMessage(), 400);
            }
            changed = true;
            alg.setToBeUsedUntilTrSrv(tsDate);
        }

        // For a body with only toBeUsedUntil, changed is true and alg carries that one date; with
        // none of the keys nothing is written.
        if (changed)
        {
            final CryptoAlgStore store = new CryptoAlgStore(ctx, getIdentityProvider());
            // The id goes on a separate criteria object that selects the row, kept apart from the
            // values being written.
            CryptoAlg criteria = new CryptoAlg();
            criteria.setId(id);
            try
            {
                store.updateBo(alg, criteria, conn);
            }
            catch (BoException e)
            {
                // A store failure is logged and returned as status 500 with the cause attached.
                Logger.logExceptionWithMessage(e, "Could not update the suitability date: " + e.getMessage());
                throw new SecResultException("Could not update the suitability date: " + e.getMessage(), 500, e);
            }
        }
    }

    @Override
    protected Set<Integer> allowedMethods()
    {
        // Matches the overrides: GET and POST do work, while DELETE throws methodNotAllowed.
        return methodsGetPost;
    }

    @Override
    public StringBuilder createHtml()
    {
        if (isUsingRestDefaults())
        {
            return renderDetails();
        }
        else
        {
            return renderList();
        }
    }

    private final StringBuilder renderList()
    {
        // start list
        StringBuilder html = createListHtml("cryptoalg");

        final StringBuilder algPattern = getPatternText("pattern/pattern_cryptoalg_listitem.html");

        // The keys are algorithm ids as strings; sortedKeys orders them by each entry's oidstr
        // field, so the list follows that field rather than the id.
        for (String oid : sortedKeys(this.result, "oidstr"))
        {
            final Map<String, Object> cryptoalg = (Map<String, Object>) this.result.get(oid);
            // The entry and the three time field names go to toReplaceValues, and the resulting
            // values are inserted into a fresh copy of the item pattern.
            final Map<String, String> sanitized = toReplaceValues(cryptoalg, new String[] { "toBeUsedUntilTime", "toBeUsedUntilTrSrvTime",
                                                                                       "evidenceValueUntilTime" });
            // replaceKeysEscaped works on the StringBuilder it is given, so copying the pattern
            // for each item keeps the placeholders for the next row; replacing in algPattern
            // itself would use them up after the first row.
            final StringBuilder algHtml = new StringBuilder(algPattern);
            StringUtil.replaceKeysEscaped(algHtml, sanitized);
            html.append(algHtml);
        }
        // end list
        html.append(getPatternText("pattern/pattern_listview_end.html"));
        return html;
    }

    private final StringBuilder renderDetails()
    {
        final StringBuilder html = getPatternText("pattern/pattern_cryptoalg_details.html");
        // Fills the detail pattern straight from the flat field map that loadAlgorithmDetails
        // stored, with values escaped by replaceKeysEscaped.
        StringUtil.replaceKeysEscaped(html, toReplaceValues(this.result));
        return html;
    }
}
