package welroren.secsignersigg;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPfUpldDoc;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowStep;

public abstract class WorkflowPortfolioBase extends WorkflowPortalBase{
	
	
	/**
	 * Builds the edit settings of a signature annotation for one step; "action" may be given
	 * either as a numeric action ID or as an action name, and both forms end up as the same ID.
	 */
	protected SigAnnotationTo buildSigAnnotationEdit(Map<String, Object> sigDescr, Long stepId,
			UserSession ush, Connection conn) throws ServiceException, SQLException {
		SigAnnotationTo retval = new SigAnnotationTo();
		retval.setSigAnnotationEdit(readFlag("sigannotationedit", sigDescr));
		Long annottype;
		if (MapHelper.isLong(sigDescr, "action")) {
			annottype = MapHelper.getLong(sigDescr, "action");
		} else {
			annottype = WorkflActionTypeDao.actionIdOf(MapHelper.getValue(sigDescr, "action"));
		}
		retval.setAccessType(resolveAccessType(WorkflActionTypeDao.typeOf(annottype.intValue()), ush, conn)); // access type for the signature
		retval.setStepId(stepId);
		return retval;
	}
	
	/**
	 * Resolves which document a signature position refers to and builds its settings. For
	 * portfolios "docid" names a template document; otherwise it names a workflow document unless
	 * it matches "tmpltdocid".
	 */
	protected SettingsTo buildSigAnnotation(SigAnnotationTo retval, Map<String,Object> inparm,
			Map<String,Long> wrkfldocmap, Map<Long, Long> tmpltdocmap, boolean isportfolio, UserSession ush, Connection conn) throws HttpStatusException, SQLException, ServiceException {
		SettingsTo sett = new SettingsTo();
		sett.setSignStack(Boolean.valueOf(SoapUtils.isTrue(readFlag("signstack", inparm)))); // signature stack
		sett.setEndorsement(Boolean.valueOf(SoapUtils.isTrue(MapHelper.getFlag(inparm,"endorsement", "isEndorsement"))));
		sett.setInitials(Boolean.valueOf(SoapUtils.isTrue(MapHelper.getFlag(inparm, "initials", "isInitials"))));
		
		Long wrkfldocid = null;
		Long tmpltdocid = null;
		DocumentTemplate templ = null;
		boolean templável = false;
		
		if (isportfolio) {
			//in this case "docid" specifies a template ID and wrkfldocid is null
			tmpltdocid = MapHelper.getLong(inparm,"tmpltdocid","docid");
			if (tmpltdocid != null) {
				templ = loadTemplateDocument(tmpltdocid,true,ush,conn);
				templável = true;
			}
		} else {
			Long tmpltdocid2 = MapHelper.getLong(inparm,"tmpltdocid");
			Long wrkfldocid2 = MapHelper.getLong(inparm,"docid");
			// The template branch is taken only when "tmpltdocid" is set and "docid" is absent or
			// carries the same value; any other combination treats the position as referring to a
			// workflow document.
			if ((tmpltdocid2 != null) && ((wrkfldocid2 == null) || (tmpltdocid2.equals(wrkfldocid2)))) {
				tmpltdocid = MapHelper.getLong(inparm,"tmpltdocid");
				if (tmpltdocid != null) {
					templ = loadTemplateDocument(tmpltdocid,true,ush,conn);
					templável = true;
				}
			} else {
				wrkfldocid = MapHelper.getLong(inparm,"wrkfldocid","docid");
				// Without an explicit ID the document is looked up by "docname" among the files
				// sent with the request; if no name is given or it is not in the map, the ID stays
				// null and the settings fall back to a stack signature below.
				if ((wrkfldocid == null) && (wrkfldocmap != null)) { //get the document ID from the file name
					String docname = MapHelper.getValue(inparm, "docname");
					if (!StringUtil.isNullOrEmpty(docname))
						wrkfldocid = wrkfldocmap.get(docname);
					if (wrkfldocid == null)
						Logger.warn("Did not find a document mapped to the filename '"+docname+"' in files which have been sent:" + wrkfldocmap);
				}
				if (wrkfldocid != null) {
					// When the workflow document was created from a template document, the mapped
					// ID replaces the one from the request before the document is loaded.
					if ((tmpltdocmap != null) && (tmpltdocmap.get(wrkfldocid) != null))
						wrkfldocid = tmpltdocmap.get(wrkfldocid);
					templ = loadWorkflowDocument(wrkfldocid,true,true,ush,conn);
				}
			}
		}
		// The portfolio check applies only to workflow documents: template documents are exempt,
		// and so is a target whose portfolio ID is still null. A document from another portfolio
		// is rejected with status 400 before any settings are returned.
		if (!isportfolio && !templável && (retval.getPortfolioId() != null) && (templ != null) && !SoapUtils.isEqual(templ.getPortfolioId(), retval.getPortfolioId())) {
			throw new HttpStatusException("Try to set a signature annotation position for a document '"+templ.getName()+"' "+
					"from portfolio '"+templ.getPortfolioId()+"' which does not belong to the portfolio with ID '"+retval.getPortfolioId()+"'.",400);			
		}
		// With neither ID set, the settings carry no document and the annotation is treated as
		// part of the signature stack; the rectangle and step ID are still filled in.
		if ((wrkfldocid == null) && (tmpltdocid == null)) {
			Logger.debug("No document ID found in signature position map. Assume stack signature.");
		} else {
			sett.setWorkflowDocId(wrkfldocid);
			sett.setTemplateDocId(tmpltdocid);
		}
		// The position is computed against the loaded document, which is null when no document ID
		// was resolved.
		sett.setRect(AnnotationRect.fromPosition(buildAnnotationPosition(inparm,retval.getAccessType(),ush, conn, templ), true));
		sett.setStepId(retval.getStepId());
		return sett;
	}
	
	
	private final void deleteSignatureEdits(Long stepid, UserSession ush, Connection conn) throws ServiceException, SQLException {
		WorkflAccessDao sigdao = new WorkflAccessDao(ush, getDaoConfig());
		sigdao.deleteSignatureEdits(stepid,conn);
	}
	
