/*
 * Serves certificate service manager records over REST, scoped to the organisation of the current
 * session. GET returns one manager with its sign unit, or the org's list; POST creates a manager,
 * reinitialises one, or switches its active flag; DELETE removes one. Every entry point checks a
 * named permission first, and for existing records compares the stored org id with
 * getSessionOrgId() before acting. Creation and update both build a fresh CertServiceMgr from
 * request parameters in createManager, bind a sign unit checked by checkSignUnitOrg, and pass
 * checkConnection before writing through CertServiceMgrDao. The result map filled by doGet is
 * rendered by createHtml into a details page or a list of tiles.
 */
package welroren.secsignersigg;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.CertServiceMgr;
import welroren.secpki.bo.SoftSignUnit;

/**
 * REST resource collection for managing certificate service managers.
 */
public class CertServiceMgrResource extends RestRequest {

    @Override
    protected void doGet(RequestContext ctx, Connection con) throws SQLException, SecSignerException, SecResultException {
        // In the isUsingRestDefaults branch, the manager id comes from the first path parameter
        // and details of that single manager are returned. The other branch lists all managers of
        // the session org.
        if (isUsingRestDefaults()) {
            if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerDetails", ctx, con) ) {
                throw new SecResultException("User '"+permissionChecker.getUserName()+"' is not allowed to " +
                        "get details of a certificate service manager.", HTTP_403_FORBIDDEN);
            }
            Long csmId = getPathParamLong(0);
            CertServiceMgrDao csmDao = new CertServiceMgrDao(ctx, getSession());
            CertServiceMgr csm = csmDao.getById(csmId, con);
            // The permission alone is not enough: a manager belonging to another org is refused
            // with 403 even though its id exists.
            if (!csm.getOrgId().equals(getSessionOrgId())) {
                throw new SecResultException("User '"+permissionChecker.getUserName() +"' is not allowed to " +
                        "get details of a certificate service manager of another org.", HTTP_403_FORBIDDEN);
            }
            // toMap already adds a sign unit if the loaded manager carries one. When a sign unit
            // id is set, the unit is loaded again by id and replaces that entry. Any lookup
            // failure becomes a 404 instead of a server error.
            result = toMap(csm);
            if (csm.getSignUnitId() != null) {
                SoftSignUnitDao dao = new SoftSignUnitDao(ctx, getSession());
                SoftSignUnit unit;
                try {
                    unit = dao.findById(csm.getSignUnitId(), con);
                } catch (Exception e) {
                    Logger.logException(e);
                    throw new SecResultException("SoftSignUnit of the certificate service manager could not be found: " + e.getMessage(), HTTP_404_NOT_FOUND);
                }
                result.put("signunit", toMap(unit, false ));
            }
        } else {
            // Listing requires its own permission, separate from the one for reading details of a
            // single manager.
            if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerList", ctx, con) ) {
                throw new SecResultException("User '"+permissionChecker.getUserName()+"' is not allowed to " +
                        "get a list of certificate service managers.", HTTP_403_FORBIDDEN);
            }
            // Boolean.valueOf yields true only for "true" in any letter case. A missing value, or
            // one such as "yes", gives false, so findByOrgId receives false unless the caller
            // explicitly sends true.
            Boolean activeonly = Boolean.valueOf(getFirstParamValue(new String[] { "activeonly" }));
            List<CertServiceMgr> csmList = new CertServiceMgrDao(ctx, getSession()).findByOrgId(getSessionOrgId(),activeonly.booleanValue(), con);
            // Entries are keyed by the manager id as a string; for example, id 42 is stored under
            // "42". createHtml later sorts these keys and renders one tile per entry.
            for(CertServiceMgr csm : csmList)
                result.put(csm.getId().toString(), toMap(csm));
        }
    }

    @Override
    protected void doPost(RequestContext ctx, Connection con) throws SQLException, SecSignerException, SecResultException {
        // With a path id, update=status (in any case) only changes the active flag. Any other or
        // missing update value reinitialises the manager from the request parameters. Without a
        // path id, a new manager is created.
        if (isUsingRestDefaults()) {
            Long csmId = getPathParamLong(0);
            String update = getFirstParamValue(new String[] {"update"});
            if ("status".equalsIgnoreCase(update)) {
                // Boolean.parseBoolean returns true only for "true", so a missing or differently
                // spelled active parameter deactivates the manager.
                boolean newValue = Boolean.parseBoolean(getFirstParamValue(new String[] { "active" } ));
                setActiveStatus(csmId, newValue, ctx, con);
                return;
            } else {
                updateManager(csmId, ctx, con);
            }
        } else {
            createManagerEntry(ctx, con);
        }
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection con) throws SQLException, SecSignerException, SecResultException {
        if(isUsingRestDefaults()){
            if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.CertificateServiceManager.deleteCertificateServiceManager", ctx, con) ) {
                throw new SecResultException("User '"+permissionChecker.getUserName()+"' is not allowed to " +
                        "delete a certificate service manager.", HTTP_403_FORBIDDEN);
            }
            // The record is loaded first only to compare its org with the session org; an id from
            // another org is refused before anything is deleted.
            Long csmId = getPathParamLong(0);
            CertServiceMgrDao csmDao = new CertServiceMgrDao(ctx, getSession());
            CertServiceMgr csm = csmDao.getById(csmId, con);
            if (!csm.getOrgId().equals(getSessionOrgId())) {
                throw new SecResultException("User '"+permissionChecker.getUserName() +"' is not allowed to " +
                        "delete a certificate service manager of another org.", HTTP_403_FORBIDDEN);
            }
            // The object passed to delete carries only the id, not the other fields of the loaded
            // record.
            csm = new CertServiceMgr();
            csm.setId(csmId);
            long deleted;
            try {
                deleted = csmDao.delete(csm, con);
            } catch (Exception e) {
                throw internalError("Cannot delete certificate service manager: " + e.getMessage(), e);
            }
            // Deletion counts as successful only when exactly one row is removed. Both 0 and 2
            // rows raise an internal error after the call has run.
            if (1 != deleted) {
                throw internalError("The deletion of the certificate service manager with ID " + csmId +
                        " has deleted " + deleted + " rows in the database instead of 1.");
            }
        } else {
            // The collection itself cannot be deleted, so a DELETE without a manager id is
            // rejected.
            throw wrongParameterCount();
        }
    }

    /**
     * Creates and initialises a certificate service manager object from the request parameters.
     * @param csmTypeId Type of the CSM
     * @param errors Not used.
     * @return A CertServiceMgr object.
     * @throws SecResultException if the URL or the certificate product name is missing.
     */
    private final CertServiceMgr createManager(int csmTypeId, List<String> errors) throws SecResultException {
        // The org id always comes from the session and never from a request parameter, so a
        // manager is always created for the caller's own org.
        CertServiceMgr csm = new CertServiceMgr();
        csm.setOrgId(getSessionOrgId());
        csm.setTypeId((long)csmTypeId);
        String csmUrl = getFirstParamValue(new String[] { "url" });
        // Both url and certproductname are mandatory. An empty or missing value stops the request
        // with 400 before any random values are drawn.
        if(StringUtil.isNullOrEmpty(csmUrl)) {
            throw new SecResultException("No CSM API URL given.", HTTP_400_BAD_REQUEST);
        }
        csm.setUrl(csmUrl);
        String csmProductName = getFirstParamValue(new String[] { "certproductname" } );
        if(StringUtil.isNullOrEmpty(csmProductName)) {
            throw new SecResultException("No certificate product name given.", HTTP_400_BAD_REQUEST);
        }
        csm.setCertProductName(csmProductName);
        // The login certificate serial and the PUK are each 8 bytes from the context's
        // SecureRandom, Base64-encoded. The second buffer is a new array, so the two values come
        // from separate draws.
        SecureRandom rand = RequestContext.getRandom();
        byte [] buf = new byte[8];
        rand.nextBytes(buf);
        csm.setLoginCertSerial(Base64Codec.encode(buf));
        buf = new byte[8];
        rand.nextBytes(buf);
        csm.setPuk(Base64Codec.encode(buf));
        return csm;
    }

    /**
     * Creates a Certificate Service Manager entry and stores it in the database.
     * The CSM is stored with the status "inactive" and activated afterwards.
     */
    private final Map<String,Object> createManagerEntry(RequestContext ctx, Connection con) throws SecResultException, SQLException, SecSignerException {
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.CertificateServiceManager.createCertificateServiceManager", ctx, con) ) {
            throw new SecResultException("User '"+permissionChecker.getUserName()+"' is not allowed to " +
                    "create a certificate service manager.", HTTP_403_FORBIDDEN);
        }
        // The type id is parsed with Integer.parseInt, so a missing or non-numeric value throws
        // NumberFormatException. A numeric type other than 1 or 2 passes here and is rejected
        // later by checkConnection with 501.
        int csmTypeId = Integer.parseInt(getFirstParamValue(new String[] { "certservicemgrtypeid" } ));
        CertServiceMgr csm = createManager(csmTypeId, null);
        // The manager is inserted inactive and switched to active only after the insert succeeded.
        // This goes through setActiveState, which skips the permission and org checks already done
        // in this method.
        csm.setActive(false);
        boolean withClientAuthCert = Boolean.parseBoolean(getFirstParamValue(new String[] { "upload-tlscert" }));
        boolean selectSignunit = Boolean.parseBoolean(getFirstParamValue(new String[] { "select-signunit" }));
        // At least one authentication source must be requested. When both flags are true, the
        // select-signunit branch wins and the uploaded certificate is not read.
        if (!withClientAuthCert && !selectSignunit) {
            throw new SecResultException("No software token for CSM request authentication specified.", HTTP_400_BAD_REQUEST);
        }
        if (selectSignunit) {
            String signunitStr = getFirstParamValue(new String[] { "signunit" });
            // The chosen sign unit must be a numeric id of a unit in the session org. An empty
            // value gives 400, a non-number gives 400, and a unit of another org gives 403.
            if (StringUtil.isNullOrEmpty(signunitStr)) {
                 throw new SecResultException("No signunit specified for CSM request authentication.", HTTP_400_BAD_REQUEST);
            }
            Long signunitId;
            try {
                signunitId = Long.valueOf(signunitStr);
            } catch (NumberFormatException e) {
                throw new SecResultException("Given signunit id specified for CSM request authentication is not a number: " + e.getMessage(), HTTP_400_BAD_REQUEST, e);
            }
            checkSignUnitOrg(signunitId, ctx, con);
            csm.setSignUnitId(signunitId);
        } else {
            // The uploaded key file and its password are turned into a new soft sign unit for the
            // session org, and that unit's id is then linked to the manager. Any failure becomes a
            // 400 whose message names the uploaded file.
            SecSignIdManager authService = getMobileAuthService();
            HttpRequest httpRequest = getHttpRequest();
            DocumentContent tlsClientCertFileData = httpRequest.getFile("tlscert_file");
            String tlsClientCertFilePw = httpRequest.getStringParameter("tlscert_password");
            SoftSignUnit softsu;
            byte [] uploadedFile = tlsClientCertFileData.getContent();
            Long orgId = getSessionOrgId();
            try {
                softsu = authService.createSoftSignUnit(
                        null, uploadedFile, null, tlsClientCertFilePw, null,
                        null, orgId, null, false, null,1, null, null, null, null, null, null, null, con);
            } catch (Exception e) {
                Logger.logException(e);
                throw new SecResultException("A signunit for CSM request authentication could not be created using the given softkey '" + tlsClientCertFileData.getName() + "': " + e.getMessage(), HTTP_400_BAD_REQUEST, e);
            }
            csm.setSignUnitId(softsu.getId());
        }

        // The type check runs before the insert, so an unsupported type id aborts with 501 before
        // the manager row is written.
        checkConnection(csm, ctx, con);

        CertServiceMgrDao csmDao = new CertServiceMgrDao(ctx, getSession());
        try {
            csmDao.insert(csm, con);
        } catch(BoException ex) {
            Logger.logException(ex);
            throw internalError("Could not save certificate service manager in the database: " +
                   ex.getMessage(), ex);
        }
        // The id is read back from the same object that was passed to insert, and that id is then
        // used to activate the new manager.
        Long csmId = csm.getId();
        setActiveState(csmId, true, ctx, con);
        return boToMap(csm);
    }

    /**
     * (Re-)initializes an already existing certificate service manager.
     */
    private final Map<String,Object> updateManager(Long csmId, RequestContext ctx, Connection con) throws SecResultException, SQLException, SecSignerException {
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.CertificateServiceManager.updateCertificateServiceManager", ctx, con) ) {
            throw new SecResultException("User '"+permissionChecker.getUserName()+"' is not allowed to " +
                    "update the certificate service manager.", HTTP_403_FORBIDDEN);
        }
        // A null id is rejected with 400 before any database access. This matters because getById
        // is called with this id directly below.
        if (csmId == null) {
            throw new SecResultException("Cannot update the certificate service manager, because the csmId is null.", HTTP_400_BAD_REQUEST);
        }
        CertServiceMgrDao dao = new CertServiceMgrDao(ctx, getSession());
        CertServiceMgr oldCsm =
                dao.getById(csmId, con);
        if (!oldCsm.getOrgId().equals(getSessionOrgId())) {
            throw new SecResultException("User '"+permissionChecker.getUserName() +"' is not allowed to " +
                    "update the certificate service manager of another org.", HTTP_403_FORBIDDEN);
        }
        List<String> errorParams = new ArrayList<>();
        // The type is taken from the stored manager, so an update cannot change the manager type.
        // The url, product name, a new login serial and a new PUK all come from createManager,
        // exactly as on creation.
        int csmTypeId = oldCsm.getTypeId().intValue();
        CertServiceMgr newCsm = createManager(csmTypeId, errorParams);
        if (!errorParams.isEmpty()) {
            newCsm.setErrorParams(errorParams.toArray(new String[0]));
        }
        // Unlike creation, an update requires an existing sign unit id; uploading a new
        // certificate is not offered on this path.
        String signunitStr = getFirstParamValue(new String[] { "signunit" });
        if (StringUtil.isNullOrEmpty(signunitStr)) {
             throw new SecResultException("No signunit specified for CSM request authentication.", HTTP_400_BAD_REQUEST);
        }
        Long signunitId;
        try {
            signunitId = Long.valueOf(signunitStr);
        } catch (NumberFormatException e) {
            throw new SecResultException("Given signunit id specified for CSM request authentication is not a number: " + e.getMessage(), HTTP_400_BAD_REQUEST, e);
        }
        checkSignUnitOrg(signunitId, ctx, con);
        newCsm.setSignUnitId(signunitId);

        // checkConnection runs on a separate object into which oldCsm's values are copied first
        // and newCsm's values afterwards, in that order. Neither stored object is changed by the
        // check.
        CertServiceMgr tempCsm = new CertServiceMgr();
        BaseDao.copyValuesFlag(oldCsm, tempCsm, true);
        BaseDao.copyValuesFlag(newCsm, tempCsm, true);

        checkConnection(tempCsm, ctx, con);

        // Only the id is set on the filter. More than one updated row raises a 500 from inside the
        // try block; since only BoException is caught, that exception propagates unchanged. Zero
        // updated rows raises nothing.
        CertServiceMgr filterNewCsm = new CertServiceMgr();
        filterNewCsm.setId(csmId);
        try {
            long updated = dao.updateServiceMgr(newCsm, filterNewCsm, con);
            if (updated > 1) {
                throw new SecResultException("Updated " + updated + " entries in table for certificate service manager instead of 1.", HTTP_500_SERVER_ERROR);
            }
        } catch(BoException ex) {
            throw internalError("Cannot update certificate service manager with ID '" + csmId + "': " +
                   ex.getMessage(), ex);
        }
        // The returned map is built from the record as it was read before the update.
        return boToMap(oldCsm);
    }

   /**
    * Deactivates or activates a certificate service manager.
    * @param csmId ID of the certificate service manager to be deactivated or activated.
    * @param newState true, if certificate service manager has to be activated.
    * @param ctx Request context.
    * @param con DB connection.
    * @throws SecResultException
    * @throws SQLException
    * @throws SecSignerException
    */
   protected void setActiveStatus(Long csmId, boolean newState, RequestContext ctx, Connection con) throws SecResultException, SQLException, SecSignerException {
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.CertificateServiceManager.updateCertificateServiceManager", ctx, con) ) { // we require the same permission as for update
            throw new SecResultException("User '"+permissionChecker.getUserName()+"' is not allowed " +
                    "to update the status of a certificate service manager.", HTTP_403_FORBIDDEN);
        }
        // These ownership checks guard setActiveState, which checks nothing itself. Any caller of
        // setActiveState must verify permission and org ownership first, as createManagerEntry
        // does for the manager it has just inserted.
        CertServiceMgrDao csmDao = new CertServiceMgrDao(ctx, getSession());
        CertServiceMgr csm = csmDao.getById(csmId, con);
        if (!csm.getOrgId().equals(getSessionOrgId())) {
            throw new SecResultException("User '"+permissionChecker.getUserName() +"' is not allowed " +
                    "to update the status of a certificate service manager of another org.", HTTP_403_FORBIDDEN);
        }
        setActiveState(csmId, newState, ctx, con);
    }

   /**
    * Writes only the active flag to the row matching the id. The count returned by
    * updateServiceMgr is not examined, and a BoException is reported as an internal error.
    */
   protected void setActiveState(Long csmId, boolean newState, RequestContext ctx, Connection con) throws SecResultException, SQLException, SecSignerException {
        CertServiceMgrDao csmDao = new CertServiceMgrDao(ctx, getSession());
        try {
            CertServiceMgr changeActiveState = new CertServiceMgr();
            changeActiveState.setActive(newState);
            CertServiceMgr filterDeactivate = new CertServiceMgr();
            filterDeactivate.setId(csmId);
            csmDao.updateServiceMgr(changeActiveState, filterDeactivate, con);
        } catch (BoException ex) {
            throw internalError("Could not deactivate or activate the certificate service managers with id '" + csmId + "': " + ex.getMessage(), ex);
        }
   }

    /**
     * Checks that the certificate service manager is set and has a known type.
     * @param csm Certificate service manager which has to be checked.
     * @param ctx Request context.
     * @param con Database connection.
     * @throws SecResultException
     */
    protected static void checkConnection(CertServiceMgr csm, RequestContext ctx, Connection con) throws SecResultException {
        // No connection is opened here. Types 1 and 2 pass, and every other type id ends with
        // status 501. getTypeId must be non-null, because intValue is called on it.
        if (csm == null) {
            throw new SecResultException("Cannot check connection to certificate service manager. certServiceMgr is null.", HTTP_400_BAD_REQUEST);
        }
        int csmType = csm.getTypeId().intValue();
        switch (csmType) {
            case 1 :    // fall through
            case 2 :
                break;
            default:
                throw new SecResultException("Cannot check connection to certificate service manager because an unknown certificate service manager type is configured.", 501);
        }

    }

    /**
     * Checks that the given sign unit belongs to the org of the current user.
     */
    private void checkSignUnitOrg(Long signunitId, RequestContext ctx, Connection con) throws SecResultException {
        // A failed lookup is reported as 400, while a null result or a unit of another org is
        // reported as 403 with the same message.
        SoftSignUnit unit;
        try {
            unit = new SoftSignUnitDao(ctx, getSession()).findById(signunitId, con);
        } catch (Exception e) {
            Logger.logException(e);
            throw new SecResultException("Given signunit for CSM request authentication could not be found: " + e.getMessage(), HTTP_400_BAD_REQUEST, e);
        }
        if (unit == null || !getSessionOrgId().equals(unit.getOrgId())) {
            throw new SecResultException("User '"+permissionChecker.getUserName() +"' is not allowed to " +
                    "use a signunit of another org.", HTTP_403_FORBIDDEN);
        }
    }

    @Override
    protected Set<Integer> allowedMethods() {
        // GET, POST and DELETE are the methods this resource accepts.
        return methodsGetPostDelete;
    }

    @Override
    public StringBuilder createHtml() {
        StringBuilder sb;
        // The details page fills its pattern's placeholders from the single-manager map that doGet
        // stored in result.
        if (isUsingRestDefaults()) {
            sb = getPatternText("pattern/pattern_certificate_service_manager_details.html");
            StringUtil.replaceKeys(sb, toReplaceValues(result));
        } else {
            sb = getPatternText("pattern/pattern_certificate_service_manager_list.html");
            StringBuilder csmList = new StringBuilder();
            if (!result.isEmpty()) {
                // Tiles are appended in the order sortedKeys gives for the id keys. Each tile
                // starts from a fresh copy of the pattern, so placeholders replaced for one
                // manager remain available for the next.
                List<String> ids = sortedKeys(result, null);
                StringBuilder csmTile = getPatternText("pattern/pattern_certificate_service_manager_tile.html");
                for (String id : ids) {
                    Map<String,String> mapData = toReplaceValues((Map)result.get(id));
                    StringBuilder tempTile = new StringBuilder(csmTile);
                    StringUtil.replaceKeys(tempTile, mapData);

                    csmList.append(tempTile);
                }
            }
            Map<String,String> replMap = new HashMap<>();
            // Even an empty result replaces the list placeholder, using an empty string, so the
            // page never shows the raw key.
            replMap.put("%cert-service-mgr-list%", csmList.toString());
            StringUtil.replaceKeysWithFlag(sb, replMap, false);
        }
        return sb;
    }

    /**
     * Types 1 and 2 share one icon name. Any other type yields an empty string, which toMap and
     * CertSrvMgrTypeResource store unchanged as csm-icon.
     */
    public static String getCsmIconName(int csmType) {
        switch (csmType) {
            case 1 :
                // fall through
            case 2 :
                return "csm-dtrust";
            default:
        }
        return "";
    }

    /**
     * Converts the CSM into a result map including its type name and icon.
     * @param csm Certificate service manager.
     * @return The result map.
     */
    private final Map<String,Object> toMap(CertServiceMgr csm) {
        // Adds csm-type from the type DAO's name lookup and csm-icon from getCsmIconName; for
        // example, type id 2 gets the same icon as type 1. getTypeId must be non-null here.
        Map<String,Object> map = boToMap(csm);
        SoftSignUnit unit = csm.getSignUnit();
        if (unit != null) map.put("signunit", toMap(unit, false));
        Long csmTypeId = csm.getTypeId();
        map.put("csm-type", CertSrvMgrTypeDao.getTypeName(csmTypeId));
        map.put("csm-icon", getCsmIconName(csmTypeId.intValue()));
        return map;
    }
}
