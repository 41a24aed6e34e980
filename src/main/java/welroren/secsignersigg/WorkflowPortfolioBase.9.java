package welroren.secsignersigg;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import welroren.bo.SigAnnotation;
import welroren.mobile.bo.SecSignID;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.WflDocSigAnnot;
import welroren.workflow.bo.WflMetaDataType;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfMessage;
import welroren.workflow.bo.WorkflPfMetaData;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowObserver;
import welroren.workflow.bo.WorkflowStep;

public abstract class WorkflowPortfolioBase extends WorkflowPortalBase {

	protected List<Map<String, Object>> getDetailsList(Long workflowId, Long portfolioId, RequestContext ctx, Connection conn) throws SQLException, SecResultException, SecSignerException {
		// At least one ID is required; when both are given, the portfolio ID wins and the workflow
		// ID is ignored.
		if (workflowId == null && portfolioId == null) {
			throw serverError("Cannot get details list. Workflow ID and portfolio ID are both null.");
		}
		List<? extends ScopeKey> fromList;
		if (portfolioId == null) {
			WorkflowObserverService service = new WorkflowObserverService(ctx, getDbAdapter());
                    WorkflowObserver example = new WorkflowObserver();
			example.setWorkflowId(workflowId);
			fromList = service.findObservers(example, conn);
		} else {
			WorkflPfObserverDao dao = new WorkflPfObserverDao(ctx, getDbAdapter());
                    WorkflPfObserver example = new WorkflPfObserver();
			example.setPortfolioId3(portfolioId);
			fromList = dao.findObservers(example, conn);
		}
		return toUserEntries(fromList, ctx, conn);
	}
	
	
	protected List<Map<String, Object>> getPortfolioObserverDetails(Long pfId, RequestContext ctx, Connection conn) throws SQLException, SecResultException, SecSignerException {
		if (pfId == null) {
			throw serverError("Cannot get portfolio observer details list. Portfolio ID is null.");
		}
		WorkflPfObserverDao dao = new WorkflPfObserverDao(ctx, getDbAdapter());
            WorkflPfObserver example = new WorkflPfObserver();
		example.setPortfolioId3(pfId);
		return toUserEntries(dao.findObservers(example, conn), ctx, conn);
	}
	
	/**
	 * Each key contributes the first ID that is set, checked in the order user, user group,
	 * generic group; keys with none of them are dropped. A user or group that cannot be found
	 * aborts the whole list with a server error.
	 */
	private final List<Map<String, Object>> toUserEntries(
            List<? extends ScopeKey> keys,
            RequestContext ctx, Connection conn) throws SQLException, SecResultException, SecSignerException {
		List<Map<String, Object>> details = new LinkedList<>();
		for (ScopeKey key : keys) {
			Map<String, Object> map = new HashMap<>();
			if (key.getUserIdId() != null) {
				SecSignID secSignId = findSecSignId(key.getUserIdId(), ctx, conn);
				if (secSignId == null) {
					throw new SecResultException("Could not find workflow manager/observer user for useridid '" + key.getUserIdId() + "'", HttpURLConnection.HTTP_INTERNAL_ERROR);
				}
				map.put("name", secSignId.getSecSignId());
				map.put("user_type", "user");
				// Only user entries carry the "manager" flag; group entries never have it.
				map.put("manager", isManager(findUser(secSignId.getSecSignId(), ctx, conn)));
			} else if (key.getUserGroupId() != null) {
				UserGroup group = findUserGroup(key.getUserGroupId(), ctx, conn);
				if (group == null) {
					throw new SecResultException("Could not find workflow manager/observer user group for group id '" + key.getUserGroupId() + "'", HttpURLConnection.HTTP_INTERNAL_ERROR);
				}
				map.put("name", group.getName());
				map.put("user_type", "group");
			} else if (key.getGenericGroupId() != null) {
				map.put("name", new GenericGroupService(ctx, getDbAdapter()).getGroupName(key.getGenericGroupId(), conn));
				map.put("user_type", "group");
				map.put("generic", "true");
			}
			if (!map.isEmpty()) {
				details.add(map);
			}
		}
		return details;
	}
	
	
	/**
	 * Returns a Map with the signature annotations for the given workflow portfolio step,
	 * as provided by the portfolio service of the request context.
	 * 
	 * @param pf the workflow portfolio
	 * @param step the workflow portfolio step
	 * @param ctx the request context for data access
	 * @param conn the current DB connection to use
	 * @return Map of IDs to lists of portfolio document signature annotations
	 * @throws SQLException if a database failed
	 * @throws SecResultException if texts are missing or invalid data is found
	 */
	protected Map<Long, List<WflPfDocSigAnnot>> getPortfolioStepAnnotations(WorkflPortfolio pf, WorkflPfStep step, RequestContext ctx, Connection conn) throws SQLException, SecResultException {
		return ctx.getPortfolioService().getStepAnnotationMap(pf, step);
	}
	
