/*
 * Wraps a signed PDF's bytes as a signature container. The constructor parses the document,
 * collects its signatures into an array indexed by signature number, and fills an OCSP map from
 * the responses the reader finds. Most accessors delegate to the PdfSignature at the given index
 * and, where CMS data is needed, to its SignedData. Certificates and OCSP responses added later
 * stay in memory until writeRevision puts them, with an optional document time stamp, into a new
 * update built on the current bytes. getEncoded then saves that update and replaces pdfBytes with
 * the result.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * {@link Signature2} view of a signed PDF document and its signatures.
 *
 */
public class SignablePdf implements SignatureContainer {
	/**
	 * Working document bytes; addCrl patches them in place and getEncoded replaces them with the
	 * saved update.
	 */
	private byte[] pdfBytes;
	/**
	 * One entry per signature; every signatureNr or revisionNr argument indexes this array, so an
	 * index outside 0 to length-1 throws ArrayIndexOutOfBoundsException.
	 */
	private PdfSignature[] revisions;
	/**
	 * Incremental-update document; it exists only from a writeRevision call that wrote something
	 * until getEncoded saves and clears it.
	 */
	private PdfDocument updater;
	private PdfDocumentBase reader;
	/**
	 * Only ever set to 0 here, so getCurrentRevision and getCertPathInfo address the first array
	 * entry.
	 */
	private int currentRevision;
	/**
	 * Certificates queued for the next update; the list is emptied after each write.
	 */
	private LinkedList<CertificateBase> pendingCertificates = new LinkedList<CertificateBase>();
	/**
	 * Newest OCSP response per certificate ID, as chosen by addSignatureAttribute; every entry
	 * goes into the next update.
	 */
	private HashMap<OcspCertId, OcspResponse> ocspResponses = new HashMap<OcspCertId, OcspResponse>();
	/**
	 * Set when an OCSP response is added after construction, so writeRevision knows an update is
	 * needed even with no pending certificates.
	 */
	private boolean modified;

	public SignablePdf(byte[] pdfBytes) throws ParseException, ErrorCodeException {
		// The clone keeps later changes the caller makes to its array out of this field.
		this.pdfBytes = pdfBytes.clone();
		try {
			reader = new PdfDocumentBase(pdfBytes);
		} catch (ParseException | PdfException e) {
			// Parse failures surface as ErrorCodeException with code -9, the same code as the
			// missing-signature case below.
			throw new ErrorCodeException(e.getMessage(), -9);
		}
		if (reader.getSignatureCount() < 1) {
			// The reader is released before failing, so a document without signatures keeps no
			// parsed resources.
			reader.releaseResources(true);
			reader = null;
			throw new ErrorCodeException("The PDF document does not contain a signature.", -9);
		}
		revisions = reader.getSignatures();
		ArrayUtils.reorder(revisions);
		currentRevision = 0;
		OcspResponse[] ocspResponses2 = reader.getOcspResponses();
		if (null != ocspResponses2) {
			for (OcspResponse ocspResponse : ocspResponses2) {
				// Uses the same newest-wins rule as later additions, so the responses found in the
				// PDF collapse to one per certificate.
				addSignatureAttribute(ocspResponse, 0);
			}
			Logger.logTrace(ocspResponses.size() + " OCSP responses from the PDF's current document security section (DSS) will be "
				+ "copied to the new DSS if a new version is added to this PDF.");
			// addSignatureAttribute set modified; clearing it keeps responses merely copied from
			// the PDF from forcing an update on their own, yet they are still written whenever
			// something else triggers one.
			modified = false;
		}
	}

	public PdfDocumentBase getReader() {
		return reader;
	}

	public int getPageCount() {
		return reader.getPageCount();
	}

	@Override
	public boolean verifySignature(int signatureNr, Date signingTime, CertificateChainValidator certChainValidator,
		boolean ignoreMissingOcspResponses, boolean extractX5Dnames, List<CertEntry> errorMessages) throws ParseException, VerificationException {
		return revisions[signatureNr].verify(signingTime, certChainValidator, ignoreMissingOcspResponses, errorMessages);
	}

