/*
 * Serves registration authorities over REST and as HTML dialogs, working on the registration
 * authority rows of the current org and their mapping rows to certificate profiles, external LDAP
 * directories, smartcard profiles and generic user groups. GET, POST and DELETE each check a
 * permission first, then branch on whether path parameters are present: a list or one authority's
 * details, an update or a create, and a multi-id delete. GET and POST store their map in the
 * inherited result field. createHtml later renders that map, so it relies on a preceding doGet or
 * doPost. Updates finish by reading the details back through getRegistAuthDetails, so the same map
 * shape is returned as for a GET.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.RegASmartCrdProf;
import welroren.ca.certmanage.bo.RegAuthCrtProf;
import welroren.ca.certmanage.bo.RegAuthExtLdapDr;
import welroren.ca.certmanage.bo.RegAuthForUsrGrp;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.ca.certmanage.bo.SmartcardProfile;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.GenericUserGroup;

/**
 * Each public entry point picks an operation from the request shape, and the private helpers do
 * the database work on the connection passed in.
 */
public class RegistAuthRestResource extends AbstractRestHandler
{
	/**
	 * With path parameters, a first URL parameter of ActiveOnly (in any case) gives the active
	 * list, and anything else is parsed as the numeric id whose details are wanted. Without
	 * parameters, every authority of the org is listed.
	 */
	@Override
	protected void doGet(final RequestContext pServiceContext, final Connection pDbConnection)
	throws SQLException, ServiceException, RestException
	{
		// With a URL parameter either the active registration authorities or the details of a single one are returned
		if (this.isUsingRestDefaults())
		{
			// The ActiveOnly test must come first, because otherwise its text would be parsed as
			// an id by getPathParamLong.
			if (this.getUrlParam(0).equalsIgnoreCase("ActiveOnly"))
				this.result = this.getRegistAuthList(true, pServiceContext, pDbConnection);
			else
				this.result = this.getRegistAuthDetails(this.getPathParamLong(0), pServiceContext, pDbConnection);
		}
		else
			this.result = this.getRegistAuthList(false, pServiceContext, pDbConnection);
	}
	
	
	/**
	 * A POST with an id in the path updates that authority and returns its full details. A POST
	 * without an id creates a new one from the request parameters.
	 */
	@Override
	protected void doPost(final RequestContext pServiceContext, final Connection pDbConnection)
	throws SQLException, SecSignerException, RestException
	{
		if (this.isUsingRestDefaults())
			this.result = this.updateRegistAuth(this.getPathParamLong(0), pServiceContext, pDbConnection);
		else
			this.result = this.createRegistAuth(pServiceContext, pDbConnection);
	}
	
	
	/**
	 * Only the path form is accepted, and it may carry several ids. A DELETE without path
	 * parameters always fails with the wrong-parameter-count error and deletes nothing.
	 */
	@Override
	protected void doDelete(final RequestContext pServiceContext, final Connection pDbConnection)
	throws RestException
	{
		if (this.isUsingRestDefaults())
		{
			// Returns right after deleting, so the error below is reached only when no path
			// parameters were given.
			this.deleteRegistAuths(this.getPathParamLongs(0), pServiceContext, pDbConnection);
			return;
		}
		throw this.wrongParameterCountError();
	}
	
	
	/**
	 * Deletes each given authority after its mapping rows. Ids are handled in array order, and the
	 * first id that fails stops the loop with an exception, so later ids are not touched.
	 */
	private final void deleteRegistAuths(final Long[] pRegistAuthIds, final RequestContext pServiceContext, final Connection pDbConnection)
	throws RestException
	{
		// The permission is checked before the null test, so a caller without the right gets a 403
		// even for an empty request.
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthority.deleteRegistrationAuthority", pServiceContext, pDbConnection))
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to delete a registration authority.", 403);
		
		// A null id array is a no-op that returns normally after the permission check.
		if (pRegistAuthIds == null)
			return;
		
		// All five data access objects are created once and shared by every id in the loop.
		final RegistAuthManager regAuthManager = new RegistAuthManager(pServiceContext, this.getDbAdapter());
		final RegAuthExtLdapDirDao regAuthExtLdapDirDao = new RegAuthExtLdapDirDao(pServiceContext, this.getDbAdapter());
		final CertProfileMappingDao certProfMapDao= new CertProfileMappingDao(pServiceContext, this.getDbAdapter());
		final RegASmartCrdProfDao regASmartCrdProfDao = new RegASmartCrdProfDao(pServiceContext, this.getDbAdapter());
		final RegAuthUserGroupManager regAuthUGDao = new RegAuthUserGroupManager(pServiceContext, this.getDbAdapter());
			
		for (final Long registAuthId : pRegistAuthIds)
		{
			Logger.logInfo("Deleting registration authority " + registAuthId + ".");
			final long deleted;
			try
			{
				// The example carries both the id and the current org, so an id from another org
				// counts as not found.
				final RegistAuth regAuthCriteria = new RegistAuth();
				regAuthCriteria.setId(registAuthId);
				regAuthCriteria.setOrgId(this.getOrgId());
				if (regAuthManager.findByExample(regAuthCriteria, pDbConnection).isEmpty())
					throw new RestException("Registration authority " + registAuthId + " could not be found.", 404);
				final RegAuthCrtProf regAuthCertProfCriteria = new RegAuthCrtProf();
				regAuthCertProfCriteria.setRegistAuthId(registAuthId);
				// The certificate profile, LDAP directory, smartcard profile and user group
				// mappings are removed before the authority row itself. This way no mapping row is
				// left referring to a removed authority.
				certProfMapDao.delete(regAuthCertProfCriteria, pDbConnection);
				
				final RegAuthExtLdapDr regAuthExtLdapDirCriteria = new RegAuthExtLdapDr();
				regAuthExtLdapDirCriteria.setRegistAuthId(registAuthId);
				regAuthExtLdapDirDao.delete(regAuthExtLdapDirCriteria, pDbConnection);
				
				final RegASmartCrdProf criteria3 = new RegASmartCrdProf();
				criteria3.setRegistAuthId(registAuthId);
				regASmartCrdProfDao.delete(criteria3, pDbConnection);
				
				final RegAuthForUsrGrp criteria2 = new RegAuthForUsrGrp();
				criteria2.setRegistAuthId(registAuthId);
				regAuthUGDao.delete(criteria2, pDbConnection);
				
				// The same id-and-org example used for the existence check selects the row to
				// delete, and the returned row count is checked after the try block.
				deleted = regAuthManager.delete(regAuthCriteria, pDbConnection);
			}
			catch (final Exception e)
			{
				// Any failure while deleting is logged and reported as a 500 naming the id and the
				// cause's message.
				Logger.logException(e);
				throw new RestException("registration authority " + registAuthId + " cannot be deleted: " + e.getMessage(), 500, e);
			}
			// Exactly one row must go. For example, a count of 0 or 2 yields a 500 that reports
			// that count.
			if (1L != deleted)
				throw new RestException("The deletion of registration authority " + registAuthId + " has removed " + deleted + " database rows instead of 1.", 500);
		}
	}
	
	
	/**
	 * Assembles the full detail map of one authority. The base attributes and mapped id lists come
	 * from buildRegistAuthMap, and then come the admin group name, the nested maps of mapped user
	 * groups, LDAP directories, certificate and smartcard profiles, and the e-mail group name. An
	 * empty mapping yields a null value under its key rather than an empty map. Each lookup
	 * failure is logged and turned into a RestException.
	 */
	private final Map<String, Object> getRegistAuthDetails(final Long pRegistAuthId, final RequestContext pServiceContext, final Connection pDbConnection)
	throws RestException, SQLException, ServiceException
	{
		// updateRegistAuth also ends here, so a user who may update but not read details gets a
		// 403 after the update has been done.
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthority.getRegistrationAuthorityDetails", pServiceContext, pDbConnection))
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get the details of a registration authority.", 403);
		
		// Check do we have one url parameter
		if (this.getUrlParamCount() > 1)
			throw this.wrongParameterCountError();
		
		final RegistAuthManager regAuthManager = new RegistAuthManager(pServiceContext, this.getDbAdapter());
		// Get registration authority entry with given id
		RegistAuth registAuth;
		try
		{
			// Any exception from getById, including a missing row, is reported as 404.
			registAuth = regAuthManager.getById(pRegistAuthId, pDbConnection);
		}
		catch (final Exception e)
		{
			Logger.logException(e);
			throw new RestException("RegistAuth with ID " + pRegistAuthId + " could not be found", 404);
		}
		
		// The mapping rows read here only supply the id lists. The richer profile objects are
		// fetched later through getMappedCertProfiles on the same DAO.
		final CertProfileMappingDao mappingMngr = new CertProfileMappingDao(pServiceContext, this.getDbAdapter());
		final RegAuthCrtProf criteria2 = new RegAuthCrtProf();
		criteria2.setRegistAuthId(pRegistAuthId);
		List<RegAuthCrtProf> profsForRegAuth;
		try
		{
			profsForRegAuth = mappingMngr.findByExample(criteria2, pDbConnection);
		}
		catch (final Exception e)
		{
			Logger.logException(e);
			throw new RestException("Assigned certificate profiles of the registration authority with ID " + pRegistAuthId + " could not be found", 404);
		}
		
		final RegAuthExtLdapDirDao regAuthExtLdapDirDao = new RegAuthExtLdapDirDao(pServiceContext, this.getDbAdapter());
		final RegAuthExtLdapDr regAuthLdapCriteria = new RegAuthExtLdapDr();
		regAuthLdapCriteria.setRegistAuthId(pRegistAuthId);
		List<RegAuthExtLdapDr> ldapDirsForRegAuth;
		try
		{
			ldapDirsForRegAuth = regAuthExtLdapDirDao.findByExample(regAuthLdapCriteria, pDbConnection);
		}
		catch (final Exception e)
		{
			Logger.logException(e);
			throw new RestException("Assigned LDAP directories of the registration authority with ID " + pRegistAuthId + " could not be found", 404);
		}
		
		// Move the registration authority to map, and add the lists of associated LDAP directories and certificate profiles
		final Map<String, Object> regAuthMap = this.buildRegistAuthMap(registAuth, ldapDirsForRegAuth, profsForRegAuth);
		
		// The admin group is looked up by its id and the current org, so a group of another org is
		// not found and ends in the count error below.
		final GenericUserGroup aUserGroup = new GenericUserGroup();
		aUserGroup.setId(registAuth.getAdminUserGroupId()); // Get generic user group for registration authority with requested id
		aUserGroup.setOrgId(getOrgId());
		GenericUserGroup genericUserGroup;
		try
		{
			final List<GenericUserGroup> allUGroups = BlFactory.getInstance(GenericUserGroupRepository.class).findByExample(aUserGroup, pDbConnection); 
			final int nrOfGroups = allUGroups.size();
			// Zero or several matches are an error. Only SQLException is caught below, so this
			// RestException keeps its 500 status.
			if (nrOfGroups != 1)
				throw new RestException("Found " + nrOfGroups + " generic administration user groups of the registration authority with ID " + pRegistAuthId + " instead of 1.", 500);
			
			genericUserGroup = allUGroups.get(0);
		}
		catch (final SQLException e)
		{
			Logger.logException(e);
			throw new RestException("Could not read the generic administration user group of the registration authority with ID " + pRegistAuthId + " from the database: " + e.getMessage(), 404);
		}
		// This entry is added to the map from buildRegistAuthMap, next to the plain
		// adminusergroupid attribute.
		regAuthMap.put("adminusergroupname", genericUserGroup.getName());
		
		final RegAuthUserGroupManager regAuthUGMngr = new RegAuthUserGroupManager(pServiceContext, this.getDbAdapter());
		
		List<GenericUserGroup> genericUGroupsForRegAuth;
		try
		{
			genericUGroupsForRegAuth = regAuthUGMngr.getMappedGenericUserGroups(pRegistAuthId, this.getOrgId(), pDbConnection);
		}
		catch (final Exception e)
		{
			Logger.logException(e);
			throw new RestException("Assigned generic user groups of the registration authority with ID " + pRegistAuthId + " could not be found", 404);
		}
		
		if (!genericUGroupsForRegAuth.isEmpty())
		{
			// Groups are keyed by their id as a string. For example, group 7 lands under "7", and
			// a repeated id would overwrite its earlier entry.
			final Map<String, Map<String, Object>> genericGroupsMap = new HashMap<>();
			Map<String, Object> aGenUGroupDetails;
			for (final GenericUserGroup aGenericUserGroup : genericUGroupsForRegAuth)
			{
				// Every mapped group must belong to the current org. Otherwise the whole request
				// fails with an internal error instead of leaving the group out.
				if (!aGenericUserGroup.getOrgId().equals(this.getOrgId()))
					throw internalError("Cannot get the details of the registration authority " + pRegistAuthId + " as it is linked to the generic group " + aGenericUserGroup.getId() + " of a different org.");
				
				aGenUGroupDetails = toMap(aGenericUserGroup, pDbConnection);
				genericGroupsMap.put(aGenericUserGroup.getId().toString(), aGenUGroupDetails);
			}
			regAuthMap.put("mappedforusergroups", genericGroupsMap);
		}
		else
			regAuthMap.put("mappedforusergroups", null);
		
		List<ExtLdapDir> extLdapDirsForRegAuth;
		try
		{
			extLdapDirsForRegAuth = regAuthExtLdapDirDao.getMappedExtLdapDirs(pRegistAuthId, this.getOrgId(), pDbConnection);
		}
		catch (final Exception e)
		{
			Logger.logException(e);
			throw new RestException("Assigned external LDAP directories of the registration authority with ID " + pRegistAuthId + " could not be found", 404);
		}
		if (CollectionUtils.isNotEmpty(extLdapDirsForRegAuth))
		{
			// Directories are keyed by short name, so two directories with the same short name
			// leave only the last one in the map.
			final Map<String, Map<String, Object>> dirsMap = new HashMap<>();
			Map<String, Object> aLdapDirDetails;
			for (final ExtLdapDir aLdapDir : extLdapDirsForRegAuth)
			{
				aLdapDirDetails = toMap(aLdapDir);
				dirsMap.put(aLdapDir.getShortName(), aLdapDirDetails);
			}
			
			regAuthMap.put("mappedextldapdirs", dirsMap);
		}
		else
			regAuthMap.put("mappedextldapdirs", null);
		
		List<CertProfile> certProfMapList;
		try
		{
			certProfMapList = mappingMngr.getMappedCertProfiles(pRegistAuthId, this.getOrgId(), pDbConnection);
		}
		catch (final Exception e)
		{
			Logger.logException(e);
			throw new RestException("Assigned certificate profiles of the registration authority with ID " + pRegistAuthId + " could not be found", 404);
		}
		if (CollectionUtils.isNotEmpty(certProfMapList))
		{
			// Certificate profiles are keyed by profile name, converted with toMap and a null
			// second argument.
			final Map<String, Map<String, Object>> profMap = new HashMap<>();
			Map<String, Object> certProfMipMap;
			for (final CertProfile aCertProfile : certProfMapList)
			{
				certProfMipMap = toMap(aCertProfile, null);
				profMap.put(aCertProfile.getProfileName(), certProfMipMap);
			}
			regAuthMap.put("mappedcertprofiles", profMap);
		}
		else
			regAuthMap.put("mappedcertprofiles", null);
		
		List<SmartcardProfile> smartcardProfMapList;
		try
		{
			smartcardProfMapList = mappingMngr.getMappedSmartcardProfiles(pRegistAuthId, this.getOrgId(), pDbConnection);
		}
		catch (final Exception e)
		{
			Logger.logException(e);
			throw new RestException("Assigned smartcard profiles of the registration authority with ID " + pRegistAuthId + " could not be found", 404);
		}
		if (CollectionUtils.isNotEmpty(smartcardProfMapList))
		{
			// Smartcard profiles are keyed by profile name, like the certificate profiles, but
			// converted with the one-argument toMap.
			final Map<String, Map<String, Object>> profMap = new HashMap<>();
			Map<String, Object> certProfMipMap;
			for (final SmartcardProfile aCertProfile : smartcardProfMapList)
			{
				certProfMipMap = toMap(aCertProfile);
				profMap.put(aCertProfile.getProfileName(), certProfMipMap);
			}
			regAuthMap.put("mappedsmartcardprofiles", profMap);
		}
		else
			regAuthMap.put("mappedsmartcardprofiles", null);
		
		// The e-mail group is resolved only when an id is set, and the lookup is restricted to the
		// current org. With no id, emailgroupname is put as null so the key is always present.
		final EMailGroupDao emailGroupDao = new EMailGroupDao(pServiceContext, this.getDbAdapter());
		final Long emailgroupId = registAuth.getEMailGroupId();
		String emailgroupName;
		if (null != emailgroupId)
			emailgroupName = emailGroupDao.getByIdAndOrg(emailgroupId, getOrgId(), pDbConnection).getName();
		else
			emailgroupName = null;
		regAuthMap.put("emailgroupname", emailgroupName);
		
		// return the registration authority details (this map)
		return regAuthMap;
	}
	
	
	/** Get all registration authorities with some details, these details are directly available for the registration authority itself = not for assigned entries
	 */
	private final Map<String, Object> getRegistAuthList(final boolean pActiveOnly, final RequestContext pServiceContext, final Connection pDbConnection)
	throws SQLException, RestException
	{
		// Lists the authorities of the current org, optionally only the active ones. The result
		// map is keyed by each id as a string and holds the map from buildRegistAuthMap without
		// mapping lists, so extldapdirid and certprofid are always empty here.
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthority.getRegistrationAuthorityList", pServiceContext, pDbConnection))
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get the list of registration authorities.", 403);
		
		final long startTime = System.currentTimeMillis();
		Logger.logInfo("Get all registration authorities.");
		Map<String, Object> singleRegistAuth;
		final Map<String, Object> registAuthMap = new HashMap<>();
		
		final RegistAuthManager regAuthManager = new RegistAuthManager(pServiceContext, this.getDbAdapter());
		final RegistAuth criteria = new RegistAuth();
		criteria.setOrgId(this.getOrgId());
		// Active is set on the example only when filtering. Left unset, it is assumed not to
		// restrict the match, so inactive authorities are listed too.
		if (pActiveOnly)
			criteria.setActive(Boolean.TRUE);
		
		final List<RegistAuth> allRegistAuths = regAuthManager.findByExample(criteria, pDbConnection);
		for (final RegistAuth registAuth : allRegistAuths)
		{
			singleRegistAuth = this.buildRegistAuthMap(registAuth, null, null);
			registAuthMap.put(String.valueOf(registAuth.getId()), singleRegistAuth);
		}
		
		final long endTime = System.currentTimeMillis();
		// The elapsed time in milliseconds is logged together with the resource path.
		Logger.logInfo("Registration authority list (REST '" + getResourcePath() + "') in " + (endTime - startTime) + " milliseconds generated.");
		return registAuthMap;
	}
	
	
	/**
	 * Extracts the request data from the request and inserts it into a RegistAuth instance.
	 * @param pCheckRequired true when an existing registration authority is updated; missing attributes are then collected
	 * in pNullAttributes. When false, the registration authority gets the current org and is set active.
	 * @param pNullAttributes receives the names of the attributes that were not given in the request.
	 * @param pRegAuthExtLdapDirs receives the assigned external LDAP directories, unless null.
	 * @param pRegAuthCertProfs receives the assigned certificate profiles, unless null.
	 * @param pRegASmartCrdProfs receives the assigned smartcard profiles, unless null.
	 * @param pRegAuthForUsrGrps receives the assigned generic user groups, unless null.
	 * @return the registration authority.
	 */
	private final RegistAuth createRegistAuthFromRequest(final boolean pCheckRequired, final List<String> pNullAttributes, final List<RegAuthExtLdapDr> pRegAuthExtLdapDirs, final List<RegAuthCrtProf> pRegAuthCertProfs, final List<RegASmartCrdProf> pRegASmartCrdProfs, final List<RegAuthForUsrGrp> pRegAuthForUsrGrps)
	{
		// The list of missing attributes must be given even by callers that ignore it, because the
		// method throws on null before reading anything.
		Objects.requireNonNull(pNullAttributes, "createRegistAuthFromRequestData() nullAttributes is null.");
		String attributeName;
		
		final RegistAuth regAuth = new RegistAuth();
		// Org and active are set only on create. An update example leaves them unset, so the
		// update path does not write them.
		if (!pCheckRequired)
		{
			regAuth.setOrgId(this.getOrgId());
			regAuth.setActive(Boolean.TRUE);
		}
		attributeName = "name";
		// Name and admin group id are read in both modes but never recorded as missing.
		regAuth.setName(this.findStringParam(new String[] { attributeName }));
		
		attributeName = "adminusergroupid";
		regAuth.setAdminUserGroupId(this.getParamLong(attributeName));
		
		attributeName = "debtornumber";
		String attributeValue = this.findStringParam(new String[] { attributeName });
		// Only in update mode is a missing value recorded. The recorded names use the casing
		// written here, not the lower-case request parameter names, because they are later passed
		// to setSelectedAttributes.
		if (pCheckRequired && null == attributeValue)
			pNullAttributes.add("debtorNumber");
		regAuth.setDebtorNumber(attributeValue);
		
		attributeName = "adminemailaddr";
		attributeValue = this.findStringParam(new String[] { attributeName });
		if (pCheckRequired && null == attributeValue)
			pNullAttributes.add("adminEMailAddr");
		regAuth.setAdminEMailAddr(attributeValue);
		
		// A null target list means the caller does not want this mapping, so the extldapdirids
		// parameter is not read at all.
		if (pRegAuthExtLdapDirs != null)
		{
			// get the list of external LDAP directory ids
			final List<Long> extLdapDirIdList = this.findListParam("extldapdirids");
			if (CollectionUtils.isNotEmpty(extLdapDirIdList))
				for (final Long extLdapDirId :  extLdapDirIdList)
				{
					// Each mapping object gets only the target id. The authority id is filled in
					// by the caller once it is known.
					final RegAuthExtLdapDr regAuthExtLdapDir = new RegAuthExtLdapDr();
					regAuthExtLdapDir.setExtLdapDirId(extLdapDirId);
					pRegAuthExtLdapDirs.add(regAuthExtLdapDir);
				}
		}
		
		if (pRegAuthCertProfs != null)
		{
			// An absent or empty certprofileids list adds nothing. For a replace this clears all
			// assignments, because the caller deletes the old rows first.
			final List<Long> certProfIdList = this.findListParam("certprofileids");
			if (CollectionUtils.isNotEmpty(certProfIdList))
				for (final Long certProfId : certProfIdList)
				{
					final RegAuthCrtProf regAuthCertProf = new RegAuthCrtProf();
					regAuthCertProf.setCertProfileId(certProfId);
					pRegAuthCertProfs.add(regAuthCertProf);
				}
		}
		
		if (pRegASmartCrdProfs != null)
		{
			// get the list of smartcard profile ids
			final List<Long> smartcardProfIdList = this.findListParam("smartcardprofileids");
			if (CollectionUtils.isNotEmpty(smartcardProfIdList))
				for (final Long smartcardProfId :  smartcardProfIdList)
				{
					final RegASmartCrdProf regAuthSmartCrdProf = new RegASmartCrdProf();
					regAuthSmartCrdProf.setSmartcardProfileId(smartcardProfId);
					pRegASmartCrdProfs.add(regAuthSmartCrdProf);
				}
		}
		
		if (pRegAuthForUsrGrps != null)
		{
			final List<Long> genUserGroupIds = this.findListParam("genericgroupids");
			if (CollectionUtils.isNotEmpty(genUserGroupIds))
				for (final Long userGroupId : genUserGroupIds)
				{
					final RegAuthForUsrGrp regAuthForUsrGrp = new RegAuthForUsrGrp();
					regAuthForUsrGrp.setGenericUserGroupId(userGroupId);
					pRegAuthForUsrGrps.add(regAuthForUsrGrp);
				}
		}

		// The e-mail group id goes through the same missing-value rule as debtor number and admin
		// e-mail address, and is recorded as emailgroupid.
		attributeName = "emailgroupid";
		final Long emailgroupId = this.getParamLong(attributeName);
		if (pCheckRequired && null == emailgroupId)
			pNullAttributes.add("emailgroupid");
		regAuth.setEMailGroupId(emailgroupId);
		
		return regAuth;
	}
	
	
	/**
	 * Puts the attributes of the authority into a map, adds the active flag through putActive, and
	 * adds two id lists. extldapdirid and certprofid hold the ids of the given mapping rows, or an
	 * empty list when the argument is null or empty.
	 */
	private final Map<String, Object> buildRegistAuthMap(final RegistAuth pRegistAuth, final List<RegAuthExtLdapDr> pRegAuthExtLdapDirs, final List<RegAuthCrtProf> pRegAuthCertProfs)
	{
		final Map<String, Object> regAuthMap = toMap(pRegistAuth);
		putActive(pRegistAuth.getActive(), regAuthMap);
		regAuthMap.put("extldapdirid", CollectionUtils.isNotEmpty(pRegAuthExtLdapDirs) ? pRegAuthExtLdapDirs.stream().map(RegAuthExtLdapDr::getExtLdapDirId).collect(Collectors.toList()) : Collections.emptyList());
		regAuthMap.put("certprofid", CollectionUtils.isNotEmpty(pRegAuthCertProfs) ? pRegAuthCertProfs.stream().map(RegAuthCrtProf::getCertProfileId).collect(Collectors.toList()) : Collections.emptyList());
		return regAuthMap;
	}
	
	
	/**
	 * Updates a registration authority and returns details of the registration authority as a map.
	 * @param databaseId the id of the registration authority to be updated.
	 * @param context the service context.
	 * @param dbConnection the connection to the database.
	 * @return the detail data of the registration authority. 
	 * @throws RestException when the user is not allowed to update or the update fails.
	 */
	private final Map<String, Object> updateRegistAuth(final Long databaseId, final RequestContext context, final Connection dbConnection)
	throws RestException, SecSignerException, SQLException
	{
		// The update parameter picks one of six actions: status, the four mapping replacements, or
		// by default the main attributes.
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthority", context, dbConnection))
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to update a registration authority.", 403);
		
		// Only BoException is caught below. A RestException thrown inside the block reaches the
		// caller with its own status.
		try
		{
			final RegistAuthManager regAuthManager = new RegistAuthManager(context, this.getDbAdapter());
			long updated;
			
			final RegistAuth criteria = new RegistAuth(); // match registration authority
			criteria.setId(databaseId);
			criteria.setOrgId(this.getOrgId());
			// The existence check uses id and current org, and the same example later selects the
			// rows to update.
			if (regAuthManager.findByExample(criteria, dbConnection).isEmpty())
				throw new RestException("RegistAuth with ID " + databaseId + " could not be found", 404);
			final String updateAction = this.findStringParam(new String[] { "update" });
			if ("status".equalsIgnoreCase(updateAction))
			{
				Logger.logInfo("Updating the status of registration authority with ID " + databaseId + ".");
				// A status of "1" means active, and any other value means inactive.
				final boolean isActive = this.findStringParam(new String[] { "status" }).equals("1");
				final RegistAuth oldRegAuth = regAuthManager.getById(databaseId, dbConnection);
				// A null stored flag counts as inactive. For example, an old null with status "0"
				// gives false equal to false, so no update runs.
				if (isActive!= Boolean.TRUE.equals(oldRegAuth.getActive()))
				{
					RegistAuth newRegAuth;
					newRegAuth = new RegistAuth();
					// The new object carries only the active flag, so the update is expected to
					// touch only that column.
					newRegAuth.setActive(isActive);
					updated = regAuthManager.update(newRegAuth, criteria, dbConnection);
					if (1L == updated)
						;
					else
						throw new RestException("The database update of the status of registration authority " + databaseId + " has changed " + updated + " database rows instead of 1.", 500);
				}
			}
			else if ("certprofiles".equalsIgnoreCase(updateAction))
			{
				Logger.logInfo("Updating the list of certificate profiles assigned to the registration authority with ID " + databaseId + ".");
				final List<String> dummy = new LinkedList<>(); // create only to reuse the method
				List<RegAuthExtLdapDr> regAuthExtLdapDirs = null;
				final List<RegAuthCrtProf> regAuthCertProfs = new ArrayList<>();
				List<RegASmartCrdProf> regAuthSmartCrdProfs = null;
				// Only the certificate profile list is passed non-null, so only certprofileids is
				// read from the request.
				final RegistAuth update = this.createRegistAuthFromRequest(true, dummy, regAuthExtLdapDirs, regAuthCertProfs, regAuthSmartCrdProfs, null);
				final CertProfileMappingDao mappingMngr = new CertProfileMappingDao(context, this.getDbAdapter());
				final RegAuthCrtProf delRegAuthCertProf = new RegAuthCrtProf();
				delRegAuthCertProf.setRegistAuthId(databaseId);
				// All existing certificate profile rows of this authority are deleted before the
				// request list is inserted, so the request replaces the whole set. An empty list
				// leaves none.
				mappingMngr.delete(delRegAuthCertProf, dbConnection);
				if (!regAuthCertProfs.isEmpty())
				{
					// The rows built from the request have no authority id yet, so it is set on
					// each before the batch insert.
					for (final RegAuthCrtProf regAuthCertProf : regAuthCertProfs)
						regAuthCertProf.setRegistAuthId(databaseId);
					mappingMngr.insertBatchList(regAuthCertProfs, dbConnection);
				}
			}
			else if ("smartcardprofiles".equalsIgnoreCase(updateAction))
			{
				Logger.logInfo("Updating the list of smartcard profiles assigned to the registration authority with ID " + databaseId + ".");
				final List<String> dummy = new LinkedList<>(); // create only to reuse the method
				List<RegAuthExtLdapDr> regAuthExtLdapDirs = null;
				List<RegAuthCrtProf> regAuthCertProfs = null;
				final List<RegASmartCrdProf> regAuthSmartCrdProfs = new ArrayList<>();
				final RegistAuth update = this.createRegistAuthFromRequest(true, dummy, regAuthExtLdapDirs, regAuthCertProfs, regAuthSmartCrdProfs, null);
				final RegASmartCrdProfDao mappingMngr = new RegASmartCrdProfDao(context, this.getDbAdapter());
				final RegASmartCrdProf delRegAuthSmartCrdProf = new RegASmartCrdProf();
				delRegAuthSmartCrdProf.setRegistAuthId(databaseId);
				// The same delete-then-insert replacement is used for smartcard profiles, driven
				// by smartcardprofileids.
				mappingMngr.delete(delRegAuthSmartCrdProf, dbConnection);
				if (!regAuthSmartCrdProfs.isEmpty())
				{
					for (final RegASmartCrdProf regAuthSmartCrdProf : regAuthSmartCrdProfs)
						regAuthSmartCrdProf.setRegistAuthId(databaseId);
					mappingMngr.insertBatchList(regAuthSmartCrdProfs, dbConnection);
				}
			}
			else if ("extldapdirs".equalsIgnoreCase(updateAction))
			{
				Logger.logInfo("Updating the list of external LDAP directories assigned to the registration authority with ID " + databaseId + ".");
				final List<String> dummy = new LinkedList<>(); // create only to reuse the method
				final List<RegAuthExtLdapDr> regAuthExtLdapDirs = new ArrayList<>();
				List<RegAuthCrtProf> regAuthCertProfs = null;
				List<RegASmartCrdProf> regAuthSmartCrdProfs = null;
				final RegistAuth update = this.createRegistAuthFromRequest(true, dummy, regAuthExtLdapDirs, regAuthCertProfs, regAuthSmartCrdProfs, null);
				final RegAuthExtLdapDirDao mappingMngr = new RegAuthExtLdapDirDao(context, this.getDbAdapter());
				final RegAuthExtLdapDr delRegAuthExtLdapDir = new RegAuthExtLdapDr();
				delRegAuthExtLdapDir.setRegistAuthId(databaseId);
				// The same delete-then-insert replacement is used for external LDAP directories,
				// driven by extldapdirids.
				mappingMngr.delete(delRegAuthExtLdapDir, dbConnection);
				if (!regAuthExtLdapDirs.isEmpty())
				{
					for (final RegAuthExtLdapDr regAuthExtLdapDir : regAuthExtLdapDirs)
						regAuthExtLdapDir.setRegistAuthId(databaseId);
					mappingMngr.insertBatchList(regAuthExtLdapDirs, dbConnection);
				}
			}
			else if ("genericgroups".equalsIgnoreCase(updateAction))
			{
				Logger.logInfo("Updating the list of usergroups for whose members the registration authority with ID " + databaseId + " may issue certificates.");
				final List<String> dummy = new LinkedList<>(); // create only to reuse the method
				List<RegAuthExtLdapDr> regAuthExtLdapDirs = null;
				List<RegAuthCrtProf> regAuthCertProfs = null;
				List<RegASmartCrdProf> regAuthSmartCrdProfs = null;
				final List<RegAuthForUsrGrp> regAuthForUsrGrps = new ArrayList<>();
				final RegistAuth update = this.createRegistAuthFromRequest(true, dummy, regAuthExtLdapDirs, regAuthCertProfs, regAuthSmartCrdProfs, regAuthForUsrGrps);
				final RegAuthUserGroupManager mappingMngr = new RegAuthUserGroupManager(context, this.getDbAdapter());
				final RegAuthForUsrGrp delRegAuthForUserGroup = new RegAuthForUsrGrp();
				delRegAuthForUserGroup.setRegistAuthId(databaseId);
				// The same delete-then-insert replacement is used for generic user groups, driven
				// by genericgroupids.
				mappingMngr.delete(delRegAuthForUserGroup, dbConnection);
				if (!regAuthForUsrGrps.isEmpty())
				{
					for (final RegAuthForUsrGrp regAuthForUserGroup : regAuthForUsrGrps)
						regAuthForUserGroup.setRegistAuthId(databaseId);
					mappingMngr.insertBatchList(regAuthForUsrGrps, dbConnection);
				}
			}
			else
			{
				Logger.logInfo("Updating the main attributes of the registration authority with ID " + databaseId + ".");
				// In update mode, this list collects the names of debtor number, admin e-mail
				// address and e-mail group id when they are missing from the request.
				final List<String> nullAttributes = new LinkedList<>();
				final RegistAuth update = this.createRegistAuthFromRequest(true, nullAttributes, new ArrayList<>(), new ArrayList<>(), null, null);
				// When some are missing, their names are handed to setSelectedAttributes on the
				// update object before the update. With none missing, the call is skipped.
				if (!nullAttributes.isEmpty())
					update.setSelectedAttributes(nullAttributes.toArray(new String[0]));
				// Exactly one row matching id and org must change. Any other count ends in a 500.
				updated = regAuthManager.update(update, criteria, dbConnection);
				if (1L == updated)
					;
				else
					throw new RestException("The database update of registration authority " + databaseId + " has changed " + updated + " database rows instead of 1.", 500);
			}
		}
		catch (final BoException dbException)
		{
			Logger.logException(dbException);
			throw new RestException("A certificate profiles shall be updated but a database error occured: " + dbException.getMessage(), 500);
		}
		
		// Get details for the updated registration authority
		return getRegistAuthDetails(databaseId, context, dbConnection);
		
	}
	
	
	/**
	 * Creates an authority in the current org, set active, along with its certificate profile and
	 * LDAP directory mappings. Smartcard profiles and user groups are not read on create and can
	 * only be assigned through the update actions.
	 */
	private final Map<String, Object> createRegistAuth(final RequestContext context, final Connection dbConnection)
	throws RestException
	{
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthority.createRegistrationAuthority", context, dbConnection))
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to create a registration authority.", 403);
		
		// Get registration authority from the request data
		final List<String> nullAttributes = new LinkedList<>();
		// Non-null lists make createRegistAuthFromRequest read extldapdirids and certprofileids.
		// The two null arguments skip smartcard profiles and user groups.
		final List<RegAuthExtLdapDr> regAuthExtLdapDirs = new ArrayList<>();
		final List<RegAuthCrtProf> regAuthCertProfs = new ArrayList<>();
		final RegistAuth auth = this.createRegistAuthFromRequest(false, nullAttributes, regAuthExtLdapDirs, regAuthCertProfs, null, null);
		
		Logger.logInfo("Creating the registration authority '" + auth.getName() + "'.");
		
		final RegistAuthManager regAuthManager = new RegistAuthManager(context, this.getDbAdapter());
		final RegAuthExtLdapDirDao regAuthExtLdapDirDao = new RegAuthExtLdapDirDao(context, this.getDbAdapter());
		final CertProfileMappingDao certProfMngr = new CertProfileMappingDao(context, this.getDbAdapter());
		try
		{
			// Insert new registration authority and retrieve its id
			regAuthManager.insert(auth, dbConnection);
			// The id is read from auth after the insert, so the mapping rows below can only be
			// linked once the insert has returned.
			final Long databaseId = auth.getId();
			// Save associated certificate profiles
			if (!regAuthCertProfs.isEmpty())
			{
				for (final RegAuthCrtProf regAuthCertProf : regAuthCertProfs)
					regAuthCertProf.setRegistAuthId(databaseId);
				certProfMngr.insertBatchList(regAuthCertProfs, dbConnection);
			}
			// Save associated LDAP directories
			if (!regAuthExtLdapDirs.isEmpty())
			{
				for (final RegAuthExtLdapDr regAuthExtLdapDir : regAuthExtLdapDirs)
					regAuthExtLdapDir.setRegistAuthId(databaseId);
				regAuthExtLdapDirDao.insertBatchList(regAuthExtLdapDirs, dbConnection);
			}
		}
		catch (final Exception e)
		{
			// Any failure during the inserts is reported as a 400 with the cause's message.
			// Mapping rows are inserted after the main row, so an authority row may already exist
			// when this happens.
			Logger.logException(e);
			throw new RestException("Registration authority could not be created: " + e.getMessage(), 400);
		}
		
		// Create details for requested registration authority which exists in the database now
		return this.buildRegistAuthMap(auth, regAuthExtLdapDirs, regAuthCertProfs);
	}
	
	
	/**
	 * The details dialog expects the detail map from a single authority in result, while the
	 * create dialog renders result as a list view.
	 */
	@Override
	public StringBuilder createHtml()
	{
		if (this.isUsingRestDefaults())
			return this.buildDetailsDialog();
		else
			return this.buildCreateDialog();
	}
	
	
	@Override
	protected Set<Integer> allowedMethods()
	{
		return methodsGetPostDelete;
	}
	
	
	/**
	 * The shared create/update template is followed by the result map rendered as a list under the
	 * registauth key.
	 */
	private final StringBuilder buildCreateDialog()
	{
		final StringBuilder html = this.loadTemplate("pattern/pattern_registauth_dialog_create_update.html");
		html.append(this.renderMapListView(this.result, "registauth", true));
		return html;
	}
	
	
	/**
	 * The details page is the create/update template plus the details template. The main attribute
	 * placeholders are replaced with escaped values from result. Then each of the four item
	 * placeholders is replaced with the HTML rendered from the matching mapped entry in result,
	 * which is null when nothing is mapped.
	 */
	private final StringBuilder buildDetailsDialog()
	{
		final StringBuilder html = this.loadTemplate("pattern/pattern_registauth_dialog_create_update.html");
		html.append(this.loadTemplate("pattern/pattern_registauth_details.html"));
		// replace the main attributes
		StringUtil.replaceKeysEscaped(html, toReplaceValues(this.result));
		
		// Render mapped certificate profiles
		final StringBuilder certProfList = PatternHtmlBuilder.renderCertProfiles(this, (Map<String, Object>)this.result.get("mappedcertprofiles"));
		// The rendered certificate profile fragment replaces %certprofilesitem%.
		final Map<String, String> profReplacements = new HashMap<>();
		profReplacements.put("%certprofilesitem%", certProfList.toString());
		StringUtil.replaceKeysWithFlag(html, profReplacements, false);
		
		// Render mapped smartcard profiles
		final StringBuilder smartCrdPLst = this.buildSmartcardProfileList((Map<String, Object>)this.result.get("mappedsmartcardprofiles"));
		final Map<String, String> smartCrplReplacements = new HashMap<>();
		smartCrplReplacements.put("%smartcardprofilesitem%", smartCrdPLst.toString());
		StringUtil.replaceKeysWithFlag(html, smartCrplReplacements, false);
		
		final StringBuilder extLdapDirList = PatternHtmlBuilder.renderExtLdapDirs(this, (Map<String, Object>)this.result.get("mappedextldapdirs"));
		final Map<String, String> ldapDirReplacements = new HashMap<>();
		ldapDirReplacements.put("%extldapdirsitem%", extLdapDirList.toString());
		StringUtil.replaceKeysWithFlag(html, ldapDirReplacements, false);
		
		// The two header placeholders sit inside the rendered group fragment, so they are
		// translated in genGroupList before that fragment is placed into the page.
		final StringBuilder genGroupList = PatternHtmlBuilder.renderGenericGroups(this, (Map<String, Object>)this.result.get("mappedforusergroups"));
		final Map<String, String> headersreplacements = new HashMap<>();
		headersreplacements.put("%genUserGroupListHeader%", this.translate("10000234"));
		headersreplacements.put("%assignGenUserGroupHeader%", this.translate("10000235"));
		StringUtil.replaceKeysWithFlag(genGroupList, headersreplacements, false);
		final Map<String, String> groupReplacements = new HashMap<>();
		groupReplacements.put("%forusergroupsitem%", genGroupList.toString());
		StringUtil.replaceKeysWithFlag(html, groupReplacements, false);
		return html;
	}
	
	
	/**
	 * The smartcard profile list is framed by a start and an end template. The profiles in between
	 * are rendered with the smartcardprofile-short list view, and a null map is passed on to
	 * renderMapListView as given.
	 */
	protected StringBuilder buildSmartcardProfileList(final Map<String, Object> profiles)
	{
		final StringBuilder html = this.loadTemplate("pattern/pattern_details_regauth_smartcardprofile_list.html");
		html.append(this.renderMapListView(profiles, "smartcardprofile-short", false));
		html.append(this.loadTemplate("pattern/pattern_details_regauth_smartcardprofile_list_end.html"));
		return html;
	}
	
	
}
