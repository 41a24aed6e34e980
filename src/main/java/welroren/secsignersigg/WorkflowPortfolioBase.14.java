package welroren.secsignersigg;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfDocCheck;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfMessage;
import welroren.workflow.bo.WorkflPfMetaData;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfRefuse;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPfUpldDoc;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WrkflSgnrPattern;

public abstract class WorkflowPortfolioBase extends WorkflowPortalBase {

    /**
     * Creates a new portfolio in the default scope with the same owner, then copies managers,
     * observers, closures, documents, the refusal, steps with their related rows, metadata and
     * settings. All writes go through the given connection, so the caller decides whether they
     * form one transaction.
     */
    protected WorkflPortfolio copyPortfolio(@NotNull final WorkflPortfolio workflPf, final boolean includeOwnObserver, final RequestContext ctx, final Connection connection)
            throws SQLException, SecResultException, SecSignerException, BoException {
        Objects.requireNonNull(workflPf, "Given portfolio must not be null.");
        final SecAppServerThread serverThread = getServerThread();
        Objects.requireNonNull(workflPf, "Given portfolio must not be null.");
        // Create the clone portfolio.
        final String uniquePfName = uniquePortfolioName(workflPf.getName(), getScopeId(), connection, ctx);
        final WorkflPortfolio workflPfClone = createPortfolio(uniquePfName, null, null, workflPf.getOwnerId(), permissionChecker.getDefaultScopeId(), ctx, connection);

        copyWorkflPfManagerTo(workflPf, workflPfClone, ctx, connection, serverThread);
        copyWorkflPfObserverTo(workflPf, workflPfClone, includeOwnObserver, ctx, connection, serverThread);
        copyWorkflPfClosureTo(workflPf, workflPfClone, ctx, connection, serverThread);
        // The signer pattern mapping has to be built before the steps are copied, because every
        // copied step looks up its new pattern ID in it. Steps in turn need the documents and the
        // refusal copied first, and copyWorkflPfStepsToClone does that.
        copyWorkflPfStepsToClone(workflPf, workflPfClone, mapStepIds(workflPf, ctx, connection), ctx, connection, serverThread);
        copyWorkflPfMetaDataTo(workflPf, workflPfClone, ctx, connection);
        // This has to run last. It writes the clone row itself, including the first step ID set
        // while copying the steps.
        copyPfPropertiesTo(workflPf, workflPfClone, ctx, connection);

        return workflPfClone;
    }

    private String uniquePortfolioName(String initialName, Long ws, Connection connection, RequestContext ctx) throws SecSignerException, SQLException, SecResultException {
        // Without a name, the current date and time as text is used as the base name.
        String name = initialName == null ? new Date().toString() : initialName;
        WorkflowPortfolioJob wsj = new WorkflowPortfolioJob(ctx, getServerThread());
        // Counter suffixes are only added when the workflow has a scheme name. Otherwise the name
        // is used as given, even if a portfolio with that name already exists.
        if (SoapUtils.hasText(getWorkflow(ws, ctx, connection).getSchemeName())) {
            // Append a counter until no portfolio of that name exists.
            final String baseName = name;
            int i = 2;
            while (wsj.countByName(name, ws, connection) > 0L) {
                // The counter starts at 2 and is always appended to the base name. For example,
                // "Offer" becomes "Offer (2)", then "Offer (3)", and never "Offer (2) (3)".
                name = baseName + " (" + i + ")";
                ++i;
            }
        }
        return name;
    }

    /**
     * Maps the signer pattern IDs referenced by the steps of the portfolio to the IDs the clone uses:
     * patterns of the organisation keep their ID, all others are copied.
     *
     * @param workflPf - The portfolio to map IDs for
     * @return Map with key: old signer pattern ID, value: signer pattern ID for the clone
     */
    private Map<Long, Long> mapStepIds(@NotNull final WorkflPortfolio workflPf, final RequestContext ctx, final Connection connection) throws SQLException, BoException, SecSignerException {
        Objects.requireNonNull(workflPf, "Given portfolio must not be null.");
        final WorkflowActionDao appw = new WorkflowActionDao(ctx, getServerThread());
        List<WorkflPfStep> workflPfSteps = new WorkflPfStepDao(ctx, getServerThread()).findByPortfolioId(workflPf.getId(), connection);
        Map<Long, Long> stepIds = new HashMap<>();
        final List<Long> orgPatternIds = collectSignerPatternIds(getOrgId(), connection, ctx, getServerThread());
        for (final WorkflPfStep workflPfStep : workflPfSteps) {
            Long worPfOldId = workflPfStep.getSignerPatternId();
            // Several steps can share one pattern, and each shared pattern is copied only once.
            // For example, three steps that use pattern 7 all get the same new pattern ID.
            if (stepIds.containsKey(worPfOldId)) {
                continue;
            }

            // Patterns that belong to the organisation are reused as they are. Only patterns
            // outside the organisation are duplicated for the clone.
            if (orgPatternIds.contains(worPfOldId)) {
                stepIds.put(worPfOldId, worPfOldId);
            } else {
                final Long worPfNewId = appw.copySignerPattern(worPfOldId, null, null, null, connection);
                stepIds.put(worPfOldId, worPfNewId);
            }
        }
        return stepIds;
    }

