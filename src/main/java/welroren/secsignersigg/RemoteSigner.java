/*
 * Signs a list of hashes through a configured remote signature provider. It looks up the provider
 * by id and organisation, then dispatches on its type to a Swisscom or a sign-me path, and rejects
 * any other type. Both paths first create a temporary sign unit through createSignUnit, which
 * stores it in a field so signHashesRemotely can close it in its finally block. The provider and
 * the last process id stay readable through the getters after a call.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import welroren.secpki.bo.RemoteSigProv;

public class RemoteSigner {

	private RemoteSigProv sigProvider;
	private String processId;
	/**
	 * Set by createSignUnit and closed in signHashesRemotely's finally block; the field stays
	 * assigned after closing.
	 */
	private SignUnit tempSignUnit;

	/**
	 * Returns the signatures produced by the chosen path. orgId and a non-empty list are required,
	 * and the provider is looked up filtered by orgId and fromManageServer.
	 */
	public List<byte[]> signHashesRemotely(List<SignableDocument> hashesToSign, Long remSigProvId, Long orgId,
										   Boolean fromManageServer, Connection connection) throws SecResultException, SQLException, SecSignerException, SignerException {
		if (orgId == null) {
			throw new SecResultException("Cannot sign given hashes remotely. OrgID is null.");
		}

		if (CollectionUtils.isEmpty(hashesToSign)) {
			throw new SecResultException("Cannot sign given hashes remotely. List with signrequest objects is null or empty.");
		}

		RequestContext context = RequestContext.getInstance();
		RemoteSigProvManager manager = new RemoteSigProvManager(context, null);
		this.sigProvider = manager.getByIdFiltered(remSigProvId, true, fromManageServer, orgId, connection);

		try {
			if (RemSigProvTypeBo.isSwisscomType(this.sigProvider.getRemSigProvTypeId())) {
				return signWithSwisscom(hashesToSign, context, connection);
			}
			if (RemSigProvTypeBo.isSignMeType(this.sigProvider.getRemSigProvTypeId())) {
				return signWithSealMe(hashesToSign, context, connection);
			}
			throw new SecResultException(
					"The remote signature provider '" + this.sigProvider.toString() + "' was set up to sign documents and protocols. "
							+ "Only a remote signature provider of type Swisscom or sign-me is supported.");
		} finally {
			// Runs on success and on every exception, so a sign unit created by either path is
			// closed before the result or error leaves.
			if (this.tempSignUnit != null) {
				Logger.logVerbose("Closing the temporary sign unit " + this.tempSignUnit
						+ " since the Swisscom or seal-me seal request has ended.");
				this.tempSignUnit.close();
			}
		}
	}

	/**
	 * Sends the hashes to the sign-me service in batches. Each batch runs a full create, authorize
	 * and collect cycle, and its items' contents are appended to one result list in the order the
	 * service returns them.
	 */
	private final List<byte[]> signWithSealMe(List<SignableDocument> hashesToSign, RequestContext context, Connection connection)
			throws SecSignerException, SQLException, SecResultException {
		SignMeSignatureService sealMe = SignMeSignatureService.fromProvider(this.sigProvider);
		SignUnit tempSignUnit = createSignUnit(context, connection);
		// The first certificate listed by the temporary sign unit identifies the sealing identity.
		// Its decimal serial number, combined by buildSafeName with its common name, forms the
		// external user id.
		X509Cert sealCert = tempSignUnit.listSignatures()[0];
		List<byte[]> sealedHashes = new ArrayList<>();
		String sealExternalUserId = sealCert.getSerialNumber().toString(10);
		sealExternalUserId = SignMeSignatureService.buildSafeName(sealCert.getSubject().getCommonName(), sealExternalUserId);

		// The hashes are sent in batches of at most 64
		for (int idx = 0; idx < hashesToSign.size();) {
			// Example: 150 hashes give batches of 64, 64 and 22. idx advances inside the inner
			// loop, which is why the outer loop has no increment.
			int remaining = Math.min(64, hashesToSign.size() - idx);
			List<SignatureDocument> requestedDocs = new ArrayList<>(remaining);

			for (int i = 0; i < remaining; ++i) {
				SignableDocument hashToSign = hashesToSign.get(idx);
				SignatureDocument doc = new SignatureDocument();
				doc.setSignatureBytes(hashToSign.getResource1());
				doc.setFileName(hashToSign.getLocation());
				doc.setHashAlgorithm(hashToSign.getIssuer());
				requestedDocs.add(doc);
				++idx;
			}
			// Reset for each batch, so a failure before process creation reports a null id instead
			// of the previous batch's id.
			this.processId = null;

			try {
				long sealStart = System.currentTimeMillis();

				// 1) Create process for hashes
				SignatureProcessResponse request =
						sealMe.createSignatureProcess(sealExternalUserId, null, requestedDocs, null);
				this.processId = request.getSignatureProcessId();

				// 2) Authorize process

				// Receive to-be-signed hash from seal-me
				byte[] hashToSign = sealMe.authorizeSignature(sealExternalUserId, this.processId);

				// Hash the received data with SHA-512 and seal it with the temporary sign unit
				Sha512Digest hasher = new Sha512Digest();
				hasher.update(hashToSign);
				byte[] hash = hasher.doFinal();
				byte[] signature;

				try {
					// The signature from signAuth is converted by plainToDer into DER form before
					// it completes the authorization. Any failure in signing or conversion becomes
					// a SecSignerException.
					signature = EcdsaVerifier.plainToDer(tempSignUnit.signAuth(hash, false));
				} catch (Exception ex) {
					throw new SecSignerException(
							"Could not convert the seal-me process authentication signature to X9.62 format: " + ex.getMessage());
				}
				sealMe.completeAuthorization(signature);

				// 3) Get process state to check if all sigs were ok and to receive signed hashes
				List<ItemProcessingResult> results = sealMe.getSignatureState(this.processId, true, false, false).getItemsAndProcessingResults();

				if (CollectionUtils.isEmpty(results)) {
					throw new SecSignerException("Could not get any ItemProcessingResult from the seal-me server for the "
							+ "remote sealing process id '" + this.processId + "'.");
				} else {
					// The batch only counts as signed when every result is OK; otherwise the state
					// of the first failed result is reported.
					RequestState state = results.get(0).getSignatureState();
					for (ItemProcessingResult result : results) {
						RequestState itemState = result.getSignatureState();
						if (itemState != RequestState.OK_UNVERIFIED && itemState != RequestState.OK_VERIFIED) {
							state = itemState;
							break;
						}
					}

					// REQUESTED, CANCELLED and NOK_TIMEOUT get their own messages; every other
					// non-OK state is reported by its name.
					if (state != RequestState.OK_UNVERIFIED && state != RequestState.OK_VERIFIED) {
						if (state == RequestState.REQUESTED) {
							throw new SecSignerException(
									"The remote sealing process with ID '" + this.processId + "' is still in the requested state.");
						} else if (state == RequestState.CANCELLED) {
							throw new SecSignerException("The remote sealing process with ID '" + this.processId + "' was canceled.");
						} else if (state == RequestState.NOK_TIMEOUT) {
							throw new SecSignerException("The remote sealing process with ID '" + this.processId + "' has timed out.");
						} else {
							throw new SecSignerException(
									"The remote sealing process with ID '" + this.processId + "' has the error state " + state + ".");
						}
					} else {
						Logger.logInfo("Seal-me sealing process " + this.processId + " signing completed in "
								+ (System.currentTimeMillis() - sealStart) + " ms.");
						// Results are added as returned; a result without content adds null to the
						// list.
						for (ItemProcessingResult result : results) {
							sealedHashes.add(result.getContent());
						}
					}
				}
			} catch (SignMeException ex) {
				Logger.logException(ex);
				// Only the error code goes into the message; the full exception was logged just
				// before.
				throw new SecSignerException("The seal-me remote sealing process with ID '" + this.processId + "' has "
						+ "failed with error code " + ex.getErrorCode() + ".");
			}
		}

		return sealedHashes;
	}

	/**
	 * Sends all hashes in one Swisscom request with SHA-256, using the provider's claimed identity
	 * as the sign mode. A non-null payload in the answer marks failure and carries the error text.
	 */
	private final List<byte[]> signWithSwisscom(List<SignableDocument> hashesToSign, RequestContext context, Connection connection)
			throws SecSignerException, SQLException {
		SignUnit tempSignUnit = createSignUnit(context, connection);

		final SwisscomRemoteSigApi swisscom = SwisscomRemoteSigApi.create(tempSignUnit, this.sigProvider);
		String signMode = this.sigProvider.getClaimedIdentity();
		Sha256Digest digest = new Sha256Digest();

		SignRequest swisscomResult;
		try {
			swisscomResult = swisscom.signMobile(signMode, false, null, hashesToSign.toArray(new SignableDocument[0]), false, digest, null, null);
		} catch (Exception ex) {
			Logger.logException(ex);
			throw new SecSignerException("Swisscom sealing failed: " + ex.getMessage());
		}

		if (swisscomResult.getPayload() != null) {
			throw new SecSignerException("Swisscom sealing error: " + swisscomResult.getPayload());
		} else {
			this.processId = swisscomResult.getName();
			Logger.logInfo("Swisscom seal process " + this.processId + " signing completed.");
			// Each returned document's getOcspData value is taken as its signature, in the order
			// of getDocuments.
			return Arrays.stream(swisscomResult.getDocuments()).map(SignableDocument::getOcspData).collect(Collectors.toList());
		}
	}

	/**
	 * Creates an auth sign unit for the current provider and also stores it in tempSignUnit, which
	 * is what lets the caller's finally block close it.
	 */
	private final SignUnit createSignUnit(RequestContext context, Connection connection)
			throws SignerException, SecSignerException, SQLException {
		SoftSignUnitDao dao = new SoftSignUnitDao(context, null);
		return this.tempSignUnit = dao.createAuthSignUnit(this.sigProvider, connection);
	}

	public RemoteSigProv getSigProvider() {
		return this.sigProvider;
	}

	public String getProcessId() {
		return this.processId;
	}

}
