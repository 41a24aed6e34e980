/*
 * Handles REST calls that list, read, create, update, switch on or off, and delete remote
 * signature providers of the session's organization. doGet, doPost and doDelete each branch on
 * isUsingRestDefaults: in that branch the first path parameter is a provider id, otherwise GET
 * lists providers and POST creates one. Create and full update build a provider from request
 * parameters in buildProvider and test it with checkConnection before writing anything. Each
 * public operation checks a permission first, and each successful write calls refreshPermissions.
 * createHtml renders the same result map that doGet fills.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;

public class RemoteSigProvHandler extends RestRequest {

    /**
     * Lists the remote signature providers of the organization without the
     * credentials, or returns the details of one remote signature provider
     * (incl. credentials if requested).
     */
    @Override
    protected void doGet(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {
        if (isUsingRestDefaults()) {
            if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderDetails", context, connection)) {
                throw new SecResultException("User '" + permissionChecker.getUserName()
                        + "' is not allowed to get details of a remote signature provider.", 403);
            }

            // The id from the first path parameter is passed to getByIdWithDetails together with
            // getSessionOrgId(), so the lookup is tied to the caller's organization.
            final Long remoteSigProvId = getPathParamLong(0);

            final RemoteSigProv remoteSigProv = new RemoteSigProvManager(context, getIdentityProvider())
                    .getByIdWithDetails(remoteSigProvId, getSessionOrgId(), connection);
            // result is replaced by the provider map. The four credential fields are added on top
            // only when includeCredentials() is true, for example with includecredentials=true.
            result = toMap(remoteSigProv, context);

            if (includeCredentials()) {
                result.put("partneraccount", remoteSigProv.getPartnerAccount());
                result.put("partneraccountpwd", remoteSigProv.getPartnerAccountPwd());
                result.put("httpbasicauthuser", remoteSigProv.getHttpBasicAuthUser());
                result.put("httpbasicauthpwd", remoteSigProv.getHttpBasicAuthPwd());
            }

            // A linked sign unit is loaded and nested under "signunit". Any exception from
            // findById, not only a missing row, is logged and reported as 404.
            if (null != remoteSigProv.getSignUnitId()) {
                final SoftSignUnitDao softSignUnitDao = new SoftSignUnitDao(context, getIdentityProvider());
                final SoftSignUnit signUnit;

                try {
                    signUnit = softSignUnitDao.findById(remoteSigProv.getSignUnitId(), connection);
                } catch (final Exception e) {
                    Logger.logException(e);
                    throw new SecResultException("SoftSignUnit could not be found", 404);
                }

                result.put("signunit", toMap(signUnit, false));
            }
        } else {
            // The list branch needs a separate list permission. Detail and list access can
            // therefore be granted independently.
            if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderList", context, connection)) {
                throw new SecResultException("User '" + permissionChecker.getUserName()
                        + "' is not allowed to get list of remote signature provider.", 403);
            }

            // Boolean.valueOf(String) gives TRUE only for "true" in any letter case. An absent
            // (null) value or other text such as "1" gives FALSE, which is passed to listByOrg.
            Boolean showOnlyActiveItems = Boolean.valueOf(getFirstParamValue("activeonly"));

            final RemoteSigProvManager manager = new RemoteSigProvManager(context, getIdentityProvider());
            for (final RemoteSigProv remoteSigProv : manager.listByOrg(showOnlyActiveItems, getSessionOrgId(), connection)) {
                // Entries are keyed by the provider id as a string. createHtml() sorts these keys for
                // display.
                result.put(remoteSigProv.getId().toString(), toMap(remoteSigProv, context));
            }
        }
    }

    @Override
    protected void doPost(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {
        // With a provider id, update=status switches only the active flag, taken from the active
        // parameter, and any other value of update runs a full update. Without an id, a new
        // provider is created.
        if (isUsingRestDefaults()) {
            final Long providerId = getPathParamLong(0);
            if ("status".equalsIgnoreCase(getFirstParamValue("update"))) {
                setStatus(providerId, Boolean.parseBoolean(getFirstParamValue("active")), context, connection);
            } else {
                updateProvider(providerId, context, connection);
            }
        } else {
            create(context, connection);
        }
        // refreshPermissions is reached only when the chosen branch returned without throwing.
        permissionChecker.refreshPermissions();
    }

    @Override
    protected void doDelete(RequestContext context, Connection connection) throws SecResultException {
        if (isUsingRestDefaults()) {
            if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureProvider.deleteRemoteSignatureProvider", context, connection)) {
                throw new SecResultException("User '" + permissionChecker.getUserName()
                        + "' is not allowed to delete a remote signature provider.", 403);
            }

            // The delete condition holds the path id and the session org id, so only a provider of
            // the caller's organization can match.
            final Long remoteSigProviderId = getPathParamLong(0);
            long res;
            final RemoteSigProvManager manager = new RemoteSigProvManager(context, getIdentityProvider());

            final RemoteSigProv toDelete = new RemoteSigProv();
            toDelete.setId(remoteSigProviderId);
            toDelete.setOrgId(getSessionOrgId());
            try {
                res = manager.delete(toDelete, connection);
            } catch (Exception e) {
                throw internalError("Cannot delete remote signature provider: " + e.getMessage(), e);
            }
            // manager.delete returns the number of deleted rows. Anything other than 1 is an
            // internal error; for example, 0 results when no provider with this id exists in the
            // session org.
            if (1L != res) {
                throw internalError("The deletion of the remote signature provider with ID " +
                        remoteSigProviderId + " has deleted " + res + " rows in the database instead of 1.");
            }
            // Permissions are refreshed only after exactly one row was deleted.
            permissionChecker.refreshPermissions();
        } else {
            // DELETE without a provider id in the path is rejected, so the whole list can't be
            // deleted at once.
            throw wrongParameterCount();
        }
    }

