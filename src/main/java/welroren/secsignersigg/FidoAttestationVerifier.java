/*
 * Checks a FIDO registration in stages. It hashes the client data and lets the format-specific
 * attestation check produce the credential info. When a metadata entry is found, it validates the
 * certificate chain against the listed roots, confirms the attestation type, names the device and
 * rejects compromised models. For basic attestation, organisation settings loaded through the
 * request context can also require FIDO certification or the presence of metadata. Any failed
 * check ends in an exception; otherwise the credential info is returned, possibly with its
 * credential type replaced from the metadata.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

import welroren.mobile.bo.FidoCredential;
import welroren.mobile.bo.FidoSettings;

/**
 * Class with utility functions for verifying the attestation by a FIDO authenticator.
 */
public class FidoAttestationVerifier {
    /**
     * Verifies the attestation.
     *
     * @return The information about the newly created credential.
     */
    public static CredentialInfo verifyAttestation(
            String fmt,
            AttestationStatement attStmt,
            AuthenticatorData authData,
            String clientDataJSON,
            FidoCredential fidoCredential,
            Connection con)
            throws IOException, SecSignerException, SQLException, VerificationException, ParseException, JsonException {
        // The attestation format receives the SHA-256 hash of the client data JSON, not the JSON
        // itself.
        Sha256Digest digest = new Sha256Digest();
        digest.update(clientDataJSON.getBytes());
        ByteKey clientDataHash = new ByteKey(digest.doFinal());

        AttestationFormat format = AttestationFormat.forFormat(fmt);
        CredentialInfo credentialInfo = format.verify(attStmt, authData, clientDataHash, fidoCredential.getConformanceTest());

        // The first certificate of the returned chain is used for the metadata lookup; with no
        // certificates, null is passed instead.
        X509Cert attestationCertificate = null;
        if(credentialInfo.getCertificates() != null && !credentialInfo.getCertificates().isEmpty()) {
            attestationCertificate = new X509Cert(credentialInfo.getCertificates().get(0));
        }

        // Check metadata statement
        JsonObject metaDataJson = FidoMetadataService.findMetadata(authData, attestationCertificate, fidoCredential.getConformanceTest(), con);
        if (metaDataJson != null) {
            Logger.logTrace("Found FIDO Meta Data for Authenticator");
            FidoMetadataEntry metaData = new FidoMetadataEntry(metaDataJson);
            if(metaData.getMetadataStatement() != null) {
				MetadataStatement statement = metaData.getMetadataStatement();
				List<String> trustList = statement.getAttestationRootCertificates();
				if (trustList != null) {
					// An absent or empty chain skips the trust check entirely without raising an
					// error.
					if(credentialInfo.getCertificates() != null && !credentialInfo.getCertificates().isEmpty()) {
						// The chain's last certificate is anchored against the metadata roots,
						// tried in turn. An identical root counts only for a one-element chain,
						// and a different root must have signed that last certificate. An
						// exception while checking one root is logged and the next root is tried.
						X509Cert trustPathRoot = new X509Cert(credentialInfo.getCertificates().get(credentialInfo.getCertificates().size()-1));
						boolean verified = false;
						for (String b64Cert: trustList) {
							X509Cert root = new X509Cert(Base64Codec.decode(b64Cert));
							try {
								if (trustPathRoot.equals(root)) {
									// A trust path equal to the root is only accepted if it holds no other certificate
									if (credentialInfo.getCertificates().size() == 1) {
										verified = true;
										break;
									}
								} else  {
									// This works for signed and self signed (in same file) root certificates
									if (trustPathRoot.verifySignature(root)) {
										verified = true;
										break;
									}
								}
							} catch (Exception e) {
								Logger.logException(e);
							}
						}
						// Reaching here with no matching root refuses the registration, after the
						// names of chain and roots are traced.
						if(!verified) {
							// Give some hints what went wrong:
							for(byte[] cert : credentialInfo.getCertificates()) {
								X509Cert c = new X509Cert(cert);
								Logger.logTrace("TrustPath: " + c.getDnsNamesString());
							}
							for(String root : trustList) {
								X509Cert c = new X509Cert(Base64Codec.decode(root));
								Logger.logTrace("Root: " + c.getDnsNamesString());
							}

							throw new IllegalArgumentException("Could not verify the trust path of the FIDO authenticator attestation with the attestationRootCertificates in the MetaDataStatement.");
						} else {
							Logger.logTrace("Succesfully verified trust path for authenticator.");
						}
					}
				}
				else {
					Logger.logTrace("Can't verify trust path for authenticator because there are no AttestationRootCertificates in the metadata entry.");
				}

				if(!statement.getDescription().isEmpty()) {
					credentialInfo.setCredentialType(statement.getDescription());
				}

				// The attestation type reported by the format, in its wire form, must be among the
				// types the statement declares; otherwise the registration fails.
				if(!statement.getAttestationTypes().contains(AttestationType.toWireValue(credentialInfo.getAttestation()))) {
					throw new IllegalArgumentException("Could not verify the FIDO authenticator attestation because the attestationType is " + credentialInfo.getAttestation() + " but the MetaDataStatement specifies " + statement.getAttestationTypes());
				}
            }
            else if(metaData.getStatusReports() != null) {
            	Logger.logTrace("Meta data entry does not contain meta data statement. Will use the status report for the product name instead.");
				// Without a statement, the first status report with a non-empty certification
				// descriptor names the device.
				for (Certification statusReport : metaData.getStatusReports()) {
					if(!statusReport.getCertificationDescriptor().isEmpty())
					{
						credentialInfo.setCredentialType(statusReport.getCertificationDescriptor());
						break;
					}
				}
			}
			if (metaData.getStatusReports() != null && !metaData.getStatusReports().isEmpty()) {
				// check if authenticator is compromised
				List<Certification> statusReports = metaData.getStatusReports();
				// Sorting with null uses Certification's natural ordering and reorders the list
				// obtained from the metadata entry in place. The last element after sorting is
				// taken as the current status.
				statusReports.sort(null);
				Certification latestStatus = statusReports.get(statusReports.size() - 1);
				String status = latestStatus.getStatus();
				// Only these four status values block registration; any other latest status lets
				// it continue.
				if (status.equals("USER_VERIFICATION_BYPASS") ||
						status.equals("ATTESTATION_KEY_COMPROMISE") ||
						status.equals("USER_KEY_REMOTE_COMPROMISE") ||
						status.equals("USER_KEY_PHYSICAL_COMPROMISE")) {
					throw new IllegalArgumentException("The authenticator currently has a status of " + status + " and is not safe (effective date " + latestStatus.getEffectiveDate() + ")");
				}
			}

			// Settings are loaded only for basic attestation, for the first organisation resolved
			// from the request context.
			if(credentialInfo.getAttestation() == AttestationType.BASIC) {
				FidoSettings settings = new FidoSettingsService(RequestContext.getInstance(),null).
						getSettingsForOrg(OrgDao.getFirstOrgIdOrLoad(RequestContext.getInstance(), con), con);
				// Optional check to make sure that the device is truely FIDO certified if using basic attestation
				if(Boolean.TRUE.equals(settings.getOnlyFidoCertified())) {
					boolean foundCertification = false;
					// A single status report marked FIDO certified satisfies the requirement. An
					// entry with no status reports fails it whenever the setting is on.
					if(metaData.getStatusReports() != null && !metaData.getStatusReports().isEmpty()) {
						for (Certification statusReport : metaData.getStatusReports()) {
							if(statusReport.isFidoCertified())
							{
								foundCertification = true;
								break;
							}
						}
					}
					if(!foundCertification) {
						throw new SecSignerException("Can't register FIDO device because the device is not FIDO certified but this is required.");
					}
				}
			}
        }
        else {
            // No meta data found
            Logger.logTrace("No FIDO Meta Data found for Authenticator");

            // In conformance test mode the authenticator is rejected only if it appears in the
            // invalid list, and organisation settings are not consulted.
            if(fidoCredential.getConformanceTest()) {
                // If a ConformanceTest is requested we check
                boolean isInvalid = FidoMetadataService.isInvalidAuthenticator(authData);
                if(isInvalid) {
                    throw new IllegalArgumentException("FIDO Meta Data is included in the invalid conformance test meta data.");
                }
            }
            else {
                // Optionally, if it is required by the system settings, one can disallow devices without meta data:
				if(credentialInfo.getAttestation() == AttestationType.BASIC) {
					// Without metadata, only basic attestation can be refused, and only when the
					// organisation requires metadata.
					FidoSettings settings = new FidoSettingsService(RequestContext.getInstance(),null).
							getSettingsForOrg(OrgDao.getFirstOrgIdOrLoad(RequestContext.getInstance(), con), con);
					if(Boolean.TRUE.equals(settings.getOnlyDevicesWithMD())) {
						throw new SecSignerException("Can't register FIDO device because there was no metadata found and metadata is required.");
					}
				}
            }
        }

        return credentialInfo;
    }
}
