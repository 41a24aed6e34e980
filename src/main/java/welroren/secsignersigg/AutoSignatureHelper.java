package welroren.secsignersigg;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welroren.bo.SigAnnotation;
import welroren.workflow.bo.WorkflowContext;

/**
 * Helper for automatically placing signature field or defining auto signature position
 *
 */
public class AutoSignatureHelper {
    /**
     * Get {@link KeywordPosition} of the auto signature field
     * 
     * @param document the {@link DocumentTemplate} to check for the words to position relative to
     * @param parameters the map with parameters describing the keyword, and how to search it
     * @param fieldSizes the {@link SignatureSizeOptions} describing the size of the signature field to be placed
     * @param orgId the organization id to get {@link WorkflowContext} from
     * @param rc the {@link RequestContext}
     * @param conn the open database {@link Connection}
     * @return the {@link KeywordPosition} for the auto signature field, return null if not found
     * @throws SecResultException if there is a problem to get position of the keyword
     * @throws SecSignerException if there is a problem with the database
     * @throws SQLException if there is a problem with the database
     */
    public static KeywordPosition getAutoSignature(DocumentTemplate document, Map<String, Object> parameters,
            SignatureSizeOptions fieldSizes, Long orgId, RequestContext rc,
            Connection conn) throws SecResultException, SecSignerException, SQLException {
        // The document bytes are read first so that a storage failure surfaces as a
        // SecResultException carrying the document ID, before any context lookup or database work
        // is done.
        final byte[] pdfBytes;
        try {
            pdfBytes = WorkflDocumentDao.readDocumentData(document);
        } catch (Exception ex) {
            Logger.logException(ex);
            throw new SecResultException(
                    "Could not read the workflow document with ID " + document.getDocumentId() + " to get the auto signature parameters: " + ex.getMessage());
        }
        // Exactly one parameter map and one size entry are wrapped, so index 0 in
        // placeAutoSignatures pairs this parameter with this size.
        List<Map<String, Object>> inputs = Collections.singletonList(parameters);
        List<SignatureSizeOptions> sizes = Collections.singletonList(fieldSizes);
        final WorkflowContextService wctxService = new WorkflowContextService(rc, null);
        final WorkflowContext context = wctxService.findContextByDocPattern(document.getWorkflowId(), orgId, conn);
        // Only one position can come out of a single parameter map, so the first value of the
        // result map is the answer; an empty map yields null.
        return buildAutoSignatures(pdfBytes, document.getDocumentName(), inputs, sizes, context, orgId, rc, conn)
                .values().stream().findFirst().orElse(null);
    }

