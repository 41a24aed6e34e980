/*
 * Reads and writes the organisation-wide settings that decide which signer and workflow details go
 * into a protocol. GET returns the settings of the session's org. POST inserts them when the org
 * has no row and updates them when it has exactly one. More than one row is reported as an
 * internal error. Both methods check a permission and answer 403 when it is missing. DELETE is
 * rejected, and createHtml returns null, so no HTML is produced.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import welroren.workflow.bo.WorkflProtConf;

/**
 * This class provides access to get and set workflow relevant information of a SecSigner protocol.
 * GET Methods:
 * 		- returns the settings of the current organization.
 * POST Methods:
 * 		- update settings
 * 
 *
 */
public class WorkflowProtocolConfigBo extends WorkflowServiceBase
{
	@Override
	protected Set<Integer> allowedMethods()
	{
		return methodsGetPost;
	}
	
	@Override
	protected void doGet(final RequestContext ctx, final Connection conn) throws SQLException, SecSignerException, SecResultException
	{
		/* Prepare response */
		if (isUsingRestDefaults())
		{
			throw wrongParameterCount();
		}
		// The permission is checked by name. A failure raises 403 with the user name in the
		// message.
		if(!permissionChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.getSignaturePortalWorkflowProtocolConfiguration", ctx, conn)){
			throw new SecResultException("User '"+permissionChecker.getUserName()+"' is not allowed to get signature portal workflow protocol configuration.", 403);
		}
		// Loads the configuration of the session org and returns it as a map.
		result = toMap(getProtocolConf(getSessionOrgId(), ctx, conn));
	}
	
	
	@Override
	protected void doPost(final RequestContext ctx, final Connection conn) throws SQLException, SecSignerException, SecResultException 
	{
		if(!permissionChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.updateSignaturePortalWorkflowProtocolConfiguration", ctx, conn)){
			throw new SecResultException("User '"+permissionChecker.getUserName()+"' is not allowed to update signature portal workflow protocol configuration.", 403);
		}
		WorkflProtConf model = new WorkflProtConf();
		model.setOrgId(getSessionOrgId());
		WorkflProtConfService service = new WorkflProtConfService(ctx, getIdentityProvider());
		// The example holds only the org id, so this finds every config row of the session org.
		List<WorkflProtConf> result = service.findByExample(model, conn);
		
		// Zero rows inserts a new config. More than one row aborts. Exactly one row is updated,
		// with the same example used as criteria, so the update matches by org id only.
		if(result.isEmpty()){
			// create new
			WorkflProtConf newConf = buildProtocolConfig(false);
			try{
				service.insert(newConf, conn);
			}catch(BoException ex){
				throw internalError("Cannot insert workflow protocol config for org id "+getSessionOrgId(), ex);
			}
		}else if(result.size() > 1){
			throw internalError("Cannot update workflow protocol configuration. " +
					"Found "+result.size()+" entries for org id "+getSessionOrgId()+" in database. Must be exactly 1.");
		}else{
			// update existing
			WorkflProtConf newConf = buildProtocolConfig(true);
			try{
				service.update(newConf, model, conn);
			}catch(BoException ex){
				throw internalError("Cannot update workflow protocol config for org id "+getSessionOrgId(), ex);
			}
		}
	}
	