    private List<Long> collectSignerPatternIds(@NotNull final Long orgId, Connection connection, RequestContext ctx, SecAppServerThread serverThread) throws SQLException {
        Objects.requireNonNull(orgId, "Given org ID must not be null.");
        List<WrkflSgnrPattern> orgWrkflSgnrPatterns = new SignerPatternDao(ctx, serverThread).findByOrgId(orgId, connection);
        List<Long> signerPatternsIds = new ArrayList<>();
        for (WrkflSgnrPattern orgWrkflSgnrPattern : orgWrkflSgnrPatterns) {
            final Long patternId = orgWrkflSgnrPattern.getPatternId();
            // Null IDs and duplicates are dropped, so each ID appears once in the list.
            if (patternId != null && !signerPatternsIds.contains(patternId)) {
                signerPatternsIds.add(patternId);
            }
        }
        return signerPatternsIds;
    }

    private void copyWorkflPfStepsToClone(
            @NotNull final WorkflPortfolio workflPf,
            @NotNull final WorkflPortfolio workflPfClone,
            @NotNull final Map<Long, Long> stepIds,
            final RequestContext ctx,
            final Connection connection,
            final SecAppServerThread serverThread
    ) throws SQLException, BoException, SecSignerException {
        Objects.requireNonNull(workflPf, "Given portfolio must not be null.");
        Objects.requireNonNull(workflPfClone, "Given portfolio clone must not be null.");
        Objects.requireNonNull(stepIds, "Given map must not be null.");

        final WorkflDocumentDao workflDocumentDao = new WorkflDocumentDao(ctx, serverThread);
        final List<WorkflDocument> workflDocuments = workflDocumentDao.findByPortfolioId(workflPf.getId(), connection);
        final List<Long> workflDocumentCloneIds = copyWorkflDocumentsTo(workflPfClone, workflDocuments, workflDocumentDao, connection);

        copyWorkflPfRefuseTo(workflPf, workflPfClone, workflDocuments, workflDocumentCloneIds, ctx, connection);
        copyWorkflPfStepsTo(workflPf, workflPfClone, workflDocuments, workflDocumentCloneIds, stepIds, connection, ctx);
    }

    private void copyWorkflPfRefuseTo(
            final WorkflPortfolio workflPf,
            final WorkflPortfolio workflPfClone,
            final List<WorkflDocument> workflDocuments,
            final List<Long> workflDocumentCloneIds,
            final RequestContext ctx,
            final Connection connection
    ) throws SQLException, SecSignerException, BoException {
        final WorkflPfRefuseDao worPfRefBl = new WorkflPfRefuseDao(ctx, getServerThread());

        // The refusal is looked up by portfolio ID alone, and its fields are used without a null
        // check, so the original portfolio is expected to have one.
        final WorkflPfRefuse refuse = worPfRefBl.find(null, workflPf.getId(), null, null, null, connection);

        int index = -1;
        for (int i = 0; i < workflDocuments.size(); i++) {
            if (workflDocuments.get(i).getId().equals(refuse.getDocumentId())) {
                index = i;
                break;
            }
        }

        // The refusal is copied only when its document is among the portfolio's documents.
        // Otherwise the whole copy fails with an exception, so a refusal has to point at one of
        // those documents.
        if (index == -1) {
            throw new SecSignerException("Error while copying refusal information: old document ID has not been refused.");
        } else {
            refuse.setPortfolioId(workflPfClone.getId());
            // The same list position gives the clone of the refused document. For example, if the
            // refusal points at the second original document, the second new ID is used.
            refuse.setDocumentId(workflDocumentCloneIds.get(index));
            worPfRefBl.save(refuse, refuse.getId(), connection);
        }
    }

