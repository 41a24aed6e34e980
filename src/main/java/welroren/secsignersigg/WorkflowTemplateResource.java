/*
 * Serves REST requests for workflow templates of the session's organization: GET loads templates
 * by ID, lists or searches them, filters them by context or by a user's role; POST creates or
 * updates a template or reorders templates; DELETE marks templates deleted. Each handler leaves
 * its answer in the inherited result map. The list, search, load, create, update, reorder and
 * delete methods call requireRight or checkDataAccess before their queries. Create and update
 * first write the workflow row, then saveTemplateDetails writes documents, editors, users,
 * managers, observers, closures, forms, steps and the permalink config from the request
 * parameters, and refreshCache refreshes the directory service for the organization.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.secpki.bo.EmailInbox;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;

public class WorkflowTemplateResource extends WorkflowPortfolioBase {

	@Override
	protected Set<Integer> allowedMethods() {
		return methodsGetPostDelete;
	}

	/**
	 * Picks the query from the number of path parameters and, for two, from the name of the first
	 * one. Every branch replaces result except the role branch, which merges flags into it. Any
	 * other count, such as three segments, ends in wrongParameterCount.
	 */
	@Override
	protected void doGet(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {
		if (getPathParamCount() == 1) {
			/* This method is used to decide, how to interpret the parameters in the URL.
			 *   0 GET /<resource>(id)              - get template by URL parameter
			 *   1 GET /<resource>(id1,id2,...)     - get template by URL parameter
			 *   2 GET /<resource>?name=name        - search for templates matching the name
			 *   3 GET /<resource>?Context=context  - get all templates with matching context
			 *   4 GET /<resource>?<roles>=userId   - get templates by user role (Creator, Editor, User)
			 */
			if (hasParameter("Context")) {
				// 3
				result = listWorkflowTemplatesByContext(null, context, connection);
			} else {
				// 0,1
				result = loadWorkflowTemplates(getPathParamLongs(0), context, connection);
			}
		} else if (getPathParamCount() == 2) {
			// The first segment is compared without regard to case, so name and NAME both start a
			// search. Anything other than Name or Context is read as a list of role names, with
			// the second segment parsed as the user ID.
			String firstParamName = getPathParam(0);
			if ("Name".equalsIgnoreCase(firstParamName)) {
				// 2
				result = searchWorkflowTemplates(getPathParam(1), context, connection);
			} else if ("Context".equalsIgnoreCase(firstParamName)) {
				// 3
				result = listWorkflowTemplatesByContext(getPathParam(1), context, connection);
			} else {
				// 4
				Long userId = getPathParamLong(1);
				// A first segment such as Creator+Editor is split into its role names. Each known
				// name merges the templates found for that role into result through
				// mergeRoleFlags, and a single unknown name rejects the whole request.
				String[] serviceNames = StringUtil.splitOnAnyChar(firstParamName, RequestTarget.PLUS_OR_SPACE);
				// An empty split leaves no role to query, so the request is rejected instead of
				// being answered with an empty result.
				if (serviceNames == null || serviceNames.length < 1) {
					throw unknownParameter();
				}
				for (String serviceName : serviceNames) {
					if ("Creator".equalsIgnoreCase(serviceName)) {
						mergeRoleFlags(result, getCreatedWorkflows(userId, context, connection));
					} else if ("Editor".equalsIgnoreCase(serviceName)) {
						mergeRoleFlags(result, getEditableWorkflows(userId, context, connection));
					} else if ("User".equalsIgnoreCase(serviceName)) {
						mergeRoleFlags(result, getAccessibleWorkflows(userId, context, connection));
					} else {
						throw unknownParameter();
					}
				}
			}
		} else if (getPathParamCount() == 0) {
			// listing
			result = listWorkflowTemplates(context, connection);
		} else {
			throw wrongParameterCount();
		}
		// Context listings are not re-sorted because they already arrive in a LinkedHashMap
		// ordered by context index. Every other result with two or more entries is rebuilt in the
		// key order that sortedKeys gives for the date created. A single entry, for example one
		// template loaded by ID, is returned unchanged.
		if (result.size() > 1 && !hasParameter("Context") && !(getPathParamCount() == 2 && "Context".equalsIgnoreCase(getPathParam(0)))) {
			String orderingField = "DateCreated";
			Map<String, Object> responseBodySorted = new LinkedHashMap<>();
			// The field name is lowercased to datecreated before it is passed to sortedKeys. The
			// LinkedHashMap keeps keys in the order they are put, which preserves the sorted
			// order.
			List<String> orderedData = sortedKeys(result, orderingField.toLowerCase());
			for (String key : orderedData) {
				responseBodySorted.put(key, result.get(key));
			}
			result = responseBodySorted;
		}
	}

	/**
	 * With REST defaults the first path parameter is the ID of the template to update. Otherwise
	 * an order parameter triggers reordering, and without it a new template is created. Failures
	 * of update and create are wrapped into SecResultException that carries the template ID or the
	 * message of the cause.
	 */
	@Override
	protected void doPost(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {
		if (this.isUsingRestDefaults()) {
			Long portfolioId = getPathParamLong(0);
			try {
				result = updateWorkflowTemplate(portfolioId, context, connection);
			} catch (SecResultException | SQLException | SecSignerException | BoException e) {
				throw new SecResultException("Error while updating workflow template " + portfolioId, e);
			}
		} else {
			if (hasParameter("order")) {
				updateTemplateOrder(getParamLongs("order"), context, connection);
			} else {
				try {
					result = createWorkflowTemplate(context, connection);
				} catch (SecResultException | SQLException | SecSignerException | BoException e) {
					throw new SecResultException("Error while creating workflow template. Reason: " + e.getLocalizedMessage(), e);
				}
			}
		}
	}

	/**
	 * Deletion is offered only in REST default form, where the first path parameter holds one or
	 * more IDs. A null ID list gives status 400 with the full path in the message.
	 */
	@Override
	protected void doDelete(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {
		if (this.isUsingRestDefaults()) {
			Long[] workflowIds = getPathParamLongs(0);
			if (workflowIds == null) {
				throw new SecResultException("Could not get IDs from url parameter in REST url '" + getFullPath() + "'.", 400);
			}
			deleteWorkflowTemplates(workflowIds, context, connection);
		} else {
			throw wrongParameterCount();
		}
	}

	/**
	 * Loads one template for each given ID.
	 * 
	 * @param keys may be null
	 * @return map
	 */
	private final Map<String, Object> loadWorkflowTemplates(Long[] keys, RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {
		// The shape of the result depends on the ID count. No IDs give an immutable empty map, one
		// ID gives that template's map directly, and several give a map from ID string to template
		// map: IDs 3 and 8 give the keys "3" and "8". checkDataAccess is called before each
		// template is loaded.
		Map<String, Object> ret;

		if (keys == null || keys.length < 1) {
			ret = Collections.emptyMap();
		} else if (keys.length == 1) {
			// return map with workflow data directly
			checkDataAccess(keys[0], "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails", true, true, false, context, connection);
			Workflow workflow = getWorkflow(keys[0], context, connection);
			ret = workflowToMap(workflow, false, context, connection);
		} else {
			// return map with workflow identifier as key and workflow data in value
			ret = new HashMap<>();
			for (Long key : keys) {
				checkDataAccess(key, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails", true, true, false, context, connection);
				Workflow workflow = getWorkflow(key, context, connection);
				ret.put(String.valueOf(key), workflowToMap(workflow, true, context, connection));
			}
		}

		return (ret);
	}

	/**
	 * Marks each template deleted through WorkflowService for the session's organization instead
	 * of removing rows. The access check allows users and system users but not editors. The cache
	 * is refreshed once after the loop, and a null array does nothing.
	 */
	private final void deleteWorkflowTemplates(Long[] keys, RequestContext context, Connection connection) throws SecSignerException, SQLException, SecResultException {
		if (keys != null) {
			boolean userAllowed = true;
			boolean editorAllowed = false;
			boolean systemUserAllowed = true;
			Long orgId = getSessionOrgId();
			WorkflowService workflowService = new WorkflowService(context, getIdentityProvider());

			for (Long key : keys) {
				checkDataAccess(key, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate", userAllowed, editorAllowed, systemUserAllowed, context, connection);
				workflowService.markDeleted(key, orgId, connection);
			}
			refreshCache();
		}
	}

	/**
	 * @return a map with all not deleted workflow templates of the organization.
	 * The map key is a workflow ID and the value is a map with some information about the template.
	 *
	 * @throws SecResultException
	 */
	private final Map<String, Object> listWorkflowTemplates(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {
		// Lists by example: the fields that are set (organization, template flag true, deleted
		// false) select the rows. Each template is stored under its ID as a string in an unordered
		// HashMap, and doGet sorts it when it has two or more entries.
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList", context, connection);

		Map<String, Object> resultMap = new HashMap<>();
		WorkflowService workflowService = new WorkflowService(context, getIdentityProvider());
		Workflow templateSearchAttributes = new Workflow();
		templateSearchAttributes.setOrgId(getSessionOrgId());
		templateSearchAttributes.setIsTemplate(Boolean.TRUE);
		templateSearchAttributes.setDeleted(Boolean.FALSE);

		List<Workflow> workflows = workflowService.findByExample(templateSearchAttributes, connection);

		for (Workflow workflow : workflows) {
			resultMap.put(String.valueOf(workflow.getId()), workflowToMap(workflow, true, context, connection));
		}

		return (resultMap);
	}

	/**
	 * Lists all workflow templates by context
	 * @param contextName optional
	 * @return a map with all not deleted workflow templates of the organization. If no context name is given, templates of all contexts are listed.
	 * @throws SecResultException
	 */
	private final Map<String, Object> listWorkflowTemplatesByContext(String contextName, RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList", context, connection);

		// order the context ASC so, that the contexts with the lowest index do appear first
		Map<String, Object> resultMap = new LinkedHashMap<>();
		WorkflowService workflowService = new WorkflowService(context, getIdentityProvider());
		Workflow templateSearchAttributes = new Workflow();
		templateSearchAttributes.setOrgId(getSessionOrgId());
		// Ordering by wrkflContextIndex reads the positions that updateTemplateOrder writes, so
		// the order given in a POST with order becomes the insertion order of resultMap.
		templateSearchAttributes.setOrderBy("wrkflContextIndex ASC");
		templateSearchAttributes.setIsTemplate(Boolean.TRUE);
		templateSearchAttributes.setDeleted(Boolean.FALSE);
		List<Workflow> workflows = null;

		if (StringUtil.isNullOrEmpty(contextName)) {
			// get all contexts
			templateSearchAttributes.setUpdateNullAttributes(new String[] {"WorkflowContextId"});
		} else {
			// A named context is looked up within the session's organization. An unknown name
			// gives status 404, and the name is passed along with it.
			WorkflowContext wc = new WorkflowContextService(context, getIdentityProvider()).findContextByName(contextName, getSessionOrgId(), connection);
			if (wc == null) {
				throw new SecResultException("Could not find a context with name '" + contextName + "'.", 404, contextName);
			}
			templateSearchAttributes.setWorkflowContextId(wc.getId());
		}
		workflows = workflowService.findByExample(templateSearchAttributes, connection);

		for (Workflow workflow : workflows) {
			resultMap.put(String.valueOf(workflow.getId()), workflowToMap(workflow, false, context, connection));
		}

		return (resultMap);
	}

	/**
	 * Searches for all workflow templates of the connected organization that contain the given pattern
	 * in their name (short name).
	 * The returned map has the workflow ID as key and the workflow data as the value
	 * 
	 * @param pattern not null
	 * @return map
	 * @throws SecResultException
	 * @throws SQLException
	 * @throws SecSignerException
	 */
	private final Map<String, Object> searchWorkflowTemplates(String pattern, RequestContext context, Connection connection) throws SecResultException, SQLException, SecSignerException {
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList", context, connection);

		Workflow workflowSelect = new Workflow();
		workflowSelect.setOrgId(this.getSessionOrgId());
		workflowSelect.setIsTemplate(Boolean.TRUE);
		workflowSelect.setDeleted(Boolean.FALSE);
		
		try{
			workflowSelect.setName("Workflow");
			workflowSelect.setOrderBy("shortName ASC");
			// The pattern is lowercased and wrapped in wildcards, so Tax becomes %tax% and matches
			// any short name containing it. The hits are collected in a HashMap, which drops the
			// shortName order, and doGet sorts them by date created when there are two or more.
			String txtPatternLower = "%" + pattern.toLowerCase() + "%";
			workflowSelect.addCondition("shortName", 5/*LIKE*/, txtPatternLower);

		} catch (Exception e) {
			throw internalError("Cannot search for workflow templates in database table Workflow for pattern '"
					+ pattern + "'", e);
		}

		Map<String, Object> resultMap = new HashMap<>();

		WorkflowService workflowService = new WorkflowService(context, getIdentityProvider());
		List<Workflow> workflows = workflowService.findByExample(workflowSelect, connection);

		for (Workflow workflow : workflows) {
			resultMap.put(String.valueOf(workflow.getId()), workflowToMap(workflow, true, context, connection));
		}

		return (resultMap);
	}

	private final Map<String, Object> createWorkflowTemplate(RequestContext context, Connection connection) 
			throws SecResultException, SQLException, SecSignerException, LengthLimitException, BoException {
		// requires a right but not a workflow
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate", context, connection);
		
		// Builds the workflow from the request parameters. A missing or empty short name is
		// refused with status 400 before anything is written.
		Workflow workflow = buildWorkflow(false, true, context, connection);
		if (StringUtil.isNullOrEmpty(workflow.getShortName())) {
			throw new SecResultException("Cannot save template. No template name specified.", 400);
		}
		Logger.logInfo("Creating a workflow template with short name '" + workflow.getShortName() + "'.");
		// These flags are set after the build, so the row is always stored as a template that is
		// neither user created nor deleted when processed, whatever the request contained.
		workflow.setIsTemplate(Boolean.TRUE);
		workflow.setDeleteWhenProc(Boolean.FALSE);
		workflow.setUserCreated(Boolean.FALSE);

		// prevent double named workflow if it is prohibited
		WorkflowService workflowService = new WorkflowService(context, getIdentityProvider());
		WorkflowConf workflowConf = loadWorkflowConf(getSessionOrgId(), context, connection);
		// Name uniqueness is checked only when a workflow configuration exists and its
		// allowWorkflowAction flag is true. In that case any existing workflow of the organization
		// with the same short name gives status 400.
		if (workflowConf != null && Boolean.TRUE.equals(workflowConf.getAllowWorkflowAction())) {
			List<Workflow> existingWorkflows = workflowService.findByNameAndOrg(workflow.getShortName(), getSessionOrgId(), connection);
			if (!existingWorkflows.isEmpty()) {
				throw new SecResultException("There already exists at least one workflow with the name '"
						+ workflow.getShortName() + "'. But workflow names must be unique according to the workflow configuration.", 400);
			}
		}

		// handle optional email inbox
		String emailInbox = getFirstParamValue("mailinboxaddress");
		// An inbox is stored and linked only for a non-empty mailinboxaddress together with a
		// configured inbox port above zero. Otherwise the template gets no inbox ID.
		if (StringUtil.isNotEmpty(emailInbox) && context.getSettings().getInboxPort() > 0) {
			workflow.setEmailInboxId(saveEmailInbox(emailInbox, context, connection));
		}

		try {
			workflowService.save(workflow, connection);
		} catch (BoException | SecSignerException | SQLException e) {
			throw internalError("Cannot save new workflow or workflow template", e);
		}
		// Details are saved after the row, using the ID the workflow carries after save.
		// removeUnset is false because a new template has nothing earlier to replace.
		saveTemplateDetails(workflow.getId(), false, context, connection);
		refreshCache();

		return (workflowToMap(workflow, false, context, connection));
	}

	/**
	 * Updates the list of the actually set template documents for the workflow that belongs to the 
	 * given workflow template identifier.
	 * If useUpdate is set, first clears the association of all template documents belonging to the given template.
	 * Then assigns all documents given by the list.
	 * 
	 * @param workflowId not null
	 * @param docTemplateIds
	 * @throws SecResultException
	 * @throws SQLException
	 * @throws SecSignerException
	 */
	private final void updateTemplateDocuments(Long workflowId, List<Long> docTemplateIds, boolean useUpdate, RequestContext context, Connection connection) throws SecResultException, SecSignerException, SQLException {
		// Example with useUpdate true: a template linked to documents 1 and 2 that is updated with
		// docids 2 and 3 first has its workflow ID cleared on both, then set on 2 and 3, so it
		// ends with documents 2 and 3. With useUpdate false, as on create, documents are only
		// added. An empty or null list after clearing leaves the template with no documents.
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate", context, connection);
		Objects.requireNonNull(workflowId, "Cannot update template document ids. Workflow template id is null.");

		Logger.logTrace("Update workflow template documents for workflow " + workflowId);
		WorkflDocTmpltDao workflDocTmpltDao = new WorkflDocTmpltDao(context, getIdentityProvider());

		if (useUpdate) {
			WorkflDocTmplt workflDocTmpltWhere = new WorkflDocTmplt();
			workflDocTmpltWhere.setWorkflowId(workflowId);

			WorkflDocTmplt clearPostData = new WorkflDocTmplt();
			/* Clear the workflowId field. 
			 * By not setting this field -> update all conditional columns to null */
			clearPostData.setSelectedAttributes(new String[] {"workflowid"});

			// ... and clear the workflowId in all workflow template documents that belong to this workflow template
			try {
				workflDocTmpltDao.updateBo(clearPostData, workflDocTmpltWhere, connection);
			} catch (BoException e) {
				throw internalError("Cannot detach existing workflow template documents for workflow with id '" + workflowId + "'", e);
			}
		}

		// assign the given documents to the workflow
		if (CollectionUtils.isEmpty(docTemplateIds)) {
			// no workflow template documents to assign
			Logger.logTrace("No workflow template documents given to be assigned to workflow " + workflowId);
		} else {
			Logger.logTrace("Update workflow template documents " + docTemplateIds + " and assign to workflow " + workflowId);

			WorkflDocTmplt workflDocTmpltSet = new WorkflDocTmplt();
			workflDocTmpltSet.setWorkflowId(workflowId);
			WorkflDocTmplt workflDocTmpltWhere = new WorkflDocTmplt();
			try {
				// All listed IDs are set in a single update. The update count is only logged, so
				// IDs that match no document go unreported.
				workflDocTmpltWhere.addCondition("workflDocTmpltId", /*IN*/12, docTemplateIds);
				long updatedObjects = workflDocTmpltDao.updateBo(workflDocTmpltSet, workflDocTmpltWhere, connection);
				Logger.logTrace("Updated " + updatedObjects + " workflow template documents.");
			} catch (BoException e) {
				throw internalError("Cannot update document ids", e);
			}
		}
	}

	private final Map<String, Object> updateWorkflowTemplate(Long id, RequestContext context, Connection connection) 
			throws SecResultException, SQLException, SecSignerException, LengthLimitException, BoException {
		// The right is checked first. Then data access for this ID is checked with users, editors
		// and system users allowed, and only after that is the old row loaded for the response.
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate", context, connection);
		if (id == null) {
			throw new SecResultException("Cannot update workflow template. Workflow template ID is null.", 400);
		}

		// load the necessary information from the database as a template
		WorkflowService workflowService = new WorkflowService(context, getIdentityProvider());
		checkDataAccess(id, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate", true, true, true, context, connection);
		Workflow oldWorkflow = workflowService.getById(id, connection);

		Workflow workflow = buildWorkflow(true, true, context, connection);
		// The where clause pairs the ID with the session's organization, so the update is limited
		// to a template of the caller's organization.
		Workflow whereClause = new Workflow();
		whereClause.setId(id);
		whereClause.setOrgId(getSessionOrgId());

		// handle optional email inbox
		String emailInbox = getFirstParamValue("mailinboxaddress");
		if (StringUtil.isNotEmpty(emailInbox) && context.getSettings().getInboxPort() > 0) {
			workflow.setEmailInboxId(saveEmailInbox(emailInbox, context, connection));
		} else { // no mail inbox given
			// => set null in the workflow template
			// => this field has to be set in every update
			String[] selectedFields = {"emailInboxId"};
			if (workflow.getWorkflowPresetId() != null) {
				selectedFields = ArrayUtils.appendToArray("workflowPresetId", selectedFields);
			}
			workflow.setSelectedAttributes(selectedFields);
		}
		try {
			workflowService.updateBo(workflow, whereClause, connection);
		} catch (BoException | SecSignerException | SQLException e) {
			throw internalError("Cannot update workflow or workflow template", e);
		}

		// Passes removeUnset true, which for documents clears the earlier links before the new
		// ones are set. The same flag goes to the savers of editors, users, managers, observers,
		// closures and steps.
		saveTemplateDetails(id, true, context, connection);
		refreshCache();

		// returns the template as it was loaded before the update
		return (workflowToMap(oldWorkflow, false, context, connection));
	}

	/**
	 * Sets template order according to the ID list. Does nothing if list is empty
	 * @throws SQLException 
	 * @throws SecSignerException 
	 */
	private final void updateTemplateOrder(List<Long> templateIdList, RequestContext context, Connection connection)
			throws SecResultException, SecSignerException, SQLException {
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate", context, connection);
		Logger.logTrace("Update signature portal template order.");

		if (CollectionUtils.isNotEmpty(templateIdList)) {
			WorkflowService workflowService = new WorkflowService(context, getIdentityProvider());
			Long orgId = getSessionOrgId();
			// Positions start at zero and follow list order: IDs 17, 4 and 9 get context index 0,
			// 1 and 2. The where clause also requires the session's organization and the template
			// flag, so other IDs are not changed.
			int index = 0;
			for (Long templateId : templateIdList) {
				Workflow whereClause = new Workflow();
				whereClause.setId(templateId);
				whereClause.setOrgId(orgId);
				whereClause.setIsTemplate(Boolean.TRUE);

				Workflow updateAttributes = new Workflow();
				updateAttributes.setWrkflContextIndex(Long.valueOf(index++));
				try {
					workflowService.updateBo(updateAttributes, whereClause, connection);
				} catch (BoException e) {
					throw internalError("Cannot update workflow dtemplate order", e);
				}
			}
		}
	}

	private final void saveTemplateDetails(Long portfolioId, boolean removeUnset, 
			RequestContext context, Connection connection) throws SecSignerException, SQLException, SecResultException {
		// Writes every detail group from the request parameters for the given template in a fixed
		// order: documents, editors, users, managers, observers, closures, forms, steps, then the
		// permalink config. removeUnset is passed to each saver that takes it.
		Map<String, Object> params = getParams();
		List<Long> tmp = MapHelper.getLongList(params, "docids");
		updateTemplateDocuments(portfolioId, tmp, removeUnset, context, connection);

		List<Map<String, String>> resource = new ArrayList<>();
		List<String> jsonUsers = getParamStrings("templateeditors_users");
		List<String> jsonGroups = getParamStrings("templateeditors_groups");
		List<Map> jsonObjects = MapHelper.getMapList(params, "templateeditors");

		// Editors are combined from three parameters: plain user names, plain group names, and
		// objects with name and user_type. For example, templateeditors_users [u1] and
		// templateeditors_groups [g1] give {name u1, user_type user} and {name g1, user_type
		// group}.
		if (CollectionUtils.isNotEmpty(jsonUsers)) {
			for (String name: jsonUsers) {
				Map<String, String> map = new HashMap<>();
				map.put("name", name);
				map.put("user_type", "user");
				resource.add(map);
			}
		}
		if (CollectionUtils.isNotEmpty(jsonGroups)) {
			for (String name: jsonGroups) {
				Map<String, String> map = new HashMap<>();
				map.put("name", name);
				map.put("user_type", "group");
				resource.add(map);
			}
		}
		if (CollectionUtils.isNotEmpty(jsonObjects)) {
			for (Map m: jsonObjects) {
				// An object without name or user_type stops the save with status 400.
				if (m.get("name") != null && m.get("user_type") != null) {
					Map<String, String> map = new HashMap<>();
					map.put("name", (String) m.get("name"));
					map.put("user_type", (String) m.get("user_type"));
					resource.add(map);
				} else {
					throw new SecResultException(
							"The template editor " + m + " has not specified a name or a type.",
							400
					);
				}
			}
		}
		saveEditors(portfolioId, resource, removeUnset, context, connection);

		// Template users are collected the same way as editors, from templateusers_users,
		// templateusers_groups and templateusers objects. They are rejected with 400 in the same
		// way when an object lacks name or user_type.
		List<Map<String, String>> accessorResource = new ArrayList<>();
		List<String> accessorUsers = getParamStrings("templateusers_users");
		List<String> accessorGroups = getParamStrings("templateusers_groups");
		List<Map> accessorObjects = MapHelper.getMapList(params, "templateusers");

		if (CollectionUtils.isNotEmpty(accessorUsers)) {
			for (String name: accessorUsers) {
				Map<String, String> map = new HashMap<>();
				map.put("name", name);
				map.put("user_type", "user");
				accessorResource.add(map);
			}
		}
		if (CollectionUtils.isNotEmpty(accessorGroups)) {
			for (String name: accessorGroups) {
				Map<String, String> map = new HashMap<>();
				map.put("name", name);
				map.put("user_type", "group");
				accessorResource.add(map);
			}
		}
		if (CollectionUtils.isNotEmpty(accessorObjects)) {
			for (Map m: accessorObjects) {
				if (m.get("name") != null && m.get("user_type") != null) {
					Map<String, String> map = new HashMap<>();
					map.put("name", (String) m.get("name"));
					map.put("user_type", (String) m.get("user_type"));
					accessorResource.add(map);
				} else {
					throw new SecResultException(
							"The template user " + m + " has not specified a name or a type.",
							400
					);
				}
			}
		}
		saveAccessors(portfolioId, accessorResource, removeUnset, context, connection);

		// portfolio managers 
		List<Map<String, String>> portfolioManagers = toWorkflowManagers(MapHelper.getMapList(params, 
				"portfoliomanagers"));
		saveWorkflowManagers(portfolioId, portfolioManagers, removeUnset, context, connection);

		// portfolio observers
		List<Map<String, String>> portfolioObservers = toObservers(MapHelper.getMapList(params, "portfolioobservers"));
		saveObservers(portfolioId, portfolioObservers, removeUnset, context, connection);
		
		// portfolio closures
		List<Map<String, Object>> portfolioClosures = MapHelper.getMapList(getParams(), "closures");
		try {
			saveWorkflowClosures(portfolioId, portfolioClosures, removeUnset, context, connection);
		} catch (BoException e) {
			throw internalError("Cannot save workflow closures", e);
		}

		// forms
		List<Map<String, Object>> forms = MapHelper.getMapList(params, "forms");
		// Forms are saved first, and the same form list is then handed to saveWorkflowSteps along
		// with the parameters.
		saveForms(forms, params, context, connection);

		// steps
		List<Map<String, Object>> steps = MapHelper.getMapList(params, "steps");
		saveWorkflowSteps(portfolioId, steps, forms, params, removeUnset, false, context, connection);

		// permalink template
		Map<String, Object> permalinkMap = MapHelper.getValue(params, "permalinkconf");
		MailBatch mailBatch = buildPermalinkConfig(permalinkMap);
		// do the assignment
		Workflow workflow = getWorkflow(portfolioId, context, connection);
		mailBatch.setBatchId(workflow.getPermalinkConfId());
		context.getService(PermalinkWorkflowService.class).savePermalinkConfig(mailBatch);
		// A permalink with a non-empty name needs at least one portfolio manager in this request.
		// This check runs after the permalink config has been saved.
		if (StringUtil.isNotEmpty(mailBatch.getLabel()) && CollectionUtils.isEmpty(portfolioManagers)) {
			throw new SecResultException("Permalink templates require at least one workflow manager");
		}
	}

	/**
	 * Builds the permalink template for this workflow.
	 * 
	 * @param permalinkMap is not null
	 * @return the permalink configuration
	 */
	private final MailBatch buildPermalinkConfig(Map<String, Object> permalinkMap) {
		// Each item map is turned into a MailEntry field by field: alias into note, index into
		// timestamp, name into name, and mandatory into enabled. The config takes its batch ID
		// from permalinkconfid and its label from permalinkname.
		Long permalinkConfId = MapHelper.getLong(permalinkMap, "permalinkconfid");
		String permalinkName = MapHelper.getValue(permalinkMap, "permalinkname");
		List<Map> permalinkConfItemList = MapHelper.getMapList(permalinkMap, "permalinkconfitemlist");
		// map the parameters to MailEntry
		List<MailEntry> permalinkItemList = permalinkConfItemList.stream().map(p -> {
			String alias = MapHelper.getValue(p, "alias");
			Long itemIndex = MapHelper.getLong(p, "index");
			String itemName = MapHelper.getValue(p, "name");
			Boolean mandatory = MapHelper.getBoolean(p, "mandatory");

			MailEntry mailEntry = new MailEntry();
			mailEntry.setNote(alias);
			mailEntry.setTimestamp(itemIndex);
			mailEntry.setName(itemName);
			mailEntry.setEnabled(mandatory);
			return mailEntry;
		}).collect(Collectors.toList());

		MailBatch permalinkConfig = new MailBatch();
		permalinkConfig.setBatchId(permalinkConfId);
		permalinkConfig.setLabel(permalinkName);
		permalinkConfig.setEntries(permalinkItemList);
		return permalinkConfig;
	}

	@Override
	public StringBuilder createHtml() {
		return null;
	}

	/**
	 * 
	 * @param emailInboxAddress
	 * @param context
	 * @param connection
	 * @return the ID of the email inbox
	 * @throws SecResultException
	 */
	private final Long saveEmailInbox(String emailInboxAddress, RequestContext context, Connection connection) throws SecResultException {
		// The address is inserted only when no inbox with it is counted, and an existing inbox is
		// left as it is. The method returns the ID held by the local object after that step.
		EmailInbox emailInbox = new EmailInbox();
		InboxService inboxService = new InboxService(context, getIdentityProvider());
		emailInbox.setEmailAddress(emailInboxAddress);
		try {
			if (inboxService.countBo(emailInbox, connection) == 0) {
				inboxService.insert(emailInbox, connection);
			} // else: ignore that this email inbox is already set
		} catch (BoException | SecSignerException | SQLException e) {
			throw internalError("Cannot save new email inbox", e);
		}
		return emailInbox.getId();
	}

	private final void refreshCache() throws SecResultException{
		// Refreshes the directory service for the session's organization. Create, update and
		// delete call it after they have written.
		getDirectoryService().refresh(getSessionOrgId());
	}
}
