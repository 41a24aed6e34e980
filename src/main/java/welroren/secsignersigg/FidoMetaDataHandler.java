/*
 * Serves FIDO authenticator metadata over GET, either one entry looked up by path or a filtered
 * list built from the loaded metadata TOC, and renders either result as HTML. doGet fills the
 * shared result map with a "metadata" key (an entry, or false when nothing matched) or a
 * "metadatalist" key, and createHtml picks its page by which key is present, so doGet must run
 * before createHtml. The Credential path first loads the stored credential so that its owner may
 * read its metadata without the general permission; every other lookup and the list need that
 * permission. POST and DELETE are refused.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.FidoCredential;
import welroren.mobile.bo.SecSignID;

public class FidoMetaDataHandler extends RestRequest {

    @Override
    protected Set<Integer> allowedMethods() {
        // getOnlyMethods is the inherited set that limits this resource to GET, and doPost and
        // doDelete below also reject explicitly.
        return getOnlyMethods;
    }

    @Override
    protected void doGet(RequestContext requestContext, Connection conn) throws SQLException, SecSignerException, SecResultException {
        // These stay null and false unless the request is Credential/<id>; the lookup branch below
        // reads fidoCredential, and the permission check reads ownSecSignId.
        FidoCredential fidoCredential = null;
        boolean ownSecSignId = false;
        // Only the two-segment Credential form loads a credential here, e.g. Credential/42 reads
        // credential 42; the other lookup forms go straight to the permission check.
        if (isUsingRestDefaults() && getPathParamCount() == 2 && "Credential".equalsIgnoreCase(getPathParam(0))) {
            Long credentialId = getPathParamLong(1);
            FidoCredentialService service = new FidoCredentialService(requestContext, getIdentityProvider());
            fidoCredential = service.getById(credentialId, conn);
            // An unknown credential id ends the request with metadata=false before any permission
            // check, so createHtml shows the not-found page.
            if (fidoCredential == null) {
                Logger.logWarning("Can't find meta data");
                result.put("metadata", false);
                return;
            }

            // Ownership needs a logged-in user name; without one the caller must hold the general
            // permission.
            if (permissionChecker.getUserName() != null) {
                SecSignID secSignID = loadSecSignId(permissionChecker.getUserName(), true, requestContext,
                        conn);
                // Ownership holds when the credential belongs to the caller's own SecSign ID,
                // compared by id.
                if (fidoCredential.getSecSignIdId().equals(secSignID.getId())) {
                    ownSecSignId = true;
                }
            }
        }

        // Owners of the requested credential skip the permission; everyone else needs it, whatever
        // path form they use.
        if (!ownSecSignId && !permissionChecker.hasPermission("welroren.secsignid.rest.v2.FIDOMetaData.getFidoMetaData", requestContext, conn)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get FIDO meta data info.", 403);
        }

        // Any two-segment path is a single lookup that returns from this block; the first segment
        // picks the key type, ignoring case, and the second is the key value.
        if (isUsingRestDefaults() && getPathParamCount() == 2) {
            // Every failure inside, including the Wrong Parameter thrown for an unknown type and
            // any lookup exception, is logged and surfaces as a 400.
            try {
                JsonObject metaData = null;
                if ("AAGUID".equalsIgnoreCase(getPathParam(0))) {
                    metaData = FidoMetadataService.findByAaguid(getPathParam(1), false, conn);
                } else if ("AAID".equalsIgnoreCase(getPathParam(0))) {
                    metaData = FidoMetadataService.findByAaid(getPathParam(1), false, conn);
                } else if ("AttestationCertificateKeyIdentifier".equalsIgnoreCase(getPathParam(0))) {
                    metaData = FidoMetadataService.findByAttestationKeyId(getPathParam(1), false, conn);
                } else if ("Credential".equalsIgnoreCase(getPathParam(0))) {
                    // A credential without a raw attestation object leaves metaData null, which is
                    // reported as not found rather than as an error.
                    if (fidoCredential != null && fidoCredential.getRawAttObj() != null) {
                        metaData = FidoMetadataService.findByAttestationCertificate(fidoCredential.getRawAttObj(), false, conn);
                    }
                } else {
                    throw new SecResultException("Wrong Parameter", 400);
                }

                // Wraps the raw JSON so createHtml can read statement fields through
                // FidoMetadataEntry; false marks a miss.
                if (metaData != null) {
                    result.put("metadata", new FidoMetadataEntry(metaData));
                } else {
                    Logger.logWarning("Can't find meta data");
                    result.put("metadata", false);
                }
                return;
            } catch (Exception ex) {
                Logger.logException(ex);
                throw new SecResultException("Wrong Parameter", 400);
            }
        }

        // The list view has no owner exception, because ownSecSignId can only be true on the
        // Credential path, and that path has already returned above.
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v2.FIDOMetaData.getFidoMetaData", requestContext, conn)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get FIDO meta data info.", 403);
        }

        // Search parameters
        String name = getFirstParamValue("name");
        String protocol = getFirstParamValue("protocol");
        String uvm = getFirstParamValue("uvm");
        String extension = getFirstParamValue("extension");
        String supBio = getFirstParamValue("supports-biometric-enrollment");
        String supCredMgmt = getFirstParamValue("supports-credential-management");
        String supUserVerif = getFirstParamValue("supports-built-in-user-verification");
        String certified = getFirstParamValue("certified");

        // Keys are TOC positions as strings plus a few summary keys added after the loop; a
        // HashMap keeps no order of its own.
        Map<String, Object> metadataList = new HashMap<>();

        try {
            // When loadToc returns null, the whole block is skipped and an empty list is sent.
            JsonObject tocJson = FidoMetadataService.loadToc(conn);
            if (tocJson != null) {
                JsonArray entries = tocJson.getArray("entries");
                // Filtering happens only if at least one search parameter was given; otherwise
                // every TOC entry is listed.
                boolean doFilter = !(certified == null && name == null && protocol == null && uvm == null && extension == null
                                && supBio == null && supCredMgmt == null && supUserVerif == null);
                // An entry is listed only if it meets every given filter, because each failed
                // condition skips it with continue, so the conditions combine with AND.
                for (int i = 0; i < entries.size(); i++) {
                    if (doFilter) {
                        FidoMetadataEntry fidoMetaData = new FidoMetadataEntry(entries.getObject(i));
                        MetadataStatement metaData = fidoMetaData.getMetadataStatement();
                        // protocol, bioEnroll, credMgmt and user verification must match exactly,
                        // ignoring case, while uvm and extension only need to occur as a
                        // case-insensitive substring, e.g. uvm=finger matches details containing
                        // FINGERPRINT.
                        if (protocol != null && !protocol.equalsIgnoreCase(metaData.getProtocolFamily())) continue;
                        if (uvm != null && !metaData.getUserVerificationDetails().toLowerCase().contains(uvm.toLowerCase())) continue;
                        if (extension != null && !metaData.getExtensions().toLowerCase().contains(extension.toLowerCase())) continue;
                        if (supBio != null && !supBio.equalsIgnoreCase(metaData.getBioEnroll())) continue;
                        if (supCredMgmt != null && !supCredMgmt.equalsIgnoreCase(metaData.getCredMgmt())) continue;
                        if (supUserVerif != null && !supUserVerif.equalsIgnoreCase(metaData.getUserVerification())) continue;
                        // Recognised levels are any, l1, l1plus, l2, l2plus, l3 and l3plus; any
                        // other value matches no branch and so filters nothing out.
                        if (certified != null) {
                            if (certified.equalsIgnoreCase("any") && !fidoMetaData.isFidoCertified()) continue;
                            if (certified.equalsIgnoreCase("l1") && !fidoMetaData.isLevel1Certified()) continue;
                            if (certified.equalsIgnoreCase("l1plus") && !fidoMetaData.isLevel1PlusCertified()) continue;
                            if (certified.equalsIgnoreCase("l2") && !fidoMetaData.isLevel2Certified()) continue;
                            if (certified.equalsIgnoreCase("l2plus") && !fidoMetaData.isLevel2PlusCertified()) continue;
                            if (certified.equalsIgnoreCase("l3") && !fidoMetaData.isLevel3Certified()) continue;
                            if (certified.equalsIgnoreCase("l3plus") && !fidoMetaData.isLevel3PlusCertified()) continue;
                        }
                        // The name filter keeps an entry only if the name occurs in its identifier
                        // (case-sensitive) or in its description (ignoring case). A hit clears
                        // keepRecord, and entries whose flag stays set are skipped. Only one
                        // identifier kind is checked, tried in the order aaid, aaguid, key
                        // identifiers.
                        if (name != null) {
                            boolean keepRecord = true;
                            JsonObject entry = entries.getObject(i);
                            if (entry.hasKey("aaid")) {
                                String aaid = entry.getString("aaid");
                                if (aaid.contains(name)) keepRecord = false;
                            } else if (entry.hasKey("aaguid")) {
                                String aaguid = entry.getString("aaguid");
                                if (aaguid.contains(name)) keepRecord = false;
                            } else if (entry.hasKey("attestationCertificateKeyIdentifiers")) {
                                // Key identifiers are matched against the list's printed form,
                                // such as [ab12, cd34], so a name may match inside any of them.
                                String attCer = entry.getArray("attestationCertificateKeyIdentifiers").toStringList().toString();
                                if (attCer.contains(name)) keepRecord = false;
                            }
                            String description = entry.getObject("metadataStatement").getString("description");
                            if (description.toLowerCase().contains(name.toLowerCase())) keepRecord = false;
                            if (keepRecord) {
                                continue;
                            }
                        }
                    }
                    // Builds the display identifier and the relative lookup path that the list
                    // links to; the path forms are the same ones the two-segment lookup above
                    // accepts.
                    String identifier = null;
                    String identifierUrlEncoded = null;
                    JsonObject metaDataEntry = entries.getObject(i);
                    if (metaDataEntry.hasKey("aaid")) {
                        identifier = metaDataEntry.getString("aaid");
                        // A '#' in an AAID is written as %23 so the link keeps it in the path
                        // instead of starting a URL fragment.
                        identifierUrlEncoded = "AAID/" + identifier.replace("#", "%23");
                    } else if (metaDataEntry.hasKey("aaguid")) {
                        identifier = metaDataEntry.getString("aaguid");
                        identifierUrlEncoded = "AAGUID/" + identifier;
                    } else if (metaDataEntry.hasKey("attestationCertificateKeyIdentifiers")) {
                        identifier = metaDataEntry.getArray("attestationCertificateKeyIdentifiers").toStringList().toString();
                        // The link uses only the first key identifier, while the displayed
                        // identifier shows them all; an empty array would throw here and end the
                        // loop through the outer catch.
                        Object firstKeyIdentifier = metaDataEntry.getArray("attestationCertificateKeyIdentifiers").toStringList().get(0);
                        identifierUrlEncoded = "AttestationCertificateKeyIdentifier/" + firstKeyIdentifier;
                    }

                    Map<String, Object> subEntry = new HashMap<>();
                    subEntry.put("identifier", identifier);
                    subEntry.put("identifierUrlEncoded", identifierUrlEncoded);
                    subEntry.put("description", metaDataEntry.getObject("metadataStatement").getString("description"));
                    // Keying by loop index keeps the TOC position, e.g. keys 0 and 7 when only
                    // those two entries pass.
                    metadataList.put(String.valueOf(i), subEntry);
                }
                // This runs before any other key is added, so the count covers only listed
                // entries, e.g. 3 matches give "3".
                metadataList.put("overallResultCount", String.valueOf(metadataList.size()));
                metadataList.put("resultListMaxLen", String.valueOf(metadataList.size()));
                // The header counts the whole TOC, not the filtered matches, and quotes the TOC's
                // sequence number from its no field.
                String legalHeader = "Meta data for " + tocJson.getArray("entries").size()
                        + " FIDO devices (MDS Version 3 No " + tocJson.getString("no") + ").";
                if (tocJson.hasKey("legalHeader")) {
                    legalHeader += " " + tocJson.getString("legalHeader");
                }
                metadataList.put("legalheader", legalHeader);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }

        result.put("metadatalist", metadataList);
    }

    @Override
    protected void doPost(RequestContext requestContext, Connection conn) throws SecResultException {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext requestContext, Connection conn) throws SecResultException {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder createHtml() {
        // For the detail view, doGet stored either false or a FidoMetadataEntry under metadata.
        if (result.containsKey("metadata")) {
            // entry not found
            if (result.get("metadata") instanceof Boolean) {
                return getPatternText("pattern/pattern_fido_metadata_notfound.html");
            }
            // Any non-Boolean value here is a FidoMetadataEntry, since that is the only other type
            // doGet stores under this key.
            FidoMetadataEntry metadataEntry = (FidoMetadataEntry) result.get("metadata");
            MetadataStatement metadataStatement = metadataEntry.getMetadataStatement();
            StringBuilder patternMetaData = getPatternText("pattern/pattern_fido_metadata_details.html");
            // Placeholders use the %name% form; each key is replaced in the details template by
            // the matching statement or entry value.
            Map<String, Object> detailsMap = new HashMap<>();
            detailsMap.put("%aaid%", metadataStatement.getAaid());
            detailsMap.put("%aaguid%", metadataStatement.getAaguid());
            detailsMap.put("%attestationCertificateKeyIdentifiers%", metadataStatement.getAttestationCertificateKeyIdentifiers());
            detailsMap.put("%description%", metadataStatement.getDescription());
            // The protocol family is upper-cased directly, so it must not be null here.
            detailsMap.put("%protocolFamily%", metadataStatement.getProtocolFamily().toUpperCase());
            detailsMap.put("%authenticatorVersion%", metadataStatement.getAuthenticatorVersion());
            detailsMap.put("%authenticationAlgorithms%", metadataStatement.getAuthenticationAlgorithms());
            detailsMap.put("%publicKeyAlgAndEncodings%", metadataStatement.getPublicKeyAlgAndEncodings());
            detailsMap.put("%attestationTypes%", metadataStatement.getAttestationTypes());
            detailsMap.put("%keyProtection%", metadataStatement.getKeyProtection());
            detailsMap.put("%matcherProtection%", metadataStatement.getMatcherProtection());
            detailsMap.put("%cryptoStrength%", metadataStatement.getCryptoStrength());
            detailsMap.put("%attachmentHint%", metadataStatement.getAttachmentHint());
            detailsMap.put("%icon%", metadataStatement.getIcon());
            // Newlines in the verification details become HTML line breaks so that multi-line text
            // keeps its layout.
            detailsMap.put("%userVerificationDetails%", StringUtil.newlinesToBr(metadataStatement.getUserVerificationDetails()));
            detailsMap.put("%isKeyRestricted%", metadataStatement.getKeyRestricted());
            detailsMap.put("%isFreshUserVerificationRequired%", metadataStatement.getFreshUserVerificationRequired());
            detailsMap.put("%tc%", metadataStatement.getTcDisplay());
            detailsMap.put("%authenticatorGetInfo%", metadataStatement.getInfoText());
            detailsMap.put("%transports%", metadataStatement.getTransports());
            detailsMap.put("%extensions%", metadataStatement.getExtensions());
            detailsMap.put("%firmwareVersion%", metadataStatement.getFirmwareVersion());
            detailsMap.put("%versions%", metadataStatement.getVersions());
            detailsMap.put("%minPINLength%", metadataStatement.getMinPinLength());
            detailsMap.put("%pinUvAuthProtocols%", metadataStatement.getPinUvAuthProtocols());
            detailsMap.put("%certifications%", metadataStatement.getCertifications());
            detailsMap.put("%remainingDiscoverableCredentials%", metadataStatement.getRemainingDiscoverableCredentials());
            detailsMap.put("%rk%", metadataStatement.getResidentKey());
            detailsMap.put("%plat%", metadataStatement.getPlatform());
            detailsMap.put("%clientPin%", metadataStatement.getClientPin());
            detailsMap.put("%up%", metadataStatement.getUserPresence());
            detailsMap.put("%uv%", metadataStatement.getUserVerification());
            detailsMap.put("%largeBlobs%", metadataStatement.getLargeBlobs());
            detailsMap.put("%ep%", metadataStatement.getEnterpriseAttestation());
            detailsMap.put("%bioEnroll%", metadataStatement.getBioEnroll());
            detailsMap.put("%authnrCfg%", metadataStatement.getAuthnrCfg());
            detailsMap.put("%credMgmt%", metadataStatement.getCredMgmt());
            detailsMap.put("%setMinPINLength%", metadataStatement.getSetMinPinLength());
            detailsMap.put("%alwaysUv%", metadataStatement.getAlwaysUv());
            detailsMap.put("%rogueListURL%", metadataEntry.getRogueListUrl());
            detailsMap.put("%rogueListHash%", metadataEntry.getRogueListHash());
            StringUtil.replaceKeysWithFlag(patternMetaData, detailsMap, false);

            // Status reports
            StringBuilder statusReports = new StringBuilder();
            List<Certification> statusList = metadataEntry.getStatusReports();
            // sort(null) orders the reports by Certification's natural ordering, so Certification
            // must be Comparable. The index shown for each report is its position after this sort.
            statusList.sort(null);
            // Each report gets a fresh copy of the template, which is filled and appended, so n
            // reports yield n fragments.
            for (int i = 0; i < statusList.size(); i++) {
                Certification status = statusList.get(i);
                StringBuilder patternStatusReport = getPatternText("pattern/pattern_fido_metadata_statusreport.html");
                Map<String, Object> statusMap = new HashMap<>();
                statusMap.put("%statusReport%", String.valueOf(i));
                statusMap.put("%authenticatorStatus%", status.getStatus());
                statusMap.put("%effectiveDate%", status.getEffectiveDate());
                statusMap.put("%authenticatorVersion%", status.getAuthenticatorVersion());
                statusMap.put("%certificate%", status.getCertificate());
                statusMap.put("%url%", status.getUrl());
                statusMap.put("%certificationDescriptor%", status.getCertificationDescriptor());
                statusMap.put("%certificateNumber%", status.getCertificateNumber());
                statusMap.put("%certificationPolicyVersion%", status.getCertificationPolicyVersion());
                statusMap.put("%certificationRequirementsVersion%", status.getCertificationRequirementsVersion());
                StringUtil.replaceKeysEscaped(patternStatusReport, statusMap);
                statusReports.append(patternStatusReport);
            }
            // All report fragments are inserted at the single %statusReports% placeholder; an
            // empty list inserts an empty string.
            StringUtil.replaceKeysWithFlag(patternMetaData, Collections.singletonMap("%statusReports%", statusReports.toString()), false);

            // Biometric Status Reports
            StringBuilder biometricStatusReports = new StringBuilder();
            List<BiometricStatusReport> biometricReportList = metadataEntry.getBiometricStatusReports();
            // A null biometric list still replaces the %biometricStatusReports% placeholder, using
            // an empty string.
            if (biometricReportList != null) {
                for (int i = 0; i < biometricReportList.size(); i++) {
                    BiometricStatusReport biometricReport = biometricReportList.get(i);
                    StringBuilder patternBiometricStatusReport = getPatternText("pattern/pattern_fido_metadata_biometricstatusreport.html");
                    Map<String, Object> biometricMap = new HashMap<>();
                    biometricMap.put("%statusReport%", String.valueOf(i));
                    biometricMap.put("%certLevel%", biometricReport.getCertLevel());
                    biometricMap.put("%effectiveDate%", biometricReport.getEffectiveDate());
                    biometricMap.put("%modality%", biometricReport.getModality());
                    biometricMap.put("%certificationDescriptor%", biometricReport.getCertificationDescriptor());
                    biometricMap.put("%certificateNumber%", biometricReport.getCertificateNumber());
                    biometricMap.put("%certificationPolicyVersion%", biometricReport.getCertificationPolicyVersion());
                    biometricMap.put("%certificationRequirementsVersion%", biometricReport.getCertificationRequirementsVersion());
                    StringUtil.replaceKeysEscaped(patternBiometricStatusReport, biometricMap);
                    biometricStatusReports.append(patternBiometricStatusReport);
                }
            }
            StringUtil.replaceKeysWithFlag(patternMetaData, Collections.singletonMap("%biometricStatusReports%",
                    biometricStatusReports.toString()), false);

            // A second pass with the details map fills any details placeholders that appear inside
            // the inserted report fragments.
            StringUtil.replaceKeysWithFlag(patternMetaData, detailsMap, false);
            return patternMetaData;
        }
        // List all entries
        if (result.containsKey("metadatalist")) {
            // The list view is rendered from the map built in doGet's search branch.
            return renderMapListView((Map<String, Object>) result.get("metadatalist"), "fido_metadata", true);
        }
        // Returns null when doGet stored neither key.
        return null;
    }
}
