/*
 * Serves workflow presets of the session's organisation over GET, POST and DELETE. GET either
 * lists every preset of the org or returns one preset's details, looked up by numeric id or by
 * name, and stores the map in the inherited result field. POST creates a preset, updates one,
 * replaces its group links or rewrites the menu order. DELETE removes one or more presets. Every
 * entry point first checks a named right. Writes are followed by a group sync, an org config reset
 * and a reset of cached preset menus. createHtml reads result afterwards, so it only works once
 * doGet has filled it with the shape matching the path parameter count.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WflPresetGrps;
import welroren.workflow.bo.WorkflowPreset;

/**
 * CRUD operations for workflow presets.
 *
 */
public class WorkflowPresetBo extends WorkflowPortfolioBase
{

	@Override
	protected Set<Integer> allowedMethods()
	{
		return methodsGetPostDelete;
	}
	

	@Override
	protected void doGet(final RequestContext ctx, final Connection conn) throws SQLException, SecSignerException, SecResultException
	{
		// A single path parameter selects one preset, no parameter lists all presets, and any
		// other count is rejected.
		if(getPathParamCount() == 1)
		{
			final String urlParam = getPathParam(0);
			// a non-numeric parameter is a preset name, a numeric one a preset id
			if (!StringUtil.isInteger(urlParam))
			{
				result = getPresetDetails(urlParam, ctx, conn);
			}
			else
			{
				result = getPresetDetails(SoapUtils.asLong(urlParam), ctx, conn);
			}
		}
		else
			if(getPathParamCount() == 0)
			{
				result = listPresets(ctx, conn);
			}
			else
			{
				throw wrongParameterCount();
			}
	}

	
	@Override
	protected void doPost(final RequestContext ctx, final Connection conn) throws SQLException, SecSignerException, SecResultException 
	{
		if (getPathParamCount() == 1)
		{
			// One path parameter is the id of the preset to update. Its details map becomes the
			// response.
			result = updatePreset(getPathParamLong(0), ctx, conn);
		}
		else
			if(getPathParamCount() == 0)
			{
				// Without a path parameter, an "order" parameter means reordering only, and result
				// is not assigned in that branch. Otherwise a new preset is created.
				if(hasParameter("order")){
					updatePresetOrder(getParamLongs("order"), ctx, conn);
				} else {
					result = createPreset(ctx, conn);
				}
			}
			else
			{
				throw wrongParameterCount();
			}
		// This runs after whichever POST branch succeeded, so the calling session and every other
		// session of the org drop their cached preset menus.
		session.resetPresetMenu();
		clearCaches();
	}
	
	
	@Override
	protected void doDelete(final RequestContext ctx, final Connection conn) throws SQLException, SecSignerException, SecResultException
	{
		if (getPathParamCount() == 1)
		{
			// The path parameter is read as a list of ids, so several presets can be removed in
			// one request.
			deletePresets(getPathParamLongs(0), ctx, conn);
		}
		else
		{
			throw wrongParameterCount();
		}
	}
	

