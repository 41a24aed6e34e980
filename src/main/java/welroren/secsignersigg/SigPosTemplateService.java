/*
 * Serves REST requests for signature position templates: GET returns one template by path id or a
 * list, POST either computes signature positions, creates a template or searches templates, and
 * DELETE removes one template. Computing positions picks a position method (keyword or stored
 * template), sizes and aligns it, loads a PDF from one of three sources and searches the pages
 * chosen by the page mode. Creating a template renders one page, collects the objects inside a
 * given rectangle and saves the template, a cropped preview and each object's offset within the
 * rectangle. Every handler checks a named right first and writes its answer into the inherited
 * result map.
 */
package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WflSigPos;
import welroren.workflow.bo.WflSigPosObj;
import welroren.workflow.bo.WflSigPosObjType;

/**
 * Allows getting and storing signature position templates, and calculating the signature position from the templates.
 */
public class SigPosTemplateService extends WorkflowPortfolioBase {

	@Override
	protected Set<Integer> allowedMethods() {
		return methodsGetPostDelete;
	}

	@Override
	protected void doGet(RequestContext context, Connection conn) throws SQLException, SecSignerException, SecResultException {
		// Any path segment is read as a template id by getTemplate; without path segments the list
		// of templates is returned instead.
		if (getPathParamCount() > 0) {
			getTemplate(context, conn);
		} else {
			getTemplateList(context, conn);
		}
	}

	@Override
	protected void doPost(RequestContext context, Connection conn) throws SQLException, SecSignerException, SecResultException {
		// The order of checks decides the action: a request with both keyword and templateName
		// computes positions, and a POST with none of the four parameters leaves result unchanged.
		if (hasParameter("keyword") || hasParameter("templateId")) {
			computePositions(context, conn);
		} else if (hasParameter("templateName")) {
			createTemplate(context, conn);
		} else if (hasParameter("templateSearch")) {
			searchTemplates(context, conn);
		}
	}

	@Override
	protected void doDelete(RequestContext context, Connection conn) throws SQLException, SecSignerException, SecResultException {
		// Exactly one path segment is accepted; its parsed value becomes the template id.
		if (getPathParamCount() == 1) {
			deleteTemplate(parseLong(getPathParam(0)), context, conn);
		} else {
			throw wrongParameterCount();
		}
	}

	@Override
	public StringBuilder createHtml() {
		return null;
	}

	/**
	 * Extends the generic mapping with the preview image bytes under the key "previewimage".
	 */
	private static Map<String, Object> toMap(WflSigPos sigPos) {
		Map<String, Object> map = RestRequest.toMap(sigPos);
		map.put("previewimage", sigPos.getPreviewImage());
		return map;
	}

