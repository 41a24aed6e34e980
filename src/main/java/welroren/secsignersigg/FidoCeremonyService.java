/*
 * Runs the server side of both WebAuthn ceremonies against the organisation's FidoSettings and a
 * store of FidoCredential rows. For registration, options are built for a user who is not locked
 * and a pending row holding the challenge and the serialized options is saved. finishRegistration
 * later finds that row by user, rpId or a parent domain, and challenge, then verifies the
 * response, applies the attestation policy and completes the row. For login, one fresh challenge
 * is stamped on all the user's credentials for the rpId. finishAuthentication verifies the
 * signature and clears those challenges, so every finish call depends on an earlier build call.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.bo.FidoCredential;
import welroren.mobile.bo.FidoSettings;
import welroren.mobile.bo.SecSignID;

public class FidoCeremonyService {
    /**
     * 60000 ms, that is 60 seconds, sent as the timeout in both the creation and the request
     * options.
     */
    private static final Long TIMEOUT_MILLIS = 60000L;

    /**
     * Turns the caller's token type and the organisation settings into authenticator selection
     * criteria and an attestation preference, then delegates with isTest false. The user
     * verification requirement and attestation preference are read from the organisation returned
     * by getFirstOrgIdOrLoad.
     */
    public static CreationOptions createRegistrationOptions(String rpId, String rpName, SecSignID secSignId, String username, String displayName, String nickname, String tokenType, String userAgent, FidoCredentialService fidoCredentialService, Connection connection) throws SecSignerException, SQLException, AuthSessionException, BoException, LengthLimitException {
        FidoSettingsService fidoSettingsService = new FidoSettingsService(RequestContext.getInstance(), null);
        FidoSettings settings = fidoSettingsService.getSettingsForOrg(OrgDao.getFirstOrgIdOrLoad(RequestContext.getInstance(), connection), connection);
        UserVerificationRequirement requirement = UserVerificationRequirement.fromValue(settings.getUserVerification());
        AuthenticatorSelectionCriteria authenticatorSel = null;
        if (tokenType != null) {
            // "HardwareToken" asks for cross-platform and "PlatformAuthenticator" for platform
            // authenticators, both carrying the configured requirement. Any other non-null token
            // type leaves the criteria null, so no requirement is sent even if one is configured.
            if (tokenType.equalsIgnoreCase("HardwareToken")) {
                authenticatorSel = new AuthenticatorSelectionCriteria(AuthenticatorAttachment.CROSS_PLATFORM, Boolean.FALSE, null, requirement);
            } else if (tokenType.equalsIgnoreCase("PlatformAuthenticator")) {
                authenticatorSel = new AuthenticatorSelectionCriteria(AuthenticatorAttachment.PLATFORM, Boolean.FALSE, null, requirement);
            }
        } else if (requirement != null) {
            // With no token type, criteria are sent only to carry the requirement, with no
            // attachment set. If the requirement is also null, the criteria stay null.
            authenticatorSel = new AuthenticatorSelectionCriteria(null, Boolean.FALSE, null, requirement);
        }

        return buildRegistrationOptions(rpId, rpName, secSignId, username, displayName, nickname, authenticatorSel, AttestationConveyancePreference.fromValue(settings.getAttConveyancePref()), userAgent, fidoCredentialService, false, connection);
    }

    /**
     * Validates the arguments and the user's lock status, builds the creation options and saves a
     * pending FidoCredential row before returning them. Nickname, user agent and selection may be
     * null. The username must match the SecSignID's username, ignoring case. With isTest true, the
     * row is marked as a conformance test and EdDSA is offered even when the settings disallow it.
     */
    public static CreationOptions buildRegistrationOptions(String rpId, String rpName, SecSignID secSignId, String username, String displayName, String nickname, AuthenticatorSelectionCriteria authenticatorSelection, AttestationConveyancePreference attestation, String userAgent, FidoCredentialService fidoCredentialService, boolean isTest, Connection connection) throws AuthSessionException, SecSignerException, SQLException, BoException, LengthLimitException {
        if (rpId == null) {
            throw new IllegalArgumentException("rpId is null");
        } else if (rpName == null) {
            throw new IllegalArgumentException("rpName is null");
        } else if (secSignId == null) {
            throw new IllegalArgumentException("secSignId is null");
        } else if (username == null) {
            throw new IllegalArgumentException("username is null");
        } else if (displayName == null) {
            throw new IllegalArgumentException("displayName is null");
        } else if (!secSignId.getUserName().equalsIgnoreCase(username)) {
            throw new IllegalArgumentException("The username is not equal to the SecSignID username");
        } else {
            int userStatus = RequestContext.getInstance().getSecSignIdManager().getUserStatusType(secSignId, connection);
            // Status 2 and 3 are the two values rejected here; any other status lets registration
            // proceed.
            if (userStatus == 2) {
                throw new IllegalArgumentException("SecSign ID is locked!");
            } else if (userStatus == 3) {
                throw new IllegalArgumentException("SecSign ID is irrecoverably locked!");
            } else {
                // A new challenge and a new user handle are made on every call. Both are kept as
                // the strings returned and later compared in that text form.
                String challengeBase64 = RandomStrings.generateRandomSecret();
                String userHandleBase64 = RandomStrings.generateRandomString();
                FidoSettingsService fidoSettingsService = new FidoSettingsService(RequestContext.getInstance(), null);
                // Settings are read again here, so callers that reach this method directly, such
                // as with isTest true, also get the organisation's EdDSA setting.
                FidoSettings settings = fidoSettingsService.getSettingsForOrg(OrgDao.getFirstOrgIdOrLoad(RequestContext.getInstance(), connection), connection);
                boolean allowEdDsa = settings.getAllowEd25519();
                // The list order is the order sent to the client, which WebAuthn clients treat as
                // preference: ECDSA first, then RSA-PSS, then RSA PKCS#1. EdDSA is appended last,
                // only when allowed and supported by the runtime.
                List<CredentialParameter> pubKeyCredParams = new LinkedList<>();
                pubKeyCredParams.add(new CredentialParameter(CoseAlgorithm.ES256));
                pubKeyCredParams.add(new CredentialParameter(CoseAlgorithm.ES512));
                pubKeyCredParams.add(new CredentialParameter(CoseAlgorithm.ES384));
                pubKeyCredParams.add(new CredentialParameter(CoseAlgorithm.PS256));
                pubKeyCredParams.add(new CredentialParameter(CoseAlgorithm.PS512));
                pubKeyCredParams.add(new CredentialParameter(CoseAlgorithm.PS384));
                pubKeyCredParams.add(new CredentialParameter(CoseAlgorithm.RS256));
                pubKeyCredParams.add(new CredentialParameter(CoseAlgorithm.RS512));
                pubKeyCredParams.add(new CredentialParameter(CoseAlgorithm.RS384));
                pubKeyCredParams.add(new CredentialParameter(CoseAlgorithm.RS1));
                if ((allowEdDsa || isTest) && EdDsaSupport.isEdDsaSupported()) {
                    pubKeyCredParams.add(new CredentialParameter(CoseAlgorithm.EdDSA));
                }

                // Every stored credential of this user for the same rpId is sent back as an
                // excluded credential, with no transport hint. Each stored Base64 credentialId is
                // decoded to the raw bytes the descriptor needs.
                List<FidoCredential> existingFidoCredentials = fidoCredentialService.findByIdAndRpId(secSignId.getId(), rpId, connection);
                List<CredentialDescriptor> excludeCredentials = new LinkedList<>();
                if (!existingFidoCredentials.isEmpty()) {
                    Logger.logTrace("User " + secSignId.getUserName() + " already has " + existingFidoCredentials.size() + " credentials for the rpId " + rpId + ". Will send them as excludeCredentials to prevent multiple accounts on the same FIDO authenticator.");
                    for (FidoCredential existingCred : existingFidoCredentials) {
                        excludeCredentials.add(new CredentialDescriptor(new ByteKey(Base64Codec.decode(existingCred.getCredentialId())), null));
                    }
                }

                CreationOptions ret = new CreationOptions(new RelyingPartyEntity(rpId, rpName), challengeBase64, new UserEntity(userHandleBase64, username, displayName), pubKeyCredParams, TIMEOUT_MILLIS, attestation, authenticatorSelection, excludeCredentials);
                // The options are serialized to UTF-8 JSON and stored. ClientDataVerifier later
                // parses them to learn whether user verification was required.
                byte[] optionsToSave = Json.toJson(ret.toRequestMap(), false, false).getBytes(StandardCharsets.UTF_8);
                // The pending row has no credentialId or public key yet. Each call saves a new
                // row, and finishRegistration completes only the row whose challenge comes back in
                // the client data.
                FidoCredential fidoCredential = new FidoCredential();
                fidoCredential.setSecSignIdId(secSignId.getId());
                fidoCredential.setDateCreated(new Date());
                fidoCredential.setUserHandle(userHandleBase64);
                fidoCredential.setRpId(rpId);
                fidoCredential.setRpName(rpName);
                fidoCredential.setCredNickname(nickname);
                fidoCredential.setLastSentChlg(challengeBase64);
                fidoCredential.setLastSentOptions(optionsToSave);
                fidoCredential.setConformanceTest(Boolean.valueOf(isTest));
                // The attachment is stored only when the criteria name one, which happens only
                // when a known token type was given.
                if (authenticatorSelection != null && authenticatorSelection.getAuthenticatorAttachment() != null) {
                    fidoCredential.setAuthAttachment(authenticatorSelection.getAuthenticatorAttachment().getValue());
                }

                fidoCredential.setUserAgent(userAgent);
                fidoCredentialService.save(fidoCredential, connection);
                if (isTest) {
                    Logger.logTrace("FIDO credential is created during a conformance test.");
                }

                Logger.logTrace("Sending " + ret);
                return ret;
            }
        }
    }

    /**
     * Completes a registration. Duplicate credential IDs are rejected first, then the credential
     * ID given by the client must equal the one in the attestation's authenticator data.
     * Verification follows, and only then is the pending row filled in. Any failure throws before
     * the update, so the pending row keeps its challenge.
     */
    public static void finishRegistration(SecSignID secSignId, String origin, String challenge, String attestationObject, FidoCredentialService fidoCredentialService, Connection connection) throws URISyntaxException, SQLException, SecSignerException, LengthLimitException, JsonException, ParseException, IOException, VerificationException {
        PublicKeyCredential publicKey = new PublicKeyCredential(origin, challenge, attestationObject);
        Logger.logTrace("Received " + publicKey);
        URI uri = new URI(publicKey.getOrigin());
        // The rpId is taken from the origin host and may be replaced by a parent domain below.
        String rpId = uri.getHost();
        // The challenge from the client data is re-encoded to Base64 so it can be compared with
        // the stored lastSentChlg text.
        String challengeBase64toSearchFor = Base64Codec.encode(publicKey.getChallenge().getBytes());
        String credentialIdBase64 = Base64Codec.encode(publicKey.getCredentialId().getBytes());
        FidoCredential alreadyExistingCredential = fidoCredentialService.findByCredentialId(credentialIdBase64, connection);
        if (alreadyExistingCredential != null) {
            throw new IllegalStateException("There is already a fido registrations for credentialId " + credentialIdBase64);
        } else if (!Base64Codec.encode(publicKey.getAttestationObject().getAuthData().getCredentialId().getBytes()).equals(credentialIdBase64)) {
            throw new IllegalStateException("credentialId " + credentialIdBase64 + " doesn't match AttestationObject.AuthData.CredentialId " + Base64Codec.encode(publicKey.getAttestationObject().getAuthData().getCredentialId().getBytes()));
        } else {
            FidoCredential fidoCredential = fidoCredentialService.findPendingRegistration(secSignId.getId(), rpId, challengeBase64toSearchFor, connection);
            if (fidoCredential == null) {
                // the registration may have been started for a parent domain of the origin host
                List<String> parentDomains = SplitDomains.splitIntoParentDomains(rpId);
                if (!parentDomains.isEmpty()) {
                    // Parent domains are tried in the order splitIntoParentDomains returns them.
                    // The first one with a pending row wins and replaces rpId.
                    for (String parentDomain : parentDomains) {
                        fidoCredential = fidoCredentialService.findPendingRegistration(secSignId.getId(), parentDomain, challengeBase64toSearchFor, connection);
                        if (fidoCredential != null) {
                            Logger.logTrace("There are no unfinished fido registrations for SecSignId " + secSignId.getUserName() + " and challenge " + challengeBase64toSearchFor + " and rpId " + rpId + " but for the topdomain " + parentDomain);
                            rpId = parentDomain;
                            break;
                        }
                    }
                }

                if (fidoCredential == null) {
                    throw new IllegalStateException("There are no unfinished fido registrations for SecSignId " + secSignId.getUserName() + " and rpId " + rpId + " and challenge " + challengeBase64toSearchFor);
                }
            }

            // Order matters here. Client data is checked first, then the attestation statement is
            // verified with the raw challenge string, then the attestation type policy is applied.
            // The AAGUID allow-list is consulted only for BASIC attestation.
            ClientDataVerifier.verifyClientData(publicKey, fidoCredential);
            CredentialInfo credInfo = FidoAttestationVerifier.verifyAttestation(publicKey.getAttestationObject().getFormat(), publicKey.getAttestationObject().getAttStmt(), publicKey.getAttestationObject().getAuthData(), challenge, fidoCredential, connection);
            checkAttestationAllowed(credInfo, connection);
            if (credInfo.getAttestation() == AttestationType.BASIC) {
                checkAaguidAllowed(FidoMetadataService.toUuidString(publicKey.getAttestationObject().getAuthData().getAaguid().getBytes()), connection);
            }

            fidoCredential.setPublicKeyCose(publicKey.getAttestationObject().getAuthData().getExtensions().getBytes());
            fidoCredential.setCredentialId(Base64Codec.encode(publicKey.getAttestationObject().getAuthData().getCredentialId().getBytes()));
            fidoCredential.setRpName(Base64Codec.encodeUrlSafe(StringUtil.toUtf8Bytes(attestationObject)));
            fidoCredential.setVendorCountry(credInfo.getId());
            fidoCredential.setVendorName(credInfo.getName());
            fidoCredential.setDeviceSubject(credInfo.getDisplayName());
            fidoCredential.setProductName(credInfo.getCredentialType());
            fidoCredential.setAttFormat(publicKey.getAttestationObject().getFormat());
            fidoCredential.setAttType(credInfo.getAttestation().toString());
            fidoCredential.setAttVerified(Boolean.valueOf(credInfo.isVerified()));
            // Clearing the challenge and options ends the pending state. setUpdateNullAttributes
            // names the two attributes being set to null so that updateBoDefault writes them.
            fidoCredential.setLastSentChlg(null);
            fidoCredential.setLastSentOptions(null);
            fidoCredential.setUpdateNullAttributes(new String[]{"lastSentChlg", "lastSentOptions"});
            // The counter reported at registration becomes the baseline that ClientDataVerifier
            // compares the first login against.
            fidoCredential.setLastSignCount(Long.valueOf(publicKey.getAttestationObject().getAuthData().getSignCount()));
            fidoCredentialService.updateBoDefault(fidoCredential, connection);
            Logger.logTrace("Created FidoCredential with ID " + fidoCredential.getId() + " (Nickname: \"" + fidoCredential.getCredNickname() + "\" ProductName: \"" + fidoCredential.getProductName() + "\").");
        }
    }

    /**
     * Compares the AAGUID string from toUuidString with the organisation's list by exact string
     * match. A mismatch is logged as an error and thrown as SecSignerException.
     */
    private static void checkAaguidAllowed(String aaguid, Connection connection) throws SecSignerException {
        FidoAllowAaguidService fidoAllowAaguidService = new FidoAllowAaguidService(RequestContext.getInstance(), null);
        List<String> allowList = fidoAllowAaguidService.listAaguids(OrgDao.getFirstOrgIdOrLoad(RequestContext.getInstance(), connection), connection);
        // an empty list allows every device model
        if (!allowList.isEmpty()) {
            if (!allowList.contains(aaguid)) {
                String msg = "FIDO device registration is not allowed because the AAGUID " + aaguid + " is not on the white list of allowed device models.";
                Logger.logError(msg);
                throw new SecSignerException(msg);
            }

            Logger.logTrace("FIDO device registration is allowed because the AAGUID " + aaguid + " is on the white list of allowed device models.");
        }

    }

    /**
     * Each attestation type has its own allow flag in the organisation settings. A disallowed type
     * is logged and thrown as SecSignerException. A type with no case here passes without a check.
     */
    private static void checkAttestationAllowed(CredentialInfo credInfo, Connection connection) throws SQLException, SecSignerException {
        FidoSettingsService fidoSettingsService = new FidoSettingsService(RequestContext.getInstance(), null);
        FidoSettings settings = fidoSettingsService.getSettingsForOrg(OrgDao.getFirstOrgIdOrLoad(RequestContext.getInstance(), connection), connection);
        String msg;
        switch (credInfo.getAttestation()) {
            case NONE:
                if (!settings.getAllowAttTypeNone()) {
                    msg = "FIDO device registration is not allowed for Attestation Type None";
                    Logger.logError(msg);
                    throw new SecSignerException(msg);
                }
                break;
            case BASIC:
                if (!settings.getAllowAttTypeBasic()) {
                    msg = "FIDO device registration is not allowed for Attestation Type Basic";
                    Logger.logError(msg);
                    throw new SecSignerException(msg);
                }
                break;
            case ATTCA:
                if (!settings.getAllowAttTypeAttCa()) {
                    msg = "FIDO device registration is not allowed for Attestation Type Attestation CA (AttCA)";
                    Logger.logError(msg);
                    throw new SecSignerException(msg);
                }
                break;
            case SELF:
                if (!settings.getAllowAttTypeSelf()) {
                    msg = "FIDO device registration is not allowed for Attestation Type Self";
                    Logger.logError(msg);
                    throw new SecSignerException(msg);
                }
                break;
            case AnonymizationCA:
                if (!settings.getAllowAttTypeAnnCa()) {
                    msg = "FIDO device registration is not allowed for Attestation Type Anonymization CA";
                    Logger.logError(msg);
                    throw new SecSignerException(msg);
                }
        }

    }

    /**
     * Maps the token type to transport hints: "HardwareToken" gives usb, nfc and ble, and
     * "PlatformAuthenticator" gives internal. Any other or null type leaves the hints null, so the
     * descriptors carry none. The user verification requirement comes from the organisation
     * settings.
     */
    public static RequestOptions createAuthenticationOptions(String rpId, SecSignID secSignId, String tokenType, FidoCredentialService fidoCredentialService, Connection connection) throws SecSignerException, SQLException, AuthSessionException, LengthLimitException {
        List<String> allowedTransports = null;
        if (tokenType != null) {
            if (tokenType.equalsIgnoreCase("HardwareToken")) {
                allowedTransports = new LinkedList<>();
                allowedTransports.add("usb");
                allowedTransports.add("nfc");
                allowedTransports.add("ble");
            } else if (tokenType.equalsIgnoreCase("PlatformAuthenticator")) {
                allowedTransports = new LinkedList<>();
                allowedTransports.add("internal");
            }
        }

        FidoSettingsService fidoSettingsService = new FidoSettingsService(RequestContext.getInstance(), null);
        FidoSettings settings = fidoSettingsService.getSettingsForOrg(OrgDao.getFirstOrgIdOrLoad(RequestContext.getInstance(), connection), connection);
        UserVerificationRequirement requirement = UserVerificationRequirement.fromValue(settings.getUserVerification());
        return buildAuthenticationOptions(rpId, secSignId, allowedTransports, requirement, fidoCredentialService, connection);
    }

    /**
     * Rejects locked users (status 2 or 3) and users with no credential for the rpId, then issues
     * one challenge shared by all of that user's credentials for the rpId. Whichever authenticator
     * answers can then be matched through its own row.
     */
    public static RequestOptions buildAuthenticationOptions(String rpId, SecSignID secSignId, List<String> allowedTransports, UserVerificationRequirement requirement, FidoCredentialService fidoCredentialService, Connection connection) throws AuthSessionException, SecSignerException, SQLException, LengthLimitException {
        int userStatus = RequestContext.getInstance().getSecSignIdManager().getUserStatusType(secSignId, connection);
        if (userStatus == 2) {
            throw new IllegalArgumentException("SecSign ID is locked!");
        } else if (userStatus == 3) {
            throw new IllegalArgumentException("SecSign ID is irrecoverably locked!");
        } else {
            List<FidoCredential> usersFidoCreds = fidoCredentialService.findByIdAndRpId(secSignId.getId(), rpId, connection);
            if (usersFidoCreds.isEmpty()) {
                throw new IllegalStateException("There are no fido credentials for SecSignId " + secSignId.getUserName() + " and rpId " + rpId);
            } else {
                List<CredentialDescriptor> fidoCredList = new LinkedList<>();
                String challengeBase64 = RandomStrings.generateRandomSecret();
                // The first pass decodes each credentialId into a descriptor and stores the shared
                // challenge on each row.
                for (FidoCredential usersFidoCred : usersFidoCreds) {
                    fidoCredList.add(new CredentialDescriptor(new ByteKey(Base64Codec.decode(usersFidoCred.getCredentialId())), allowedTransports));
                    usersFidoCred.setLastSentChlg(challengeBase64);
                    fidoCredentialService.updateBoDefault(usersFidoCred, connection);
                }

                RequestOptions ret = new RequestOptions(challengeBase64, TIMEOUT_MILLIS, rpId, fidoCredList, requirement);
                byte[] optionsToSave = Json.toJson(ret.toRequestMap(), false, false).getBytes(StandardCharsets.UTF_8);
                // The second pass runs only after the options exist, because the saved JSON
                // contains the full list of allowed credentials built in the first pass. Each row
                // is therefore updated twice.
                for (FidoCredential usersFidoCred : usersFidoCreds) {
                    usersFidoCred.setLastSentOptions(optionsToSave);
                    fidoCredentialService.updateBoDefault(usersFidoCred, connection);
                }

                Logger.logTrace("Sending " + ret);
                return ret;
            }
        }
    }

    /**
     * Completes a login and returns the time stored as dateLastAuth. The checks run in this order:
     * the credential exists, it belongs to this SecSignID, it has an outstanding challenge, and,
     * if the client sent a user handle, that handle equals the stored one. A null user handle from
     * the client skips the last check.
     */
    public static Date finishAuthentication(SecSignID secSignId, String origin, String challenge, String clientDataJson, String authenticatorData, String signature, FidoCredentialService fidoCredentialService, Connection connection) throws IOException, AuthSessionException, SecSignerException, SQLException, LengthLimitException, JsonException, URISyntaxException, ParseException {
        PublicKeyCredential publicKey = new PublicKeyCredential(origin, challenge, clientDataJson, authenticatorData, signature);
        Logger.logTrace("Received " + publicKey);
        String credentialIdBase64 = Base64Codec.encode(publicKey.getCredentialId().getBytes());
        FidoCredential fidoCredential = fidoCredentialService.findByCredentialId(credentialIdBase64, connection);
        if (fidoCredential == null) {
            throw new IllegalStateException("There are no fido credentials for credentialId " + credentialIdBase64);
        } else if (!fidoCredential.getSecSignIdId().equals(secSignId.getId())) {
            throw new IllegalStateException("The fido credentialId " + credentialIdBase64 + " is assigned to SecSignIdId " + fidoCredential.getSecSignIdId() + " but should be assigned to SecSignIdId " + secSignId.getId() + " of " + secSignId.getUserName());
        } else if (fidoCredential.getLastSentChlg() == null) {
            throw new IllegalStateException("The challange for the fido credentials with credentialId " + credentialIdBase64 + " is null.");
        } else if (publicKey.getUserHandle() != null && !fidoCredential.getUserHandle().equals(publicKey.getUserHandle())) {
            throw new IllegalStateException("The fido credentialId " + credentialIdBase64 + " has userHandle " + fidoCredential.getUserHandle() + " assigned but the client has sent userHandle " + publicKey.getUserHandle());
        } else {
            ClientDataVerifier.verifyClientData(publicKey, fidoCredential);
            // signed data is the raw authenticator data followed by the SHA-256 hash of the client data JSON
            byte[] rawAuthDataBytes = publicKey.getAuthenticatorData().getRawBytes().getBytes();
            Sha256Digest clientDataHashSpec = new Sha256Digest();
            clientDataHashSpec.update(publicKey.getClientDataJson().getBytes());
            byte[] clientDataHash = clientDataHashSpec.doFinal();
            // Example: 37 bytes of authenticator data plus a 32-byte SHA-256 hash give a 69-byte
            // array, with the hash starting at offset 37.
            byte[] dataToVerify = new byte[rawAuthDataBytes.length + clientDataHash.length];
            System.arraycopy(rawAuthDataBytes, 0, dataToVerify, 0, rawAuthDataBytes.length);
            System.arraycopy(clientDataHash, 0, dataToVerify, rawAuthDataBytes.length, clientDataHash.length);
            // The public key is parsed from the COSE bytes stored at registration and checked
            // against the rebuilt data and the client's signature.
            if (!CoseKeyParser.verifyWithKey(CoseKeyParser.parseCoseKey(fidoCredential.getPublicKeyCose()), dataToVerify, publicKey.getSignature().getBytes())) {
                throw new IllegalArgumentException("Auth failed because the signature is not valid. publicKey=" + HexUtil.toHex(fidoCredential.getPublicKeyCose()) + " dataToVerify=" + HexUtil.toHex(dataToVerify) + " sig=" + HexUtil.toHex(publicKey.getSignature().getBytes()));
            } else {
                // The login is counted only after a valid signature. A licence failure becomes
                // AuthSessionException code 37 before any row is updated, so the challenge stays
                // set.
                try {
                    LicenceCounters.getInstance().recordFidoLogin();
                } catch (SecSignerException e) {
                    Logger.logException(e);
                    throw new AuthSessionException("Could not approve the FIDO log-in due to a license problem: " + e.getMessage(), 37);
                }

                Date date = new Date();
                // The new signature count is stored as the baseline for the next counter check.
                fidoCredential.setDateLastAuth(date);
                fidoCredential.setLastSentChlg(null);
                fidoCredential.setUpdateNullAttributes(new String[]{"lastSentChlg"});
                fidoCredential.setLastSignCount(Long.valueOf(publicKey.getAuthenticatorData().getSignCount()));
                fidoCredentialService.updateBoDefault(fidoCredential, connection);
                Logger.logTrace("Used FidoCredential with ID " + fidoCredential.getId() + " for authentication (Nickname: \"" + fidoCredential.getCredNickname() + "\" ProductName: \"" + fidoCredential.getProductName() + "\").");
                List<FidoCredential> usersOtherFidoCreds = fidoCredentialService.findByIdAndRpId(secSignId.getId(), fidoCredential.getRpId(), connection);
                // Clearing the challenge and options on every credential of this user for the rpId
                // retires the shared challenge. A later finishAuthentication with any of them then
                // fails the null challenge check.
                for (FidoCredential usersOtherFidoCred : usersOtherFidoCreds) {
                    usersOtherFidoCred.setLastSentChlg(null);
                    usersOtherFidoCred.setLastSentOptions(null);
                    usersOtherFidoCred.setUpdateNullAttributes(new String[]{"lastSentChlg", "lastSentOptions"});
                    fidoCredentialService.updateBoDefault(usersOtherFidoCred, connection);
                }

                return date;
            }
        }
    }
}
