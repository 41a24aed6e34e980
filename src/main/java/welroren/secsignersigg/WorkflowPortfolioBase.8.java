package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.WorkflAccess;
import welroren.workflow.bo.WorkflAdmin;
import welroren.workflow.bo.WorkflClosure;
import welroren.workflow.bo.WorkflDocAccess;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowStep;

public abstract class WorkflowPortfolioBase extends WorkflowPortalBase {

	/**
	 * Fills the PDF form fields of every document in the portfolio with current values and stores
	 * a document only when its form content really changed.
	 */
	protected void updateDocumentForms(WorkflPortfolio portfolio, final RequestContext caller, final Connection conn)
			throws ServiceException, SQLException, FormUpdateException, ParseException, IOException,
			LengthLimitException {
		// Only update PDF forms if this is enabled in the configuration.
		if (!caller.getConfiguration().isFormUpdateEnabled()) {
			return;
		}
		WorkflDocumentDao wfDocDao = new WorkflDocumentDao(caller, getDaoSettings());
		// The list is loaded without content; the content of each document is loaded one at a time
		// below, so only one PDF is kept in memory per iteration.
		List<WorkflDocument> documents = wfDocDao.findByPortfolio(portfolio.getId(), false, conn);
		for (WorkflDocument document : documents) {
			if (document.getDocumentRef() == null) {
				// Document not found. Move on.
				continue;
			}
			// Get the latest version of the PDF document.
			WorkflDocument docWithContent = wfDocDao.findDocument(document.getId(), true, conn);
			// The current content is the latest signed or edited version; the original upload is
			// used only when no such version exists yet.
			byte[] pdf = docWithContent.getCurrentContent();
			if (pdf == null) {
				pdf = docWithContent.getContent();
			}
			Map<String, String> formFieldValues = buildFormFieldValues(document, caller, conn);
			final PdfResult pdfResult = PdfDocument.fillFormFields(pdf, formFieldValues);
			if (pdfResult.isChanged()) {
				// Writes to the database only when updateFormValues accepts the new bytes, so an
				// unchanged fill never touches the stored record.
				if (updateFormValues(docWithContent, pdfResult.getPdf().getBytes())) {
					wfDocDao.updateDocument(docWithContent, conn);
				}
			} else {
				Logger.logTrace("Form of PDF document '" + document.getName()
						+ "' was not updated. All field values are up-to-date.");
			}
		}
	}