    /**
     * Clones the WorkflPfSteps of workflPf to
     * workflPfClone by using the given stepIds and their relating signer patterns.
     *
     * @param workflPf - The given portfolio to clone the steps
     * @param workflPfClone - The portfolio to clone the steps
     * @param workflDocuments - The list of documents that will be copied
     * @param workflDocumentCloneIds - A list of the document IDs that were copied with the same index as the original document (e.g. first document of workflDocuments will be presented from first document ID of workflDocumentCloneIds)
     * @param stepIds - Map of signer pattern ID <-> new signer pattern IDs (needed to map related signer patterns between original step and copied step of portfolio)
     */
    private void copyWorkflPfStepsTo(@NotNull final WorkflPortfolio workflPf, @NotNull final WorkflPortfolio workflPfClone,
                                     @NotNull final List<WorkflDocument> workflDocuments, @NotNull final List<Long> workflDocumentCloneIds,
                                     @NotNull final Map<Long, Long> stepIds,
                                     final Connection connection, final RequestContext ctx) throws BoException, SecSignerException, SQLException {
        Objects.requireNonNull(workflPf, "Given portfolio must not be null.");
        Objects.requireNonNull(workflPfClone, "Given portfolio clone must not be null.");
        Objects.requireNonNull(workflDocuments, "Given document list must not be null.");
        Objects.requireNonNull(workflDocumentCloneIds, "Given list must not be null.");
        Objects.requireNonNull(stepIds, "Given map must not be null.");

        final WorkflPfStepDao worStepBl = new WorkflPfStepDao(ctx, getServerThread());

        List<WorkflPfStep> workflPfSteps = worStepBl.findByPortfolioId(workflPf.getId(), connection);

        // ID of the first cloned step
        Long firstStepId = 0L;

        for (final WorkflPfStep workflPfStep : workflPfSteps) {
            final Long scid = copyWorkflPfStep(workflPf, workflPfClone, workflPfStep, stepIds, workflDocuments, workflDocumentCloneIds, true, false, null, null, ctx, connection).getId();
            if (scid == null) {
                throw new BoException("Error while copying workflow portfolio step: new step ID is null.");
            }
            // The first step that comes back from the query becomes the clone's first step. The
            // value 0 only marks that no step has been seen yet. With no steps, the first step ID
            // stays 0.
            if (firstStepId.equals(0L)) {
                firstStepId = scid;
            }
        }
        // This is set on the in-memory clone only. It reaches the database through the update in
        // copyPfPropertiesTo, which runs after the steps are copied.
        workflPfClone.setFirstStepId(firstStepId);
    }

    /**
     * Inserts a copy of one step and then its related rows. A null clone portfolio keeps the
     * original portfolio IDs on the copies. With resetState the copy starts as neither started nor
     * finished.
     */
    protected WorkflPfStep copyWorkflPfStep(@NotNull final WorkflPortfolio workflPf, final WorkflPortfolio workflPfClone, final WorkflPfStep workflPfStep,
                                            final Map<Long, Long> stepIds, final List<WorkflDocument> workflDocuments, final List<Long> workflDocumentCloneIds,
                                            final boolean resetState, final boolean skipAnnotations,
                                            @Nullable final Consumer<WorkflPfStep> workflPfStepModifier,
                                            @Nullable final Consumer<WflPfStepSigner> workflPfStepSignerModifier,
                                            final RequestContext ctx, final Connection connection) throws BoException, SecSignerException, SQLException {
        final WorkflPfStep workflPfStepClone = new WorkflPfStep();
        ObjectCopier.copyProperties(workflPfStep, workflPfStepClone);
        final WorkflPfStepDao worStepBl = new WorkflPfStepDao(ctx, getServerThread());
        if (workflPfClone != null) {
            workflPfStepClone.setPortfolioId(workflPfClone.getId());
        }
        if (stepIds != null) {
            // If the pattern ID is missing from the map, the clone gets a null signer pattern.
            workflPfStepClone.setSignerPatternId(stepIds.get(workflPfStep.getSignerPatternId()));
        }
        // The modifier runs before the state is reset, so resetState overrides any started or
        // finished flags the modifier sets.
        if (workflPfStepModifier != null) {
            workflPfStepModifier.accept(workflPfStepClone);
        }
        if (resetState) {
            workflPfStepClone.setFinished(Boolean.FALSE);
            workflPfStepClone.setStarted(Boolean.FALSE);
            workflPfStepClone.setFinishedByUserId((Long) null);
        }
        // The insert is expected to set the clone's ID. The related rows below are written with
        // that new step ID.
        worStepBl.insert((BusinessObject) workflPfStepClone, connection);
        final Long oldWorkflPfStepID = workflPfStep.getId();
        final Long newWorkflPfStepID = workflPfStepClone.getId();
        copyAllWorkflPfStepRelatedObjects(workflPf, workflPfClone, oldWorkflPfStepID, newWorkflPfStepID, workflDocuments, workflDocumentCloneIds, ctx, connection);
        copyWorkflPfMessageTo(workflPf, workflPfClone, oldWorkflPfStepID, newWorkflPfStepID, ctx, connection);
        copyWorkflPfStepSignerTo(workflPf, workflPfClone, oldWorkflPfStepID, newWorkflPfStepID, workflPfStepSignerModifier, ctx, connection);
        if (!skipAnnotations) {
            copyWorkflPfAnnotationsTo(workflPf, workflPfClone, oldWorkflPfStepID, newWorkflPfStepID, workflDocuments, workflDocumentCloneIds, ctx, connection);
        }
        return workflPfStepClone;
    }