	/**
	 * Returns a Map with the signature annotations for the given workflow step.
	 * Annotations without signature annotation data are skipped.
	 * 
	 * @param step the workflow step
	 * @param ctx the request context for data access
	 * @param conn the current DB connection to use
	 * @return Map of workflow step IDs to lists of signature annotations
	 * @throws SQLException if a database failed
	 */
	protected Map<Long, List<WflDocSigAnnot>> getStepSignatureAnnotations(WorkflowStep step, RequestContext ctx, Connection conn) throws SQLException {
		Objects.requireNonNull(step, "Cannot get signature annotation for worklflow step. Workflow step is null.");
		WflDocSigAnnotDao dao = new WflDocSigAnnotDao(ctx, getDbAdapter());
            WflDocSigAnnot example = new WflDocSigAnnot();
		example.setWorkflowStepId(step.getId());
		List<WflDocSigAnnot> annotList = dao.findAnnotations(example, conn);	
            Map<Long, List<WflDocSigAnnot>> map = new LinkedHashMap<>();
		for (WflDocSigAnnot wdsa : annotList) {
			// Annotations without annotation data are skipped, so a step with only such entries
			// yields an empty map.
			if(wdsa.getSigAnnotation() == null) {
				continue;
			}
			// Entries are grouped by step ID in query order; the query is by one step, so at most
			// one key results.
			List<WflDocSigAnnot> sublist = map.computeIfAbsent(wdsa.getWorkflowStepId(),  k -> new ArrayList<>());
			sublist.add(wdsa);
		}

		Logger.logTrace("Found " + map.size() + " signature annotation positions for workflow step with ID '" + step.getId() + "'.");
		return map;
	}
	
	/**
	 * The label comes from the metadata type's "name" entry and is left out when no type is set.
	 */
	public static Map<String, Object> getPortfolioMetaDataMap(WorkflPfMetaData wpmd) throws SecSignerException {
		Map<String, Object> map = toMap(wpmd);
		if(wpmd.getWflMetaDataType() != null) {
			map.put("label", dataTypeToMap(wpmd.getWflMetaDataType()).get("name"));
		}
            map.put("isredirectdata",    WorkflPfMetaDataDao.isRedirectToApplication(wpmd.getName()));
            map.put("iscustomerdata",    WorkflPfMetaDataDao.isReservedName(wpmd.getName()));
            map.put("isappdata", WorkflPfMetaDataDao.isRedirectSetting(wpmd.getName()));
		return map;
	}
	
	protected static Map<String, Object> dataTypeToMap(WflMetaDataType wmtd) throws SecSignerException {
		Map<String, Object> map = toMap(wmtd);
		map.put("datatype", DataTypeBl.getDataTypeName(wmtd.getDataTypeId().intValue()));
		return map;
	}
	
    protected Map<String, Object> getStepDetails(WorkflowStep step, RequestContext ctx, Connection conn) throws SecResultException, SQLException, SecSignerException {
		return stepToMap(step, true, true, true, true, ctx, conn);
	}
	
