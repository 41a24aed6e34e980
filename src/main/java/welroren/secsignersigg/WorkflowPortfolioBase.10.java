package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.DataType;
import welroren.forms.bo.FormFieldValue;
import welroren.forms.bo.FormInstance;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflSigPos;
import welroren.workflow.bo.WflSigPosObj;
import welroren.workflow.bo.WflSigPosObjType;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;

/**
 * Base class for classes dealing with workflow portfolios.
 *
 */
public abstract class WorkflowPortfolioBase extends WorkflowPortalBase {

    /**
     * Converts keyword based signature position annotations on the steps of the portfolio into
     * actual annotations.
     *
     * @param pf         the portfolio
     * @param rc         the request context
     * @param connection connection to the database
     */
    protected void convertSigPosAnnotations(WorkflPortfolio pf, final RequestContext rc, final Connection connection)
            throws SecSignerException, SQLException, SecResultException {
        PortfolioStepDao psd = new PortfolioStepDao(rc, getDaoContext());
        WorkflowPfDocSigAnnotDao wpsad = new WorkflowPfDocSigAnnotDao(rc, getDaoContext());

        // Process each portfolio step.
        final List<WorkflPfStep> steps = psd.findByPortfolioId(pf.getId(), connection);
        for (WorkflPfStep step : steps) {
            // Get the signature annotations.
            final Map<Long, List<WflPfDocSigAnnot>> stepAnnosMap = getPortfolioStepAnnotations(pf, step, rc, connection);
            // Steps without annotations in the returned map are skipped. A null map is also
            // accepted.
            if (stepAnnosMap == null || !stepAnnosMap.containsKey(step.getId())) {
                continue;
            }

            List<WflPfDocSigAnnot> stepAnnos = stepAnnosMap.get(step.getId());
            if (CollectionUtils.isEmpty(stepAnnos)) {
                continue;
            }

            for (final WflPfDocSigAnnot stepAnno: stepAnnos) {
                // Each annotation string is decoded into a map. An empty map means there is
                // nothing to convert.
                Map<String, Object> sigPositionMap = WorkflowPfDocSigAnnotDao.buildSigPositionMap(stepAnno.getSigAnnotation());
                if (CollectionUtils.isEmpty(sigPositionMap)) {
                    continue;
                }

                String sigType = MapHelper.getString(sigPositionMap, new String[]{"sigtype"});
                // Only keyword-based signature types are converted; all other annotations are left
                // untouched.
                if (sigType == null || (!sigType.equals("predefinedKeyword") && !sigType.equals("predefinedAdvancedKeyword"))) {
                    continue;
                }

                // Get parameters.
                int pageidx = 0;

                Integer ival = getIntegerParam("page", sigPositionMap);
                if (ival != null) {
                    pageidx = ival;
                }

                // A positive "pageidxoffset" is subtracted from the page index and the result is
                // clamped at 0. For example, page 3 with offset 5 becomes page 0, not -2. A zero
                // or negative offset is ignored.
                ival = getIntegerParam("pageidxoffset", sigPositionMap);
                if (ival != null && ival.intValue() > 0) {
                    int pageidxoffset = ival;
                    pageidx = Math.max(0, pageidx - pageidxoffset);
                }

                String xpos = sigPositionMap.get("left") != null ? String.valueOf(sigPositionMap.get("left")) : null;
                String ypos = sigPositionMap.get("top") != null ? String.valueOf(sigPositionMap.get("top")) : null;
                String width = sigPositionMap.get("width") != null ? String.valueOf(sigPositionMap.get("width")) : null;
                String height = sigPositionMap.get("height") != null ? String.valueOf(sigPositionMap.get("height")) : null;

                // Parse.
                CoordinatePair coordinates = CoordinatePair.parse(xpos, ypos);
                // -1 marks a width or height that is not given in the map. It is passed on
                // unchanged to the position method and the annotation item.
                int awidth = -1;
                if (width != null) {
                    awidth = RestRequest.parseInteger(width);
                }
                int aheight = -1;
                if (height != null) {
                    aheight = RestRequest.parseInteger(height);
                }

                // check if a sig pos template is defined and of which type
                final Long sigPosTemplateId = getLongParam("sigPosTemplateId", sigPositionMap);
                final String keyword = sigPositionMap.get("sigPosKeyword") != null ? String.valueOf(sigPositionMap.get("sigPosKeyword")) : null;
                final String hSpec = sigPositionMap.get("sigPosHorizontalAlignment") != null ? String.valueOf(sigPositionMap.get("sigPosHorizontalAlignment")) : null;
                final String vSpec = sigPositionMap.get("sigPosVerticalAlignment") != null ? String.valueOf(sigPositionMap.get("sigPosVerticalAlignment")) : null;

                // Unknown or missing alignment specs fall back to CENTER on both axes.
                KeywordOption keywordOption = KeywordOption.fromKeyword(hSpec);
                keywordOption = (null == keywordOption) ? KeywordOption.CENTER : keywordOption;
                Alignment alignment = Alignment.fromString(vSpec);
                alignment = (null == alignment) ? Alignment.CENTER : alignment;

                // Annotations without a document ID cannot be converted, and the whole conversion
                // stops here with an error instead of skipping the annotation.
                if (stepAnno.getDocumentId() == null) {
                    throw serverError("Stack-Signing is not avaiable with SigPos annotations");
                }
                WorkflDocument doc = getWorkflowDocument(stepAnno.getDocumentId(), true, rc, connection);
                if (doc == null) {
                    throw serverError("No workflow document provided while converting SigPos annotations");
                }
                if (doc.getDocumentBytes() == null) {
                    throw serverError("Workflow document bytes not retrieved from database while converting SigPos annotation");
                }

                final PositionMethod posMethod;
                // A missing template ID and an ID of 0 both mean "no template". In either case the
                // position is searched by keyword alone; any other ID loads the stored layout.
                if (sigPosTemplateId == null || sigPosTemplateId == 0L) {
                    posMethod = new KeywordPositionMethod(keyword);
                }
                else {
                    posMethod = loadSigPosLayout(rc, connection, sigPosTemplateId);
                }

                // set signature dimensions and alignment (to each type of position-method)
                posMethod.configure(awidth, aheight, keywordOption, alignment);

                byte[] bytes = doc.getDocumentBytes();

                if (!StringUtil.isPdf(bytes)) {
                    throw serverError("Workflow document does not contain a PDF");
                }
                PdfDocument2 pdf;
                try {
                    pdf = new PdfDocument2(bytes);
                } catch (ParseException | PdfException e) {
                    throw serverErrorWithCause("Internal parse or PDF exception", e);
                }
                PdfPositionFinder pdfPositionFinder = new PdfPositionFinder(pdf);

                // apply position method to pdf and eventually find some result
                PlacementCandidate candidate;
                try {
                    pdfPositionFinder.applyToAll(posMethod);
                    candidate = posMethod.getBest();
                } catch (ParseException e) {
                    throw serverErrorWithCause("Internal parse or PDF exception", e);
                }
                // The finder and the PDF are released only after a successful search. If a
                // ParseException is thrown above, this line is skipped.
                pdfPositionFinder.release();
                pdf.releaseResources(true);

                // Put together and save the new annotations.
                if (candidate != null) {
                    // A found candidate overrides both the page index and the coordinates taken
                    // from the map. Without a candidate, the original page (after the offset) and
                    // the parsed left/top values are kept.
                    pageidx = candidate.getPage();
                    coordinates = new CoordinatePair(candidate.getBounds());
                }

                final PDFAnnotationDataItem annotationItem = buildAnnotationItem(null, pageidx,
                        coordinates.offsetX, coordinates.offsetY, coordinates.relative, awidth,
                        aheight, false, false, null, false);
                // The horizontal and vertical alignment flags are OR-ed into one value, so the two
                // enums must use separate bits.
                annotationItem.setSigPosAlignment(keywordOption.getFlag() | alignment.getFlag());

                final String annots = PdfAnnotationDataMapper.toEncodedString(annotationItem, true);
                try {
                    final WflPfDocSigAnnot wpsa = new WflPfDocSigAnnot();
                    wpsa.setId(stepAnno.getId());
                    final WflPfDocSigAnnot wpsaupd = new WflPfDocSigAnnot();
                    wpsaupd.setSigAnnotation(annots);
                    // Only the signature annotation of the row with this ID is overwritten. The
                    // second object carries the new value and the first selects the row.
                    wpsad.update(wpsaupd, wpsa, connection);
                } catch (BoException e) {
                    throw serverErrorWithCause("Could not update WorkflPfDocSigAnnot while " +
                            "converting SigPos annotations", e);
                }
            }
        }
    }

