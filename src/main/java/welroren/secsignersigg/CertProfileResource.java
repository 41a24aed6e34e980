/*
 * Serves REST requests for certificate profiles: GET returns a filtered list of profiles or one
 * profile's details, POST creates a profile or changes one by ID, and DELETE removes one or more
 * profiles by ID. Each handler picks a private method from the path and request parameters. Each
 * of those methods first checks a named permission through permissionChecker, then works through
 * DAO and service objects built per call from the request context and database config. Results go
 * into the settings field, which buildHtml later renders into HTML patterns. A profile's extended
 * key usage OIDs, expiry warning times and allowed DNS domains are stored as separate rows keyed
 * by the profile ID, and the update methods keep them in step with the request.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.ca.certmanage.bo.CertProfDomain;
import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.CrtProfExpiryWrn;
import welroren.ca.certmanage.bo.CrtProfExtKeyUsg;
import welroren.ca.certmanage.bo.RegAuthPinLetter;

/**
 * The class declares no fields of its own. The settings map, permissionChecker and the path and
 * request parameter accessors it uses are not declared here, so they are inherited; each handler
 * writes its result into settings for buildHtml to read.
 */
public class CertProfileResource extends RestDialog {

    /**
     * The first path segment is compared, ignoring case, with two list keywords; any other value
     * is read as a profile ID. For example, "ActiveOnly" with MustBeAllowedForSoftkey set returns
     * the active profiles usable for softkeys, while "17" returns the details of profile 17.
     */
    @Override
    protected void handleGet(RequestContext requestContext, Connection connection) throws SQLException, SecSignerException, SecResultException {

        if (hasPathParameters()) {

            // Both key-type filter flags are read before the branch is chosen, but only the two
            // keyword branches pass them on; the ID branch ignores them.
            boolean allowedForSoftkey       = getFlagParameter(new String[]{"MustBeAllowedForSoftkey"});
            boolean allowedForSmartcard     = getFlagParameter(new String[]{"MustBeAllowedForSmartcard"});

            if (getPathParameter(0).equalsIgnoreCase("ActiveAssignedToUserOnly")) {

                // Positional flags here are onlyActiveProfiles=false and assignedToUserOnly=true,
                // followed by the two key-type filters. getProfileList therefore checks the
                // per-user list permission rather than the full-list one.
                settings = getProfileList(false, true, allowedForSoftkey, allowedForSmartcard, requestContext, connection);

            } else if (getPathParameter(0).equalsIgnoreCase("ActiveOnly")) {

                // Positional flags here are onlyActiveProfiles=true and assignedToUserOnly=false,
                // so the full-list permission is required.
                settings = getProfileList(true, false, allowedForSoftkey, allowedForSmartcard, requestContext, connection);

            } else {

                // A segment that is neither keyword must parse as a long ID. Details are requested
                // with maySelectInactiveProfiles=false, so the normal permission cascade in
                // getProfileDetails applies.
                settings = getProfileDetails(getLongPathParameter(0), false, requestContext, connection);
            }

        } else {

            // Without a path, the full list is returned with every filter off, which needs the
            // full-list permission.
            settings = getProfileList(false, false, false, false, requestContext, connection);
        }
    }

    
    /**
     * With a path ID, the "update" request parameter selects what to change; without a path, a new
     * profile is created. Only the general update and the create branch assign settings. The
     * expiry-warning and DNS-domain branches leave settings as it was.
     */
    @Override
    protected void handlePost(RequestContext requestContext, Connection connection) throws SQLException, SecSignerException, SecResultException {        

        if (hasPathParameters()) {

            // The value may be null. A null value, like any value other than the two names tested
            // below, falls through to updateProfile.
            final String action = getParameter(new String[]{"update"});
            final Long prof_id  = getLongPathParameter(0);

            if ("expiryWarn".equals(action)) {

                updateExpiryWarnings(prof_id, requestContext, connection);

            } else if ("allowedDnsDomains".equals(action)) {
                
                updateAllowedDnsDomains(prof_id, requestContext, connection);
                
            } else {

                // updateProfile reads the same "update" parameter again to detect the "status"
                // mode, so the value selects behaviour at both levels.
                settings = this.updateProfile(prof_id, requestContext, connection);
            }

        } else {

            settings = createProfile(requestContext, connection);
        }
    }


    /**
     * Deletion is only defined for a path; a bare DELETE is rejected as unsupported.
     */
    @Override
    protected void handleDelete(RequestContext requestContext, Connection connection) throws SecResultException {

        if (hasPathParameters()) {

            // getLongPathParameters(0) yields an array of IDs, so one request can delete several
            // profiles in sequence.
            deleteProfiles(getLongPathParameters(0), requestContext, connection);

        } else {

            throw createUnsupportedRequestException();
        }
    }


