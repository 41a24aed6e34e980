/*
 * Lists and signs the workflow collections stored in the user's session. GET returns either every
 * collection, keyed by token, or one collection by id, optionally filtered to processed or pending
 * entries. POST takes a body list of items, each naming a portfolio (pid) and step (sid). It
 * checks each item, saves its step and forms, and dispatches it by workflow action type. Steps
 * that finish immediately are collected and moved on together. Remote-signature documents are
 * gathered into one remote signature process. Both verbs write the response into the inherited
 * result field.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;

public class WorkflowCollectionSigner extends PortfolioActionHandler {

    /**
     * {@inheritDoc}
     */
    @Override
    protected Set<Integer> allowedMethods() {
        // DELETE is not listed, and doDelete rejects it anyway.
        return methodsGetPost;
    }

    /**
     * Retrieve workflow collections for current user.
     *
     * @param ctx request context
     * @param con db connection
     */
    @Override
    protected void doGet(final RequestContext ctx, final Connection con)
            throws SQLException, SecSignerException, SecResultException {
        final boolean processed = hasParameter("processed");
        final boolean pending = hasParameter("pending");

        // The two filters exclude each other, so the request is refused with 400 instead of
        // returning an empty list.
        if (processed && pending) {
            throw new SecResultException("Cannot filter workflow portfolios in collection because " +
                    "processed only and pending only are both true and will always result in an empty list.", 400);
        } else if (getPathParamCount() == 0) {
            // Collections are filtered here by their open state, and their entries are filtered
            // again by done state inside buildCollectionInfo.
            for (WorkflowCollection collection : session.getAttributeBag().getCollectionsById().values()) {
                if (processed && collection.isOpen()) {
                    continue;
                } else if (pending && !collection.isOpen()) {
                    continue;
                }
                result.put(collection.getToken(), buildCollectionInfo(collection, processed, pending, ctx, con));
            }
        } else if (getPathParamCount() == 1) {
            // The single path parameter is the collection id; an unknown id ends in notFound.
            WorkflowCollection collection = session.getAttributeBag().findById(getPathParam(0));
            if (collection == null) {
                throw notFound("WorkflowCollection", (Object) getPathParam(0));
            }

            // Replaces the map of collections keyed by token with the one collection's info map.
            result = buildCollectionInfo(collection, processed, pending, ctx, con);
        } else {
            throw wrongParameterCount();
        }
    }

    /**
     * Sign workflow collection items for current user.
     *
     * @param ctx request context
     * @param con db connection
     */
    @Override
    protected void doPost(final RequestContext ctx, final Connection con)
            throws SQLException, SecSignerException, SecResultException {
        Long userid = getSessionUserIdId();
        final WorkflowConf wflconf = loadWorkflowConf(getSessionOrgId(), ctx, con);
        List<Map<String, Object>> results = new ArrayList<>();
        List<SignatureDocument> remoteResults = new LinkedList<>();
        WorkflowCollection collection = null;

        // An empty body skips the loop, leaves collection null, and ends in the error below the
        // loop.
        List<Map<String, Object>> signList = getBodyList();
        // The first item is kept so its values can parameterise the remote signature process after
        // the loop.
        Map<String, Object> firstMap = CollectionUtils.first(signList);
        // Steps that completed in this request; they are advanced in one moveToNextStep call after
        // all items are handled.
        List<ProcessedPortfolio> doneSteps = new ArrayList<>();
        for (Map<String, Object> signObject : signList) {
            Long pid = MapHelper.getLong(signObject, "pid");
            Long sid = MapHelper.getLong(signObject, "sid");

            // Both ids are required for every item, and a missing one rejects the whole request
            // with 400.
            if (pid == null) {
                throw new SecResultException("Cannot sign portfolio in workflow collection. The portfolio id is not provided.", 400);
            } else if (sid == null) {
                throw new SecResultException("Cannot sign portfolio in workflow collection. The workflow portfolio step id is not provided.", 400);
            }

            WorkflPortfolio portfolio = getPortfolio(pid, ctx, con);
            WorkflPfStep step = getPortfolioStep(sid, ctx, con);
            // Only a user who is the signer of this portfolio step may sign it; otherwise 403.
            if (getStepSigner(portfolio, step, userid, ctx, con) == null) {
                throw new SecResultException("Cannot sign portfolio in workflow collection. The user is not signer of" +
                        " the workflow portfolio and step.", 403);
            }

            // The first item fixes the collection, and every later item must resolve to a
            // collection with the same token, so one request never mixes collections.
            if (collection == null) {
                collection = session.getAttributeBag().findByKey(pid, sid);
            } else {
                WorkflowCollection other = session.getAttributeBag().findByKey(pid, sid);
                if (!collection.getToken().equals(other.getToken())) {
                    throw new SecResultException("Cannot sign portfolio in workflow collection. The workflow portfolios" +
                            " belong to different workflow collections.", 403);
                }
            }

            // These state checks run before the ignore flag is read, so even ignored items must be
            // unfinished and unprocessed.
            if (WorkflPfStatusDao.isFinished(portfolio.getPortfolioState())) {
                throw new SecResultException("Cannot sign portfolio with ID '" + portfolio.getId() + "' in workflow step " +
                        "with ID '" + step.getId() + "' in workflow collection as the workflow portfolios is already " +
                        "finished or in an end state.", 500);
            } else if (SoapUtils.isExactlyTrue(step.getProcessed())) {
                throw new SecResultException("Cannot sign portfolio with ID '" + portfolio.getId() + "' in workflow step " +
                        "with ID '" + step.getId() + "' in workflow collection as the workflow step was already processed.", 500);
            }

            // Skipped items add no entry to results, so the returned list can be shorter than the
            // body list.
            if (MapHelper.isTrue(signObject, "ignore")) {
                continue;
            } else if (!shouldSign(signObject, portfolio, step, ctx, con)) {
                continue;
            }


            // A target id set on the collection takes precedence; only without one is the type
            // looked up from the step's workflow action.
            Long actiontypeid = collection.getFirstTargetId();
            if (actiontypeid == null) {
                actiontypeid = new WflActionOptionDao(ctx, getIdentityProvider()).getActionTypeId(step.getWorkflowActionId(), con);
            }

            Logger.logInfo("Sign portfolio with id '" + BaseDao.idOf(portfolio) + "' in step '" + step.getId() + "' " +
                    "in workflow collection with ID '" + collection.getToken() + "' for workflow action '" +
                    WorkflActionTypeDao.getActionTypeName(actiontypeid.intValue()) + "'.");

            // The step and its forms are saved before dispatch, whatever the action type.
            updatePortfolioStep(portfolio, step, ctx, con);

            List<Map<String, Object>> docforms = MapHelper.getMapList(signObject, "forms");
            Map<String, Object> filledForms = MapHelper.getValue(signObject, "filledForms");
            // Client-filled form values are merged without overwriting existing values or keeping
            // illustrations. Signer ordering is taken from the portfolio.
            updateStepForms(step, portfolio, signObject, null, docforms, filledForms, false, false, true, ctx, con);
            // fill in data from client if forms exists
            if (!MapHelper.isEmpty(filledForms)) {
                boolean merge = true;
                boolean ordered = SoapUtils.isExactlyTrue(portfolio.getSignerAreOrdered());
                boolean overwrite = false;
                boolean keepillustrations = false;
                updateFilledFormValues(portfolio, merge, ordered, overwrite, keepillustrations, filledForms, ctx, con);
            }
            final Map<String, Object> result = new HashMap<>();
            final WorkflPfStep step1 = step;
            final int actionType1 = actiontypeid.intValue();
            // Mail to the next signer is requested only when the configuration flag is exactly
            // true and the portfolio has no next signer after this step.
            final boolean sendToNextSignerMail = SoapUtils.isExactlyTrue(wflconf.getAllowSecSignerCert()) && hasNoNextSigner(portfolio, step1, ctx, con);
            // A timestamp is created if either the configuration or the item's createtsp flag asks
            // for one.
            final boolean createTimestamp = SoapUtils.isExactlyTrue(wflconf.getCreateTsp()) || MapHelper.isTrue(signObject, "createtsp");
            final Long softsignUnit = MapHelper.getLong(signObject, "softsignunit");

            // Example: an item with action type 2 gets simple signatures, and its step counts as
            // done only if the returned signaturestate equals "SIGNED", ignoring case. Otherwise
            // the signature result is still returned, but the step is not advanced.
            switch (actiontypeid.intValue()) {
                case 1:
                    // Type 1 needs no signature and is marked done with an empty result.
                    doneSteps.add(ProcessedPortfolio.create(portfolio, step1, result));
                    break;
                case 2:
                case 24:
                    result.putAll(createSimpleSignatures(portfolio, step1, actionType1, signObject, ctx, con));
                    if ("SIGNED".equalsIgnoreCase((String) result.get("signaturestate"))) {
                        doneSteps.add(ProcessedPortfolio.create(portfolio, step1, result));
                    }
                    break;
                case 3:
                case 4:
                case 5:
                case 19:
                    // Types 3, 4, 5 and 19 sign locally, and the flag passed is true only for type
                    // 19.
                    Map<String, Object> map = startLocalSignature(portfolio, step1, actionType1, softsignUnit,
                            createTimestamp, actiontypeid.intValue() == 19,
                            sendToNextSignerMail, signObject, ctx, con);
                    result.putAll(map);
                    if ("SIGNED".equalsIgnoreCase(MapHelper.getValue(map, "signaturestate"))) {
                        doneSteps.add(ProcessedPortfolio.create(portfolio, step1, result));
                    }
                    break;
                case 8:
                case 9:
                case 17:
                case 18:
                    // Remote types do not finish here; their documents are collected, and the step
                    // is not added to doneSteps.
                    Collection<SignatureDocument> ls = prepareSignatureDocuments(portfolio, step1, collection,
                            sendToNextSignerMail, actiontypeid.intValue(), signObject, ctx, con);
                    remoteResults.addAll(ls);
                    break;
                case 20:
                    // Types 20, 22 and 23 each require a licence feature and fail with 500 without
                    // it.
                    if (!ctx.getLicence().isSealingEnabled()) {
                        throw new SecResultException("Action type not enabled by license: " + actionType1, 500);
                    }
                    fillForms(portfolio, (WorkflowStep) step, ctx, con);
                    doneSteps.add(ProcessedPortfolio.create(portfolio, step1, result));
                    break;
                case 22:
                    if (!ctx.getLicence().isRemoteSignatureEnabled()) {
                        throw new SecResultException("Action type not enabled by license: " + actionType1, 500);
                    }
                    doneSteps.add(ProcessedPortfolio.create(portfolio, step1, result));
                    break;
                case 23:
                    if (!ctx.getLicence().isQualifiedSignatureEnabled()) {
                        throw new SecResultException("Action type not enabled by license: " + actionType1, 500);
                    }
                    doneSteps.add(ProcessedPortfolio.create(portfolio, step1, result));
                    break;
                default:
                    // Any other action type aborts the request with 500, even if earlier items
                    // were already saved.
                    throw new SecResultException("Unknown workflow action type " +
                            WorkflActionTypeDao.getActionTypeName(actionType1), 500);
            }

            // Every item that was not skipped adds its result, which is an empty map for remote
            // types and types 1, 20, 22 and 23.
            results.add(result);
        }

        // Reached only if no item resolved a collection, for example with an empty body.
        if (collection == null) {
            throw new SecResultException("Cannot sign workflow collection. Could not find a workflow collection for portfolios.");
        }

        // All completed steps are advanced together, after every item has been validated and
        // saved.
        if (!doneSteps.isEmpty()) {
            moveToNextStep(doneSteps, (Integer) null, ctx, con);
        }

        if (!remoteResults.isEmpty()) {
            // When any remote documents exist, the response becomes the remote process result and
            // the per-item results list is not returned.
            result = createRemoteSignatureProcess(remoteResults, firstMap, ctx, con);
        } else {
            result.put("list", results);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doDelete(RequestContext ctx, Connection con) throws SQLException, SecSignerException, SecResultException {
        throw methodNotAllowed();
    }

    /**
     * Builds a map from the collection's own properties plus two parallel lists over the entries
     * that pass the filter. The "ids" list holds portfolio and step ids; the "info" list adds the
     * label, the done flag and the visible document names.
     */
    private final Map<String, Object> buildCollectionInfo(WorkflowCollection collection, boolean processed,
                                                          boolean pending, final RequestContext ctx, final Connection con)
            throws SQLException, SecResultException, SecSignerException {
        Map<String, Object> collectionInfo = SoapUtils.toMap(collection, false);

        Collection<WorkflowCollection.Entry> entries = collection.getEntries();
        List<Map<String, Object>> ids = new ArrayList<>(entries.size());
        List<Map<String, Object>> info = new ArrayList<>(entries.size());
        for (WorkflowCollection.Entry entry : entries) {
            if (processed) {
                if (!entry.isDone()) {
                    continue;
                }
            } else if (pending) {
                if (entry.isDone()) {
                    continue;
                }
            }

            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("portfolioid", entry.getPortfolioId());
            map.put("stepid", entry.getStepId());
            ids.add(map);


            HashMap<String, Object> entryMap = new HashMap<>();
            entryMap.put("portfolioid", entry.getPortfolioId());
            entryMap.put("portfolioname", entry.getLabel());
            entryMap.put("stepid", entry.getStepId());
            entryMap.put("processed", entry.isDone());

            // Each listed entry loads its portfolio, step and documents from the database.
            WorkflPortfolio portfolio = getPortfolio(entry.getPortfolioId(), ctx, con);
            WorkflPfStep step = getPortfolioStep(entry.getStepId(), ctx, con);
            List<WorkflDocument> docs = new WorkflDocumentDao(ctx, getIdentityProvider()).findByPortfolio(portfolio.getId(), false, con);
            if (CollectionUtils.isNotEmpty(docs)) {
                // Document names are filtered for this step; the "documents" key is left out when
                // the portfolio has no documents.
                List<String> docNames = PortfolioDownloads.filterDocuments(docs, portfolio, step.getId(), true, false, ctx, con)
                        .stream().map(DocumentTemplate::getName).collect(Collectors.toList());
                entryMap.put("documents", docNames);
            }
            info.add(entryMap);
        }
        collectionInfo.put("ids", ids);
        collectionInfo.put("info", info);
        // The size is that of the whole collection, so it can be larger than the filtered ids and
        // info lists.
        collectionInfo.put("size", collection.size());
        return collectionInfo;
    }

    @Override
    public StringBuilder createHtml() {
        return null;
    }

    /**
     * Returns whether the posted item is still to be signed: its portfolio step is an entry of the
     * user's workflow collection that is not done yet.
     */
    private final boolean shouldSign(Map<String, Object> signObject, WorkflPortfolio portfolio, WorkflPfStep step,
                                     RequestContext ctx, Connection con) {
        // Signing goes ahead only when the session's collection for this portfolio and step has a
        // pending entry with exactly these two ids; no collection, or none that is pending, means
        // false.
        WorkflowCollection collection = session.getAttributeBag().findByKey(portfolio.getId(), step.getId());
        return collection != null && collection.getEntries().stream().anyMatch(entry -> entry.isPending()
                && portfolio.getId().equals(entry.getPortfolioId()) && step.getId().equals(entry.getStepId()));
    }

}