    protected Map<String, Object> stepToMap(WorkflowStep step, boolean addSigners, boolean addForm, boolean addAuth, boolean addSigPos, RequestContext ctx, Connection conn) throws SecResultException, SQLException, SecSignerException {
		Map<String, Object> map = toMap(step);
		// The first action name is the primary action; any further names are joined into
		// "actionalternatives", so a list of ["a","b"] gives "b, a"... rather "a, b". An empty
		// list fails here.
		List<String> actionNames = ctx.getPortfolioService().getActionNames(step.getWorkflowActionId());
		map.put("action", actionNames.get(0));
		map.put("wflactiontypeid", actionNames.get(0)); 
		map.put("processedbyusername", null);
		if(actionNames.size() > 1) {
			map.put("actionalternatives", actionNames.stream().map(s -> s.toString()).collect(Collectors.joining(", ")));
		} 
		
		if(addAuth) {
			List<Long> auths = BlFactory.getInstance(WflActionOptionDao.class).getAccessTypeIds(step.getWorkflowActionId(), conn);
			// Duplicate access type IDs are removed so the single-entry check below and the
			// alternatives list each see every type once.
			auths = auths.stream().distinct().collect(Collectors.toList());
			// a single access type 1 is left unset
			if(auths.size() == 1 && auths.get(0).intValue() == 1) {
				map.put("auth", null);
			} else {
				Map<String, Object> authMap = new HashMap<>();
				authMap.put("deprecated", Boolean.TRUE);
				// The first access type becomes the primary method; with more than one, all of
				// them, including the first, are listed as alternatives.
				authMap.put("accesstype", auths.get(0));
				authMap.put("access", Boolean.TRUE);
				authMap.put("method", WorkflAccessTypeDao.typeToCode(auths.get(0).intValue()));
				authMap.put("methodaccess", WorkflAccessTypeDao.typeToCode(auths.get(0).intValue()));
				if(auths.size() > 1) {
					authMap.put("methodaccessalternatives", auths.stream().map(id -> WorkflAccessTypeDao.typeToCode(id.intValue())).collect(Collectors.toList()));
				}
				map.put("auth", authMap);
			}
			// The approval types are not deduplicated, unlike the access types above, so repeated
			// IDs reach the alternatives list.
			auths = BlFactory.getInstance(WflActionOptionDao.class).getSigApprovalTypeIds(step.getWorkflowActionId(), conn);
			// a single approval type 1 is left unset
			if (auths.size() == 1 && auths.get(0).intValue() == 1) {
				map.put("sigapproval", null); 
			} else {
				Map<String, Object> sigAuthMap = new HashMap<>();
				sigAuthMap.put("deprecated", Boolean.TRUE);
				sigAuthMap.put("accesstype", auths.get(0));
				sigAuthMap.put("method", WorkflAccessTypeDao.typeToCode(auths.get(0).intValue()));
				sigAuthMap.put("methodconfirm", WorkflAccessTypeDao.typeToCode(auths.get(0).intValue()));
				sigAuthMap.put("confirm", Boolean.TRUE);
				if(auths.size() > 1) {
					sigAuthMap.put("methodconfirmalternatives", auths.stream().map(id -> WorkflAccessTypeDao.typeToCode(id.intValue())).collect(Collectors.toList()));
				}
				map.put("sigapproval", sigAuthMap);
			}
			
			// With only a signature approval, it also serves as the auth entry; with both set, the
			// auth entry is marked as confirmed.
			if(map.get("auth") == null && map.get("sigapproval") != null) {
				map.put("auth", map.get("sigapproval"));
			} else if (map.get("auth") != null && map.get("sigapproval") != null) {
				// if both items are set, it implies confirmation
				Map<String, Object> authMap = MapHelper.getString(map, "auth");
				authMap.put("confirm", Boolean.TRUE);	
			}
		}

		if(addSigPos) {
			List<Map<String, Object>> list = new ArrayList<>();
			Map<Long, List<WflDocSigAnnot>> annotMap = getStepSignatureAnnotations(step, ctx, conn);		
			if(annotMap != null) { 
	                for (Map.Entry<Long, List<WflDocSigAnnot>> e : annotMap.entrySet()) {	
	                	for(WflDocSigAnnot wdsa : e.getValue()) {
	                		list.add(annotToMap(wdsa));
	                	}
	                }
			}
			// An empty position list is stored as null rather than as an empty list.
			if(CollectionUtils.isEmpty(list)) {
				map.put("sigpos", null);
			} else {
				map.put("sigpos", list);
			}
		}
		
		if(addSigners) {
			map.put("signers", stepSignersToMaps(step, ctx, conn));
			map.put("docrestrictions",  stepDocAccessToMaps(step, ctx, conn));
		}
		if(addForm) {
			FormWorkflowStepService service = new FormWorkflowStepService(ctx, getDbAdapter());
			Map<String, Object> formAssociatioData = service.getSignerFormAssociations(step.getId(), conn);
			map.put("form", formAssociatioData);
		} 
		return map;
	}
	
	protected Map<String, Object> getPortfolioStepDetails(WorkflPfStep step, WorkflPortfolio workflPortfolio, RequestContext ctx, Connection conn) throws SecResultException, SQLException, SecSignerException {
		return ctx.getPortfolioService().getStepDetailsMap(step, workflPortfolio);
	}
	
	public static Map<String, Object> messageToMap(WorkflPfMessage wpm, RequestContext ctx, Connection conn) {
		Map<String, Object> map = new HashMap<>();
            map.put("workflpfmessageid",  wpm.getWorkflPfMessageId());
            // A failed name lookup is logged and leaves the full name null, so the message map is
            // still returned.
            String fullName = null;
            try {
                fullName = PortfolioDownloads.describeUser(wpm.getCreatedByUserId(), ctx, conn);
            } catch (SQLException | SecResultException | SecSignerException ex) {
                    Logger.logException(ex);
                    Logger.logError("Error while determining full name for message creator for message " + wpm);
            }
            map.put("createdbyfullname", fullName);
            map.put("createdby",         wpm.getCreatedByUserId());
            map.put("datecreated",       wpm.getDateCreated());
            // Reset so a failed lookup for the modifier does not reuse the creator's name.
            fullName = null;
            try {
                fullName = PortfolioDownloads.describeUser(wpm.getModifiedBy(), ctx, conn);
            } catch (SQLException | SecResultException | SecSignerException ex) {
                    Logger.logException(ex);
                    Logger.logError("Error while determining full name for message author for message " + wpm);
            }
            map.put("modifiedbyfullname", fullName);
            map.put("modifiedby",         wpm.getModifiedBy());
            map.put("datechanged",        wpm.getDateChanged());
            map.put("workflportfolioid",  wpm.getWorkflPortfolioId());
            map.put("workflpfstepid",     wpm.getWorkflPfStepId());
            map.put("messagebody",        wpm.getMessageBody());
		return map;
	}
	