	/**
	 * DELETE is not allowed.
	 */
	@Override
	protected void doDelete(final RequestContext ctx, final Connection conn) throws SecResultException 
	{
		throw methodNotAllowed();
	}
	
	
	/**
	 * Check incoming request and create Workflow Protocol Configuration.
	 * 
	 * @param isUpdate	States if a new entry or only an update is required.
	 */
	private final WorkflProtConf buildProtocolConfig(boolean isUpdate){
		// Create model which shall be inserted / updated into database.
		final WorkflProtConf model = new WorkflProtConf();
		// Each build stamps the session org, the session user as modifier and the current time,
		// for both insert and update.
		model.setOrgId(getSessionOrgId());
		model.setModifiedBy(getSessionUserIdId());
		model.setDateChanged(new Date());
		
		// Check incoming request
		final List<String> updateFields = new ArrayList<>();
		String addipaddress = getFirstParamValue(new String[]{"addipaddress"});
		String addbrowserusragnt = getFirstParamValue(new String[]{"addbrowserusragnt"});
		String addtelefonnumber = getFirstParamValue(new String[]{"addtelefonnumber"});
		String addemailaddress = getFirstParamValue(new String[]{"addemailaddress"});
		String addfullname = getFirstParamValue(new String[]{"addfullname"});
		String addltainfo = getFirstParamValue(new String[]{"addltainfo"});
		String addlogininfo = getFirstParamValue(new String[]{"addlogininfo"});
		String addauthinfo = getFirstParamValue(new String[]{"addauthinfo"});
		String addsigapprvinfo = getFirstParamValue(new String[]{"addsigapprvinfo"});
		String addwflactioninfo = getFirstParamValue(new String[]{"addwflactioninfo"});
		String addprtfmetadata = getFirstParamValue(new String[]{"addprtfmetadata"});
		String addemailhistory = getFirstParamValue(new String[]{"addemailhistory"});
		String adddownloadhistory = getFirstParamValue(new String[]{"adddownloadhistory"});
		String addacademictitle = getFirstParamValue(new String[]{"addacademictitle"});
		String adddateofbirth = getFirstParamValue(new String[]{"adddateofbirth"});
		String addplaceofbirth = getFirstParamValue(new String[]{"addplaceofbirth"});
		String masktelefonnumber = getFirstParamValue(new String[]{"masktelefonnumber"});
		String maskemailaddress = getFirstParamValue(new String[]{"maskemailaddress"});
		String languageid = getFirstParamValue(new String[]{"languageid"});
		
		// Boolean.valueOf is true only for "true" in any letter case. A missing flag is stored as
		// false, and on update it overwrites an earlier true.
		model.setAddIpAddress(Boolean.valueOf(addipaddress));
		model.setAddBrowserUserAgent(Boolean.valueOf(addbrowserusragnt));
		model.setAddTelephoneNumber(Boolean.valueOf(addtelefonnumber));
		model.setAddEmailAddress(Boolean.valueOf(addemailaddress));
		model.setAddFullName(Boolean.valueOf(addfullname));
		model.setAddLtaInfo(Boolean.valueOf(addltainfo));
		model.setAddLoginInfo(Boolean.valueOf(addlogininfo));
		model.setAddAuthInfo(Boolean.valueOf(addauthinfo));
		model.setAddSigApprvInfo(Boolean.valueOf(addsigapprvinfo));
		model.setAddWflActionInfo(Boolean.valueOf(addwflactioninfo));
		model.setAddPrtfMetaData(Boolean.valueOf(addprtfmetadata));
		model.setAddEmailHistory(Boolean.valueOf(addemailhistory));
		model.setAddDownloadHistory(Boolean.valueOf(adddownloadhistory));
		model.setAddAcademicTitle(Boolean.valueOf(addacademictitle));
		model.setAddDateOfBirth(Boolean.valueOf(adddateofbirth));
		model.setAddPlaceOfBirth(Boolean.valueOf(addplaceofbirth));
		// An empty mask value is recorded for nulling, which only takes effect on update. On
		// insert the attribute simply stays unset.
		if(StringUtil.isNullOrEmpty(masktelefonnumber)){
			updateFields.add("maskTelefonNumber");
		}else{
			// The absolute value of the parsed number is stored. For example "-4" becomes 4. A
			// non-numeric value throws NumberFormatException.
			model.setMaskTelephoneNumber(Integer.valueOf(Math.abs(Integer.parseInt(masktelefonnumber))));
		}
		if(StringUtil.isNullOrEmpty(maskemailaddress)){
			updateFields.add("maskEmailAddress");
		}else{
			model.setMaskEmailAddress(Integer.valueOf(Math.abs(Integer.parseInt(maskemailaddress))));
		}
		// A missing language falls back to the id of "en". A given value must parse as an integer.
		if(StringUtil.isNullOrEmpty(languageid)){
			// Add default value
			model.setLanguageId(Integer.valueOf(LanguageDao.getLanguageId("en")));
		}else{
			model.setLanguageId(Integer.valueOf(languageid));
		}
		
		// Nulling instructions are only attached on update and only when some mask value was
		// empty.
		if(isUpdate && !updateFields.isEmpty()){
			model.setUpdateNullAttributes(updateFields.toArray(new String[0]));
		}
		
		return model;
	}
	

	@Override
	public StringBuilder createHtml()
	{
		// This endpoint produces no HTML and always returns null.
		return null;
	}

}
