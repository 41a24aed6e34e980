/*
 * Sends the text of a portfolio's documents to a document processing server when the
 * organization's workflow configuration enables it. submitDocuments keeps only steps whose action
 * is one of six action types, folds three of those onto the other three, and hands each step's
 * signature positions to sendDocumentsAsync. That method loads the portfolio's documents, skips a
 * document already sent for the same action, and posts each remaining one on its own new thread,
 * so submitDocuments returns before the uploads finish and upload errors are only logged. One
 * docIdsToActions map is shared across all steps of a call.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflowConf;

@ServiceComponent
public class KiServerDocumentSubmitter implements DocumentSubmitter {

    @InjectDependency
    private Connection connection;


    /**
     * Appended to the configured processing server URL to form the upload target.
     */
    private String savePath = "/document/save";

    @Override
    public void submitDocuments(Long pfId, List<Map<String, Object>> steps, Long orgId) throws SecSignerException, SQLException, SecResultException {
        // Empty or null steps throw even when processing is disabled, because this check runs
        // before the configuration is read.
        if (CollectionUtils.isEmpty(steps)) {
            throw new SecResultException("Failed to save document to KI server. The list of workflowsteps is empty or null.");
        }

        WorkflowConf conf = WorkflowConfService.findConfig(orgId, connection);
        Boolean ctfSigning = conf.getSecSignerAllowed();
        String docSavePath = conf.getDocProcServerURL() + savePath;
        // Only an explicit TRUE enables sending; null counts as disabled.
        if (!Boolean.TRUE.equals(ctfSigning)) {
            Logger.logTrace("Document Processing with KI-Server is not enabled.");
            return;
        }

        Map<Long, List<String>> docIdsToActions = new HashMap<>();

        // Example: a step with action "18" as a string and one with 18L as a Long both resolve to
        // type 18's name, pass the filter and become type 2's name, so a document in both steps is
        // sent once for that category.
        for (Map<String, Object> step : steps) {
            String actionName = getActionName(step, "");

            if(isIgnoredAction(actionName)) {
                continue;
            }

            actionName = normalizeAction(actionName);

            sendDocumentsAsync(pfId, MapHelper.getMapList(step, "sigpos"), actionName, docSavePath, docIdsToActions);
        }
    }

    /**
     * Folds types 18, 8 and 9 onto 2, 3 and 4, so only those three base names are sent as
     * category; other names pass through unchanged.
     */
    private String normalizeAction(String actionName) {
        if(actionName.equals(WorkflActionTypeDao.getActionTypeName(18))) {
            return WorkflActionTypeDao.getActionTypeName(2);
        } else
        if(actionName.equals(WorkflActionTypeDao.getActionTypeName(8))) {
            return WorkflActionTypeDao.getActionTypeName(3);
        } else if(actionName.equals(WorkflActionTypeDao.getActionTypeName(9))) {
            return WorkflActionTypeDao.getActionTypeName(4);
        }
        return actionName;
    }

    /**
     * True when the name matches none of the six listed types, so unknown actions and the empty
     * default name are skipped.
     */
    private Boolean isIgnoredAction(String actionName) {
        return IntStream
                .of(2, 3, 4, 18, 8, 9)
                .noneMatch((item) -> actionName.equals(WorkflActionTypeDao.getActionTypeName(item)));
    }

    /**
     * A string action is parsed as an integer type ID and a Long is narrowed to int; any other
     * value, or none, yields the default name.
     */
    private String getActionName(Map<String, Object> step, String defaultName) {
        if (step.get("action") instanceof String) {
            return WorkflActionTypeDao.getActionTypeName(Integer.parseInt((String) step.get("action")));
        } else if (step.get("action") instanceof Long) {
            return WorkflActionTypeDao.getActionTypeName(((Long) step.get("action")).intValue());
        }
        return defaultName;
    }

    /**
     * The portfolio's documents are loaded once per step. Each docid is cast to Long and must
     * match a loaded document, otherwise an IllegalArgumentException leaves submitDocuments on the
     * calling thread.
     */
    private void sendDocumentsAsync(Long pfId, List<Map<String, Object>> sigpos, String actionName, String path, Map<Long, List<String>> docIdsToActions) throws SecSignerException, SQLException {
        List<WorkflDocument> docs = BlFactory.getInstance(WorkflDocumentDao.class).findByPortfolio(pfId, true, connection);

        for (Map<String, Object> item : sigpos) {
            Long docId = (Long) item.get("docid");
            docIdsToActions.computeIfAbsent(docId, i -> new ArrayList<>());
            var actions = docIdsToActions.get(docId);
            // Several signature positions on one document, or the same folded action in several
            // steps, lead to a single upload per document and action.
            if (actions.contains(actionName)) {
                continue;
            }
            // The action is recorded before the document is looked up and the thread is started.
            actions.add(actionName);

            WorkflDocument doc = docs.stream().filter(d -> Objects.equals(d.getId(), docId)).findFirst().orElseThrow(() -> new IllegalArgumentException("Document not found: " + docId));

            final var actionNameFinal = actionName;
            // A plain new thread per document, not a pool; only SecResultException is caught and
            // logged inside it.
            new Thread(() -> {
                try {
                    sendDocument(actionNameFinal, doc, path);
                } catch (SecResultException e) {
                    Logger.logException(e);
                    Logger.logTrace("Document Processing with KI-Server failed.");
                }
            }).start();

        }
    }

    /**
     * Extracts text by indexing the document data and joining all node texts, then posts it; an
     * IOException from posting is logged and rethrown as SecResultException.
     */
    private void sendDocument(String action, DocumentTemplate doc, String targetPath) throws SecResultException {
        var fileData = doc.getDocumentData();
        var indexFileData = IndexFactory.createIndex(fileData);
        String extractedText = joinNames(indexFileData);
        try {
            postDocument(doc.getName(), extractedText, action, targetPath);
        } catch (IOException e) {
            Logger.logException(e);
            throw new SecResultException("Failed to save document to KI server", e);
        }
    }

    /**
     * Example: node lists [a, b] and [c] give "a b c ", with a trailing space.
     */
    private String joinNames(Iterable<NodeList> iterable) {
        StringBuilder stringBuilder = new StringBuilder();
        for (NodeList nodeList : iterable) {
            for(Node node : nodeList) {
                stringBuilder.append(node.getText()).append(' ');
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Posts a JSON object with documentName, documentText and category, using a timeout value of
     * 30 and JSON accept and content types. The response is decoded with its declared charset, or
     * UTF-8 when none is given, and is only logged; a SecSignerException from the request becomes
     * an IOException that names the target URL.
     */
    private void postDocument(String name, String extractedText, String action, String targetURL) throws IOException {

        final var accept = "application/json";
        final int timeout = 30;
        final String contentType = "application/json";


        Map<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Accept", accept);

        try {
            Map<String, String> json = new HashMap<>();
            json.put("documentName", name);
            json.put("documentText", extractedText);
            json.put("category", action);
            String jsonBody = Json.toJson(json);

            HttpClient httpConnection = new UrlConnectionHttpConnection(
                    targetURL,
                    "POST",
                    timeout,
                    requestProperties,
                    jsonBody.getBytes(StandardCharsets.UTF_8),
                    contentType,
                    null,
                    null);

            httpConnection.sendRequest();
            DocumentContent response = httpConnection.getResponse(false);
            String charSet = response.getEncoding();
            charSet = charSet == null ? "UTF-8" : charSet;
            String resp = new String(response.getContent(), charSet);
            Logger.logTrace("KI-Server well known URLs response: " + resp);

        } catch (SecSignerException exc) {
            Logger.logException(exc);
            throw new IOException("Error while sending document to KI-Server. Error while processing Document on the KI-Server at:  " + targetURL + "'. Exception: " + exc.getLocalizedMessage(), exc);
        }
    }

}