	public static Map<String, Object> signerToMap(WorkflStepSigner signer) {
            return signerToMap(signer, true);
	}
	
	public static Map<String, Object> signerToMap(WorkflStepSigner signer, boolean addBaseData) {
		// Without base data only the signer fields below are set, starting from an empty map.
		Map<String, Object> map = addBaseData ? toMap(signer) : new HashMap<>();
		map.put("signerid", signer.getSignerId());
		map.put("name", signer.getSignerName());
            map.put("title",            signer.getSignerTitle());
            map.put("company",          signer.getSignerCompany());
            map.put("firstname",        signer.getSignerFirstName());
            map.put("lastname",         signer.getSignerLastName());
            map.put("emailaddress",     signer.getEmailAddress());
		Long s_type_id = signer.getWorkflSignerTypeId();
		// The type ID and type name are added only when a signer type is set.
		if(s_type_id != null) {
                map.put("signer_type_id",    s_type_id);
                map.put("signer_type",       SignerType.typeNameOf(s_type_id.intValue()));
		}
		return map;
	}

    protected Map<String, Object> annotToMap(WflDocSigAnnot annot) throws SecSignerException, SecResultException {
        Map<String, Object> map = WorkflowPfDocSigAnnotDao.buildSigPositionMap(annot.getSigAnnotation());
            map.put("tmpltdocid", annot.getWorkflDocTmpltId());
		map.put("signstack", Boolean.FALSE);
		// The annotation ID is added only for stored annotations, so unsaved ones carry no
		// "wfldocsigannotid" key.
		if(annot.getId() != null) {
                map.put("wfldocsigannotid",  annot.getId());
		}
		// An annotation without a document template is a sign-stack position, so "docid" is null
		// and "signstack" is true.
		if(annot.getWorkflDocTmpltId() != null) {
                map.put("docid", annot.getWorkflDocTmpltId());
		} else {
                map.put("docid",     null);
                map.put("signstack", Boolean.TRUE);
		}
		return map;
	}
    
    
    /**
     * Return a list of {@linkplain PDFAnnotationDataItem} based on the given signature positions,
     * the annotations of the given step or a default annotation.
     * 
     * @param pf the portfolio
     * @param step the portfolio step
     * @param docId the docId of the document to annotate
     * @param addDefaultIfEmpty if <code>true</code> a default annotation is added when no other was found
     * @param params the default annotation parameters.  
     * @param ctx the request context for data access
     * @param conn the current DB connection to use
     * @return a list of {@linkplain PDFAnnotationDataItem}
     * @throws SecSignerException if annotation data could not be processed
     * @throws SQLException if a database failed
     * @throws SecResultException if texts are missing or invalid data is found
     */
    protected List<PDFAnnotationDataItem> getAnnotationItems(WorkflPortfolio pf, WorkflPfStep step, Long docId, 
                boolean addDefaultIfEmpty, Map<String, Object> params, RequestContext ctx, Connection conn) throws SQLException, SecResultException, SecSignerException {
        
        // find the ActionType
        int actionTypeValue = -1;
        // With a step, the signature level comes from the step's action; without one, it comes
        // from the "action" parameter. If neither yields a level of zero or more, the request is
        // rejected as a bad request.
        if(step != null) {
            WflActionOptionDao optionDao = new WflActionOptionDao(ctx, null);
            Long actionOptionValue = optionDao.getActionTypeId(step.getWorkflowActionId(), conn);
            actionTypeValue = WorkflActionTypeDao.getSignatureLevel(actionOptionValue.intValue());
        } else {
            Integer type = getIntegerValue("action", params);
             if (type != null) {
                 actionTypeValue = WorkflActionTypeDao.getSignatureLevel(type);
            } 
        }
        if(actionTypeValue < 0 ) {
            throw new SecResultException("Could not get signature annotation type. Neither sent nor found in workflow step.", HttpURLConnection.HTTP_BAD_REQUEST);
        }
        SigAnnotation sigAnnotation = getSigAnnotation(actionTypeValue, ctx, conn);  

        List<PDFAnnotationDataItem> items = new ArrayList<>();
        List<Map<String, Object>> sigPosData = MapHelper.getMapList(params, "sigpos");
        
        // Signature positions from the caller take precedence over those stored on the step; the
        // stored ones are used only when the caller sends none.
        if(!CollectionUtils.isEmpty(sigPosData)) {
            // -- use the annotations provided by the caller that refer to the requested document or to no document
            WorkflDocument doc = getWorkflowDocument(docId, true, ctx, conn);
            for (Map<String, Object> sigPos : sigPosData) {
                if(CollectionUtils.isEmpty(sigPos)) {
                    continue;
                }
                Long reqDocId = MapHelper.getLong(sigPos, "wrkfldocid", "docid");
                // A position with no document ID applies to every document; one with a document ID
                // applies only to the requested document.
                if(reqDocId == null || reqDocId.equals(docId)) {
                    PDFAnnotationDataItem d = createSignatureAnnotation(sigPos, sigAnnotation, ctx, conn, doc);
                    if(d!= null) {
                        items.add(d);
                    }
                }
            }
        } else if(step != null){
            // check if this is a step that already has annotations
            Map<Long, List<WflPfDocSigAnnot>> annMap = getPortfolioStepAnnotations(pf, step, ctx, conn);
            List<WflPfDocSigAnnot> annotations = annMap.get(step.getId());
            if(CollectionUtils.isNotEmpty(annotations)) {
                PDFAnnotationDataItem item = null;
                for (WflPfDocSigAnnot ann : annotations) {
                    if(ann.getSigAnnotation() == null) {
                        continue;
                    }
                    // A stored annotation tied to a specific document, and not signed in stack, is
                    // used only for that document. Stack annotations, and annotations without a
                    // document, apply to every document.
                    if(!ann.getSignInStack() && ann.getWorkflDocumentId() != null) {
                        if(ann.getWorkflDocumentId().equals(docId)) {
                            item = createAnnotationItem(ann.getSigAnnotation(), params);
                            item.setIsEndorsement(ann.getEndorsement());
                            item.setIsInitials(ann.getInitials());
                            items.add(item);
                        }
                    } else {
                        items.add(createAnnotationItem(ann.getSigAnnotation(), params)); 
                    }
                }
            }
        }

        // fall-back w/o restriction we create an annotation 
        // and potentially apply the default values
        if(items.isEmpty()) {
            if(addDefaultIfEmpty) {
                items.add(createDefaultAnnotationItem(params));
            }
        }
        return items;
    }