    /**
     * Three modes are tried in a fixed order: a copytoprofilename parameter copies the profile,
     * update=status toggles only the active flag, and anything else overwrites the whole profile
     * from the request. The status and full-update modes finish by reloading the profile through
     * getProfileDetails. The copy mode returns its own map directly. All modes need the
     * updateCertProfile permission.
     */
    private final Map<String,Object> updateProfile(Long prof_id, RequestContext reqContext, Connection con) throws SecResultException, SecSignerException, SQLException {

        final String REST_METHOD_NAME = "welroren.secsignid.rest.v1.CertProfile.updateCertProfile";

        if (!permissionChecker.hasPermission(REST_METHOD_NAME, reqContext, con)) {

            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update a certificate profile.", 403);
        }

        try {

            final CertProfileDao                  certProfiles            = new CertProfileDao(reqContext, getDatabaseConfig());
            // The second object acts as a match-by-example: the ID plus readOnly=false. A
            // read-only profile, or an unknown ID, matches no row, so the update counts below come
            // back 0 and trigger the 500 errors that mention read-only profiles.
            final CertProfile                       certProfileToUpdateBy   = new CertProfile();

            certProfileToUpdateBy.setId(prof_id);
            certProfileToUpdateBy.setReadOnly(Boolean.FALSE);


            // Read once here; the copy check comes first, so a request carrying both
            // copytoprofilename and update=status performs only the copy.
            final String action     = getParameter(new String[]{"update"});
            final String copyToProf = getParameter(new String[]{"copytoprofilename"});


            if (null != copyToProf) {
            
                
                // The copy is keyed by the new name only. No check here stops the target name from
                // matching an existing profile; any conflict would surface from save inside the
                // catch-all below.
                String logMsg = "Copying certificate profile " + prof_id + " to '" + copyToProf + "'.";
                Logger.logInfo(logMsg);

                
                // SELECT everything:    
                final CertProfile certProfileToInsert = certProfiles.getById(prof_id, con);


                // UPDATE REQUIRED FIELDS:
                certProfileToInsert.setId( ( Long ) null );
                // The copy always lands in the current organisation, active and editable,
                // regardless of the source's values. All other columns come from the source row,
                // and nulling the ID lets save insert a new row instead of touching the source.
                certProfileToInsert.setOrgId( getOrganisationId() );
                certProfileToInsert.setActive( Boolean.TRUE );
                certProfileToInsert.setReadOnly( Boolean.FALSE );
                certProfileToInsert.setProfileName( copyToProf );

                
                // existingEKeyUsgs is declared outside the try so that it is still in scope for
                // the map returned after it.
                final CrtProfExtKeyUsgDao                eKeyUsgDb           = new CrtProfExtKeyUsgDao(reqContext, getDatabaseConfig());
                List<CrtProfExtKeyUsg>              existingEKeyUsgs    = null;

                try {
                    
                    // The new ID is read back from the same object right after this call, so the
                    // copy relies on save writing the generated ID into certProfileToInsert.
                    certProfiles.save(certProfileToInsert, con);

                    // Get and save the original extended key usage OIDs:
                    final Long newProf_id = certProfileToInsert.getId();

                    CrtProfExtKeyUsg crtProfExtKeyUsgToSelectBy = new CrtProfExtKeyUsg();
                    crtProfExtKeyUsgToSelectBy.setCertProfileId(prof_id);

                    // The source profile's OID rows are loaded by the old ID and then re-keyed in
                    // memory to the new ID before the batch insert. The stored source rows stay as
                    // they are. The same mutated list, now carrying the new ID, is what the
                    // returned map shows.
                    existingEKeyUsgs = eKeyUsgDb.findByExample(crtProfExtKeyUsgToSelectBy, con);

                    // A source profile without extended key usages skips the batch insert, so
                    // insertBatchList is never called with an empty list.
                    if (!existingEKeyUsgs.isEmpty()) {

                        for (CrtProfExtKeyUsg eKeyUsg : existingEKeyUsgs) {
                            
                            eKeyUsg.setCertProfileId(newProf_id);
                        }

                        eKeyUsgDb.insertBatchList(existingEKeyUsgs, con);
                    }                                        
                    
                } catch (Exception ex) { // catch-all

                    Logger.logException(ex);
                    // Any failure while saving the copy or its OIDs becomes a 400 that names both
                    // the source ID and the target name, with the original exception logged first.
                    throw new SecResultException("Certificate profile " + prof_id + " could not be copied to '" + copyToProf + "': " + ex.getMessage(), 400);
                }


                // The map is built from the in-memory copy and its OID list rather than reloaded.
                // For that reason the final getProfileDetails call of this method is not reached
                // on the copy path.
                return certProfileToMap(certProfileToInsert, existingEKeyUsgs);
                
                
            } else if ("status".equalsIgnoreCase(action)) {

                String logMsg = "Updating the status of certificate profile with ID " + prof_id + ".";
                Logger.logInfo(logMsg);

                // equals is called on the returned value, so the status parameter must be present.
                // Only the exact string "1" activates; every other value deactivates.
                final boolean status = getParameter(new String[]{"status"}).equals("1");

                // SELECT prevailing status
                // Call query to get the prevalent user data:
                final CertProfile existingCertProfile = certProfiles.getById(prof_id, con);

                // Only update the DB when necessary:
                if (status != Boolean.TRUE.equals(existingCertProfile.getActive())) {

                    // Do UPDATE
                    final CertProfile certProfileToUpdate = new CertProfile();
                    // Reached only when the requested status differs from the stored one, so
                    // re-sending the current status writes nothing. A null stored active flag
                    // counts as inactive. The update object carries only the active flag, and it
                    // is matched by ID with readOnly=false.
                    certProfileToUpdate.setActive(Boolean.valueOf(status));

                    final long updatedRows = certProfiles.update(certProfileToUpdate, certProfileToUpdateBy, con);


                    // Exactly one row must change. Zero means the ID did not match an editable
                    // profile, and more than one would mean the ID is not unique.
                    if (1L != updatedRows) {
                        throw new SecResultException("The database update of the status of certificate profile " + prof_id + " has changed " + updatedRows 
                                + " database rows instead of 1. Please note: Read-only certificate profiles (blue background) can neither be edited nor removed.", 500);
                    }
                }


            } else {

                String logMsg = "Updating the certificate profile with ID " + prof_id + ".";
                Logger.logInfo(logMsg);


                // Both lists are filled by buildProfileFromRequest as output parameters.
                // nullAttributes collects the names of attributes absent from the request, and the
                // second list collects the extended key usage entries chosen on the form.
                final List<String> nullAttributes       = new LinkedList<>();
                final List<CrtProfExtKeyUsg> crtProfExtKeyUsgList = new ArrayList<>(5);

                // A certificate profile consists of a complete set of input data, regardless whether it is a profile to create new or to update an existing one:
                CertProfile certProfileToUpdate = buildProfileFromRequest(true, nullAttributes, crtProfExtKeyUsgList);


                if (!nullAttributes.isEmpty()) {

                    // The names are passed to the update object only when at least one attribute
                    // was absent, so a fully filled form leaves that setting untouched.
                    certProfileToUpdate.setUpdateNullAttributes(nullAttributes.toArray(new String[nullAttributes.size()]));
                }


                // Do UPDATE
                final long updatedRows = certProfiles.update(certProfileToUpdate, certProfileToUpdateBy, con);


                // The OID rows are replaced only after exactly one profile row was updated, so a
                // read-only or unknown profile keeps its OIDs. Replacement means deleting every
                // row for the ID and then inserting the request's list. An empty list therefore
                // leaves the profile with no extended key usages.
                if (1L == updatedRows) {


                    // Save the extended key usage OIDs:
                    final CrtProfExtKeyUsgDao eKeyUsgDb = new CrtProfExtKeyUsgDao(reqContext, getDatabaseConfig());


                    // Remove the old entries:
                    CrtProfExtKeyUsg existingCrtProfExtKeyUsgDelBy = new CrtProfExtKeyUsg();

                    existingCrtProfExtKeyUsgDelBy.setCertProfileId(prof_id);

                    // The delete runs even when the request brings no new OIDs; that is how
                    // unchecking every usage on the form clears them.
                    eKeyUsgDb.deleteByBo(existingCrtProfExtKeyUsgDelBy, con);

                    // Save the new entries:
                    if (!crtProfExtKeyUsgList.isEmpty()) {

                        for (CrtProfExtKeyUsg crtProfExtKeyUsg : crtProfExtKeyUsgList) {

                            // Entries from the builder carry no profile ID, so each one is stamped
                            // with the updated profile's ID before insertion.
                            crtProfExtKeyUsg.setCertProfileId(prof_id);
                        }

                        eKeyUsgDb.insertBatchList(crtProfExtKeyUsgList, con);
                    }                                        


                } else {
                    // This mirrors the status branch: any count other than one, most often zero
                    // for a read-only profile, fails with a 500.
                    throw new SecResultException("The database update of certificate profile " + prof_id + " has changed " + updatedRows 
                            + " database rows instead of 1. Please note: Read-only certificate profiles (blue background) can neither be edited nor removed.", 500);
                }
            }

            
        } catch(BoException bo) {
        
            // A BoException raised by any DAO call inside the try is logged and reported as a 500
            // with its message.
            Logger.logException(bo);
            throw new SecResultException("A certificate profile shall be updated but a database error occured: " + bo.getMessage(), 500);
        }

        // The fresh details are loaded from the database. This runs getProfileDetails' own
        // permission cascade as well, so the caller also needs a details or per-user list
        // permission to see the result.
        return getProfileDetails(prof_id, false, reqContext, con);
    }

    
    /**
     * Synchronises the profile's stored expiry warning rows with the list sent in the request. It
     * deletes stored rows that were not requested and inserts requested rows that are not stored.
     * Rows present in both are left as they are, so re-sending an unchanged list writes nothing.
     */
    private final void updateExpiryWarnings(Long certProfId, RequestContext reqContext, Connection con) throws SecResultException, SQLException {


        final String REST_METHOD_NAME = "welroren.secsignid.rest.v1.CertProfile.updateCertProfile";

        if (!permissionChecker.hasPermission(REST_METHOD_NAME, reqContext, con)) {

            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update the expiration warning times of a certificate profile.", 403);
        }


        // Create a set of entries of requested warn times. At first read from the HMTL request:
        final Set<CrtProfExpiryWrn> requestedWarnTimes = new HashSet<>();

        // The request carries indexed fields daysBeforeExpiry0, daysBeforeExpiry1 and so on. They
        // are read from index 0 up to the first missing index, so with fields 0, 1 and 3 only 0
        // and 1 are taken.
        int i = 0;

        String warnTime;

        do {

            // Each entry stores minutes. For example, daysBeforeExpiry0=30 gives 30 * 1440 = 43200
            // minutes. A non-numeric day value makes Long.parseLong throw NumberFormatException,
            // which leaves the method before any database change.
            CrtProfExpiryWrn entry = new CrtProfExpiryWrn();


            // Get warn time from http request:
            warnTime = getParameter(new String[]{"daysBeforeExpiry" + i});


            if (null == warnTime) {

                break;

            } else {

                // Convert the warn time from days to minutes:
                entry.setMinutesBeforeExpiry(Long.valueOf(Long.parseLong(warnTime) * 1440L));

                // Boolean.valueOf(String) yields true only for "true" in any letter case; a
                // missing field or any other text means false. The same applies to the cert-holder
                // flag on the next line.
                entry.setWarnRegistAuth(Boolean.valueOf(getParameter(new String[]{"warnRegistAuth" + i})));
                entry.setWarnCertHolder(Boolean.valueOf(getParameter(new String[]{"warnCertHolder" + i})));
                entry.setCertProfileId(certProfId);

                // The HashSet collapses requested entries that are equal under CrtProfExpiryWrn's
                // equals and hashCode. The sync below relies on the same equality to decide
                // whether a requested entry matches a stored one.
                requestedWarnTimes.add(entry);


                // Increment i for the next warn time:
                ++i;
            }

        } while(null != warnTime);



        // If the request sends no daysBeforeExpiry0 field at all, the requested set is empty and
        // every stored warning time of the profile is deleted below.
        final ExpiryWarningDao expiryWarnDb = new ExpiryWarningDao(reqContext, getDatabaseConfig());


        // Load the existing expiration warning times from the database:
        final CrtProfExpiryWrn crtProfExpiryWrnQuery = new CrtProfExpiryWrn();
        crtProfExpiryWrnQuery.setCertProfileId(certProfId);        

        final List<CrtProfExpiryWrn> existingWarnTimes = expiryWarnDb.findByExample(crtProfExpiryWrnQuery, con);
        // The stored rows are put into a set so that each requested entry can be checked for
        // presence without scanning the list.
        final Set<CrtProfExpiryWrn> crtProfExpiryWrnSet = new HashSet<>(existingWarnTimes);


        
        // Delete the warn times which are in the database but not in the user list:
        for (CrtProfExpiryWrn entry : crtProfExpiryWrnSet) {

            // If list not contains entry: Delete from DB and continue the loop:
            if (!requestedWarnTimes.contains(entry)) {

                final long deletedRows;

                try {
                    
                    // Deletions run before insertions. Each removal must delete exactly one row;
                    // otherwise, or on any exception, a 500 ends the method, and the remaining
                    // entries, including all insertions, are not processed.
                    deletedRows = expiryWarnDb.delete(entry, con);
                    
                } catch (Exception ex) {
                    
                    Logger.logException(ex);
                    throw new SecResultException("Could not delete the CrtProfExpiryWrn with user certificate profile ID " + certProfId + " and warn time '" + entry.getMinutesBeforeExpiry()
                            + " before certificate expiration: " + ex.getMessage(), 500);                    
                }

                if (1L != deletedRows) {

                    throw new SecResultException("The deletion of the CrtProfExpiryWrn with certificate profile ID " + certProfId + " and warn time '" + entry.getMinutesBeforeExpiry()
                    + " before certificate expiration has removed " + deletedRows + " database rows instead of 1.", 500);                    
                }
            }
        }

        
        // Add the warn times which are not in the database but in the user list:
        for (CrtProfExpiryWrn entry : requestedWarnTimes) {

            // Only requested entries with no equal stored row are saved. A changed flag on an
            // otherwise equal time makes the entries unequal, if the flags take part in equals,
            // giving one delete and one insert.
            if (!crtProfExpiryWrnSet.contains(entry)) { // entry does not exist in DB      

                try {
                    
                    expiryWarnDb.save(entry, con);
                    
                } catch (Exception ex) {
                    
                    Logger.logException(ex);
                    throw new SecResultException("Could not insert the CrtProfExpiryWrn with certificate profile ID " + certProfId + " and warn time '" + entry.getMinutesBeforeExpiry()
                    + " before certificate expiration: " + ex.getMessage(), 500);                    
                }               
            }
        }

        
    }