    /**
     * Collects signature and follow-up notification tasks from the step-related tasks and sends
     * them. In one-step mode, only tasks of the portfolio's current step are taken; otherwise all
     * of them are. Tasks that are not StepHolders are ignored.
     */
    protected void buildSigningTasks(final List<WorkflowTaskBase> tasks, final RequestContext rc, final Connection connection)
            throws SecSignerException, SQLException, SecResultException {
        // A null or empty list sends no notifications at all.
        if (CollectionUtils.isEmpty(tasks)) {
            return;
        }
        List taskList = new ArrayList<>();

        for (WorkflowTaskBase t : tasks) {
            if (t instanceof StepHolder) {
                StepHolder task = (StepHolder) t;
                WorkflowStep step = task.getStep();
                if (task instanceof StepSignerPair) {
                    StepSignerPair pair = (StepSignerPair) task;
                    boolean oneStepMode = pair.getPortfolio().isOneStepMode();
                    if (oneStepMode && oneStepMode && pair.getPortfolio().getCurrentStepId().equals(step.getId())) {
                        // A signer pair yields two tasks: the signature task for the current
                        // signer and a basic task for the next signer.
                        taskList.add(new SignatureTaskWithFlag(pair.getCurrentSigner(), pair.getPortfolio(), task));
                        taskList.add(new BasicTask(pair.getNextSigner(), pair.getPortfolio()));
                    } else if (!oneStepMode) {
                        taskList.add(new SignatureTaskWithFlag(pair.getCurrentSigner(), pair.getPortfolio(), task));
                        taskList.add(new BasicTask(pair.getNextSigner(), pair.getPortfolio()));
                    }
                } else if (task instanceof SignerRef) {
                    SignerRef signerRef = (SignerRef) task;
                    boolean oneStepMode = signerRef.getPortfolio().isOneStepMode();
                    if (oneStepMode && oneStepMode && signerRef.getPortfolio().getCurrentStepId().equals(step.getId())) {
                        taskList.add(new SignatureTaskWithFlag(signerRef.getSigner(), signerRef.getPortfolio(), task));
                    } else if (!oneStepMode) {
                        taskList.add(new SignatureTaskWithFlag(signerRef.getSigner(), signerRef.getPortfolio(), task));
                    }
                } else if (task instanceof StepSignerAssignment) {
                    StepSignerAssignment assignment = (StepSignerAssignment) task;
                    boolean oneStepMode = assignment.getPortfolio().isOneStepMode();
                    if (oneStepMode && oneStepMode && assignment.getPortfolio().getCurrentStepId().equals(step.getId())) {
                        taskList.add(new SignatureTaskWithFlag(assignment.getSigner(), assignment.getPortfolio(), task));
                    } else if (!oneStepMode) {
                        taskList.add(new SignatureTaskWithFlag(assignment.getSigner(), assignment.getPortfolio(), task));
                    }
                }
            }
        }
        sendNotifications(taskList, rc, connection);
    }