	/**
	 * Returns a signature annotation based on the given data.
	 * If the data is <code>null</code> a default one is returned.
	 * 
	 * @param data the serialized signature annotation to use
	 * @param params the default values to use
	 * @return a parsed PDFAnnotationDataItem or a default one if data is <code>null</code>
	 * @throws SecResultException if texts are missing or invalid data is found
	 * @throws SecSignerException if data could not be parsed
	 */
	protected static PDFAnnotationDataItem createAnnotationItem(String data, Map<String, Object> params) throws SecSignerException, SecResultException {
	    // A null serialized annotation falls back to the default built from params instead of
	    // failing to parse.
	    if(data == null) {
            return createDefaultAnnotationItem(params);
	    }

        return PdfAnnotationDataMapper.parseItem(data);
	}
	
	/**
	 * Returns the number of documents that have been signed by the current user and are included in the
	 * given documents list and whose history has one of the given states
	 * <p>
	 * The documents must all belong to a workflow portfolio.
	 * 
	 * 
	 * @param wflPortfolio the workflow portfolio.
	 * @param workflPfStep the workflow portfolio step
	 * @param docs the documents. No signatures on other documents will be taken.
         * @param statusIds the states of the history entries
	 * @param ctx the request context for data access
	 * @param conn the current DB connection to use
	 * @return the number of total signed documents.
	 * @throws SecSignerException if the query pattern could not be set
	 * @throws SQLException if a database failed
	 */
	protected long countSignedDocuments(WorkflPortfolio wflPortfolio, WorkflPfStep workflPfStep, List<? extends DocumentTemplate> docs, int[] statusIds, RequestContext ctx, Connection conn) throws SecSignerException, SQLException {
            // find the history entries in which the current user has signed a document
            WorkflowHistoryService hService =  new WorkflowHistoryService(ctx, getDbAdapter());
            List<?> histList;
            // External sessions count signatures by the signer's user ID, all other sessions by
            // the current user's ID.
            if(session instanceof ExternalSession) {
                WflPfStepSigner signer = ((ExternalSession)session).getSigner();
                histList = hService.findHistoriesForUser(
                                wflPortfolio.getId(), 
                                signer.getSignerUserId(), 
                                statusIds, 
                                WorkflPfStatusDao.signedStatusIds,
                                conn);
            } else {
                Long userID = getCurrentUserId();
                histList = hService.findHistoriesForUser(wflPortfolio.getId(), userID, statusIds, WorkflPfStatusDao.signedStatusIds, conn);
            }
            // With no matching history entries the document query is skipped and the count is
            // zero.
            if(histList.isEmpty()) {
                return 0;
            }

            WorkflDocHistoryDao service = new WorkflDocHistoryDao(ctx, getDbAdapter());
            List<Long> historyIds = BaseDao.getIdList(histList);

            WorkflDocHistory w = new WorkflDocHistory();
            w.setWflStepDocSign(Boolean.TRUE);
            try {
                // The history ID condition limits the count to documents signed in the histories
                // found above.
                w.addCondition("workflowHistoryId", 12, historyIds);
            } catch (BoException ex) {
                throw new SecSignerException("Cannot set QBE pattern for workflowHistoryId in WorkflDocHistory: " + ex.getMessage(), ex);
            }
            // we only count the documents that were signed and belong to the given documents
            if(!CollectionUtils.isEmpty(docs)) {
                Set<Long> ids = docs.stream().map(doc -> doc.getDocumentId()).collect(Collectors.toSet());
                try {
                    w.addCondition("documentId", 12, ids);
                } catch (BoException ex) {
                    throw new SecSignerException("Cannot set QBE pattern for workflDocumentId in WorkflSignedDoc pattern: " + ex.getMessage(), ex);
                }
            }
            return service.countByHistory(w, conn);   
	}
	