    /**
     * Applies the same synchronisation as updateExpiryWarnings to the profile's allowed DNS
     * domains: stored domains not in the request are deleted, requested ones not stored are
     * inserted, and matches are kept. Domain strings are stored exactly as sent; no trimming, case
     * folding or syntax check happens here.
     */
    private final void updateAllowedDnsDomains(Long certProfileId, RequestContext reqContext, Connection con) throws SecResultException, SQLException {
        

        final String REST_METHOD_NAME = "welroren.secsignid.rest.v1.CertProfile.updateCertProfile";

        if (!permissionChecker.hasPermission(REST_METHOD_NAME, reqContext, con)) {

            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update the allowed DNS domain names of a certificate profile.", 403);
        }


        // Create a set of entries of allowed DNS domains from user input on the HTML request:
        Set<CertProfDomain> requestedAllowedDomains = new HashSet<>();

        
        String domainName;

        
        // The fields allowedDnsDomain0, allowedDnsDomain1 and so on are read up to the first
        // missing index. Sending no allowedDnsDomain0 removes all stored domains of the profile.
        int i = 0;
        
        do {
            
            // Get DNS domain name from the HTML request:
            domainName = getParameter(new String[]{"allowedDnsDomain" + i});
            
            
            if (null == domainName) {
                
                break;
                
            } else {
                
                CertProfDomain entry = new CertProfDomain();
                
                
                entry.setAllowedDnsDomain(domainName);
                entry.setCertProfileId(certProfileId);
                
                // Domains that are equal under CertProfDomain's equals, for example the same name
                // sent twice, become one entry.
                requestedAllowedDomains.add(entry);
                
                
                // Check next HTML input field for certificate profile domain name:
                ++i;                
            }
            
        } while(null != domainName);

        
        
        final CertProfileDomainService certProfileDomainService = new CertProfileDomainService(reqContext, getDatabaseConfig());

                
        // Load the existing allowed domains from the database:
        CertProfDomain certProfDomainQuery = new CertProfDomain();
        certProfDomainQuery.setCertProfileId(certProfileId);
        
        
        // The stored domains of this profile are loaded through the service object; the set named
        // crtProfExpiryWrnSet below holds these domain rows, not warning times.
        List<CertProfDomain>      existingAllowedDomains= certProfileDomainService.findByExample(certProfDomainQuery, con);

        Set<CertProfDomain>      crtProfExpiryWrnSet      = new HashSet<>(existingAllowedDomains);



        // Delete the allowed domains which are in the database but not in the user list:
        for (CertProfDomain entry : crtProfExpiryWrnSet) {

            // If list not contains entry: Delete from DB and continue the loop:
            if (!requestedAllowedDomains.contains(entry)) {
                
                final long deletedRows;

                try {

                    // Each delete must remove exactly one row. An exception is reported as a 500
                    // naming the domain, and so is any other row count.
                    deletedRows = certProfileDomainService.delete(entry, con);

                } catch (Exception ex) {

                    Logger.logException(ex);
                    throw new SecResultException("Could not delete the CertProfDomain with certificate profile ID " + certProfileId + " and DNS domain '" 
                            + entry.getAllowedDnsDomain() + ": " + ex.getMessage(), 500);
                }

                if (1L != deletedRows) {

                    throw new SecResultException("The deletion of the CertProfDomain with certificate profile ID " + certProfileId + " and DNS domain '" 
                            + entry.getAllowedDnsDomain() + " has removed " + deletedRows + " database rows instead of 1.", 500);
                }
            }
        }


        // Add the DNS domains which are not in the database but in the user list:
        for (CertProfDomain entry : requestedAllowedDomains) {

            // Insertions happen only after all deletions have succeeded, and only for requested
            // domains that are not already stored.
            if (!crtProfExpiryWrnSet.contains(entry)) { // entry does not exist in DB

                try {
                    
                    certProfileDomainService.save(entry, con);
                    
                } catch (Exception ex) {
                    
                    Logger.logException(ex);
                    throw new SecResultException("Could not insert the CertProfDomain with user certificate profile ID " + certProfileId + " and DNS domain '" + entry.getAllowedDnsDomain() + ": " + ex.getMessage(), 500);                    
                }
            }
        }
    }