	private final void computePositions(RequestContext context, Connection conn) throws SecResultException, SecSignerException, SQLException {
		String rightStr = "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getResult";
		requireRight(rightStr, context, conn);

		final Map<String, Object> params = getParams();
		final Long workflowDocumentId = getLong("workflowDocumentId", params);
		final Long templateDocId = getLong("templateDocumentId", params);
		final String keyword = getFirstParamValue("keyword");
		final Long templateId = getLong("templateId", params);
		final String pageMode = getFirstParamValue("pageMode");
		final byte[] documentContent = getDocumentBytes();

		// At least one source is required; when several are given, workflowDocumentId wins, then
		// templateDocumentId, then the uploaded file.
		if (workflowDocumentId == null && templateDocId == null && documentContent == null) {
			throw new RestException("No document id ('workflowDocumentId' or 'templateDocumentId') or document ('document') is provided.");
		}

		if (pageMode == null) {
			throw new RestException("The parameter 'pagemode' is not provided");
		}

		Long positionWidth = getLong("width", params);
		Long positionHeight = getLong("height", params);
		// Missing sizes fall back to a 220 by 70 box.
		if (positionWidth == null) {
			positionWidth = 220L;
		}
		if (positionHeight == null) {
			positionHeight = 70L;
		}

		// Both alignments fall back to CENTER through the default argument.
		HorizontalAlignment horizontalAlign = HorizontalAlignment.fromKeywordOrDefault(getFirstParamValue("horizontalAlignment"), HorizontalAlignment.CENTER);
		Alignment verticalAlign = Alignment.fromStringOrDefault(getFirstParamValue("verticalAlignment"), Alignment.CENTER);

		PositionMethod sigPosLayout;
		// A keyword takes precedence over templateId when both are sent.
		if (keyword != null) {
			// Keyword is provided
			sigPosLayout = new KeywordPositionMethod(keyword);
		} else if (templateId != null) {
			// Template is provided
			sigPosLayout = loadSigPosLayout(context, conn, templateId);
		} else {
			throw new RestException("The parameter 'keyword' or 'templateId' is not provided");
		}

		// The layout is configured with size and alignment before any page search uses it.
		sigPosLayout.configure(positionWidth, positionHeight, horizontalAlign, verticalAlign);

		PdfDocument document;
		if (workflowDocumentId != null) {
			document = loadDocument(context, conn, workflowDocumentId);
		} else if (templateDocId != null) {
			document = buildTemplatePdf(context, conn, templateDocId);
		} else {
			document = loadPdfDocument(documentContent);
		}

		PdfPositionFinder sigPosFinder = new PdfPositionFinder(document);
		List<? extends PlacementCandidate> positions;
		try {
			// pageMode is matched ignoring case and pages are zero-based: "first" searches index 0
			// and "last" uses getPageCount() - 1, so a five-page document searches index 4.
			if (pageMode.equalsIgnoreCase("all")) {
				positions = sigPosFinder.findOnAll(sigPosLayout);

			} else if (pageMode.equalsIgnoreCase("first")) {
				positions = sigPosFinder.findOnPage(0, sigPosLayout);

			} else if (pageMode.equalsIgnoreCase("last")) {
				positions = sigPosFinder.findOnPage(document.getPageCount() - 1, sigPosLayout);

			} else if (pageMode.equalsIgnoreCase("custom")) {
				// The custom mode needs a non-empty "pages" list, which is passed to the finder as
				// given.
				List<Integer> pages = MapHelper.getIntegerList(getParams(), "pages");

				if (CollectionUtils.isEmpty(pages)) {
					throw new RestException("The parameter 'pages' is not provided or the list is empty");
				}

				positions = sigPosFinder.findOnPages(pages, sigPosLayout);

			} else {
				throw new RestException("Unknown parameter value of 'pagemode'");
			}
		} catch (ParseException e) {
			throw internalError("Could not parse the PDF page", e);
		} finally {
			// Runs on success and on every exception in the try block, including the RestException
			// for an unknown page mode, so the finder and then the document are released.
			sigPosFinder.release();
			document.releaseResources(true);
		}

		// toMapList turns a null result into an empty list, so "positions" is always present on
		// success.
		result.put("positions", toMapList(positions));
	}