	private final void deleteSignRequests(Long stepid, UserSession ush, Connection conn) throws ServiceException, SQLException {
		WorkflAdminDao sigdao = new WorkflAdminDao(ush, getDaoConfig());
		sigdao.deleteSignRequests(stepid,conn);
	}
	
	private final void deleteUploadDocuments(Long stepid, UserSession ush, Connection conn) throws ServiceException, SQLException {
		WorkflowManagerService updao = new WorkflowManagerService(ush, getDaoConfig());
		updao.deleteUploadDocuments(stepid,conn);
	}

	
	private final void deleteDocumentAccess(Long stepid, UserSession ush, Connection conn) throws ServiceException {
		WorkflPfManagerDao rstdao = new WorkflPfManagerDao(ush, getDaoConfig());
		rstdao.deleteDocumentAccess(stepid,conn);
	}
	
	
	private final void deleteStepAssignments(Long stepid, UserSession ush, 
			Connection conn) throws ServiceException {
		WorkflPfObserverDao assobo = new WorkflPfObserverDao(ush,getDaoConfig());
		assobo.deleteStepAssignments(stepid,conn);
	}
	
	
	/**
	 * Creates and stores a workflow step from a request map. An empty or null map yields null
	 * without touching the database; a missing "action" fails with 400, an action not allowed by
	 * the tenant config with 493.
	 */
	protected WorkflowStep createWorkflowStep(Long workflowid, Map<String,Object> stepdesc, int position, 
			boolean excludeRealizations, boolean excludeDocuments, UserSession ush, Connection conn) 
	throws HttpStatusException, ServiceException, SQLException {
		WorkflowStep retval = null;
		if ((stepdesc == null) || stepdesc.isEmpty())
			return retval;
		if (stepdesc.get("action") == null) {
			throw new HttpStatusException("No 'action' is specified for workflow step " +stepdesc+".", 400);
		}
		Long annottype;
		if (MapHelper.isLong(stepdesc, "action")) {
			annottype = MapHelper.getLong(stepdesc, "action");
		} else {
			annottype = WorkflActionTypeDao.actionIdOf(MapHelper.getValue(stepdesc, "action"));
		}
		Workflow wf = loadWorkflow(workflowid,ush,conn);
		if (!loadWorkflowConfig(getTenantId(), ush, conn).isActionAllowed(annottype.intValue())) {
			throw new HttpStatusException(
					"Cannot create workflow step. Workflow step action '" + 
							WorkflActionTypeDao.nameOf(annottype.intValue())
					+"' is not allowed by workflow config.", 493);
		}
		Long realization = getAccessMethod(stepdesc);
		Long access = getConfirmMethod(stepdesc);
		List<String> confirmMethods = null;
		Map<String,Object> auth = MapHelper.getValue(stepdesc, "auth");
		if ((auth != null) && auth.containsKey("methodconfirmalternatives")) {
			confirmMethods = (List<String>)auth.get("methodconfirmalternatives");
		}
		String actionalternatives = null;
		if (stepdesc.containsKey("actionalternatives"))
			actionalternatives = MapHelper.getValue(stepdesc, "actionalternatives");
		List<String> accessMethods = null;
		if ((auth != null) && auth.containsKey("methodaccessalternatives")) {
			accessMethods = (List<String>)auth.get("methodaccessalternatives");
		}
		Long actionno;
		// A single action row is stored only when no alternatives of any kind are given; as soon
		// as one list is present, the missing lists default to a single entry holding the plain
		// value.
		if ((actionalternatives == null) && (confirmMethods == null) && (accessMethods == null)){
			try {
				actionno = new WorkflowActionDao(ush, getDaoConfig()).insertAction(realization, annottype, 
						access,true,conn);
			} catch (StoreException e1) {
				Logger.error(e1);
				throw new SQLException("Can't insert WorkflowAction: " + e1.getMessage());
			}
		} else {
			List<Long> actiontypes;
			if (actionalternatives != null) {
				// Alternatives arrive as a comma separated list of numeric IDs, e.g. "3, 7"
				// becomes [3, 7]; a non-numeric entry throws NumberFormatException.
				String[] act = actionalternatives.split(",");
				actiontypes = Arrays.stream(act).map(m -> Long.valueOf(m.trim())).collect(Collectors.toList());
			} else {
				actiontypes = Collections.singletonList(annottype);
			}
			List<Long> methodstype;
			if (confirmMethods != null) {
				methodstype = confirmMethods.stream().map(m -> (long) WorkflAccessTypeDao.methodIdOf(m)).collect(Collectors.toList());
			} else {
				methodstype = Collections.singletonList(access);
			}
			List<Long> accesstype;
			if (accessMethods != null) {
				accesstype = accessMethods.stream().map(m -> (long) WorkflAccessTypeDao.methodIdOf(m)).collect(Collectors.toList());
			} else {
				accesstype = Collections.singletonList(realization);
			}
			try {
				actionno = new WorkflowActionDao(ush, getDaoConfig()).insertActionAlternatives(accesstype, actiontypes, 
						methodstype,conn);
			} catch (StoreException e1) {
				Logger.error(e1);
				throw new SQLException("Can't insert WorkflowAction: " + e1.getMessage());
			}
		}
		WorkflowStepDao stepbo = new WorkflowStepDao(ush, getDaoConfig());
		retval = new WorkflowStep();
		retval.setWorkflowId(wf.getId());
		retval.setPosition(Long.valueOf(position));
		Date creationtime = new Date();
		Long createdby = getCurrentUserId();
		retval.setCreationTime(creationtime); //creationtime;
		retval.setCreatedBy(createdby); //createdby
		retval.setUpdatedBy(createdby); //updatedby
		retval.setUpdateTime(creationtime); //updatetime	
		retval.setActionId(actionno);
		retval.setDescription(MapHelper.getValue(stepdesc,"description"));
		
		
		
		
		retval.setWelcomeNote(MapHelper.getValue(stepdesc,"welcomenote"));
		retval.setNote(MapHelper.getValue(stepdesc,"note"));
		retval.setNoteEdit(readFlag("noteedit",stepdesc));

		retval.setUploadNote(MapHelper.getValue(stepdesc,"uploadnote"));
		try {
			stepbo.insertStep(retval, conn);
		} catch (StoreException e) {
			throw wrapStoreException("Cannot save the workflow step", e);
		}
		// Realizations are added only when the flag is true, and the same holds for document
		// access further down.
		if (excludeRealizations)
			addRealizations(retval,stepdesc,ush,conn);
		final List<Map<String,Object>> signers = (List<Map<String,Object>>) MapHelper.getValue(stepdesc, "signers");
		if (signers != null){
			// direct signature
			if ((signers.size() > 1) && SoapUtils.isTrue(wf.getDirectSign())) {
				throw new HttpStatusException("Direct sign requests cannot contain more than one signer",400);
			}
			final String mailsender = MapHelper.getValue(stepdesc,"mailsender");
			final String mailsubject = MapHelper.getValue(stepdesc, "mailsubject");
			final String mailtext = MapHelper.getValue(stepdesc, "mailtext");

			// The step level mail fields are copied into every signer map, overwriting any
			// per-signer values, and the caller's maps are changed in place.
			for (Map<String,Object> signer : signers) {
				signer.put("mailsender", mailsender);
				signer.put("mailsubject", mailsubject);
				signer.put("mailtext", mailtext);
				addSigner(retval,null,signer,null,ush,conn);
			}
		}
		if (excludeDocuments)
			createDocumentAccess(retval,stepdesc,ush,conn);
		return retval;
	}
	