    private void copyWorkflPfMetaDataTo(@NotNull final WorkflPortfolio workflPf, @NotNull final WorkflPortfolio workflPfClone,
                                        final RequestContext ctx, final Connection connection) throws SQLException, SecSignerException, BoException {
        Objects.requireNonNull(workflPf, "Given portfolio must not be null.");
        Objects.requireNonNull(workflPfClone, "Given portfolio clone must not be null.");

        final WorkflPfMetaDataDao worMetaBl = new WorkflPfMetaDataDao(ctx, getServerThread());

        List<WorkflPfMetaData> datas = worMetaBl.findByPortfolio(workflPf.getId(), getScopeId(), connection);

        for (final WorkflPfMetaData data : datas) {
            data.setPortfolioId(workflPfClone.getId());
            worMetaBl.insert(data, connection);
        }
    }

    private void copyWorkflPfAnnotationsTo(@NotNull final WorkflPortfolio workflPf, final WorkflPortfolio workflPfClone, @NotNull final Long oldWorkflPfStepID,
                                           @NotNull final Long newWorkflPfStepID, @NotNull final List<WorkflDocument> workflDocuments, @NotNull final List<Long> workflDocumentCloneIds,
                                           final RequestContext ctx, final Connection connection) throws SQLException, SecSignerException, BoException {
        Objects.requireNonNull(workflPf, "Given portfolio must not be null.");
        Objects.requireNonNull(oldWorkflPfStepID, "Given ID must not be null.");
        Objects.requireNonNull(newWorkflPfStepID, "Given ID must not be null.");

        final WorkflowPfDocSigAnnotDao wbl = new WorkflowPfDocSigAnnotDao(ctx, getServerThread());

        final List<WflPfDocSigAnnot> workflPfDocSigAnnots = wbl.findByStep(workflPf.getId(), oldWorkflPfStepID, connection);
        for (final WflPfDocSigAnnot workflPfDocSigAnnot : workflPfDocSigAnnots) {
            if (workflPfClone != null) {
                workflPfDocSigAnnot.setPortfolioId(workflPfClone.getId());
            }
            workflPfDocSigAnnot.setStepId(newWorkflPfStepID);
            if (workflDocuments != null) {
                for (WorkflDocument workflDocument : workflDocuments) {
                    if (workflDocument.getId().equals(workflPfDocSigAnnot.getDocumentId())) {
                        // An annotation whose document is not among the copied documents keeps its
                        // original document ID.
                        workflPfDocSigAnnot.setDocumentId(workflDocumentCloneIds.get(workflDocuments.indexOf(workflDocument)));
                        break;
                    }
                }
            }
            wbl.insert(workflPfDocSigAnnot, connection);
        }
    }

    private void copyAllWorkflPfStepRelatedObjects(@NotNull final WorkflPortfolio workflPf, @Nullable final WorkflPortfolio workflPfClone, @NotNull final Long oldWorkflPfStepID,
                                                   @NotNull final Long newWorkflPfStepID, @Nullable final List<WorkflDocument> workflDocuments, @Nullable final List<Long> workflDocumentCloneIds,
                                                   final RequestContext ctx, final Connection connection)
            throws SecSignerException, LengthLimitException, SQLException {
        Objects.requireNonNull(oldWorkflPfStepID, "Given step ID must not be null.");
        Objects.requireNonNull(newWorkflPfStepID, "Given step ID must not be null.");

        // Document access and check rows are only copied when a document list is given, because
        // their document IDs have to be remapped. Uploads have no document ID and are always
        // copied.
        if (workflDocuments != null) {
            Objects.requireNonNull(workflDocuments, "Given document list must not be null.");
            Objects.requireNonNull(workflDocumentCloneIds, "Given list must not be null.");
            copyWorkflPfDocAccessTo(workflPf, workflPfClone, oldWorkflPfStepID, newWorkflPfStepID, workflDocuments, workflDocumentCloneIds, ctx, connection);
            copyWorkflPfDocCheckTo(workflPf, workflPfClone, oldWorkflPfStepID, newWorkflPfStepID, workflDocuments, workflDocumentCloneIds, ctx, connection);
        }
        copyWorkflPfUploadDocTo(workflPf, workflPfClone, oldWorkflPfStepID, newWorkflPfStepID, ctx, connection);
    }