	/**
	 * Returns a list of document IDs belonging to the given workflow portfolio.
	 * @param pf the workflow portfolio
	 * @param ctx the request context for data access
	 * @param conn the current DB connection to use
	 * @return a list of documents
	 * @throws SecSignerException if the IDs could not be determined
	 * @throws SQLException on database access error
	 */
	protected List<Long> getPortfolioDocumentIds(WorkflPortfolio pf, RequestContext ctx, Connection conn) throws SecSignerException, SQLException {
            // Despite the method name, the result is the IDs of the portfolio steps found for the
            // portfolio.
            WorkflPfStepDao dao = new WorkflPfStepDao(ctx, getDbAdapter());
            List<?> portfolioSteps =  dao.findStepIdsByPortfolio(pf.getId(), conn);
		List<Long> stepIds = BaseDao.getIdList(portfolioSteps); 
		return stepIds;
	}
	
	
	/**
	 * Checks if the given workflow portfolio has the given status.
	 * <p>
	 * If the state is not the required one a HTTP status code 500 SecResultExcepiton
	 * is thrown, explaining the portfolio state.
	 * 
	 * @param pf the workflow portfolio
	 * @param allowedState the status the portfolio must have
	 * @throws SecResultException if the portfolio has not the required status.
	 */
	protected void checkPortfolioState(WorkflPortfolio pf, int allowedState) throws SecResultException {
		// -1 disables the owner-specific state, so only allowedState is accepted.
		checkPortfolioStateAllowed(pf, allowedState, -1);
	}
	
	/**
	 * Checks if the given workflow portfolio has the given status or a status relevant for the owner of the portfolio.
	 * <p>
	 * If the state is not the required one or the portfolio is owned by the current user and in the allowed user state
	 * a HTTP status code 500 SecResultExcepiton is thrown, explaining the portfolio state.
	 * 
	 * @param pf the workflow portfolio
	 * @param allowedState the state the portfolio must have
	 * @param userAllowedState the state that is allowed for the owner of the portfolio. -1 if none exists.
	 * @throws SecResultException if the portfolio has not the allowed status of if the current user is the owner and has not the user allowed state.
	 */
	protected void checkPortfolioStateAllowed(WorkflPortfolio pf, int allowedState, int userAllowedState) throws SecResultException {
		int id = pf.getId().intValue(); 	
		int status =  pf.getPortfolioState();
		int state = pf.getWorkflPfStatusId();
		Logger.logTrace("Check status of portfolio with ID '" + id + "' with state '" + WorkflPfStatusDao.getStatusDescription(state) + "' and status '" + WorkflPfStatusDao.getStatusDescription(status) + "' for allowed " + allowedState + " and user allowed " + userAllowedState +" states.");
		// A state of zero or below never passes the general check, even when allowedState matches
		// it.
		if(state  > 0 && state == allowedState) {
			return;
		}
		// Passing -1 or any value of zero or below turns off the owner check, which is how
		// checkPortfolioState limits itself to allowedState.
		if(userAllowedState > 0) {
			// check if current user is responsible for portfolio
			Long userId = pf.getOwnerId();
			if(session instanceof ExternalSession) {
				if(userId != null && userId.equals(((ExternalSession)session).getSessionUserId())) {
					if(state == userAllowedState) {
						return;
					}
				}
			} else {
				if(userId != null && userId.equals(getCurrentUserId())) {
					if(state == userAllowedState) {
						return;
					}
				}
			}
		}
		// Reached when neither check returned; the portfolio ID, state and status go into the
		// error message.
		throwPortfolioStateError(id, state, status);
	}
	