    /**
     * Build the {@link KeywordPosition} instances for automatic signature and seal fields
     *
     * @param bytes The PDF bytes to scan for matching keywords
     * @param docName The optional name of the document
     * @param parameters The optional multiple parameters for the signature field
     *          May contain a property 'wflactiontypeid' with the workflow action type ID to determine the type of the signature field
     * @param sizes the {@link SignatureSizeOptions} describing the size of the signature field to be placed
     * @param context The {@link WorkflowContext} the signature field is a member of
     * @param orgId the organization id to get {@link WorkflowContext} from
     * @param rc The RequestContext
     * @param conn The open database connection
     * @return The map of KeywordPosition by auto signature position ID with details where the signature fields should be placed
     * @throws SecSignerException On any error of the SecSigner logic
     * @throws SecResultException On any error of the PDF logic
     * @throws SQLException If a database error occurs
     */
    public static Map<Long, KeywordPosition> buildAutoSignatures(byte[] bytes, String docName,
            List<Map<String, Object>> parameters, List<SignatureSizeOptions> sizes, WorkflowContext context,
            Long orgId, RequestContext rc, Connection conn) throws SecResultException, SecSignerException, SQLException {
        // The content is checked for PDF first so that non-PDF data is rejected with a clear
        // message instead of a parse failure.
        if (!StringUtil.isPdf(bytes)) {
            throw new SecResultException("Workflow document does not contain a PDF.", HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
        final PdfDocument pdfDoc;
        try {
            pdfDoc = new PdfDocument(bytes);
        } catch (ParseException | PdfException ex) {
            throw new SecResultException("Internal parse or PDF exception", HttpURLConnection.HTTP_INTERNAL_ERROR, ex);
        }
        return placeAutoSignatures(pdfDoc, docName, parameters, sizes, context, orgId, rc, conn);
    }

    /**
     * Get the list of configured signature positions for a pdf
     * 
     * 
     * @param pdf the {@link PdfDocument} to get the signature positions
     * @param docName the optional name of the tracked document
     * @param context the context the automatic signature is requested for
     * @param orgId the {@link Long} Organization id the signature should be placed for
     * @param rc the request context to use
     * @param conn the open connection to the database to use
     * @return The {@link KeywordPosition} list with the matching positions
     * @throws SecSignerException on an internal error of the secsigner logic
     * @throws SQLException on an internal error of the database
     * @throws SecResultException on any other internal error
     */
    public static List<KeywordPosition> getAutoSignatureList(PdfDocument pdf, String docName,
            WorkflowContext context, Long orgId, RequestContext rc, Connection conn)
            throws SecSignerException, SQLException, SecResultException {
        List<KeywordPosition> result = null;
        // The parameter maps come from the positions stored for the organization, and no explicit
        // sizes are passed, so every field keeps the annotation's own width and height.
        Map<Long, KeywordPosition> placed = placeAutoSignatures(pdf, docName,
                AutoSigPosDao.toMaps(new AutoSigPosDao(rc, null).findByOrg(orgId, conn)), null, context, orgId, rc, conn);
        // An organization with no matching positions gets null here, not an empty list.
        result = valuesToList(placed);
        return result;
    }

    /**
     * Build the {@link KeywordPosition} instances for automatic signature and seal fields
     *
     * @param pdf The PDF to scan for matching keywords
     * @param parameters The optional multiple parameters for the signature field
     *          May contain a property 'wflactiontypeid' with the workflow action type ID to determine the type of the signature field
     * @param docName The optional name of the document
     * @param sizes the optional {@link SignatureSizeOptions} describing the signature field size to set explicitly
     * @param context the context the automatic signature is requested for
     * @param orgId the {@link Long} Organization id the signature should be placed for
     * @param rc The RequestContext
     * @param conn The open database connection
     * @return The map of KeywordPosition by auto signature position ID with details where the signature fields should be placed
     * @throws SecSignerException On any error of the SecSigner logic
     * @throws SQLException If a database error occurs
     * @throws SecResultException On any other internal error
     */ 
    public static Map<Long, KeywordPosition> placeAutoSignatures(PdfDocument pdf, String docName,
            List<Map<String, Object>> parameters, List<SignatureSizeOptions> sizes, WorkflowContext context,
            Long orgId, RequestContext rc, Connection conn) 
            throws SecResultException, SecSignerException, SQLException {
        // The result is keyed by the 'autosigposid' value, so two parameters with the same ID keep
        // only the last placed position.
        Map<Long, KeywordPosition> result = new HashMap<>();
        // Without parameters or a PDF there is nothing to search, and an empty map is returned
        // rather than null.
        if (parameters == null || pdf == null) {
            return result;
        }
        final PdfPositionFinder finder = new PdfPositionFinder(pdf);
        // Methods for pagemode 'all' are collected here and searched in one pass after the loop,
        // while every other page mode is searched at once inside the loop.
        final Map<KeywordPositionMethod, Map<String, Object>> autoSignatureMethods = new HashMap<>();
        final int parameterCount = parameters.size();
        for (int index = 0; index < parameterCount; index++) {
            final Map<String, Object> parameter = parameters.get(index);
            // Empty parameter maps are skipped without error, but the loop index still advances so
            // that sizes stay aligned with parameters.
            if (MapHelper.isEmpty(parameter)) {
                continue;
            }
            final String searchText = Objects.toString(parameter.get("searchphrase"), null);
            // A missing search phrase or page mode aborts the whole call, and positions already
            // found for earlier parameters are discarded.
            if (searchText == null) {
                throw new SecResultException("The parameter 'searchPhrase' for auto signature is not provided");
            }
            final String pages = Objects.toString(parameter.get("pagemode"), null);
            if (pages == null) {
                throw new SecResultException("The parameter 'pagemode' for auto signature is not provided");
            }
            final String alignX = MapHelper.getString(parameter, "xalignment");
            final String alignY = MapHelper.getString(parameter, "yalignment");

            // Missing or unknown alignment values fall back to centring on both axes.
            final HorizontalAlignment horizontal = HorizontalAlignment.fromKeywordOrDefault(alignX, HorizontalAlignment.CENTER);
            final Alignment vertical = Alignment.fromStringOrDefault(alignY, Alignment.CENTER);
            Long actionTypeId = null;
            // A seal always uses action type 5, whatever 'wflactiontypeid' says; a signature
            // without a type falls back to 2.
            final boolean isSeal = MapHelper.isTrue(parameter, "isautoseal");
            if (isSeal) {
                actionTypeId = 5L;
            } else {
                if (parameter.get("wflactiontypeid") != null) {
                    actionTypeId = MapHelper.getLong(parameter, "wflactiontypeid");
                }
            }
            if (actionTypeId == null) {
                Logger.logWarning("Workflow action type id unknown for defined automatic signature position. Defaulting to simple signature annotation style");
                actionTypeId = 2L;
            }
            // The annotation for the signature level supplies the default field size when no
            // explicit size applies.
            final SigAnnotation annotation
                    = SigAnnotationDao.findOrCreateAnnotation(WorkflActionTypeDao.getSignatureLevel(actionTypeId.intValue()), context, orgId, rc, conn);

            // Size of the annotation, replaced by explicit sizes whose absolute value is above one
            double width = annotation.getWidth().intValue();
            double height = annotation.getHeight().intValue();
            if (CollectionUtils.isNotEmpty(sizes)) {
                // The sizes list must be at least as long as the parameter list whenever it is not
                // empty, because it is read by the same index.
                final SignatureSizeOptions size = sizes.get(index);
                if (size != null) {
                    if (size.getWidth() != null) {
                        final double tempWidth = size.getWidth().doubleValue();
                        // Values between -1 and 1 count as unset, so the annotation size is kept;
                        // for example, a width of 0.5 keeps the annotation width, while 150
                        // replaces it.
                        if (Math.abs(tempWidth) > 1.0) {
                            width = tempWidth;
                        }
                    }
                    if (size.getHeight() != null) {
                        final double tempHeight = size.getHeight().doubleValue();
                        if (Math.abs(tempHeight) > 1.0) {
                            height = tempHeight;
                        }
                    }
                }
            }
            final KeywordPositionMethod key = new KeywordPositionMethod(searchText);
            key.configure(width, height, horizontal, vertical);
            try {
                // The page mode is compared without regard to case, so 'ALL' and 'all' behave the
                // same.
                if (pages.equalsIgnoreCase("all")) {
                    autoSignatureMethods.put(key, parameter);
                } else if (pages.equalsIgnoreCase("first")) {
                    // Pages are zero-based here: 'first' searches page 0, and 'last' searches page
                    // count minus 1.
                    finder.applyToPage(0, key);
                } else if (pages.equalsIgnoreCase("last")) {
                    finder.applyToPage(pdf.getPageCount() - 1, key);
                } else if (pages.equalsIgnoreCase("custom")) {
                    List<Long> pageList = MapHelper.getLongList(parameter, "pages");
                    if (CollectionUtils.isEmpty(pageList)) {
                        throw new SecResultException("The parameter 'pages' for auto signature is not provided or the list is empty");
                    }
                    finder.applyToPages(pageList, key);
                } else {
                    throw new SecResultException("Unknown parameter value of the 'pagemode' for auto signature");
                }
            } catch (ParseException ex) {
                throw new SecResultException("Could not parse the PDF page", HttpURLConnection.HTTP_INTERNAL_ERROR, ex);
            }
            // A phrase that is not found on the searched pages yields no best position and adds
            // nothing to the result.
            final KeywordPosition bestPosition = (KeywordPosition) key.getBest();
            if (bestPosition != null) {
                bestPosition.setKeyword(searchText);
                // The position object's offset and required fields carry the position ID, the
                // action type and the seal flag. The end offset, holding the position ID, is also
                // the result key.
                bestPosition.setEndOffset(MapHelper.getLong(parameter, "autosigposid"));
                bestPosition.setValue(MapHelper.getString(parameter, "teasertext"));
                bestPosition.setRequired(MapHelper.getBoolean(parameter, "isautoseal"));
                // This stores the raw parameter value, so for a seal it is not the forced action
                // type 5.
                bestPosition.setStartOffset(MapHelper.getLong(parameter, "wflactiontypeid"));
                result.put(bestPosition.getEndOffset(), bestPosition);
            }
        }
        // The batched 'all' methods are searched together over every rendered page, and the
        // elapsed time is traced.
        if (CollectionUtils.isNotEmpty(autoSignatureMethods)) {
            Logger.logTrace("Find best signature position in " + finder.getPageCount() + " rendered pages for methods " + autoSignatureMethods.keySet() + ".");
            final long start = System.currentTimeMillis();
            try {
                finder.applyAll(autoSignatureMethods.keySet());
            } catch (ParseException ex) {
                throw new SecResultException("Could not parse the PDF page", HttpURLConnection.HTTP_INTERNAL_ERROR, ex);
            }
            Logger.logTrace("Found best signature positions in " + (System.currentTimeMillis() - start) + "ms.");
            for (Map.Entry<KeywordPositionMethod, Map<String, Object>> entry : autoSignatureMethods.entrySet()) {
                final PlacementCandidate positionCandidate = entry.getKey().getBest();
                // Only KeywordPosition candidates are kept; any other candidate type, or no
                // candidate at all, is dropped.
                if (positionCandidate instanceof KeywordPosition) {
                    final Map<String, Object> parameter = entry.getValue();
                    final KeywordPosition bestPosition = (KeywordPosition) positionCandidate;
                    bestPosition.setKeyword(MapHelper.getString(parameter, "searchphrase"));
                    bestPosition.setEndOffset(MapHelper.getLong(parameter, "autosigposid"));
                    bestPosition.setValue(MapHelper.getString(parameter, "teasertext"));
                    bestPosition.setRequired(MapHelper.getBoolean(parameter, "isautoseal"));
                    bestPosition.setStartOffset(MapHelper.getLong(parameter, "wflactiontypeid"));
                    result.put(bestPosition.getEndOffset(), bestPosition);
                }
            }
        }
        // The finder is released only on the normal path; if an exception is thrown earlier, this
        // call is not reached.
        finder.release();
        return result;
    }

    /**
     * Convert all values of the map to a list for easy return
     * 
     * @param map the {@link Map} of auto signature position IDs and {@link KeywordPosition} to turn into a list
     * @return the generated {@link List} of the non-null {@link KeywordPosition} values, or null for an empty map
     */
    private static List<KeywordPosition> valuesToList(Map<Long, KeywordPosition> map) {
        // An empty or null map returns null, not an empty list, and callers must handle that.
        if (CollectionUtils.isEmpty(map)) {
            return null;
        }
        List<KeywordPosition> result = new ArrayList<>();
        for (KeywordPosition value : map.values()) {
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Create list of AbstractFormElements from FormFieldDefinitions
     * @param formEnds the TrackedItems to create the form elements from
     * @param pdf the PdfDocument to add them to
     * @param values Map of values by field id
     * @param language the language to translate the field labels to
     * @return The list of AbstractFormElement elements, the actual pdf form fields
     */
    public static List<AbstractFormElement> createFormFields(TrackedItems formEnds, PdfDocument pdf,
            Map<Integer, String> values, String language) throws PdfException, SecResultException {
        List<AbstractFormElement> fields = new ArrayList<>();
        for (FieldMetadata formField : formEnds.getItems()) {
            FormField3 secField = (FormField3) formField;
            // The PDF must be a PagedPdfDocument, otherwise the cast fails; the page number is
            // passed to getPage exactly as stored.
            PdfPageObject pdfPage = pdf.getPage(((FormField3) formField).getPage().intValue());
            String value = (values.get(secField.getSequence()));
            Integer dataTypeCode = ((FormField3) formField).getDataType().getId().intValue();
            AbstractFormElement element;
            try {
                // STRING fields become borderless signature widgets, and BOOLEAN fields become
                // checkboxes with a one-point border and the translated label as their export
                // name.
                if (DataTypeBl.STRING_TYPE.equals(dataTypeCode)) {
                    // The Y position is flipped by subtracting it from the page height, because
                    // the stored Y is measured from the top. For example, Y = 100 on a page 842
                    // high gives 742.
                    element = new SignatureWidget(formField.getName(), value, secField.getPage(),
                        new PdfRectangle(secField.getPositionX().intValue(),
                        pdfPage.getHeight() - secField.getPositionY().intValue(),
                        secField.getWidth().intValue(), secField.getHeight().intValue()));
                    element.setBorderWidth(0);
                } else if (DataTypeBl.BOOLEAN_TYPE.equals(dataTypeCode)) {
                    // Boolean.valueOf treats null or any text other than "true", ignoring case, as
                    // false.
                    element = new FlaggedFormField(formField.getName(), Boolean.valueOf(value), secField.getPage(),
                        new PdfRectangle(secField.getPositionX().intValue(),
                        pdfPage.getHeight() - secField.getPositionY().intValue(),
                        secField.getWidth().intValue(), secField.getHeight().intValue()));

                    if (secField.getLabel() != null)
                        element.setExportName(secField.getLabel().getValue(language));
                    element.setBorderWidth(1);
                } else {
                    throw new SecResultException("Form field datatype '" + secField.getDataType() + "' unknown");
                }
            } catch (PdfException | SecResultException ex) {
                // Every failure, including the unknown data type, is rethrown as one message
                // naming the field and its translated label, and the original cause is not
                // attached.
                throw new SecResultException("Error create pdf form field: name:'" + formField.getName() + "', label:'"
                        + (secField.getLabel() != null ? secField.getLabel().getValue(language) : null) + "'");
            }
            fields.add(element);
        }
        return fields;
    }
}
