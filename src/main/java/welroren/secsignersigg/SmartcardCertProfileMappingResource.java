/*
 * Handles REST requests on the links between smartcard profiles and certificate profiles, each
 * link identified by the pair of both IDs. GET and POST with two path parameters read or update
 * one link, POST without path parameters creates one from request parameters, and DELETE removes
 * links given as "smartcardId-certProfileId" strings. Each operation checks its own permission
 * first, builds a SmartCrdCertProf key from the ID pair and hands it to SmartCardCertProfDao. An
 * update ends by reading the link back through getMappingDetails, so a caller who lacks the read
 * permission gets 403 after the row has already been changed.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.ca.certmanage.bo.SmartCrdCertProf;

/**
 * The REST resource to get, create, update and delete mappings of smartcard profiles to certificate profiles.
 */
public class SmartcardCertProfileMappingResource extends RestRequest {

    @Override
    protected void doGet(RequestContext reqinit, Connection dbc) throws SecResultException {
        // Only the two-ID form is served. Any other path parameter count, or a GET without default
        // REST path parameters, gets the wrong-parameter-count error.
        if(isUsingRestDefaults()) {
            int iParamCount = getPathParamCount();
            if (iParamCount == 2) {
                result = getMappingDetails(
                        getPathParamLong(0),
                        getPathParamLong(1),
                        reqinit,
                        dbc);
            } else { throw wrongParameterCount(); }
        } else { throw wrongParameterCount(); }
    }
    
    
    @Override
    protected void doPost(
            RequestContext reqinit, Connection dbc) throws SQLException, SecSignerException, SecResultException {

        if(isUsingRestDefaults()) {
            int iParamCount = getPathParamCount();
            if (iParamCount == 2) {
                result = updateMapping(
                        getPathParamLong(0),
                        getPathParamLong(1),
                        reqinit,
                        dbc);
            } else { throw wrongParameterCount(); }
        } else {
            // Without path parameters the POST is a create, and both IDs come from request
            // parameters instead of the path.
            result = createMapping(reqinit, dbc);
        }
    }
    
    
    @Override
    protected void doDelete(
            RequestContext reqinit, Connection dbc) throws SecResultException  {

        if(isUsingRestDefaults()) {
            // The first path parameter holds the list of "smartcardId-certProfileId" strings to
            // remove.
            deleteMappings(getPathParamList(0),reqinit, dbc);
        } else {
            throw wrongParameterCount();
        }
    }
    
    /**
     * Updates a mapping of a smartcard profile to a certificate profile.
     *
     * @param smartcardProfileId The smartcard profile ID
     * @param certificateProfileId The certificate profile ID
     * @param reqinit the request context information
     * @param dbc the database connection
     *
     * @return the updated mapping
     */
    private final Map<String,Object> updateMapping(
            Long smartcardProfileId,
            Long certificateProfileId,
            RequestContext reqinit,
            Connection dbc)  throws SecResultException, SecSignerException, SQLException {

        // The permission is checked before the IDs are validated, so an unauthorised caller gets
        // 403 even when the IDs are null.
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SmartcardProfile.updateSmartcardProfile",reqinit,dbc)) {
            throw new SecResultException(
                    "User '" + permissionChecker.getUserName() + "' is not allowed to update the mapping of smartcard profiles to certificate profiles.",
                    403);
        }


        if(null == smartcardProfileId) {
            throw new SecResultException(
                    "Cannot update a mapping of smartcard profiles to certificate profiles since the smart card profile ID is null.",
                    400);
        }

        if(null == certificateProfileId) {
            throw new SecResultException(
                    "Cannot update a mapping of smartcard profiles to certificate profiles since the smart card profile ID is null.",
                    400);
        }
        