	/**
	 * Checks if the given workflow portfolio has one of the allowed status.	
	 * <p>
	 * If the state is not the required one a HTTP status code 500 SecResultExcepiton
	 * is thrown, explaining the portfolio state.
	 * 
	 * @param pf the workflow portfolio
	 * @param allowedStates array with allowed states
	 * @param userAllowedStates array with allowed states in case the current user is the portfolio owner
	 * @throws SecResultException if the portfolio has not the required status.
	 */
	protected void checkPortfolioStateLists(WorkflPortfolio pf, int[] allowedStates, int[] userAllowedStates) throws SecResultException {
		int id = pf.getId().intValue(); 	
		int status =  pf.getPortfolioState();
		int state = pf.getWorkflPfStatusId();
		Logger.logTrace("Check status of portfolio with ID '" + id + "' with state '" + WorkflPfStatusDao.getStatusDescription(state) + "' and status '" + WorkflPfStatusDao.getStatusDescription(status) + "' for allowed " + Arrays.toString(allowedStates) + " and user allowed " + Arrays.toString(userAllowedStates) +" states.");
		// A null allowed-states array skips the general check, so only the owner check below can
		// pass the portfolio.
		if(allowedStates != null) {
			for(int a : allowedStates) {
				if(state  == a) {
					return;
				}
			}
		}
		// Owner states apply only when the portfolio owner matches the current user; external
		// sessions compare against the session user, other sessions against the current user ID.
		if(userAllowedStates != null) {
			// check if current user is responsible for portfolio
			Long userId = pf.getOwnerId();
			if(session instanceof ExternalSession) {
				if(userId != null && userId.equals(((ExternalSession)session).getSessionUserId())) {
					for(int a : userAllowedStates) {
						if(state  == a) {
							return;
						}
					}
				}
			} else {
				Long currentUserId = getCurrentUserId();
				if(userId != null && userId.equals(currentUserId)) {
					for(int a : userAllowedStates) {
						if(state  == a) {
							return;
						}
					}
				}
			}
		}
		
		throwPortfolioStateError(id, state, status);
	}