	@Override
	public StringBuilder createHtml()
	{
		// The create/update dialog pattern is always emitted. The details or list markup is
		// appended after it.
		final StringBuilder result = new StringBuilder(getPatternText("pattern/pattern_workflow_preset_create_update_dialog.html"));

		if (getPathParamCount() == 1)
		{
			// The details branch expects this.result to be the map built by buildPresetDetails.
			// Its values replace the keys in the details pattern.
			result.append(getPatternText("pattern/pattern_workflow_preset_details.html"));
			
			StringUtil.replaceKeysWithFlag(result, toReplaceValues(this.result), false);
			
			// "genericgroups" is only present when the preset has linked groups. For a preset
			// without links this passes null to the renderer.
			final StringBuilder sb = PatternHtmlBuilder.renderGenericGroups(this, (Map<String, Object>) this.result.get("genericgroups"));
			final Map<String, String> langVariables = new HashMap<>();
			// The headers of the group section are translated and substituted into the rendered
			// group block before that block is spliced into the page.
			langVariables.put("%genUserGroupListHeader%", translate("50011875"));
			langVariables.put("%assignGenUserGroupHeader%", translate("50010799"));
			StringUtil.replaceKeysWithFlag(sb, langVariables, false);
			
			// The rendered group block replaces the %genericgroupsitem% placeholder of the details
			// pattern.
			final Map<String, String> variables = Collections.singletonMap("%genericgroupsitem%", sb.toString());

			StringUtil.replaceKeysWithFlag(result, variables, false);
		}
		else
		{
			final List<Map<String, Object>> rows = new ArrayList<>();
			// listPresets returns a LinkedHashMap ordered by menu index, so iterating its values
			// keeps the menu order in the rendered rows.
			for (final Object row : this.result.values())
			{
				rows.add((Map<String, Object>) row);
			}
			result.append(renderList(rows, "workflow_preset", true));
		}

		return result;
	}

	
	private final Map<String, Object> createPreset(final RequestContext ctx, final Connection conn) throws SecResultException, SecSignerException, SQLException
	{
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.createSignaturePortalWorkflowPreset", ctx, conn);
		// Passing null selects create mode: the server-default flag is false, the org comes from
		// the session and no attributes are marked for nulling.
		WorkflowPreset preset = buildPresetFromRequest(null);
		
		WorkflowPresetService workflPrstSvc = new WorkflowPresetService(ctx, getIdentityProvider());
		try{
			// A BoException from the insert is logged and then turned into an internal error, so
			// nothing after it runs.
			workflPrstSvc.insert(preset, conn);
		}catch(BoException ex){
			Logger.logExceptionWithMessage(ex, "Cannot insert workflow preset");
			throw internalError("Cannot insert workflow preset", ex);
		}
		
		// Preset group links are synchronised and the org theme config is reset, so cached org
		// settings reflect the new preset.
		new GenGrpHierarchyDao(ctx, getIdentityProvider()).syncPresetGroups(conn);
		
		session.resetPresetMenu();
		clearCaches();
		
		ctx.getOrgTheme(getSessionOrgId()).resetOrgConfig(conn);
		return presetToMap(preset);
	}
	
	
	/**
	 * A null argument means create. A non-null argument is only read for its server-default flag
	 * and to enable update mode. The returned object is always fresh and holds request values
	 * only.
	 */
	private final WorkflowPreset buildPresetFromRequest(final WorkflowPreset preset)
	{
		final boolean isUpdate = preset != null;
		final WorkflowPreset p = new WorkflowPreset();
		
		if(!isUpdate){
			p.setServerDefault(Boolean.FALSE);
			p.setOrgId(getSessionOrgId());
		}
		
		final String presetName = getFirstParamValue(new String[]{"presetName"});
		final String infoText = getFirstParamValue(new String[]{"infoText"});
		final String menuItemLabel = getFirstParamValue(new String[]{"menuItemLabel"});
		final String menuItemIndex = getFirstParamValue(new String[]{"menuItemIndex"});
		final String directSignature = getFirstParamValue(new String[]{"directSignature"});
		final String allowedActTypeId = getFirstParamValue(new String[]{"allowedActTypeId"});
		final String showTabAdvanced = getFirstParamValue(new String[]{"showTabAdvanced"});
		final String showTabProfile = getFirstParamValue(new String[]{"showTabProfile"});
		final String showTabAuth = getFirstParamValue(new String[]{"showTabAuth"});
		final String showTabRestriction = getFirstParamValue(new String[]{"showTabRestriction"});
		final String showTabSignerEmail = getFirstParamValue(new String[]{"showTabSignerEmail"});
		final String showTabSigPage = getFirstParamValue(new String[]{"showTabSigPage"});
		final String showTabFormRequest = getFirstParamValue(new String[]{"showTabFormRequest"});
		final String showTabUpload = getFirstParamValue(new String[]{"showTabUpload"});
		final String showTabProcuration = getFirstParamValue(new String[]{"showTabProcuration"});
		final String allowTypeSelect = getFirstParamValue(new String[]{"allowTypeSelect"});
		final String allowName = getFirstParamValue(new String[]{"allowName"});
		final String showMntOrderSigner = getFirstParamValue(new String[]{"showMntOrderSigner"});
		final String showPosEditSigner = getFirstParamValue(new String[]{"showPosEditSigner"});
		final String showName = getFirstParamValue(new String[]{"showName"});
		final String showEmailTemplates = getFirstParamValue(new String[]{"showEmailTemplates"});
		final String showSealSettings = getFirstParamValue(new String[]{"showSealSettings"});
		final String showInformSettings = getFirstParamValue(new String[]{"showInformSettings"});
		final String showManager = getFirstParamValue(new String[]{"showManager"});
		final String showNote = getFirstParamValue(new String[]{"showNote"});
		final String showActTermination = getFirstParamValue(new String[]{"showActTermination"});
	
		// Only the value "1" activates the preset. A missing or any other status value stores
		// inactive.
		p.setActive("1".equals(getFirstParamValue(new String[]{"status"})));
		// Boolean.valueOf yields true only for "true" in any letter case, so a missing parameter
		// stores false.
		p.setShowMenuItem(Boolean.valueOf(getFirstParamValue(new String[]{"showMenuItem"})));
		
		// A missing index defaults to 0. A non-numeric value throws NumberFormatException.
		if (StringUtil.isNotEmpty(menuItemIndex))
		{
			p.setMenuItemIndex(Long.valueOf(menuItemIndex));
		}
		else
		{
			p.setMenuItemIndex(Long.valueOf(0));
		}
		
		// Collects attribute names that the update must write as null, because the request left
		// them empty.
		final List<String> incompleteFields = new ArrayList<>();
		// Name, direct signature and action type are taken from the request only on create or when
		// the stored preset's server-default flag is exactly false. For a default preset they stay
		// unset.
		if (preset == null || SoapUtils.isExactlyFalse(preset.getServerDefault()))
		{
			p.setLocalizedName(presetName);
			p.setShortName(presetName);
			p.setDirectSignature(Boolean.valueOf(directSignature));
			
			// An empty action type leaves the attribute unset. The value -1 asks for the stored
			// action type to be cleared.
			if(!StringUtil.isNullOrEmpty(allowedActTypeId)){
				Long actTypeId = Long.valueOf(allowedActTypeId);
				// -1: no action type
				if(actTypeId.longValue() == -1){
					incompleteFields.add("allowedActTypeId");
				}else{
					p.setAllowedActTypeId(actTypeId);
				}
			}
		} 
		// On update an empty info text clears the column. On create the request value is set as
		// given, even if it is empty.
		if(isUpdate && StringUtil.isNullOrEmpty(infoText)){
			incompleteFields.add("infoText");
		}else{
			p.setInfoText(infoText);
		}
		// The nulling list uses the attribute name "menuItemName", not the request parameter name
		// "menuItemLabel".
		if(isUpdate && StringUtil.isNullOrEmpty(menuItemLabel)){
			incompleteFields.add("menuItemName");
		}else{
			p.setMenuItemName(menuItemLabel);
		}
		
		// Every display flag is always set, so on update a flag missing from the request
		// overwrites the stored value with false.
		p.setShowTabAdvanced(Boolean.valueOf(showTabAdvanced));
		p.setShowTabProfile(Boolean.valueOf(showTabProfile));
		p.setShowTabAuth(Boolean.valueOf(showTabAuth));
		p.setShowTabRestriction(Boolean.valueOf(showTabRestriction));
		p.setShowTabSignerEmail(Boolean.valueOf(showTabSignerEmail));
		p.setShowTabSigPage(Boolean.valueOf(showTabSigPage));
		p.setShowTabFormRequest(Boolean.valueOf(showTabFormRequest));
		p.setShowTabUpload(Boolean.valueOf(showTabUpload));
		p.setShowTabProcuration(Boolean.valueOf(showTabProcuration));
		p.setAllowTypeSelect(Boolean.valueOf(allowTypeSelect));
		p.setAllowName(Boolean.valueOf(allowName));
		p.setShowMntOrderSigner(Boolean.valueOf(showMntOrderSigner));
		p.setShowPosEditSigner(Boolean.valueOf(showPosEditSigner));
		p.setShowName(Boolean.valueOf(showName));
		p.setShowEmailTemplates(Boolean.valueOf(showEmailTemplates));
		p.setShowSealSettings(Boolean.valueOf(showSealSettings));
		p.setShowInformSettings(Boolean.valueOf(showInformSettings));
		p.setShowManager(Boolean.valueOf(showManager));
		p.setShowNote(Boolean.valueOf(showNote));
		p.setShowActTermination(Boolean.valueOf(showActTermination));
		
		// Only updates carry nulling instructions. On create the collected names are discarded.
		if (isUpdate){
			p.setUpdateNullAttributes(incompleteFields.toArray(new String[0]));
		}
		
		return p;
	}
	
	
	/**
	 * Header, info text and menu label go through formatTemplate with the session language. The
	 * other flags are copied raw.
	 */
	private final Map<String, Object> presetToMap(WorkflowPreset preset){
		final Map<String, Object> result = new HashMap<>();
		
		result.put("id", preset.getId());
		result.put("header", WorkflowPresetService.formatTemplate(preset, preset.getLocalizedName(), getLanguage()));
		result.put("infotext", WorkflowPresetService.formatTemplate(preset, preset.getInfoText(), getLanguage()));
		result.put("serverDefault", preset.getServerDefault());
		result.put("directSignature", preset.getDirectSignature());
		result.put("adhocStartPreset", WorkflowPresetService.isAdhocPreset(preset));
		
		result.put("active", preset.getActive());
		result.put("showMenuItem", preset.getShowMenuItem());
		result.put("menuItemLabel", WorkflowPresetService.formatTemplate(preset, preset.getMenuItemName(), getLanguage()));
		result.put("menuItemIndex", preset.getMenuItemIndex());
		result.put("tabAdvanced", preset.getShowTabAdvanced());
		result.put("tabAuthentication", preset.getShowTabAuth());
		result.put("tabRestrictions", preset.getShowTabRestriction());
		result.put("tabSignerEmail", preset.getShowTabSignerEmail());
		result.put("tabSignaturePage", preset.getShowTabSigPage());
		result.put("tabFormRequest", preset.getShowTabFormRequest());
		result.put("tabUpload", preset.getShowTabUpload());
		result.put("tabProfile", preset.getShowTabProfile());
		result.put("tabProcuration", preset.getShowTabProcuration());
		result.put("sigType", preset.getAllowedActTypeId());
		result.put("wfTypeSelect", preset.getAllowTypeSelect());
		result.put("wfName", preset.getAllowName());
		result.put("showMaintainOrderSigners", preset.getShowMntOrderSigner());
		result.put("showAllPosEditableBySigner", preset.getShowPosEditSigner());
		result.put("showWfName", preset.getShowName());
		result.put("showWfEmailTemplates", preset.getShowEmailTemplates());
		result.put("showWfSealSettings", preset.getShowSealSettings());
		result.put("showWfInformSettings", preset.getShowInformSettings());
		result.put("showWfManagers", preset.getShowManager());
		result.put("showWfNote", preset.getShowNote());
		result.put("showWfActionTermination", preset.getShowActTermination());
		// A null bulk-sign-only flag is written back as false on the passed preset itself, not
		// only in the map. allowBulkSign is passed through even when null.
		if (preset.getShowBulkSignOnly() == null) {
			preset.setShowBulkSignOnly(false);
		}
		result.put("allowBulkSign", preset.getAllowBulkSign());
		result.put("showBulkSignOnly", preset.getShowBulkSignOnly());

		// The active flag is also exposed under "status" through putActive.
		putActive(preset.getActive(), "status", result);

		return result;
	}
	
	
	/**
	 * Queries by example on the session org, sorted by menu index ascending. The LinkedHashMap
	 * keyed by id string keeps that order for createHtml and the client.
	 */
	private final Map<String, Object> listPresets(final RequestContext ctx, final Connection conn) throws SecResultException, SQLException
	{
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetList", ctx, conn);
		WorkflowPresetService workflPrstSvc = new WorkflowPresetService(ctx, getIdentityProvider());
		WorkflowPreset preset = new WorkflowPreset();
		preset.setOrgId(getSessionOrgId());
		
		preset.setOrderBy("menuItemIndex ASC");
		final List<WorkflowPreset> presetList = workflPrstSvc.findByExample(preset, conn);
		final Map<String, Object> response = new LinkedHashMap<>();
		
		for(WorkflowPreset item : presetList){
			response.put(item.getId().toString(), presetToMap(item));
		}
		return response;
	}

	
	/**
	 * Both overloads check the same details right and differ only in how the preset is loaded.
	 */
	private Map<String, Object> getPresetDetails(final Long id, final RequestContext ctx, final Connection conn) throws SecResultException, SQLException, SecSignerException
	{
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails", ctx, conn);
		WorkflowPreset preset = loadPreset(id, ctx, conn);
		return buildPresetDetails(preset, ctx, conn);
	}
	
	
	private Map<String, Object> getPresetDetails(final String name, final RequestContext ctx, final Connection conn) throws SecResultException, SQLException, SecSignerException
	{
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails", ctx, conn);
		WorkflowPreset preset = loadPresetByName(name, ctx, conn);
		return buildPresetDetails(preset, ctx, conn);
	}
	
	
	/**
	 * Builds on presetToMap and adds the preset's linked groups and a default user group with its
	 * REST URL.
	 */
	private final Map<String, Object> buildPresetDetails(final WorkflowPreset preset, final RequestContext ctx, final Connection conn) throws SecResultException, SQLException, SecSignerException
	{
		final Long currentOrgId = getSessionOrgId();
		Map<String, Object> response = presetToMap(preset);
		
		final WorkflowPresetGroupDao presetGrpDao = new WorkflowPresetGroupDao(ctx, getIdentityProvider());
		final WflPresetGrps presetGrpsReq = new WflPresetGrps();
		presetGrpsReq.setWorkflowPresetId(preset.getId());
		
		// Group links are looked up by preset id. Each linked group is loaded through the
		// repository and checked against the session org.
		final List<WflPresetGrps> presetGrpList =  presetGrpDao.findByExample(presetGrpsReq, conn);
		if(!presetGrpList.isEmpty()){
			final Map<String, Object> grpList = new HashMap<>();
			final GenericUserGroupRepository repository = BlFactory.getInstance(GenericUserGroupRepository.class);
			for(final WflPresetGrps presetGrp : presetGrpList){
				final GenericUserGroup grp = repository.getById(presetGrp.getGenericUserGroupId(), conn);
				// A linked group of another org aborts the whole request with an internal error
				// instead of being skipped.
				if(!grp.getOrgId().equals(currentOrgId)){
					// check if group is attached to the current org currentOrgId
					throw internalError("Cannot get workflow preset details as it is linked to another group of a different org.");
				}
				final Map<String, Object> grpValues = toMap(grp, conn);
				grpList.put(grp.getId().toString(), grpValues);
			}
			response.put("genericgroups", grpList);
		}
		
		// The default user group comes from the product of the allowed action type only for
		// direct-signature presets that have an action type. If no product matches, both keys are
		// null. Other presets fall back to the signature portal user preset.
		if(SoapUtils.isTrue(preset.getDirectSignature()) && preset.getAllowedActTypeId()!=null){
			final String productMethod = WorkflActionTypeDao.getClassName(preset.getAllowedActTypeId().intValue());
			final Product product = Product.findByMethod(productMethod);
			if(product!=null){
				response.put("defaultusergroup", product.getUserGroup());
				response.put("defaultusergroupurl", "/rest/v1/UserGroup/"+product.getUserGroup());
			}else{
				response.put("defaultusergroup", null);
				response.put("defaultusergroupurl", null);
			}
		}else{
			final SignaturePortalUserPreset signaturePortalUserPreset = new SignaturePortalUserPreset();
			response.put("defaultusergroup", signaturePortalUserPreset.getUserGroup());
			response.put("defaultusergroupurl", "/rest/v1/UserGroup/"+signaturePortalUserPreset.getUserGroup());
		}
		return response;
	}
	
	
	/**
	 * The lookup is scoped to the session org, so a preset of another org is reported as not
	 * found, the same as a missing id.
	 */
	private final WorkflowPreset loadPreset(Long id, RequestContext ctx, Connection conn) throws SecResultException, SQLException, SecSignerException
	{
		WorkflowPresetService service = new WorkflowPresetService(ctx, getIdentityProvider());
		WorkflowPreset workflowPreset = service.findPresetById(id, getSessionOrgId(), conn);
		if(workflowPreset==null){
			throw notFound("WorkflowPreset", id);
		}
		return workflowPreset;
	}
	
	
	/**
	 * Same as loadPreset but looks the preset up by name within the session org.
	 */
	private final WorkflowPreset loadPresetByName(String name, RequestContext ctx, Connection conn) throws SecResultException, SQLException, SecSignerException
	{
		WorkflowPresetService service = new WorkflowPresetService(ctx, getIdentityProvider());
		WorkflowPreset workflowPreset = service.findPresetByName(name, getSessionOrgId(), conn);
		if(workflowPreset==null){
			throw notFound("WorkflowPreset", name);
		}
		return workflowPreset;
	}
	
	
	/**
	 * Loading first makes a missing id fail with not found before anything is written.
	 */
	private final Map<String, Object> updatePreset(Long id, RequestContext ctx, Connection conn) throws SecSignerException, SQLException, SecResultException
	{
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset", ctx, conn);
		WorkflowPreset preset = loadPreset(id, ctx, conn);
		// When "genericgroupids" is present, only the group links are replaced and no preset
		// attribute is written.
		if (hasParameter("genericgroupids"))
		{
			updateGenericGroups(id, ctx, conn);
		}
		else
		{
			WorkflowPreset prstModel;
			// With update=status, the model carries only the active flag, so the other attributes
			// are not set by this update.
			if("status".equals(getFirstParamValue(new String[]{"update"}))){
				Boolean status = getFirstParamValue(new String[]{"status"}).equals("1");
				prstModel = new WorkflowPreset();
				prstModel.setActive(status);
			}else{
				prstModel = buildPresetFromRequest(preset);
			}
			
			if (SoapUtils.isTrue(preset.getServerDefault())){
				// default preset: direct signature, action type and default flag are not changed
				prstModel.setDirectSignature(null);
				prstModel.setAllowedActTypeId(null);
				prstModel.setServerDefault(null);
			}
			// The criteria match both id and session org, so the update cannot reach a row of
			// another org.
			WorkflowPreset critPrstModel = new WorkflowPreset();
			critPrstModel.setId(id);
			critPrstModel.setOrgId(getSessionOrgId());
			try{
				new WorkflowPresetService(ctx, getIdentityProvider()).update(prstModel, critPrstModel, conn);
			}catch(BoException ex){
				throw internalError("Cannot update workflow preset", ex);
			}
		}
		new GenGrpHierarchyDao(ctx, getIdentityProvider()).syncPresetGroups(conn);
		
		ctx.getOrgTheme(getSessionOrgId()).resetOrgConfig(conn);
		// The response is rebuilt from the database, which also requires the details right.
		return getPresetDetails(id, ctx, conn);
	}
	
	
	/**
	 * The returned details map is not used by updatePreset, which builds its own response.
	 */
	private final Map<String, Object> updateGenericGroups(Long id, RequestContext ctx, Connection conn) throws SecResultException, SecSignerException, SQLException
	{
		final List<Long> newGrpIds = getParamLongs("genericgroupids");

		loadPreset(id, ctx, conn);
		// Every requested group is validated before any existing link is removed, so a bad id
		// leaves the current links unchanged.
		if(CollectionUtils.isNotEmpty(newGrpIds)){
			final GenericUserGroupRepository repository = BlFactory.getInstance(GenericUserGroupRepository.class);
			for(Long grpId : newGrpIds){
				final GenericUserGroup grp = repository.getById(grpId, conn);
				// A group that does not exist or belongs to another org is reported as not found.
				if(grp == null || !getSessionOrgId().equals(grp.getOrgId())){
					throw notFound("GenericUserGroup", grpId);
				}
			}
		}

		final WorkflowPresetGroupDao presetGrpDao = new WorkflowPresetGroupDao(ctx, getIdentityProvider());
		final WflPresetGrps presetGrpCrit = new WflPresetGrps();
		presetGrpCrit.setWorkflowPresetId(id);
		// remove all existing GenGrps links
		try{
			// All existing links are removed first. An empty or missing id list therefore detaches
			// every group.
			presetGrpDao.deleteByBo(presetGrpCrit, conn);
		}catch(BoException ex){
			throw internalError("Cannot remove workflow preset groups", ex);
		}
		// only if the request contains group ids
		if(CollectionUtils.isNotEmpty(newGrpIds)){
			// attach new links
			for(Long grpId : newGrpIds){
				 presetGrpDao.createMapping(id, grpId, conn);
			}
		}
		return getPresetDetails(id, ctx, conn);
	}
	
	
	/**
	 * A preset's position in the id list becomes its menu index. For example, order=[7,3,9] stores
	 * 7→0, 3→1 and 9→2. Presets not in the list keep their old index.
	 */
	private final void updatePresetOrder(List<Long> ids, RequestContext ctx, Connection conn) throws SecResultException, SecSignerException, SQLException{
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset", ctx, conn);
		Logger.logTrace("Update signature portal workflow preset order.");
		if(CollectionUtils.isNotEmpty(ids)){
			WorkflowPresetService service = new WorkflowPresetService(ctx, getIdentityProvider());
			int i = 0;
			for(Long id : ids){
				// loadPreset throws not found for an id outside the session org before its index
				// is written.
				loadPreset(id, ctx, conn);
				WorkflowPreset crtPrstModel = new WorkflowPreset();
				crtPrstModel.setId(id);
				crtPrstModel.setOrgId(getSessionOrgId());
				
				WorkflowPreset prstModel = new WorkflowPreset();
				prstModel.setMenuItemIndex(Long.valueOf(i++));
				try{
					long rows = service.update(prstModel, crtPrstModel, conn);
					// The criteria must match exactly one row. Zero rows means not found and more
					// than one is an internal error.
					if (rows == 0){
						throw notFound("WorkflowPreset", id);
					} else if (rows > 1){
						throw internalError("Updated "+rows+" entries in WorkflowPreset with ID '"+id+"'. Must be exactly 1!");
					}
				}catch(BoException ex){
					throw internalError("Cannot update workflow preset order", ex);
				}
			}
		}
	}
	
	
	/**
	 * Delete WorkflowPreset(s).
	 * 
	 * @param ids	Array of identifiers.
	 */
	private final void deletePresets(Long[] ids, RequestContext ctx, Connection conn) throws SecResultException, SecSignerException, SQLException
	{
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.deleteSignaturePortalWorkflowPreset", ctx, conn);
		// A null or empty id array does nothing, not even a menu reset.
		if ((ids != null) && (ids.length >= 1))
		{
			final WorkflowPresetService service = new WorkflowPresetService(ctx, getIdentityProvider());
			
			for (Long id : ids)
			{
				WorkflowPreset prstModel = service.findPresetById(id, getSessionOrgId(), conn);
				// Besides the org-scoped lookup, the stored org id is compared again.
				if (prstModel==null || !prstModel.getOrgId().equals(getSessionOrgId()))
				{
					throw notFound("WorkflowPreset", id);
				}
				// A server-default preset cannot be deleted. Because deletions happen inside the
				// loop, ids earlier in the array are already deleted when a later one fails.
				if (prstModel.getServerDefault())
				{
					throw new SecResultException("Cannot remove default workflow preset with ID "+id+".");
				}
				service.deletePreset(id, conn);
			}
			
			// Group sync, menu resets and the org config reset run once, after all deletions.
			new GenGrpHierarchyDao(ctx, getIdentityProvider()).syncPresetGroups(conn);
			
			session.resetPresetMenu();
			clearCaches();
			
			ctx.getOrgTheme(getSessionOrgId()).resetOrgConfig(conn);
		}
	}

	/**
	 * Runs after every preset write, so other logged-in users of the org get a rebuilt menu
	 * instead of one built from old presets.
	 */
	private final void clearCaches() throws SecResultException
	{
		// Only the cached preset menus of the sessions of the current org are dropped.
		final Iterator<ServerSession> sessions = sessionIterator(getSessionOrgId());
		while (sessions.hasNext())
		{
			sessions.next().resetPresetMenu();
		}
	}
	
}