    /**
     * Needs the createCertProfile permission. The profile is built from the request first, so
     * validation errors such as a missing key type return 400 before any database call. The
     * profile row is saved next, then its extended key usage OIDs under the new ID.
     */
    private final Map<String, Object> createProfile(RequestContext reqContext, Connection con) throws SecResultException { 

        final String REST_METHOD_NAME = "welroren.secsignid.rest.v1.CertProfile.createCertProfile";

        if (!permissionChecker.hasPermission(REST_METHOD_NAME, reqContext, con)) {

            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to create a certificate profile.", 403);
        }
 

        final List<String> nullAttributes           = new LinkedList<>();
        final List<CrtProfExtKeyUsg> crtProfExtKeyUsgList   = new ArrayList<>(5);

        // With forUpdate=false the builder presets the organisation, the active flag and
        // readOnly=false. Every addition to nullAttributes in the builder is guarded by forUpdate,
        // so the list stays empty here and is never used.
        final CertProfile certProfileToInsert = buildProfileFromRequest(false, nullAttributes, crtProfExtKeyUsgList);


        final String logMsg = "Creating the certificate profile '" + certProfileToInsert.getProfileName() + "'.";
        Logger.logInfo(logMsg);

        
        final CertProfileDao      certProfiles    = new CertProfileDao(reqContext, getDatabaseConfig());
        final CrtProfExtKeyUsgDao        eKeyUsgDb       = new CrtProfExtKeyUsgDao(reqContext, getDatabaseConfig());
        // newCertProfId is final but assigned inside the try; it is needed only there, to stamp
        // the OID entries.
        final Long                  newCertProfId;

        try {
            
            certProfiles.save(certProfileToInsert, con);
            // The generated ID is read back from the saved object, so stamping the OIDs depends on
            // save having filled it in.
            newCertProfId = certProfileToInsert.getId();
            
            if (!crtProfExtKeyUsgList.isEmpty()) {

                // Save extended key usage Object Identifiers (OIDs):
                for (CrtProfExtKeyUsg eKeyUsg : crtProfExtKeyUsgList) {

                    eKeyUsg.setCertProfileId(newCertProfId);
                }

                eKeyUsgDb.insertBatchList(crtProfExtKeyUsgList, con);
            }

        } catch (Exception ex) {  // catch-all

            Logger.logException(ex);
            // Any failure while saving the profile or its OIDs becomes a 400 that carries the
            // underlying message.
            throw new SecResultException("Certificate profile could not be created: " + ex.getMessage(), 400);
        }               
        

        // The response is built from the in-memory profile and its stamped OID list, not reloaded.
        // Unlike getProfileDetails, it has no pin-letter, expiry-warning or DNS-domain entries.
        return certProfileToMap(certProfileToInsert, crtProfExtKeyUsgList);        
    }


    /**
     * Needs the deleteCertProfile permission. Each ID is handled in array order, and the first
     * failure throws, so the IDs after it are not attempted.
     */
    private final void deleteProfiles(Long[] certProfIds, RequestContext reqContext, Connection con) throws SecResultException {

        final String REST_METHOD_NAME = "welroren.secsignid.rest.v1.CertProfile.deleteCertProfile";

        if (!permissionChecker.hasPermission(REST_METHOD_NAME, reqContext, con)) {

            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to delete a certificate profile.", 403);
        }



        // The null check comes after the permission check, so an unauthorised caller is refused
        // even with no IDs.
        if (certProfIds == null) return;

        
        final CertProfileDao certProfiles = new CertProfileDao(reqContext, getDatabaseConfig());
        final CrtProfExtKeyUsgDao eKeyUsgDb = new CrtProfExtKeyUsgDao(reqContext, getDatabaseConfig());
        
        
        for (Long certProfId : certProfIds) {            
            
            final String logMsg = "Deleting certificate profile " + certProfId + ".";
            Logger.logInfo(logMsg);


            // As with updates, the match includes readOnly=false, so a read-only profile is not
            // deleted and its row count comes back zero.
            final CertProfile profileWhereClause = new CertProfile();
            profileWhereClause.setId(certProfId);
            profileWhereClause.setReadOnly(Boolean.FALSE);
            
            // Remove extended key usage OIDs from database:
            CrtProfExtKeyUsg eKeyUsgWhereClause = new CrtProfExtKeyUsg();            
            eKeyUsgWhereClause.setCertProfileId(certProfId);

            long noDeletedRows;

            try {
                
                // The profile's extended key usage rows are deleted first, by profile ID, and then
                // the profile row itself, both within the same try.
                eKeyUsgDb.deleteByBo(eKeyUsgWhereClause, con);

                noDeletedRows = certProfiles.delete(profileWhereClause, con);
                
            } catch (Exception ex) {
                
                Logger.logException(ex);
                // Unlike most errors in this class, the cause is passed into the
                // SecResultException as well as into its message.
                throw new SecResultException("Certificate profile " + certProfId + " cannot be deleted: " + ex.getMessage(), 500, ex);                
            } 

            // Exactly one profile row must be removed per ID; zero, for example for a read-only or
            // unknown profile, fails with a 500.
            if (1L != noDeletedRows) {

                throw new SecResultException("The deletion of certificate profile " + certProfId + " has removed " + noDeletedRows 
                        + " database rows instead of 1. Please note: Read-only certificate profiles (blue background) can neither be edited nor removed.", 500);
            }
        }
    }

    
    /**
     * Returns one profile as a map with its OIDs, pin letter fields, expiry warning times and
     * allowed DNS domains. A cascade decides access: the bypass flag, then the full details
     * permission, and last the per-user list permission, which limits the lookup to profiles
     * assigned to the current user. Without any of these the request is refused with 403. Because
     * the full-details check comes first, a user holding both permissions sees any profile.
     */
    protected Map<String, Object> getProfileDetails(Long certProf_id, boolean maySelectInactiveProfiles, RequestContext reqContext, Connection con) throws SecResultException, SQLException, SecSignerException {


        final boolean onlyAssignedProfiles;

        // When the caller passes true, no permission check runs at all. Every call inside this
        // class passes false.
        if (maySelectInactiveProfiles) {

            final String logMsg = "The current session user has presented a valid smartcard renewal ticket and is therefore allowed "
                    + "to request details about the certificate profile with ID " + certProf_id + " belonging to his own smartcard.";
            Logger.logVerbose(logMsg);

            onlyAssignedProfiles = false;

        } else if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.CertProfile.getCertProfileDetails", reqContext, con)) {
            
            onlyAssignedProfiles = false;
            
        } else if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.CertProfile.getCertProfileListForUser", reqContext, con)) {
            
            String logMsg = "User '" + permissionChecker.getUserName() + "' is only allowed to get the details of certificate profiles assigned to him.";
            Logger.logVerbose(logMsg);

