/*
 * Functional contract for submitting a portfolio's documents according to its workflow steps and
 * organization.
 */
package welroren.secsignersigg;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

@FunctionalInterface
public interface DocumentSubmitter {
    void submitDocuments(Long pfId, List<Map<String, Object>> steps, Long orgId) throws SecSignerException, SQLException, SecResultException;
}
