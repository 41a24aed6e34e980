package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * ASN.1 structure of an evidence record: a version, a digest algorithm
 * identifier and a chain of archive time stamps.
 */
public class EvidenceRecord extends ArchiveTimeStampChain implements AsnMarker {
	/**
	 * The version number. Must be 1.
	 */
	private BigInteger version = BigInteger.valueOf(1);

	/**
	 * The digest algorithm identifier.
	 */
	private Sequence cryptoInfos;

	/**
	 * Construct an evidence record based on the given archive time stamps.
	 * 
	 * @param timeStamps archive time stamps of this record
	 */
	public EvidenceRecord(ArchiveTimeStamp[] timeStamps) {
		super.archiveTimeStamps = timeStamps;
	}

	/**
	 * Constructs an evidence record from input stream.
	 * 
	 * @param inputStream
	 *                        input stream containing evidence record
	 * @throws IOException
	 *                               if an input/output error occurs
	 * @throws ParseException
	 *                               if the record cannot be parsed
	 */
	public EvidenceRecord(InputStream inputStream) throws IOException, ParseException {
		parse((Sequence) DerParser.readDerObject(inputStream));
	}

	/**
	 * Parses the given top level sequence of an ASN.1 evidence record.
	 * 
	 * @param topLevel the top level sequence
	 * @throws ParseException
	 *                        if the sequence cannot be parsed
	 * @throws IOException
	 *                        if the ASN.1 structure cannot be read
	 */
	private final void parse(Sequence topLevel) throws ParseException, IOException {
		// read and check the version
		this.version = ((AsnInteger) topLevel.getElement(0)).toBigInteger();
		if (this.version.intValue() != 1)
			throw new ParseException("Only evidence record version 1 supported.", 0);
		// read the digest algorithm identifier
		Sequence alg = (Sequence) topLevel.getElement(1);
		this.cryptoInfos = alg;

		// skip over ignored info: cryptoInfos
		int recordIndex = 2;
		// cryptoInfos ([0]) and encryptionInfo ([1]) are optional tagged fields between the digest
		// algorithms and the chain sequence; each one present moves the index of the chain
		// sequence up by one.
		Asn1Object thirdElement = topLevel.getElement(recordIndex);
		if (thirdElement instanceof DERTaggedObject) {
			int tag = ((DERTaggedObject) thirdElement).getTagNumber();
			switch (tag) {
			case 0:
				Logger.logWarning("Ignored cryptoInfos in evidence record.");
				break;

			case 1:
				Logger.logWarning("Ignored encryption in evidence record.");
				break;

			default:
				Logger.logWarning("Ignored tagged element with tag " + tag + " in evidence record.");
			}
			recordIndex++;
			thirdElement = topLevel.getElement(recordIndex);

		}
		// A second tagged element can follow the first one, e.g. cryptoInfos followed by
		// encryption, so the chain sequence can sit at index 2, 3 or 4.
		if (thirdElement instanceof DERTaggedObject) {
			int tag = ((DERTaggedObject) thirdElement).getTagNumber();
			if (tag == 1) {
				Logger.logWarning("ignored encryption in evidence record.");
			} else {
				Logger.logWarning("ignored tagged element with tag " + tag + " in evidence record.");
			}
			recordIndex++;
		}

		// parse out the archive time stamp sequence
		Sequence archiveTimeStamps = (Sequence) topLevel.getElement(recordIndex);
		int sz = archiveTimeStamps.size();
		// Only the first archive time stamp chain is read; any further chains are dropped, and
		// re-encoding through buildSequence writes back only this one chain.
		if (sz != 1) {
			Logger.logWarning("archiveTimeStampSequence " + archiveTimeStamps);
			Logger.logWarning("For the time being hash tree renewal is not supported. Only the first " + "archive time stamp chain will be read.");
		}
		Sequence timeStampSequence = (Sequence) archiveTimeStamps.getElement(0);
		sz = timeStampSequence.size();
		// The array keeps the order of the chain, so index 0 is the archive time stamp whose hash
		// tree covers the signature data itself.
		this.archiveTimeStamps = new ArchiveTimeStamp[sz];
		int counter = 0;
		for (; counter < sz;) {
			Sequence chain = (Sequence) timeStampSequence.getElement(counter);
			this.archiveTimeStamps[counter] = new ArchiveTimeStamp(chain);
			counter++;
		}
	}

	/**
	 * Verifies this evidence record for the given signature or its overhashes
	 * at the current time.
	 * 
	 * @param signature            signature value over which to base verification
	 * @param options              verification options
	 * @param sigOverhash          hash value of signature
	 * @param sig2Overhash         second hash over the signature
	 * @param sigCanonicalOverhash third hash over the signature
	 * @param sigCanonical2Overhash fourth hash over the signature
	 * @param chainValidator       validation interface to determine the validity of
	 *                             the timestamp tokens' signatures; if null, no
	 *                             verification takes place
	 * @param level                verification level
	 * @param detailedInfos        receives detailed information on each check
	 *                             performed
	 * @return the verification result
	 * @throws ParseException if the ASN.1 structure of this evidence record or
	 *                        the information to be verified is not
	 *                        well-formed, or the data cannot be parsed
	 *                        otherwise.
	 */
	public SignerInfo verify(byte[] signature, int options, byte[] sigOverhash, byte[] sig2Overhash, byte[] sigCanonicalOverhash,
			byte[] sigCanonical2Overhash, CertificateChainValidator chainValidator, int level, List<CertEntry> detailedInfos) throws ParseException {
		return verifyAt(new Date(), signature, options, sigOverhash, sig2Overhash, sigCanonicalOverhash, sigCanonical2Overhash, chainValidator,
				level, detailedInfos);
	}