    private void copyWorkflPfDocAccessTo(@NotNull final WorkflPortfolio workflPf, final WorkflPortfolio workflPfClone, @NotNull final Long oldWorkflPfStepID,
                                         @NotNull final Long newWorkflPfStepID, @NotNull final List<WorkflDocument> workflDocuments, @NotNull final List<Long> workflDocumentCloneIds,
                                         final RequestContext ctx, final Connection connection) throws SecSignerException, LengthLimitException, SQLException {
        Objects.requireNonNull(oldWorkflPfStepID, "Given step ID must not be null.");
        Objects.requireNonNull(newWorkflPfStepID, "Given step ID must not be null.");

        final WorkflPfDocAccessDao worDocBl = new WorkflPfDocAccessDao(ctx, getServerThread());

        List<WorkflPfDocAccess> docAccesses = worDocBl.findByStep(workflPf.getId(), oldWorkflPfStepID, connection);
        for (final WorkflPfDocAccess workflPfDocAccess : docAccesses) {
            if (workflPfClone != null) {
                workflPfDocAccess.setPortfolioId(workflPfClone.getId());
            }
            workflPfDocAccess.setStepId(newWorkflPfStepID);
            if (workflDocuments != null) {
                for (WorkflDocument workflDocument : workflDocuments) {
                    if (workflDocument.getId().equals(workflPfDocAccess.getDocumentId())) {
                        workflPfDocAccess.setDocumentId(workflDocumentCloneIds.get(workflDocuments.indexOf(workflDocument)));
                        break;
                    }
                }
            }
            worDocBl.insert(workflPfDocAccess, connection);
        }
    }

    private void copyWorkflPfDocCheckTo(@NotNull final WorkflPortfolio workflPf, @Nullable final WorkflPortfolio workflPfClone, @NotNull final Long oldWorkflPfStepID,
                                        @NotNull final Long newWorkflPfStepID, @NotNull final List<WorkflDocument> workflDocuments, @NotNull final List<Long> workflDocumentCloneIds,
                                        final RequestContext ctx, final Connection connection) throws SecSignerException, LengthLimitException, SQLException {
        Objects.requireNonNull(oldWorkflPfStepID, "Given step ID must not be null.");
        Objects.requireNonNull(newWorkflPfStepID, "Given step ID must not be null.");
        Objects.requireNonNull(workflDocuments, "Given document list must not be null.");
        Objects.requireNonNull(workflDocumentCloneIds, "Given list must not be null.");

        final WorkflPfDocCheckDao worDocBl = new WorkflPfDocCheckDao(ctx, getServerThread());

        List<WorkflPfDocCheck> docChecks = worDocBl.findByPortfolioId(workflPf.getId(), connection);
        for (final WorkflPfDocCheck workflPfDocCheck : docChecks) {
            // All checks of the portfolio are loaded and filtered by step here, so each step copy
            // reads the whole list again.
            if (workflPfDocCheck.getStepId().equals(oldWorkflPfStepID)) {
                if (workflPfClone != null) {
                    workflPfDocCheck.setPortfolioId(workflPfClone.getId());
                }
                workflPfDocCheck.setStepId(newWorkflPfStepID);
                for (WorkflDocument workflDocument : workflDocuments) {
                    if (workflDocument.getId().equals(workflPfDocCheck.getDocumentId())) {
                        workflPfDocCheck.setDocumentId(workflDocumentCloneIds.get(workflDocuments.indexOf(workflDocument)));
                        break;
                    }
                }
                worDocBl.insert(workflPfDocCheck, connection);
            }
        }
    }

    private void copyWorkflPfUploadDocTo(@NotNull final WorkflPortfolio workflPf, @Nullable final WorkflPortfolio workflPfClone, @NotNull final Long oldWorkflPfStepID,
                                         @NotNull final Long newWorkflPfStepID, final RequestContext ctx, final Connection connection)
            throws SecSignerException, LengthLimitException, SQLException {
        Objects.requireNonNull(oldWorkflPfStepID, "Given step ID must not be null.");
        Objects.requireNonNull(newWorkflPfStepID, "Given step ID must not be null.");

        final WorkflPfUploadDocDao worDocBl = new WorkflPfUploadDocDao(ctx, getServerThread());

        List<WorkflPfUpldDoc> uploadDocs = worDocBl.findByPortfolioId(workflPf.getId(), connection);
        for (final WorkflPfUpldDoc workflPfUpldDoc : uploadDocs) {
            if (workflPfUpldDoc.getStepId().equals(oldWorkflPfStepID)) {
                if (workflPfClone != null) {
                    workflPfUpldDoc.setPortfolioId(workflPfClone.getId());
                }
                workflPfUpldDoc.setStepId(newWorkflPfStepID);
                worDocBl.insert(workflPfUpldDoc, connection);
            }
        }
    }