	/**
	 * Builds the SecSigner start file for the given document URLs. Each document may carry an
	 * annotation item that controls the look and position of its visible signature.
	 */
	protected DocumentContent buildWebrunFile(final Set<String> documentUrls,
			List<PDFAnnotationDataItem> documtntAnnotationDataItems, final String postUrl, boolean createtsp) {
		// An empty set fails here as well as a null one, because a webrun file without any
		// document URL is of no use; both cases raise a NullPointerException.
		if (CollectionUtils.isEmpty(documentUrls)) {
			throw new NullPointerException("documentUrls is empty when creating the webrun file for SecSigner start.");
		}
		Objects.requireNonNull(postUrl, "postUrl is null when creating the webrun file for SecSigner start.");
		// Each option is one line of the form "-Name value" ended by CRLF; per-document options
		// carry the document index as a suffix, e.g. "-DocumentURL.0 <url>".
		StringBuilder webrunB = new StringBuilder();
		int cntDoc = 0;
		for (String docUrl : documentUrls) {
			webrunB.append("-DocumentURL." + cntDoc + " " + docUrl + "\r\n");
			// Annotation items are matched to documents by position; a shorter list leaves the
			// remaining documents with only their URL line, and extra items are ignored.
			if (null != documtntAnnotationDataItems && documtntAnnotationDataItems.size() > cntDoc) {
				PDFAnnotationDataItem dataItem = documtntAnnotationDataItems.get(cntDoc);
				// PDF annotation displaying
				webrunB.append(
						"-PDFAnnotation.displayAnnotation." + cntDoc + " " + (dataItem.getPdfDisplayAnnotation() ? "on" : "off") + "\r\n");
				webrunB.append(
						"-PDFAnnotation.transparentBackground." + cntDoc + " " + (dataItem.getPdfTransparentBackground() ? "on" : "off") + "\r\n");
				String reason = dataItem.getPdfSigReason();
				// Free-text values are Base64-encoded so that spaces or line breaks in them cannot
				// break the one-option-per-line format; null or empty values produce no line at
				// all.
				if (null != reason && !reason.isEmpty()) {
					webrunB.append("-PDFAnnotation.reasonBase64." + cntDoc + " "
							+ Base64Helper.encode(reason) + "\r\n");
				}
				String contactInfo = dataItem.getPdfSigContactInfo();
				if (null != contactInfo && !contactInfo.isEmpty()) {
					webrunB.append("-PDFAnnotation.contactInfoBase64." + cntDoc + " "
							+ Base64Helper.encode(contactInfo) + "\r\n");
				}
				String initial = dataItem.getPdfSigUserInitial();
				if (null != initial && !initial.isEmpty()) {
					webrunB.append("-PDFAnnotation.userInitialBase64." + cntDoc + " "
							+ Base64Helper.encode(initial) + "\r\n");
				}
				String plaSignerNameAddition = dataItem.getProcurationSignerNameAddition();
				if (null != plaSignerNameAddition && !plaSignerNameAddition.isEmpty()) {
					webrunB.append("-PDFAnnotation.procurationNameAdditionBase64."
							+ cntDoc + " " + Base64Helper.encode(plaSignerNameAddition) + "\r\n");
				}
				webrunB.append("-PDFAnnotation.showdate." + cntDoc + " "
						+ (dataItem.getPdfSigShowDate() ? "on" : "off") + "\r\n");
				webrunB.append("-PDFAnnotation.showtime." + cntDoc + " "
						+ (dataItem.getPdfSigShowTime() ? "on" : "off") + "\r\n");
				webrunB.append("-PDFAnnotation.showContactInfo." + cntDoc + " "
						+ (dataItem.getPdfSigShowContactInfo() ? "on" : "off") + "\r\n");
				webrunB.append("-PDFAnnotation.contactInfoType." + cntDoc + " "
						+ dataItem.getPdfSigAnnotContactInfoTypeId() + "\r\n");

				String sigDesc = dataItem.getPdfSigDescription();
				if (null != sigDesc && !sigDesc.isEmpty()) {
					webrunB.append("-PDFAnnotation.sigDescriptionBase64." + cntDoc + " "
							+ Base64Helper.encode(sigDesc) + "\r\n");
				}
				String sigLoc = dataItem.getPdfSigLocation();
				if (null != sigLoc && !sigLoc.isEmpty()) {
					webrunB.append("-PDFAnnotation.locationBase64." + cntDoc + " "
							+ Base64Helper.encode(sigLoc) + "\r\n");
				}
				webrunB.append("-PDFAnnotation.position." + cntDoc + " "
						+ dataItem.getPdfSigPosition() + "\r\n");
				final int[] posArray = dataItem.getPdfSigPositionArray();
				if (null != posArray) {
					// The position array must hold exactly page, x and y; any other length is
					// logged and skipped, and the signature position falls back to the scalar
					// position line written above.
					if (posArray.length != 3) {
						Logger.logError(
								"Cannot put the PDF signature position array into the SecSigner webrun file since it has the illegal length "
										+ posArray.length);
					} else {
						webrunB.append("-PDFAnnotation.sigPositionArray."
								+ cntDoc + ".page " + posArray[0] + "\r\n"); // Page
						webrunB.append(
								"-PDFAnnotation.sigPositionArray." + cntDoc + ".x "
										+ posArray[1] + "\r\n"); // X-Position
						webrunB.append(
								"-PDFAnnotation.sigPositionArray." + cntDoc + ".y "
										+ posArray[2] + "\r\n"); // Y-Position
					}
				}
				webrunB.append("-PDFAnnotation.width." + cntDoc + " "
						+ dataItem.getPdfSigWidth() + "\r\n");
				webrunB.append("-PDFAnnotation.height." + cntDoc + " "
						+ dataItem.getPdfSigHeight() + "\r\n");
				webrunB.append("-PDFAnnotation.sigPadding." + cntDoc + " "
						+ dataItem.getPdfSigPadding() + "\r\n");
				webrunB.append("-PDFAnnotation.sigPaddingLeft." + cntDoc + " "
						+ dataItem.getPaddingLeft() + "\r\n");
				webrunB.append("-PDFAnnotation.sigPaddingTop." + cntDoc + " "
						+ dataItem.getPaddingTop() + "\r\n");
				webrunB.append("-PDFAnnotation.sigPaddingRight." + cntDoc + " "
						+ dataItem.getPaddingRight() + "\r\n");
				webrunB.append("-PDFAnnotation.sigPaddingBottom." + cntDoc + " "
						+ dataItem.getPaddingBottom() + "\r\n");
				webrunB.append("-PDFAnnotation.scaleSigAnnotationElements." + cntDoc + " "
						+ (dataItem.isPdfSigScaleAnnotElements() ? "on" : "off") + "\r\n");
				final String sigPositionInFormField = dataItem.getPdfSigPositionInFormField();
				// Unlike the other text fields, an empty string here is still written, because
				// only null is filtered.
				if (null != sigPositionInFormField) {
					webrunB.append("-PDFAnnotation.sigPositionInFormFieldNameBase64."
							+ cntDoc + " " + Base64Helper.encode(sigPositionInFormField) + "\r\n");
				}
				final String sigPositionInOutlineName = dataItem.getPdfSigPositionInOutlineName();
				if (null != sigPositionInOutlineName) {
					webrunB.append("-PDFAnnotation.sigPositionInOutlineNameBase64."
							+ cntDoc + " " + Base64Helper.encode(sigPositionInOutlineName) + "\r\n");
				}
				webrunB.append("-PDFAnnotation.fontSize." + cntDoc + " "
						+ dataItem.getPdfSigFontSize() + "\r\n");
				webrunB.append("-PDFAnnotation.initialFontSize." + cntDoc + " "
						+ dataItem.getPdfSigInitialFontSize() + "\r\n");
				webrunB.append("-PDFAnnotation.initialHandwritingFontface." + cntDoc + " "
						+ (dataItem.isPdfSigInitialHandwritingFontFace() ? "on" : "off") + "\r\n");
				webrunB.append("-PDFAnnotation.sigAnnotationLabels." + cntDoc + " "
						+ (dataItem.isPdfSigAnnotLabels() ? "on" : "off") + "\r\n");
				final byte[] sigIcon = dataItem.getPdfSignatureSignerIcon();
				if (null != sigIcon && sigIcon.length > 0) {
					webrunB.append("-PDFAnnotation.signerIconBase64." + cntDoc + " "
							+ Base64Helper.encode(sigIcon) + "\r\n");
				}
				webrunB.append("-PDFAnnotation.showSignerIcon." + cntDoc + " "
						+ (dataItem.isPdfShowSignerIcon() ? "on" : "off") + "\r\n");
				webrunB.append("-PDFAnnotation.showSignerIconAsHighAsAnnotation." + cntDoc
						+ " "
						+ (dataItem.isPdfShowSignerIconAsHighAsAnnotation() ? "on" : "off") + "\r\n");
				final byte[] bgImage = dataItem.getPdfSigBackgroundImage();
				if (null != bgImage && bgImage.length > 0) {
					webrunB.append("-PDFAnnotation.imageBase64." + cntDoc + " "
							+ Base64Helper.encode(bgImage) + "\r\n");
				}
				final byte[] userSigImage = dataItem.getPdfSigUserSignatureImage();
				if (null != userSigImage && userSigImage.length > 0) {
					webrunB.append("-PDFAnnotation.userSigImageBase64." + cntDoc + " "
							+ Base64Helper.encode(userSigImage) + "\r\n");
				}
				webrunB.append("-PDFAnnotation.userSigImageAsBackgroundImage." + cntDoc + " "
						+ (dataItem.isPdfSigUserSignatureImageAsBackgroundImage() ? "on" : "off") + "\r\n");
				webrunB.append("-PDFAnnotation.sigBackgroundImageTextOverlay." + cntDoc + " "
						+ (dataItem.isPdfSigBackgroundImageTextOverlay() ? "on" : "off")
						+ "\r\n");
				final float[] fontColor = dataItem.getPdfSigFontColor();
				if (null != fontColor) {
					// Colors need exactly three components (red, green, blue); a wrong length is
					// logged and no color line is written, so the document still gets its other
					// settings.
					if (fontColor.length != 3) {
						Logger.logError(
								"Cannot put the PDF signature font color array into the SecSigner webrun file since it has the illegal length "
										+ fontColor.length);
					} else {
						webrunB.append("-PDFAnnotation.sigFontColor."
								+ cntDoc + ".r " + fontColor[0] + "\r\n"); // r: red
						webrunB.append(
								"-PDFAnnotation.sigFontColor." + cntDoc + ".g "
										+ fontColor[1] + "\r\n"); // g: green
						webrunB.append(
								"-PDFAnnotation.sigFontColor." + cntDoc + ".b "
										+ fontColor[2] + "\r\n"); // b: blue
					}
				}
				final float[] bgColor = dataItem.getPdfSigBackgroundColor();
				if (null != bgColor) {
					// Same three-component rule as the font color; a malformed background color is
					// dropped with an error log instead of failing the whole webrun file.
					if (bgColor.length != 3) {
						Logger.logError(
								"Cannot put the PDF signature background color array into the SecSigner webrun file since it has the illegal length "
										+ bgColor.length);
					} else {
						webrunB.append("-PDFAnnotation.sigBackgroundColor."
								+ cntDoc + ".r " + bgColor[0] + "\r\n"); // r: red
						webrunB.append("-PDFAnnotation.sigBackgroundColor."
								+ cntDoc + ".g " + bgColor[1] + "\r\n"); // g: green
						webrunB.append("-PDFAnnotation.sigBackgroundColor."
								+ cntDoc + ".b " + bgColor[2] + "\r\n"); // b: blue
					}
				}
				webrunB.append("-PDFAnnotation.sigPositionOnPage." + cntDoc + " "
						+ dataItem.getPdfSignaturePositionOnPage() + "\r\n");
				webrunB.append(
						"-PDFAnnotation.sigPositionUsesPercent." + cntDoc + " "
								+ (dataItem.isPdfSignaturePositionUsesPercent() ? "on" : "off") + "\r\n");
				String sigPosKeyword = dataItem.getSigPosKeyword();
				if (null != sigPosKeyword && !sigPosKeyword.isEmpty()) {
					webrunB.append("-PDFAnnotation.sigPositionKeywordBase64." + cntDoc + " "
							+ Base64Helper.encode(sigPosKeyword) + "\r\n");
				}
				webrunB.append("-PDFAnnotation.sigPositionAlignment." + cntDoc + " "
						+ dataItem.getSigPosAlignment() + "\r\n");
				webrunB.append("-PDFAnnotation.estimatedAnnotationSize." + cntDoc + " "
						+ dataItem.getEstimatedAnnotSize() + "\r\n");
			}
			// The counter advances for every URL, even when it has no annotation item, so the nth
			// annotation item always pairs with the nth URL in iteration order of the set; if the
			// set's order is not stable, items can attach to the wrong document.
			cntDoc++;
		}
		// The global options follow the per-document block; the CSRF token and the createtsp flag
		// are listed under PostParams so that they are sent back with the signed result.
		webrunB.append("-welroren.secsigner.allowpdfannotationdataediting off\r\n");
		webrunB.append("-SignatureFormatType 3\r\n");
		webrunB.append("-PostURL " + postUrl + "\r\n");
		webrunB.append("-PostSignedData off\r\n");
		webrunB.append("-PostFileName on\r\n");
		webrunB.append("-PostParams X-CSRF-token,createtsp\r\n");
		webrunB.append("-X-CSRF-token " + permissionChecker.getCsrfToken()
		+ "\r\n");
		webrunB.append("-createtsp " + createtsp + "\r\n");
		webrunB.append("-welroren.secsigner.autocommit on\r\n");
		// The file is encoded as UTF-8 so that non-ASCII characters in URLs survive; the Base64
		// values are ASCII anyway.
		return new DocumentContent(webrunB.toString().getBytes(StandardCharsets.UTF_8),
				"sig-portal.secsignerwr");
	}