            onlyAssignedProfiles = true;                        
            
        } else {
            
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get the details of a certificate profile.", 403);
        }

             
        
        // This runs after the permission cascade, so a caller without permission gets 403 even for
        // a malformed path with extra segments.
        if (getPathParameterCount() > 1) {
            throw createUnsupportedRequestException();
        }
        
        // Query the profile:
        final CertProfileDao certProfiles = new CertProfileDao(reqContext, getDatabaseConfig());
        
        final List<CertProfile> certProfileList;
        
        try {

            // Positional arguments: the profile ID, the current user's ID, the organisation,
            // onlyActive=false (inactive profiles are found too), the assignment limit from the
            // cascade, and both key-type filters off.
            certProfileList = certProfiles.findCertProfiles(certProf_id, permissionChecker.getCurrentUser().getUserIdId(), this.getOrganisationId(), false, onlyAssignedProfiles, false, false, con);
            
        } catch (Exception ex) {  // catch-all
            Logger.logException(ex);
            // Any query failure is reported as 404 rather than 500, with the exception logged.
            throw new SecResultException("CertProfile with ID " + certProf_id + " could not be retrieved from the database: " + ex.getMessage(), 404);
        }

        
        final int certProfileListSize = certProfileList.size();
        
        // Exactly one row is required. An empty result, for example an unknown ID or a profile not
        // assigned to a restricted user, gives 404; duplicates are also reported with 404.
        if (certProfileListSize < 1) {
            throw new SecResultException("CertProfile with ID " + certProf_id + " could not be found.", 404);
        } else if (certProfileListSize > 1) {
            
            throw new SecResultException("CertProfile with ID " + certProf_id + " found " + certProfileListSize + " times in the database.", 404);
        }


        // Despite its name, this object is the profile that was found and serves as the data
        // source for the response.
        final CertProfile certProfileToSelectBy = certProfileList.get(0);


        // Get extended key usage OIDs from database:
        final CrtProfExtKeyUsgDao eKeyUsgDb = new CrtProfExtKeyUsgDao(reqContext, getDatabaseConfig());       

        // Select by certificate profile ID:
        final CrtProfExtKeyUsg eKeyUsgWhereClause = new CrtProfExtKeyUsg();            
        // The OIDs are looked up by the requested ID, which equals the found profile's ID since
        // the query was made by that ID.
        eKeyUsgWhereClause.setCertProfileId(certProf_id);


        final List<CrtProfExtKeyUsg> existingEKeyUsgs;

        try {
            
            existingEKeyUsgs = eKeyUsgDb.findByExample(eKeyUsgWhereClause, con);
            
        } catch (Exception ex) {
            
            Logger.logException(ex);
            throw new SecResultException("Extended key usage OIDs for the CertProfile with ID " + certProf_id + " could not be found", 404);                
        }


        // The base map comes from the profile and its OIDs; pin letter, warning and domain entries
        // are added to the same map below.
        final Map<String,Object> content = certProfileToMap(certProfileToSelectBy, existingEKeyUsgs);       
        RegAuthPinLetter pinLetter = null;

        
        // Only load a PIN letter if the profile references one:
        if (certProfileToSelectBy.getRegAuthPinLetterId() != null) {

            final RegAuthPinLetterService certRegAuthPinLetters = new RegAuthPinLetterService(reqContext, getDatabaseConfig());

            // The letter is fetched by its ID together with the profile's organisation, so the
            // lookup is bound to that organisation.
            pinLetter = certRegAuthPinLetters.getPinLetterForOrg(certProfileToSelectBy.getRegAuthPinLetterId(), certProfileToSelectBy.getOrgId(), con);
        }


        // pinLetterToMap is also called with null when the profile references no letter, and its
        // result is merged either way.
        content.putAll(pinLetterToMap(pinLetter));          

        

        // Get expiry warning entries:

        final ExpiryWarningDao crtProfExpiryWrnDb = new ExpiryWarningDao(reqContext, getDatabaseConfig());

        // Select by certificate profile ID:
        final CrtProfExpiryWrn crtProfExpiryWrnWhereClause = new CrtProfExpiryWrn();
        crtProfExpiryWrnWhereClause.setCertProfileId(certProf_id);        

        final List<CrtProfExpiryWrn> existingWarnEntries;

        try {
            
            existingWarnEntries = crtProfExpiryWrnDb.findByExample(crtProfExpiryWrnWhereClause, con);
            
        } catch (Exception ex) {
            
            Logger.logException(ex);
            throw new SecResultException("Expiration warning times for the CertProfile with ID " + certProf_id + " could not be found", 404);                
        }


        // The warning rows become a nested map keyed "0", "1" and so on in list order. For
        // example, two rows give {"0": {...}, "1": {...}}. With no rows the key is still put, with
        // a null value, so readers of settings find it in both cases.
        if (!existingWarnEntries.isEmpty()) {
            
            final Map<String,Object> prof_crts = new HashMap<>();
    
            int c = 0;
            
            for (CrtProfExpiryWrn crtProfExpiryWrn : existingWarnEntries) {

                // Each row also receives a day count derived from its stored minutes by
                // expiryWarningToMap.
                final Map<String,Object> dbRow = expiryWarningToMap(crtProfExpiryWrn);
                
                prof_crts.put(Integer.toString(c), dbRow);
                
                ++c;
            }

            content.put("expirywarntimes", prof_crts);

        } else {
            content.put("expirywarntimes", null);
        }
        

        
        // Get allowed DNS domains:

        final CertProfileDomainService certProfileDomainService = new CertProfileDomainService(reqContext, getDatabaseConfig());

        // Select by certificate profile ID:
        final CertProfDomain certProfDomainWhereClause = new CertProfDomain();
        certProfDomainWhereClause.setCertProfileId(certProf_id);        

        final List<CertProfDomain> existingAllowedDnsDomains;

        try {
            
            existingAllowedDnsDomains = certProfileDomainService.findByExample(certProfDomainWhereClause, con);
            
        } catch (Exception ex) {
            
            Logger.logException(ex);
            throw new SecResultException("Allowed DNS domains for the CertProfile with ID " + certProf_id + " could not be found", 404);                
        }


        // The allowed domains use the same index-keyed nested map, and the same null value when
        // there are none.
        if (!existingAllowedDnsDomains.isEmpty()) {
            
            final Map<String,Object> prof_crts = new HashMap<>();
    
            int c = 0;
            
            for (CertProfDomain certProfileDomain : existingAllowedDnsDomains) {

                // Domain rows are converted by the generic businessObjectToMap, without a derived
                // field, unlike the warning rows.
                final Map<String,Object> dbRow = businessObjectToMap(certProfileDomain);
                
                prof_crts.put(Integer.toString(c), dbRow);
                
                ++c;
            }

            content.put("alloweddnsdomains", prof_crts);

        } else {
            content.put("alloweddnsdomains", null);
        }


        return content;        
        
    }

    /**
     * Builds the list of profiles in the current organisation, keyed by profile ID. The flags
     * narrow it to active, assigned-to-user, softkey-capable or smartcard-capable profiles. The
     * required permission depends only on assignedToUserOnly.
     */
    private final Map<String,Object> getProfileList(boolean onlyActiveProfiles, boolean assignedToUserOnly, boolean mustBeAllowedForSoftkey, boolean mustBeAllowedForSmartcard, RequestContext reqContext, Connection con) throws SQLException, SecSignerException, SecResultException {
        

        if (assignedToUserOnly) {
        
            // The per-user list permission is enough when only assigned profiles are asked for;
            // every other combination of flags needs the full-list permission.
            if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.CertProfile.getCertProfileListForUser", reqContext, con)) {                
                
                throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get his list of certificate profiles.", 403);
            }

        } else {
            
            if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.CertProfile.getCertProfileList", reqContext, con)) {
                
                throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get the complete list of certificate profiles.", 403);
            }
        }


        final long startTime   = System.currentTimeMillis();
        final Map<String,Object> userListMap     = new HashMap<>();


        // Get all certificate profiles:
        final CertProfileDao certProfiles     = new CertProfileDao(reqContext, getDatabaseConfig());
        // A null ID asks for all profiles that match the flags, rather than a single profile.
        final List<CertProfile>     certProfileList = certProfiles.findCertProfiles(null, permissionChecker.getCurrentUser().getUserIdId(), getOrganisationId(), onlyActiveProfiles, assignedToUserOnly, mustBeAllowedForSoftkey, mustBeAllowedForSmartcard, con);

        for (CertProfile certProfile : certProfileList) {

            // List entries are built without OIDs, passing null instead of a list, so list
            // responses carry no extended key usage data.
            final Map<String, Object> dbColumnValues = certProfileToMap(certProfile, null);
            // The map is keyed by the profile ID as a string; two profiles with the same ID would
            // leave only the later one.
            userListMap.put(String.valueOf(certProfile.getId()), dbColumnValues);
        }
        

        // The measured time covers the query and the map building only; the permission checks ran
        // before startTime was taken.
        final long elapsedMillis = System.currentTimeMillis() - startTime;

        final String logMsg = "Certificate profile list (REST '" + this.getRestMethodName() + "') in " + elapsedMillis + " milliseconds generated.";
        Logger.logInfo(logMsg);

        return userListMap;
    }

    /**
     * Reads every profile field from the request into a fresh CertProfile and returns it without
     * touching the database. For updates it also adds to nullAttributes the attribute names whose
     * request value was absent. Each extended key usage flag that is set appends one entry,
     * without a profile ID, to crtProfExtKeyUsgList. It throws 400 when the key type is missing or
     * ambiguous.
     */
    private final CertProfile buildProfileFromRequest(final boolean forUpdate, List<String> nullAttributes, List<CrtProfExtKeyUsg> crtProfExtKeyUsgList) throws SecResultException {


        // Both lists are output parameters owned by the caller, so null for either is rejected at
        // once with a NullPointerException.
        Objects.requireNonNull(nullAttributes, "createCertProfileFromRequestData() nullAttributes is null.");

        Objects.requireNonNull(crtProfExtKeyUsgList, "createCertProfileFromRequestData() crtProfExtKeyUsgList is null.");


        String colValFromHtmlForm;
        CertProfile certProfile = new CertProfile();


        // For updates, the organisation, active and readOnly fields stay unset on the object.
        if (!forUpdate) {

            // A newly created certificate profile is active by default:
            certProfile.setOrgId(this.getOrganisationId());
            certProfile.setActive(Boolean.TRUE);
            certProfile.setReadOnly(Boolean.FALSE);
        }


        // KEY lengths or ECC curve OID:
        final Long rsaKeyBits   = getLongParameter(new String[]{"rsakeybits"});
        final Long rsaKeyBitsA  = getLongParameter(new String[]{"rsakeybitsa"});
        final String eccCurveOid= getParameter(new String[]{"ecccurveoid"});


        // A certificate profile contains either the number of RSA key bits or the ECC curve OID.

        if (null == rsaKeyBits && null == eccCurveOid) {
            
            // A profile must name a key type. For example, rsakeybits=2048 alone passes, and
            // ecccurveoid alone passes. Neither gives this error, and so does rsakeybitsa without
            // rsakeybits, since only rsaKeyBits is tested here.
            throw new SecResultException("A certificate profile must contain either the number of RSA key bits or the ECC curve OID.", 400);
        }
        
        
        if (null != eccCurveOid && (null != rsaKeyBits || null != rsaKeyBitsA)) {
            
            // A curve OID together with either RSA size is rejected. For example, ecccurveoid plus
            // rsakeybitsa fails here even though rsakeybits is absent.
            throw new SecResultException("A certificate profile must contain either the number of RSA key bits or the ECC curve OID, not both of them.", 400);
        }

        // An RSA public key:
        if (forUpdate && null == rsaKeyBits) {

            // On update, an absent value is named in nullAttributes, which updateProfile hands to
            // setUpdateNullAttributes. The named spelling, for example "rsaKeyBitsa", is what is
            // passed on.
            nullAttributes.add("rsaKeyBits");
        }

        // The setter runs in both modes, so an absent value is carried on the object as null
        // either way; only the nullAttributes entry differs.
        certProfile.setRsaKeyBits(rsaKeyBits);

        if (forUpdate && null == rsaKeyBitsA) {

            nullAttributes.add("rsaKeyBitsa");
        }

        certProfile.setRsaKeyBitsA(rsaKeyBitsA);

        // An ECC public key:
        if (forUpdate && null == eccCurveOid) {

            nullAttributes.add("eccCurveOid");
        }

        certProfile.setEccCurveOid(eccCurveOid);


        // CSR upload selected flag:
        certProfile.setCsrUploadSel(getLongParameter(new String[]{"csruploadsel"}));


        // Profile name:
        colValFromHtmlForm = getParameter(new String[]{"profilename"});

        // The profile name is never added to nullAttributes, so an absent name on update is not
        // named there.
        certProfile.setProfileName(colValFromHtmlForm);


        // Customer:
        colValFromHtmlForm = getParameter(new String[]{"customer"});

        // The same pattern applies to every optional text attribute from here on: on update an
        // absent field is named in nullAttributes, and the setter receives the value, null or not.
        if (forUpdate && null == colValFromHtmlForm) {

            nullAttributes.add("customer");
        }

        certProfile.setCustomer(colValFromHtmlForm);

        // Certificate validity in days:
        certProfile.setValidDays(getLongParameter(new String[]{"validdays"}));

        // Digest algorithm:
        certProfile.setHashAlgId(getLongParameter(new String[]{"hashalgid"}));


        // Flags:
        certProfile.setGenRandomPwd(getBooleanParameter(new String[]{"genrandompwd"}));
        // Flags and numeric selections go straight to their setters from getBooleanParameter and
        // getLongParameter. None of them is ever named in nullAttributes.
        certProfile.setPasswordSendModeId(getLongParameter(new String[]{"passwordsendmodeid"}));
        certProfile.setAllowPrivKeyDownld(getBooleanParameter(new String[]{"allowprivkeydownld"}));
        certProfile.setDelPrivKeyOnDownld(getBooleanParameter(new String[]{"delprivkeyondownld"}));
        certProfile.setSendPrKeyDwnldLink(getBooleanParameter(new String[]{"sendprkeydwnldlink"}));
        certProfile.setSubjFromUsername(getBooleanParameter(new String[]{"subjfromusername"}));
        certProfile.setAllowForSoftkeys(getBooleanParameter(new String[]{"allowforsoftkeys"}));
        certProfile.setAllowForSmartcards(getBooleanParameter(new String[]{"allowforsmartcards"}));
        certProfile.setAutoRenew(getBooleanParameter(new String[]{"autorenew"}));
        certProfile.setRevokeAtRenewal(getBooleanParameter(new String[]{"revokeatrenewal"}));
        certProfile.setLockUserIfCrtInval(getBooleanParameter(new String[]{"lockuserifcrtinval"}));
        certProfile.setValidNotBeforeEdit(getBooleanParameter(new String[]{"validnotbeforeedit"}));
        certProfile.setSubmitterEmailMand(getBooleanParameter(new String[]{"submitteremailmand"}));
        certProfile.setProcedureNameMand(getBooleanParameter(new String[]{"procedurenamemand"}));


        // Subject attributes:

        // Subject CN "Common Name":
        colValFromHtmlForm = getParameter(new String[]{"commonnameval"});
        
        // Each subject attribute comes as a text value, which is tracked for nullness on update,
        // and a numeric selection read on the following line, which is not tracked.
        if (forUpdate && null == colValFromHtmlForm) {
            
            nullAttributes.add("commonNameVal");
        }

        certProfile.setCommonNameVal(colValFromHtmlForm);
        certProfile.setCommonNameSel(getLongParameter(new String[]{"commonnamesel"}));

        // Subject "Given Name":
        colValFromHtmlForm = getParameter(new String[]{"givennameval"});

        if (forUpdate && null == colValFromHtmlForm) {
            
            nullAttributes.add("givenNameVal");
        }

        certProfile.setGivenNameVal(colValFromHtmlForm);
        certProfile.setGivenNameSel(getLongParameter(new String[]{"givennamesel"}));

        // Subject "Surname":
        colValFromHtmlForm = getParameter(new String[]{"surnameval"});

        if (forUpdate && null == colValFromHtmlForm) {
            
            nullAttributes.add("surNameVal");
        }

        certProfile.setSurNameVal(colValFromHtmlForm);
        certProfile.setSurNameSel(getLongParameter(new String[]{"surnamesel"}));

        // Subject "Title":
        colValFromHtmlForm = getParameter(new String[]{"titleval"});

        if (forUpdate && null == colValFromHtmlForm) {
            
            nullAttributes.add("titleVal");
        }

        certProfile.setTitleVal(colValFromHtmlForm);
        certProfile.setTitleSel(getLongParameter(new String[]{"titlesel"}));

        // Subject "Country":
        colValFromHtmlForm = getParameter(new String[]{"countrynameval"});

        if (forUpdate && null == colValFromHtmlForm) {
            
            nullAttributes.add("countryNameVal");
        }

        certProfile.setCountryNameVal(colValFromHtmlForm);
        certProfile.setCountryNameSel(getLongParameter(new String[]{"countrynamesel"}));

        // Subject "State or Province":
        colValFromHtmlForm = getParameter(new String[]{"stateorprovinceval"});

        if (forUpdate && null == colValFromHtmlForm) {
            
            nullAttributes.add("stateOrProvinceVal");
        }

        certProfile.setStateOrProvinceVal(colValFromHtmlForm);
        certProfile.setStateOrProvinceSel(getLongParameter(new String[]{"stateorprovincesel"}));

        // Subject "Locality":
        colValFromHtmlForm = getParameter(new String[]{"localitynameval"});

        if (forUpdate && null == colValFromHtmlForm) {
            
            nullAttributes.add("localityNameVal");
        }

        certProfile.setLocalityNameVal(colValFromHtmlForm);
        certProfile.setLocalityNameSel(getLongParameter(new String[]{"localitynamesel"}));

        // Subject "Street Address":
        colValFromHtmlForm = getParameter(new String[]{"streetaddressval"});

        if (forUpdate && null == colValFromHtmlForm) {
            
            nullAttributes.add("streetAddressVal");
        }

        certProfile.setStreetAddressVal(colValFromHtmlForm);
        certProfile.setStreetAddressSel(getLongParameter(new String[]{"streetaddresssel"}));

        // Subject "Postal Code":
        colValFromHtmlForm = getParameter(new String[]{"postalcodeval"});

        if (forUpdate && null == colValFromHtmlForm) {
            
            nullAttributes.add("postalCodeVal");
        }

        certProfile.setPostalCodeVal(colValFromHtmlForm);
        certProfile.setPostalCodeSel(getLongParameter(new String[]{"postalcodesel"}));

        // Subject "Organisation":
        colValFromHtmlForm = getParameter(new String[]{"orgnameval"});

        if (forUpdate && null == colValFromHtmlForm) {
            
            nullAttributes.add("orgNameVal");
        }

        certProfile.setOrgNameVal(colValFromHtmlForm);
        certProfile.setOrgNameSel(getLongParameter(new String[]{"orgnamesel"}));

        // Subject "Organisational Unit":
        colValFromHtmlForm = getParameter(new String[]{"orgunitnameval"});

        if (forUpdate && null == colValFromHtmlForm) {
            
            nullAttributes.add("orgUnitNameVal");
        }

        certProfile.setOrgUnitNameVal(colValFromHtmlForm);
        certProfile.setOrgUnitNameSel(getLongParameter(new String[]{"orgunitnamesel"}));          


        // Subject Alternative Names (SAN):

        // RFC822 Name entry = 'Email':
        colValFromHtmlForm = getParameter(new String[]{"sanrfc822nameval"});

        // The RFC 822 (email) alternative name follows the same value-plus-selection pattern as
        // the subject attributes.
        if (forUpdate && null == colValFromHtmlForm) {
            
            nullAttributes.add("sanRfc822NameVal");
        }

        certProfile.setSanRfc822NameVal(colValFromHtmlForm);
        certProfile.setSanRfc822NameSel(getLongParameter(new String[]{"sanrfc822namesel"}));

        // DNS Name entries:
        certProfile.setSanDnsNamesMax(getLongParameter(new String[]{"sandnsnamesmax"}));
        // Several DNS options come in pairs whose second setter and field name end in "A" or "a";
        // both are read independently as booleans.
        certProfile.setWildcardDnsDomOk(getBooleanParameter(new String[]{"wildcarddnsdomok"}));
        certProfile.setWildcardDnsDomOkA(getBooleanParameter(new String[]{"wildcarddnsdomoka"}));
        certProfile.setIpAddrOk(getBooleanParameter(new String[]{"ipaddrok"}));
        certProfile.setIpAddrOkA(getBooleanParameter(new String[]{"ipaddroka"}));
        certProfile.setSubjCnMustBeSanToo(getBooleanParameter(new String[]{"subjcnmustbesantoo"}));


        // User Principal Name:
        colValFromHtmlForm = getParameter(new String[]{"usrprinciplnameval"});

        // The form field and the name added to nullAttributes both use the spelling
        // usrPrinciplName, while the setter uses UsrPrincipalName.
        if (forUpdate && null == colValFromHtmlForm) {
            
            nullAttributes.add("usrPrinciplNameVal");
        }

        certProfile.setUsrPrincipalNameVal(colValFromHtmlForm);
        certProfile.setUsrPrincipalNameSel(getLongParameter(new String[]{"usrprinciplnamesel"}));


        // Further certificate settings:

        colValFromHtmlForm = getParameter(new String[]{"restrictionval"});

        if (forUpdate && null == colValFromHtmlForm) {
            
            nullAttributes.add("restrictionVal");
        }

        certProfile.setRestrictionVal(colValFromHtmlForm);
        certProfile.setRestrictionSel(getLongParameter(new String[]{"restrictionsel"}));

        // OCSP:
        colValFromHtmlForm = getParameter(new String[]{"ocspurlval"});

        if (forUpdate && null == colValFromHtmlForm) {
            
            nullAttributes.add("ocspUrlVal");
        }

        certProfile.setOcspUrlVal(colValFromHtmlForm);
        certProfile.setOcspUrlSel(getLongParameter(new String[]{"ocspurlsel"}));
        // The OCSP no-check flag is read from the field "ocspnocheck" but stored through a setter
        // named with "Sel".
        certProfile.setOcspNoCheckSel(getBooleanParameter(new String[]{"ocspnocheck"}));

        // CRL distribution points:
        colValFromHtmlForm = getParameter(new String[]{"crldistpointval"});

        if (forUpdate && null == colValFromHtmlForm) {
            
            nullAttributes.add("crlDistPointVal");
        }

        certProfile.setCrlDistPointVal(colValFromHtmlForm);
        certProfile.setCrlDistPointSel(getLongParameter(new String[]{"crldistpointsel"}));


        // X509 CA certificates:
        certProfile.setBasicConstraintsCa(getBooleanParameter(new String[]{"basicconstraintsca"}));


        // Qualified certificates:
        final Long qualCertTypeId = getLongParameter(new String[]{"qualcerttypeid"});

        // The qualified certificate type is a number, yet, unlike other numeric fields, it is
        // named in nullAttributes when absent on update.
        if (forUpdate && null == qualCertTypeId) {
            
            nullAttributes.add("qualCertTypeId");
        }

        certProfile.setQualCertTypeId(qualCertTypeId);


        // Certificates requiring a sign mode:
        certProfile.setSignModeId(getLongParameter(new String[]{"signmodeid"}));


        // Windows CA configuration settings:
        colValFromHtmlForm = getParameter(new String[]{"wincaconfigname"});

        // The two text settings read here and after it are tracked on update under their
        // lower-case form field names, "wincaconfigname" and "wincacerttemplate".
        if (forUpdate && null == colValFromHtmlForm) {
            
            nullAttributes.add("wincaconfigname");
        }

        certProfile.setWinCaConfigName(colValFromHtmlForm);


        // Windows CA certificate template settings:
        colValFromHtmlForm = getParameter(new String[]{"wincacerttemplate"});

        if (forUpdate && null == colValFromHtmlForm) {
            
            nullAttributes.add("wincacerttemplate");
        }

        certProfile.setWinCaCertTemplate(colValFromHtmlForm);


        // X509 Key Usage bits:
        int keyUsageBitVal = 0;

        // The seven flags fill the first byte of the X.509 KeyUsage bit string, from digital
        // signature at 0x80 down to CRL signing at 2. Boolean.parseBoolean treats a missing field
        // as false. For example, ku_digsig=true and ku_keyenc=true give 0x80 | 0x20 = 0xA0 = 160.
        if (Boolean.parseBoolean(getParameter(new String[]{"ku_digsig"}))) {
            
            keyUsageBitVal |= 0x80;
        }

        if (Boolean.parseBoolean(getParameter(new String[]{"ku_nonrep"}))) {
            
            keyUsageBitVal |= 0x40;
        }

        if (Boolean.parseBoolean(getParameter(new String[]{"ku_keyenc"}))) {
            
            keyUsageBitVal |= 0x20;
        }

        if (Boolean.parseBoolean(getParameter(new String[]{"ku_dataenc"}))) {
            
            keyUsageBitVal |= 0x10;
        }

        if (Boolean.parseBoolean(getParameter(new String[]{"ku_keyagree"}))) {
            
            keyUsageBitVal |= 8;
        }

        if (Boolean.parseBoolean(getParameter(new String[]{"ku_certsign"}))) {
            
            keyUsageBitVal |= 4;
        }

        if (Boolean.parseBoolean(getParameter(new String[]{"ku_crlsign"}))) {
            
            // The combined value is stored as a Long on the line after this block, whatever the
            // mode. An update with no flag set therefore stores 0, not null.
            keyUsageBitVal |= 2;
        }


        // Save the attribute value:
        certProfile.setKeyUsage(Long.valueOf(keyUsageBitVal));


        // X509 extended key usage settings:
        if (Boolean.parseBoolean(getParameter(new String[]{"eku_ocspsign"}))) {
            
            // Each extended key usage flag that is set adds one entry whose OID is a dotted string
            // converted from a DER-encoded constant. The list keeps the order of the checks below.
            // For example, eku_tlsclientauth and eku_tlsserverauth give two entries, client first.
            // The callers stamp the profile ID afterwards.
            final CrtProfExtKeyUsg crtProfExtKeyUsg = new CrtProfExtKeyUsg();
            crtProfExtKeyUsg.setOid(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_3_9).toDotString());
            crtProfExtKeyUsgList.add(crtProfExtKeyUsg);
        }

        if (Boolean.parseBoolean(getParameter(new String[]{"eku_timestampsign"}))) {
            
            final CrtProfExtKeyUsg crtProfExtKeyUsg = new CrtProfExtKeyUsg();
            crtProfExtKeyUsg.setOid(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_3_8).toDotString());
            crtProfExtKeyUsgList.add(crtProfExtKeyUsg);
        }
        
        if (Boolean.parseBoolean(getParameter(new String[]{"eku_ike"}))) {
            
            final CrtProfExtKeyUsg crtProfExtKeyUsg = new CrtProfExtKeyUsg();
            crtProfExtKeyUsg.setOid(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_3_17).toDotString());
            crtProfExtKeyUsgList.add(crtProfExtKeyUsg);
        }

        if (Boolean.parseBoolean(getParameter(new String[]{"eku_trustedlistsign"}))) {

            final CrtProfExtKeyUsg crtProfExtKeyUsg = new CrtProfExtKeyUsg();
            crtProfExtKeyUsg.setOid(ObjectIdentifier.fromDer(ObjectIdentifier.OID_0_4_0_2231_3_0).toDotString());
            crtProfExtKeyUsgList.add(crtProfExtKeyUsg);
        }

        if (Boolean.parseBoolean(getParameter(new String[]{"eku_tlsclientauth"}))) {

            final CrtProfExtKeyUsg crtProfExtKeyUsg = new CrtProfExtKeyUsg();
            crtProfExtKeyUsg.setOid(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_3_2).toDotString());
            crtProfExtKeyUsgList.add(crtProfExtKeyUsg);
        }

        if (Boolean.parseBoolean(getParameter(new String[]{"eku_tlsserverauth"}))) {

            final CrtProfExtKeyUsg crtProfExtKeyUsg = new CrtProfExtKeyUsg();
            crtProfExtKeyUsg.setOid(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_3_1).toDotString());
            crtProfExtKeyUsgList.add(crtProfExtKeyUsg);
        }

        if (Boolean.parseBoolean(getParameter(new String[]{"eku_emailprot"}))) {

            final CrtProfExtKeyUsg crtProfExtKeyUsg = new CrtProfExtKeyUsg();
            crtProfExtKeyUsg.setOid(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_3_4).toDotString());
            crtProfExtKeyUsgList.add(crtProfExtKeyUsg);
        }

        if (Boolean.parseBoolean(getParameter(new String[]{"eku_ms_smartcard_logon"}))) {

            final CrtProfExtKeyUsg crtProfExtKeyUsg = new CrtProfExtKeyUsg();
            crtProfExtKeyUsg.setOid(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_4_1_311_20_2_2).toDotString());
            crtProfExtKeyUsgList.add(crtProfExtKeyUsg);
        }

        if (Boolean.parseBoolean(getParameter(new String[]{"eku_code_signing"}))) {

            final CrtProfExtKeyUsg crtProfExtKeyUsg = new CrtProfExtKeyUsg();
            crtProfExtKeyUsg.setOid(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_3_3).toDotString());
            crtProfExtKeyUsgList.add(crtProfExtKeyUsg);
        }

        if (Boolean.parseBoolean(getParameter(new String[]{"eku_sign_kdc_resp"}))) {

            final CrtProfExtKeyUsg crtProfExtKeyUsg = new CrtProfExtKeyUsg();
            crtProfExtKeyUsg.setOid(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_2_3_5).toDotString());
            crtProfExtKeyUsgList.add(crtProfExtKeyUsg);
        }

        // Set the registration authority letter:
        final Long regAuthPinLetterId = getLongParameter(new String[]{"regauthpinletter"});

        // On update, an absent letter ID is named in nullAttributes and the setter is skipped. On
        // create, the setter runs even with null, so a new profile can start without a letter.
        if (forUpdate && regAuthPinLetterId == null) {
            
            nullAttributes.add("RegAuthPinLetterId");
        } else {
            
            certProfile.setRegAuthPinLetterId(regAuthPinLetterId);
        }
        
        
        

        return certProfile;
        
    }


    /**
     * Adds a "daysbeforeexpiry" string to the generic map by dividing the stored minutes by 1440
     * with integer division. For example, 43200 gives "30", and 2000 gives "1", since the
     * remainder is dropped.
     */
    private static Map<String,Object> expiryWarningToMap(CrtProfExpiryWrn expiryWarn) {
        
        final Map<String,Object> expiryWarnMap = businessObjectToMap(expiryWarn);
        // The warn time is stored in minutes:
        expiryWarnMap.put("daysbeforeexpiry", Long.toString(expiryWarn.getMinutesBeforeExpiry().longValue() / 1440L));
        
        return expiryWarnMap;
    }

    
    
    /**
     * A path (an ID or a list keyword) selects the details page; without one, the create/edit page
     * is built. Both read what the last handler put into settings.
     */
    @Override
    public StringBuilder buildHtml() {

        if (hasPathParameters()) {

            return this.buildDetailsPage();

        } else {

            return this.buildCreateEditPage();
        }
    }


    @Override
    protected Set<Integer> getSupportedOperations() {
        // ALL_OPERATIONS is not declared here; this resource reports it as its set of supported
        // operations.
        return ALL_OPERATIONS;
    }

    private final StringBuilder buildCreateEditPage() {

        // The create/edit page is the dialog pattern followed by the generic rendering of settings
        // under the "certprofile" name.
        final StringBuilder buf = loadPattern("pattern/pattern_certprofile_dialog_create_update.html");

        buf.append(renderSettings(this.settings, "certprofile", true));

        return buf;
    }


    private final StringBuilder buildDetailsPage() {

        StringBuilder buf = loadPattern("pattern/pattern_certprofile_dialog_create_update.html");

        // The details page puts the details pattern after the same dialog pattern. The
        // placeholders are then replaced across the whole buffer, so they can sit in either
        // pattern.
        buf.append(loadPattern("pattern/pattern_certprofile_details.html"));

        final Map _replacements = createReplacements(this.settings);
        // The two nested maps produced by getProfileDetails are rendered by PatternHtmlBuilder
        // into their own placeholders. Each value may be null when the profile has no warnings or
        // domains, and is passed on as is.
        _replacements.put("%certexpirywarnitem%"    , PatternHtmlBuilder.renderCertExpiryWarnings(this, (Map) settings.get("expirywarntimes")).toString());
        _replacements.put("%certdnsdomains%"        , PatternHtmlBuilder.renderCertDnsDomains(this, (Map) settings.get("alloweddnsdomains")).toString());

        // The buffer is changed in place with the replacement map, and that same buffer is
        // returned.
        StringUtil.replaceKeysWithFlag(buf, _replacements, false);

        return buf;
    }    

}