    private void copyWorkflPfMessageTo(@NotNull final WorkflPortfolio workflPf, @Nullable final WorkflPortfolio workflPfClone, @NotNull final Long oldWorkflPfStepID,
                                       @NotNull final Long newWorkflPfStepID, final RequestContext ctx, final Connection connection)
            throws SecSignerException, BoException, SQLException {
        Objects.requireNonNull(oldWorkflPfStepID, "Given old step ID must not be null.");
        Objects.requireNonNull(newWorkflPfStepID, "Given new step ID must not be null.");

        final WorkflPfMessageDao worMessageBl = new WorkflPfMessageDao(ctx, getServerThread());

        List<WorkflPfMessage> messages = worMessageBl.findByPortfolioId(workflPf.getId(), connection);
        for (final WorkflPfMessage workflPfMessage : messages) {
            // Only messages of the step being copied are inserted again. Each loaded message
            // object is changed in place and then inserted as a new row.
            if (!workflPfMessage.getStepId().equals(oldWorkflPfStepID)) {
                continue;
            }
            if (workflPfClone != null) {
                workflPfMessage.setPortfolioId(workflPfClone.getId());
            }
            workflPfMessage.setStepId(newWorkflPfStepID);
            worMessageBl.insert(workflPfMessage, connection);
        }
    }

    /**
     * Copies the documents to the clone portfolio and returns the new document IDs in the order of the given list.
     * The given documents keep their old IDs.
     */
    @NotNull
    private List<Long> copyWorkflDocumentsTo(@NotNull final WorkflPortfolio workflPfClone, @NotNull final List<WorkflDocument> workflDocuments,
                                             @NotNull final WorkflDocumentDao workflDocumentDao, final Connection connection)
            throws BoException, SecSignerException, SQLException {
        Objects.requireNonNull(workflPfClone, "Given portfolio clone must not be null.");
        Objects.requireNonNull(workflDocuments, "Given document list must not be null.");
        Objects.requireNonNull(workflDocumentDao, "Given BL must not be null.");

        List<Long> workflDocumentCloneIds = new ArrayList<>();
        for (final WorkflDocument workflDocument : workflDocuments) {
            final Long oldDocumentId = workflDocument.getId();
            workflDocument.setPortfolioId(workflPfClone.getId());
            // The clone is detached from any parent document. The parent ID would point at a
            // document of the original portfolio.
            workflDocument.setParentDocumentId((Long) null);
            // A document that has a storage or file path gets its content written to a new file,
            // so the clone does not share the original's file. If that write fails, the warning is
            // logged and the content stays on the object and is inserted into the database.
            if (workflDocument.getStoragePath() != null || workflDocument.getFilePath() != null) {
                try {
                    storeDocumentOnFilesystem(workflDocument);
                } catch (IOException e) {
                    Logger.logWarning("Storing document in DB. Document was supposed to be stored on the filesystem, but an error occurred: "
                            + e);
                }
            }
            // Each new ID is appended in loop order, so index i of the returned list belongs to
            // index i of the given documents. The per-step copies rely on this when they map a
            // document ID to its clone.
            final Long newDocumentId = workflDocumentDao.insert(workflDocument, connection);
            if (newDocumentId == null) {
                throw new BoException("Error while copying documents to portfolio: new document ID is null.");
            }
            workflDocumentCloneIds.add(newDocumentId);
            // The same document objects are later matched by their old IDs in the refusal, access,
            // check and annotation copies, so the old ID has to be restored after the insert gives
            // the copy a new one.
            workflDocument.setId(oldDocumentId);
        }
        return workflDocumentCloneIds;
    }

    private void storeDocumentOnFilesystem(final WorkflDocument workflDocument) throws IOException {
        final FileStore fileStore = (FileStore) StorageRegistry.getFileStore();
        // If there is no file store, the document keeps its content in memory and is saved to the
        // database by the caller's insert.
        if (fileStore == null) {
            Logger.logWarning("Document was supposed to be stored on the filesystem, but no filesystem store is available. Storing in DB instead.");
            return;
        }
        final File file = fileStore.createFile();
        final String absolutePath = file.getAbsolutePath();
        Logger.logDebug("Writing document's clone to the storage file " + absolutePath + ".");
        FileUtil.writeBytes(file, workflDocument.getContentBytes());
        // Content and data are cleared once the bytes are on disk, so the insert stores only the
        // path. Both path fields point to the same new file.
        workflDocument.setContent((DocumentContent) null);
        workflDocument.setData((byte[]) null);
        workflDocument.setStoragePath(absolutePath);
        workflDocument.setFilePath(absolutePath);
    }