	/**
	 * Verifies this evidence record for the given signature or its overhashes
	 * at the given time. One of the hash values provided must be found in the
	 * hash tree of the first archive time stamp.
	 * 
	 * @param at                   time at which to verify the first archive time stamp
	 * @param signature            signature value over which to base verification
	 * @param options              verification options
	 * @param sigOverhash          hash value of signature
	 * @param sig2Overhash         second hash over the signature
	 * @param sigCanonicalOverhash third hash over the signature
	 * @param sigCanonical2Overhash fourth hash over the signature
	 * @param chainValidator       validation interface to determine the validity of
	 *                             the timestamp tokens' signatures; if null, no
	 *                             verification takes place
	 * @param level                verification level
	 * @param detailedInfos        receives detailed information on each check
	 *                             performed
	 * @return the verification result
	 * @throws ParseException if the ASN.1 structure of this evidence record or
	 *                        the information to be verified is not
	 *                        well-formed, or the data cannot be parsed
	 *                        otherwise.
	 */
	public SignerInfo verifyAt(Date at, byte[] signature, int options, byte[] sigOverhash, byte[] sig2Overhash, byte[] sigCanonicalOverhash,
			byte[] sigCanonical2Overhash, CertificateChainValidator chainValidator, int level, List<CertEntry> detailedInfos) throws ParseException {
		ByteKey hash1 = null;
		ByteKey hash2 = null;
		ByteKey hash3 = null;
		ByteKey hash4 = null;
		// true if neither a signature nor its overhash was given
		boolean noSignatureData = false;
		// Fails with ParseException when there is no archive time stamp or the first one has no
		// hash tree, so the archiveTimeStamps[0] lookups below can rely on both existing.
		HashAlgorithm digest = createHasher();
		HashTreeLevel rootTree = archiveTimeStamps[0].getHashTree();
		Date expiry = null;

		Date secudocsigningTime = null;

		ByteKey secuDocHash = null;
		// A supplied sigOverhash takes precedence over the signature bytes; the signature is
		// parsed only when no overhash is given.
		if (null == sigOverhash && null != signature) {
			// the signature itself is given
			byte[] sigCanon = null;
			try {
				SignatureContainer doc = SignedDocumentFactory.open(signature, null, false);

				DateRange days = doc.getValidityPeriod(0);
				expiry = days.getEnd();
				secudocsigningTime = days.getStart();

				// For XML signatures the bytes returned by getSigningCertificateBytes are hashed
				// instead of the raw signature; other formats are hashed as they are.
				if (StringUtil.isXml(signature, null)) {
					sigCanon = doc.getSigningCertificateBytes(options);
				} else {
					sigCanon = signature;
				}
			} catch (Exception e) {
				throw new ParseException("Could not parse signature: " + e.getMessage(), 0);
			}

			digest.reset();
			digest.update(sigCanon);
			hash1 = new ByteKey(digest.doFinal());

			// secuDocHash uses DigestCalculator rather than the record's own digest, so a leaf
			// hashed with either algorithm can be found below.
			DigestCalculator hashCalculator = new DigestCalculator();

			hashCalculator.reset();
			hashCalculator.update(signature);
			secuDocHash = new ByteKey(hashCalculator.doFinal());
		} else if (null != sigOverhash) {
			hash1 = new ByteKey(sigOverhash);
		} else {
			noSignatureData = true;
		}
		ByteKey hash4Old = null;
		if (null != sig2Overhash) {
			digest.reset();
			digest.update(sig2Overhash);
			byte[] rawHash = digest.doFinal();
			hash2 = new ByteKey(rawHash);

			DigestCalculator hashCalculator = new DigestCalculator();

			hashCalculator.reset();
			hashCalculator.update(sig2Overhash);
			hash4Old = new ByteKey(hashCalculator.doFinal());

			// With no signature the second overhash takes the place of hash1, and hash2 and
			// hash4Old are cleared so that the same leaf is not looked up a second time as a
			// secondary match.
			if (null == signature) {
				// without a signature the second overhash serves as the primary one
				hash1 = new ByteKey(rawHash);
				System.arraycopy(sig2Overhash, 0, new byte[sig2Overhash.length], 0, sig2Overhash.length);
				hash2 = null;
				hash4Old = null;

			}
		}
		if (null != sigCanonical2Overhash) {
			digest.reset();
			digest.update(sigCanonical2Overhash);
			hash4 = new ByteKey(digest.doFinal());
		}
		if (null != sigCanonicalOverhash) {
			digest.reset();
			digest.update(sigCanonicalOverhash);
			hash3 = new ByteKey(digest.doFinal());
		}
		// now we have either an implicitly or explicitly provided signature
		// over which this record is supposed to base the verification
		String optionalMsg = "";
		Map rootTreeNodes = null;
		rootTreeNodes = getNodeMap(0);
		TreePath path = null;
		int recordIndex = -1;
		if (null != hash1) {
			// Leaves are looked up by ByteKey, so the map key equality has to compare the hash
			// bytes; the DigestCalculator hash is the fallback only when hash1 finds nothing.
			HashTreeLeaf leaf = (HashTreeLeaf) rootTreeNodes.get(hash1);
			if (null == leaf) {
				leaf = (HashTreeLeaf) rootTreeNodes.get(secuDocHash);
			}
			if (null != leaf) {
				// The ordering records which of the supplied hashes matched the leaf: 1 for the
				// primary hash, 2 to 4 for the additional overhashes.
				leaf.setOrdering(1);
				LinkedList nodes = new LinkedList();
				for (TreeNode node = leaf; node != null; node = node.getParent()) {
					nodes.add(node);
				}
				// Nodes are collected from leaf to root, and the reversal gives a TreePath that
				// starts at the root.
				Collections.reverse(nodes);
				path = new TreePath(nodes.toArray());
			}
			boolean anyMatch2 = false;
			if (null != hash2) {
				leaf = (HashTreeLeaf) rootTreeNodes.get(hash2);
				if (null != leaf) {
					anyMatch2 = true;
					leaf.setOrdering(2);
				}
			}
			if (null != hash4Old) {
				leaf = (HashTreeLeaf) rootTreeNodes.get(hash4Old);
				if (null != leaf) {
					anyMatch2 = true;
					leaf.setOrdering(2);
				}
			}
			boolean anyMatch3 = false;
			if (null != hash3) {
				leaf = (HashTreeLeaf) rootTreeNodes.get(hash3);
				if (null != leaf) {
					anyMatch3 = true;
					leaf.setOrdering(3);
				}
			}

			boolean anyMatch4 = false;
			if (null != hash4) {
				leaf = (HashTreeLeaf) rootTreeNodes.get(hash4);
				if (null != leaf) {
					anyMatch4 = true;
					leaf.setOrdering(4);
				}
			}

			// A missing primary leaf is fatal only when a chain validator is given; without one
			// the result goes on with a null path and only a trace entry is written.
			if (null == path) {
				if (null != chainValidator)
					throw new ParseException(CertificateMessages.getMessage(noSignatureData ? 90000071 : 90000082), 0);
				Logger.logTrace(CertificateMessages.getMessage(90000082));
			}
			String warning = null;
			if (null != hash2) {
				if (!anyMatch2) {
					warning = CertificateMessages.getMessage(90000083);
				}
			}
			if (null != hash3) {
				if (!anyMatch3) {
					// Missing secondary matches are joined with ", ", e.g. "A, B", and turned into
					// an optional message that is added to the final comment. They do not affect
					// validity.
					String nm = null == warning ? "" : warning + ", ";
					warning = nm + CertificateMessages.getMessage(90000084);
				}
			}
			if (null != hash4) {
				if (!anyMatch4) {
					String nm = null == warning ? "" : warning + ", ";
					warning = nm + CertificateMessages.getMessage(90000085);
				}
			}
			if (null != warning) {
				optionalMsg = CertificateMessages.getMessage(90000086) + warning + ".";
			}
			// recordIndex remembers where the hash path lines will be inserted, ahead of the
			// entries the time stamp checks append. It stays -1 when hash1 is null.
			if (null != detailedInfos)
				recordIndex = detailedInfos.size();
		}

		Date archiveTS = archiveTimeStamps[0].getDigestInfo().getSigningTime();

		ChainVerifyResult[] chainRes = new ChainVerifyResult[archiveTimeStamps.length];
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

		boolean failed = false;
		try {
			// The first archive time stamp has to predate both the end and the start of the
			// signature's validity period; failing either check returns a result without chain
			// results.
			if (null != expiry && archiveTS.after(expiry)) {
				failed = true;
				String sigTS = dateFormat.format(expiry);
				String recTS = dateFormat.format(archiveTS);
				throw new Exception(CertificateMessages.formatMessage(61010012, new String[] { sigTS, recTS }));
			} else if (null != secudocsigningTime && archiveTS.after(secudocsigningTime)) {
				failed = true;
				String secudocsigningTime_Str = dateFormat.format(secudocsigningTime);
				String recTS = dateFormat.format(archiveTS);
				String[] pName = { secudocsigningTime_Str, recTS };
				throw new Exception(CertificateMessages.formatMessage(61010013, pName));
			}

			// Without a validator the result is returned as not valid, before any time stamp
			// signature is checked.
			if (null == chainValidator)
				return new SignerInfo(chainRes, hash1, hash2, hash3, hash4, path, rootTree, "Not verified", false, archiveTS);

			for (int cc = 0; cc < archiveTimeStamps.length; cc++) {
				Date tsDate = null;
				// Only the first time stamp is checked at the caller's time. Later ones get a null
				// date and so use the verifyTimeStamp default.
				if (cc == 0)
					tsDate = at;
				chainRes[cc] = verifyTimeStamp(tsDate, cc, chainValidator, level, detailedInfos, noSignatureData);
			}
		} catch (Exception e) {

			Logger.logError(e.getMessage());

			return new SignerInfo(failed ? null : chainRes, hash1, hash2, hash3, hash4, path, rootTree, e.getMessage(), false, null);

		}

		// A recordIndex of 0, meaning the list was empty, is not inserted either, so the path
		// lines only appear after existing entries.
		if (recordIndex > 0) {
			detailedInfos.addAll(recordIndex, pathToLines(path));
		}

		boolean status = true;
		// All time stamps in the chain have to be valid; chainRes is completely filled here
		// because the loop above ran without exceptions.
		for (ChainVerifyResult result : chainRes) {
			status &= result.isValid();
		}
		String msg = status ? CertificateMessages.getMessage(90000087) : CertificateMessages.getMessage(90000088);

		String comments = msg + optionalMsg;

		return new SignerInfo(chainRes, hash1, hash2, hash3, hash4, path, rootTree, comments, status, archiveTS);
	}