    /**
     * Loads the signature position template and its objects and uses the data to build a position
     * method that can be used for finding positions on documents.
     *
     * @param rc       the request context
     * @param connection connection to the database
     * @param sigPosId   sig pos template ID
     * @return method
     * @throws SecSignerException              on error
     * @throws SQLException                  on DB error
     * @throws SecResultException           on error
     */
    protected KeywordPosMethod loadSigPosLayout(RequestContext rc, Connection connection, Long sigPosId) throws SecSignerException, SQLException, SecResultException {
        // Builds a position method from a stored template. Objects of type TYPE_2 become text
        // blocks holding their text, and all others become plain boxes with -1 as the second
        // argument.
        SigPosDao sigPosDao = new SigPosDao(rc, getDaoContext());
        SigPosObjDao sigPosObjDao = new SigPosObjDao(rc, getDaoContext());
        WflSigPos sigPos = sigPosDao.findById(sigPosId, false, connection);
        if (sigPos == null) {
            // An unknown template ID is reported as a not-found error rather than falling back to
            // keyword search.
            throw itemNotFoundError("WflSigPos", (Object) sigPosId);
        }

        List<WflSigPosObj> sigPosObjs = sigPosObjDao.findBySigPosId(sigPosId, connection);

        List<BoundingBox> stamps = new ArrayList<>();
        for (WflSigPosObj m: sigPosObjs) {
            Rectangle2D r2d = new Rectangle2D.Double();
            r2d.setRect(m.getX().doubleValue(), m.getY().doubleValue(), m.getWidth().doubleValue(), m.getHeight().doubleValue());

            BoundingBox stamp;
            if (m.getType().equals(WflSigPosObjType.TYPE_2)) {
                stamp = new TextBlock(m.getText(), r2d);
            }
            else {
                stamp = new BoundingBox(r2d, -1);
            }
            stamps.add(stamp);
        }

        return new KeywordPosMethod(sigPos.getWidth().intValue(), sigPos.getHeight().intValue(), stamps);
    }

    /**
     * Build a default workflow name from the workflow starters name, the portfolio ID,
     * the organization's name and the current time.
     *
     * @param pfDocId portfolio ID
     * @param rc      request context
     * @param cn      connection to the database
     * @return workflow name
     * @throws SecSignerException on error
     * @throws SQLException       on error
     * @throws SecResultException on error
     */
    protected String defaultWorkflowName(final Long pfDocId, final RequestContext rc, final Connection cn)
            throws SecSignerException, SQLException, SecResultException {
        // Builds the default workflow name from the configured pattern. Placeholders are replaced
        // one after another, and the result is cut to 255 characters.
        final WorkflowConf conf = loadWorkflowConf(getOrganizationId(), rc, cn);
        String wfName;
        Date now = new Date();
        String pattern = conf.getSetting("default_workflow_name_pattern");
        if (StringUtil.isNullOrEmpty(pattern)) {
            // Without a pattern, the name is the user's name followed by the date in the default
            // locale, for example "Name (date)".
            String date = DateFormat.getDateTimeInstance().format(now);
            wfName = user.getName() + " (" + date + ")";
        }
        else {
            pattern = pattern.replace("%workflowstarter%", StringUtil.nonNullOrEmpty(user.getName()));
            // A null portfolio ID becomes an empty string in the name.
            pattern = pattern.replace("%portfolio%", Objects.toString(pfDocId, ""));
            pattern = pattern.replace("%org%", rc.getOrganizationName(getOrganizationId(), cn));
            DateFormat dfEN = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, new Locale("en"));
            // "%date%" is replaced before "%date_en%" and "%date_de%". Because "%date%" does not
            // occur inside those longer placeholders, all three are resolved independently; both
            // English variants get the same text.
            pattern = pattern.replace("%date%", dfEN.format(now));
            pattern = pattern.replace("%date_en%", dfEN.format(now));
            DateFormat dfDE = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, new Locale("de"));
            pattern = pattern.replace("%date_de%", dfDE.format(now));