    private void copyWorkflPfStepSignerTo(@NotNull final WorkflPortfolio workflPf, final WorkflPortfolio workflPfClone, @NotNull final Long oldWorkflPfStepID,
                                          @NotNull final Long newWorkflPfStepID, @Nullable final Consumer<WflPfStepSigner> workflPfStepSignerModifier, final RequestContext ctx, final Connection connection)
            throws BoException, SecSignerException, SQLException {
        Objects.requireNonNull(workflPf, "Given portfolio must not be null.");
        Objects.requireNonNull(oldWorkflPfStepID, "Given step ID must not be null.");
        Objects.requireNonNull(newWorkflPfStepID, "Given step ID must not be null.");
        final WorkflowPfStepSignerDao wbl = new WorkflowPfStepSignerDao(ctx, getServerThread());
        final List<WflPfStepSigner> workflPfStepSigners = wbl.findByStep(workflPf.getId(), oldWorkflPfStepID, connection);
        for (final WflPfStepSigner workflPfStepSigner : workflPfStepSigners) {
            if (workflPfClone != null) {
                workflPfStepSigner.setPortfolioId(workflPfClone.getId());
            }
            workflPfStepSigner.setStepId(newWorkflPfStepID);
            if (workflPfStepSignerModifier != null) {
                workflPfStepSignerModifier.accept(workflPfStepSigner);
            }
            wbl.insert(workflPfStepSigner, connection);
        }
    }

    private void copyWorkflPfClosureTo(@NotNull final WorkflPortfolio workflPf, @NotNull final WorkflPortfolio workflPfClone,
                                       final RequestContext ctx, final Connection connection, final SecAppServerThread serverThread) throws SQLException, BoException, SecSignerException {
        Objects.requireNonNull(workflPf, "Given portfolio must not be null.");
        Objects.requireNonNull(workflPfClone, "Given portfolio clone must not be null.");

        final WorkflPfClosureDao worClosureBl = new WorkflPfClosureDao(ctx, serverThread);

        List<WorkflPfClosure> wrkflClosures = worClosureBl.findByPortfolioId(workflPf.getId(), connection);
        for (final WorkflPfClosure wrkflPfClosure : wrkflClosures) {
            wrkflPfClosure.setPortfolioId(workflPfClone.getId());
            worClosureBl.insert(wrkflPfClosure, connection);
        }
    }

    private void copyWorkflPfObserverTo(@NotNull final WorkflPortfolio workflPf, @NotNull final WorkflPortfolio workflPfClone,
                                        final boolean includeOwnObserver, final RequestContext ctx, final Connection connection,
                                        final SecAppServerThread serverThread)
            throws SQLException, SecSignerException, LengthLimitException {
        Objects.requireNonNull(workflPf, "Given portfolio must not be null.");
        Objects.requireNonNull(workflPfClone, "Given portfolio clone must not be null.");

        final WorkflPfObserverDao worObserverBl = new WorkflPfObserverDao(ctx, serverThread);

        final WorkflPfObserver workflPfObserver = new WorkflPfObserver();
        workflPfObserver.setPortfolioId(workflPf.getId());
        List<WorkflPfObserver> wrkflObservers = worObserverBl.findByExample(workflPfObserver, connection);

        for (final WorkflPfObserver wrkflPfObserver : wrkflObservers) {
            // The current user's observer entry is only copied when requested.
            if (!includeOwnObserver && wrkflPfObserver.getUserId().equals(serverThread.getUserId())) {
                continue;
            }
            wrkflPfObserver.setPortfolioId(workflPfClone.getId());
            worObserverBl.insert(wrkflPfObserver, connection);
        }
    }

    private void copyWorkflPfManagerTo(@NotNull final WorkflPortfolio workflPf, @NotNull final WorkflPortfolio workflPfClone,
                                       final RequestContext ctx, final Connection connection, final SecAppServerThread serverThread) throws SQLException, SecSignerException, LengthLimitException {
        Objects.requireNonNull(workflPf, "Given portfolio must not be null.");
        Objects.requireNonNull(workflPfClone, "Given portfolio clone must not be null.");

        final WorkflPfManagerDao wpmBl = new WorkflPfManagerDao(ctx, serverThread);

        final WorkflPfManager workflPfManager = new WorkflPfManager();
        workflPfManager.setPortfolioId(workflPf.getId());
        List<WorkflPfManager> wrkflManagers = wpmBl.findByExample(workflPfManager, connection);

        for (final WorkflPfManager wrkflPfManager : wrkflManagers) {
            wrkflPfManager.setPortfolioId(workflPfClone.getId());
            wpmBl.insert(wrkflPfManager, connection);
        }
    }