	/**
	 * Creates and initializes a digest as used by the first archive time stamp.
	 * 
	 * @return digest ready to process first hash tree value
	 * @throws ParseException if there is no archive time stamp or the first one
	 *                        contains no hash tree
	 */
	private final HashAlgorithm createHasher() throws ParseException {

		// Requires at least one archive time stamp with a hash tree; the returned digest is the
		// algorithm that hash tree was built with.
		if (archiveTimeStamps.length < 1)
			throw new ParseException(CertificateMessages.getMessage(90000080), 0);

		HashTreeNode root = archiveTimeStamps[0].getHashTree();
		if (null == root)
			throw new ParseException(CertificateMessages.getMessage(90000081), 0);

		return root.newDigest();
	}

	private static List<CertEntry> pathToLines(TreePath path) {

		LinkedList<CertEntry> entries = new LinkedList<>();

		if (null != path) {

			Object objs[] = path.getPath();
			int ln = null == objs ? 0 : objs.length;
			for (int cc = 0; cc < ln; cc++) {
				String nd = ((HashTreeNode) objs[cc]).getLabel();
				// Each level of depth is indented by three non-breaking spaces, e.g. the node at
				// depth 2 gets six "&nbsp;" prefixes.
				for (int gg = 0; gg < cc * 3; gg++) {
					nd = "&nbsp;" + nd;

				}
				entries.add(new CertEntry(70, nd));
			}
		}
		return entries;
	}