//------------------------------------------------------------------------------
//                               Private functions
//------------------------------------------------------------------------------

    private final RemoteSigProv buildProvider(final int remoteSigProvTypeId, final boolean keepMissingAttributesInSelection) throws SecResultException {
        // missingAttributes gathers attribute names that the given type does not use, plus some
        // optional ones sent empty. Only updates (keep flag true) store them on the provider as
        // selected attributes. A required parameter that is empty throws 400 at once, so the first
        // missing field in the order below is the one reported.
        final ArrayList<String> missingAttributes = new ArrayList<>();
        final RemoteSigProv newProv = new RemoteSigProv();

        // The org id comes from the session, never from a request parameter.
        newProv.setOrgId(getSessionOrgId());
        newProv.setRemSigProvTypeId(Long.valueOf(remoteSigProvTypeId));
        String tempVal = getFirstParamValue("remotesigprovname");
        // An empty name does not fail here; it is only recorded as missing. On create the name is
        // then left unset on the object that is checked and saved.
        if (StringUtil.isNotEmpty(tempVal)) {
            newProv.setName(tempVal);
        } else {
            missingAttributes.add("name");
        }

        // Simple signatures are always off. The other three flags use Boolean.valueOf, so only
        // "true" in any case enables them; advancedsigallowed=yes gives false.
        newProv.setSimpleSigAllowed(false);
        newProv.setAdvancedSigAllowed(Boolean.valueOf(getFirstParamValue("advancedsigallowed")));
        newProv.setQualSigAllowed(Boolean.valueOf(getFirstParamValue("qualsigallowed")));
        newProv.setDigSealSigAllowed(Boolean.valueOf(getFirstParamValue("digsealsigallowed")));
        // TRUE is the default. The branch for types 3 and 4 overwrites it from the mabeidas
        // parameter.
        newProv.setMabEidas(Boolean.TRUE);

        // For the types accepted by isSignMeType, the attributes of the other kinds are marked
        // missing. Then seven parameters are required in this order, and only prefidentvertype has
        // a default.
        if (RemSigProvTypeBo.isSignMeType(remoteSigProvTypeId)) {
            missingAttributes.add("signUrl");
            missingAttributes.add("pendingUrl");
            missingAttributes.add("verifyEvidenceUrl");
            missingAttributes.add("mabRedirectUri");
            missingAttributes.add("mabWellKnownUrl");
            missingAttributes.add("mabClientId");
            missingAttributes.add("mabClientSecret");
            missingAttributes.add("claimedIdentity");

            tempVal = getFirstParamValue("signmeapiurl");
            if (StringUtil.isNullOrEmpty(tempVal)) {
                throw new SecResultException("No signme api url given.", 400);
            }
            newProv.setSignmeApiUrl(tempVal);
            tempVal = getFirstParamValue("signmeweburl");
            if (StringUtil.isNullOrEmpty(tempVal)) {
                throw new SecResultException("No signme web url given.", 400);
            }
            newProv.setSignmeWebUrl(tempVal);
            tempVal = getFirstParamValue("partnerrole");
            if (StringUtil.isNullOrEmpty(tempVal)) {
                throw new SecResultException("No signme partner role given.", 400);
            }
            newProv.setPartnerRole(tempVal);
            tempVal = getFirstParamValue("partneraccount");
            if (StringUtil.isNullOrEmpty(tempVal)) {
                throw new SecResultException("No signme partner account given.", 400);
            }
            newProv.setPartnerAccount(tempVal);
            tempVal = getFirstParamValue("partneraccountpwd");
            if (StringUtil.isNullOrEmpty(tempVal)) {
                throw new SecResultException("No signme partner account password given.", 400);
            }
            newProv.setPartnerAccountPwd(tempVal);
            tempVal = getFirstParamValue("httpbasicauthuser");
            if (StringUtil.isNullOrEmpty(tempVal)) {
                throw new SecResultException("No signme http basic auth user given.", 400);
            }
            newProv.setHttpBasicAuthUser(tempVal);
            tempVal = getFirstParamValue("httpbasicauthpwd");
            if (StringUtil.isNullOrEmpty(tempVal)) {
                throw new SecResultException("No signme http basic auth password given.", 400);
            }
            newProv.setHttpBasicAuthPwd(tempVal);
            tempVal = getFirstParamValue("prefidentvertype");
            if (StringUtil.isNullOrEmpty(tempVal)) {
                // default when no preferred identity verification type is given
                tempVal = "FT_E_ID";
            }
            newProv.setPrefIdentVerType(tempVal);

        } else if (remoteSigProvTypeId == 3 || remoteSigProvTypeId == 4) {
            // swisscom types
            missingAttributes.add("signmeApiUrl");
            // In this branch, mabredirecturi, mabclientid, mabclientsecret and claimedidentity are
            // optional: an empty value is recorded as missing instead of throwing. The sign,
            // pending, verify evidence and well-known URLs and mabeidas are required.
            missingAttributes.add("signmeWebUrl");
            missingAttributes.add("prefIdentVerType");
            missingAttributes.add("httpBasicAuthUser");
            missingAttributes.add("httpBasicAuthPwd");
            missingAttributes.add("partnerRole");
            missingAttributes.add("partnerAccount");
            missingAttributes.add("partnerAccountPwd");

            tempVal = getFirstParamValue("signurl");
            if (StringUtil.isNullOrEmpty(tempVal)) {
                throw new SecResultException("No swisscom sign url given.", 400);
            }
            newProv.setSignUrl(tempVal);
            tempVal = getFirstParamValue("pendingurl");
            if (StringUtil.isNullOrEmpty(tempVal)) {
                throw new SecResultException("No swisscom pending url given.", 400);
            }
            newProv.setPendingUrl(tempVal);
            tempVal = getFirstParamValue("verifyevidenceurl");
            if (StringUtil.isNullOrEmpty(tempVal)) {
                throw new SecResultException("No swisscom verify evidence url given.", 400);
            }
            newProv.setVerifyEvidenceUrl(tempVal);
            tempVal = getFirstParamValue("mabredirecturi");
            if (StringUtil.isNullOrEmpty(tempVal)) {
                missingAttributes.add("mabredirecturi");
            } else {
                newProv.setMabRedirectUri(tempVal);
            }
            tempVal = getFirstParamValue("mabwellknownurl");
            if (StringUtil.isNullOrEmpty(tempVal)) {
                throw new SecResultException("No swisscom MAB well known URL given.", 400);
            }
            newProv.setMabWellKnownUrl(tempVal);
            tempVal = getFirstParamValue("mabclientid");
            if (StringUtil.isNullOrEmpty(tempVal)) {
                missingAttributes.add("mabclientid");
            } else {
                newProv.setMabClientId(tempVal);
            }
            tempVal = getFirstParamValue("mabclientsecret");
            if (StringUtil.isNullOrEmpty(tempVal)) {
                missingAttributes.add("mabclientsecret");
            } else {
                newProv.setMabClientSecret(tempVal);
            }
            tempVal = getFirstParamValue("mabeidas");
            if (StringUtil.isNullOrEmpty(tempVal)) {
                throw new SecResultException("No swisscom MAB eIDAS/ETSI switch value given.", 400);
            }
            // Only an empty mabeidas fails. "false" or any text other than "true" sets the flag
            // false.
            newProv.setMabEidas(Boolean.valueOf(tempVal));
            tempVal = getFirstParamValue("claimedidentity");
            if (StringUtil.isNullOrEmpty(tempVal)) {
                missingAttributes.add("claimedidentity");
            } else {
                newProv.setClaimedIdentity(tempVal);
            }
        } else if (remoteSigProvTypeId == 5) {
            // Docusign signature appliance
            missingAttributes.add("signmeApiUrl");
            missingAttributes.add("signmeWebUrl");
            missingAttributes.add("prefIdentVerType");
            missingAttributes.add("partnerRole");
            missingAttributes.add("partnerAccount");
            missingAttributes.add("partnerAccountPwd");
            missingAttributes.add("httpBasicAuthUser");
            missingAttributes.add("httpBasicAuthPwd");
            missingAttributes.add("pendingUrl");
            missingAttributes.add("verifyEvidenceUrl");
            missingAttributes.add("mabRedirectUri");
            missingAttributes.add("mabWellKnownUrl");
            missingAttributes.add("mabClientId");
            missingAttributes.add("mabClientSecret");
            missingAttributes.add("claimedIdentity");
            // Type 5 marks all attributes of the other kinds as missing, including signUnitId. It
            // requires only dsasignurl.
            missingAttributes.add("signUnitId");

            tempVal = getFirstParamValue("dsasignurl");
            if (StringUtil.isNullOrEmpty(tempVal)) {
                throw new SecResultException("No Docusign DSN sign URL (DSA host name) given.", 400);
            }
            // The host name is stored in the sign URL field, and checkConnection case 5 reads it
            // back through getSignUrl.
            newProv.setSignUrl(tempVal);
        } else {
            // Any other type id, for example 6 or 0, is rejected before the provider is returned.
            throw unknownPostedParameter();
        }

        // An empty list leaves the selected attributes unset. Type 5 always has entries, because
        // its branch adds sixteen names.
        if (keepMissingAttributesInSelection && !missingAttributes.isEmpty()) {
            newProv.setSelectedAttributes(missingAttributes.toArray(new String[0]));
        }
        return newProv;
    }

    private final Map<String, Object> create(final RequestContext context, final Connection connection) throws SecResultException, SQLException, SecSignerException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider", context, connection)) {
            throw new SecResultException("User '" + permissionChecker.getUserName()
                    + "' is not allowed to create a remote signature provider.", 403);
        }

        // Integer.parseInt throws NumberFormatException for an absent or non-numeric type id, and
        // this method does not catch it.
        final int remoteSigProvTypeId = Integer.parseInt(getFirstParamValue("remotesigprovtypeid"));
        final RemoteSigProv newProv = buildProvider(remoteSigProvTypeId, false);

        // this is set to true below
        newProv.setActive(Boolean.FALSE);

        // For types accepted by isSwisscomType, a numeric signunit is required: "12" sets id 12,
        // and "abc" or an empty value gives 400. For isSignMeType types it is optional and checked
        // only when present. Other types ignore it.
        if (RemSigProvTypeBo.isSwisscomType(remoteSigProvTypeId)) {
            String tempVal;
            tempVal = getFirstParamValue("signunit");
            if (StringUtil.isNullOrEmpty(tempVal)) {
                throw new SecResultException("No signunit specified for TLS auth for swisscom.", 400);
            } else {
                try {
                    newProv.setSignUnitId(Long.valueOf(tempVal));
                } catch (NumberFormatException nfe) {
                    throw new SecResultException("Given signunit id specified for TLS auth for swisscom is not a number: " + nfe.getMessage(), 400, nfe);
                }
            }
        } else if (RemSigProvTypeBo.isSignMeType(remoteSigProvTypeId)) {
            String tempVal;
            tempVal = getFirstParamValue("signunit");
            if (StringUtil.isNotEmpty(tempVal)) {
                try {
                    newProv.setSignUnitId(Long.valueOf(tempVal));
                } catch (NumberFormatException nfe) {
                    throw new SecResultException("Given signunit id specified for TLS auth for signme is not a number: " + nfe.getMessage(), 400, nfe);
                }
            }
        }

        // The connection check runs before save, so a provider that fails it is never stored.
        checkConnection(newProv, context, connection);

        // Build manager
        final RemoteSigProvManager manager = new RemoteSigProvManager(context, getIdentityProvider());

        try {
            manager.save(newProv, connection);
        } catch (BoException e) {
            throw internalError("Could not save remote signature provider", e);
        }

        // Activation runs only after save succeeded, and it uses the id read from newProv at that
        // point.
        setActive(newProv.getId(), true, context, connection);

        return toMap(newProv);
    }

    private final Map<String, Object> updateProvider(final Long remoteSigProviderId, final RequestContext context, final Connection connection) throws SecResultException, SQLException, SecSignerException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureProvider.updateRemoteSignatureProvider", context, connection)) {
            throw new SecResultException("User '" + permissionChecker.getUserName()
                    + "' is not allowed to update the remote signature provider.", 403);
        }

        // A null id ends the request with 400 before the database is read.
        if (null == remoteSigProviderId) {
            throw new SecResultException("Cannot update remote signature provider. remoteSigProvId is null.", 400);
        }

        final RemoteSigProvManager manager = new RemoteSigProvManager(context, getIdentityProvider());

        // The stored row is read with the session org id, and its type, not a request parameter,
        // drives buildProvider. An update therefore keeps the provider's type.
        final RemoteSigProv dbProv = manager.getByIdForOrg(remoteSigProviderId, getSessionOrgId(), connection);

        // The keep flag is true, so attributes that this type does not use, or optional ones sent
        // empty, end up in the selected attributes of newProv.
        final RemoteSigProv newProv = buildProvider(dbProv.getRemSigProvTypeId().intValue(), true);

        String tempVal;

        if (RemSigProvTypeBo.isSwisscomType(dbProv.getRemSigProvTypeId())) {
            tempVal = getFirstParamValue("signunit");
            if (StringUtil.isNullOrEmpty(tempVal)) {
                throw new SecResultException("No signunit specified for TLS auth for swisscom.", 400);
            } else {
                try {
                    newProv.setSignUnitId(Long.valueOf(tempVal));
                } catch (NumberFormatException nfe) {
                    throw new SecResultException("Given signunit id specified for TLS auth for swisscom is not a number: " + nfe.getMessage(), 400, nfe);
                }
            }
        } else if (RemSigProvTypeBo.isSignMeType(dbProv.getRemSigProvTypeId())) {
            // For isSignMeType types, an absent signunit appends "signunitid" to the selected
            // attributes. If buildProvider left them null, a one-element array is created instead.
            tempVal = getFirstParamValue("signunit");
            if (StringUtil.isNotEmpty(tempVal)) {
                try {
                    newProv.setSignUnitId(Long.valueOf(tempVal));
                } catch (NumberFormatException nfe) {
                    throw new SecResultException("Given signunit id specified for TLS auth for signme is not a number: " + nfe.getMessage(), 400, nfe);
                }
            } else {
                // no sign unit given: add signunitid to the selected attributes
                String[] selectedAttributes = newProv.getSelectedAttributes();
                if (null != selectedAttributes) {
                    newProv.setSelectedAttributes(Stream.concat(Arrays.stream(selectedAttributes),
                            Stream.of("signunitid")).toArray(String[]::new));
                } else {
                    newProv.setSelectedAttributes(new String[]{"signunitid"});
                }
            }
        }

        // check sign url etc. with the updated settings
        final RemoteSigProv copy = new RemoteSigProv();
        // The stored values are copied first and the request values second, so that
        // checkConnection tests the combined settings rather than the request values alone.
        BaseDao.copyValuesFlag(dbProv, copy, true);
        BaseDao.copyValuesFlag(newProv, copy, true);
        checkConnection(copy, context, connection);

        // The update condition holds the path id and the session org id, so only a provider of the
        // caller's organization can be changed.
        final RemoteSigProv oldProv = new RemoteSigProv();
        oldProv.setId(remoteSigProviderId);
        oldProv.setOrgId(getSessionOrgId());
        long res;
        try {
            res = manager.update(newProv, oldProv, connection);
            // More than one changed row is reported as 500. A count of 0 is not examined here.
            if (res > 1) {
                throw new SecResultException("Updated " + res + " entries in table for remote signature provider.", 500);
            }
        } catch (final BoException e) {
            throw internalError("Cannot update remote signature provider with ID '" + remoteSigProviderId + "'", e);
        }

        // dbProv holds the values read before the update.
        return toMap(dbProv);
    }

    /**
     * Checks the update permission and then delegates to setActive. No connection check runs when
     * only the status changes.
     */
    protected void setStatus(Long remoteSigProviderId, boolean active, RequestContext context, Connection connection) throws SecResultException, SQLException, SecSignerException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureProvider.updateRemoteSignatureProvider", context, connection)) {
            throw new SecResultException("User '" + permissionChecker.getUserName()
                    + "' is not allowed to update the status of a remote signature provider.", 403);
        }

        setActive(remoteSigProviderId, active, context, connection);
    }

    /**
     * Sets the active flag of the remote signature provider with the given id.
     *
     * @throws SQLException       Exception of database communication error.
     */
    protected void setActive(Long remoteSigProviderId, boolean active, RequestContext context, Connection connection) throws SecResultException, SQLException, SecSignerException {
        final RemoteSigProvManager manager = new RemoteSigProvManager(context, getIdentityProvider());
        try {
            // newValues carries only the active flag, and conditions carries the provider id and
            // the session org id. The row count returned by update is not examined.
            final RemoteSigProv newValues = new RemoteSigProv();
            newValues.setActive(Boolean.valueOf(active));
            final RemoteSigProv conditions = new RemoteSigProv();
            conditions.setId(remoteSigProviderId);
            conditions.setOrgId(getSessionOrgId());
            manager.update(newValues, conditions, connection);

        } catch (final BoException e) {
            throw internalError("Could not deactivate remote signature providers to activate "
                    + "remote signature provider with id '" + remoteSigProviderId + "'", e);
        }
    }

    /**
     * Tests the connection to the given remote signature provider with its
     * settings.
     */
    protected void checkConnection(final RemoteSigProv remoteSigProv, final RequestContext context, final Connection connection) throws SecResultException, SecSignerException {
        // A null provider ends with 400 before its type id is read.
        if (null == remoteSigProv) {
            throw new SecResultException("Cannot check connection to remote signature provider. remoteSigProv is null.", 400);
        }
        // The type id selects how the provider is contacted.
        switch (remoteSigProv.getRemSigProvTypeId().intValue()) {
            case 1 -> {
                // test connection
                final SignMeSignatureService tok = SignMeSignatureService.fromProvider(remoteSigProv);
                try {
                    tok.refreshSession();
                } catch (SignMeException sme) {
                    final String msg = sme.getMessage();
                    // An error message containing "401" or "Unauthorized" becomes 401, and every
                    // other failure becomes 400. Both use the message translated into the request
                    // language.
                    if (msg.contains("401") || msg.contains("Unauthorized")) {
                        throw new SecResultException(sme.translateMessage(getLanguage()), 401, sme);
                    } else {
                        throw new SecResultException(sme.translateMessage(getLanguage()), 400, sme);
                    }
                }
            }
            case 2 -> {
                // test connection
                final SignMeSignatureService tok = SignMeSignatureService.fromProvider(remoteSigProv);
                try {
                    tok.refreshSession();
                } catch (SignMeException sme) {
                    final String msg = sme.getMessage();
                    if (msg.contains("401") || msg.contains("Unauthorized")) {
                        throw new SecResultException(sme.translateMessage(getLanguage()), 401, sme);
                    } else {
                        throw new SecResultException(sme.translateMessage(getLanguage()), 400, sme);
                    }
                }
            }
            // Types 3 and 4 pass without contacting the provider.
            case 3, 4 -> {
                // no connection check for swisscom
            }
            case 5 -> {
                // Type 5 treats the sign URL as a host name and asks it for its REST API version.
                // Any exception there becomes 400, with the host name in the message.
                final String hostName = remoteSigProv.getSignUrl();
                try {
                    final DocusignSignatureApplianceApi dsa = new DocusignSignatureApplianceApi(hostName);
                    final String apiVersion = dsa.getRestApiVersion();
                    Logger.logTrace("The Docusign signature appliance at " + hostName + " supports the REST API version " + apiVersion);
                } catch (final Exception e) {
                    Logger.logException(e);
                    throw new SecResultException("Could not retrieve the REST API version of the DSA at " + hostName +
                            ": " + e.getMessage(), 400, e);
                }
            }
            // A type id outside 1 to 5 can't be checked and ends with 501.
            default ->
                    throw new SecResultException("Cannot check connection to remote signature provider because "
                            + "an unknown remote signature provider is configured.", 501);
        }
    }

    //------------------------------------------------------------------------------
    // Rendering
    //------------------------------------------------------------------------------
    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPostDelete;
    }

    @Override
    public StringBuilder createHtml() {
        final StringBuilder page;

        if (isUsingRestDefaults()) {
            // The detail page fills the template's keys from result with escaped values.
            page = getPatternText("pattern/pattern_remote_signature_provider_details.html");
            StringUtil.replaceKeysEscaped(page, toTemplateMap(result));
        } else {
            page = getPatternText("pattern/pattern_remote_signature_provider_list.html");

            // List all remote signature providers
            final StringBuilder templateBuffer = new StringBuilder();

            if (!result.isEmpty()) {
                // The keys are sorted by sortedKeys. Each value is the map stored by the list
                // branch of doGet, which is why it can be cast to Map<String, Object>.
                final List<String> entryList = sortedKeys(result, (String) null);

                final StringBuilder providerPattern = getPatternText("pattern/pattern_remote_signature_provider_tile.html");
                for (final String key : entryList) {
                    final Map<String, String> values = toTemplateMap((Map<String, Object>) result.get(key));

                    // replaceKeysEscaped edits the builder it is given. Each tile therefore starts
                    // from a fresh copy, so the placeholders of providerPattern stay intact for
                    // the next entry.
                    final StringBuilder entryBuffer = new StringBuilder(providerPattern);
                    StringUtil.replaceKeysEscaped(entryBuffer, values);

                    templateBuffer.append(entryBuffer);
                }
            }

            // An empty result leaves templateBuffer empty, and the list placeholder is replaced by
            // an empty string.
            final Map<String, String> defaultFlags = new HashMap<>();
            defaultFlags.put("%remote-sig-provider-list%", templateBuffer.toString());

            StringUtil.replaceKeysWithFlag(page, defaultFlags, false);
        }

        return page;
    }

    /**
     * Ids 1 and 2 share one icon name, ids 3 and 4 share another, and id 5 has its own. Any other
     * id, for example 0 or 6, gives the empty string.
     */
    public static String iconForType(int remotesigprovtypeid) {
        String icon = "";
        switch (remotesigprovtypeid) {
            case 1, 2 -> icon = "sign-me";
            case 3, 4 -> icon = "swisscom";
            case 5 -> icon = "docusign-dsa";
        }
        return icon;
    }

    /**
     * Whether the request asks for the credentials of the provider ("includecredentials=true").
     */
    private boolean includeCredentials() {
        // Boolean.parseBoolean accepts "true" in any letter case. An absent (null) value or text
        // such as "yes" gives false.
        return Boolean.parseBoolean(getFirstParamValue("includecredentials"));
    }
}