            wfName = pattern;
        }

        return StringUtil.truncate(wfName, 255);
    }

    /**
     * Converts the list of WorkflowManager API definitions to the format used by the internal workflows.
     *
     * @param managers the input maps, with the name and type data
     * @return list of maps with the name and type data in a different format
     * @throws SecResultException if a manager has no name or type
     */
    protected static List<Map<String, String>> toWorkflowManagers(final List<Map<String, Object>> managers)
            throws SecResultException {
        // A null or empty input list yields an empty list. Any entry missing "name" or "user_type"
        // rejects the whole list with status 400.
        List<Map<String, String>> mapped = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(managers)) {
            for (final Map<String, Object> man : managers) {
                if (man.get("name") == null || man.get("user_type") == null) {
                    throw new SecResultException("The workflow/portfolio manager " + man +
                            " has not specified a name or a type.", 400);
                }
                Map<String, String> manMap = new HashMap<>();
                manMap.put("name", MapHelper.getString(man, new String[]{"name"}));
                manMap.put("user_type", MapHelper.getString(man, new String[]{"user_type"}));
                mapped.add(manMap);
            }
        }
        return mapped;
    }

    /**
     * Updates filled form fields after the upload of a signature portfolio.
     * <p>
     * Afterwards it updates the shared attributes of the portfolio, if a portfolio is given.
     *
     * @param workflPfDoc     the workflow portfolio
     * @param stepValidated   boolean flag if step was previously validated
     * @param docViewerReturn boolean flag if doc viewer return
     * @param dryRun          boolean flag if storing the values should be skipped
     * @param update          boolean flag if the update is executed (skips the check for empty mandatory fields)
     * @param filledForms     the filled form values per form instance ID
     * @param rc              the request context
     * @param connection      the connection to the database
     * @throws SQLException       on error
     * @throws SecResultException on error
     */
    protected void updateFilledFormValues(final WorkflPortfolio workflPfDoc, final boolean stepValidated, final boolean docViewerReturn, final boolean dryRun, final boolean update, final Map<String, Object> filledForms, final RequestContext rc, final Connection connection)
            throws SQLException, SecResultException, SecSignerException {

        // Stores submitted form field values. Nothing happens when no forms are given or when
        // forms are disabled. When a portfolio is given together with the update flag, this method
        // returns without doing anything.
        if (filledForms == null) return;

        if (!rc.getSettings().isFormsEnabled()) {
            return;
        }

        if (workflPfDoc != null && update) return;

        try { //NOSONAR (squid:S2221)

            final FormWorkflPfStepDao formWorkflPfStepDao = new FormWorkflPfStepDao(rc, getDaoContext());
            final FormFieldValueDao formFieldValueDao = new FormFieldValueDao(rc, getDaoContext());
            final FormComponentDao formComponentDao = new FormComponentDao(rc, getDaoContext());
            final FieldDao fieldDao = new FieldDao(rc, getDaoContext());
            final FormInstanceService formInstanceService = new FormInstanceService(rc, getDaoContext());

            final List<FormFieldValue> fieldsToInsert = new ArrayList<>();
            final List<FormFieldValue> fieldsToUpdate = new ArrayList<>();

            // We assume the filledForms map has key = FormInstanceId and value = Array of HashMap objects with fieldName and fieldValue keys.
            // fill forminstance field values if calling entry point is portfolio document upload
            final boolean backwardsMapping = stepValidated || docViewerReturn;

            for (final Map.Entry<String, Object> formInstanceHashmap : filledForms.entrySet()) {

                String formInstanceIdStr = String.valueOf(formInstanceHashmap.getKey());
                Long formInstanceId = null;
                List<Integer> stepIdFormCompList = new ArrayList<>();

                // Keys must be integer strings. Any other key aborts processing with an error,
                // because formInstanceId stays null.
                if (StringUtil.isInteger(formInstanceIdStr)) {
                    formInstanceId = Long.valueOf(formInstanceIdStr);
                }

                if (formInstanceId == null) {
                    throw new SecResultException("Error while processing form field input data. forminstanceid or formidref missing in filledForms array.");
                }

                // form fields can only be filled if they are bound to the workflow step
                if (workflPfDoc != null && !backwardsMapping) {
                    // fetch the sequences of the form fields of this form instance that are bound to the step
                    final List<Integer> stepIds = formWorkflPfStepDao.findStepIds(workflPfDoc.getCurrentStepId(), formInstanceId, connection); // NOSONAR
                    stepIdFormCompList = stepIds;
                }

                FormInstance formInstance;

                if (formInstanceHashmap.getValue() instanceof ArrayList) {

                    final ArrayList<?> valueList = (ArrayList<?>) formInstanceHashmap.getValue();

                    try {
                        formInstance = formInstanceService.getFormInstance(formInstanceId, connection);
                    } catch (SecSignerException e) {
                        // Status 2 from the form instance lookup is turned into an input error;
                        // any other status is rethrown unchanged.
                        if (e.getStatus() == 2) {
                            throw new SecResultException("Error while resolving form instance id: " + formInstanceId + ". Reason: " + e.getLocalizedMessage(), e);
                        } else {
                            throw e;
                        }
                    }

                    // Fields are indexed by sequence. Two fields with the same sequence would make
                    // toMap throw.
                    final Map<Integer, FieldMetadata> fieldMap = formInstanceService.buildFormData(
                        formInstance, this, getCurrentSigner(),
                        formComponentDao, fieldDao, connection).getFields()
                        .stream().collect(Collectors.toMap(FieldMetadata::getSequence2, Function.identity()));

                    final Long formId = formInstance.getFormId();

                    // mandatory fields that were left empty
                    final List<FieldMetadata> missingFields = new ArrayList<>();

                    // Iterate all fields to update values
                    for (Object field : valueList) {
                        if (field instanceof HashMap) { // NOSONAR

                            final Map<String, Object> fieldMetaData = (Map<String, Object>) field;

                            // Each entry needs either a sequence or a fieldName, plus a fieldValue
                            // key; the value itself may be null.
                            if (!fieldMetaData.containsKey("sequence") && !fieldMetaData.containsKey("fieldName")) {
                                throw new SecResultException("Cannot parse filled forms: Missing sequence or fieldName", 500);
                            }

                            if (!fieldMetaData.containsKey("fieldValue")) {
                                throw new SecResultException("Cannot parse filled forms: Missing fieldValue", 500);
                            }

                            final String fieldName = MapHelper.getString(fieldMetaData, new String[]{"fieldName"});
                            final Long sequence = MapHelper.getLong(fieldMetaData, new String[]{"sequence"});
                            // A null value is stored as a single blank, which is not treated as
                            // empty by the mandatory check below.
                            final String fieldValue = fieldMetaData.get("fieldValue") == null ? " " : MapHelper.getString(fieldMetaData, new String[]{"fieldValue"});

                            List<Long> sequences;
                            if (sequence != null) {
                                sequences = Collections.singletonList(sequence);
                            } else {
                                // Without a sequence, the sequences are looked up by field name,
                                // so one name can resolve to several sequences.
                                final List formComponents = formComponentDao.findByFormId(formId, connection);
                                if (formComponents.isEmpty()) {
                                    throw new SecSignerException("No FormComponents found in form with ID " + formId);
                                }
                                sequences = findSequences(formComponents, sequence, fieldName, fieldDao, (String) fieldMetaData.get("docname"), connection);
                            }

                            // Iterate all found sequences. A field that exists multiple times in a form, may be updated in multiple sequences at the same time.
                            for (final Long seq : sequences) {

                                // Every resolved sequence must exist in the form instance;
                                // otherwise processing fails.
                                final FieldMetadata fieldMetadata = fieldMap.get(seq.intValue());
                                if (fieldMetadata == null) {
                                    throw new SecSignerException("Form component with sequence " + seq + " wasn't found in form instance " + formInstanceId);
                                }

                                boolean isFreeTextField = false;
                                if (fieldMetadata instanceof FormField3) {
                                    DataType datatype = ((FormField3) fieldMetadata).getDataType();
                                    if (datatype != null) {
                                        // Multiline string fields are stored as UTF-8 bytes in the
                                        // LOB column; all other types go in the plain value
                                        // column.
                                        isFreeTextField = datatype.getId().equals(DataTypeBl.MULTILINE_STRING_TYPE.longValue());
                                    }
                                }

                                // skip fields that are not bound to the step
                                if (!backwardsMapping && workflPfDoc != null && !stepIdFormCompList.contains(seq.intValue())) {
                                    continue;
                                }

                                final FormFieldValue formFieldValueDbObj = formFieldValueDao.findByFieldAndSequence(formInstanceId, seq.intValue(), connection);

                                if (formFieldValueDbObj != null) {
                                    // We assume here that the old fieldValue was set in accordance with the rules of the given datatype
                                    // since we only convert from given datatype to String/bytea, then again the same datatype
                                    String existingValue = null;
                                    if (isFreeTextField) {
                                        if (formFieldValueDbObj.getValueLob() != null) {
                                            //As blobs are only used for textfields, it is sufficient to convert the value like this
                                            existingValue = new String(formFieldValueDbObj.getValueLob(), StandardCharsets.UTF_8);
                                        }
                                    } else {
                                        existingValue = StringUtil.nonNullOrEmpty(formFieldValueDbObj.getValue());
                                    }

                                    // A row is only updated when the value really changed. Null
                                    // and empty count as equal for non-text fields.
                                    if (!Objects.equals(existingValue, StringUtil.nonNullOrEmpty(fieldValue))) {
                                        if (isFreeTextField) {
                                            formFieldValueDbObj.setValueLob(fieldValue.getBytes(StandardCharsets.UTF_8));
                                        } else {
                                            formFieldValueDbObj.setValue(fieldValue);
                                        }
                                        fieldsToUpdate.add(formFieldValueDbObj);
                                    }
                                } else {
                                    FormFieldValue insertFormFieldValueDbObj = new FormFieldValue();
                                    insertFormFieldValueDbObj.setFormInstanceId(formInstanceId);
                                    insertFormFieldValueDbObj.setFormId(formInstance.getFormId());

                                    insertFormFieldValueDbObj.setSequence(seq.intValue());
                                    if (isFreeTextField) {
                                        insertFormFieldValueDbObj.setValueLob(fieldValue.getBytes(StandardCharsets.UTF_8));
                                    } else {
                                        insertFormFieldValueDbObj.setValue(fieldValue);
                                    }
                                    fieldsToInsert.add(insertFormFieldValueDbObj);
                                }

                                final Boolean mandatory = fieldMetadata.getRequired();

                                // A mandatory field counts as missing when its value is empty,
                                // unless it is a boolean field. Only FormField3 entries are
                                // checked.
                                if (StringUtil.isNullOrEmpty(fieldValue) && Boolean.TRUE.equals(mandatory) && (fieldMetadata instanceof FormField3) && !((FormField3) fieldMetadata).getDataType().getId().equals(DataTypeBl.BOOLEAN_TYPE.longValue())) {
                                    missingFields.add(fieldMetadata);
                                }
                            }
                        } else {
                            throw new SecResultException("Cannot parse filled forms", 500);
                        }
                    }

                    // Missing mandatory fields reject the form instance with status 400, but not
                    // in back-mapping or update mode.
                    if (!missingFields.isEmpty() && !backwardsMapping && !update) {
                        String missingFieldNames = missingFields.stream()
                            .map(FieldMetadata::getName9)
                            .collect(Collectors.joining(", "));
                        throw new SecResultException("Error while updating form values for form instance " + formInstanceIdStr + ". Expected non-empty values for the following form fields: " + missingFieldNames, 400);
                    }
                } else {
                    throw new SecResultException("Cannot parse filled forms", 500);
                }
            }

            // Insert/update changed form field values
            if (!dryRun) {
                for (FormFieldValue formFieldValueDbObj : fieldsToInsert) {
                    formFieldValueDao.save(formFieldValueDbObj, connection, false);
                }
                for (FormFieldValue formFieldValueDbObj : fieldsToUpdate) {
                    // Changed existing rows are written through insert, and new rows through save.
                    formFieldValueDao.insert(formFieldValueDbObj, connection);
                }

                if (workflPfDoc != null) {
                    updateSharedAttributes(workflPfDoc, rc, connection);
                }
            }

        } catch (BoException | PdfException | ParseException | IOException e) {
            throw serverErrorWithCause("Cannot update form db and workflow documents to filled form field values", e);
        }
    }

    /**
     * Check whether one or more of the given workflow's document files contained in {@link WorkflDocument#getDirectDiskstore()} or {@link WorkflDocument#getSignatureDiskstore()}
     * have been removed (e.g. by an external virus scanner).
     *
     * @param workflowId the ID of the workflow
     * @param rc the request context
     * @param connection an open connection to the database
     * @return {@code true} if any of the document files has been removed, otherwise {@code false}
     * @throws SQLException a database error occured
     */
    protected static boolean checkRemovedDocumentFiles(final Long workflowId, final RequestContext rc, final Connection connection) throws SQLException {
        // Reports true if any stored document or signature file of the portfolio no longer exists
        // on disk. Every missing file is logged, not only the first one.
        final WorkflDocumentDao workflDocumentDao = new WorkflDocumentDao(rc, null);
        boolean documentFileRemoved = false;
        final WorkflDocument template = new WorkflDocument();
        template.setPortfolioId(workflowId);
        // The return-field template limits the query to the two storage paths and the name.
        final WorkflDocument retVals = new WorkflDocument();
        retVals.setDirectDiskstore("");
        retVals.setSignatureDiskstore("");
        retVals.setDocumentName("");
        template.setReturnFields(retVals);
        List<WorkflDocument> workflowDocuments = workflDocumentDao.findByTemplate(template, connection);
        for (final WorkflDocument workflowDocument : workflowDocuments) {
            final String directDiskstore = workflowDocument.getDirectDiskstore();
            // A document without a storage path is not checked.
            if (null != directDiskstore) {
                final File diskstoreFile = new File(directDiskstore);
                if (diskstoreFile.exists()) {
                    Logger.info("Document storage file " + directDiskstore + " of workflow portfolio " + workflowId + " was not removed by the external virus scanner.");
                } else {
                    Logger.error("Document storage file " + directDiskstore + " of workflow portfolio " + workflowId + " has apparently been removed by the external virus scanner.");
                    documentFileRemoved = true;
                }
            }
            final String signatureDiskstore = workflowDocument.getSignatureDiskstore();
            if (null != signatureDiskstore) {
                final File diskstoreFile = new File(signatureDiskstore);
                if (diskstoreFile.exists()) {
                    Logger.info("Signature storage file " + signatureDiskstore + " of workflow portfolio " + workflowId + " was not removed by the external virus scanner.");
                } else {
                    Logger.error("Signature storage file " + signatureDiskstore + " of workflow portfolio " + workflowId + " has apparently been removed by the external virus scanner.");
                    documentFileRemoved = true;
                }
            }
        }
        return documentFileRemoved;
    }

    /**
     * Possibly waits, depending on the given parameters, until the external virus scan takes place.
     *
     * @param virusScanTimeDelay the time to wait for the scan, in milliseconds
     * @param workflowDocuments the documents
     * @throws InterruptedException the thread is interrupted
     */
    protected static void waitForVirusScan(final long virusScanTimeDelay, final List<WorkflDocument> workflowDocuments) throws InterruptedException {
        // Waits until the newest document's start date is at least the given delay in the past.
        // For example, with a 5000 ms delay and the last upload 2000 ms ago, it sleeps 3000 ms. An
        // empty list returns at once.
        final Optional<WorkflDocument> maxValue = workflowDocuments.stream().max(Comparator.comparing(WorkflDocument::getStartDate));
        if (!maxValue.isPresent()) {
            Logger.debug("No waiting for virus scan needed as no workflow document given.");
            return;
        }
        final long currentTimeDiff = System.currentTimeMillis() - maxValue.get().getStartDate().getTime();
        if (virusScanTimeDelay > currentTimeDiff) {
            Logger.info("Waiting " + (virusScanTimeDelay - currentTimeDiff) + "ms for virus scan.");
            Thread.sleep(virusScanTimeDelay - currentTimeDiff);
        } else {
            Logger.info("No waiting for virus scan needed as last document was uploaded " + currentTimeDiff + "ms ago and virus scan time is " + virusScanTimeDelay + "ms.");
        }
    }

    /**
     * Writes the uploads to temporary files and waits for the external virus scan, when configured.
     *
     * @param documentContents
     *            List of Document contents.
     * @param rc
     *            Current request context.
     * @param connection
     *            Connection to the database.
     */
    protected void writeAndScanUploads(final List<DocumentContent> documentContents, final RequestContext rc, final Connection connection) throws SecResultException, SecSignerException {
        final WorkflowConf workflowConf;
        try {
            workflowConf = loadWorkflowConf(getOrganizationId(), rc, connection);
        } catch (final SQLException e) {
            Logger.error(e);
            throw new SecResultException("Error while fetching workflow config. " +
                "Reason: " + e.getLocalizedMessage(), 500);
        }
        // A missing configured delay falls back to the service default. A delay of 0 or less, or
        // no upload handler, skips writing and scanning entirely.
        final Long virusScanTimeDelay = workflowConf.getVirusScanDelay() == null ? WorkflowConfService.defaultDelayCount : workflowConf.getVirusScanDelay(); // time delay in milliseconds
        final TempUploadHandler tempUploadHandler = (TempUploadHandler) Secsigner.getTempUploadHandler();
        if (virusScanTimeDelay > 0 && null != tempUploadHandler) {
            List<File> tempFiles = new ArrayList<>();
            try {
                // All uploads are written first, so a single sleep covers the scan of every file.
                for (final DocumentContent content : documentContents) {
                    final File tempFile = tempUploadHandler.createTempFile();
                    FileUtils.writeFile(tempFile, content.getData());
                    tempFiles.add(tempFile);
                }
            } catch (final IOException e) {
                Logger.error(e);
                throw new SecResultException("Error while writing to temporary file. " +
                            "Reason: " + e.getLocalizedMessage(), 500);
            }
            try {
                Thread.sleep(virusScanTimeDelay);
            } catch (InterruptedException e) {
                final String errorMessage = "The thread to process the uploaded documents '" + documentContents + "' has been interrupted while waiting for the virus scan.";
                Logger.error(errorMessage + e.getMessage());
                throw new SecResultException(errorMessage, 500);
            }

            for (File file : tempFiles) {
                // The first missing temp file fails the whole upload; any remaining files are not
                // checked.
                if (!file.exists()) {
                    Logger.error("Error while processing the uploaded document '"
                            + file.getName() + "'. An external process has removed the temporary file "
                            + file.getAbsolutePath() + ", possible because it was deemed malicious.");
                        throw new SecResultException("Error while processing file " + file.getName()
                            + " please try uploading a different file", 500);
                }
            }
        }
    }

    /**
     * Transform the given <code>observers</code>-List to the format of the internal workflows.
     *
     * @param observers  is a {@link List<Map<String, Object>>}, i.e. as given by the API
     * @return  list of maps with string-data
     * @throws SecResultException     if an observer-object has no name or user type
     */
    @NotNull
    protected static List<Map<String, String>> toObservers(@NotNull final List<Map<String, Object>> observers) throws SecResultException {
        List<Map<String, String>> mapped = new ArrayList<>();
        // Unlike toWorkflowManagers, a null list is not accepted here. Any entry without "name" or
        // "user_type" rejects the list with status 400.
        for (final Map<String, Object> obs : observers) {
            if (obs.get("name") == null || obs.get("user_type") == null) {
                throw new SecResultException("The observer map " + obs + " is incomplete: missing name or user-type.", 400);
            }
            Map<String, String> newObs = new HashMap<>();
            newObs.put("name", MapHelper.getString(obs, new String[]{"name"}));
            newObs.put("user_type", MapHelper.getString(obs, new String[]{"user_type"}));
            mapped.add(newObs);
        }
        return mapped;
    }

    /**
     * Deletes the given list of workflow documents.
     *
     * @param workflowDocumentIds the list of workflow document IDs
     * @param rc the request contest
     * @param connection an open connection to the database
     * @throws SecResultException input error
     * @throws SecSignerException error
     * @throws SQLException error
     */
    protected void deleteWorkflowDocuments(final List<Long> workflowDocumentIds, final RequestContext rc, final Connection connection) throws SecResultException, SecSignerException, SQLException {
        // With no IDs given, only the right is checked and nothing is deleted.
        if (CollectionUtils.isEmpty(workflowDocumentIds)) {
            requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.deleteWorkflowPortfolioDocument", rc, connection);
        } else {
            // The portfolio is taken from the first document alone, and all given IDs are filtered
            // against that portfolio.
            final WorkflDocument firstWorkflDocument = getWorkflowDocument(workflowDocumentIds.get(0), false, rc, connection);
            final WorkflPortfolio workflPortfolio = getPortfolio(firstWorkflDocument.getPortfolioId(), rc, connection);
            final List<Long> workflowDocumentIdList = filterPermittedDocumentIds(workflPortfolio, null, workflowDocumentIds,
                    "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.deleteWorkflowPortfolioDocument",
                    false, true, rc, connection);
            if (workflowDocumentIdList != null) {
                final WorkflDocumentDao workflDocumentDao = new WorkflDocumentDao(rc, getDaoContext());
                final WorkflPfDocAccessDao workflPfDocAccessDao = new WorkflPfDocAccessDao(rc, getDaoContext());
                for (final Long workflDocumentId: workflowDocumentIdList) {
                    try {
                        // Access entries and signature annotations of the document are removed
                        // before the document row itself.
                        deleteDocumentAccess(workflDocumentId, workflPfDocAccessDao, connection, rc);
                        final WorkflDocument workflDocument = new WorkflDocument();
                        workflDocument.setId(workflDocumentId);
                        workflDocumentDao.deleteByBo(workflDocument, connection);
                        if (WorkflowPortfolioJob.isActiveState(workflPortfolio)) {
                            final WorkflPfStep workflPfStep = getPortfolioStep(workflPortfolio.getCurrentStepId(), rc, connection);
                            // The audit record always uses the name and hash of the first
                            // document, whichever document was just deleted.
                            final String documentName = firstWorkflDocument.getName();
                            final DocumentHash hash = rc.getDocumentService().computeHash(firstWorkflDocument);
                            final String documentHash = HexUtil.toHex(hash.getDigest());
                            final String documentHashAlgorithm = hash.getAlgorithm();
                            rc.getAuditTrail().record(workflPortfolio, workflPfStep,
                                    new DocAccessEventAlt(documentName, documentHash, documentHashAlgorithm),
                                    WorkflowTask.create(36), null);
                        }
                    } catch (BoException e) {
                        throw serverErrorWithCause("Cannot delete workflow document with ID '" + workflDocumentId +"'", e);
                    }
                }
            }
        }
    }

    /**
     * Deletes all access entries and signature annotations that reference the given document ID.
     */
    private final void deleteDocumentAccess(final Long workflDocumentId, final WorkflPfDocAccessDao workflPfDocAccessDao, final Connection connection, final RequestContext rc) throws SecSignerException, SQLException {
        final WorkflPfDocAccess workflPfDocAccess = new WorkflPfDocAccess();
        workflPfDocAccess.setDocumentId(workflDocumentId);
        workflPfDocAccessDao.deleteByBo(workflPfDocAccess, connection);
        final WorkflowPfDocSigAnnotDao workflowPfDocSigAnnotDao = new WorkflowPfDocSigAnnotDao(rc, getDaoContext());
        final WflPfDocSigAnnot wflPfDocSigAnnot = new WflPfDocSigAnnot();
        wflPfDocSigAnnot.setDocumentId(workflDocumentId);
        workflowPfDocSigAnnotDao.deleteByBo(wflPfDocSigAnnot, connection);
    }
}
