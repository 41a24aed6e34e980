package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welroren.bo.Org;
import welroren.common.GeneralOptions;
import welroren.secpki.bo.SigDocOverHash;
import welroren.secpki.bo.SigDocOverSig;
import welroren.secpki.bo.SigRelatedHash;
import welroren.secpki.bo.SignedDocHash;

/**
 * Stores signature hashes in the long term hash archive and builds
 * evidence records with archive time stamps from it.
 */
public class HashTreeArchiver extends BaseDao {
	private static final int ENCODER_VERSION = new Sha256Digest().getCode();

	private static Object LOCK = new Object();

	public static class SettingsFileNameProvider implements SoftKeyReader.FileNameProvider {

		private GeneralOptions options;
		private int orgIndex;

		@Override
		public String getKeyFileName(final int index) {
			return (0 == index) ? GeneralOptions.getOversigTimestampServerCertFilePropName(orgIndex) : null;
		}

		@Override
		public String getCertFileName(final int index) {
			return (0 == index) ? options.getOversigTimeStampServerCertFilename(orgIndex) : null;
		}}
	
	/**
	 * Constructor.
	 * @param context the context to be used for talking to the database.
	 * @param daoConfig the configuration for the database connection.
	 */
	public HashTreeArchiver(RequestContext context, DaoConfig daoConfig) {
		super(context, daoConfig);
	}

	
	
	@Override
	protected BusinessObject createBo() {
		return null;
	}

	/**
	 * Stores a signature hash in the long term hash archive.
	 * @param sigHash the signature hash
	 * @param overHashId stored as the over hash ID of the new entry
	 * @param orgId the organization ID of the new entry
	 * @param connection a data base connection.
	 * @throws SecSignerException if the signature hash could not be stored.
	 */
    public void storeSignatureHash(final byte[] sigHash, final Long overHashId, final long orgId, Connection connection)
            throws SecSignerException {
    	storeDocumentHash(sigHash, null, overHashId, orgId, connection);
	}
    
    /**
     * Does the same as {@link #storeSignatureHash(byte[], Long, long, Connection)} but also
     * stores the given related hashes for the signature hash.
     * @param sigHash
     * @param relatedHashes
     * @param overHashId
     * @param orgId
     * @param connection
     * @throws SecSignerException
     * @see HashTreeArchiver#storeSignatures(byte[], boolean, byte[], byte[][], byte[], boolean, Long, boolean, Connection, boolean)
     */
	public void storeDocumentHash(final byte[] sigHash, final byte[][] relatedHashes,
			final Long overHashId, final long orgId, Connection connection)
					throws SecSignerException {
		storeSignedHash(sigHash, null, null, relatedHashes, overHashId, orgId, false, false, null, connection);
	}

	/**
	 * Does the same as {@link #storeDocumentHash(byte[], byte[][], Long, long, Connection)}
	 * but allows to specify a document hash, a time stamp hash and whether an error should be
	 * returned if the hash already exists in the hash archive or if the hash should be stored again.
	 * @param sigHash the signature hash
	 * @param docHash the document hash to be stored, may be null
	 * @param tspHash the time stamp hash to be stored, may be null
	 * @param relatedHashes hashes that are stored as related hashes of the new entry.
	 * @param overHashId stored as the over hash ID of the new entry
	 * @param orgId the organization ID of the new entry
	 * @param failIfExists if this is set to true, this method will fail if the
	 * hash to be stored already exists in the archive.
	 * @param allowDuplicate if this is set to true, this method will store the hash
	 * again with an increased counter, if it already exists there.
	 * @param dmsDocId stored as the DMS document ID, or null.
	 * @param connection a data base connection.
	 * @return the {@link SignedDocHash#getId3()} or null if the hash already exists
	 * in the archive and neither <code>failIfExists</code> nor <code>allowDuplicate</code> is set.
	 * @throws SecSignerException if the hash could not be stored
	 * or if <code>failIfExists</code> is <code>true</code> and the hash
	 * already exists in the archive.
	 */
	public Long storeSignedHash(final byte[] sigHash, final byte[] docHash, final byte[] tspHash,
			final byte[][] relatedHashes, final Long overHashId, final long orgId,
			final boolean failIfExists, final boolean allowDuplicate, final Long dmsDocId,
			Connection connection)
					throws SecSignerException {
		if(null == sigHash) {
			throw new SecSignerException("sigHash to be stored must not be null");
		}
		SignedDocHash signedDoc = new SignedDocHash();
		signedDoc.setSigHash(new ByteKey(sigHash));
		signedDoc.setDocHash(null == docHash ? null : new ByteKey(docHash));
		signedDoc.setTimestampHash(null == tspHash ? null : new ByteKey(tspHash));
		signedDoc.setOverHashId(overHashId);
		signedDoc.setOrgId(orgId);
		signedDoc.setDmsDocId(null == dmsDocId ? SigDocOverHash.defaultValue : dmsDocId);
		SignedDocHashIdAssigner assigner = new SignedDocHashIdAssigner(context, session);
		// A 20-byte hash is taken as SHA-1 (level one); every other length, including SHA-256 with
		// 32 bytes, is treated as level two.
		signedDoc.setAlgorithmRef(sigHash.length == 20 ? EvidenceRecord.LEVEL_ONE : EvidenceRecord.LEVEL_TWO);

		Logger.logDump("Hash tree entry: sigHash=" + HexUtil.toHex(sigHash) +
				", docHash=" + HexUtil.toHex(docHash) + ", tspHash=" + HexUtil.toHex(tspHash));
		// If the hash already exists in the archive, we will not overwrite it.
		int duplicates = 0;
		boolean hashAlreadyExists = true;
		// Each retry raises the counter by one, so a unique-index violation on (hash, counter)
		// moves on to the next free counter. The loop ends on the first successful insert or on a
		// non-retryable error.
		while(hashAlreadyExists) {
			hashAlreadyExists = false;
			signedDoc.setCounter(duplicates);
			try {
				assigner.insert(signedDoc, connection);
			}
			catch (Exception e) {
				// A retryable SQL error is read as a duplicate key. Every other failure is fatal.
				if(! isSqlRetryable(e)) {
					Logger.logException(e);
					throw new SecSignerException(115,
							"Der Hash kann nicht im Hashwert-Archiv gespeichert werden: " + e.getMessage());
				}
				// else the hash already exists in the archive

				if(failIfExists) {
					Logger.logException(e);
					throw new SecSignerException(4040,
							"Den Hash gibt es bereits im Hashwert-Archiv.");
				}
				else if(allowDuplicate) {
					Logger.logTrace("Hash already exists " + (duplicates+1) +
							" times in long term archive. Will try to duplicate hash.");
					++duplicates;
					hashAlreadyExists = true;
				}
				else {
					Logger.logTrace("Hash already exists in long term archive. Leaving it unchanged.");
					return null;
				}
			}
		}
		Long signedDocHashID = signedDoc.getId();
		if(null != relatedHashes) {
			storeRelatedHashes(relatedHashes, signedDocHashID, connection);
		}
		return signedDocHashID;
	}

    //------------------------------------------------------------------------