	@Override
	public boolean verifyDetached(int signatureNr, byte[] ocspResponseBytes, Date signingTime, boolean ignoreMissingOcspResponses,
		List<CertEntry> errorMessages) throws IOException, ParseException, VerificationException {

		// Each PDF signature carries one CMS structure, so signer index 0 is passed to its
		// SignedData here and in the other delegating methods below.
		return revisions[signatureNr].getSignatureInfo().verifyDetached(0, ocspResponseBytes, signingTime, ignoreMissingOcspResponses, errorMessages);
	}

	@Override
	public boolean verifyStreamed(int signatureNr, byte[] octetsTbs, StreamData timestampContext,
		byte[] ocspResponseBytes, Date signingTime, Date validationDate, boolean offlineValidation, List<CertEntry> errorMessages)
		throws IOException, ParseException, VerificationException {
		return revisions[signatureNr].getSignatureInfo().verifyStreamed(0, octetsTbs, timestampContext, ocspResponseBytes, signingTime,
			validationDate, offlineValidation, errorMessages);
	}

	@Override
	public HashAlgorithm getDigestAlgorithm(int signatureNr) throws ParseException {
		return revisions[signatureNr].getSignedData();
	}

	@Override
	public DateRange getValidityPeriod(int signatureNr) throws ParseException {
		return revisions[signatureNr].getTimestampInfo();
	}

	public CmsSignerInfo getCertPathInfo(int revisionNr) {
		// Passes currentRevision as the signature number; getRevisionInfo reads only that
		// argument, so revisionNr does not change the result.
		return getRevisionInfo(currentRevision, revisionNr);
	}

	public CmsSignerInfo getRevisionInfo(int signatureNr, int revisionNr) {
		return getRevision(signatureNr).getVerificationInfo();
	}

	@Override
	public int getSignatureCount() {
		return revisions.length;
	}

	@Override
	public byte[] getTimestampToken(int signatureNr) throws ParseException {
		return revisions[signatureNr].getVerificationInfo().getMessageDigest();
	}

	public SignedData getDocumentSecurity(int revisionNr) {
		return getRevision(revisionNr).getSignatureInfo();
	}

	public PdfSignature getRevision(int revisionNr) {
		return revisions[revisionNr];
	}

	public PdfSignature getCurrentRevision() {
		return revisions[currentRevision];
	}

	@Override
	public void addCertificate(X509Cert certificate) {
	}

	@Override
	public X509Cert getCertificate(int signatureNr) throws ParseException {
		return revisions[signatureNr].getSignerCert();
	}

	@Override
	public Date getSigningTime(int signatureNr) {
		return revisions[signatureNr].getSignDate();
	}

	@Override
	public String getSignerName(int signatureNr) {
		// Reads the Location entry of the signature dictionary, decoding it as ISO-8859-1.
		return getRevision(signatureNr).getDictString("Location", "ISO-8859-1");
	}

	@Override
	public String getDigestAlgorithmName(int signatureNr) throws ParseException {
		return revisions[signatureNr].getSignerName();
	}

	@Override
	public String getSubjectName(int signatureNr) throws ParseException {
		return revisions[signatureNr].getReason();
	}

	@Override
	public String getIssuerName(int signatureNr) throws ParseException {
		return revisions[signatureNr].getLocation();
	}

	@Override
	public String getFilterName(int signatureNr) throws ParseException {
		return revisions[signatureNr].getSubfilter();
	}

	@Override
	public String[] getPolicyIds(int signatureNr) {
		return revisions[signatureNr].getSubjectNames();
	}

	@Override
	public List<AltCertificateParser> getCertificateChain(X509Cert certificate, int signatureNr) throws ParseException {
		return revisions[signatureNr].getCertChainArray(certificate);
	}

	@Override
	public X509Cert[] getCertificates(int signatureNr) {
		return revisions[signatureNr].getCertificates();
	}