	private final void createTemplate(RequestContext context, Connection conn) throws SecResultException, SecSignerException, SQLException {
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.createTemplate", context, conn);

		final Map<String, Object> params = getParams();

		String templateName = getFirstParamValue("templateName");
		String templateDescription = getFirstParamValue("templateDescription");
		final Long workflowDocumentId = getLong("workflowDocumentId", params);
		final Long templateDocId = getLong("templateDocumentId", params);
		Long workflowId = getLong("workflowId", params);
		final byte[] documentContent = getDocumentBytes();

		if (workflowDocumentId == null && templateDocId == null && documentContent == null) {
			throw new RestException("No document id ('workflowDocumentId' or 'templateDocumentId') or document ('document') is provided.");
		}
		// An empty description is allowed and becomes "", but the name must be non-empty.
		if (templateName == null || templateName.isEmpty()) {
			throw new RestException("The parameter 'templateName' is not provided or empty");
		}
		if (templateDescription == null) {
			templateDescription = "";
		}

		Long page = getLong("page", params);
		if (page == null) {
			throw new RestException("The parameter 'page' is not provided");
		}
		Long left = getLong("left", params);
		if (left == null) {
			throw new RestException("The parameter 'left' is not provided");
		}
		Long top = getLong("top", params);
		if (top == null) {
			throw new RestException("The parameter 'top' is not provided");
		}
		Long width = getLong("width", params);
		if (width == null) {
			throw new RestException("The parameter 'width' is not provided");
		}
		Long height = getLong("height", params);
		if (height == null) {
			throw new RestException("The parameter 'height' is not provided");
		}

		if (workflowId != null) {
			// The returned workflow is unused here; only the lookup itself runs, before any
			// document is loaded.
			getWorkflow(workflowId, context, conn);
		}

		PdfDocument document;
		if (workflowDocumentId != null) {
			document = loadDocument(context, conn, workflowDocumentId);
		} else if (templateDocId != null) {
			document = buildTemplatePdf(context, conn, templateDocId);
		} else {
			document = loadPdfDocument(documentContent);
		}

		// Check which objects are located at the signature position
		PdfPageRenderer parser = new PdfPageRenderer(document);
		try {
		final PdfPageLayout pageParser;
		try {
			// buildTextBlocks runs before findInArea so that text on the page can be returned as
			// TextBlock objects.
			pageParser = parser.renderPageData(page.intValue());
			pageParser.buildTextBlocks();
		} catch (ParseException e) {
			throw internalError("Could not parse the PDF page", e);
		}

		// The rectangle is in page coordinates; left 100, top 200, width 220, height 70 covers x
		// 100 to 320 and y 200 to 270.
		final Rectangle2D rect = new Rectangle2D.Double(left, top, width, height);
		final List<BoundingBox> inRectObjects = pageParser.findInArea(rect);

		// Nothing is saved when the rectangle holds no objects.
		if (inRectObjects.isEmpty()) {
			throw new RestException("No objects found in the defined bounds");
		}

		// Save as template
		final WflSigPos template = new WflSigPos();
		// The workflow id, possibly null, is stored as the creator.
		template.setCreatedBy(workflowId);
		template.setName(templateName);
		template.setDescription(templateDescription);
		template.setWidth(width);
		template.setHeight(height);

		try {
			// The page is rendered at scale 1.0 and cropped with the same left, top, width and
			// height values as the search rectangle; getSubimage throws RasterFormatException if
			// that region lies outside the rendered image.
			final BufferedImage image = parser.renderPage(page.intValue(), 1.0f);
			template.setPreviewImage(ImageUtils.toBytes(image.getSubimage(left.intValue(), top.intValue(), width.intValue(), height.intValue())));
		} catch (ParseException e) {
			throw internalError("Could not save preview", e);
		}

		final SigPosDao sigPosPluginDao = new SigPosDao(context, getIdentityProvider());
		try {
			// The template must be saved first so getId returns the id that each object row refers
			// to.
			sigPosPluginDao.save(template, conn);
		} catch (BoException e) {
			throw internalError("Cannot insert WflASig", e);
		}

		final Long templateId = template.getId();

		final SigPosObjDao sigPosPluginObjDao = new SigPosObjDao(context, getIdentityProvider());
		List<WflSigPosObj> objectList = new ArrayList<WflSigPosObj>();
		for (BoundingBox obj : inRectObjects) {
			// Objects default to TYPE_1; text blocks become TYPE_2 and carry their text as
			// additional data.
			Long objTypeId = WflSigPosObjType.TYPE_1;
			String data = null;
			if (obj instanceof TextBlock) {
				objTypeId = WflSigPosObjType.TYPE_2;
				data = ((TextBlock) obj).getText();
			}

			// Offsets are relative to the rectangle's top-left corner and the cast truncates
			// toward zero: an object at x 150.7 inside a rectangle at left 100 gets posX 50.
			Long x = (long) (obj.getBounds().getMinX() - rect.getMinX());
			Long y = (long) (obj.getBounds().getMinY() - rect.getMinY());
			WflSigPosObj bo = new WflSigPosObj();
			bo.setSigPosId(templateId);
			bo.setTypeId2(objTypeId);
			bo.setPosX(x);
			bo.setPosY(y);
			bo.setWidth((long) obj.getBounds().getWidth());
			bo.setHeight((long) obj.getBounds().getHeight());
			bo.setAdditionalData(data);
			objectList.add(bo);
		}
		try {
			sigPosPluginObjDao.insertBatchList(objectList, conn);
		} catch (DatabaseException | LengthLimitException e) {
			throw internalError("Cannot insert list of WflASigObj", e);
		}

		// The response is replaced by the saved template's map, which now includes its generated
		// id.
		result = toMap(template);
		} finally {
			// Runs on success and on every exception above, so the parser and the document are
			// always released.
			parser.release();
			document.releaseResources(true);
		}
	}

