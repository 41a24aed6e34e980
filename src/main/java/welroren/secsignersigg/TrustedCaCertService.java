package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import welroren.secpki.bo.CRLHistory;
import welroren.secpki.bo.RevokedCert;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCAAccess;
import welroren.secpki.bo.TrustedCACerts;
import welroren.secpki.bo.TrustedCAURL;
import welroren.user.bo.UserCertificate;

public class TrustedCaCertService
	extends BaseDao<TrustedCACerts> {

	public TrustedCaCertService(
		RequestContext context,
		DaoConfig session) {
		super(context, session);
	}

	@Override
	protected TrustedCACerts createBo() {
		return new TrustedCACerts();
	}

	/**
	 * Inserts the CA certificate into the database. If the long term archive is enabled, a hash over the certificate is stored there too.
	 *
	 * @param caCert the CA certificate to insert
	 * @param conData database connection
	 * @param userId user stored with the archived hash
	 */
	public void storeCertHash(TrustedCACerts caCert, Connection conData, Long userId) throws SQLException, SecSignerException, BoException {

		save(caCert, conData);
		// The database insert happens first and is kept even when archiving the hash fails; that
		// failure is only logged.
		if (context.getLicence().isArchiveEnabled()) {
			Sha256Digest sha1 = new Sha256Digest();
			sha1.update(caCert.getCertificate());
			byte[] hash = sha1.doFinal();
			HashTreeArchiver arch = new HashTreeArchiver(context, null);
			try {
				// The hash is stored with type code 5 alongside the user id.
				arch.storeSignatureHash(hash, userId, 5L, conData);
			} catch (Exception ex) {
				Logger.logException(ex);
				Logger.logWarning("Could not store the hash over the trusted CA cert in the long term hash archive: " + ex.getMessage());
			}
		}
	}

	/**
	 * Loads the trusted CA certificates from the database and builds table in memory.
	 *
	 * @param conData database connection
	 * @param loadCertificate If the certificates should be returned. Otherwise they will not be returned.
	 * @param userId if not null, only the trusted CAs accessible via TrustedCAAccess for this id are selected; if null all trusted CAs are selected
	 */
	public CaCertStore loadCaCache(Connection conData, boolean loadCertificate, Long userId) throws SQLException, SecSignerException, BoException, AttributeNotFoundException, DisallowedAttributeException {

		TrustedCA condBo = null;
		// With a userId the CA search is restricted through a subquery on TrustedCAAccess; without
		// one condBo is unrestricted and all CAs are selected.
		if (userId != null) {
			TrustedCAAccess caAccess = new TrustedCAAccess();
			caAccess.setTrustedCAId(userId);
			TrustedCAAccess deps = new TrustedCAAccess();
			deps.setOrgId(1L);
			caAccess.remove(deps);
			caAccess.setName("TrustedCAAccess");
			condBo = new TrustedCA();
			condBo.addCondition("TrustedCaId", 12, caAccess);
		} else {
			condBo = new TrustedCA();
		}

		// get all CAs
		HashMap<Long, TrustedCA> allCas = new HashMap();
		// All CAs are loaded regardless of userId, so the returned store can describe every CA
		// while certificates come only from the selection.
		List<TrustedCA> listCas = findByExample(new TrustedCA(), conData);
		for (TrustedCA ca : listCas) {
			allCas.put(ca.getId(), ca);
		}

		//get ids of all selected CAs
		Set<Long> caIds = new HashSet<Long>();
		List<TrustedCA> listCaIds = findByExample(condBo, conData);
		for (TrustedCA ca : listCaIds) {
			caIds.add(ca.getId());
		}

		// Certificates are keyed by CertificateId; classCertStore maps the subject alone to the
		// CA's certificate class.
		Hashtable<CertificateId, X509Cert[]> caCertStore = new Hashtable<>();
		Hashtable<CertificateId, Integer> classCertStore = new Hashtable<>();

		if (loadCertificate) {

			List<TrustedCACerts> searchBos = findByExample((new TrustedCACerts()), conData);
			for (TrustedCACerts trustedCaCert : searchBos) {

				//check whether the certificate belongs to one of the selected CAs
				Long caId = trustedCaCert.getTrustedCAId();
				// Certificates of CAs outside the selection are still parsed and stored; the flag
				// passed to X509Cert records whether they belong to the selected set.
				boolean contains = caIds.contains(caId);
				X509Cert cert = null;
				try {
					cert = new X509Cert(trustedCaCert.getCertificate(), contains);
				} catch (Exception ex) {
					Logger.logError("TrustedCACert with ID " + trustedCaCert.getId() + " cannot be parsed. Will not trust the certificate.");
					Logger.logException(ex);
				}

				// A certificate is left out of both stores when it cannot be parsed, its CA row is
				// missing or the CA has no certificate class.
				if (null != cert) {
					TrustedCA ca = allCas.get(caId);
					if (null == ca) {
						Logger.logError("No TrustedCA found for for certificate issuer '" + cert.getSubject().toDisplayString() + "'. Will not trust the certificate.");
					} else {
						Long classId = ca.getSigContextTypeId();
						if (null == classId) {
							Logger.logError("No certificate class submitted for certificate issuer '" + cert.getSubject().toDisplayString() + "'. CA-ID= " + ca.getId() + ". Will not trust the certificate.");
						} else {

							Long reasonId = trustedCaCert.getRevocReasonTypeId();
							CertStackLoader.addTrustedCertificate(caCertStore, cert, trustedCaCert.getTrustedCAId(), trustedCaCert.getRevocationDate(), reasonId == null ? null : (int) (long) reasonId);
							// Keyed by subject with no key id, so two certificates with the same
							// subject share one class entry and the last one read wins.
							CertificateId certId = new CertificateId(cert.getSubject(), null);
							Logger.logDump("Certificate class for issuer '" + cert.getSubject().toDisplayString() + "' is " + classId);
							classCertStore.put(certId, classId.intValue());
						}
					}
				}
			}
		}

		return new CaCertStore(caCertStore, classCertStore, allCas);
	}

	public CaCertificatesPairResponse importCaCerts(RemoveKnownCaCertsRequest msg, boolean maySendPrimaryAway, Connection conData) throws SQLException, SecSignerException, BoException {
		CaCertificatesPairResponse rp = new CaCertificatesPairResponse();

		TrustedCACerts[] caCerts = msg.getCaCerts();
		Integer[][] userCerts = msg.getCertIds();

		try {

			if (null != userCerts) {
				UserCertificateManager bl = new UserCertificateManager(context, session);
				bl.updateTrustedCAIds(userCerts, conData);
			}

			List<TrustedCACerts> primaryList = new ArrayList<TrustedCACerts>();
			List<TrustedCACerts> secondaryList = new ArrayList<TrustedCACerts>();
			processCaCertBatch(caCerts, primaryList, secondaryList, maySendPrimaryAway, conData);

			//Wrap up array of unknown certificates as return value
			rp.setPrimaryCerts(primaryList.toArray(new TrustedCACerts[0]));
			rp.setSecondaryCerts(secondaryList.toArray(new TrustedCACerts[0]));
			rp.setStatusCode(0);
			rp.setStatusMsg("OK");
		} catch (IOException ex) {
			rp.setStatusCode(105);
			rp.setStatusMsg("missing listOfTrustedCACerts in request");
			Logger.logInfo("missing listOfTrustedCACerts in request");
		}

		return rp;
	}

	/**
	 * Process a batch of CA certificates sent by the client and compare it with the CA certificates in the database.
	 *
	 * @param caCerts CA certificates sent by the client
	 * @param primaryList receives the sent certificates that are not known unchanged in the database
	 * @param secondaryList receives the certificates in the database that the client did not send
	 * @param conData database connection
	 * @return the message of the last certificate that could not be parsed, or null
	 */
	public String processCaCertBatch(TrustedCACerts[] caCerts, List<TrustedCACerts> primaryList, List<TrustedCACerts> secondaryList, boolean maySendPrimaryAway, Connection conData) throws SQLException, SecSignerException, BoException, IOException {

		String del = null;
		// A null array is reported as IOException, which importCaCerts turns into status 105.
		if (null == caCerts) {
			throw new IOException("No trusted CA certificates provided.");
		}
		List<TrustedCACerts> certBos = new ArrayList<>(Arrays.asList(caCerts));

		//Load all trusted CA certificates from the database
		CaCertStore asv = loadCaCache(conData, true, null);

		//Collect all CA certificates of the database; those the client did not send remain in this set
		Set<X509Cert> processCertBatch = new TreeSet<X509Cert>();
		Iterator<?> caCertEntries = asv.getCaCertsView().entries();
		while (caCertEntries.hasNext()) {
			Collections.addAll(processCertBatch, (X509Cert[]) ((Map.Entry<?, ?>) caCertEntries.next()).getValue());
		}

		Logger.logTrace("Database contains " + processCertBatch.size() + " CA certificates.");

		//Walk through the certificates sent by the client
		for (Iterator<TrustedCACerts> vit = certBos.iterator(); vit.hasNext();) {
			TrustedCACerts certBo = vit.next();
			X509Cert optCert;
			try {
				optCert = new X509Cert(certBo.getCertificate());
				String msg = "Client sent CA cert SN=" + optCert.getSerialNumber() + ", issuer=" + optCert.getIssuer().toDisplayString();
				if (certBo.getRevocationDate() != null) {
					msg += ", revoked at " + certBo.getRevocationDate();
				}
				Logger.logTrace(msg);
			} catch (Exception ex) {

				Logger.logWarning("Cannot parse CA certificate from cert batch due to: " + ex);
				Logger.logException(ex);

				//the unparsable certificate is not returned
				vit.remove();
				context.recordUnparseableCertificate(certBo.getCertificate(), ex.getMessage());
				del = ex.getMessage();
				continue;
			}

			//sent by the client, so it is not recommended for removal
			processCertBatch.remove(optCert);
			try {
				//get keyID from certificate
				CertificateExtension[] exsa = optCert.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.KEY_USAGE));
				// A present extension array must have exactly one entry; an empty or longer array
				// aborts the batch through the catch below.
				if (null != exsa && 1 != exsa.length) {
					throw new SecSignerException("Trusted cert contains several subjectKeyID extensions.");
				}
				CertificateId ics = new CertificateId(optCert.getSubject(), (null == exsa) ? null : ((KeyIdentifierExtension) exsa[0]).getKeyIdentifier());
				CertificateId ifu = new CertificateId(optCert.getIssuer(), optCert.getSerialNumber().toByteArray());
				// Lookup first by subject and key identifier, then by issuer and serial number; a
				// hit is only a candidate until equals confirms the same certificate.
				X509Cert[] clStoreArr = asv.getCaCerts(ics);
				if (null == clStoreArr) {
					clStoreArr = asv.getCaCerts(ifu);
				}
				if (null != clStoreArr) {
					for (X509Cert clStore : clStoreArr) {
						//check here for definetly the correct certificate
						if (optCert.equals(clStore)) {
							Long clStoreId = clStore.getValidationTime();

							//dump warning and remove from sent list
							if (clStoreId == null) {
								Logger.logWarning("Known CA cert has no TrustedCaID");
								vit.remove();
								break;
							}
							//the client reports a revocation not yet known, so the certificate stays in the sent list
							if (null == clStore.getRsaModulus() && certBo.getRevocationDate() != null) {
								Logger.logTrace("Cert from client known already with trust center ID " + asv.describeCa(clStoreId) + " but the client has the new information that the certificate was revoked at " + certBo.getRevocationDate() + ".");
								break;
							}

							//dump warning and remove from sent list if CA ids of cert are identical
							if (clStoreId.longValue() == certBo.getTrustedCAId().longValue()) {
								Logger.logTrace("Cert from client known already and the ID of the trust center " + asv.describeCa(clStoreId) + " remains the same.");
								vit.remove();
								break;
							}

							//a trusted CA with an id above 10000 keeps the certificate unless the import may override it
							if (false == maySendPrimaryAway && clStoreId > 10000L) {
								Logger.logTrace("Cert from client known already, the ID of the trust center " + asv.describeCa(clStoreId) + " belongs to a trusted list and the current import is from a Examplesoft certificate stack which has lower priority.");
								vit.remove();
								break;
							}

							//dump normal debug info certificate is known but switched to another trusted cert
							Logger.logTrace("Cert from client known already but the ID of the trust center " + asv.describeCa(clStoreId) + " has changed to " + certBo.getTrustedCAId());
						}
					}
				}
			} catch (Exception ex) {

				Logger.logException(ex);
				// Any failure other than parsing aborts the whole batch; unparsable certificates
				// alone are skipped and reported through the return value.
				throw new SecSignerException("Cannot process list of CA certificates due to: " + ex);
			}
		}

		//Describe the certificates the client should remove
		List<TrustedCACerts> deleteStack = new ArrayList<TrustedCACerts>();
		for (X509Cert ocert : processCertBatch) {

			// The client is told to remove a stored certificate only when the CA id band matches
			// the import kind: ids above 10000 only when maySendPrimaryAway is true, ids up to
			// 10000 only when it is false.
			boolean userCanRemove = (maySendPrimaryAway == (ocert.getValidationTime().longValue() > 10000L));
			if (userCanRemove) {
				Logger.logWarning("Recommending client to remove trusted CA cert " + ocert.getSubject().toDisplayString() + ", SN=" + ocert.getSerialNumber() + " from trusted CA " + asv.describeCa(ocert.getValidationTime()) + ", because the new certificate stack does not contain it.");
				TrustedCACerts bo = new TrustedCACerts();
				bo.setCertificate(ocert.getEncoded());
				bo.setTrustedCAId(ocert.getValidationTime());
				deleteStack.add(bo);
			}
		}

		//return certificates sent by the client that are not known unchanged
		primaryList.addAll(certBos);
		//return certificates which should be removed from the client Trusted List
		secondaryList.addAll(deleteStack);

		return del;
	}

	public TrustedCaCertsFlagsResponse insertCaCerts(InsertTrustedCaCertsRequest msg, Long userId, Connection conData) throws SQLException, SecSignerException, BoException {
		TrustedCaCertsFlagsResponse rp = new TrustedCaCertsFlagsResponse();

		List<TrustedCACerts> reqStack = msg.getCerts();
		if (null == reqStack) {
			throw new SecSignerException("List of CA certificates to insert is null.");
		}
		Integer trustedCAId = msg.getTrustCenterId();
		TrustedCACerts[] cannotDelete = msg.getCertArray();
		try {
			List<Boolean> allRemovedStack = new ArrayList<Boolean>();
			//add all certificate that could not be inserted, because trusted CA is unknown.
			boolean nextRun = insertCaCertList(reqStack, trustedCAId == null ? null : (long) trustedCAId, cannotDelete, conData, allRemovedStack, userId);

			rp.setEnabled(nextRun);
			// Active is true only when at least one certificate was skipped because its TrustedCA
			// does not exist.
			rp.setActive(!allRemovedStack.isEmpty() && allRemovedStack.get(0));
			rp.setStatusCode(0);
			rp.setStatusMsg("OK");
		} catch (IOException ex) {
			rp.setStatusCode(105);
			rp.setStatusMsg(ex.getMessage());
			Logger.logInfo("missing listOfTrustedCACerts in request");
		}

		return rp;
	}

	public boolean insertCaCertList(List<TrustedCACerts> certBos, Long trustedCAId, TrustedCACerts[] cannotDelete, Connection conData, List<Boolean> deletedSet, Long userId) throws SQLException, SecSignerException, BoException, IOException {
		return insertCaCertListChecked(certBos, trustedCAId, cannotDelete, conData, deletedSet, userId, true);
	}

	/**
	 * Inserts a list of CA certificates to database. Needs trustedCaId to know for which TrustedCA to use these certificates. If cert has itself the appropriate parameter set this will be used. If the deletion check (removePreviousCert) is disabled, processing stops at the first already known certificate and true is returned.
	 *
	 * @param certBos certificates to insert
	 * @param trustedCAId default trusted CA id for certificates without one
	 * @param cannotDelete certificates to remove from the database
	 * @param conData database connection
	 * @param deletedSet receives true if a certificate could not be inserted because its trusted CA does not exist
	 */
	protected boolean insertCaCertListChecked(List<TrustedCACerts> certBos, Long trustedCAId, TrustedCACerts[] cannotDelete, Connection conData, List<Boolean> deletedSet, Long userId, boolean enableDeletionCheck) throws SQLException, SecSignerException, BoException, IOException {
		boolean nextRun = false;
		if (null == certBos) {
			throw new IOException("No trusted CA certificates provided.");
		}

		if (null == trustedCAId) {
			Logger.logTrace("No trustedCAId given in this request. Now there has to be a trustedCAId for each certificate.");
		}

		//read acceptable trusted cas from database in order to avoid entering certs for unknown trusted CAs
		List<TrustedCA> listCas = new TrustedCAManager(context, session).findByExample(new TrustedCA(), conData);
		if (listCas.isEmpty()) {
			throw new SecSignerException("No trusted CAs found in the data base. 3_init.sql not done yet?");
		}
		List<Long> caIds = new ArrayList<>(listCas.size());
		for (TrustedCA ca : listCas) {
			caIds.add(ca.getId());
		}

		//Load the CA certificate cache of all trusted CAs
		CaCertStore asv = loadCaCache(conData, true, null);

		//Insert CA cert list
		for (Iterator<TrustedCACerts> vit = certBos.iterator(); vit.hasNext();) {
			TrustedCACerts vBo = vit.next();
			try {
				TrustedCACerts caCerts = new TrustedCACerts();
				X509Cert optCert = new X509Cert(vBo.getCertificate());
				Integer ics = keyIdToInt(optCert);

				//look up an identical certificate already in the database
				CertificateExtension[] exsa = optCert.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.KEY_USAGE));
				if (null != exsa && 1 != exsa.length) {
					throw new SecSignerException("Trusted cert contains several subjectKeyID extensions.");
				}
				CertificateId refCertId = new CertificateId(optCert.getSubject(), (null == exsa) ? null : ((KeyIdentifierExtension) exsa[0]).getKeyIdentifier());
				X509Cert refCert = null;
				X509Cert[] clStoreArr = asv.getCaCerts(refCertId);
				if (null == clStoreArr) {
					refCertId = new CertificateId(optCert.getIssuer(), optCert.getSerialNumber().toByteArray());
					clStoreArr = asv.getCaCerts(refCertId);
				}
				if (null != clStoreArr) {
					for (X509Cert elem : clStoreArr) {
						//check here for definetly the correct certificate
						if (elem.equals(optCert)) {
							refCert = elem;
							break;
						}
					}
				}

				//the certificate is known already
				if (null != refCert) {
					// With the deletion check on, the known row and its CRLs are removed so the
					// certificate can be inserted again; with it off the whole loop stops here and
					// later certificates are not inserted.
					if (enableDeletionCheck) {
						removePreviousCert(optCert, ics, asv, conData);
					} else {
						nextRun = true;
						break;
					}
				}

				//set values of caCerts BO
				caCerts.setCertificate(vBo.getCertificate());

				Long reqTrustedCAId = vBo.getTrustedCAId();
				// A certificate's own CA id wins over the request default; without either the
				// request fails with IOException wrapped as SecSignerException by the catch below.
				if (null == reqTrustedCAId) {
					reqTrustedCAId = trustedCAId;
					if (null == reqTrustedCAId) {
						throw new IOException("No trustedCAId given in this request. Now there has to be a trustedCAId for each certificate.");
					}
				}

				// Certificates for unknown CAs are skipped and flagged in deletedSet rather than
				// failing the batch.
				if (!caIds.contains(reqTrustedCAId)) {
					Logger.logInfo("Cannot insert CA cert for TrustedCA with ID " + reqTrustedCAId + ", because this TrustedCA does not exist.");
					deletedSet.add(true);
					continue;
				}

				caCerts.setTrustedCAId(reqTrustedCAId);
				caCerts.setRevocationDate(vBo.getRevocationDate());
				caCerts.setRevocReasonTypeId(vBo.getRevocReasonTypeId());

				caCerts.setSerialNumber("" + optCert.getSerialNumber());
				//store name of cert holder, if common name does not exist store distinguished name
				if (optCert.getSubject().getCommonName() == null) {
					caCerts.setHolder(optCert.getSubject().getRdnString());
				} else {
					caCerts.setHolder(optCert.getSubject().getCommonName());
				}
				//store name of issuing authority, if common name does not exist store distinguished name
				if (optCert.getIssuer().getCommonName() == null) {
					caCerts.setIssuer(optCert.getIssuer().getRdnString());
				} else {
					caCerts.setIssuer(optCert.getIssuer().getCommonName());
				}
				// The HashSubject column holds the 4-byte subject hash from keyIdToInt, which
				// removePreviousCert and findCaForCert search by.
				caCerts.setStatus(ics);
				caCerts.setValidFrom(optCert.getNotBefore());
				caCerts.setValidUntil(optCert.getNotAfter());
				storeCertHash(caCerts, conData, userId);
				getSettings().logAction(conData, 2600L, "Vertrauenswuerdiges Zertifikat '" + optCert.getSubject().toDisplayString() + "' SN=" + optCert.getSerialNumber() + " angelegt", userId);

				UserCertificateManager usb = new UserCertificateManager(context, this.session);

				//update trustedCAId of already entered user certificates
				UserCertificate oldUserCert = new UserCertificate();
				// Existing user certificates whose issuer hash equals this subject hash get their
				// TrustedCA id updated to the new one.
				oldUserCert.addSort("trustedCAId", 1);
				oldUserCert.setHashIssuer(ics);
				List<UserCertificate> useList = usb.findByExample(oldUserCert, conData);
				for (UserCertificate userCert3 : useList) {
					userCert3.setTrustedCAId(caCerts.getTrustedCAId());
					usb.updateBoDefault(userCert3, conData);
				}

			} catch (Exception ex) {
				Logger.logException(ex);
				// Any failure for one certificate aborts the rest; earlier inserts stay unless the
				// caller rolls back the connection.
				throw new SecSignerException("Cannot put trusted certificate into database due to : " + ex);
			}
		}

		//Certs to be removed from the database
		if (null != cannotDelete) {
			try {
				for (int i = 0; i < cannotDelete.length; i++) {
					TrustedCACerts bo = cannotDelete[i];
					if (null != bo) {
						X509Cert optCert = new X509Cert(bo.getCertificate());
						Logger.logWarning("Removing trusted CA cert " + optCert.getSubject().toDisplayString() + ", SN=" + optCert.getSerialNumber() + " from trusted CA " + bo.getTrustedCAId() + ", because the new certificate stack does not contain it.");
						removePreviousCert(optCert, null, asv, conData);
					} else {
						Logger.logWarning("Index " + i + " of CA certs to be removed is null.");
					}
				}
			} catch (Exception ex) {
				Logger.logException(ex);
				throw new SecSignerException("Cannot remove trusted certificate from database due to: " + ex);
			}
		}

		return nextRun;
	}

	private final void removePreviousCert(X509Cert optCert, Integer ics, CaCertStore asv, Connection conData) throws SQLException, BoException, SecSignerException {
		TrustedCACerts oldCert = new TrustedCACerts();
		oldCert.setSerialNumber("" + optCert.getSerialNumber());
		// Rows are matched by serial number string and subject hash; with no match the insert is
		// refused.
		oldCert.setStatus(ics == null ? keyIdToInt(optCert) : ics);

		List<TrustedCACerts> prevCerts = findByExample(oldCert, conData);
		if (prevCerts.isEmpty()) {
			throw new SecSignerException("The previous identical certificate could not be found. Cannot insert the new certificate.");
		}
		if (prevCerts.size() > 1) {
			Logger.logWarning("Found " + prevCerts.size() + " previous identical certificate instead of 1.");
		}
		for (TrustedCACerts prevCert : prevCerts) {
			Logger.logInfo("If the previous identical certificate '" + optCert.getSubject().toDisplayString() + "' SN=" + optCert.getSerialNumber() + " is referenced by a CRL, then all CRLs of trusted CA " + asv.describeCa(prevCert.getTrustedCAId()) + " will be removed.");
			// CRLs are cleared before the certificate row is deleted because revocation rows may
			// reference it.
			removeCrlsOfCa(prevCert.getTrustedCAId().intValue(), asv, conData);
			TrustedCACerts oldCertToDelete = new TrustedCACerts();
			oldCertToDelete.setId(prevCert.getId());
			deleteByBo(oldCertToDelete, conData);
			Logger.logInfo("Previous certificate '" + optCert.getSubject().toDisplayString() + "' removed from trust center " + asv.describeCa(prevCert.getTrustedCAId()) + " to allow its re-insertion.");
		}
	}

	/**
	 * Remove all CRLs of this trusted CA from the database. Also remove all CRLs of other trusted CAs which contain revocations of certificates issued by this trusted CA.
	 *
	 * @param trustedCaId id of the trusted CA
	 * @param asv CA certificate cache used to describe trusted CAs in log messages
	 * @param conData database connection
	 */
	public void removeCrlsOfCa(long trustedCaId, CaCertStore asv, Connection conData) throws BoException, SecSignerException, SQLException, DisallowedAttributeException {

		CrlHistoryDao crlHistoryManager = new CrlHistoryDao(context, session);
		CrlImporter crlManager = new CrlImporter(context, session);
		TrustedCaUrlDao trustedCaUrlManager = new TrustedCaUrlDao(context, session);

		//remove all revocations and CRL history entries of the CA-URLs of this trusted CA
		TrustedCAURL cond = new TrustedCAURL();
		cond.setTrustedCAId(trustedCaId);
		for (TrustedCAURL trustedCaUrl : trustedCaUrlManager.findByExample(cond, conData)) {
			Long trustedCaUrlId = trustedCaUrl.getId();
			CRLHistory ch = new CRLHistory();
			ch.setName("CRLHistory");
			ch.setTrustedCaUrlId(trustedCaUrlId);
			// The history element with ID -1 is excluded.
			CRLHistory negativeItem = new CRLHistory();
			negativeItem.setId(-1L);
			ch.remove(negativeItem);
			RevokedCert cond2 = new RevokedCert();
			try {
				cond2.addCondition("crlHistoryId", 12, ch);
				long rem = crlManager.delete(cond2, conData);
				Logger.logTrace("Removed all " + rem + " CRL entries of CRLHistory entries belonging to trusted CA-URL " + trustedCaUrlId + " belonging to trusted CA " + asv.describeCa(trustedCaId) + ".");
			} catch (Exception ex) {
				Logger.logException(ex);
				throw new SecSignerException("Could not delete CRL entries of CRLHistory entries belonging to trusted CA-URL " + trustedCaUrlId + " belonging to trusted CA " + asv.describeCa(trustedCaId) + ": " + ex.getMessage());
			}

			CRLHistory ch2 = new CRLHistory();
			ch2.setTrustedCaUrlId(trustedCaUrlId);
			long rem = crlHistoryManager.delete(ch2, conData);
			Logger.logTrace("Removed " + rem + " CRL history entries belonging to trusted CA-URL " + trustedCaUrlId + " belonging to trusted CA " + asv.describeCa(trustedCaId)); //there could be more than one URL per CA
		}

		//find revocations of certificates issued by this trusted CA
		TrustedCACerts cond1 = new TrustedCACerts();
		cond1.setTrustedCAId(trustedCaId);

		List<TrustedCACerts> caCertStackList = findByExample(cond1, conData);
		if (!caCertStackList.isEmpty()) {

			RevokedCert cond2 = null;
			boolean first = true;
			for (TrustedCACerts caCerts : caCertStackList) {
				Long trustedCaCertId = caCerts.getId();
				if (first) {
					cond2 = new RevokedCert();
					cond2.setTrustedCaCertId(trustedCaCertId);
					first = false;
				} else {
					RevokedCert next = new RevokedCert();
					next.setTrustedCaCertId(trustedCaCertId);
					cond2.addLink(next);
				}
			}

			Logger.logInfo("Will remove all CRLs of trusted CA " + asv.describeCa(trustedCaId));

			//check if other CRLs of trusted CAs has to be removed
			List<RevokedCert> removedRev = crlManager.findByExample(cond2, conData);
			if (!removedRev.isEmpty()) {
				Logger.logTrace("There are " + removedRev.size() + " revoked certificates issued by this trusted CA " + asv.describeCa(trustedCaId) + " which were revoked in CRLs not issued by this CA. Will remove the CRLs of those other CAs.");

				//collect the CRL histories of these revocations
				Set<Long> crlHistoryIdSet = new HashSet<Long>();
				for (RevokedCert rcert : removedRev) {
					crlHistoryIdSet.add(rcert.getCrlHistoryId());
				}

				//collect the CA-URLs of these CRL histories; histories without CA-URL are removed directly
				Set<Long> trustedCaUrlIdSet = new HashSet<Long>();
				for (Long crlHistoryId : crlHistoryIdSet) {
					CRLHistory ch = new CRLHistory();
					ch.setId(crlHistoryId);
					List<CRLHistory> caCRLHistoryEntries = crlHistoryManager.findByExample(ch, conData);
					if (caCRLHistoryEntries.isEmpty()) {
						throw new SecSignerException("No CRLHistory found with ID " + crlHistoryId);
					}
					if (caCRLHistoryEntries.size() != 1) {
						throw new SecSignerException("Found " + caCRLHistoryEntries.size() + " CRLHistory with ID " + crlHistoryId);
					}
					CRLHistory crlHistory = caCRLHistoryEntries.get(0);
					Long urlId = crlHistory.getTrustedCaUrlId();
					// Histories without a CA-URL cannot be traced to a CA, so their revocations
					// and the history itself are removed here; exactly one history row must be
					// deleted.
					if (null != urlId) {
						trustedCaUrlIdSet.add(urlId);
					} else {
						Long crlHistoryId2 = crlHistory.getId();
						//delete all revocations
						RevokedCert cond3 = new RevokedCert();
						cond3.setCrlHistoryId(crlHistoryId2);
						try {
							long document = crlManager.delete(cond3, conData);
							Logger.logTrace("Removed all " + document + " CRL entries of the CRLHistory with ID " + crlHistoryId2 + " which had not been assigned to a TrustedCA.");
						} catch (Exception ex) {
							Logger.logException(ex);
							throw new SecSignerException("Could not delete CRL entries of the CRLHistory with ID " + crlHistoryId2 + " which had not been assigned to a TrustedCA: " + ex.getMessage());
						}
						// delete this history item.
						CRLHistory crlHistory2 = new CRLHistory();
						crlHistory2.setId(crlHistoryId2);
						long delHistory = crlHistoryManager.delete(crlHistory2, conData);
						if (1L != delHistory) {
							throw new SecSignerException("Deleted CRL entries with ID " + crlHistoryId2 + " instead of 1.");
						}
					}
				}

				//using the TrustedCaUrl of the CRLHistory, get all TrustedCA and remove them recursively, too.
				Set<Long> trustedCaCRLIds = new HashSet<Long>();
				for (Long trustedCaUrlId : trustedCaUrlIdSet) {
					TrustedCAURL trustedCaUrl = new TrustedCAURL();
					trustedCaUrl.setId(trustedCaUrlId);
					List<TrustedCAURL> caList = trustedCaUrlManager.findByExample(trustedCaUrl, conData);
					if (caList.isEmpty()) {
						throw new SecSignerException("No TrustedCAURL found with ID " + trustedCaUrlId);
					}
					if (caList.size() != 1) {
						throw new SecSignerException("Found " + caList.size() + " TrustedCAURL with ID " + trustedCaUrlId);
					}
					trustedCaCRLIds.add(caList.get(0).getTrustedCAId());
				}
				for (Long trustedCaId2 : trustedCaCRLIds) {
					Logger.logInfo("Will need to remove the CRLs of trustedCA " + asv.describeCa(trustedCaId2) + " too, because there is a connection with the trusted certificates of trustedCA " + asv.describeCa(trustedCaId));
					// Recursion has no visited set; termination relies on the first pass having
					// removed this CA's own CRLs, so a repeat visit finds no revocations linked to
					// its certificates.
					removeCrlsOfCa(trustedCaId2.intValue(), asv, conData);
				}
			}
		}

	}

	/**
	 * Big-endian int from the first four digest bytes of the encoded subject; for bytes 0x12 0x34
	 * 0x56 0x78 the result is 0x12345678, and a first byte of 0x80 or higher gives a negative
	 * value.
	 */
	public static Integer keyIdToInt(X509Cert optCert) {
		byte[] enc = optCert.getSubject().getEncoded();
		DigestCalculator sha1 = new DigestCalculator();
		sha1.update(enc);
		byte[] hash = sha1.doFinal();
		//Create Integer out of first 4 bytes;
		Integer ics = hash[0] << 24 | (hash[1] & 0xff) << 16 | (hash[2] & 0xff) << 8 | (hash[3] & 0xff);
		return ics;
	}

	public TrustedCACertsResponse deleteCaCert(DeleteTrustedCaCertsRequest msg, Connection conData) throws SQLException, SecSignerException, LengthLimitException {

		TrustedCACertsResponse rp = new TrustedCACertsResponse();
		Integer id = msg.getFromId();
		// A missing id is answered with status 105 without touching the database.
		if (null == id) {
			rp.setStatusCode(105);
			rp.setStatusMsg("missing trustedCACertsId in request");
			Logger.logInfo("missing trustedCACertsId in request");
			return rp;
		}

		TrustedCACerts condBo = new TrustedCACerts();
		condBo.setId(Long.valueOf(id));
		deleteByBo(condBo, conData);
		Long userIdDel = session.getSessionOrgId();
		getSettings().logEvent(conData, 2601, "Vertrauenswuerdiges Zertifikat mit Id '" + id + "' geloescht", null, "userid", userIdDel);

		rp.setStatusCode(0);
		rp.setStatusMsg("OK");
		return rp;
	}

	public MappingResponse getOcspUrlMap(Connection conData) throws SQLException, AttributeNotFoundException, DisallowedAttributeException {
		MappingResponse rp = new MappingResponse();
		TrustedCAManager caMan = new TrustedCAManager(context, session);
		TrustedCA condCAs = new TrustedCA();
		// CAs are sorted by OCSP URL; certificates with the same subject overwrite earlier
		// entries, and unparsable ones are logged and skipped.
		condCAs.addSort("ocspUrl", 2);
		List<TrustedCA> caList = caMan.findByExample(condCAs, conData);
		Hashtable<CertificateId, StringHolder> hash = new Hashtable<CertificateId, StringHolder>();

		TrustedCACerts condStack;
		StringHolder ocspServer;
		for (TrustedCA trustedCA : caList) {
			condStack = new TrustedCACerts();
			condStack.setTrustedCAId(trustedCA.getId());
			List<TrustedCACerts> stackList = findByExample(condStack, conData);

			for (TrustedCACerts stack : stackList) {
				ocspServer = new StringHolder();
				ocspServer.setValue(trustedCA.getOcspUrl());

				try {
					CertificateId certId = new CertificateId(new X509Cert(stack.getCertificate()).getSubject(), null);
					hash.put(certId, ocspServer);
				} catch (Exception ex) {
					Logger.logException(ex);
				}
			}
		}
		rp.setMapping(hash);
		rp.setStatusCode(0);
		rp.setStatusMsg("OK");
		return rp;
	}

	/**
	 * Searches a Trusted CA from the database by the issuer of the given certificate.
	 *
	 * @param cert Certificate to find Trusted CA for.
	 * @param con database connection
	 * @return the trusted CA, or null if no certificate was given or no matching CA certificate exists
	 */
	public TrustedCA findCaForCert(CertificateBase cert, Connection con) throws SQLException {
		TrustedCA resultTrustedCA = null;
		if (cert == null) {
			Logger.logWarning("Kann Daten f\u00fcr \u00dcberpr\u00fcfung nicht laden. Kein Zertifikat angegeben.");
			return null;
		}

		byte[] enc = cert.getIssuer().getEncoded();
		DigestCalculator sha1 = new DigestCalculator();
		sha1.update(enc);
		byte[] hash = sha1.doFinal();
		// Same 4-byte derivation as keyIdToInt, but over the issuer of the given certificate, so
		// it matches the stored HashSubject of that issuer's CA certificate.
		int hashInt = hash[0] << 24 | (hash[1] & 0xff) << 16 | (hash[2] & 0xff) << 8 | (hash[3] & 0xff);

		TrustedCACerts trusted = new TrustedCACerts();
		trusted.setStatus(hashInt);
		// Only the first matching row is used; when the TrustedCA row is absent the condition
		// object with just the id set is returned.
		trusted.setTrustedCAId(1L);
		List<TrustedCACerts> searchResults = this.findByExample(trusted, con);
		if (!searchResults.isEmpty()) {
			TrustedCACerts trustedCACerts = searchResults.get(0);
			TrustedCA trustedCA = new TrustedCA();
			trustedCA.setTrustedCAId(trustedCACerts.getTrustedCAId());
			//if no TrustedCA is found, the search condition is returned
			resultTrustedCA = trustedCA;
			List<TrustedCA> aList = new TrustedCAManager(context, this.session).findByExample(trustedCA, con);
			if (!aList.isEmpty()) {
				resultTrustedCA = aList.get(0);
			}
		}
		return resultTrustedCA;
	}
}
