package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The Class TiffSignedDocument implements a helper class to abstract tiff
 * documents.
 * 
 */
public class TiffSignedDocument implements SignatureContainer {

	/** raw document data */
	private byte[] buffer;

	/** the parsed tiff document */
	private TiffDocument document;

	/** the signature helper list */
	private List<TiffSignature> signatures;

	/** the flag which defines whether the document is valid */
	private Boolean valid;

	/**
	 * Instantiates a new tiff signed document.
	 *
	 * @param buffer the raw document data
	 * @throws ParseException the parse exception
	 */
	public TiffSignedDocument(byte[] buffer)
			throws ParseException {
		// The same array is kept and later returned by getEncoded and getDigest; no copy is made.
		this.buffer = buffer;

		// decode the image
		TiffDecoder decoder;
		decoder = new TiffDecoder();
		try {
			decoder.decode(this.buffer);
		} catch (Exception e) {
			// Every decoder failure is logged and then surfaced as a ParseException at offset 0.
			Logger.logExceptionWithMessage(e, "Cannot parse tiff document: " + e.getMessage());
			throw new ParseException("Cannot parse tiff document: " + e.getMessage(), 0);
		}
		this.document = decoder.getImage();

		parseSignatures();
	}

	/**
	 * This method parses the signatures of the present document.
	 *
	 * @throws ParseException the parse exception 'The TIFF document does not contain a signature.'
	 */
	private final void parseSignatures() throws ParseException {
		// One signature per decoded image, and every one is given the same IFD offset from the
		// document.
		this.signatures = this.document.getImages().stream().map(image -> new TiffSignature(image, this.document.getIfdOffset()))
				.collect(Collectors.toList());

		// After construction the list is never empty, so index 0 is always valid until close.
		if (this.signatures.isEmpty()) {
			throw new ParseException("The TIFF document does not contain a signature.", 0);
		}
	}

	/**
	 * This method checks whether the present document has complete signature data.
	 *
	 * @return true, if successful
	 */
	public boolean hasSignatureData() {

		// This flag never changes. The method returns false at the first image whose field or
		// field bytes are missing, and true otherwise.
		boolean hasData = true;
		for (TiffImage image : this.document.getImages()) {
			// tag holding the signature data
			TiffField field = image.getDirectory().getField(50571);
			if (field == null || field.getBytes() == null)
				return false;
		}

		return hasData;
	}

	/**
	 * Gets the content for streamed signature verifications.
	 *
	 * @return the content
	 * @throws IOException
	 */
	@Override
	public byte[] getContent3() throws IOException {
		// Always the signed data of the first signature.
		return this.getSignatureValue(0);
	}

	/**
	 * This method returns the signature value.
	 *
	 * @param index the index
	 * @return the signature value
	 * @throws IOException
	 */
	@Override
	public byte[] getSignatureValue(int index) throws IOException {
		return this.signatures.get(index).getSignedData();
	}

	/**
	 * This method has to be implemented for interface consistency.
	 *
	 * @return true, always
	 */
	@Override
	public boolean isComplete() {
		// Always true.
		return true;
	}

	/**
	 * This method evaluates whether this document is consistent.<br/>
	 * It assures that the progress of the tiff image, indicated by the last added
	 * signature and the its corresponding directory, is congruent with the existing
	 * number of signatures within the internal representation.<br/>
	 * This check also makes sure that no signature of the representation is
	 * instantiated with <tt>null</tt>.<br/>
	 * This method only parses the signature collection once and returns cached
	 * results for each successive call.
	 * 
	 * @return <tt>true</tt>, if the document is consistent and <tt>false</tt>
	 *         otherwise.
	 */
	private final boolean isConsistent() {

		// already defined -> return
		if (this.valid != null) {
			// A null value means not yet evaluated. Once set, the result is kept for the life of
			// this object.
			return this.valid;
		}

		// size is not equal to progress -> invalid
		if (this.signatures.size() != this.document.getProgress()) {
			this.valid = false;
			return false;
		}

		// check each signature
		for (TiffSignature sign : this.signatures) {

			// signature is null -> invalid
			if (sign == null) {
				this.valid = false;
				return false;
			}
		}

		this.valid = true;
		return true;
	}

	/**
	 * This method verifies a detached signature.
	 *
	 * @param index          the signature index
	 * @param data           the raw document data
	 * @param date           the date
	 * @param keepByteRange  the keep byte range flag
	 * @param unmappedChains the unmapped CMS chains to be used in the
	 *                       verification
	 * @return true, if successful
	 * @throws IOException
	 * @throws ParseException       the parse exception
	 * @throws VerificationException
	 */
	@Override
	public boolean verifyDetached(int index, byte[] data, Date date, boolean keepByteRange,
			List<CertEntry> unmappedChains) throws IOException, ParseException, VerificationException {
		// The passed data is not used; verification relies on the data embedded in the document.
		return verifySignature(index, date, keepByteRange, unmappedChains);
	}