    private void copyPfPropertiesTo(@NotNull final WorkflPortfolio workflPf, @NotNull final WorkflPortfolio workflPfClone, @NotNull RequestContext ctx, @NotNull Connection connection) throws SQLException, SecSignerException, BoException {
        Objects.requireNonNull(workflPf, "Given portfolio must not be null.");
        Objects.requireNonNull(workflPfClone, "Given portfolio clone must not be null.");
        // A comment is carried over only from a portfolio that has not been archived.
        workflPfClone.setComment(workflPf.getArchivedAt() == null ? workflPf.getComment() : null);
        workflPfClone.setLanguage(workflPf.getLanguage());
        workflPfClone.setDeadline(workflPf.getDeadline());
        workflPfClone.setReminderEnabled(workflPf.getReminderEnabled());
        workflPfClone.setNotificationText(workflPf.getNotificationText());
        workflPfClone.setReminderDays(workflPf.getReminderDays());
        workflPfClone.setPriority(workflPf.getPriority());
        workflPfClone.setReminderInterval(workflPf.getReminderInterval());
        workflPfClone.setSignatureLevel(workflPf.getSignatureLevel());
        workflPfClone.setCategoryId(workflPf.getCategoryId());
        workflPfClone.setSequential(workflPf.getSequential());


        // Records which portfolio this clone came from.
        workflPfClone.setSourcePortfolioId(workflPf.getId());
        WorkflowPortfolioJob wsj = new WorkflowPortfolioJob(ctx, getServerThread());

        // An object with only the ID set is passed as the old values for the update.
        final WorkflPortfolio oldValues = new WorkflPortfolio();
        oldValues.setId(workflPfClone.getId());
        wsj.update(workflPfClone, oldValues, connection);
    }

    protected Long resolvePortfolioId(Long wrkflDesignID, Long workflWorkflowID, Long customerId,
                                      Long portfolioId, Boolean addParticipants, RequestContext ctx, Connection connection) throws SQLException,
            SecResultException, SecSignerException {
        final Map params = getParameters();
        // An explicit portfolio ID takes priority over the "portfolioid" request parameter.
        Long finPortfolioID = portfolioId == null ? MapHelper.getLong(params, new String[]{"portfolioid"}) : portfolioId;
        final List documentPatterns = getConfiguration().getDocumentPatterns();
        if (!CollectionUtils.isEmpty((Collection) documentPatterns)) {
            Map modelParams = createDocumentsFromPatterns(wrkflDesignID, finPortfolioID, customerId, workflWorkflowID,
                    MapHelper.getLong(params, new String[]{"docpatternid"}), documentPatterns, MapHelper.getValue(params, "documentPatterns"), ctx, connection);
            // When no ID is known yet, the portfolio created from the document patterns provides
            // one.
            if (finPortfolioID == null) {
                finPortfolioID = MapHelper.getLong(modelParams, new String[]{"portfolioid"});
            }
        }
        if (finPortfolioID != null) {
            return finPortfolioID;
        } else {
            String portfolioName;
            // A new portfolio is named after the design, or gets the default workflow name when
            // there is no design.
            if (wrkflDesignID != null) {
                portfolioName = getWorkflowDesign(wrkflDesignID, ctx, connection).getName();
            } else {
                portfolioName = defaultWorkflowName(null, ctx, connection);
            }
            return createPortfolio(portfolioName, customerId, workflWorkflowID, getCurrentOwnerId(), getScopeId(), ctx, connection).getId();
        }
    }

    protected void createPortfolioFromTemplate(Long workflPfId, Long portfolioId, Long customerId, Long workflDesignID, CardRequest workflDesign, RequestContext ctx, Connection connection) throws SecSignerException, SQLException, SecResultException {
        Objects.requireNonNull(workflPfId, "Cannot create workflow portfolio from template. Workflow template ID is null");
        Objects.requireNonNull(portfolioId, "Cannot create workflow portfolio from template. Portfolio ID is null");
        final Map params = getParameters();
        final List formParams = MapHelper.getValue(params, "forms");

        applyWorkflowTemplate(workflPfId, portfolioId, customerId, workflDesignID, new WorkflowStepDao(ctx, getServerThread()).findByWorkflowId(workflPfId, connection),
                MapHelper.getValue(params, "steps"), formParams, params, workflDesign, ctx, connection);
    }

    public PdfDocument loadTemplatePdf(RequestContext ctx, Connection connection, Long wrkflDocumentID)
            throws SecResultException, SQLException, SecSignerException {
        final WorkflDocTmplt template = getDocTemplate(wrkflDocumentID, true, ctx, connection);
        byte[] content;
        try {
            // Integer.MAX_VALUE is passed as the limit so the whole template content can be read.
            content = WorkflDocumentDao.readContent(template, Integer.MAX_VALUE);
        } catch (Exception e) {
            Logger.logException(e);
            throw new SecSignerException("Could not read the template document with ID " + template.getDocumentId() + " to parse a PDF document from it: " + e.getMessage());
        }
        return loadPdfDocument(content);
    }

}
