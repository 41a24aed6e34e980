/*
 * Declares preparing a workflow document's downloadable content, and deciding for each signer role
 * whether downloads are invalidated.
 */
package welroren.secsignersigg;

import java.sql.SQLException;

import welroren.workflow.bo.WorkflDocument;

public interface DocumentPreparer {
    DocumentContent prepare(WorkflDocument document) throws SecSignerException, SQLException;

    boolean shouldInvalidate(PortfolioDownloads.SignerRole roleEnum);
}