	/**
	 * This method verifies a streamed signature.
	 *
	 * @param index          the signature index
	 * @param document       the document key
	 * @param documentData   the document data
	 * @param simpleKeyData  the simple key data
	 * @param date           the date
	 * @param date2          the date used for the verification
	 * @param keepByteRange  the keep byte range flag
	 * @param unmappedChains the unmapped CMS chains to be used in the
	 *                       verification
	 * @return true, if successful
	 * @throws IOException
	 * @throws ParseException       the parse exception
	 * @throws VerificationException
	 */
	@Override
	public boolean verifyStreamed(int index, byte[] document, StreamData documentData, byte[] simpleKeyData, Date date,
			Date date2, boolean keepByteRange, List<CertEntry> unmappedChains)
			throws IOException, ParseException, VerificationException {
		// Only date2 is used as the verification time; the other date and the document arguments
		// are ignored.
		return verifySignature(index, date2, keepByteRange, unmappedChains);
	}

	/**
	 * This method verifies the includes signature an returns whether it is valid.
	 *
	 * @param index          the signature index
	 * @param date           the date
	 * @param validator      the validator
	 * @param accept         the accept flag
	 * @param keepByteRange  the keep byte range flag
	 * @param unmappedChains the unmapped CMS chains to be used in the
	 *                       verification
	 * @return true, if successful
	 * @throws IOException
	 * @throws ParseException       the parse exception
	 * @throws VerificationException
	 */
	@Override
	public boolean verifySignature(int index, Date date, CertificateChainValidator validator, boolean accept,
			boolean keepByteRange, List<CertEntry> unmappedChains)
			throws IOException, ParseException, VerificationException {
		return verifySignature(index, date, accept, unmappedChains);
	}

	/**
	 * This method verifies the includes signature an returns whether it is valid.
	 *
	 * @param index          the signature index
	 * @param date           the date
	 * @param keepByteRange  the keep byte range flag
	 * @param unmappedChains the unmapped CMS chains to be used in the
	 *                       verification
	 * @return true, if successful
	 * @throws IOException
	 * @throws ParseException       the parse exception
	 * @throws VerificationException
	 */
	private final boolean verifySignature(int index, Date date, boolean keepByteRange, List<CertEntry> unmappedChains)
			throws IOException, ParseException, VerificationException {

		// check for consistency of document
		if (!isConsistent()) {
			// In this case nothing is added to unmappedChains.
			return false;
		}

		// record the one-based index of the verified signature
		if (unmappedChains != null) {
			// The entry is added before verification runs, so it stays even when verification then
			// fails.
			unmappedChains.add(new CertEntry(1029, String.valueOf(index + 1)));
		}

		// An index outside the list throws IndexOutOfBoundsException.
		return this.signatures.get(index).verify(date, keepByteRange, unmappedChains);
	}

	/**
	 * This methods returns the amount of included signatures.
	 *
	 * @return the amount of signatures
	 */
	@Override
	public int getSignatureCount() {
		return this.signatures.size();
	}

	/**
	 * This method returns the signing time of the signature of the passed index.
	 *
	 * @param index the signature index
	 * @return the signing time
	 * @throws ParseException the parse exception
	 */
	@Override
	public Date getSigningTime(int index) throws ParseException {
		return getSignature(index).getSigningTime();
	}

	/**
	 * This method returns the <tt>TiffSignature</tt> object at position index.
	 * 
	 * @param index the signature index
	 * @return the <tt>TiffSignature</tt> object at index.
	 */
	public TiffSignature getSignature(int index) {
		return this.signatures.get(index);
	}

	/**
	 * This method returns the first <tt>TiffSignature</tt> object.
	 * 
	 * @return the first <tt>TiffSignature</tt> object.
	 */
	public TiffSignature getFirstSignature() {
		return getSignature(0);
	}

	/**
	 * This method returns the signature value of the first signer info of the
	 * signature at the passed index.
	 *
	 * @param index the signature index
	 * @return the signature value
	 * @throws ParseException the parse exception
	 */
	@Override
	public byte[] getTimestampToken(int index) throws ParseException {
		try {
			// Reads only the first signer info; an IOException is rethrown as a ParseException at
			// offset 0.
			return this.getSignature(index).getSignature().getSignerInfo(0).getEncryptedDigestValue();
		} catch (IOException e) {
			throw new ParseException("Cannot read the signature value: " + e.getMessage(), 0);
		}
	}

	/**
	 * Returns the encoded form of this signed document.
	 *
	 * @return the encoded
	 */
	@Override
	public byte[] getEncoded() {
		return this.buffer;
	}

	/**
	 * This method returns the signature data structure used for most of the
	 * contained methods.
	 * 
	 * @param index the signature index
	 * @return the signature data structure used for most of the contained methods.
	 */
	private final SignedData getSignatureInfo(int index) {
		// The index selects the signature. Every delegate below passes signer index 0, so only the
		// first signer of each signature is reported.
		return this.getSignature(index).getSignature();
	}