	/**
	 * Converts a workflow template into a map for the REST response. A short layout leaves out
	 * documents, closures, editors, users, managers and observers, and keeps only the steps, in
	 * reduced form, plus the mail inbox and email template.
	 */
	protected Map<String, Object> workflowToMap(Workflow workflow, boolean shortLayout, final RequestContext caller,
			final Connection connection) throws SQLException, ServiceException, RestException {
		Map<String, Object> map = workflowMap(workflow);
		Long workflowId = workflow.getId();

		// Get all workflow document templates.
		if (!shortLayout) {
			WorkflDocTmpltDao dao = new WorkflDocTmpltDao(caller, getDaoSettings());
			List<WorkflDocTmplt> docTmplts = dao.findByWorkflow(workflowId, false, connection);
			List<Map<String, Object>> doclist = new LinkedList<>();
			for (WorkflDocTmplt docTmplt : docTmplts) {
				Map<String, Object> docmap = new HashMap<>();
				docmap.put("documentid", docTmplt.getId());
				docmap.put("documentname", docTmplt.getName());
				docmap.put("documentsize", docTmplt.getDocumentSize());
				doclist.add(docmap);
			}
			map.put("docs", doclist);
		}

		// Get all workflow closures.
		if (!shortLayout) {
			WorkflClosureDao closureDao = new WorkflClosureDao(caller, getDaoSettings());
			WorkflClosure search = new WorkflClosure();
			search.setWorkflowId(workflowId);
			List<WorkflClosure> workflowClosures = closureDao.find(search, connection);
			List<Map<String, Object>> closureList = new LinkedList<>();
			for (WorkflClosure closure : workflowClosures) {
				Map<String, Object> closureMap = closureToMap(closure);
				closureList.add(closureMap);
			}
			map.put("closures", closureList);
		}

		// Get all workflow template editors/admins.
		if (!shortLayout) {
			WorkflAdminDao adminDao = new WorkflAdminDao(caller, getDaoSettings());
			WorkflAdmin search = new WorkflAdmin();
			search.setWorkflowId(workflowId);
			List<WorkflAdmin> wfAdmins = adminDao.find(search, connection);
			List<Map<String, Object>> editorsUsis = new LinkedList<>();
			List<String> editorNamesUser = new LinkedList<>();
			List<String> editorNamesGroup = new LinkedList<>();
			for (WorkflAdmin wfUser : wfAdmins) {
				Map<String, Object> editorMap = new HashMap<>();
				// An admin entry names a user, a group or a generic group; the first non-null id
				// decides the type. An entry with none of them is dropped.
				if (wfUser.getUserIdId() != null) {
					SecSignID userId = findSecSignId(wfUser.getUserIdId(), caller, connection);
					if(userId == null) {
						// A dangling id means inconsistent stored data, so the request fails with
						// status 500 rather than returning a partial editor list.
						throw new RestException("Could not find user editor/admin for useridid '" + wfUser.getUserIdId() + "' for workflow template '" + workflowId + "'", 500);
					}
					editorNamesUser.add(userId.getSecSignId());
					editorMap.put("name", userId.getSecSignId());
					editorMap.put("user_type", "user");
				} else if (wfUser.getGroupId() != null) {
					UserGroup userGroup = findUserGroup(wfUser.getGroupId(), caller, connection);
					if(userGroup == null) {
						throw new RestException("Could not find user editor/admin group for group id '" + wfUser.getGroupId() + "' for workflow template '" + workflowId + "'", 500);
					}
					editorNamesGroup.add(userGroup.getName());
					editorMap.put("name", userGroup.getName());
					editorMap.put("user_type", "group");
				} else if (wfUser.getGenericGroupId() != null) {
					GenericUserGroup userGroup
							= new GenericUserGroupRepository(caller, getDaoSettings()).findById(wfUser.getGenericGroupId(), connection);
					if(userGroup == null) {
						throw new RestException("Could not find user editor/admin generic group for generic group id '" + wfUser.getGenericGroupId() + "' for workflow template '" + workflowId + "'", 500);
					}
					// Generic groups appear only in the combined editor list, not in the separate
					// name lists used for users and groups.
					editorMap.put("name", userGroup.getGroupName());
					editorMap.put("user_type", "group");
				}
				if (!editorMap.isEmpty()) {
					editorsUsis.add(editorMap);
				}
			}
			map.put("templateeditors_users", editorNamesUser);
			map.put("templateeditors_groups", editorNamesGroup);
			map.put("templateeditors", editorsUsis);
		}

		// Get all workflow users.
		if (!shortLayout) {
			WorkflAccessDao wfAccessDao = new WorkflAccessDao(caller, getDaoSettings());
			WorkflAccess search = new WorkflAccess();
			search.setWorkflowId(workflowId);
			List<WorkflAccess> wfAccess = wfAccessDao.find(search, connection);
			List<Map<String, Object>> usiList = new LinkedList<>();
			List<String> userNamesUsers = new LinkedList<>();
			List<String> userNamesGroups = new LinkedList<>();
			List<String> userNamesExtGroups = new LinkedList<>();
			for (WorkflAccess item : wfAccess) {
				Map<String, Object> usiMap = new HashMap<>();
				if (item.getUserIdId() != null) {
					SecSignID userId = findSecSignId(item.getUserIdId(), caller, connection);
					if(userId == null) {
						throw new RestException("Could not find workflow template user for useridid '" + item.getUserIdId() + "' for workflow template '" + workflowId + "'", 500);
					}
					userNamesUsers.add(userId.getSecSignId());
					usiMap.put("name", userId.getSecSignId());
					usiMap.put("user_type", "user");
				} else if (item.getGroupId() != null) {
					UserGroup userGroup = findUserGroup(item.getGroupId(), caller, connection);
					if(userGroup == null) {
						throw new RestException("Could not find workflow template user group for group id '" + item.getGroupId() + "' for workflow template '" + workflowId + "'", 500);
					}
					userNamesGroups.add(userGroup.getName());
					usiMap.put("name", userGroup.getName());
					usiMap.put("user_type", "group");
				} else if (item.getGenericGroupId() != null) {
					GenericUserGroup userGroup
							= new GenericUserGroupRepository(caller, getDaoSettings()).findById(item.getGenericGroupId(), connection);
					if(userGroup == null) {
						throw new RestException("Could not find workflow template generic group for generic group id '" + item.getGenericGroupId() + "' for workflow template '" + workflowId + "'", 500);
					}
					// As with editors, generic groups appear only in the combined list; external
					// groups get both a name-list entry and a combined entry.
					usiMap.put("name", userGroup.getGroupName());
					usiMap.put("user_type", "group");
				} else if (item.getExternalGroup() != null) {
					userNamesExtGroups.add(item.getExternalGroup());
					usiMap.put("name", item.getExternalGroup());
					usiMap.put("user_type", "group");
				}
				if (!usiMap.isEmpty()) {
					usiList.add(usiMap);
				}
			}
			map.put("templateusers_users", userNamesUsers);
			map.put("templateusers_groups", userNamesGroups);
			map.put("templateusers_extgroups", userNamesExtGroups);
			map.put("templateusers", usiList);
		}

		// Get all portfolio managers and portfolio observers.
		if (!shortLayout) {
			map.put("portfoliomanagers", portfolioManagerList(workflowId, null, caller, connection));
			map.put("portfolioobservers", getDetailsList(workflowId, null, caller, connection));
		}

		// Put workflow steps and all their data into the result map
		WorkflowStepDao workflowStepDao = new WorkflowStepDao(caller, getDaoSettings());
		List<WorkflowStep> workflowSteps = workflowStepDao.findByWorkflow(workflowId, connection);
		// All step details follow the layout, so a short layout gives steps without logging data,
		// numbers, document access or template names.
		final boolean loggable = !shortLayout;
		final boolean withDocAccess = !shortLayout;
		final boolean withDocTmplNames = !shortLayout;
		final boolean withStepNumber = !shortLayout;
		List<Map<String, Object>> steps = new LinkedList<>();
		for (WorkflowStep step : workflowSteps) {
			Map<String, Object> stepmap = stepToMap(step,
					loggable, withStepNumber,
					withDocAccess, withDocTmplNames, caller, connection);
			steps.add(stepmap);
		}
		map.put("steps", steps);

		// Add mail inbox address
		final Long mailBoxId = workflow.getMailInboxId();
		// The inbox is looked up by id and its address read directly, so the id must refer to an
		// existing inbox.
		if (mailBoxId != null) {
			String portfManagerMailBoxAddr =
					new InboxService(caller, getDaoSettings()).findById(mailBoxId, connection).getAddress();
			map.put("mailinboxaddress", portfManagerMailBoxAddr);
		}

		// Add email template.
		if (workflow.getEmailTemplateId() != null) {
			// The template fields are merged into the top level of the map, so a key they share
			// with the workflow data replaces the earlier value.
			map.putAll(TransferObject.toMap(caller.getEmailTemplates().getTemplate(workflow.getEmailTemplateId())));
		}
		return map;
	}