        // Captured from the request data when given, else from the path, so that the follow-up read
        // finds the mapping under its new certificate profile ID when the request changed it.
        final Long updatedCertProfileId;
        try {
            final SmartCardCertProfDao serviceSC = new SmartCardCertProfDao(reqinit, getDatabaseConfig());

            // The key holds the ID pair from the path and selects the row to change; the data
            // object built from the request carries the new values.
            final SmartCrdCertProf key = new SmartCrdCertProf();
            key.setSmartcardProfileId(smartcardProfileId);
            key.setCertProfileId(certificateProfileId);

            Logger.info("Updating the mapping of smartcard profile with ID " + smartcardProfileId + " to certificate profile with ID " + certificateProfileId + ".");
            // The list is passed to buildMappingFromRequest and is copied into the data object as
            // an array only when it holds at least one name.
            final List<String> nullAttributes = new LinkedList<>();
    
            final SmartCrdCertProf scdTO =
                    buildMappingFromRequest(nullAttributes);
    
            if (!nullAttributes.isEmpty()) {
                scdTO.setUpdateNullAttributes(nullAttributes.toArray(new String[0]));
            }
    
            // Exactly one row must change. Any other count, such as 0 when no row matches the path
            // IDs, is reported as an internal error (500).
            final long count = serviceSC.update(scdTO, key, dbc);
            if (1 != count) {
                throw new SecResultException(
                        "The database update of the mapping of smartcard profile with ID " + smartcardProfileId + " to certificate profile with ID "  + certificateProfileId + " has changed " + count + " database rows instead of 1.",
                        500);
            }

            // For example, path 7/12 with certprofileid=15 in the request is read back as link
            // 7/15, and without certprofileid as 7/12. The smartcard profile ID for the read
            // always comes from the path.
            updatedCertProfileId = null != scdTO.getCertProfileId() ? scdTO.getCertProfileId() : certificateProfileId;
        } catch (BoException be) {
            Logger.exception(be);
            throw new SecResultException(
                    "A mapping of smartcard profiles to certificate profiles shall be updated but a database error occured: " + be.getMessage(),
                    500);
        }
        return getMappingDetails(smartcardProfileId, updatedCertProfileId, reqinit, dbc);
    }
    
    
    /**
     * Maps a smartcard profile to a certificate profile.
     *
     * @param reqinit the request context information
     * @param dbc the database connection
     *
     * @return the created mapping
     *
     * @throws SecResultException
     */
    private final Map<String,Object> createMapping(
            RequestContext reqinit,
            Connection dbc) throws SecResultException {

        // Creating a link is guarded by the smartcard profile create permission.
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SmartcardProfile.createSmartcardProfile",reqinit,dbc)) {
            throw new SecResultException(
                    "User '" + permissionChecker.getUserName() + "' is not allowed to assign a certificate profile to a smartcard profile.",
                    403);
        }

        final List<String> nullAttributes = new LinkedList<>();

        // Both IDs come from the request parameters smartcardprofileid and certprofileid, and the
        // key and certificate labels are copied as given, possibly null.
        final SmartCrdCertProf scdTO =
                buildMappingFromRequest(nullAttributes);
        
        // The log line is written before the null checks, so it can show null IDs for a request
        // that is then rejected.
        Logger.info("Assigning the certificate profile " + scdTO.getCertProfileId() + " to the smartcard profile " + scdTO.getSmartcardProfileId() + ".");
        
        // A null ID here gives 400 before any DAO is created or the database is touched.
        if(null == scdTO.getSmartcardProfileId()) {
            throw new SecResultException(
                    "Cannot update a mapping of smartcard profiles to certificate profiles since the smart card profile ID is null.",
                    400);
        }

        if(null == scdTO.getCertProfileId()) {
            throw new SecResultException(
                    "Cannot update a mapping of smartcard profiles to certificate profiles since the smart card profile ID is null.",
                    400);
        }

        final SmartCardCertProfDao serviceSC = new SmartCardCertProfDao(reqinit, getDatabaseConfig());

        try {
            // Every exception from the insert is mapped to 400 rather than 500, with its message
            // appended.
            serviceSC.insert(scdTO, dbc);
        } catch (Exception e) {
            Logger.exception(e);
            throw new SecResultException("SmartCrdCertProf could not be created: " + e.getMessage(), 400);
        }

        // The response is the object built from the request, not the stored row read back.
        return toMap(scdTO); 
    }

    
    /**
     * Deletes mappings of smartcard profiles to certificate profiles.
     * Each mapping is specified by the ID parts separated by '-'.
     *
     * @param smartcardCertProfileId The IDs (smartcard profile ID-certificate profile ID)
     * @param reqinit the request context information
     * @param dbc the database connection
     *
     * @throws SecResultException
     */
    private final void deleteMappings(
            String[] smartcardCertProfileId,
            RequestContext reqinit,
            Connection dbc) throws SecResultException {

        // One permission check covers every entry in the list.
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SmartcardProfile.deleteSmartcardProfile",reqinit,dbc)) {
            throw new SecResultException(
                    "User '" + permissionChecker.getUserName() + "' is not allowed to delete the mapping of a certificate profile to a smartcard profile.",
                    403);
        }

        // An exception on any entry stops the loop, so later entries are never passed to the DAO,
        // while earlier ones already have been.
        for(String scdIdAndCertProfId : smartcardCertProfileId) {
            // The split is made at the first hyphen, so "7-12" gives smartcard profile 7 and
            // certificate profile 12. An entry without a hyphen gives 400.
            int firstHyphenIndex = scdIdAndCertProfId.indexOf('-');
            if(0 > firstHyphenIndex) {
                throw new SecResultException(
                        "Cannot delete a mapping of smartcard profiles to certificate profiles since the ID has an invalid format.",
                        400);
            }

            // Long.decode also accepts a 0x hex prefix or a leading zero for octal, so "010-12"
            // yields 8 and 12. A non-numeric part, or an empty one as in "-5-3", throws
            // NumberFormatException out of this method.
            final Long smartcardProfileId = Long.decode(scdIdAndCertProfId.substring(0, firstHyphenIndex));
            final Long certificateProfileId = Long.decode(scdIdAndCertProfId.substring(firstHyphenIndex+1));

            
            if(null == smartcardProfileId) {
                throw new SecResultException(
                        "Cannot delete a mapping of smartcard profiles to certificate profiles since the smart card profile ID is null.",
                        400);
            }
    
            if(null == certificateProfileId) {
                throw new SecResultException(
                        "Cannot delete a mapping of smartcard profiles to certificate profiles since the smart card profile ID is null.",
                        400);
            }

            final SmartCardCertProfDao serviceSC = new SmartCardCertProfDao(reqinit, getDatabaseConfig());

            Logger.info("Deleting the mapping from smartcard profile " + smartcardProfileId + " to certificate profile " + certificateProfileId);
            
            final SmartCrdCertProf key = new SmartCrdCertProf();
            key.setSmartcardProfileId(smartcardProfileId);
            key.setCertProfileId(certificateProfileId);
            
            final long count;
            
            try {
                // Any exception from the delete becomes 500, with the cause attached.
                count = serviceSC.delete(key, dbc);
            } catch (Exception e) {
                Logger.exception(e);
                throw new SecResultException(
                        "The mapping from smartcard profile " + smartcardProfileId + " to certificate profile " + certificateProfileId + " cannot be deleted: " + e.getMessage(),
                        500,
                        e);
            }


            // Exactly one row must be removed; 0, for example, means the pair was not mapped.
            if (1 != count) {
                throw new SecResultException(
                        "The deletion of the mapping from smartcard profile " + smartcardProfileId + " to certificate profile " + certificateProfileId + " has removed " + count + " database rows instead of 1.",
                        500);
            }
        }
    }
    
    
    /**
     * Gets a mapping of a smartcard profile to a certificate profile.
     *
     * @param smartcardProfileId The smartcard profile ID
     * @param certificateProfileId The certificate profile ID
     * @param reqinit the request context information
     * @param dbc the database connection
     *
     * @return the mapping
     *
     * @throws SecResultException
     */
    private final Map<String,Object> getMappingDetails(
            Long smartcardProfileId,
            Long certificateProfileId,
            RequestContext reqinit,
            Connection dbc) throws SecResultException {
        
        // This method serves GET directly and is also the last step of updateMapping, so the read
        // permission applies in both cases.
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileDetails",reqinit,dbc)) {
            throw new SecResultException(
                    "User '" + permissionChecker.getUserName() + "' is not allowed to get the details of a mapping of certificate profiles to a smartcard profile.",
                    403);
        }


        if(null == smartcardProfileId) {
            throw new SecResultException(
                    "Cannot get details of a mapping of smartcard profiles to certificate profiles since the smart card profile ID is null.",
                    400);
        }

        if(null == certificateProfileId) {
            throw new SecResultException(
                    "Cannot get details of a mapping of smartcard profiles to certificate profiles since the smart card profile ID is null.",
                    400);
        }

        final SmartcardProfileService serviceSCD = new SmartcardProfileService(reqinit, getDatabaseConfig());
        
        // check if smartcard profile exists
        try {
            // Any exception from this lookup is reported as 404 naming the smartcard profile; the
            // returned profile itself is not used.
            serviceSCD.getById(smartcardProfileId, dbc);
        } catch (Exception e) {
            Logger.exception(e);
            throw new SecResultException(
                    "SmartcardProfile with ID " + smartcardProfileId + " could not be found",
                    404);
        }

        final SmartCardCertProfDao serviceSC = new SmartCardCertProfDao(reqinit, getDatabaseConfig());
        
        final SmartCrdCertProf key = new SmartCrdCertProf();
        key.setSmartcardProfileId(smartcardProfileId);
        key.setCertProfileId(certificateProfileId);
        
        final List<SmartCrdCertProf> scpcpTOList;
        
        try {
            // The key carries both IDs. Any exception here, and any result count other than one
            // (an empty list included), ends in 404.
            scpcpTOList = serviceSC.findByExample(key, dbc);
        } catch (Exception e) {
            Logger.exception(e);
            throw new SecResultException(
                    "Mapping of certificate profile " + certificateProfileId + " to the smartcard profile with ID " + smartcardProfileId + " could not be found",
                    404);
        }
        
        final int scpcpTOListSize = scpcpTOList.size();
        if( scpcpTOListSize != 1 ) {
            throw new SecResultException(
                    "Found " + scpcpTOListSize + " mappings of certificate profile " + certificateProfileId + " to the smartcard profile with ID " + smartcardProfileId + " instead of 1.",
                    404);
        }
        
        return toMap(scpcpTOList.get(0));
    }
    

    /**
     * Creates a mapping of a smartcard profile to a certificate profile with data from the request.
     * @param nullAttributes list of attributes that have not been set, must not be null
     * @return the mapping
     */
    private final SmartCrdCertProf buildMappingFromRequest(
            final List<String> nullAttributes) {

        // Only the parameters smartcardprofileid, certprofileid, keylabel and certlabel are read
        // from the request.
        Objects.requireNonNull(
                nullAttributes,
                "createSmartcardProfileCertProfileFromRequestData() nullAttributes is null.");
        final SmartCrdCertProf scpcp = new SmartCrdCertProf();
        
        scpcp.setSmartcardProfileId(getParamLong(new String[] {"smartcardprofileid"} ));
        scpcp.setCertProfileId(getParamLong(new String[] {"certprofileid"} ));
        
        scpcp.setKeyLabel(getFirstParamValue(new String[] {"keylabel"} ));
        scpcp.setCertLabel(getFirstParamValue(new String[] {"certlabel"} ));


        return scpcp;
    }
    

    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPostDelete;
    }

    
    /**
     * Returns null, so this resource has no HTML page of its own.
     */
    @Override
    public StringBuilder createHtml() {
        return null;
    }

}