	/**
	 * This method returns the certificate.
	 * 
	 * @param index the signature index
	 */
	@Override
	public X509Cert getCertificate(int index) throws ParseException {
		return this.getSignatureInfo(index).getCertificate(0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSubjectName(int index) throws ParseException {
		return this.getSignatureInfo(index).getSubjectName(0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getIssuerName(int index) throws ParseException {
		return this.getSignatureInfo(index).getIssuerName(0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getPolicyIds(int index) {
		return this.getSignatureInfo(index).getPolicyIds(0);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public List<AltCertificateParser> getCertificateChain(X509Cert certificate, int index) throws ParseException {
		return this.getSignatureInfo(index).getCertificateChain(certificate, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public X509Cert[] getCertificates(int index) throws ParseException {
		return this.getSignatureInfo(index).getCertificates(0);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public byte[] getDigest(int index) {
		return this.buffer;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addCertificate(X509Cert x509) {
		// Method is not supported
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public HashAlgorithm getDigestAlgorithm(int index) throws ParseException {
		return this.getSignatureInfo(index).getDigestAlgorithm(0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] getSigningCertificateBytes(int index) {
		return this.getSignatureInfo(index).getSigningCertificateBytes(0);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public DateRange getValidityPeriod(int index) throws ParseException {
		return this.getSignatureInfo(index).getValidityPeriod(0);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public String getFilterName(int index) throws ParseException {
		return this.getSignatureInfo(index).getFilterName(0);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isTimestamp(int index) {
		return this.getSignatureInfo(index).isTimestamp(0);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public Date getTimestampDate(int index) {
		return this.getSignatureInfo(index).getTimestampDate(0);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public String getSignerName(int index) throws ParseException {
		return this.getSignatureInfo(index).getSignerName(0);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public String getDigestAlgorithmName(int index) throws ParseException {
		return this.getSignatureInfo(index).getDigestAlgorithmName(0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addTimestamp(CertificateBase timestamp, int index) {
		// Method is not supported
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public byte[] getSignedBytes(int index) throws IOException, ParseException {
		return this.getSignatureInfo(index).getSignedBytes(0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addCrl(ArchiveTimestamp tst, int index) throws ParseException {
		// The signature index is passed as the exception's error offset.
		throw new ParseException("Method 'addSignatureTimeStamp' is not supported.", index);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ArchiveTimestamp[] getCrls(int index) {
		return this.getSignatureInfo(index).getCrls(0);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public ArchiveTimestamp[] getOcsps(int index) {
		return this.getSignatureInfo(index).getOcsps(0);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void addOcsp(ArchiveTimestamp timestamp, int index) throws ParseException {
		throw new ParseException("Method 'addArchiveTimeStampV3' is not supported.", index);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public ArchiveTimestamp[] getRevocationInfo(int index) {
		return this.getSignatureInfo(index).getRevocationInfo(0);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean verifyTimestamp(int index, int timeout) throws ParseException {
		return this.getSignatureInfo(index).verifyTimestamp(0, timeout);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public AtsHashIndexAttribute getSignerInfo() {
		// Always null.
		return null;
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public byte[] computeDigest(int digestAlgorithm, byte[] precomputedDigest, int index)
			throws ParseException {
		return this.getSignatureInfo(index).computeDigest(digestAlgorithm, precomputedDigest, 0);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public byte[] computeSignedDigest(AtsHashIndexAttribute signerInfo, byte[] context, int index) {
		return this.getSignatureInfo(index).computeSignedDigest(signerInfo, context, 0);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDetached(int index) {
		return this.getSignatureInfo(index).isDetached(0);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void addSignatureAttribute(OcspResponse ocspResponse, int index) {
		// Method is not supported
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public byte[] transformBytes(byte[] manifestHash, int index) {
		return this.getSignatureInfo(index).transformBytes(manifestHash, 0);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public byte[][] getCertificateBytes(int index) {
		return this.getSignatureInfo(index).getCertificateBytes(0);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public SignedRevocationList[] getTimestampInfos(int index) {
		return this.getSignatureInfo(index).getTimestampInfos(0);
	}

	/**
	 * This method performs no action.
	 */
	@Override
	public void validateAll() {
		// No signature can be added by any method
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Signatures are joined with no separator.
		for (TiffSignature sig : this.signatures) {
			sb.append(sig.toString());
		}
		return sb.toString();
	}

	@Override
	public void close() {

		if (this.document != null) {
			// The document is reset before the reference is dropped.
			this.document.reset();
			this.document = null;
		}

		// After close, signatures, document and buffer are null, so any accessor that reads them
		// throws NullPointerException.
		this.signatures.forEach(s -> s.reset());
		this.signatures = null;
		this.buffer = null;
	}

	@Override
	public Integer getVersion() {
		return 11;
	}
}