	/**
	 * Returns null, not an empty list, when the step has no signers, so callers have to check for
	 * null.
	 */
	protected List<Map<String, Object>> stepSignersToMaps(WorkflowStep workflowStep, final RequestContext caller,
			final Connection connection) throws RestException, SQLException, ServiceException {
		StepSignerDao signerDao = new StepSignerDao(caller, getDaoSettings());
		List<WorkflStepSigner> stepSigners = signerDao.findByStep(workflowStep, connection);
		if (stepSigners.isEmpty()) {
			return null;
		}
		List<Map<String, Object>> signersList = new ArrayList<>(stepSigners.size());
		for (WorkflStepSigner signer : stepSigners) {
			Map<String, Object> stepSigner = signerToMap(signer);
			String name;
			// A signer is a user, a group, or otherwise identified only by a free-text name; only
			// user signers get title and name fields from their profile.
			if (signer.getUserIdId() != null) {
				SecSignID signerId = findSecSignId(signer.getUserIdId(), caller, connection);
				if(signerId == null) {
					throw new RestException("Could not find workflow step signer for useridid '" + signer.getUserIdId() + "' for workflow template '" + workflowStep.getWorkflowId() + "'", 500);
				}
				name = signerId.getSecSignId();
				// Looks up the profile by the SecSign ID; the returned profile is used without a
				// null check.
				IdProfile signerIdProfile = findProfile(signerId.getSecSignId(), true, caller, connection);
				stepSigner.put("title", signerIdProfile.getTitle());
				stepSigner.put("firstname", signerIdProfile.getFirstName());
				stepSigner.put("lastname", signerIdProfile.getLastName());
			} else if (signer.getGroupId() != null) {
				UserGroup signerUserGroup = findUserGroup(signer.getGroupId(), caller, connection);
				if(signerUserGroup == null) {
					throw new RestException("Could not find workflow step signer group for group id '" + signer.getGroupId() + "' for workflow template '" + workflowStep.getWorkflowId() + "'", 500);
				}
				name = signerUserGroup.getName();
			} else {
				name = signer.getSignerName();
			}
			stepSigner.put("name", name);
			signersList.add(stepSigner);
		}
		return signersList;
	}