	@Override
	public void addTimestamp(CertificateBase certificateInfo, int signatureNr) {
		// The check compares a CertificateInfo with CertificateBase entries through equals.
		HashSet<CertificateBase> existingCertificates = new HashSet<CertificateBase>(Arrays.asList(revisions[signatureNr].getCertificates()));
		// Only the revision's own certificates are checked, not pendingCertificates, so adding the
		// same new certificate twice queues it twice and both go into the next update.
		if (!existingCertificates.contains(certificateInfo))
			pendingCertificates.add(certificateInfo);
	}

	@Override
	public byte[] getContent3() {
		// The signed byte range of the first signature.
		return getSignedBytes(0);
	}

	@Override
	public byte[] getSignedBytes(int signatureNr) {
		return revisions[signatureNr].getSignedDataRange();
	}

	@Override
	public byte[] getSignatureValue(int signatureNr) throws IOException {
		try {
			return revisions[signatureNr].getSignatureBytes();
		} catch (ParseException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public byte[] getDigest(int signatureNr) {
		// Returns the same byte range as getSignedBytes, not a hash of it.
		return revisions[signatureNr].getSignedDataRange();
	}

	@Override
	public byte[] getSigningCertificateBytes(int signatureNr) {
		return getDocumentSecurity(signatureNr).getEncoded();
	}

	public boolean isPdf() {
		return true;
	}

	@Override
	public boolean isTimestamp(int signatureNr) {
		return false;
	}

	@Override
	public Date getTimestampDate(int signatureNr) {
		return null;
	}

	@Override
	public ArchiveTimestamp[] getCrls(int signatureNr) {
		return revisions[signatureNr].getFieldLocks();
	}

	@Override
	public void addCrl(ArchiveTimestamp crl, int signatureNr) throws ParseException {
		PdfSignature pdfRevision = revisions[signatureNr];
		SignedData signedData = pdfRevision.getSignatureInfo();
		signedData.addCrl(crl, 0);
		// The CMS re-encoded with the CRL is written into pdfBytes at the gap between the two
		// signed byte ranges, where a PDF signature's Contents value sits; the reader and the
		// modified flag are not updated.
		PdfDocument.insertSignatureBytes(pdfBytes, signedData.getEncoded(), pdfRevision.getRangeLength1(),
			pdfRevision.getRangeStart2(), pdfRevision.getRangeLength2());
	}

	@Override
	public ArchiveTimestamp[] getOcsps(int signatureNr) {
		return revisions[signatureNr].getFieldLocksExtra();
	}

	@Override
	public void addOcsp(ArchiveTimestamp ots, int signatureNr) throws ParseException {
		// Requires updater, which is only set after writeRevision wrote an update and before
		// getEncoded cleared it; otherwise updater is null.
		updater.insertSignature(ots.getEncoded());
	}

	public ArchiveTimestamp[] getRevocationValues(int signatureNr) {
		return null;
	}

	public boolean hasCounterSignature(int signatureNr, int counterSignatureNr) {
		return false;
	}

	public SignerContext getSigningContext() {
		return null;
	}

	public byte[] createCounterSignature(int signatureNr, byte[] signatureValue, int counterSignatureNr) {
		return null;
	}

	public byte[] addDocumentTimestamp(SignerContext signingContext, byte[] data, int signatureNr) throws ParseException, IOException {
		byte[] timeStampTokenBytes;
		try {
			// Builds a new update with the pending certificates, the OCSP responses and a document
			// time stamp; the update stays in updater until getEncoded saves it.
			timeStampTokenBytes = writeRevision(true);
		} catch (PdfException e) {
			// PdfException is converted so that callers see only ParseException and IOException.
			throw new ParseException(e.getMessage(), e.getErrorCode());
		}
		// The bytes returned by the update are read as CMS SignedData, and its content is what
		// this method returns.
		SignedData parser = new SignedData(timeStampTokenBytes);
		return parser.getContent3();
	}

	@Override
	public boolean isDetached(int signatureNr) {
		return revisions[signatureNr].isCoversWholeFile();
	}

	/**
	 * Keeps the OCSP response for the new DSS unless the PDF already holds one produced at the same
	 * time or later for the same certificate.
	 */
	@Override
	public void addSignatureAttribute(OcspResponse ocspResponse, int signatureNr) {
		// Keyed by the certificate ID of the first single response, so a response without single
		// responses fails here.
		OcspCertId certId = ocspResponse.getSingleResponses()[0].getCertId();
		OcspResponse existingResponse = ocspResponses.get(certId);
		if (null != existingResponse) {
			// Example: with a stored response produced at 10:00, one from 09:00 stops here, one
			// from 10:00 stops at the next check, and one from 11:00 replaces it.
			if (existingResponse.getProducedAt().after(ocspResponse.getProducedAt())) {
				Logger.logTrace("Ignoring the supplied OCSP response produced at " + ocspResponse.getProducedAt()
					+ " since the PDF already contains an OCSP response produced at " + existingResponse.getProducedAt()
					+ " for the same certificate with SN=" + certId.getSerialNumber() + ".");
				return;
			}
			// Being neither after nor before means that both responses were produced at the same
			// time.
			if (!existingResponse.getProducedAt().before(ocspResponse.getProducedAt())) {
				Logger.logDebug("Ignoring the supplied OCSP response produced at " + ocspResponse.getProducedAt()
					+ " since the PDF already contains an OCSP response produced at the same time for the same certificate with SN="
					+ certId.getSerialNumber() + ".");
				return;
			}
			Logger.logTrace("The supplied OCSP response produced at " + ocspResponse.getProducedAt()
				+ " replaces the previous OCSP response contained in the PDF. It had been produced at " + existingResponse.getProducedAt()
				+ " for the same certificate with SN=" + certId.getSerialNumber() + ".");
		}
		else {
			Logger.logTrace("Adding the OCSP response produced at " + ocspResponse.getProducedAt() + " for the certificate with SN="
				+ ocspResponse.getSingleResponses()[0].getCertId().getSerialNumber() + " to the PDF.");
		}
		ocspResponses.put(certId, ocspResponse);
		// Marks that the next write must create an update.
		modified = true;
	}

	@Override
	public byte[] transformBytes(byte[] attributeType, int signatureNr) {
		return revisions[signatureNr].getRevocationResponse(attributeType, 0);
	}

	@Override
	public byte[][] getCertificateBytes(int signatureNr) {
		return revisions[signatureNr].getCertificatesAt(0);
	}

	@Override
	public ArchiveTimestamp[] getRevocationInfo(int signatureNr) {
		return revisions[signatureNr].getSignatureInfo().getRevocationInfo(0);
	}

	@Override
	public boolean isComplete() {
		// The PDF carries the signed content itself.
		return true;
	}

	@Override
	public boolean verifyTimestamp(int signatureNr, int timestampNr) throws ParseException {
		return revisions[signatureNr].getSignatureInfo().verifyTimestamp(0, timestampNr);
	}

	@Override
	public AtsHashIndexAttribute getSignerInfo() throws ParseException {
		return getCurrentRevision().getSignatureInfo().getSignerInfo();
	}

	@Override
	public byte[] computeDigest(int hashAlgorithm, byte[] data, int signatureNr) throws ParseException {
		return revisions[signatureNr].getSignatureInfo().computeDigest(hashAlgorithm, data, 0);
	}

	@Override
	public byte[] computeSignedDigest(AtsHashIndexAttribute hashIndex, byte[] data, int signatureNr) throws ParseException, IOException {
		return revisions[signatureNr].getSignatureInfo().computeSignedDigest(hashIndex, data, 0);
	}

	@Override
	public void validateAll() throws ParseException {
		// Validates the CMS of each signature in array order, stopping at the first
		// ParseException.
		for (PdfSignature revision : revisions)
			revision.getSignatureInfo().validateAll();
	}

	@Override
	public SignedRevocationList[] getTimestampInfos(int signatureNr) {
		return revisions[signatureNr].getTimestamps(0);
	}

	@Override
	public void close() {
	}

	@Override
	public byte[] getEncoded() throws IOException, ParseException {
		try {
			// Any pending additions are written first; when there are none, no updater is created.
			writeRevision(false);
		} catch (PdfException e) {
			throw new ParseException(e.getMessage(), e.getErrorCode());
		}
		// updater may also come from an earlier addDocumentTimestamp, whose update is saved here
		// as well.
		if (null != updater) {
			pdfBytes = updater.saveToBytes();
			// The update is released after saving, so later changes start a new update on the
			// saved bytes.
			updater.reset();
			updater = null;
		}
		return pdfBytes;
	}

	/**
	 * Adds the pending certificates and OCSP responses to a new update of this PDF, if there are any
	 * or if a document time stamp is requested.
	 * 
	 * @param createDocumentTimestamp whether to add a document time stamp as well
	 * @return the bytes returned when adding the document time stamp, otherwise <code>null</code>
	 */
	private final byte[] writeRevision(boolean createDocumentTimestamp) throws ParseException, IOException, PdfException {
		byte[] timeStampTokenBytes = null;
		// An update is written only for a time stamp, an OCSP response added after construction or
		// a pending certificate; otherwise nothing changes and null is returned.
		if (createDocumentTimestamp || modified || !pendingCertificates.isEmpty()) {
			// Each update starts from the current pdfBytes, which include any CRLs patched in by
			// addCrl.
			updater = new PdfDocument(pdfBytes);
			if (createDocumentTimestamp) {
				timeStampTokenBytes = updater.addDocumentTimestamp(5000,
					pendingCertificates.toArray(new CertificateBase[0]), ocspResponses.values().toArray(new OcspResponse[0]), null, false);
			}
			else {
				try {
					updater.addValidationInfo(pendingCertificates.toArray(new CertificateBase[0]),
						ocspResponses.values().toArray(new OcspResponse[0]));
				} catch (PdfException e) {
					throw new ParseException(e.getMessage(), e.getErrorCode());
				}
			}
			// Clearing after a successful write keeps the same data out of a second update; if
			// adding fails, the exception leaves the pending data in place.
			modified = false;
			ocspResponses.clear();
			pendingCertificates.clear();
		}
		return timeStampTokenBytes;
	}

	@Override
	public String toString() {
		StringBuilder asnStringBuilder = new StringBuilder();
		// The revision strings are joined without separators.
		for (PdfSignature pdfRevisionInfo : revisions)
			asnStringBuilder.append(pdfRevisionInfo.toString());

		return asnStringBuilder.toString();
	}

	/**
	 * After reset the instance holds no document; revisions is null, so any accessor taking a
	 * signature number throws NullPointerException.
	 */
	public void reset() {
		if (updater != null)
			updater.reset();
		if (reader != null)
			reader.releaseResources(true);
		// revisions may already be null from an earlier reset.
		if (revisions != null) {
			for (PdfSignature pdfRevisionInfo : revisions)
				pdfRevisionInfo.clear();
		}
		revisions = null;
		updater = null;
		pdfBytes = null;
		pendingCertificates.clear();
		ocspResponses.clear();
		modified = false;
	}

	/**
	 * Returns whether a revision of the PDF file after the one at <code>index</code> has visible changes.
	 * 
	 * @param index the index of the revision to start after
	 * @return <code>true</code> if a later revision has visible changes
	 */
	public boolean hasSignatureAfter(int index) throws ParseException {
		if (null == reader)
			return false;
		// These indices count the file's revisions in the reader's trailer list, not entries of
		// the signature array.
		RevisionList revisionList = reader.trailers;
		int revisionCount = revisionList.getRevisionCount();
		if (index >= revisionCount)
			return false;
		// Example: with 3 revisions and index 0, revisions 1 and 2 are checked; with index 2 the
		// loop is empty and the result is false.
		for (int idx = index + 1; idx < revisionCount; ++idx) {
			PdfRevision pdfRevision = revisionList.getRevision(idx);
			if (pdfRevision != null && pdfRevision.hasVisibleChanges())
				return true;
		}
		return false;
	}

	@Override
	public Integer getVersion() {
		return 9;
	}

}
