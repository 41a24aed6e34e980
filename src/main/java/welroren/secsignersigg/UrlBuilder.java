package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Builds a URL from a base URL, path segments and URL-encoded query parameters, for example
 * {@code UrlBuilder.forOrg(orgId).appendPath("/rest/v1/Ticket").appendPath(secret).build()}.
 */
public class UrlBuilder
{
    private final StringBuilder path;
    private final StringBuilder query = new StringBuilder();

    private UrlBuilder(String baseUrl)
    {
        // With an empty base, a first segment without a leading slash is appended as is:
        // of("").appendPath("a") gives "a".
        this.path = new StringBuilder(StringUtil.nonNullOrEmpty(baseUrl));
    }

    /** @return a builder that starts with the base URL of the organisation */
    public static UrlBuilder forOrg(Long orgId)
    {
        return new UrlBuilder(OrgConfigDao.getBaseUrl(orgId));
    }

    /** @return a builder that starts with the given URL */
    public static UrlBuilder of(String baseUrl)
    {
        return new UrlBuilder(baseUrl);
    }

    /** @return the base URL of the organisation followed by the path segments */
    public static String buildUrl(Long orgId, String... segments)
    {
        UrlBuilder builder = forOrg(orgId);
        for (String segment : segments) {
            builder.appendPath(segment);
        }
        return builder.build();
    }

    /** @return the path followed by "?" and the query, or the path alone if there is no query */
    public static String combine(String path, String query)
    {
        // An empty query gives no "?": combine("/a", "") is "/a", combine("/a", "x=1") is
        // "/a?x=1".
        return StringUtil.isNullOrEmpty(query) ? StringUtil.nonNullOrEmpty(path) : StringUtil.nonNullOrEmpty(path) + "?" + query;
    }

    /**
     * Appends a path segment (or several, as in "/rest/v1/Ticket"), with exactly one slash
     * between it and the path so far. A trailing slash of the segment is kept.
     */
    public UrlBuilder appendPath(Object segment)
    {
        // A null segment becomes the text "null".
        String s = String.valueOf(segment);
        boolean endsWithSlash = path.length() > 0 && path.charAt(path.length() - 1) == '/';
        boolean startsWithSlash = s.startsWith("/");
        if (endsWithSlash && startsWithSlash) {
            s = s.substring(1);
        }
        else if (!endsWithSlash && !startsWithSlash && path.length() > 0) {
            path.append('/');
        }
        path.append(s);
        return this;
    }

    /** Adds a query parameter; name and value are URL-encoded, a {@code null} value is left out. */
    public UrlBuilder addParam(String name, Object value)
    {
        // A null value drops the whole parameter; the name is not checked.
        if (value != null) {
            // The "&" goes only between parameters, so the query never starts with it.
            query.append(query.length() == 0 ? "" : "&").append(StringUtil.urlEncodeUtf8(name)).append('=')
                .append(StringUtil.urlEncodeUtf8(String.valueOf(value)));
        }
        return this;
    }

    /** Adds the query parameters given as name, value, name, value, ... */
    public UrlBuilder addQueryParameters(String[] namesAndValues)
    {
        // With an odd length, the last name has no value and is ignored: {"a","1","b"} adds only
        // a=1.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            addParam(namesAndValues[i], namesAndValues[i + 1]);
        }
        return this;
    }

    public String build()
    {
        return combine(path.toString(), query.toString());
    }

    @Override
    public String toString()
    {
        return build();
    }

    /**
     * @return a builder that starts with the base URL of the organisation the portfolio belongs to, or of the
     *         first organisation if the portfolio cannot be read
     */
    public static UrlBuilder forPortfolio(Long portfolioId)
    {
        RequestContext context = RequestContext.getInstance();
        // This stays null if the read fails or finds no portfolio, and it is then passed to forOrg
        // as is.
        Long orgId = null;
        Connection conn = null;
        try
        {
            conn = context.openConnection();
            WorkflPortfolio portfolio = new WorkflPortfolioJob(context, null).getPortfolio(portfolioId, conn);
            orgId = portfolio == null ? null : portfolio.getOrgId();
        }
        catch (SQLException | SecSignerException e)
        {
            Logger.logError("Cannot read the organisation of portfolio " + portfolioId + ": " + e.getMessage());
        }
        finally
        {
            // This also runs when openConnection failed, with conn still null.
            context.releaseConnection(conn);
        }
        return forOrg(orgId);
    }
}