	protected List<Map<String, Object>> portfolioStepDetails(WorkflPfStep pfStep, WorkflPortfolio portfolio,
			final RequestContext caller, final Connection connection)
					throws RestException, SQLException, ServiceException {
		return caller.getStepDetailsProvider().getDetails(pfStep, portfolio);
	}

	protected List<Map<String, Object>> stepDocAccessToMaps(WorkflowStep workflowStep, final RequestContext caller,
			final Connection connection)
					throws RestException, SQLException {
		// Rejects a step that has not been saved yet, since access entries are found by the step
		// id.
		if (workflowStep == null || workflowStep.getId() == null) {
			throw new RestException("Cannot get workflow step document access entry. The workflow step is null.", 400);
		}
		WorkflDocAccessDao docAccessDao = new WorkflDocAccessDao(caller, getDaoSettings());
		WorkflDocAccess docAccess = new WorkflDocAccess();
		docAccess.setStepId(workflowStep.getId());
		List<WorkflDocAccess> accesses = docAccessDao.find(docAccess, connection);
		// As with signers, no access entries yields null rather than an empty list.
		if (accesses.isEmpty()) {
			return null;
		}
		List<Map<String, Object>> accessList = new ArrayList<>(accesses.size());
		for (WorkflDocAccess access : accesses) {
			Map<String, Object> accessMap = docAccessToMap(access);
			accessMap.put("docid", access.getDocId());
			accessMap.put("visible", access.getVisible());
			accessMap.put("signable", access.getSignable());
			accessList.add(accessMap);
		}
		return accessList;
	}