	/**
	 * Portfolio counterpart of createWorkflowStep: the step is stored inactive and additionally
	 * gets upload requests, signature annotations, a procuration and the document map.
	 */
	protected WorkflPfStep createPortfolioStep(WorkflPortfolio portfolio, Map<String,Object> stepdesc, 
			int position, Map<String, Long> wrkfldocmap, 
			Map<String,Object> loginparms, List<Map<String, Object>> remappedUsers, Map<String,Object> dowloadoutput, boolean excludedocs,
			UserSession ush, Connection conn) throws HttpStatusException, ServiceException, SQLException {
		WorkflPfStep retval = null;
		if ((stepdesc == null) || stepdesc.isEmpty())
			return retval;
		if (stepdesc.get("action") == null) {
			throw new HttpStatusException("No 'action' is specified for workflow step " +stepdesc+".", 400);
		}
		Long annottype;
		if (MapHelper.isLong(stepdesc, "action")) {
			annottype = MapHelper.getLong(stepdesc, "action");
		} else {
			annottype = WorkflActionTypeDao.actionIdOf(MapHelper.getValue(stepdesc, "action"));
		}
		if (!loadWorkflowConfig(getTenantId(), ush, conn).isActionAllowed(annottype.intValue())) {
			throw new HttpStatusException(
					"Cannot create workflow step. Workflow step action '" + 
							WorkflActionTypeDao.nameOf(annottype.intValue())
					+"' is not allowed by workflow config.", 493);
		}
		Long realization = getAccessMethod(stepdesc);
		Long access = getConfirmMethod(stepdesc);
		List<String> confirmMethods = null;
		Map<String,Object> auth = MapHelper.getValue(stepdesc, "auth");
		if ((auth != null) && auth.containsKey("methodconfirmalternatives")) {
			confirmMethods = (List<String>)auth.get("methodconfirmalternatives");
		}
		String actionalternatives = null;
		if (stepdesc.containsKey("actionalternatives")) {
			// Unlike the workflow variant, any non-null value is accepted here and turned into
			// text, so a numeric single alternative also works.
			Object val = stepdesc.get("actionalternatives");
			if (val != null)
				actionalternatives = val.toString();
		}
		List<String> accessMethods = null;
		if ((auth != null) && auth.containsKey("methodaccessalternatives")) {
			accessMethods = (List<String>)auth.get("methodaccessalternatives");
		}
		Long actionno;
		if ((actionalternatives == null) && (confirmMethods == null) && (accessMethods == null)){
			try {
				actionno = new WorkflowActionDao(ush, getDaoConfig()).insertAction(realization, annottype, 
						access,true,conn);
			} catch (StoreException e1) {
				Logger.error(e1);
				throw new SQLException("Can't insert WorkflowAction: " + e1.getMessage());
			}
		} else {
			List<Long> actiontypes;
			if (actionalternatives != null) {
				String[] act = actionalternatives.split(",");
				actiontypes = Arrays.stream(act).map(m -> Long.valueOf(m.trim())).collect(Collectors.toList());
			} else {
				actiontypes = Collections.singletonList(annottype);
			}
			List<Long> methodstype;
			if (confirmMethods != null) {
				methodstype = confirmMethods.stream().map(m -> (long) WorkflAccessTypeDao.methodIdOf(m)).collect(Collectors.toList());
			} else {
				methodstype = Collections.singletonList(access);
			}
			List<Long> accesstype;
			if (accessMethods != null) {
				accesstype = accessMethods.stream().map(m -> (long) WorkflAccessTypeDao.methodIdOf(m)).collect(Collectors.toList());
			} else {
				accesstype = Collections.singletonList(realization);
			}
			try {
				actionno = new WorkflowActionDao(ush, getDaoConfig()).insertActionAlternatives(accesstype, actiontypes, 
						methodstype,conn);
			} catch (StoreException e1) {
				Logger.error(e1);
				throw new SQLException("Can't insert WorkflowAction: " + e1.getMessage());
			}
		}
		
		Date creationtime = new Date();
		Long createdby = getCurrentUserId();		
		WorkflPfStepDao pfstepdao = new WorkflPfStepDao(ush, getDaoConfig());
		retval = WorkflPfStepDao.newStep();
		retval.setPosition(Long.valueOf(position));
		retval.setCreationTime(creationtime); //creationtime;
		retval.setCreatedBy(createdby); //createdby
		retval.setUpdatedBy(createdby); //updatedby
		retval.setUpdateTime(creationtime); //updatetime	
		retval.setActionId(actionno);
		retval.setDescription(MapHelper.getValue(stepdesc,"description"));
						
		retval.setWelcomeNote(MapHelper.getValue(stepdesc,"welcomenote"));
		retval.setNote(MapHelper.getValue(stepdesc,"note"));
		retval.setNoteEdit(readFlag("noteedit",stepdesc));

		retval.setUploadNote(MapHelper.getValue(stepdesc,"uploadnote"));
		try {
			retval.setPortfolioId(portfolio.getId());
			retval.setActive(Boolean.FALSE);
			pfstepdao.insertPfStep((BusinessObject)retval, conn);
		} catch (StoreException e) {
			throw wrapStoreException("Cannot save the workflow step", e);
		}
		final List<Map<String,Object>> uploaddocs;
		try {
			uploaddocs = (List<Map<String, Object>>) MapHelper.getValue(stepdesc, "uploaddocuments");
			if (CollectionUtils.isNotEmpty(uploaddocs)) {
				// Upload documents are numbered in list order starting at 0.
				int i = 0;
				for (Map<String, Object> updoc : uploaddocs) {
					UploadDocRequestDao updao = new UploadDocRequestDao(ush, getDaoConfig());
					WorkflPfUpldDoc udoc = new WorkflPfUpldDoc();
					String docname = String.valueOf(updoc.get("name"));
					// Only the text "true" in any letter case makes a document required; a missing
					// value becomes "null" and so false.
					Boolean required = Boolean.valueOf(String.valueOf(updoc.get("required")));
					udoc.setPortfolioId(retval.getPortfolioId());
					udoc.setStepId(retval.getId());
					udoc.setName(docname);
					udoc.setPosition(Long.valueOf(i++));
					udoc.setRequired(required);
					updao.insertUploadDoc(udoc, conn);
				}
			} else {
				// A step without upload documents is refused when the action's rights include 22.
				if (ush.getPermissions().rightsFor(retval.getActionId()).contains(22L)) {
					throw new HttpStatusException(translate("82042000"),400);
				}
			}
			
		} catch (StoreException e) {
			throw wrapStoreException("Cannot save the workflow step", e);
		}

		addSignatureAnnotations(retval,portfolio.getId(),stepdesc,wrkfldocmap,null,false,ush,conn);
		
		boolean isexternal = true;
		final List<Map<String,Object>> signers = (List<Map<String,Object>>) MapHelper.getValue(stepdesc, "signers");
		if (signers != null){
			// direct signature
			if ((signers.size() > 1) && SoapUtils.isTrue(portfolio.getDirectSign())) {
				throw new HttpStatusException("Direct sign requests cannot contain more than one signer",400);
			}
			final String mailsender = MapHelper.getValue(stepdesc,"mailsender");
			final String mailsubject = MapHelper.getValue(stepdesc, "mailsubject");
			final String mailtext = MapHelper.getValue(stepdesc, "mailtext");
			final String maillanguage = MapHelper.getValue(stepdesc, "maillanguage");
			Long procurationid = MapHelper.getLong(stepdesc,"procurationid");
			// A given procuration ID is only loaded to check it exists; otherwise a procuration
			// name is resolved to its ID. Either way the ID, or null, is passed to every signer.
			if (procurationid != null) {
				ProcurePatternDao prcdao = new ProcurePatternDao(ush, getDaoConfig());
				prcdao.loadById(procurationid, getTenantId(), conn);
			} else if (stepdesc.get("procuration") != null) {
				ProcurePatternDao prcdao = new ProcurePatternDao(ush, getDaoConfig());
				procurationid = prcdao.loadByName(MapHelper.getValue(stepdesc,"procuration"), getTenantId(), conn).getId();
			}
			for (Map<String,Object> signer : signers) {
				signer.put("mailsender", mailsender);
				signer.put("mailsubject", mailsubject);
				signer.put("mailtext", mailtext);
				signer.put("maillanguage", maillanguage);
				signer.put("procurationid",procurationid);
				// The step counts as external only if every signer added is external; one internal
				// signer clears the flag.
				if (!addSigner((WorkflowStep)retval,portfolio.getId(),signer,(WorkflStepSigner)null,ush,conn).isExternal()) isexternal = false;
			}
			// Upload requests combined with any internal signer are rejected after all signers
			// have been stored.
			if (CollectionUtils.isNotEmpty(uploaddocs) && !isexternal) {
				throw new HttpStatusException("Upload requests are currently only available for external workflow participants",
						400);
			}
		}
		applyDocumentMap(retval,portfolio.getId(),stepdesc,wrkfldocmap,ush,conn);
		addStepDetails(retval,portfolio,stepdesc,wrkfldocmap,remappedUsers,dowloadoutput,false,false,excludedocs,ush,conn);
		return retval;
	}


