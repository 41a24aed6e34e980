/*
 * Reads FIDO credential records through the query-by-example lookups of the base DAO and shapes
 * them into maps for display. Each finder fills an empty FidoCredential with the fields to match,
 * may set sort attributes, and passes it to findByExample. Finders that expect one result turn an
 * empty list into null and more than one match into an IllegalStateException. The list and detail
 * methods copy selected getters into string-keyed maps, resolve user names through the SecSignID
 * side, and, for details, decode the stored COSE public key and check for attestation metadata.
 * hasCredentials takes the relying-party id from the org base URL and delegates to
 * findByIdAndRpId.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.FidoCredential;
import welroren.mobile.bo.SecSignID;

public class FidoCredentialService extends BaseDao<FidoCredential> {

    public FidoCredentialService(RequestContext aContext, DaoConfig session) {
        super(aContext, session);
    }

    @Override
    protected FidoCredential createBo() {
        return new FidoCredential();
    }

    /**
     * Returns the credentials that satisfy the dateCreated condition against aDate, sorted by
     * credentialId, in a single findByExample call.
     */
    public List<FidoCredential> findByDateCreated(Date aDate, Connection aConnection) throws AttributeNotFoundException, DisallowedAttributeException, BoException, SQLException {
        FidoCredential fidoCredential = new FidoCredential();

        fidoCredential.setSortAttributes(new String[]{"credentialId"});
        // The outer example sets no field values of its own, so its only filter is the condition
        // carried by this second object.
        FidoCredential con = new FidoCredential();
        // The meaning of operator 8 is defined by the condition API. The condition object is then
        // added to the search as an AND pattern (save).
        con.addCondition("dateCreated", 8, aDate);
        fidoCredential.save(con);
        return findByExample(fidoCredential, aConnection);
    }

    /**
     * Matches on the SecSignID id, the relying-party id and the last sent challenge together.
     */
    public FidoCredential findPendingRegistration(Long aSecSignIdId, String aRpId, String aLastSentChlg, Connection aConnection) throws SQLException {
        FidoCredential fidoCredential = new FidoCredential();
        fidoCredential.setSecSignIdId(aSecSignIdId);
        fidoCredential.setRpId(aRpId);
        fidoCredential.setLastSentChlg(aLastSentChlg);

        fidoCredential.setSortAttributes(new String[]{"credentialId"});
        List<FidoCredential> result = findByExample(fidoCredential, aConnection);
        // No match means no pending registration, and that is reported as null rather than as an
        // exception.
        if (result == null || result.isEmpty()) {
            return null;
        }
        // The three values must identify at most one row; two or more matches throw, and the
        // message gives the count and all three keys.
        if (result.size() != 1) {
            throw new IllegalStateException("There are " + result.size()
                    + " unfinished fido registrations for SecSignIdId " + aSecSignIdId
                    + " and rpId " + aRpId
                    + " and challenge " + aLastSentChlg);
        }
        return result.get(0);
    }

    /**
     * Find all registered fido devices which are registered for the secsign id id and rpId.
     *
     * @param aSecSignIdId the secsignid id
     * @param aRpId the relaying party id
     * @param aConnection the database connection
     * @return a list of found registered devices
     *
     * @throws SQLException on database problems
     */
    @NotNull
    public List<FidoCredential> findByIdAndRpId(Long aSecSignIdId, String aRpId, Connection aConnection) throws SQLException {
        // Null arguments are rejected with IllegalArgumentException before any query runs.
        if (aSecSignIdId == null) {
            throw new IllegalArgumentException("SecSignIdId is null");
        }
        if (aRpId == null) {
            throw new IllegalArgumentException("RP ID is null");
        }
        FidoCredential fidoCredential = new FidoCredential();
        fidoCredential.setSecSignIdId(aSecSignIdId);
        fidoCredential.setRpId(aRpId);

        // Adds ordering by credentialId to the sort attributes of the example.
        fidoCredential.addSortAttributes(new String[]{"credentialId"});

        return findByExample(fidoCredential, aConnection);
    }

    /**
     * List all fido credentials specific for a secsigid.
     * @param aSecSignId secsignid for which fido credentials should be listed.
     * @param aConnection db connection.
     * @return a map of all related fido credentials.
     * @throws SQLException on db problems
     */
    public Map<String, Object> listBySecSignId(SecSignID aSecSignId, Connection aConnection) throws SQLException {
        // Rejecting null here stops the later getId and getUserName calls from failing deeper in
        // the method.
        if (aSecSignId == null) {
            throw new IllegalArgumentException("SecSignID is null");
        }

        FidoCredential fidoCredential = new FidoCredential();
        fidoCredential.setSecSignIdId(aSecSignId.getId());
        fidoCredential.setCode("dateCreated ASC");
        List<FidoCredential> fidoList = findByExample(fidoCredential, aConnection);

        // The LinkedHashMap keeps entries in the order findByExample returned them; each key is
        // the credential id as a string, so id 42 becomes the key "42".
        Map<String, Object> fidoMap = new LinkedHashMap<String, Object>();
        for (FidoCredential fido : fidoList) {
            Map<String, Object> fidoMapObj = new HashMap<>();

            fidoMapObj.put("id"             , fido.getId());
            // The dateCreated entry is filled from getStartDate.
            fidoMapObj.put("dateCreated"    , fido.getStartDate());
            fidoMapObj.put("rpId"           , fido.getRpId());
            fidoMapObj.put("credNickname"   , fido.getCredNickname());
            fidoMapObj.put("vendorName"     , fido.getVendorName());
            fidoMapObj.put("productName"    , fido.getProductName());
            // Every entry repeats the user name of the SecSignID that was passed in, with no
            // lookup per row.
            fidoMapObj.put("secsignid"      , aSecSignId.getUserName());

            fidoMap.put(fido.getId().toString(), fidoMapObj);
        }

        return fidoMap;
    }

    /**
     * Lists the credentials whose conformanceTest flag is true, keyed by credential id as a
     * string, in query order.
     */
    public Map<String, Object> listAllCredentials(Connection aConnection) throws SQLException, SecSignerException {
        // One SecSignIdBL instance is reused to resolve the owner of each credential.
        SecSignIdBL bl = new SecSignIdBL(context, session);
        FidoCredential cred = new FidoCredential();
        cred.setConformanceTest(true);
        cred.setCode("dateCreated ASC");
        List<FidoCredential> credList = findByExample(cred, aConnection);

        Map<String, Object> credMap = new LinkedHashMap<String, Object>();
        for (FidoCredential c : credList) {
            Map<String, Object> credMapObj = new HashMap<>();

            credMapObj.put("id"             , c.getId());
            credMapObj.put("dateCreated"    , c.getStartDate());
            credMapObj.put("rpId"           , c.getRpId());
            credMapObj.put("challenge"      , c.getLastSentChlg());
            credMapObj.put("vendorName"     , c.getVendorName());
            credMapObj.put("productName"    , c.getProductName());
            // Makes one getById call per credential, so the number of lookups grows with the
            // number of rows.
            credMapObj.put("secsignid"      , bl.getById(c.getSecSignIdId(), aConnection).getUserName());

            credMap.put(c.getId().toString(), credMapObj);
        }

        return credMap;
    }

    /**
     * Gathers the stored attributes of one credential into a flat map and renders the public key
     * as readable text when it can.
     */
    public Map<String, Object> getCredentialDetails(Long aFidoCredentialId, Connection aConnection) throws SQLException, SecSignerException, VerificationException, JsonException, ParseException, IOException {
        if (aFidoCredentialId == null) {
            throw new IllegalArgumentException("FidoCredentialId is null");
        }

        FidoCredential fidoCredential = getById(aFidoCredentialId, aConnection);

        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("id"                  , fidoCredential.getId());
        resultMap.put("secSignIdId"         , fidoCredential.getSecSignIdId());
        resultMap.put("dateCreated"         , fidoCredential.getStartDate());
        resultMap.put("dateLastAuth"        , fidoCredential.getDateLastAuth());
        resultMap.put("userHandle"          , fidoCredential.getUserHandle());
        resultMap.put("rpId"                , fidoCredential.getRpId());
        resultMap.put("rpName"              , fidoCredential.getRpName());
        resultMap.put("credNickname"        , fidoCredential.getCredNickname());

        // A stored COSE key is parsed into its numeric-label map and described as text. If parsing
        // fails, the error is logged and the raw stored value is used, so a malformed key does not
        // fail the whole request.
        if (fidoCredential.getPublicKeyCose() != null) {
            try {
                final Map<Long, Object> verifyResult = CoseKeyParser.parseCoseKey(fidoCredential.getPublicKeyCose());
                final String publicKeyString = CoseKeyParser.describePublicKey(verifyResult);
                resultMap.put("publicKeyCose", publicKeyString);
            } catch ( Exception ex ) {
                Logger.logWarning("Exception while converting public key to string: " + ex);
                Logger.logException(ex);
                resultMap.put("publicKeyCose", fidoCredential.getPublicKeyCose());
            }

        } else {
            // Without a key the entry is still added with a null value, so the map has the same
            // keys in both branches.
            resultMap.put("publicKeyCose", fidoCredential.getPublicKeyCose());
        }

        resultMap.put("credentialId"        , fidoCredential.getCredentialId());
        resultMap.put("rawAttObj"           , fidoCredential.getRawAttObj());
        resultMap.put("vendorCountry"       , fidoCredential.getVendorCountry());
        resultMap.put("vendorName"          , fidoCredential.getVendorName());
        resultMap.put("deviceSubject"       , fidoCredential.getDeviceSubject());
        resultMap.put("lastSentChlg"        , fidoCredential.getLastSentChlg());
        resultMap.put("productName"         , fidoCredential.getProductName());

        resultMap.put("attType"             , fidoCredential.getAttType());
        resultMap.put("attFormat"           , fidoCredential.getAttFormat());
        resultMap.put("attVerified"         , fidoCredential.getAttVerified());
        resultMap.put("authAttachment"      , fidoCredential.getAuthAttachment());
        resultMap.put("userAgent"           , fidoCredential.getUserAgent());

        // Metadata is looked up only when a raw attestation object exists. The map records whether
        // a metadata entry was found, as "inline" or "none", and does not hold the metadata
        // itself.
        if (fidoCredential.getRawAttObj() != null) {
            JsonObject md = FidoMetadataService.findByAttestationCertificate(fidoCredential.getRawAttObj(), false, aConnection);
            if (md != null) {
                resultMap.put("metaData", "inline");
            } else {
                resultMap.put("metaData", "none");
            }
        } else {
            resultMap.put("metaData", "none");
        }

        return resultMap;
    }

    /**
     * Find the fido credential with the given credential id.
     *
     * @param aCredentialId the fido credential id
     * @param aConnection the database connection
     * @return a entry object or null if not found
     *
     * @throws SQLException on database problems
     */
    public FidoCredential findByCredentialId(String aCredentialId, Connection aConnection) throws SQLException {
        // A null id is rejected before the query, so the method reports absence only as null and
        // more than one match only as IllegalStateException.
        if (aCredentialId == null) {
            throw new IllegalArgumentException("CredentialId is null");
        }
        FidoCredential fidoCredential = new FidoCredential();
        fidoCredential.setCredentialId(aCredentialId);
        List<FidoCredential> fidoCredentials = findByExample(fidoCredential, aConnection);
        if (fidoCredentials.isEmpty()) {
            return null;
        } else if (fidoCredentials.size() != 1) {
            throw new IllegalStateException("There are " + fidoCredentials.size() + " fido credentials for credentialId " + aCredentialId);
        }

        return fidoCredentials.get(0);

    }

    /**
     * Returns every credential whose last sent challenge equals the argument, which may be an
     * empty list.
     */
    public List<FidoCredential> findByChallenge(String aLastSentChlg, Connection aConnection) throws SQLException {
        if (aLastSentChlg == null) {
            throw new IllegalArgumentException("Challenge is null");
        }
        FidoCredential fidoCredential = new FidoCredential();
        fidoCredential.setLastSentChlg(aLastSentChlg);
        return findByExample(fidoCredential, aConnection);
    }

    /**
     * The only criterion set on the example is conformanceTest set to true, the same filter that
     * listAllCredentials applies.
     */
    public List<FidoCredential> listActive(Connection aConnection) throws SQLException {
        FidoCredential fidoCredential = new FidoCredential();
        fidoCredential.setConformanceTest(true);
        return findByExample(fidoCredential, aConnection);
    }

    /**
     * Reports whether the user has at least one credential registered for the relying party of its
     * org.
     */
    public boolean hasCredentials(SecSignID aSecSignId, Connection aConnection) throws SQLException {
        if (aSecSignId == null) {
            throw new IllegalArgumentException("SecSignID is null");
        }

        try {
            // The relying-party id is the host part of the org's configured base URL, so
            // credentials stored under any other rpId are not counted.
            String webauthnRelyingPartyId = Url.getHostOf(OrgConfigDao.getBaseUrl(aSecSignId.getOrgId()));

            List<FidoCredential> resultMap = findByIdAndRpId(aSecSignId.getId(), webauthnRelyingPartyId, aConnection);
            return !resultMap.isEmpty();
        } catch ( MalformedURLException e ) {
            Logger.logException(e);
            Logger.logError("Can't check if there are registered fido devices for SecSignID ID " + aSecSignId.getId() + " on the base url.");
            throw new IllegalStateException("Can't check if there are registered fido devices for SecSignID ID " + aSecSignId.getId() + " on the base url.");
        }
    }
}