	/**
	 * Throws a HTTP status code 500 SecResultException with an adequate message.
	 * <p>
	 * Normally this method implies an error and so it is not necessary to check in before calling this method.
	 * 
	 * @param id the worklfow portfolio ID
	 * @param state the worklfow portfolio state
	 * @param status the worklfow portfolio status
	 * @throws SecResultException with an adequate message for the given parameters
	 */
	private static void throwPortfolioStateError(int id, int state, int status) throws SecResultException {
		// Known states get a specific message; every other state reports both the state and the
		// status descriptions. Every branch throws, so the method never returns normally.
		switch(state) {
		case 1:
			throw new SecResultException("Workflow portfolio with ID '" + id + "' was not yet started.", HttpURLConnection.HTTP_INTERNAL_ERROR);
		case 3:
			throw new SecResultException("Workflow portfolio with ID '" + id + "' is already finished or was rejected/denied/canceled.", HttpURLConnection.HTTP_INTERNAL_ERROR);
		case 6:
			throw new SecResultException("Workflow portfolio with ID '" + id + "' is already pending." , HttpURLConnection.HTTP_INTERNAL_ERROR);
		case 7:
			throw new SecResultException("Workflow portfolio with ID '" + id + "' is locked."  , HttpURLConnection.HTTP_INTERNAL_ERROR);
		default:
			throw new SecResultException("Workflow portfolio with ID '" + id + "' is in state '" + WorkflPfStatusDao.getStatusDescription(state) + "' and status '" + WorkflPfStatusDao.getStatusDescription(status) +"'" , HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
	}
	
	
	/**
	 * Checks if the given signature is valid for the given document.
	 * 
	 * @param document the document that was signed
	 * @param signature a signature of the document
	 * @param ctx the request context for data access
	 * @param conn the current DB connection to use
	 * @return <code>true</code> if the signature can be verified. <code>false</code> otherwise.
	 */
	protected boolean isSignatureValid(byte[] document, byte[] signature, RequestContext ctx, Connection conn) {
		ResVerifySignature res = verifySignature(document, signature, false, ctx, conn);
		// Only status code 0 counts as valid; a null result or the -1 error result from
		// verifySignature both give false.
		if(res == null || res.getStatusCode() != 0) {
			return false;
		}
		return true;	
	}
	
	/**
	 * Verifies a document signature and returns the result object.
	 * 
	 * @param document the document that was signed
	 * @param signature a signature of the document
	 * @param returnCertificate if <code>true</code> the signers certificates are returned.
	 * @param ctx the request context for data access
	 * @param conn the current DB connection to use
	 * @return the verification result; on failure a result with status code -1 and the error message
	 */
	protected ResVerifySignature verifySignature(byte[] document, byte[] signature, boolean returnCertificate, RequestContext ctx, Connection conn) {
		DocumentSig ds = new DocumentSig();
		ds.setSignature(signature);
		ds.setDocument(document);
		ReqVerifySignature rvs = new ReqVerifySignature();
		rvs.setDocumentSig(new DocumentSig[]{ds});
		rvs.setReturnSignersCert(returnCertificate);
		rvs.setEnableSignatureEvidencePreservation(true);
		rvs.setEnforceAlgSuitability(false);
		rvs.setGenerateVerifyReportsPDF(false);
		rvs.setGenerateOverallVerifyReportPDF(false);
		rvs.setRequireNonRepudiationFlag(false);
		rvs.setVerifyAll(true);
		SecSignatureService service = new SecSignatureService(ctx, getDbAdapter());
		WorkflowSettingsDao wsDao = new WorkflowSettingsDao(ctx, getDbAdapter());
		try {
			// The single setting "verifyacceptqualsigonly" drives both the qualified certificate
			// and the qualified signature creation device requirement; a missing or non-"true"
			// value parses to false.
			boolean requirePrivKeyInQualifiedSignatureCreationDevice = Boolean.parseBoolean(wsDao.getSettingValue("verifyacceptqualsigonly", getOrgId2(), conn));
			rvs.setRequireQualifiedCert(requirePrivKeyInQualifiedSignatureCreationDevice);
			rvs.setRequirePrivKeyInQualifiedSignatureCreationDevice(requirePrivKeyInQualifiedSignatureCreationDevice);
			ResVerifySignature res = service.verifyDocumentSignatures(rvs, getOrgId2(), false, conn);
			Logger.logInfo("Signature verification result: SecPKIStatus=" + res.getStatusCode());
			return res;
		}
		catch(Exception ex) {
			Logger.logExceptionWithMessage(ex, "Could not verify the workflow signature: " + ex.getMessage());
			return new ResVerifySignature(-1, "Could not verify the workflow signature: " + ex.getMessage());
		}
	}
	
	/**
	 * Returns a list of maps each representing the workflow document relevant data.
	 * <p>
	 * Each entry of the list represents a document and includes the information of the document
	 * itself, as well as the signature data that applies for the document. An augmented signature
	 * found in the signature data is stored for the document.
	 * 
	 * @param signedDocuments a list of documents which are all signed.
         * @param ctx the request context for data access
         * @param conn the current DB connection to use
	 * @return list of maps with document information and signature data.
	 *
	 * @throws SecSignerException if the document data could not be processed
	 * @throws SecResultException if text is missing or data is wrong
	 * @throws SQLException if a database failed
	 */
	protected List<Map<String, Object>> getSignedDocumentDetails(List<? extends DocumentTemplate> signedDocuments, RequestContext ctx, Connection conn) throws SQLException, SecResultException, SecSignerException {
		// find all the documents and their signatures
		List<Map<String, Object>> docList = new ArrayList<>(signedDocuments.size());
		for(DocumentTemplate doc : signedDocuments) {
			Map<String, Object> map = toMap((BusinessObject) doc);
			Map<String, Object> docInfo = getDocumentInfoBasic(doc, ctx, conn);
			byte[] newSig = null;
			Map<String, Object> sigInfo = MapHelper.getString(docInfo, "sigcheck");
			if(sigInfo != null && sigInfo.containsKey("augmentedSig")) {
				// The augmented signature bytes are removed from the signature info before it is
				// merged into the returned map, so the raw bytes are persisted but not returned to
				// the caller.
				newSig = (byte[])sigInfo.remove("augmentedSig");
			}
			// This runs for every document, including those with no augmented signature, in which
			// case it returns at once.
			updateAugmentedSignature(newSig, doc, ctx, conn);
			map.putAll(docInfo);
			docList.add(map);
		}
		return docList;
	}
	
	private final void updateAugmentedSignature(byte[] newSig, DocumentTemplate template, RequestContext ctx, Connection conn) throws SecSignerException, SQLException, SecResultException {
		// A null signature means verification produced no augmented signature, so nothing is
		// written.
		if(newSig == null) {
			return;
		}
		// Only workflow documents can be written back; other template types get a warning and keep
		// their old signature.
		if(!(template instanceof WorkflDocument)) {
			Logger.logWarning("Could not update the augmented signature in workflow document " + template.getDocumentId() + " since it is of type " + template.getClass().getName());
		} else {
			try {
				WorkflDocumentDao dao = new WorkflDocumentDao(ctx, getDbAdapter());
				// update only if the new signature has the same format as the stored signature or document
				if(StringUtil.isPdf(template.getSignature()) && StringUtil.isPdf(newSig)
					|| StringUtil.isDerSequence(template.getSignature()) && StringUtil.isDerSequence(newSig)) {
					dao.updateSignatureData(template.getDocumentId(), newSig, conn);
				} else if(StringUtil.isPdf(template.getDocumentData()) && StringUtil.isPdf(newSig)) {
					dao.updateDocumentData(template.getDocumentId(), newSig, conn);	
				} else {
					Logger.logWarning("Could not update the augmented signature in workflow document " + template.getDocumentId() + " since the augmented signature is another document type as signature or document." );
				}
			} catch (IOException ex) {
				throw serverErrorWithCause("Cannot update signature data for workflow document", ex);
			}
		}
	}
	
	/**
	 * Returns the total size of the byte[] of all documents as a String with trailing MB
	 * 
	 * @param docs the documents
         * @return the total size of the byte[] of all documents as a String with trailing MB
	 */
	protected static String formatTotalSize(List<? extends DocumentTemplate> docs) {
		long bytes =  WorkflDocumentDao.sumFileSizes(docs);
		NumberFormat numFormat = NumberFormat.getNumberInstance(Locale.ROOT);
		numFormat.setMaximumFractionDigits(2);
		numFormat.setGroupingUsed(false);
		// Bytes are divided by 1024*1024 and printed with at most two decimals and no grouping
		// under Locale.ROOT, so 3670016 bytes gives "3.5 MB" and 1000 bytes gives "0 MB".
		return numFormat.format(bytes / (1024f*1024f)) + " MB"; 
	}

}
