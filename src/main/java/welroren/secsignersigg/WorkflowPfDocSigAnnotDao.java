/*
 * Reads and deletes signature annotations on workflow portfolio documents, and turns an encoded
 * signature position into a key/value map for display. The finder methods each fill a fresh
 * pattern object with the filter IDs and pass it to the inherited findByExample. toDisplayMap
 * builds on buildSigPositionMap, adding the document ID, row ID and sign-stack flag to the
 * position data. The two static helpers need neither a DAO instance nor a connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.workflow.bo.WflPfDocSigAnnot;

public class WorkflowPfDocSigAnnotDao extends BaseDao<WflPfDocSigAnnot> {

    public WorkflowPfDocSigAnnotDao(RequestContext requestContext, DaoConfig session) {
        super(requestContext, session);
    }

    @Override
    protected WflPfDocSigAnnot createBo() {
        return new WflPfDocSigAnnot();
    }

    /**
     * Both IDs are required, and a null for either throws NullPointerException with the given
     * message before any query runs. The pattern carries both the portfolio ID and the step ID.
     */
    public List<WflPfDocSigAnnot> findAllByPortfolio(Long workflPfId, Long workflPfStepId, Connection connection) throws SQLException {
        Objects.requireNonNull(workflPfId, "Cannot get list of all signature annotations on workflow portfolio documents. PortfolioId is null.");
        Objects.requireNonNull(workflPfStepId, "Cannot get list of all signature annotations on workflow portfolio documents. PortfolioStepId is null.");
        WflPfDocSigAnnot sigAnnotPattern = new WflPfDocSigAnnot();
        sigAnnotPattern.setWorkflPortfolioId(workflPfId);
        sigAnnotPattern.setWorkflPfStepId(workflPfStepId);
        return findByExample(sigAnnotPattern, connection);
    }

    /**
     * The same null check applies here, but the pattern filters only on the document ID, so
     * annotations from every portfolio step that use this document are returned.
     */
    public List<WflPfDocSigAnnot> findByDocId(@NotNull Long workflDocumentId, Connection connection) throws SQLException {
        Objects.requireNonNull(workflDocumentId, "Cannot return list of all signature annotations for document ID: null.");
        final WflPfDocSigAnnot sigAnnotPattern = new WflPfDocSigAnnot();
        sigAnnotPattern.setWorkflDocumentId(workflDocumentId);
        return findByExample(sigAnnotPattern, connection);
    }

    /**
     * Builds map containing all data for the signature position from the given encoded signature position.
     * Can be used to display signature position for a signer.
     * Null-safe.
     *
     * @param encodedSigPos an encoded signature position
     * @return map with signature position data
     * @throws SecSignerException if the signature position could not be parsed
     */
    public static Map<String, Object> buildSigPositionMap(String encodedSigPos) throws SecSignerException, SecResultException {

        // Null or empty input gives null rather than an empty map, so callers such as toDisplayMap
        // must handle that result.
        if (StringUtil.isNullOrEmpty(encodedSigPos)) {
            return null;
        }
        PDFAnnotationDataItem annotData = PdfAnnotationDataMapper.parseItem(encodedSigPos);

        // The raw encoded string and the signature width and height are added for every signature
        // type; the branches below add only the keys for their own type.
        Map<String, Object> map = PdfAnnotationDataMapper.toMap(annotData);
        map.put("encoded", encodedSigPos);
        map.put("width", annotData.getPdfSigWidth());
        map.put("height", annotData.getPdfSigHeight());

        // The branch order sets precedence: a form field name wins over the invisible flag, which
        // wins over a default position, which wins over keyword placement. Manual placement is the
        // fallback, and exactly one sigtype is written.
        if (!StringUtil.isNullOrEmpty(annotData.getPdfSigPositionInFormField())) {
            map.put("formfieldname", annotData.getPdfSigPositionInFormField());
            map.put("sigtype", "formfield");
        } else if (!annotData.getPdfDisplayAnnotation()) {
            map.put("invisible", true);
            map.put("sigtype", "invisible");
        } else if (annotData.hasDefaultPosition()) {
            map.put("sigtype", "predefined");
            //get position (1 to 18) by default position
            int pdfSigPosition = annotData.getPdfSigPosition();
            // Positions 1 to 18 form three blocks of six: 1–6 is the first page, 7–12 the last
            // page and 13–18 a new page. A value outside 1–18 leaves predefinedpage unset.
            if (pdfSigPosition >= 1 && pdfSigPosition <= 6) {
                map.put("predefinedpage", "firstpage");
            } else if (pdfSigPosition >= 7 && pdfSigPosition <= 12) {
                map.put("predefinedpage", "lastpage");
            } else if (pdfSigPosition >= 13 && pdfSigPosition <= 18) {
                map.put("predefinedpage", "newpage");
            }
            // Within each block the horizontal part repeats every three positions. For example, 8
            // gives (8-2)%3 == 0, so center.
            if ((pdfSigPosition - 1) % 3 == 0) {
                map.put("predefinedhorizontal", "left");
            } else if ((pdfSigPosition - 2) % 3 == 0) {
                map.put("predefinedhorizontal", "center");
            } else if ((pdfSigPosition - 3) % 3 == 0) {
                map.put("predefinedhorizontal", "right");
            }
            // The first three positions of each block are top and every other value is bottom. For
            // example, 8 lies in 7–9 and so is top, while 11 is bottom.
            if ((pdfSigPosition >= 1 && pdfSigPosition <= 3) || (pdfSigPosition >= 7 && pdfSigPosition <= 9) || (pdfSigPosition >= 13 && pdfSigPosition <= 15)) {
                map.put("predefinedvertical", "top");
            } else {
                map.put("predefinedvertical", "bottom");
            }
        } else if (annotData.getSigPosAlignment() != 0 && (annotData.getSigPosTemplateId() != null || annotData.getSigPosKeyword() != null)) {
            // Keyword placement needs a non-zero alignment flag and either a template ID or a
            // keyword. If both are present, the template ID wins.
            Long keywordNameId = annotData.getSigPosTemplateId();
            String keyword = annotData.getSigPosKeyword();

            HorizontalAlignment hAlign = HorizontalAlignment.fromFlag(annotData.getSigPosAlignment());
            // An alignment flag that maps to no horizontal value falls back to center; the
            // vertical lookup below does the same.
            if (hAlign == null) {
                hAlign = HorizontalAlignment.CENTER;
            }

            Alignment vAlign = Alignment.fromFlags(annotData.getSigPosAlignment());
            if (vAlign == null) {
                vAlign = Alignment.CENTER;
            }
            map.put("sigPosHorizontalAlignment", hAlign.getKeyword());
            map.put("sigPosVerticalAlignment", vAlign.getLabel());

            if (keywordNameId != null) {
                map.put("sigPosTemplateId", keywordNameId);
                map.put("sigtype", "predefinedAdvancedKeyword");
            } else {
                map.put("sigPosKeyword", keyword);
                map.put("sigtype", "predefinedKeyword");
            }
            //will be resolved by keyword:
            map.put("page", 0);
            map.put("top", 0);
            map.put("left", 0);
        } else {
            // An explicit position array is used with its own percent flag. Without one, the array
            // is computed from the single position value and is always treated as percent.
            map.put("sigtype", "manual");
            int[] sigPosArray;
            boolean pdfSignaturePositionUsesPercent;
            if (annotData.getPdfSigPositionArray() != null) {
                sigPosArray = annotData.getPdfSigPositionArray();
                pdfSignaturePositionUsesPercent = annotData.isPdfSignaturePositionUsesPercent();
            } else {
                //calculate from sigPosition
                sigPosArray = annotData.calcPdfSigPositionArrayFromSigPosition();
                pdfSignaturePositionUsesPercent = true;
            }
            // Array indexes 0, 1 and 2 hold page, left and top, in that order.
            map.put("page", sigPosArray[0]);
            map.put("left", sigPosArray[1]);
            map.put("top", sigPosArray[2]);
            map.put("usepercent", pdfSignaturePositionUsesPercent);
        }
        return map;
    }

    /**
     * Any SQL, signer or length-limit failure is wrapped in one SecSignerException that names the
     * ID, so callers handle a single exception type.
     */
    public void deleteById(@NotNull Long id, Connection connection) throws SecSignerException {
        Objects.requireNonNull(id, "Cannot delete signature annotation. Signature annotation ID is null.");
        WflPfDocSigAnnot patternSigAnnot = new WflPfDocSigAnnot();
        patternSigAnnot.setId(id);
        try {
            deleteByBo(patternSigAnnot, connection);
        } catch (SQLException | SecSignerException | LengthLimitException e) {
            throw new SecSignerException("Error deleting signature annotation with ID: " + id, e);
        }
    }

    public static Map<String, Object> toDisplayMap(WflPfDocSigAnnot docSigAnnot) throws SecSignerException, SecResultException {
        // buildSigPositionMap returns null for an empty annotation, so an empty map is used in
        // that case.
        Map<String, Object> displayedSigPos = buildSigPositionMap(docSigAnnot.getSigAnnotation());
        if (displayedSigPos == null) {
            displayedSigPos = new HashMap<>();
        }
        // wrkfldocid is written even when it is null, and signstack defaults to false until the
        // check below.
        displayedSigPos.put("wrkfldocid", docSigAnnot.getWorkflDocumentId());
        displayedSigPos.put("signstack", false);
        // Only annotations that already have a row ID get the wflpfdocsigannotid key.
        if (docSigAnnot.getId() != null) {
            displayedSigPos.put("wflpfdocsigannotid", docSigAnnot.getId());
        }
        // A missing document ID marks the annotation as belonging to the sign stack: docid is set
        // to null and signstack to true.
        if (docSigAnnot.getWorkflDocumentId() != null) {
            displayedSigPos.put("docid", docSigAnnot.getWorkflDocumentId());
        } else {
            displayedSigPos.put("docid", null);
            displayedSigPos.put("signstack", true);
        }
        return displayedSigPos;
    }
}