	/**
	 * Parses the given signature (or uses the given time stamp hash) and stores a
	 * SignedDocHash entry for each signature in the long term hash archive.
	 * @param signature the encoded signature, may be null if only a time stamp hash is given
	 * @param detachedSigFile whether the signature is detached
	 * @param documentHash the document hash, or null to use the message digest from the signature
	 * @param relatedHashes related hashes to be stored for each signature
	 * @param timestampHash the time stamp hash, may be null
	 * @param failIfSigExists whether to fail if a signature already exists in the archive
	 * @param overHashId stored as the over hash ID of the new entries
	 * @param collectDocIds whether the IDs of the stored entries should be returned
	 * @param con a data base connection
	 * @param insertBatched whether the entries may be inserted in a batch
	 * @return the IDs of the stored entries, or null if they are not collected
	 * @throws SecSignerException
	 */
	public long[] storeSignatures(final byte[] signature, final boolean detachedSigFile,
			byte[] documentHash, final byte[][] relatedHashes, final byte[] timestampHash,
			final boolean failIfSigExists,
			final Long overHashId, final boolean collectDocIds, Connection con, boolean insertBatched)
					throws SecSignerException {
		// Parse the data, set messageDigest from CMS or PDF signature and the number of signatures.
		int signatureCount = 1;
		SignatureContainer sigs;
		byte[] messageDigest = null;
		boolean useSha256 = true;
		boolean useSha256Insig = false;
		// A time-stamp-only call has no signature. In that case the timestamp hash itself is what
		// gets hashed as the signature hash, and orgId 9 marks the entry below.
		final boolean isTimestampOnly = null == signature && null != timestampHash;
		try {
			sigs = SignedDocumentFactory.open(signature, null, detachedSigFile);
		} catch(Exception e) {
			Logger.logException(e);
			throw new SecSignerException(2005,
					"Die Signatur hat ein ung\u00fcltiges Format und kann nicht im Hashwert-Archiv gespeichert werden: " + e.getMessage());
		}
		try {
			if(sigs instanceof PdfSignatureData) {
				signatureCount = sigs.getSignatureCount();
				messageDigest = ((PdfSignatureData)sigs).getDigest(0);
				useSha256Insig = sigs.getDigestAlgorithm(0).getOid().equals(ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1));
			}
			else {
				CmsSignerInfo signerInfo = null;
				if(sigs instanceof SignedData) { 
					signerInfo = ((SignedData)sigs).getSignerInfo(0);
				}
				else if(sigs instanceof SignablePdf) {
					signerInfo = ((SignablePdf)sigs).getCertPathInfo(0);
				}
				if(null != signerInfo) {
					messageDigest = signerInfo.getMessageDigest();
					useSha256Insig = signerInfo.getDigestAlgorithm().getAlgorithm().equals(
							ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1));
				}
			}
		} catch(Exception e) {
			Logger.logException(e);
			throw new SecSignerException(2005,
					"Die Signatur kann nicht im Hashwert-Archiv gespeichert werden, da ihr authentifizierter Nachrichten-Hashwert nicht extrahiert werden kann: " + e.getMessage());
		}
		if(null == messageDigest) {
			if (!isTimestampOnly) {
				Logger.logInfo("Die Signatur f\u00fcr das Hashwert-Archiv enth\u00e4lt keinen authentifizierten Nachrichten-Hashwert.");
			}
		}
		else if(null == documentHash) {
			// The message digest from the signature is stored as document hash,
			// with the algorithm used in the signature.
			useSha256 = useSha256Insig;
			documentHash = messageDigest;
			Logger.logTrace("Complete document not supplied. Will store the document's hash" +
					" from SignerInfo in the archive. SHA256=" + useSha256);
		}
		final boolean hasRelatedHashes = (null != relatedHashes && 0 < relatedHashes.length);
		// An ID array is needed both for returning IDs and for linking related hashes, even if
		// only the second applies.
		long[] signedDocHashIDs = (collectDocIds || hasRelatedHashes) ? new long[signatureCount] : null;
		// For time stamps only, the time stamp hash is hashed again
		byte[] sigOrTspBytes = isTimestampOnly ? timestampHash : signature;
		byte[] mdSha256 = documentHash;
		final boolean usePolicyMappings = ( null == context || context.getSettings().isHashArchiveAllowBatchInsert() );
		// Batching is used only when no per-row ID is needed afterwards, because a batch insert
		// gives back no IDs for related hashes or the result.
		final boolean doBatch = insertBatched && ! hasRelatedHashes && ! collectDocIds && usePolicyMappings;
		// Hashes to be stored in the archive
		List<SignedDocHash> signedDocsHashEntries = new ArrayList<SignedDocHash>();
		for (int i = 0; i < signatureCount; ++i) {
			// For PDF signatures the stored doc hash is the SHA-256 of each signature value, and
			// for PdfSignatureData the signed bytes are taken for each index i. This replaces the
			// document hash for all entries of the loop.
			if((sigs instanceof PdfSignatureData) || (sigs instanceof SignablePdf)) {
				try {
					if(sigs instanceof PdfSignatureData) {
						sigOrTspBytes = ((PdfSignatureData)sigs).getSignedBytes(i);
					}
					Sha256Digest mdSha256Calc = new Sha256Digest();
					mdSha256Calc.update(sigs.getSignatureValue(i));
					mdSha256 = mdSha256Calc.doFinal();
				} catch(Exception e) {
					Logger.logException(e);
					throw new SecSignerException(303,
							"Die Signatur kann nicht im Hashwert-Archiv gespeichert werden: " +
									e.getMessage());
				}
			}

			// Generate hash for the signature value bytes
			final Sha256Digest sigHashCalc = new Sha256Digest();
			sigHashCalc.update(sigOrTspBytes);
			final byte[] sigHash = sigHashCalc.doFinal();

			final SignedDocHash signedDoc = new SignedDocHash();
			signedDoc.setOverHashId(overHashId);
			signedDoc.setSigHash(new ByteKey(sigHash));
			signedDoc.setDmsDocId(SigDocOverHash.defaultValue);
			signedDoc.setCounter(0);
			long orgId = 1L;
			if(isTimestampOnly) {
				orgId = 9L;
			}
			signedDoc.setOrgId(orgId);
			SignedDocHashIdAssigner assigner = new SignedDocHashIdAssigner(context, session);
			signedDoc.setDocHash(new ByteKey(mdSha256));
			if(null != timestampHash) {
				signedDoc.setTimestampHash(new ByteKey(timestampHash));
			}
			// Specify, which value (SHA-256 or SHA-1) is to be archived
			signedDoc.setAlgorithmRef(useSha256 ? EvidenceRecord.LEVEL_TWO : EvidenceRecord.LEVEL_ONE);

			Logger.logDump("Hash tree entry: sighash=" + HexUtil.toHex(sigHash) +
					", docHash=" + HexUtil.toHex(mdSha256) +
					", timestampHash=" + HexUtil.toHex(timestampHash));

			// If the hash already exists in the archive, we will not overwrite it.
			if (doBatch) {
				signedDocsHashEntries.add(signedDoc);
			} else {
				boolean insertFailed = false;
				try {
					// Entries are flagged active only when their IDs are collected or related
					// hashes are stored.
					signedDoc.setActive( collectDocIds || hasRelatedHashes );
					assigner.insert(signedDoc, con);
					if(collectDocIds || hasRelatedHashes) {
						signedDocHashIDs[i] = signedDoc.getId();
					}
				}
				catch (Exception e) {
					insertFailed = true;
					if(! isSqlRetryable(e)) {
						Logger.logException(e);
						throw new SecSignerException(115,
								"Die Signatur kann nicht im Hashwert-Archiv gespeichert werden: " + e.getMessage());
					}
					// else there is already a SignedDocHash in the hash tree archive with this hash
	
					if(failIfSigExists) {
						Logger.logException(e);
						throw new SecSignerException(4040,
								"Die Signatur gibt es bereits im Hashwert-Archiv. Hash='" +
								HexUtil.toHex(sigHash) + "'.");
					}
	
					Logger.logTrace("Signature already exists in long term archive. Leaving it unchanged.");
					// Find out whether this is the same hash
					if(collectDocIds) {
						signedDocHashIDs[i] = resolveExistingSignature(assigner, sigHash, mdSha256, overHashId, con);
					}
				}
				// After a duplicate, no related hashes are stored, because the existing entry may
				// already have its own.
				if(! insertFailed && hasRelatedHashes) {
					storeRelatedHashes(relatedHashes, signedDocHashIDs[i], con);
				}
			}
		}
		if(doBatch) {
			try {
				insertIterator(new SignedDocHash(), signedDocsHashEntries.iterator(), false, 100, con, true);
			}
			catch (Exception e) {
				if(! isSqlRetryable(e)) {
					Logger.logException(e);
					throw new SecSignerException(115,
							"Eine Signatur kann nicht im Hashwert-Archiv gespeichert werden: " + e.getMessage());
				}
				// else there is already a SignedDocHash in the hash tree archive with one of these hashes
				if(failIfSigExists) {
					Logger.logException(e);
					throw new SecSignerException(4040,
							"Eine Signatur gibt es bereits im Hashwert-Archiv.");
				}
	
				// Store the signatures again one by one
				signedDocHashIDs = storeSignatures(signature, detachedSigFile, documentHash, relatedHashes,
						timestampHash, failIfSigExists, overHashId, collectDocIds, con, false);
			}
		}
		// Collected IDs must exist, but entries that stayed 0 after a duplicate without
		// collectDocIds are not checked.
		if(collectDocIds && (null == signedDocHashIDs || signedDocHashIDs.length == 0)) {
			throw new SecSignerException("SignedDocHashID is still null.");
		}
		return signedDocHashIDs;
	}

	/**
	 * Tests whether a signature related hash exists and if it does, returns its SignedDocHash ID.
	 * @param relatedHash the hash to be looked for
	 * @param connection a data base connection.
	 * @return the SignedDocHash ID of the first matching related hash, or null.
	 * @throws SecSignerException
	 */
	private final Long findRelatedHashId(final byte[] relatedHash, Connection connection)
			throws SecSignerException {
		SigRelatedHashDao relatedHashDao = new SigRelatedHashDao(context, session);
		SigRelatedHash sampleRelatedSig = new SigRelatedHash();
		sampleRelatedSig.setSigRelatedHash(new ByteKey(relatedHash));
		List<SigRelatedHash> relatedSigs = null;
		try {
			relatedSigs = relatedHashDao.findByExample(sampleRelatedSig, connection);
		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException(115,
					"Could not retrieve the signature related hash " + HexUtil.toHex(relatedHash)  +
					" from the database: " + e.getMessage());
		}
		int countRelSigs = relatedSigs.size();
		Long searchHashId = null;
		if(0 == countRelSigs) {
			return null;
		}
		if (1 != countRelSigs) {
			Logger.logWarning("Found " + countRelSigs +
				" rows in the database for the signature related hash " + HexUtil.toHex(relatedHash)  +
				". Will select the first of them to create the evidence record.");
		}
		// When several rows match, the first one returned decides which entry the evidence record
		// is built for.
		searchHashId = relatedSigs.get(0).getSignedDocHashId();
		return searchHashId;
	}

	/**
	 * Stores the given hashes as SigRelatedHash.
	 * @param relatedHashes list of hashes to be archived
	 * @param masterHashId database ID of the SignedDocHash to which these hashes belong
	 * @param connection a database connection
	 * @throws SecSignerException
	 */
	private final void storeRelatedHashes(final byte[][] relatedHashes,
			final Long masterHashId, Connection connection) throws SecSignerException {
		final SigRelatedHashDao sigRelatedHashDao = new SigRelatedHashDao(context, session);
		for (byte[] relHash : relatedHashes) {
			Logger.logDump("Hash tree entry: related hash=" + HexUtil.toHex(relHash));
			SigRelatedHash sigRelatedHash = new SigRelatedHash();
			sigRelatedHash.setSigRelatedHash(new ByteKey(relHash));
			sigRelatedHash.setSignedDocHashId(masterHashId);
			try {
				sigRelatedHashDao.insert(sigRelatedHash, connection);
			} catch (Exception e) {
				Logger.logException(e);
				throw new SecSignerException(115,
						"Could not store the signature related hashes in the hash tree archive: " + e.getMessage());
			}
		} // for hash in relatedHashes
	}

	//------------------------------------------------------------------------
	/**
	 * Looks up the already archived entry for a signature hash and returns its ID
	 * if it belongs to the same document hash.
	 */
	private static long resolveExistingSignature(SignedDocHashIdAssigner assigner,
			byte[] sigHash, byte[] mdSha256, Long hashGroupId, Connection con)
			throws SecSignerException {
		SignedDocHash signedDoc = new SignedDocHash();
		signedDoc.setOverHashId(hashGroupId);
		signedDoc.setSigHash(new ByteKey(sigHash));
		signedDoc.setCounter(0);
		List<SignedDocHash> lExisting = null;
		try {
			lExisting = (List)assigner.findByExample(signedDoc, con);
		} catch(Exception e) {
			Logger.logException(e);
			throw new SecSignerException(115,
					"Die Signatur kann nicht im Hashwert-Archiv gespeichert werden, da ein Fehler bei der Suche nach Kollisionen aufgetreten ist: " + e.getMessage());
		}
		if(lExisting.isEmpty()) {
			throw new SecSignerException(115,
					"Old signature could not be found, " +
					"although it caused a unique-index-violation before. Sighash= " +
					HexUtil.toHex(sigHash));
		}
		if(1 != lExisting.size()) {
			throw new SecSignerException(115,
					"Old signature found " + lExisting.size() +
					" times. Sighash= " + HexUtil.toHex(sigHash));
		}
		SignedDocHash oldHash = lExisting.get(0);
		ByteArray existingMdAA = oldHash.getDocHash();
		byte[] oldDocHash = null;
		if(null != existingMdAA) {
			oldDocHash = existingMdAA.getBytes();
		}
		// An existing entry counts as the same signature only if its document hash also matches. A
		// sigHash collision with a different document is reported as status 4040.
		if(Arrays.equals(oldHash.getSigHash().getBytes(), sigHash) &&
				Arrays.equals(oldDocHash, mdSha256)) {
			return oldHash.getId();
		}
		throw new SecSignerException(4040,
				"Der Signatur-Hashwert existiert schon im Hasharchiv, aber für ein anderes Dokument. " +
				"Alter sigHash " + HexUtil.toHex(oldHash.getSigHash().getBytes()) + ", neuer sigHash " +
				HexUtil.toHex(sigHash) + ", old docHash " + ((null == oldHash.getDocHash()) ?
						"is null" : HexUtil.toHex(oldHash.getDocHash().getBytes())) + ", new docHash " +
				HexUtil.toHex(mdSha256));
	}


	/**
	 * Calculates the number of signatures related to a {@link SigDocOverHash}
	 * and its descendants and updates their {@link SigDocOverHash#getLicHashCount()}
	 * accordingly.
	 * @param overHash the given {@link SigDocOverHash}
	 * @param connection the data base connection
	 * @return the total number of signatures
	 * @throws SecSignerException
	 * @throws SQLException
	 * @throws BoException
	 */
	private final long calculateOverHashTotal(final SigDocOverHash overHash,
		Connection connection)
		throws SecSignerException, SQLException, BoException {
		long signatureCount = 0;
		Long docHashTotal = overHash.getLicHashCount();
		// If the count is already stored, it is returned unchanged.
		if (null == docHashTotal) {
			docHashTotal = 0L;
			if (overHash.getTreeLevel().intValue() == 0) {
				// Lowest level: count the SignedDocHash entries of both organizations
				SignedDocHash curHash = new SignedDocHash();
				curHash.setDmsDocId(overHash.getId());
				curHash.setOrgId(1L);
				// Level zero counts the entries of organizations 1 and 2 only. Time-stamp-only
				// entries stored with orgId 9 are not counted.
				Long sigCount = countBo(curHash, connection);
				curHash.setOrgId(2L);
				Long tsCount = countBo(curHash, connection);
				docHashTotal += sigCount.longValue() + tsCount.longValue();
			}
			else {
				// The higher levels are calculated from the lower levels.
				// If the lower levels do not have any value yet, we calculate it.
				SigDocOverHash submittedOverHash = new SigDocOverHash();
				submittedOverHash.setParentOverHashId(overHash.getId());
				List<SigDocOverHash> lLowerLevelHashes = findByExample(submittedOverHash, connection);
				for (SigDocOverHash lowerLevelHash : lLowerLevelHashes) {
					Long lowerLHC = lowerLevelHash.getLicHashCount();
					if (null == lowerLHC) {
						// We need to select the value and store it for future needs.
						SignedDocHash lowerSignedHash = new SignedDocHash();
						lowerSignedHash.setDmsDocId(lowerLevelHash.getId());
						lowerSignedHash.setOrgId(1L);
						Long sigCount = countBo(lowerSignedHash, connection);
						lowerSignedHash.setOrgId(2L);
						Long tsCount = countBo(lowerSignedHash, connection);
						lowerLHC = Long.valueOf(sigCount.longValue() + tsCount.longValue());

						// update the SigDocOverHash
						SigDocOverHash oh4Select = new SigDocOverHash();
						oh4Select.setId(lowerLevelHash.getId());
						SigDocOverHash oh4Update = new SigDocOverHash();
						oh4Update.setLicHashCount(lowerLHC);
						update(oh4Update, oh4Select, connection);
					}
					// Child counts are cached as they are computed, so the next run reads them
					// instead of counting again.
					docHashTotal += lowerLHC;
				}
			}
			// update the SigDocOverHash
			SigDocOverHash oh4Select = new SigDocOverHash();
			oh4Select.setId(overHash.getId());
			SigDocOverHash oh4Update = new SigDocOverHash();
			oh4Update.setLicHashCount(docHashTotal);
			update(oh4Update, oh4Select, connection);

		}
		signatureCount = docHashTotal;
		return signatureCount;
	}

	/**
	 * Counts the signature hashes of all organizations from now until one year later.
	 * @param con the data base connection
	 * @return the response containing the count
	 * @throws SQLException 
	 * @throws SecSignerException 
	 * @throws DisallowedAttributeException 
	 * @throws AttributeNotFoundException 
	 * @throws BoException 
	 */
	public ScheduledJobResponse countSignatureHashes(Connection con)
		throws SQLException, SecSignerException, AttributeNotFoundException,
		DisallowedAttributeException, BoException {
		Date now = DateUtil2.now();
		Calendar nextYear = new GregorianCalendar();
		nextYear.setTime(now);
		nextYear.add(Calendar.YEAR, 1);
		Date end = nextYear.getTime();
		int signatureCount = 0;
		// For each organization, add the number of signatures
		for(Org org : OrgDao.readOrgList(context, con)) {
			OrgSigHashCountRequest sigHashReq = new OrgSigHashCountRequest(org.getId(),
					now, end, false);
			ScheduledJobResponse countResp = countOverSignatures(con, sigHashReq);
			// The hash count travels in ScheduleId. Summing it into an int can overflow with very
			// large archives.
			signatureCount += countResp.getScheduleId().intValue();
		}
		ScheduledJobResponse responseStub = new ScheduledJobResponse();
		responseStub.setScheduleId(Long.valueOf(signatureCount));
		responseStub.setScheduledAt(now);
		responseStub.setStatusCode(0);
		responseStub.setStatusMsg("OK");
		return responseStub;
	}

	/**
	 * Looks whether a given signature can be found in the hash tree archive and
	 * returns the over hash IDs assigned to it.
	 * @param sigHash the signature, it is hashed with SHA-256 before searching.
	 * @param treeIndex the tree index
	 * @param con a data base connection
	 * @return an array containing the over hash IDs, or null if the signature is not archived.
	 * @throws SecSignerException if the signature is null or found several times.
	 * @throws SQLException if data base access failed.
	 */
	public Long[] findOverSignatureIds(byte[] sigHash, Long treeIndex, Connection con)
		throws SecSignerException, SQLException {
		if(null == sigHash) {
			throw new SecSignerException("No signature data submitted");
		}
		Sha256Digest sigHashCalc = new Sha256Digest();
		sigHashCalc.update(sigHash);
		sigHash = sigHashCalc.doFinal();
		SignedDocHashIdAssigner assigner = new SignedDocHashIdAssigner(context, session);
		SignedDocHash curSig = new SignedDocHash();
		curSig.setOverHashId(treeIndex);
		curSig.setSigHash(new ByteKey(sigHash));
		List<SignedDocHash> lSigs = assigner.findByExample(curSig, con);
		int hashCount = lSigs.size();
		if(0 == hashCount) {
			return null;
		} else if(1 < hashCount) {
			// More than one row for a hash in one tree is rejected, so the result has at most one
			// element.
			throw new SecSignerException("No siganture data submitted");
		}
		List<Long> oversigIds = new LinkedList<Long>();
		for(SignedDocHash oldSig : lSigs) {
			Long docId = oldSig.getDmsDocId();
			if(null == docId) {
				Logger.logWarning("OverhashID of signedDocHash " + oldSig.getId() +
						" is null. Should be SigDocOverHash.NULL_SIGDOCOVERHASHID.");
				docId = SigDocOverHash.defaultValue;
			}
			// Entries without an over hash yet are left out, so an archived but still unhashed
			// signature gives an empty array, not null.
			if (docId != SigDocOverHash.defaultValue) {
				oversigIds.add(docId);
			}
		}
		return oversigIds.toArray(new Long[0]);
	}

	/**
	 * Generates the encoded evidence records for a signature hash, document hash
	 * or time stamp hash.
	 * @param request the request containing at least one of the hashes
	 * @param overHashId the tree index to search in
	 * @param con the shared data base connection
	 * @return a CertificateListResponse containing the encoded evidence records and their over hash IDs
	 * @throws SQLException 
	 */
	public CertificateListResponse getOverSignaturesForDocument(
		OverSignaturesRequest request, Long overHashId, Connection con)
		throws SQLException {
		CertificateListResponse response = new CertificateListResponse();
		byte[] sigHash = null, docHash = null, tspHash = null;
		if(null == request) {
			String errMsg = "missing 'welroren.secpki.bo.reqGetOverSignaturesForDocument' in request";
			Logger.logInfo(errMsg);
			response.setStatusCode(105);
			response.setStatusMsg(errMsg);
			return response;
		}
		else {
			sigHash = request.getHashes();
			docHash = request.getSignatures();
			tspHash = request.getCertificate();
		}
		// Either one hash is required
		if(null == sigHash && null == docHash && null == tspHash) {
			String errMsg = "Signature hash, document hash or timestamp hash has to be set in the request.";
			Logger.logInfo(errMsg);
			response.setStatusCode(105);
			response.setStatusMsg(errMsg);
			return response;
		}

		List<byte[]> encodedSignatureEvidences = new ArrayList<byte[]>();
		List<Long> overHashIDs = new ArrayList<Long>();
		try {
			Map<Long, List<ArchiveTimeStamp>> archiveTimeStampChains =
				findArchiveChains(sigHash, docHash, tspHash, overHashId, con);
			for(Map.Entry<Long, List<ArchiveTimeStamp>> archiveTimeStampEntry : archiveTimeStampChains.entrySet()) {
				overHashIDs.add(archiveTimeStampEntry.getKey());
				List<ArchiveTimeStamp> archiveTimeStamps = archiveTimeStampEntry.getValue();
				EvidenceRecord evidenceRecord = new EvidenceRecord(
					archiveTimeStamps.toArray(new ArchiveTimeStamp[0]));
				try {
					encodedSignatureEvidences.add(evidenceRecord.getEncoded());
				}
				catch(Exception e) {
					throw new SecSignerException(2005,
						"Could not encode the hash tree for the given signature hash: " + e.getMessage());
				}
			}
		}
		catch(SecSignerException e) {
			Logger.logInfo(e.getMessage());
			response.setStatusCode(e.getStatus());
			response.setStatusMsg(e.getMessage());
			return response;
		}
		Logger.logTrace("Preparing the response containing " + encodedSignatureEvidences.size() + " evidence records.");
		response.setEncodedCerts(encodedSignatureEvidences.toArray(new byte[][]{}));
		response.setSerialNumbers(overHashIDs.toArray(new Long[]{}));
		response.setStatusCode(0);
		response.setStatusMsg("OK");
			
		return response;
	}

	/**
	 * Locates the archive time stamp chains for a given signature hash,
	 * document hash or time stamp hash.
	 * @param sigHash the signature hash, may be null
	 * @param docHash the document hash, may be null
	 * @param tspHash the time stamp hash, may be null
	 * @param overHashId the tree index to search in
	 * @param con the shared data base connection
	 * @return the archive time stamp chains mapped by their over hash ID.
	 * @throws SecSignerException if the hash cannot be found or has no archive time stamp yet.
	 * @throws SQLException
	 */
	private final Map<Long, List<ArchiveTimeStamp>>  findArchiveChains(byte[] sigHash, byte[] docHash, byte[] tspHash, Long overHashId, Connection con)
			throws SecSignerException, SQLException {
		SignedDocHashIdAssigner assigner = new SignedDocHashIdAssigner(context, session);
		SignedDocHash curSHash = new SignedDocHash();
		curSHash.setOverHashId(overHashId);
		if(null != sigHash) {
			Logger.logTrace("Looking for signature hash " + HexUtil.toHex(sigHash));
			curSHash.setSigHash(new ByteKey(sigHash));
		}
		if(null != docHash) {
			Logger.logTrace("Looking for document hash " +HexUtil.toHex(docHash));
			curSHash.setDocHash(new ByteKey(docHash));
		}
		if(null != tspHash) {
			Logger.logTrace("Looking for timestamp hash " + HexUtil.toHex(tspHash));
			curSHash.setTimestampHash(new ByteKey(tspHash));
		}
		
		List<SignedDocHash> lSigDocs = assigner.findByExample(curSHash, con);
		int hashCount = lSigDocs.size();
		if(0 == hashCount) {
			Long searchHashId = null;
			// If this signature has been searched with the sigHash, then try to find
			// a related hash with that value.
			if(null != sigHash) {
				searchHashId = findRelatedHashId(sigHash, con);
			}
			if(null == searchHashId) {
				throw new SecSignerException(4037,
						"The searched hash could not be found in the hash tree archive.");
			}
			SignedDocHash searchSigHash = new SignedDocHash();
			searchSigHash.setId(searchHashId);
			lSigDocs = assigner.findByExample(searchSigHash, con);
			hashCount = lSigDocs.size();
			// The related hash gives exactly one SignedDocHash ID, so a result other than one row
			// means a dangling reference.
			if (1 != hashCount) {
				throw new SecSignerException("There is no SignedDocHash with ID " + searchHashId +
						" although there is an entry in SigRelatedHash referencing it.");
			}
		}
		Map<Long, List<ArchiveTimeStamp>> archiveTimeStampChains = new HashMap<Long, List<ArchiveTimeStamp>>();
		for (int i = 0; i < hashCount; i++) {
			// The loop goes past broken matches and throws only the error of the last match, so
			// the result is empty only when the last match fails as well.
			boolean lastHash = ((i + 1) == hashCount);
			SignedDocHash curSigDoc = lSigDocs.get(i);
			Long docId = curSigDoc.getDmsDocId();
			if(null == docId) {
				Logger.logWarning("OverhashID of signedDocHash " + curSigDoc.getId() +
						" is null. Should be SigDocOverHash.NULL_SIGDOCOVERHASHID.");
				docId = SigDocOverHash.defaultValue;
			}
			// The value for "no over hash yet" is checked with a reference comparison on Long.
			if (docId == SigDocOverHash.defaultValue) {
				String errMsg = "Der gesuchte Hashwert wurde im Hashwert-Archiv " +
					(hashCount > 1 ? hashCount  + " mal " : "")+
					"gefunden, aber es gibt" +
					(hashCount > 1 ? " für die Fundstelle " + i : "") +
					" noch keinen Überhashwert und damit auch keine Übersignatur (Zeitstempel).";
				if(lastHash) {
					throw new SecSignerException(4048, errMsg);
				}
				else {
					continue;
				}
			}
			Logger.logTrace("Getting the archive timestamp sequence for overhash ID " + docId);
			try {
				// The map is keyed by the raw DmsDocId, not by the substituted docId. Entries with
				// a null ID never reach this line because the substituted null value makes the
				// loop continue first.
				archiveTimeStampChains.put(curSigDoc.getDmsDocId(),
						buildArchiveTimeStampChain(docId, assigner, overHashId, con));
			}
			catch(Exception e) {
				String errMsg = "Could not build the archive timestamp sequence for overhash ID " + docId
						+ ": " + e.getMessage();
				Logger.logError(errMsg);
				Logger.logException(e);
				// Only the error for the last hash is thrown.
				if(lastHash) {
					if(e instanceof SecSignerException) {
						throw (SecSignerException)e;
					}
					else {
						throw new SecSignerException(115, errMsg);
					}
				}
			}
		}
		return archiveTimeStampChains;
	}
	
	/**
	 * Constructs the sequence of archive time stamps
	 * for a given hash tree or sub-tree.
	 * @param overHashId start node of the hash tree or sub-tree from the hash tree archive
	 * @param assigner data access object for the database
	 * @param treeIndex index of the hash tree archive to be used
	 * @return chain of archive time stamps that prove the non-repudiation of the given hash value
	 * @throws SecSignerException
	 * @throws SQLException
	 */
	private final List<ArchiveTimeStamp> buildArchiveTimeStampChain(long overHashId,
		SignedDocHashIdAssigner assigner, Long treeIndex, Connection con)
		throws SecSignerException, SQLException {
		// First, create a hash tree over all signatures beneath this node
		HashTreeLevel hashTree = null;
		try {
			// Add all hashes from this archive
			hashTree = buildHashTree(overHashId, assigner, con);
			// Extend the tree upward
			hashTree = extendHashTree(overHashId, hashTree, assigner, con);
		} catch(Exception e) {
			throw new SecSignerException(115,
				"Data base inconsistent: " + e.getMessage());
		}

		// Then, get the time stamp from that tree
		final SigDocOverSigDao sigDocOverSigDao = new SigDocOverSigDao(context, session);
		final SigDocOverSig sigDocOverSig = new SigDocOverSig();
		sigDocOverSig.setSigDocOverHashId(hashTree.getId());
		final List<SigDocOverSig> lSigDocOverSig = sigDocOverSigDao.findByExample(sigDocOverSig, con);
		int countTimeStamps = lSigDocOverSig.size();
		if(countTimeStamps < 1) {
			throw new SecSignerException(4037,
				"There is no archive time stamp for the searched hash value in the hash tree archive yet.");
		}
		else if(countTimeStamps > 1) {
			throw new SecSignerException(115,
				"There are " + countTimeStamps +
				" archive time stamps for the searched hash value in the hash tree archive yet.");
		}
		// Retrieve the archive time stamp sequence for the hash tree
		List<SigDocOverSig> lParentTSs;
		try {
			lParentTSs = findParentOverSignatures(lSigDocOverSig.get(0), con);
		} catch(Exception e) {
			throw new SecSignerException(115,
				"Archive time stamp chain could not be retrieved: " + e.getMessage());
		}

		// Copy the archive time stamps to a result list
		final int timeStampCount = lParentTSs.size();
		final List<ArchiveTimeStamp> archiveTimeStamps = new ArrayList<ArchiveTimeStamp>();
		byte[] lastTimeStampHash = null;
		for(int i = 0; i < timeStampCount; ++i) {
			// Only the first archive time stamp carries the reduced hash tree. Later ones in the
			// chain cover the previous time stamp and therefore have none.
			HashTreeLevel curHashTree = (0 == i) ? hashTree : null;
			final byte[] timeStampBytes = lParentTSs.get(i).getOverSig();
			TimeStampToken curTimeStamp = null;
			try {
				curTimeStamp = new TimeStampToken(new ByteArrayInputStream(timeStampBytes));
			} catch(Exception e) {
				throw new SecSignerException(2016,
						"Cound not parse a time stamp over the hash tree for the given signature hash: " + e.getMessage());
			}
			// The SHA-256 hash of the newest time stamp is searched as a signature hash. A
			// time-stamp-only entry stored by storeSignatures hashes the same value, so a renewal
			// chain can be appended.
			if(i == timeStampCount-1) {
				// The hash of the last time stamp is used to find a hash tree
				// that contains that time stamp.
				final Sha256Digest timeStampHashCalc = new Sha256Digest();
				timeStampHashCalc.update(timeStampBytes);
				lastTimeStampHash = timeStampHashCalc.doFinal();
			}
			// Add the current time stamp to the result list
			final ArchiveTimeStamp curTimeStampAT = new ArchiveTimeStamp(curHashTree, curTimeStamp);
			archiveTimeStamps.add(curTimeStampAT);
		} // for each archive time stamp

		// Now find out whether another evidence record protects the last time stamp in the list above:
		Logger.logTrace("Looking for a hash tree entry for the timestamp with SHA-256 hash " +
				HexUtil.toHex(lastTimeStampHash) + ".");
		Map<Long, List<ArchiveTimeStamp>> nextArchiveTimeStampChains;
		try {
			nextArchiveTimeStampChains =
				findArchiveChains(lastTimeStampHash, null, null, treeIndex, con);
		}
		catch(SecSignerException e) {
			// Only the "not found" status ends the chain quietly. Any other failure, such as a
			// duplicate time stamp, is rethrown.
			if(e.getStatus() == 4037) {
				Logger.logTrace("There is no ArchiveTimeStampChains for the hash tree entry for the timestamp with SHA-256 hash " +
					HexUtil.toHex(lastTimeStampHash) + ".");
				nextArchiveTimeStampChains = null;
			}
			else {
				throw e;
			}
		}
		int countNextAtChains = null == nextArchiveTimeStampChains ? 0 : nextArchiveTimeStampChains.size(); 
		if(countNextAtChains > 0) {
			if(countNextAtChains > 1) {
				throw new SecSignerException("There are " + countNextAtChains +
					" ArchiveTimeStampChains for the hash tree entry for the timestamp with SHA-256 hash " +
					HexUtil.toHex(lastTimeStampHash) + ".");
			}
			// Add all the archive time stamps from the next chain into our own list.
			List<ArchiveTimeStamp> nextArchiveTimeStamps = nextArchiveTimeStampChains.values().iterator().next();
			archiveTimeStamps.addAll(nextArchiveTimeStamps);
			Logger.logVerbose("Added " + nextArchiveTimeStamps.size() + " ArchiveTimeStamps for " +
				"the hash tree entry of the timestamp with SHA-256 hash " + HexUtil.toHex(lastTimeStampHash) + ".");
		}
		return archiveTimeStamps;	
	}
	
	/**
	 * Starting from a given over signature, retrieve all over signatures referenced by it and its successors.
	 * @param theTimeStamp the first archive time stamp over the hash tree
	 * @param con the data base connection
	 * @return the list of archive time stamps
	 * @throws SQLException
	 * @throws SecSignerException
	 */
	private final List<SigDocOverSig> findParentOverSignatures(SigDocOverSig theTimeStamp, Connection con)
		throws SQLException, SecSignerException {
		final SigDocOverSigDao sigDocOverSigDao = new SigDocOverSigDao(context, session);
		List<SigDocOverSig> tspPositions = new ArrayList<SigDocOverSig>();
		SigDocOverSig curTimeStamp = theTimeStamp;
		tspPositions.add(curTimeStamp);
		Long sigDocOverOverSigId;
		// Follows OverOverSigId links from the oldest time stamp to the newest renewal. There is
		// no loop guard here, so a cyclic reference keeps this walk going without end.
		while(null != (sigDocOverOverSigId = curTimeStamp.getOverOverSigId())) {
			SigDocOverSig curParentTsp = new SigDocOverSig();
			curParentTsp.setId(sigDocOverOverSigId);
			List<SigDocOverSig> lParentTSs = sigDocOverSigDao.findByExample(curParentTsp, con);
			// Exactly one referenced time stamp should exist.
			if (lParentTSs.isEmpty()) {
				throw new SecSignerException("Referenced parent over-signature not found in " +
						"the long term hash archive. ID=" + sigDocOverOverSigId);
			}
			if (lParentTSs.size() > 1) {
				throw new SecSignerException("Referenced parent over-signature found several times in " +
						"the long term hash archive. ID=" + sigDocOverOverSigId);
			}
			curTimeStamp = lParentTSs.get(0);
			tspPositions.add(curTimeStamp);
		}
		return tspPositions;
	}

	/**
	 * Builds a sub-tree of the SignedDocHash entries archived below the given over hash.
	 * 
	 * @param overHashId lowest node of the sub-tree in the hash tree archive
	 * @param assigner data access object for the database
	 * @return signature hash tree or sub-tree of the given node
	 * @throws SecSignerException
	 * @throws SQLException
	 */
	private final HashTreeLevel buildHashTree(final long overHashId,
			SignedDocHashIdAssigner assigner, Connection con)
			throws SecSignerException, SQLException, BoException {
		// Find out which hashes belong to the selected over hash
		final SignedDocHash searchSignedDoc = new SignedDocHash();
		searchSignedDoc.setDmsDocId(overHashId);
		searchSignedDoc.setCode("SignedDocHashID ASC");
		final List<SignedDocHash> signedDocHashList = assigner.findByExample(searchSignedDoc, con);
		if(signedDocHashList.isEmpty()) {
			throw new SecSignerException("No SignedDocHashes found with overHashId " + overHashId +
					" in the long term hash archive.");
		}
		final List<HashTreeLeaf> hashLeaves = Collections.synchronizedList(new LinkedList<HashTreeLeaf>());
		final SigRelatedHashDao sigRelHashDao = new SigRelatedHashDao(context, session);
		// Get the sigRelatedHashes at once. If selectRelatedHashes returns null,
		// the related hashes are selected separately for each SignedDocHash.
		final Map<Long, LinkedList<SigRelatedHash>> relatedHashesList =
				selectRelatedHashes(signedDocHashList, sigRelHashDao, con);
		// Create HashTreeLeaves for all these hashes
		Long lastSignedDocHashId = null;
		for (SignedDocHash signedDocHash : signedDocHashList) {
			// test if ascending sort order is true
			final Long curSignedDocHashId = signedDocHash.getId();
			// The leaf order must match the order used when the over hash was computed. A gap or a
			// wrong sort is rejected here instead of producing a tree with a different root hash.
			if((null != lastSignedDocHashId) && (null != curSignedDocHashId) &&
					(lastSignedDocHashId.intValue() >= curSignedDocHashId.intValue())) {
				throw new SecSignerException("The hash tree cannot be exported, " +
						"because the signature hashes delivered by the data base " +
						"are not in ascending order. ID " +
						curSignedDocHashId + " followed after ID " + lastSignedDocHashId +
						". Maybe a SignedDocHash was removed from the data base or the " +
						"orderby did not work.");
			}
			lastSignedDocHashId = curSignedDocHashId;
			// Leaves per entry are added in this order: sigHash, docHash, related hashes, then
			// timestamp hash. Changing this order changes the computed root.
			hashLeaves.add(new HashTreeLeaf(signedDocHash.getSigHash().getBytes(), null,
				ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1)));
			final ByteKey docHashBA = signedDocHash.getDocHash();
			if(null != docHashBA) {
				hashLeaves.add(new HashTreeLeaf(docHashBA.getBytes(), null,
					ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1)));
			}

			Collection<SigRelatedHash> relatedHashesCollection;
			if(null == relatedHashesList) {
				relatedHashesCollection = sigRelHashDao.findByHashId(signedDocHash.getId(), con);
			}
			else {
				relatedHashesCollection = relatedHashesList.get(curSignedDocHashId);
			}
			if(null != relatedHashesCollection) {
				for(SigRelatedHash curRelatedHash : relatedHashesCollection) {
					hashLeaves.add(new HashTreeLeaf(curRelatedHash.getSigRelatedHash().getBytes(),
							null, ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1)));
				}
			}
			final ByteKey timeStampHashBA = signedDocHash.getTimestampHash();
			if(null != timeStampHashBA) {
				hashLeaves.add(new HashTreeLeaf(timeStampHashBA.getBytes(), null,
					ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1)));
			}
		} // for each SignedDocHash
		return new HashTreeLevel(new ArrayList<HashTreeNode>(hashLeaves), null, ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1));
	}

	/**
	 * Walks up the hash tree archive and inserts the given tree into the trees of
	 * its parent over hashes until an over hash without a parent is reached.
	 * @param overHashId the ID of the over hash of the given sub-tree
	 * @param lowerNodes partially built tree of child nodes
	 * @param assigner access to the data base
	 * @return the hash tree reaching up to the root over hash
	 * @throws SQLException
	 * @throws SecSignerException 
	 */
	private final HashTreeLevel extendHashTree(final long overHashId, HashTreeLevel lowerNodes,
		SignedDocHashIdAssigner assigner, Connection con)
		throws SQLException, SecSignerException {
		Long parentOverHashId = overHashId;
		final SigDocOverHashDao sigDocOverHashDao = new SigDocOverHashDao(context, session);
		while(true) {
			// check whether the over hash exists:
			final SigDocOverHash sigDocOverHash = new SigDocOverHash();
			sigDocOverHash.setId(parentOverHashId);
			Logger.logTrace("Retrieving overhash " + parentOverHashId);
			List<SigDocOverHash> lOverHashes = sigDocOverHashDao.findByExample(sigDocOverHash, con);
			if (lOverHashes.isEmpty()) {
				throw new SecSignerException("Referenced over-hash not found in " +
						"the long term hash archive. ID=" + parentOverHashId);
			}
			int countOverHashes = lOverHashes.size();
			if (countOverHashes > 1) {
				throw new SecSignerException("Referenced over-hash found several times in " +
						"the long term hash archive. ID=" + parentOverHashId);
			}
			final SigDocOverHash curOverHash = lOverHashes.get(0);
			final Long nextParentOverHashId = curOverHash.getParentOverHashId();
			// No parent: this over hash is the root of the tree.
			if(null == nextParentOverHashId) {
				List<SigDocOverHash> lOtherRootNodes = new ArrayList<SigDocOverHash>();
				lOtherRootNodes.add(curOverHash);
				// The root ID is set on the tree that has been extended step by step, so
				// buildArchiveTimeStampChain looks up the time stamp of the top node, not of the
				// starting node.
				lowerNodes.setId(parentOverHashId);
				return lowerNodes;
			}
			else {
				// The parent hash tree is queried to know the over hashes on the same level
				final SigDocOverHash overOverHash = new SigDocOverHash();
				overOverHash.setParentOverHashId(nextParentOverHashId);
				overOverHash.setCode("SigDocOverHashID ASC");
				final List<SigDocOverHash> parentOverHashList = sigDocOverHashDao.findByExample(overOverHash, con);
				final int maxCount = parentOverHashList.size();
				if (0 == maxCount) {
					throw new SecSignerException("Signature over-hash " + parentOverHashId +
							" just disappeared from the long term hash archive.");
				}
				final List<HashTreeNode> parentTreeNodes = new LinkedList<HashTreeNode>();
				// Insert this hash tree into the parent hash tree
				Long lastSigDocOverHashID = null;
				for(SigDocOverHash curParentHash : parentOverHashList) {
					// test if ascending sort order is true
					Long curSigDocOverHashId = curParentHash.getId();
					if((null != lastSigDocOverHashID) && (null != curSigDocOverHashId)) {
						// IDs are compared as int values, so IDs above Integer.MAX_VALUE wrap
						// around and can falsely fail or pass this order check.
						if(lastSigDocOverHashID.intValue() >= curSigDocOverHashId.intValue()) {
							throw new SecSignerException("The hash tree cannot be exported, " +
									"because the overhashes delivered by the data base " +
									"are not in ascending order. ID " +
									curSigDocOverHashId + " followed after ID " + lastSigDocOverHashID +
									". Maybe an OverHash was removed from the data base or the " +
									"orderby did not work.");
						}
						else {
							Logger.logDump("Order of SigDocOverHash is correct, " +
									lastSigDocOverHashID + " followed by " + curSigDocOverHashId);
						}
					}
					lastSigDocOverHashID = curSigDocOverHashId;
					HashTreeNode curNode;
					final int curNodeId = curSigDocOverHashId.intValue();
					// The node being walked up replaces its own leaf among its siblings. All other
					// siblings are represented only by their stored over hash, which gives the
					// reduced hash tree.
					if (curNodeId == parentOverHashId.intValue()) {
						curNode = lowerNodes;
					} else {
						final byte[] hash = curParentHash.getOverHash().getBytes();
						curNode = new HashTreeLeaf(hash, null, ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1));
					}
					parentTreeNodes.add(curNode);
				}
				lowerNodes = new HashTreeLevel(parentTreeNodes, null, ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1));
				parentOverHashId = nextParentOverHashId;
			}
		} // while parent over hashes exist
	} // extendTree

	//------------------------------------------------------------------------
	/**
	 * Speeds up the selection of SigRelatedHash records by not selecting
	 * each row separately.
	 * If the range of the SignedDocHash IDs is at most 50000,
	 * the related hashes are all selected at once.
	 * Otherwise, the calling method will have to select them separately,
	 * and this static method returns null.
	 * @param sigDocHashIdList all SignedDocHash objects corresponding to the searched SigDocOverHashID
	 * @param sigRelHashDao the data access object for the data base
	 * @return the related hashes mapped by SignedDocHash ID, or null
	 * @throws SQLException
	 * @throws BoException 
	 * @throws AttributeNotFoundException 
	 * @throws DisallowedAttributeException 
	 */
	private static Map<Long, LinkedList<SigRelatedHash>> selectRelatedHashes(
		Collection<SignedDocHash> sigDocHashIdList, SigRelatedHashDao sigRelHashDao, Connection con)
			throws SQLException, BoException, DisallowedAttributeException, AttributeNotFoundException {
		// minId starts at Integer.MAX_VALUE, so IDs above that value never lower it. An empty list
		// keeps minId above maxId, and the range test below then passes with a negative
		// difference.
		long minId = Integer.MAX_VALUE;
		long maxId = 0;
		for(SignedDocHash oneEntry : sigDocHashIdList) {
			long id = oneEntry.getId().longValue();
			if(id < minId) {
				minId = id;
			}
			if(id > maxId) {
				maxId = id;
			}
		}
		StringBuilder logTraceMsg = new StringBuilder("The SigRelatedHash entries for the SignedDocHashes in the range from ")
			.append(minId).append(" to ").append(maxId).append(" will ");
		// A span of more than 50000 IDs makes one bulk query too large, and null tells
		// buildHashTree to query each entry on its own. For example, IDs 10 to 50010 are still
		// fetched at once.
		if((maxId - minId) > 50000) {
			logTraceMsg.append("not be selected at once, since the range is too large. Instead, selects for single values will follow.");
			Logger.logTrace(logTraceMsg.toString());
			return null;
		}
		logTraceMsg.append("be selected at once.");
		Logger.logTrace(logTraceMsg.toString());

		Map<Long, LinkedList<SigRelatedHash>> relatedHashesList = sigRelHashDao.groupBySignedDocHashId(minId, maxId, con);
		Logger.logTrace("Retrieved " + relatedHashesList.size() + " SigRelatedHash entries.");
		return relatedHashesList;
	}

	/**
	 * Counts the signature hashes below the level 1 over hashes of an organization
	 * created within a date range, and optionally the over signatures of that organization.
	 * @param con the shared data base connection
	 * @param reqGetOrgSigHashCount specifies the time range, the organization and whether to count over signatures too.
	 * @return the number of hashes and over signatures.
	 */
	public ScheduledJobResponse countOverSignatures(Connection con, OrgSigHashCountRequest reqGetOrgSigHashCount)
		throws AttributeNotFoundException, DisallowedAttributeException, BoException, SecSignerException, SQLException  {
		final ScheduledJobResponse valueObject = new ScheduledJobResponse();
		if(null == reqGetOrgSigHashCount) {
			valueObject.setStatusCode(105);
			valueObject.setStatusMsg("missing object welroren.secpki.bo.ReqGetOrgSigHashCount in request");
			return valueObject;
		}
		Long curOrgId = reqGetOrgSigHashCount.getOrgId();
		if(null == curOrgId) {
			valueObject.setStatusCode(105);
			valueObject.setStatusMsg("missing org ID in request object");
			return valueObject;
		}
		long orgId = curOrgId.longValue();
		// The requested "to" date is read first only to derive the exclusive upper bound one day
		// after it; the variable is then reassigned to the "from" date. Swapping these two lines
		// would make the range start at the "to" date.
		Date fromDate = reqGetOrgSigHashCount.getToDate();
		Date toDate = DateUtils.addDays(fromDate, 1);
		fromDate = reqGetOrgSigHashCount.getFromDate();
		long hashCount = 0;
		long sigCount = 0;
		final SigDocOverHashDao sigDocOverHashDao = new SigDocOverHashDao(context, session);
		final SigDocOverSigDao sigDocOverSigDao = new SigDocOverSigDao(context, session);
		// Select the level 1 over hashes of the organization in the date range
		SigDocOverHash hashReq = new SigDocOverHash();
		hashReq.setOrgId(orgId);
		hashReq.setTreeLevel(1);
		hashReq.addRange("datecreated", 10, fromDate, toDate);
		List<SigDocOverHash> listHashes = sigDocOverHashDao.findByExample(hashReq, con);
		for (SigDocOverHash curHash : listHashes)  {
			long curHashCount = calculateOverHashTotal(curHash, con);
			hashCount += curHashCount;
		}
		// Count the over signatures of the organization between the given dates.
		if( reqGetOrgSigHashCount.getIncludeDeleted() ) {
			SigDocOverSig sigReq = new SigDocOverSig();
			sigReq.addCondition("datecreated", 6, fromDate);
			sigReq.addCondition("datecreated", 8, toDate);
			Long sigDocOverHashId = Long.valueOf(1L);
			// Over signatures matching this sample are excluded from the result
			SigDocOverSig sigToExclude = new SigDocOverSig();
			sigToExclude.setId(sigDocOverHashId);
			sigToExclude.setOverOverSigId(sigDocOverHashId);
			sigToExclude.setSigDocOverHashId(sigDocOverHashId);
			// Rows matching this sample with ID 1 in all three fields are removed from the query
			// result.
			sigReq.remove(sigToExclude);
			List<SigDocOverSig> lSigs = sigDocOverSigDao.findByExample(sigReq, con);
			if(!lSigs.isEmpty()) {
				// Maps the ID of a referenced over signature to the over signature referencing it.
				Map<Long, SigDocOverSig> overSigMap = new HashMap<Long, SigDocOverSig>(lSigs.size());
				for(SigDocOverSig curSig : lSigs) {
					Long oversigId = curSig.getOverOverSigId();
					if(null != oversigId) {
						overSigMap.put(oversigId, curSig);
					}
				}
				for(SigDocOverSig curSig : lSigs) {
					int roundCount = 1;
					// Walk down the chain until an over signature referring to a root over hash is reached.
					while(null == (sigDocOverHashId = curSig.getSigDocOverHashId())) {
						SigDocOverSig lowerSig = overSigMap.get(curSig.getId());
						if(null == lowerSig) {
							throw new SQLException("An inconsistent time stamp chain has been found: " +
								"over signature " + curSig.getId() + " does not refer to " +
								"a root overhash but is not the oversignature for any other oversignature.");
						}
						// A chain longer than 100 links is treated as a loop, because a cycle in
						// the OverOverSigId references would otherwise keep this walk going
						// forever.
						if(++roundCount > 100) {
							throw new SQLException("An inconsistent time stamp chain has been found. " +
								"It contains a loop. Over signature " + curSig.getId() + " " +
								"points to the successor with ID " + curSig.getOverOverSigId() + ".");
						}
						curSig = lowerSig;
					}
					// Check whether the root SigDocOverHash exists
					final SigDocOverHash rootHashWhere = new SigDocOverHash();
					rootHashWhere.setId(sigDocOverHashId);
					List<SigDocOverHash> rootHashList = sigDocOverHashDao.findByExample(rootHashWhere, con);
					int rootHashCount = rootHashList.size();
					if(1 != rootHashCount) {
						throw new SQLException("A time stamp references the root hash " + sigDocOverHashId + ", " +
								"but this hash was found " + rootHashCount + "" +
								" in SecPKI's data base.");
					}
					// count only the timestamps belonging to the selected organization
					if(orgId == rootHashList.get(0).getOrgId().longValue()) {
						++sigCount;
					}
				}
			} // if there was at least one time stamp
		}
		// The over signature count travels in Priority, and the hash count travels in ScheduleId.
		valueObject.setPriority((int)sigCount);
		valueObject.setScheduleId(hashCount);
		valueObject.setStatusCode(0);
		valueObject.setStatusMsg("OK");
		return valueObject;
	}
	
	/**
	 * Imports the hashes and time stamps of an archive time stamp chain into the data base.
	 * Hashes and time stamps already in the data base are skipped.
	 * @param importedChain the chain of archive time stamps to be imported.
	 * @param con the shared data base connection
	 * @throws SecSignerException if an error occurred during the import. 
	 * @throws BoException
	 * @throws SQLException
	 * @throws ParseException 
	 */
	public void importHashTree(ArchiveTimeStampChain importedChain, Connection con)
			throws SecSignerException, BoException, SQLException, ParseException {
		final Long orgId = session.getSessionOrgId();
		// Map all over signatures in the data base by the SHA-256 hash of their encoding
		final SigDocOverSigDao oversigDao = new SigDocOverSigDao(context, session);
		final List<SigDocOverSig> allOverSigs = oversigDao.findByExample(new SigDocOverSig(), con);
		int overSigCount = allOverSigs.size();
		// Every over signature is loaded and hashed once, so the cost of an import grows with the
		// whole table, not with the size of the imported chain.
		final Map<ByteKey, SigDocOverSig> sha256Map = new HashMap<ByteKey, SigDocOverSig>(overSigCount);
		for(SigDocOverSig curSig : allOverSigs) {
			Sha256Digest sha256Calculator = new Sha256Digest();
			sha256Calculator.update(curSig.getOverSig());
			ByteKey sha256OverSigHash = new ByteKey(sha256Calculator.doFinal());
			sha256Map.put(sha256OverSigHash, curSig);
		}
		final CertificateChainValidator validator =
				context.getCertificateValidator(con).getChainValidator(orgId, con);
		final int timeInterval = context.getSettings().getOversigTSPServerFutureTimetolerance();
		ArchiveTimeStamp[] archiveTimeStamps = importedChain.getArchiveTimeStamps();
		final int atsCount = null == archiveTimeStamps ? 0 : archiveTimeStamps.length;
		for(int i = 0; i < atsCount; ++i) {
			// Each time stamp is validated before anything from it is written, so a failing
			// validation stops the import at that index. Entries from earlier indexes stay in the
			// database.
			importedChain.validateTimeStamp(i, validator, timeInterval);
			final ArchiveTimeStamp curArchiveTimeStamp = archiveTimeStamps[i];
			Long rootHashId = null;
			final HashTreeNode hashTree = curArchiveTimeStamp.getHashTree();
			// Look whether we should add a reduced hash tree
			if(null == hashTree) {
				Logger.logTrace("The ArchiveTimeStamp  " + i + " from imported evidence record " +
					"does not contain a reduced hash tree.");
			}
			else {
				final int hashTreeHeight = hashTree.getHeight();
				Logger.logTrace("Get over hashes from imported hash tree with root hash at ArchiveTimeStamp " + i + ".");
				final Integer treeId = importedChain.getTreeIndex();
				// The height is reduced by two so that the direct children of the root land on
				// tree level height-2 and the leaves end below zero. For a tree of height 3 the
				// root is imported at level 1, its children at level 0, and the leaves at -1,
				// where they become SignedDocHash entries.
				rootHashId = importHashTreeNode(hashTree, hashTreeHeight-2,
					orgId, treeId, null, con);
			}

			final TimeStampToken timeStampToken = curArchiveTimeStamp.getDigestInfo();
			if(null == timeStampToken) {
				throw new SecSignerException("Archive time stamp from imported hash tree has no time stamp data.");
			}
			final byte[] timeStampTokenBytes = timeStampToken.getEncoded();
			if(null == timeStampTokenBytes) {
				throw new SecSignerException("Archive time stamp from imported hash tree has no encoded data.");
			}
			final Sha256Digest timeStampHashCalculator = new Sha256Digest();
			timeStampHashCalculator.update(timeStampTokenBytes);
			final byte[] sha256TimeStampHash = timeStampHashCalculator.doFinal();
			final SigDocOverSig existingSigOverSig = sha256Map.get(new ByteKey(sha256TimeStampHash));
			if(null != existingSigOverSig) {
				Logger.logTrace("Archive time stamp " + i + " from imported hash tree already exists in the database.");
			}
			else {
				AlgorithmIdentifier hashAlgorithmIdentifier = null;
				TimeStampToken curDigestInfo = curArchiveTimeStamp.getDigestInfo();
				if(null == curDigestInfo) {
					throw new SecSignerException("Archive time stamp " + i + " from imported hash tree " +
						"has no time stamp data.");
				}
				hashAlgorithmIdentifier = curDigestInfo.getDigestAlgorithm(); 
				if(null == hashAlgorithmIdentifier) {
					hashAlgorithmIdentifier = curArchiveTimeStamp.getAlgorithmIdentifier();
				}
				if(null == hashAlgorithmIdentifier) {
					throw new SecSignerException("Archive time stamp " + i +
						" from evidence record has no algorithm identifier.");
				}
				Integer algoRef;
				if(hashAlgorithmIdentifier.equals(new AlgorithmIdentifier(
						ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1), AsnNull.INSTANCE))) {
					algoRef = EvidenceRecord.TAG_TWO;
				}
				else if(hashAlgorithmIdentifier.equals(new AlgorithmIdentifier(
						ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_14_3_2_26), AsnNull.INSTANCE))) {
					algoRef = EvidenceRecord.TAG_ONE;
				}
				else {
					throw new SecSignerException("Algorithm identifier " + hashAlgorithmIdentifier +
						" from archive time stamp " + i + " is not supported.");
				}

				SigDocOverSig parentSigOverSig = null;
				// With no reduced hash tree, this archive time stamp covers the previous one. The
				// parent is located by its SHA-256 map key, which is why only time stamps whose
				// imprint can match that key are accepted.
				if(null == rootHashId) {
					// Without a hash tree, the time stamp is over a previous archive time stamp.
					final ObjectIdentifier hashAlgorithmOid = curDigestInfo.getHashAlgorithm().getAlgorithm();
					if( ! (hashAlgorithmOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1) ||
						hashAlgorithmOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_2) ||
						hashAlgorithmOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_3) ||
						hashAlgorithmOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_8) ||
						hashAlgorithmOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_9) ||
						hashAlgorithmOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_10) ) ) {
						throw new SecSignerException("The hash tree import only supports SHA-256, " + 
							"SHA-384, SHA-512, SHA3-256, SHA3-384 and SHA3-512 timestamps, not " +
							curDigestInfo.getHashAlgorithm());
					}
					// The previous time stamp has to be in the hash map of over signatures
					final byte[] imprintHash = curDigestInfo.getImprintHash();
					parentSigOverSig = sha256Map.get(new ByteKey(imprintHash));
					if(null == parentSigOverSig) {
						throw new SecSignerException("The archive time stamp " + i +
							" from the imported hash tree refers to a previous archive time stamp " +
							"having the hashed message " + HexUtil.toHex(imprintHash) + ". " +
							"However, no such timestamp could be found in SecPKI's database.");
					}
				}

				// Insert the new archive time stamp
				SigDocOverSig newSigOverSig = new SigDocOverSig();
				newSigOverSig.setAlgorithmRef(algoRef);
				newSigOverSig.setSigDocOverHashId(rootHashId);
				newSigOverSig.setOverSig(timeStampTokenBytes);
				// The DAO timestamp is set to the token's signing time for this insert only and is
				// cleared again below. An exception between the two calls leaves it set on the
				// DAO.
				oversigDao.setTimestamp(curDigestInfo.getSigningTime());
				oversigDao.insert(newSigOverSig, con);
				Long curSigDocOverSigId = newSigOverSig.getId();
				Logger.logTrace("Imported archive time stamp " + i + " created at " +
					curDigestInfo.getSigningTime() + " from hash tree for " +
					((null != parentSigOverSig) ?
						"over sig " + parentSigOverSig.getId() :
						"root hash " + rootHashId) + " " +
					"and assigned ID " + curSigDocOverSigId + ". " +
					"The SHA-256 hash over this timestamp is " + HexUtil.toHex(sha256TimeStampHash) + ".");
				// The new time stamp is added to the map so that a later time stamp in the same
				// chain can find it as its parent.
				sha256Map.put(new ByteKey(sha256TimeStampHash), newSigOverSig);
				if(null != parentSigOverSig) {
					// Set the parent over signature's reference to the over signature created now
					SigDocOverSig whereSig = new SigDocOverSig();
					whereSig.setId(parentSigOverSig.getId());
					SigDocOverSig updateSig = new SigDocOverSig();
					updateSig.setOverOverSigId(curSigDocOverSigId);
					long sigDocUpdated = oversigDao.updateWhere(updateSig, whereSig, con);
					if(1 != sigDocUpdated) {
						throw new SecSignerException("The SQL update of SigDocOverSig " + parentSigOverSig.getId() +
							" to set a reference to SigDocOverSig " + curSigDocOverSigId + " should have changed exactly " +
							"one row but it has changed " +sigDocUpdated + " rows instead.");
					}
				} // if a parent over signature was already there
				oversigDao.setTimestamp(null);
			} // if over signature did not already exist
		} // for each archive timestamp
	}

	/**
	 * Imports a node of a hash tree from an archive time stamp and its children.
	 * Nodes above level zero become SigDocOverHash entries, leaves become SignedDocHash entries.
	 * @param hashTree the node to be imported
	 * @param timeStampHeight the tree level of the node; below zero for leaves
	 * @param orgId the ID of the organization
	 * @param treeId the tree index of the imported chain
	 * @param parentOverHashId the parent node to attach the tree to
	 * @param con the database connection
	 * @return the ID of the SigDocOverHash entry, or null for leaves
	 * @throws BoException
	 * @throws SecSignerException
	 * @throws SQLException
	 */
	private final Long importHashTreeNode(HashTreeNode hashTree,
		final int timeStampHeight, final Long orgId, Integer treeId, final Long parentOverHashId,
		Connection con)
			throws BoException, SecSignerException, SQLException {
		// Leaves are reached only through the recursion below, which always passes the ID of the
		// node just imported or found, so a null parent here means the import started at a
		// negative height.
		if(timeStampHeight < 0) {
			Objects.requireNonNull(parentOverHashId, 
					"SignedDocHash entries cannot be inserted without an overhashId during the hash tree import.");
			HashTreeLeaf leaf = (HashTreeLeaf)hashTree;
			if(leaf.isValid()) {
				byte[] sigHash = leaf.getHash();
				byte[] docHash = leaf.getLeftHash();
				byte[] tspHash = leaf.getRightHash();
				byte[][] relatedHashes = leaf.getChainHashes();
				Long itemCount = Long.valueOf(1);
				Integer itemCounter = leaf.getPosition();
				if(null != itemCounter) {
					itemCount = Long.valueOf(itemCounter);
				}
				// The leaf position is passed as overHashId and the parent node ID as the DMS
				// document ID, matching how buildHashTree finds leaves by DmsDocId. allowDuplicate
				// is true, so an existing sigHash is stored again with an increased counter
				// instead of being skipped.
				storeSignedHash(sigHash, docHash, tspHash, relatedHashes, itemCount, orgId, false, true, parentOverHashId, con);
			}
			return null;
		}
		else {
			// Get the OverHash for this node:
			byte[] overHash = null;
			if(hashTree instanceof HashTreeLevel) { 
				overHash = ((HashTreeLevel)hashTree).getRelevantHash();
			}
			else {
				overHash = ((HashTreeLeaf)hashTree).getHash();
			}
			final SigDocOverHashDao sigDocOverHashDao = new SigDocOverHashDao(context, session);
			int countSubHashes = hashTree.getChildCount();
			// Look for an existing over hash with the same values
			final SigDocOverHash curOverHash = new SigDocOverHash();
			curOverHash.setOverHash(new ByteKey(overHash));
			curOverHash.setParentOverHashId(parentOverHashId);
			curOverHash.setTreeLevel(timeStampHeight);
			curOverHash.setAlgorithmRef(treeId);
			curOverHash.setOrgId(orgId);
			List<SigDocOverHash> lExistingHashes = sigDocOverHashDao.findByExample(curOverHash, con);
			int existingHashCount = lExistingHashes.size();
			Long parentHashId;
			boolean hashAlreadyInserted = true;

			// Exactly one match is reused. Several matches are tolerated only when the node has no
			// children, because then there is nothing to attach and a new row is inserted.
			if (1 == existingHashCount) {
				parentHashId = lExistingHashes.get(0).getId();
				hashAlreadyInserted = true;
				Logger.logTrace("There are " + existingHashCount + " instances of the " +
					"overhash " + HexUtil.toHex(overHash) + " from the imported hash tree " +
					"in data base already. Skipping the import of this overhash.");
			} else if (existingHashCount > 1 && 0 < countSubHashes) {
				throw new SecSignerException("There are " + existingHashCount + " instances of the " +
					"overhash " + HexUtil.toHex(overHash) + " from the imported hash tree " +
					"in data base already. It is unclear to which of them the imported subtree " +
					"should be assigned.");
			}
			else {
				// Insert the over hash and get its ID:
				SigDocOverHash newOverHash = new SigDocOverHash();
				newOverHash.setOrgId(orgId);
				newOverHash.setAlgorithmRef(treeId);
				newOverHash.setTreeLevel(timeStampHeight);
				newOverHash.setParentOverHashId(parentOverHashId);
				newOverHash.setOverHash(new ByteKey(overHash));
				sigDocOverHashDao.insert(newOverHash, con);
				parentHashId = newOverHash.getId();
				if(null == parentHashId) {
					throw new SecSignerException("Over hash has been inserted into data base without an ID."); 
				}
				Logger.logTrace("Inserted over hash " + HexUtil.toHex(overHash) +
					" for parent overhash " + parentOverHashId + " and assigned ID " + parentHashId + ".");
				hashAlreadyInserted = false;
			} 

			if(0 < countSubHashes) {
				boolean insertSubHashes = true;
				if(hashAlreadyInserted) {
					// Only level-zero nodes own SignedDocHash rows directly. A higher existing
					// node is still walked through so that missing children below it can be added.
					if(timeStampHeight == 0) {
						// Existing SignedDocHash entries of an existing over hash are not imported again.
						SignedDocHash endEntityHashExampleWhere = new SignedDocHash();
						endEntityHashExampleWhere.setDmsDocId(parentHashId);
						SignedDocHashIdAssigner sdhAssigner = new SignedDocHashIdAssigner(context, session);
						long endEntityHashCount = sdhAssigner.countBo(endEntityHashExampleWhere, con);
						if(endEntityHashCount > 0) {
							insertSubHashes = false;
							Logger.logTrace("The " + endEntityHashCount + " SignedDocHash entries for overhash " + parentHashId +
								" already exist in the database. Skipping their import.");
						}
					}
				}
				if(insertSubHashes) {
					// Walk through the sub-hashes and insert them into the data base
					Enumeration nodesBelow = hashTree.children();
					while(nodesBelow.hasMoreElements()) {
						HashTreeNode lowerHashTree = (HashTreeNode)nodesBelow.nextElement();
						importHashTreeNode(
							lowerHashTree, timeStampHeight-1,
							orgId, treeId, parentHashId, con);
					}
					Logger.logTrace("Inserted or skipped " + countSubHashes +
						" hashes corresponding to over hash " + parentHashId + ".");
				}
			}
			
			return parentHashId;
		}
	} // importHashTreeNode
}