	/**
	 * Points form entries at workflow documents before adding the step details. A form docid that
	 * is not a value of wrkfldocmap but is a key of tmpltdocmap is swapped for its mapped ID; all
	 * other docids stay as they are. Both maps must be non-null.
	 */
	protected void remapFormDocuments(WorkflowStep standardStep,
			WorkflPortfolio template, Map<String, Object> stepdesc,
			Map<String, Long> wrkfldocmap, Map<Long, Long> tmpltdocmap,
			List<Map<String, Object>> remappedUsers,
			Map<String, Object> dowloadoutput, boolean excludeRealizations,
			boolean excludeTemplates, boolean excludeDocuments, UserSession ush,
			Connection conn) throws SQLException, ServiceException, HttpStatusException {
		// a form docid that is no mapped workflow document but a key of tmpltdocmap is replaced by its mapped ID
		for (Map fd : (List<Map>)MapHelper.getValue(stepdesc, "forms")) {
			Long wrkfldocid = MapHelper.getLong(fd, "docid");
			boolean was_wrkfldocid = wrkfldocmap.containsValue(wrkfldocid);
			boolean was_tmpltdocid = tmpltdocmap.containsKey(wrkfldocid);
			if (!was_wrkfldocid && was_tmpltdocid) {
				fd.put("docid", tmpltdocmap.get(wrkfldocid));
			}
		}
		addStepDetails(standardStep, template, stepdesc, wrkfldocmap, remappedUsers, dowloadoutput,
				excludeRealizations, excludeTemplates, excludeDocuments, ush, conn);
	}
}