	private final void getTemplate(RequestContext context, Connection conn) throws SecSignerException, SQLException, SecResultException {
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplate", context, conn);

		final Long templateId = getPathParamLong(0);
		final SigPosDao selPositionTemplatePluginDao = new SigPosDao(context, getIdentityProvider());

		final WflSigPos plugin = selPositionTemplatePluginDao.findById(templateId, true, conn);
		result = toMap(plugin);
	}

	private final void getTemplateList(RequestContext context, Connection conn) throws SQLException, RestException {
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplateList", context, conn);

		// workflowId may be null and is passed to the lookup unchanged.
		Long workflowId = getLong("workflowId", getParams());

		SigPosDao selPositionTemplatePluginDao = new SigPosDao(context, getIdentityProvider());
		List<WflSigPos> templates = selPositionTemplatePluginDao.findListById(workflowId, true, conn);
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		for (WflSigPos plugin : templates) {
			results.add(toMap(plugin));
		}
		result.put("results", results);
	}

	private final void searchTemplates(RequestContext context, Connection conn) throws SQLException, RestException {
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplateList", context, conn);

		final Map<String, Object> params = getParams();

		String templateSearch = getFirstParamValue("templateSearch");
		Long workflowId = getLong("workflowId", params);
		// An empty or missing search text falls back to the full list, which also checks its own
		// right.
		if (templateSearch == null || templateSearch.isEmpty()) {
			getTemplateList(context, conn);
		} else {
			SigPosDao selPositionTemplatePluginDao = new SigPosDao(context, getIdentityProvider());
			List<WflSigPos> templates = selPositionTemplatePluginDao.findByName(workflowId, templateSearch, true, conn);
			List<Map<String, Object>> results = new ArrayList<>();
			for (WflSigPos plugin : templates) {
				results.add(toMap(plugin));
			}
			result.put("results", results);
		}
	}

	private final void deleteTemplate(final Long templateId, RequestContext context, Connection conn) throws SQLException, SecResultException, SecSignerException {
		String rightStr = "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.deleteTemplate";
		requireRight(rightStr, context, conn);

		// parseLong can yield null for the path segment; that case is reported as not found before
		// any database work.
		if (templateId == null) {
			throw notFound("WflSigPos", templateId);
		}

		final SigPosDao selPositionTemplatePluginDao = new SigPosDao(context, getIdentityProvider());
		selPositionTemplatePluginDao.deleteTemplate(templateId, conn);
	}

	private static List<Map<String, Object>> toMapList(List<? extends PlacementCandidate> positions) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// A null position list maps to an empty list rather than null.
		if (positions == null) {
			return list;
		}

		for (PlacementCandidate position : positions) {
			list.add(PlacementCandidate.toMap(position));
		}

		return list;
	}

	private final PdfDocument loadDocument(RequestContext context, Connection conn, Long workflowDocId) throws SecResultException, SQLException, SecSignerException {
		return loadPdfDocument(getWorkflowDocument(workflowDocId, true, context, conn).getContent());
	}

	private final byte[] getDocumentBytes() {
		// Only the first uploaded file is used; with no upload the method returns null, which the
		// callers treat as no document content.
		final List<DocumentContent> uploads = getRequest().getAllFiles();

		if (uploads.isEmpty()) {
			return null;
		} else {
			return uploads.get(0).getContent();
		}

	}
}
