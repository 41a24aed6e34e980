/*
 * Gathers SAML configuration for the session's organisation as maps keyed by each record's id in
 * string form, ready to serve as REST results. Each public-facing read first checks that the
 * session user holds the matching data process, and a denial becomes a 403 before anything is
 * read. Service provider entries gain a vendor logo and the names of the user groups allowed to
 * use them. Response attribute entries gain their source name, fixed value, multi-value flag and a
 * constant directory label, and person data types are read into an id-keyed map for the attribute
 * lookups.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.SamlRespAttrib;
import welroren.mobile.bo.SamlSPUserGroup;
import welroren.mobile.bo.SamlServiceProv;
import welroren.user.bo.PersonDataType;

abstract class SamlServiceProviderResourceBase extends RestRequest
{
    protected Map<String,Object> getServiceProviders(final RequestContext context, final Connection c) throws RestException, SQLException, SecSignerException
    {
        // A missing permission ends the call with HTTP 403, so no query runs for an unauthorised
        // user.
        if(!session.hasDataProcess("welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderList", context, c))
            throw new RestException("User '" + session.getUserDisplayName() + "' is not allowed to get list of saml service provider.", 403);
        
    	// Prepare the return data.
		final Map<String,Object> result = new HashMap<String, Object>();
		
		final SamlServiceProvDao dao = new SamlServiceProvDao(context, getIdentityProvider());
		// The example object carries only the session's org id, the sole criterion passed to
		// findByExample.
		final SamlServiceProv bo = new SamlServiceProv();
		bo.setOrgId(getSessionOrgId());
		final List<SamlServiceProv> l = dao.findByExample(bo, c);
		if(!l.isEmpty()) {
			// allowed user groups
			final SamlSPUserGroupDao userGroupDao = new SamlSPUserGroupDao(context, getIdentityProvider());
			for(final SamlServiceProv provider : l){
				final Map<String, Object> value = toMap(provider);
				// The logo comes from the provider's issuer value, not from a stored field.
				value.put("logo", SamlServiceProviderResource.detectVendor(provider.getIssuer()));
				
				SamlSPUserGroup samlUserGroup = new SamlSPUserGroup();
				
				samlUserGroup.setSamlServiceProvId(provider.getId());
				
				List<SamlSPUserGroup> ugList = userGroupDao.findByExample(samlUserGroup, c);
				
				// Names are appended as "Admins, Staff, " and the trailing two characters are then
				// deleted, giving "Admins, Staff".
				StringBuilder ids = new StringBuilder();
				
				// The guard matters: deleting two characters from an empty builder would throw
				// StringIndexOutOfBoundsException.
				if (ugList.isEmpty() == false){
					final UserGroupDao ugR = new UserGroupDao(context, getIdentityProvider());
					for(SamlSPUserGroup ug : ugList){
						ids.append(ugR.getById(ug.getUserGroupId(), c).getName());
						ids.append(", ");
					}
					ids.delete(ids.length()-2, ids.length());
				}
				
				// The StringBuilder itself is stored, left empty when the provider has no allowed
				// groups.
				value.put("allowedgroups", ids);
				// Entries are keyed by the id as text, so a repeated id would overwrite the
				// earlier entry.
				result.put(String.valueOf(provider.getId()), value);
			}
		}
		
		return result;
    }
    
    protected Map<String,Object> getResponseAttributes(final RequestContext context, final Connection c) throws SQLException, RestException
    {
        if(!session.hasDataProcess("welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeList", context, c))
            throw new RestException("User '" + session.getUserDisplayName() + "' is not allowed to get list of saml response attributes.", 403);

        final Map<String,Object> result = new HashMap<String, Object>();
        
        final SamlRespAttribDao dao = new SamlRespAttribDao(context, getIdentityProvider());
        final SamlRespAttrib bo = new SamlRespAttrib();
        bo.setOrgId(getSessionOrgId());
        final List<SamlRespAttrib> l = dao.findByExample(bo, c);
        
        // The type map is built once and reused for every attribute in the loop.
        final Map<Long, PersonDataType> personDataTypes = getPersonDataTypes(getSessionOrgId(), c);
        
        for(final SamlRespAttrib attrib : l) {
        	final Map<String,Object> attribMap = describeAttribute(attrib, personDataTypes);
            result.put(String.valueOf(attrib.getId()), attribMap);
		}
        
        return result;
    }

    protected static Map<String, Object> describeAttribute(final SamlRespAttrib storeBo, final Map<Long, PersonDataType> personDataTypes) {
    	final Map<String, Object> resultMap = toMap(storeBo);
        
        resultMap.put("srcattrname", storeBo.getSourceAttrName());
        resultMap.put("fixedattrvalue", storeBo.getFixedAttrValue());
        resultMap.put("multivalue", storeBo.getMultiValue());
        // This label is a fixed string, identical for every attribute.
        resultMap.put("extldapdirurl", "SecSign ID Server");

        return resultMap;
    }

    protected static Map<Long, PersonDataType> getPersonDataTypes(final Long orgId, final Connection c) throws SQLException {
    	final PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao(RequestContext.getInstance(), null);
    	final List<PersonDataType> personDataTypesList = personDataTypeDao.readAllBos(c);
    	final Map<Long, PersonDataType> personDataTypes = new HashMap<>();
    	// A null list from the DAO yields an empty map instead of an exception.
    	if(personDataTypesList != null) {
    		for(final PersonDataType dataType : personDataTypesList)
    			personDataTypes.put(dataType.getId(), dataType);
    	}
    	return personDataTypes;
    }
    
    /** Returns the descriptions of the person data types by their ids. */
    protected static Map<Long, String> getPersonDataTypeMap(final Long orgId, final Connection c) throws SQLException {
        final Map<Long, String> descriptions = new HashMap<>();
        // Keeps the same id keys but maps each one to the type's description only.
        for (final Map.Entry<Long, PersonDataType> type : getPersonDataTypes(orgId, c).entrySet())
            descriptions.put(type.getKey(), type.getValue().getDescription());
        return descriptions;
    }

}
