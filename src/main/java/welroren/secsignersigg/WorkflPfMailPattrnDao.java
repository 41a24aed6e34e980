/*
 * Data access for custom e-mail patterns, stored as key and value rows per workflow portfolio.
 * importPatterns parses a JSON object into string pairs and hands them to insertPatterns, which
 * saves one row per entry. findPatterns reads the rows back into a map. save is overridden to go
 * through saveBoFlagged with the flag false.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.WorkflPfMailPattrn;

public class WorkflPfMailPattrnDao extends BaseDao<WorkflPfMailPattrn> {
    public WorkflPfMailPattrnDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected WorkflPfMailPattrn createBo() {
        return new WorkflPfMailPattrn();
    }

    public void insertPatterns(Long portfolioId, Map<String, String> customEmailPatterns, Connection conn) throws LengthLimitException, SecSignerException, SQLException {
        if (portfolioId == null) {
            throw new SecSignerException("Cannot insert custom email pattern. PortfolioId is null.");
        }

        // This return comes after the portfolio check, so a null portfolio id fails even when
        // there are no patterns to store.
        if (!CollectionUtils.isNotEmpty(customEmailPatterns)) {
            return;
        }

        // Rows are saved one at a time; if a save throws, entries already passed to save are not
        // undone here.
        for (Map.Entry<String, String> entry : customEmailPatterns.entrySet()) {
            WorkflPfMailPattrn workflPfMailPattrn = new WorkflPfMailPattrn();
            workflPfMailPattrn.setWorkflPortfolioId(portfolioId);
            workflPfMailPattrn.setCustEmailPttrnKey(entry.getKey());
            workflPfMailPattrn.setCustEmailPttrnVal(entry.getValue());
            save(workflPfMailPattrn, conn);
        }
    }

    public Map<String, String> findPatterns(Long portfolioId, Connection conn) throws SecSignerException {
        if (portfolioId == null) {
            throw new SecSignerException("Cannot get custom email pattern. PortfolioId is null.");
        }

        WorkflPfMailPattrn workflPfMailPattrn = new WorkflPfMailPattrn();
        workflPfMailPattrn.setWorkflPortfolioId(portfolioId);
        List<WorkflPfMailPattrn> mailPatterns;
        try {
            mailPatterns = findByExample(workflPfMailPattrn, conn);
        } catch (SQLException e) {
            Logger.logException(e);
            // The SQLException is logged, and only its message goes into the new exception, which
            // does not carry it as a cause.
            throw new SecSignerException("Could not get the custom Email pattern entries for the Portfolio " + portfolioId + " from the database: " + e.getMessage());
        }
        if (mailPatterns.isEmpty()) {
            // Collections.emptyMap is immutable, so callers cannot add to the result when no rows
            // exist.
            return Collections.emptyMap();
        }

        Map<String, String> result = new HashMap<>();
        for (WorkflPfMailPattrn mailPattern : mailPatterns) {
            // If two rows share a key, the later one in list order replaces the earlier value.
            result.put(mailPattern.getCustEmailPttrnKey(), mailPattern.getCustEmailPttrnVal());
        }

        return result;
    }

    public void importPatterns(String customEmailPattern, Long portfolioId, Connection conn) throws LengthLimitException, SecSignerException, SQLException {
        JsonObject jsonObject;
        try {
            // A null string throws NullPointerException here before any parsing; the text is read
            // as UTF-8 bytes.
            jsonObject = JsonParser.parse(customEmailPattern.getBytes(StandardCharsets.UTF_8));
        } catch (JsonParseException e) {
            String msg = "Failed to parse the provided custom email pattern";
            Logger.logExceptionWithMessage(e, msg);
            throw new SecSignerException(msg, e);
        }

        Map<?, ?> mappings = jsonObject.toMap();
        Map<String, String> patterns = new HashMap<>();
        for (Map.Entry<?, ?> e : mappings.entrySet()) {
            Object val = e.getValue();
            String strValue;
            // Numbers become their decimal string, for example 42 gives "42", and byte arrays are
            // decoded as UTF-8. Anything else is cast to String, so a null value stays null and
            // any other type throws ClassCastException.
            if (val instanceof Number) {
                strValue = String.valueOf(val);
            } else if (val instanceof byte[]) {
                strValue = new String((byte[]) val, StandardCharsets.UTF_8);
            } else {
                strValue = (String) val;
            }
            // Keys are cast to String as well, so a non-string key would throw ClassCastException.
            patterns.put((String) e.getKey(), strValue);
        }
        // The portfolio id is checked only inside this call, after parsing, so bad JSON is
        // reported before a null portfolio id.
        insertPatterns(portfolioId, patterns, conn);
    }

    @Override
    public void save(BusinessObject bo, Connection conn) throws LengthLimitException, SecSignerException, SQLException {
        saveBoFlagged(bo, conn, false);
    }
}