	/**
	 * Builds the lower level ASN.1 structure represented by this evidence
	 * record.
	 * 
	 * @return Sequence representation of this evidence record
	 */
	private final Sequence buildSequence() {
		Sequence seq = new Sequence(true);
		seq.addElement(new AsnInteger(version));
		// When no algorithm was parsed or set, the default digest algorithm is filled in here and
		// kept in the field for later encodings.
		if (null == cryptoInfos) {
			cryptoInfos = new Sequence(true);
			cryptoInfos.addElement(new AlgorithmIdentifier(ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1), AsnNull.INSTANCE));
		}
		seq.addElement(cryptoInfos);
		Sequence sequenceOfChains = new Sequence(true);
		seq.addElement(sequenceOfChains);
		// The record holds a sequence of chains with exactly one nested chain, matching the only
		// chain that parse reads.
		Sequence nestedChainSequence = new Sequence(true);
		sequenceOfChains.addElement(nestedChainSequence);
		for (ArchiveTimeStamp cTimeStamp : archiveTimeStamps)
			nestedChainSequence.addElement(cTimeStamp);
		return seq;
	}

	/**
	 * Returns the content of the underlying sequence.
	 * 
	 * @return content bytes of this ASN.1 structure
	 */
	@Override
	public byte[] getContent() {
		// Each of these accessors rebuilds the sequence, so the encoding always reflects the
		// current array of time stamps.
		return buildSequence().getContent();
	}

	/**
	 * Encodes this object onto the given stream.
	 * 
	 * @param os output stream to which this object shall be encoded
	 */
	@Override
	public void encodeTo(OutputStream os) throws IOException {
		buildSequence().encodeTo(os);
	}

	/**
	 * Returns the content length of the underlying sequence.
	 */
	@Override
	public long getContentLength() {
		return buildSequence().getContentLength();
	}

	/**
	 * Returns the encoded length of the underlying sequence.
	 */
	@Override
	public long getEncodedLength() {
		return buildSequence().getEncodedLength();
	}

	/**
	 * Returns the indented string representation of the underlying sequence.
	 * 
	 * @param indent  indentation to use
	 * @param compact whether to produce a compact representation
	 * @return string representation
	 * @throws ParseException if some syntactical error occurs
	 */
	@Override
	public String toIndentedString(String indent, boolean compact) throws ParseException {
		return buildSequence().toIndentedString(indent, compact);
	}

	/**
	 * Returns the root hash tree of this evidence record.
	 * 
	 * @return the root hash tree of the first archive time stamp
	 * @throws ParseException if the ASN.1 structure of this evidence record is
	 *                        not well-formed
	 */
	private final HashTree getRootHash() throws ParseException {
		int sz = null == archiveTimeStamps ? 0 : archiveTimeStamps.length;
		if (sz < 1)
			throw new ParseException("Evidence record contains no archive time stamps and hence no " + "root hash tree node.", 0);
		HashTreeNode node = archiveTimeStamps[0].getHashTree();
		if (null == node)
			throw new ParseException("Root hash in evidence record is 'null'", 0);
		HashTree ht = node.getHashes();
		if (null == ht)
			throw new ParseException("Root hash's byte array in evidence record is 'null'", 0);
		return ht;
	}

	/**
	 * Returns the timestamp token {@code idx} in the record if available.
	 * 
	 * @param idx index of time stamp token to return
	 * @return TimeStampToken
	 * @throws ParseException if the record does not have a token
	 */
	private final TimeStampToken getTimeStamp(int idx) throws ParseException {
		int sz = null == archiveTimeStamps ? 0 : archiveTimeStamps.length;
		if (sz <= idx)
			throw new ParseException("Evidence record contains no " + (sz > 0 ? "more than " + sz : "") + " time stamps.", 0);
		TimeStampToken tSeq = archiveTimeStamps[idx].getDigestInfo();
		if (null == tSeq)
			throw new ParseException("First timestamp in evidence record is 'null'", 0);
		return tSeq;
	}

	/**
	 * Validates the key algorithm expiry date along the chain of time stamps.
	 * 
	 * @param chainValidator   validation interface for the time stamps' signatures
	 * @param verificationDate time at which to perform the verification; now if null
	 * @param keyAlgExp        validity end of the signer's signature key algorithm
	 * @param options          verification options
	 * @param warnings         receives warnings
	 * @param error_ids        receives error ids
	 * @param detailedInfos    receives detailed information on each check
	 * @param use              passed on to the time stamp verification
	 * @return the time stamps that still need to be validated
	 * @throws IOException    if no expiration date is given
	 * @throws ParseException if the ASN.1 structure of this evidence record is
	 *                        not well-formed or the key algorithm cannot be
	 *                        validated
	 */
	private final TimeStampToken[] validateKeyAlgorithmChain(CertificateChainValidator chainValidator, Date verificationDate, Date keyAlgExp,
			int options, List<String> warnings, List<String> error_ids, List<CertEntry> detailedInfos, boolean use) throws IOException, ParseException, DetailedParseException {
		// Walks the chain from the oldest time stamp. Each one has to be signed before the current
		// limit, which starts at keyAlgExp and falls to the signing time of any time stamp that
		// has already expired.
		Date at = verificationDate;
		if (null == keyAlgExp)
			throw new IOException("No algorithm expiration date provided.");
		if (null == at)
			at = new Date();

		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		int noOfTimeStamps = null == archiveTimeStamps ? 0 : archiveTimeStamps.length;
		if (noOfTimeStamps < 1) {
			// no time stamps
			throw new ParseException("Evidence record contains no time stamps.", 0);
		}
		List<TimeStampToken> hashTimeStamps = new ArrayList<>();
		HashTree root_ = getRootHash();
		// we have at least one time stamp
		Date internalTimeMax = keyAlgExp;
		for (int idx = 0; idx < noOfTimeStamps; idx++) {
			TimeStampToken tSeq = getTimeStamp(idx);
			Date sigTime = tSeq.getSigningTime();
			if (sigTime.after(internalTimeMax))
				throw new ParseException(
						"Key algorithm cannot be validated by time stamp " + idx + " in evidence record as the " + "relevant expiration date " + dateFormat.format(internalTimeMax)
								+ " predates its signing time " + dateFormat.format(sigTime) + ".",
						0);
			Logger.logTrace("Checking time stamp [" + idx + "] issued " + dateFormat.format(sigTime));
			// try primary root hash
			boolean validated_ = false;
			boolean validated2_ = false;
			boolean certParsed = true;
			ArrayList<String> m_einwaende_NEU = new ArrayList<>();
			ArrayList<String> m_einwandIds_NEU = new ArrayList<>();
			ArrayList<CertEntry> protocol_NEU = new ArrayList<>();
			ArrayList extra_NEU = new ArrayList<>();

			// The token is tried against the primary, then the secondary, then the tertiary root.
			// Only the messages of the attempt that succeeded are passed on; if all fail, the
			// primary attempt's messages are reported.
			validated_ = tSeq.verify(null, root_.getBinarySortedHash(), sigTime, chainValidator, m_einwaende_NEU, m_einwandIds_NEU, extra_NEU, protocol_NEU, options, use, certParsed);
			if (!validated_) {
				// try secondary root hash
				ArrayList<String> m_einwaende_ALT = new ArrayList<>();
				ArrayList<String> m_einwandIds_ALT = new ArrayList<>();
				ArrayList<CertEntry> protocol_ALT = new ArrayList<>();
				ArrayList extra_ALT = new ArrayList<>();
				validated2_ = tSeq.verify(null, root_.getOriginalOrderHash(), sigTime, chainValidator, m_einwaende_ALT, m_einwandIds_ALT, extra_ALT, protocol_ALT, options, use, certParsed);
				if (validated2_) {
					error_ids.addAll(m_einwandIds_ALT);
					warnings.addAll(m_einwaende_ALT);
					detailedInfos.addAll(protocol_ALT);
				} else {
					// try tertiary root hash
					ArrayList<String> m_einwaende_ALT2 = new ArrayList<>();
					ArrayList<String> m_einwandIds_ALT2 = new ArrayList<>();
					ArrayList<CertEntry> protocol_ALT2 = new ArrayList<>();
					ArrayList extra_ALT2 = new ArrayList<>();
					validated2_ = tSeq.verify(null, root_.getBinarySortedOverHash(), sigTime, chainValidator, m_einwaende_ALT2, m_einwandIds_ALT2, extra_ALT2, protocol_ALT2, options, use, certParsed);
					if (validated2_) {
						error_ids.addAll(m_einwandIds_ALT2);
						warnings.addAll(m_einwaende_ALT2);
						detailedInfos.addAll(protocol_ALT2);
					}
				}
			}
			if (!validated2_ && !validated_) {
				error_ids.addAll(m_einwandIds_NEU);
				warnings.addAll(m_einwaende_NEU);
				detailedInfos.addAll(protocol_NEU);
			}
			if (!validated2_ && !validated_ && !validated_) {
				// we cannot validate the hash chain
				throw new ParseException("Key algorithm cannot be validated by time stamp [" + idx + "] in" + " evidence record.", 0);
			}

			DateRange days = tSeq.getAttributes();
			try {
				// An expired time stamp throws VerificationException, which is caught below so
				// that the loop goes on with the next time stamp under a tightened time limit.
				if (days.getEnd().before(at)) {

					final String msg = DateFormat.getDateTimeInstance().format(days.getEnd());

					final String pName[] = { CertificateMessages.getMessage(90000073), msg };

					String msg0 = CertificateMessages.formatMessage(90000070, pName);

					if (null != detailedInfos)
						detailedInfos.add(new CertEntry(6029, msg0));
					throw new VerificationException(msg0);
				}
				HashAlgorithm digest1 = DigestFactory.forOid(tSeq.getHashAlgorithm().getAlgorithm());
				HashAlgorithm digest2 = DigestFactory.forOid(tSeq.getDigestAlgorithm().getAlgorithm());

				// The walk stops early with a success result only if both of the token's digest
				// algorithms report a creation date after the verification time.
				if (digest1.getCreationDate().after(at) && digest2.getCreationDate().after(at)) {
					detailedInfos.add(new CertEntry(71, CertificateMessages.formatMessage(61010001, dateFormat.format(at))));
					return hashTimeStamps.toArray(new TimeStampToken[0]);
				}
				// check whether the next time stamp validates this one
				if (idx < noOfTimeStamps - 1) {
					ArrayList<CertEntry> successorProtocol = new ArrayList<>();
					TimeStampToken successor = getTimeStamp(idx + 1);
					Logger.logTrace("Check if time stamp [" + idx + "] issued " + dateFormat.format(successor.getSigningTime())
							+ " can validate its successor");
					ArrayList successorExtra = new ArrayList<>();
					if (successor.verify(tSeq.getEncoded(), null, at, chainValidator, warnings, error_ids, successorExtra, successorProtocol, options, use,
							certParsed)) {
						detailedInfos.add(new CertEntry(71, CertificateMessages.formatMessage(61010002, dateFormat.format(at))));
						detailedInfos.addAll(successorProtocol);
						return hashTimeStamps.toArray(new TimeStampToken[0]);
					}
				}
				// Returns after the first time stamp that is still valid; it and every expired one
				// before it are left for other records to validate.
				hashTimeStamps.add(tSeq);
				return hashTimeStamps.toArray(new TimeStampToken[0]);
			} catch (VerificationException e) {

				hashTimeStamps.add(tSeq);
				internalTimeMax = sigTime;
				// continue with the next
			}
		}
		// Reached only when every time stamp has expired.
		throw new ParseException("Key algorithm cannot be validated by time stamp(s) in evidence" + " record.", 0);
	}

	/**
	 * Validates the algorithms using the first time stamp of this record.
	 * 
	 * @param chainValidator   validation interface for the time stamps' signatures
	 * @param verificationDate time at which to perform the verification; now if null
	 * @param keyAlgExp        validity end of the algorithm
	 * @param warnings         receives warnings
	 * @param error_ids        receives error ids
	 * @param detailedInfos    receives detailed information on each check
	 * @param options          verification options
	 * @param use              passed on to the time stamp verification
	 * @return true if the first time stamp verifies against one of the root hashes
	 * @throws IOException    if no expiration date is given
	 * @throws ParseException if the ASN.1 structure of this evidence record is
	 *                        not well-formed
	 */
	private final boolean validateKeyAlgorithm(CertificateChainValidator chainValidator, Date verificationDate, Date keyAlgExp, List<String> warnings, List<String> error_ids,
			List<CertEntry> detailedInfos, int options, boolean use) throws IOException, ParseException {
		Date at = verificationDate;
		if (null == keyAlgExp)
			throw new IOException("No algorithm expiration date provided.");
		if (null == at)
			at = new Date();

		int noOfTimeStamps = null == archiveTimeStamps ? 0 : archiveTimeStamps.length;
		if (noOfTimeStamps < 1) {
			// no time stamps
			throw new ParseException("Evidence record contains no time stamps.", 0);
		}
		final TimeStampToken tSeq = getTimeStamp(0);
		final HashTree root_ = getRootHash();
		// try primary root hash
		boolean validated_ = false;
		boolean validated2_ = false;
		boolean certParsed = true;
		ArrayList<String> m_einwaende_NEU = new ArrayList<>();
		ArrayList<String> m_einwandIds_NEU = new ArrayList<>();
		ArrayList<CertEntry> protocol_NEU = new ArrayList<>();
		ArrayList extra_NEU = new ArrayList<>();
		// Here the verification time is at, whereas the chain walk above uses each token's own
		// signing time.
		validated_ = tSeq.verify(null, root_.getBinarySortedHash(), at, chainValidator, m_einwaende_NEU, m_einwandIds_NEU, extra_NEU, protocol_NEU, options, use, certParsed);
		if (!validated_) {
			// try secondary root hash
			ArrayList<String> m_einwaende_ALT = new ArrayList<>();
			ArrayList<String> m_einwandIds_ALT = new ArrayList<>();
			ArrayList<CertEntry> protocol_ALT = new ArrayList<>();
			ArrayList extra_ALT = new ArrayList<>();
			validated2_ = tSeq.verify(null, root_.getOriginalOrderHash(), at, chainValidator, m_einwaende_ALT, m_einwandIds_ALT, extra_ALT, protocol_ALT, options, use, certParsed);
			if (validated2_) {
				error_ids.addAll(m_einwandIds_ALT);
				warnings.addAll(m_einwaende_ALT);
				detailedInfos.addAll(protocol_ALT);
			} else {
				// try tertiary root hash
				ArrayList<String> m_einwaende_ALT2 = new ArrayList<>();
				ArrayList<String> m_einwandIds_ALT2 = new ArrayList<>();
				ArrayList<CertEntry> protocol_ALT2 = new ArrayList<>();
				ArrayList extra_ALT2 = new ArrayList<>();
				validated2_ = tSeq.verify(null, root_.getBinarySortedOverHash(), at, chainValidator, m_einwaende_ALT2, m_einwandIds_ALT2, extra_ALT2, protocol_ALT2, options, use, certParsed);
				if (validated2_) {
					error_ids.addAll(m_einwandIds_ALT2);
					warnings.addAll(m_einwaende_ALT2);
					detailedInfos.addAll(protocol_ALT2);
				}
			}

		}
		if (!validated2_ && !validated_) {
			error_ids.addAll(m_einwandIds_NEU);
			warnings.addAll(m_einwaende_NEU);
			detailedInfos.addAll(protocol_NEU);
		}
		return (validated2_ || validated_);
	}

	/**
	 * Checks whether any of the evidence records validates the signature's key
	 * algorithm and hash algorithm.
	 * 
	 * @param certificateChainValidator_ validation interface for the time stamps' signatures
	 * @param at_               time at which to perform the verification; now if null
	 * @param expiryDate        validity end of the signer's signature key algorithm
	 * @param secdocDate        validity start taken from the signature
	 * @param sig               signature value
	 * @param evidenceRecords   evidence records to check
	 * @param matchSignature    flags telling which records reference the signature
	 * @param options           passed on to the verification of the records
	 * @param detailedInfos_    receives detailed information on each check
	 * @param expiryInfos_      receives the verification results per record
	 * @param use_              passed on to the time stamp verification
	 * @return true if the algorithms are validated
	 */
	private static boolean checkEvidenceRecords(CertificateChainValidator certificateChainValidator_, Date at_, Date expiryDate, Date secdocDate, byte[] sig,
			EvidenceRecord evidenceRecords[], boolean matchSignature[], int options, List<CertEntry> detailedInfos_, List<SignerInfo> expiryInfos_, boolean use_) {
		Date at = at_;
		if (null == at)
			at = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

		// Verify expiryDate
		int no_records = null == evidenceRecords ? 0 : evidenceRecords.length;
		Logger.logTrace("Check if any of the evidence records verifies the signature's key algorithm at " + at);
		detailedInfos_.add(new CertEntry(2010, ""));
		// The key algorithm is checked first. If it is still valid at the verification time, no
		// evidence record is needed for it.
		if (expiryDate.after(at)) {
			detailedInfos_.add(new CertEntry(71, CertificateMessages.formatMessage(61010006, dateFormat.format(at))));
			Logger.logTrace("Signature's key algorithm is valid at " + at);
		} else {
			boolean ok = false;
			for (int i = 0; i < no_records; i++) {
				Logger.logTrace("Evidence record [" + i + "] " + (matchSignature[i] ? "references" : "does not reference") + " signature hash");
				if (matchSignature[i]) {
					try {
						// compute the hash value of the signature
						HashAlgorithm digest = evidenceRecords[i].createHasher();
						digest.update(sig);
						byte[] hashBytes = digest.doFinal();

						List<String> m_einwaende = new ArrayList<>();

						List<String> m_einwandIds = new ArrayList<>();

						List<CertEntry> protocol2 = new ArrayList<>();

						TimeStampToken certTimeStamps[] = evidenceRecords[i].validateKeyAlgorithmChain(certificateChainValidator_, at, expiryDate, options, m_einwaende, m_einwandIds,
								protocol2, use_);
						int noOfTimeStamps = null == certTimeStamps ? 0 : certTimeStamps.length;
						// An empty result means the chain validated the key algorithm by itself,
						// and the record is re-verified at expiryDate.
						if (noOfTimeStamps == 0) {
							String msg = CertificateMessages.formatMessage(61010007, new String[] { "[" + i + "]", dateFormat.format(secdocDate) })
									+ CertificateMessages.getMessage(61010016) + CertificateMessages.getMessage(61010017);
							Logger.logTrace(msg);
							detailedInfos_.add(new CertEntry(71, msg));

							SignerInfo erv = evidenceRecords[i].verifyAt(expiryDate, null, -1, hashBytes, null, null, null, certificateChainValidator_, options, detailedInfos_);
							erv.setComment(msg);
							// expiryInfos_ is indexed by record, so the result at index i is
							// replaced; it is appended only when the list is shorter.
							if (expiryInfos_.size() > i)
								expiryInfos_.set(i, erv);
							else
								expiryInfos_.add(erv);
							ok = true;
						} else {
							// the remaining time stamps have to be validated by other evidence records
							List<CertEntry> protocol = new ArrayList<>();
							ArrayList<SignerInfo> expiryInfos = new ArrayList<>();
							List<Integer> recordIndices = new ArrayList<>();
							Logger.logTrace(noOfTimeStamps + " time stamp" + (noOfTimeStamps == 1 ? "" : "s") + " from evidence record [" + i + "]" + " need"
									+ (noOfTimeStamps == 1 ? "s" : "") + " to be be validated.");
							// Each remaining time stamp has to be covered by a record other than
							// i; on success the search stops at the first record that works.
							ok = checkTimeStamps(certTimeStamps, i, evidenceRecords, certificateChainValidator_, options, protocol, expiryInfos, recordIndices);
							if (ok) {
								try {
									String msg = CertificateMessages
											.formatMessage(61010008,
													new String[] { "" + noOfTimeStamps, "[" + i + "]",
															dateFormat.format(expiryDate) })
											+ CertificateMessages.getMessage(61010020) + CertificateMessages.getMessage(61010021);
									Logger.logTrace(msg);
									detailedInfos_.add(new CertEntry(71, msg));

									SignerInfo erv = evidenceRecords[i].verifyAt(expiryDate, null, -1, hashBytes, null, null, null, certificateChainValidator_, options, detailedInfos_);
									erv.setComment(msg);
									if (expiryInfos_.size() > i)
										expiryInfos_.set(i, erv);
									else
										expiryInfos_.add(erv);
									// add all result info objects obtained when
									// verifying the various time stamps
									for (int j = 0; j < recordIndices.size(); j++) {
										int recordIdx = recordIndices.get(j);
										if (expiryInfos_.size() > recordIdx)
											expiryInfos_.set(recordIdx, expiryInfos.get(j));
										else
											expiryInfos_.add(expiryInfos.get(j));
									}
									detailedInfos_.addAll(protocol);
									break;
								} catch (ParseException pE) {
									Logger.logError("Could not create EvidenceRecordResult: " + pE.getMessage());
									break;
								}

							} else {
								Logger.logTrace(noOfTimeStamps + " time stamps in evidence record [" + i + "] cannot validate key algorithm with expiration date "
										+ dateFormat.format(expiryDate));
							}

						}
					} catch (Exception ex) {
						// evidence record i cannot be used to verify the key algorithm
						Logger.logTrace("Evidence record [" + i + "] CANNOT validate key alg: " + ex.getMessage());
					}
				} else {
					Logger.logTrace("Evidence record [" + i + "] does not reference given signature.");
				}
			}
			if (!ok) {
				detailedInfos_.add(new CertEntry(6028, ""));
				detailedInfos_.add(new CertEntry(71, CertificateMessages.getMessage(61010009)));
				return false;
			}
		}
		detailedInfos_.add(new CertEntry(2009, ""));
		// Verify secdocDate
		if (secdocDate.after(at)) {
			String msg = CertificateMessages.formatMessage(61010003, dateFormat.format(at));
			Logger.logTrace(msg);
			detailedInfos_.add(new CertEntry(71, msg));
		} else {
			// find evidence record i whose algorithm is valid
			boolean hashAlgValid = false;
			for (int i = 0; i < no_records; i++) {
				if (matchSignature[i]) {
					try {
						List<String> m_einwaende = new ArrayList<>();

						List<String> m_einwandIds = new ArrayList<>();
						List<CertEntry> protocol = new ArrayList<>();

						if (evidenceRecords[i].validateKeyAlgorithm(certificateChainValidator_, at, secdocDate, m_einwaende, m_einwandIds, protocol, options, use_)) {
							String msg = CertificateMessages
									.formatMessage(61010004, new String[] { "[" + i + "]", dateFormat.format(secdocDate) });
							Logger.logTrace(msg);
							detailedInfos_.add(new CertEntry(71, msg));
							hashAlgValid = true;
							try {
								// hash over the signature
								HashAlgorithm digest = evidenceRecords[i].createHasher();
								digest.update(sig);
								byte[] hashBytes = digest.doFinal();
								SignerInfo erv = evidenceRecords[i].verifyAt(at, null, -1, hashBytes, null, null, null, certificateChainValidator_, options, detailedInfos_);
								erv.setComment(CertificateMessages.getMessage(61010019));
								if (expiryInfos_.size() > i)
									expiryInfos_.set(i, erv);
								else
									expiryInfos_.add(erv);
								break;
							} catch (ParseException pE) {
								Logger.logError("Could not create EvidenceRecordResult: " + pE.getMessage());
								break;
							}

						}
					} catch (Exception ex) {
						Logger.logTrace("Evidence record [" + i + "] CANNOT validate hash alg: " + ex.getMessage());
					}
				}
			}
			if (!hashAlgValid) {
				String msg = CertificateMessages.getMessage(61010005);
				Logger.logTrace(msg);
				detailedInfos_.add(new CertEntry(6028, ""));
				detailedInfos_.add(new CertEntry(70, msg));
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks if each of the given time stamps is validated by at least one of
	 * the evidence records other than {@code failedRecord}.
	 * 
	 * @param evidenceRecord                time stamps to be validated
	 * @param failedRecord                  index of the evidence record that is not
	 *                                      used for the validation
	 * @param evidenceRecords               evidence records to validate with
	 * @param certificateChainValidator_    validation interface for the time stamps' signatures
	 * @param options                       passed on to the verification of the records
	 * @param detailedInfos                 receives detailed information on the checks
	 * @param erverifyResults               receives positive verification results
	 * @param erIdx                         receives the record index of each result
	 * @return true if all time stamps were validated
	 */
	private static boolean checkTimeStamps(TimeStampToken[] evidenceRecord, int failedRecord, EvidenceRecord[] evidenceRecords, CertificateChainValidator certificateChainValidator_,
			int options, List<CertEntry> detailedInfos, List<SignerInfo> erverifyResults, List<Integer> erIdx) {
		int no_tokens = null == evidenceRecord ? 0 : evidenceRecord.length;
		int no_records = null == evidenceRecords ? 0 : evidenceRecords.length;

		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		for (int j = 0; j < no_tokens; j++) {
			Logger.logTrace("Check if time stamp issued " + (null == evidenceRecord[j] ? "'null'" : dateFormat.format(evidenceRecord[j].getSigningTime()))
					+ " can be validated by any of the " + no_records + " evidence records.");
			detailedInfos.add(new CertEntry(2011, ""));
			boolean ok = false;
			try {
				// Each candidate record k hashes the token with its own algorithm, and the record
				// that covers the token is re-verified and reported.
				List<CertEntry> protocol = new ArrayList<>();

				for (int k = 0; k < no_records; k++) {
					// the failed evidence record is not used for the validation check
					if (k != failedRecord) {
						HashAlgorithm digest = evidenceRecords[k].createHasher();
						digest.update(evidenceRecord[j].getEncoded());
						byte[] timeStampOverhash = digest.doFinal();
						try {
							// verify signals failure by throwing ParseException, so reaching the
							// next line means record k contains the token's overhash.
							evidenceRecords[k].verify(null, -1, timeStampOverhash, null, null, null, certificateChainValidator_, options, protocol);
							String msg = CertificateMessages.formatMessage(61010010, new String[] { "[" + k + "]", "[" + j + "]", "[" + failedRecord + "]" });
							detailedInfos.add(new CertEntry(71, msg));
							ok = true;
							try {

								SignerInfo erv = evidenceRecords[k].verifyAt(new Date(), null, -1, timeStampOverhash, null, null, null, certificateChainValidator_, options,
										detailedInfos);
								erv.setComment(CertificateMessages.formatMessage(61010018, "" + k));
								erverifyResults.add(erv);
								erIdx.add(k);
								break;
							} catch (ParseException pE) {
								Logger.logError("Could not create EvidenceRecordVerifyResult: " + pE.getMessage());
								break;
							}

						} catch (ParseException pE) {
							// we can ignore the verification failure
							Logger.logTrace("Evidence record [" + k + "] cannot validate time stamp [" + j + "]:" + " " + pE.getMessage());
						}
					}
				}
			} catch (ParseException pE) {
				// cannot obtain hash for index j
				Logger.logError("Cannot obtain hash for time stamp [" + j + "]: " + pE.getMessage());
			}
			if (!ok) {
				detailedInfos.add(new CertEntry(6028, ""));
				detailedInfos.add(new CertEntry(71, CertificateMessages.formatMessage(61010011, "" + (j + 1))));
				return false;
			}
		}
		return true;
	}

	/**
	 * Verifies several evidence records against a given signature or its
	 * overhashes.
	 * 
	 * @param evidenceRecords          evidence records to verify
	 * @param secdocSignatureBytes     signature value
	 * @param options_                 verification options
	 * @param sigOverhash              hash value of signature
	 * @param sig2Overhash             second hash over the signature
	 * @param sigCanonicalOverhash     third hash over the signature
	 * @param sigCanonical2Overhash    fourth hash over the signature
	 * @param certificateChainValidator validation interface to determine the validity of
	 *                                 the timestamp tokens' signatures.
	 * @param level                    verification level
	 * @param detailedInfos            receives detailed information on the verification
	 * @return the verify results of all records; {@code null} if no record
	 *         suffices and the algorithms cannot be validated by the records
	 * @throws IOException    if no evidence record references the signature
	 * @throws ParseException if the signature cannot be parsed
	 */
	public static SignerInfo[] verifyAll(EvidenceRecord evidenceRecords[], byte[] secdocSignatureBytes, int options_, byte[] sigOverhash, byte[] sig2Overhash, byte[] sigCanonicalOverhash,
			byte[] sigCanonical2Overhash, CertificateChainValidator certificateChainValidator, int level, List<CertEntry> detailedInfos)
					throws ParseException, IOException {
		List<SignerInfo> verifyResults = new ArrayList<>();
		/** validate now **/
		Date at = new Date();

		Date expiryDate = null, secdocDate = null;
		// date at which the records are matched against the signature
		Date matchDate;

		if (null != secdocSignatureBytes) {
			try {

				SignatureContainer doc = SignedDocumentFactory.open(secdocSignatureBytes, null, false);

				doc.getSigningTime(0);

				DateRange days = doc.getValidityPeriod(0);
				expiryDate = days.getEnd();
				secdocDate = days.getStart();

				// The earlier of the two validity dates is used to match records against the
				// signature.
				matchDate = expiryDate.after(secdocDate) ? secdocDate : expiryDate;

			} catch (Exception e) {
				throw new ParseException("Could not parse signature: " + e.getMessage(), 0);
			}
		} else {
			// Without signature bytes the records are matched at the current time; matchDate is
			// never null after this branch.
			matchDate = new Date();
		}

		int no_records = null == evidenceRecords ? 0 : evidenceRecords.length;
		// we keep track of the records that match the signature
		boolean matchSignature[] = new boolean[no_records];
		boolean matchFound = false;
		for (int i = 0; i < no_records; i++) {
			if (null != matchDate) {
				try {
					List<CertEntry> protocol = new ArrayList<>();

					// check whether this record is for the given signature
					evidenceRecords[i].verifyAt(matchDate, secdocSignatureBytes, options_, sigOverhash, sig2Overhash, sigCanonicalOverhash, sigCanonical2Overhash, certificateChainValidator,
							level, protocol);
					// Matching means only that verifyAt did not throw. With a validator that
					// requires the primary leaf to be found, although the result may still be not
					// valid.
					matchFound = true;
					matchSignature[i] = true;
					Logger.logTrace("Evidence record [" + i + "] matches given signature.");
				} catch (ParseException pE) {
					// assume i does not refer to the signature
					matchSignature[i] = false;
					Logger.logTrace("Evidence record [" + i + "] cannot be used to validate given signature: " + pE.getMessage());
				}
			}
		}
		if (!matchFound) {
			throw new IOException("Signature hash is not referenced by any of the evidence records given.");
		}
		boolean foundTrusted = false;
		// check if the current evidence record suffices to verify the signature
		List<CertEntry> detailedStrings_ = new ArrayList<>();
		for (int i = 0; i < no_records; i++) {
			if (matchSignature[i]) {
				try {
					Logger.logTrace("Check if EvidenceRecord[" + i + "] suffices to verify signature.");
					detailedStrings_.add(new CertEntry(2008, CertificateMessages.formatMessage(61010014, "" + i)));
					SignerInfo ev = evidenceRecords[i].verifyAt(at, secdocSignatureBytes, options_, sigOverhash, sig2Overhash, sigCanonicalOverhash, sigCanonical2Overhash,
							certificateChainValidator, level, detailedStrings_);
					verifyResults.add(ev);
					if (ev.isValid()) {
						foundTrusted = true;
						Logger.logTrace("EvidenceRecord[" + i + "] suffices to verify signature.");
					}
				} catch (ParseException pE) {
					// verifyResults gets one entry per record in the same order, so indices line
					// up with evidenceRecords for checkEvidenceRecords.
					verifyResults.add(new SignerInfo(null, null, null, null, null, null, null, pE.getMessage(), false, null));

				}
			} else {
				// placeholder result for a record that does not match the signature
				verifyResults.add(new SignerInfo(null, null, null, null, null, null, null, "", true, null));

			}
		}
		// One record that verifies fully is enough. Otherwise checkEvidenceRecords tries to cover
		// expired algorithms by using several records together.
		if (foundTrusted || null == secdocSignatureBytes) {
			if (foundTrusted == false)
				Logger.logTrace("Only a signature hash has been supplied, and no evidence record from SecPKI's data base matches its overhash.");

			detailedInfos.addAll(detailedStrings_);
			return verifyResults.toArray(new SignerInfo[0]);
		}
		// no single record suffices; check the algorithms through the records
		boolean evidenceRecordsOk = checkEvidenceRecords(certificateChainValidator, at, expiryDate, secdocDate, secdocSignatureBytes, evidenceRecords, matchSignature, level,
				detailedInfos, verifyResults, null == secdocSignatureBytes && null == sigOverhash);

		return evidenceRecordsOk ? verifyResults.toArray(new SignerInfo[0]) : null;
	}

	@Override
	public Integer getTreeIndex() {
		// Hash order 1 of the first hash tree maps to LEVEL_FIVE; every other order maps to
		// LEVEL_TWO.
		return archiveTimeStamps[0].getHashTree().getHashOrder() == 1 ? LEVEL_FIVE : LEVEL_TWO;

	}

	protected static final Integer LEVEL_ONE = 1;
	protected static final Integer LEVEL_TWO = 2;
	protected static final Integer LEVEL_FIVE = 5;

	public static final Integer TAG_ONE = 3;

	public static final Integer TAG_TWO = 4;

}