	/**
	 * Gets portfolio managers.
	 * 
	 * @param workflowId   - workflow id.
	 * @param portfolioId  - optional portfolio id.
	 * @param caller       - the context.
	 * @param conn         - Database connection.
	 * @return List of maps.
	 * @throws SQLException     if anything goes wrong while calling the database.
	 * @throws RestException    if both ids are null or a lookup fails.
	 * @throws ServiceException if building the result fails.
	 */
	protected List<Map<String, Object>> portfolioManagerList(Long workflowId, Long portfolioId,
			final RequestContext caller, final Connection conn)
			throws SQLException, RestException, ServiceException {
		List<? extends WorkflManagerBase> portfMgrs;
		// At least one id is required. When both are given, the portfolio id wins and its own
		// managers are returned instead of those from the template.
		if (workflowId == null && portfolioId == null) {
			throw validationError("Cannot get portfolio manager details list. Workflow ID and portfolio ID is null.");
		}
		if (portfolioId == null) {
			WorkflowManagerService mgrService = new WorkflowManagerService(caller, getDaoSettings());
			WorkflowManager search = new WorkflowManager();
			search.setWorkflowId(workflowId);
			portfMgrs = mgrService.find(search, conn);
		} else {
			WorkflPfManagerDao pfMgrDao = new WorkflPfManagerDao(caller, getDaoSettings());
			portfMgrs = pfMgrDao.findByPortfolio(portfolioId, conn);
		}
		return managersToMaps(portfMgrs, caller, conn);
	}

}
