package welroren.secsignersigg;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

/**
 * Model for the verification of one or more signature records.
 * <p>
 * It selects the dialog to be shown, parses the signatures, runs the
 * verification and OCSP checks and reports the resulting status to the
 * callback.
 * </p>
 */
public class SignatureController extends AppWindowBase implements SignatureModel {

	/** The index of the signer within the current signature. */
	private int signerIndex;

	/** The SecSigner manager ("parent"). */
	private SignerApplication manager;

	/** The callback interface for the signer applications SecSigner API. */
	private SignatureDialogCallback callback;

	/** The callback passed on when signing. */
	private SignatureCallback listener;

	/** Flag taken from the settings at initialization. */
	private boolean checkEnabled;

	/** The current signature record. */
	private SignatureRecord signatureRecord;

	/** The parsed signature. */
	private SignatureContainer parsedSignature;

	/** The parsed PKCS#7 enveloped data. */
	private EnvelopedRecipientContent envelopedData;

	/** The certificate store. */
	private ObjectIdentifier certificateStore;

	/** The signer certificate used for the OCSP check, if set. */
	private CertificateBase signerCertificate;

	/** The verification status reported to the callback. */
	private int verifyStatus = -1;

	/** Whether the verifier initialization dialog was requested. */
	protected boolean needsInit;

	/** Whether to release the signer on commit. */
	private boolean releaseOnCommit = true;

	/** Flag passed at initialization. */
	private boolean lazyParse;

	/** Whether there is only one signature to be processed. */
	private boolean singleSignature = true;

	/** The certificate chain. */
	private CertificateBase[] certificateChain;

	/** The external signer certificates. */
	private X509Cert[] externalSignerCerts;

	/** All signature records when more than one signature is present. */
	private SignatureRecord[] signatureRecords;

	/**
	 * The index of the signature records' signature to be verified or signed.
	 */
	private int signatureIndex;

	/** Whether the verifier initialization dialog may be shown. */
	private boolean interactive = true;

	/** Flag set via setAlwaysOnTop(). */
	private boolean verificationInProgress;

	/**
	 * Whether to start with the drag-and-drop dialog when no signature is
	 * present.
	 */
	private boolean dragAndDrop;

	/** Whether we are verifying for PDF/A conformance. */
	private boolean pdfaCheck;

	/** The OCSP flag. */
	private boolean ocspEnabled = true;

	/** The time this model was initialized, used as verification date. */
	private Date verificationDate;

	/** Whether decrypted signature bytes were set. */
	private boolean decrypted;

	/** Whether one signature is shown in detail rather than the summary of all signatures. */
	private boolean detailMode;

	public SignatureController(final Window window) {
		super(window);
	}

	/**
	 * Returns the calling host ('parent').
	 */
	@Override
	public SignerApplication getOwner() {
		return this.manager;
	}

	/**
	 * Initializes this model with manager, callbacks, signature records and
	 * options.
	 */
	protected void initialize(final SignerApplication manager, final SignatureDialogCallback callback, final SignatureCallback listener,
	final SignatureRecord[] signatureRecords, final boolean lazyParse, final byte[][] externalSignerCerts, final boolean alwaysOnTop,
	final boolean pdfaCheck, final boolean dragAndDrop) {

		super.setOwner(manager);
		this.verificationDate = new Date();
		this.manager = manager;

		this.signatureRecords = signatureRecords;

		setTimeout(0);
		this.callback = Objects.requireNonNull(callback, "SecSignerCallbackInterfaceVerify not defined");

		this.listener = listener;
		final int signatureCount = null == this.signatureRecords ? 0 : this.signatureRecords.length;
		// Ciphered bytes are cleared so each record's encryption state comes only from parsing in
		// this model.
		for (int i = 0; i < signatureCount; i++) {
			this.signatureRecords[i].setSignatureCiphered(null);
		}

		final ConfigOptions settings = manager.getSettings();
		this.checkEnabled = settings.isAllowSignAfterVerify();

		this.lazyParse = lazyParse;
		this.releaseOnCommit = settings.isReleaseOnCommit();
		// Null or one record counts as a single signature, so reset commits immediately.
		this.singleSignature = null == signatureRecords || signatureRecords.length < 2;

		if (null != externalSignerCerts) {
			// Certificates that fail to parse remain null entries in the array and are only
			// logged.
			this.externalSignerCerts = new X509Cert[externalSignerCerts.length];
			for (int ec = 0; ec < externalSignerCerts.length; ec++) {
				try {
					this.externalSignerCerts[ec] = new X509Cert(externalSignerCerts[ec]);
				} catch (final Exception ex) {
					Logger.logInfo("invalid external signer's cert: " + ex.getMessage());
					Logger.logException(ex);
				}
			}
		}

		// The LTV setting forces the flag on regardless of the argument.
		this.setAlwaysOnTop(alwaysOnTop || settings.isOcspMandatory());
		this.pdfaCheck = pdfaCheck;
		this.dragAndDrop = dragAndDrop;
	}

	/**
	 * Whether the verifier initialization dialog may be shown.
	 */
	public boolean isInteractive() {
		return this.interactive;
	}

	/**
	 * Determines the name of the next dialog to be shown for verification.
	 * 
	 * @param interactive
	 *          Whether the verifier initialization dialog may be shown when the
	 *          signed content is missing; otherwise an exception is thrown.
	 * @return The dialog name.
	 */
	protected String determineNextDialog(final boolean interactive) throws ServiceException {

		// Drag-and-drop and the PDF/A check take priority and return before the interactive flag
		// is stored.
		if (this.dragAndDrop && null == getDocumentBytes()) {
			return "DlgDragAndDrop";
		} else if (this.pdfaCheck) {
			return "DlgPDFAVerification";
		}

		this.interactive = interactive;
		final int width = this.getWidth();
		final int tries = this.getRetryCount();
		// More records than signatures with bytes means a record after the first gap has no
		// signature; a single record without bytes is allowed.
		if (tries > 1 && tries > width) {
			throw new ServiceException(2005, "Signature data missing in SignatureRecord[" + width + "]");
		}

		// Any encrypted signature from the current index on asks for decryption first, before
		// content checks; each setTimeout selects that record and resets its parsed state.
		final int startIndex = this.signatureIndex;
		for (int i = startIndex; i < width; i++) {
			this.setTimeout(i);
			if (this.isEnvelopedData()) {
				return "Decrypt";
			}
		}

		// The first signature lacking content decides: PDF, OLE or XML signatures or an embedded
		// content lead to verification, otherwise the init dialog or error 320.
		for (int i = startIndex; i < width; i++) {
			this.setTimeout(i);
			if (!this.hasDocumentContent()) {
				final byte[] document = getDocumentBytes();
				if (null != document && null != getCertificates()) {
					try {
						if (StringUtil.isPdf(document) || StringUtil.isOleCompound(document) || StringUtil.isXml(document, null)) {
							return "DlgVerifySignature";
						}
						if (this.parseDocument().getContent3() != null) {
							return "DlgVerifySignature";
						}
					} catch (final Exception ex) {
						throw new ServiceException("Signature could not be parsed: " + ex.getMessage());
					}
				}

				if (interactive) {
					this.needsInit = true;

					return "DlgInitVerifier";
				}

				throw new ServiceException(320, "Signed content missing.");
			}
		}

		if (width > 0) {
			// Signer selection is offered only for a single signature with more than one signer.
			if (width < 2 && hasMultipleSigners()) {
				return "DlgSelectSigner";
			}
		} else {
			// Without any signature, verification needs at least external certs, a timestamp or
			// evidence records.
			if (null == this.externalSignerCerts && null == getCertBytes() && null == getCertificates()) {
				if (interactive) {
					this.needsInit = true;

					return "DlgInitVerifier";
				}

				throw new ServiceException(320, "Signed content missing.");
			}

			// evidence records alone need the signed data or the document stream
			if (null == getKeyBytes() && null == getDocumentStream() && null != getCertificates()) {
				if (interactive) {
					this.needsInit = true;

					return "DlgInitVerifier";
				}

				throw new ServiceException(320, "Signed content missing.");
			}
		}

		return "DlgVerifySignature"; // show verification dialog
	}

	/**
	 * Tells whether the current signature is PKCS#7 enveloped data.
	 * 
	 * @return {@code true} if enveloped data could be parsed.
	 */
	public boolean isEnvelopedData() {
		boolean result = false;

		try {
			result = null != this.getEnvelopedData();
		} catch (final ParseException ex) {
			Logger.logInfo("vspm.ide: " + ex);
			Logger.logException(ex);
		}

		return result;
	}

	/**
	 * Tells whether more than one signature is available.
	 *
	 * @return {@code true} for more than one signature record with signature
	 *         bytes.
	 */
	@Override
	public boolean isSigned() {
		return this.getWidth() > 1;
	}

	/**
	 * Gets a boolean flag indicating whether or not the parsed signature has more
	 * than one signer.
	 * 
	 * @return {@code true} if there are multiple signers, {@code false} otherwise.
	 */
	public boolean hasMultipleSigners() {
		SignatureContainer signedData = null;
		boolean result = false;

		try {
			signedData = this.parseDocument();
			result = null != signedData && signedData.getSignatureCount() > 1;
		} catch (final Exception ex) {
			Logger.logException(ex);
		}

		if (null == signedData) {
			Logger.logError("Signature object is missing");
		}

		return result;
	}

	/**
	 * Gets the name of the first signer's entry of the given signature.
	 * 
	 * @param signedBytes
	 *          The signature bytes.
	 * @return The name, or {@code null} if none could be read.
	 */
	private static String getSignedFileName(final byte[] signedBytes) {
		try {
			final SignatureContainer signer = SignedDocumentFactory.open(signedBytes, null, false);
			if (signer != null && signer.getSignatureCount() > 0) {
				return signer.getSubjectName(0);
			}

			return null;
		} catch (final Exception ex) {
			Logger.logInfo("frNaOfSi " + ex);
		} catch (final OutOfMemoryError mem) {
			Logger.logInfo("frNaOfSi " + mem);
		}

		return null;
	}

	/**
	 * Gets the signed document bytes. If not set yet, they are taken from the
	 * parsed signature or, for a PDF signature, from the signature itself.
	 * 
	 * @return The data bytes to be verified.
	 */
	@Override
	public byte[] getKeyBytes() {
		// Document bytes are derived once and cached in the record; a PDF signature is its own
		// document.
		if (this.signatureRecord.getDocument() == null) {
			if (this.signatureRecord.getSignature() == null || !StringUtil.isPdf(this.signatureRecord.getSignature())) {
				try {
					if (null == this.parseDocument()) {
						return null;
					}
					// parseDocument is cached after the first call, so repeated calls do not parse
					// again.
					this.signatureRecord.setDocument(this.parseDocument().getContent3());
					this.signatureRecord.setDocumentFileName(this.parseDocument().getSubjectName(0));
				} catch (final Exception ex) {
					Logger.logInfo("vspGetTbsData");
					Logger.logException(ex);
				}
			} else {
				// the signature itself is a pdf...
				this.signatureRecord.setDocument(this.signatureRecord.getSignature());
			}
		}

		return this.signatureRecord.getDocument();
	}

	public StreamData getDocumentStream() {
		return this.signatureRecord.getDocumentStream();
	}

	/**
	 * Sets the document.
	 * 
	 * @param value
	 *          The document bytes.
	 */
	public void setDocument(final byte[] value) {
		this.signatureRecord.setDocument(value);
	}

	/**
	 * Gets the admissions of the current signer's certificate and stores them as
	 * profession info in the signature record.
	 * 
	 * @return The admissions, or {@code null}.
	 * @throws ParseException
	 */
	public String fetchSignersProfession() throws ParseException {
		String result = null;
		final SignatureContainer signer = this.parseDocument();
		final X509Cert cert = null == signer ? null : signer.getCertificate(this.getPageCount());
		if (cert != null) {
			result = cert.getPolicyQualifiers();
			if (null == result) {
				Logger.logInfo("Certificate contains no admissions.");
			}
		} else {
			Logger.logInfo("No certificate present.");
		}

		if (this.signatureRecord != null) {
			this.signatureRecord.setSignersProfessionInfo(result);
		}

		return result;
	}

	/**
	 * Gets the timestamp bytes of the signature record.
	 * 
	 * @return The timestamp bytes.
	 */
	@Override
	public byte[] getCertBytes() {
		return this.signatureRecord.getTimestamp();
	}

	/**
	 * This method sets the timestamp data bytes of the signature record.
	 * 
	 * @param timestamp
	 *          The new timestamp bytes.
	 */
	public void setTimestamp(final byte[] timestamp) {
		this.signatureRecord.setTimestamp(timestamp);
	}

	/**
	 * This method sets the verification report for the given signer in the
	 * signature record.
	 * 
	 * @param errors
	 *          The error message list.
	 */
	private final void updateVerificationReport(final List<CertEntry> errors, final int signerIdx) {
		if (null != this.signatureRecord) {
			int numberOfSigners = 1;
			try {
				final SignatureContainer signer = this.parseDocument();

				// Missing parsed signature counts as one signer, so the report also becomes the
				// overall report.
				numberOfSigners = null == signer ? 1 : signer.getSignatureCount();
				this.signatureRecord.setNumberOfSigners(numberOfSigners);
				final String htmlReport = SignatureVerifier.toHtmlReport(errors, this.getOwner().getSettings().getLanguage());
				this.signatureRecord.setVerificationReports(signerIdx, htmlReport);
				if (numberOfSigners == 1) {
					// with only one signer the per-signer report is also the overall report
					this.signatureRecord.setOverallVerificationReport(htmlReport);
				}
			} catch (final ParseException e) {
				Logger.logInfo("Could not parse signature object: " + e);
			}
		}

	}

	@Override
	public String formatErrors(final List<CertEntry> messages) {
		String result = null;
		if (null != this.signatureRecord && null != messages && !messages.isEmpty()) {
			result = SignatureVerifier.toHtmlReport(messages, this.getOwner().getSettings().getLanguage());
			this.signatureRecord.setOverallVerificationReport(result);
		}

		return result;
	}

	/**
	 * Gets the stored OCSP response for the given certificate.
	 * 
	 * @param encoded
	 *          The encoded certificate.
	 * @return The OCSP response bytes.
	 */
	@Override
	public byte[] transform(final byte[] encoded) {
		return this.signatureRecord.getOcspResponse(encoded);
	}

	/**
	 * Stores the OCSP response for the given certificate in the signature record,
	 * and also as the first signer's response if the certificate is the first
	 * signer's.
	 * 
	 * @param ce
	 *          The checked certificate.
	 * @param asn
	 *          The OCSP response.
	 */
	@Override
	public void storeSignature(final CertificateBase ce, final byte[] asn) {
		try {
			final byte[] ckey = ce.getEncoded();
			this.signatureRecord.setOCSPResponse(ckey, asn);
			final SignatureContainer signer = this.parseDocument();
			if (null != signer) {
				// Selects the current signer in an XML context before reading the certificate;
				// index 0 is read here regardless.
				if (signer instanceof PdfSignatureData) {
					((PdfSignatureData) signer).setSignerIndex(getPageCount());
				}

				// A response matching the first signer's certificate is also kept separately, so
				// setSignature can reattach it to a new signature.
				if (Arrays.equals(signer.getCertificate(0).getEncoded(), ckey)) {
					this.signatureRecord.setOCSPResponseFirstSigner(asn);
				}
			}
		} catch (final Exception ex) {
			Logger.logException(ex);
		}
	}

	@Override
	public X509Cert[] getSignatureFields() {
		return this.externalSignerCerts;
	}

	/**
	 * @return The corresponding setting of the manager.
	 */
	protected boolean isCyEnabled() {
		return this.getOwner().getSettings().isCheckCaCert();
	}

	/**
	 * @return The corresponding setting of the manager.
	 */
	protected boolean isCwEnabled() {
		return this.getOwner().getSettings().isIssuerNotTrustedEnabled();
	}

	/**
	 * This method tells whether the document content needed for verifying is
	 * available.
	 * 
	 * @return {@code true} if there is document content.
	 */
	public boolean hasDocumentContent() {
		try {
			this.parseDocument();
			if (this.parsedSignature != null) {
				if (this.parsedSignature.isComplete()) {
					return true;
				}
			}
		} catch (final ParseException ex) {
			Logger.logInfo("vspm.isda: " + ex);
			Logger.logException(ex);
		}

		// A complete parsed signature counts as content even when the record holds no document.
		if (this.signatureRecord == null) {
			return false;
		} else if (this.signatureRecord.getDocument() == null) {
			// PDF and TIFF signatures contain the document
			final byte[] signature = this.signatureRecord.getSignature();
			if (signature != null && (StringUtil.isPdf(signature) || StringUtil.isOleCompound(signature))) {
				return true;
			}
		}

		return this.signatureRecord.getDocument() != null || this.signatureRecord.getDocumentStream() != null;
	}

	/**
	 * Gets the document URL of the current signature record.
	 * 
	 * @return The document URL.
	 */
	@Override
	public String getSignerName() {
		return this.getSignedDocumentUrl();
	}

	/**
	 * Gets the document URL of the current signature record.
	 * 
	 * @return The document URL, or {@code null} without signature record.
	 */
	public String getSignedDocumentUrl() {
		return null == this.signatureRecord ? null : this.signatureRecord.getDocumentUrl();
	}

	/**
	 * This method stores the URL of the document which has been signed; where
	 * available.
	 * 
	 * @param value
	 */
	public void setDocumentUrl(final String value) {
		if (null != this.signatureRecord) {
			this.signatureRecord.setDocumentUrl(value);
		}
	}

	/**
	 * Gets the parsed signature, parsing it on first use.
	 * 
	 * @return The parsed signature.
	 * @throws ParseException
	 *           On parse failure.
	 */
	@Override
	public SignatureContainer parseDocument() throws ParseException {
		if (null == this.parsedSignature) {
			this.parseSignature();
		}

		return this.parsedSignature;
	}

	/**
	 * Gets the enveloped data, parsing the signature if it is neither XML, PDF nor
	 * TIFF.
	 * 
	 * @return The enveloped data, or {@code null}.
	 * @throws ParseException
	 *           Upon parse failure.
	 */
	public EnvelopedRecipientContent getEnvelopedData() throws ParseException {
		if (null == this.envelopedData && this.signatureRecord != null) {
			final byte[] bytes = signatureRecord.getSignature();
			if (!StringUtil.isXml(bytes, this.signatureRecord.getCharset()) && !StringUtil.isPdf(bytes)
				&& !StringUtil.isOleCompound(bytes)) {

				this.parseSignature();
			}
		}

		return this.envelopedData;
	}

	/**
	 * Parses the signature of the current signature record as PDF, TIFF, XML or
	 * CMS signed data. If it is no signed data, it is parsed as enveloped data.
	 * 
	 * @throws ParseException
	 *           Upon any parsing error.
	 */
	private final void parseSignature() throws ParseException {
		if (this.signatureRecord != null && this.signatureRecord.getSignature() != null) {
			final byte[] bytes = this.signatureRecord.getSignature();
			// Format checks are ordered PDF, OLE, XML, then CMS; a parse error only sets status 6
			// and leaves the parsed signature null, so the next call parses again.
			if (StringUtil.isPdf(bytes)) {
				try {
					this.parsedSignature = new SignablePdf(bytes);
				} catch (final ParseException pa) {
					Logger.logError("PDF signature parse error: " + pa.getMessage());
					this.updateStatus(6);
				}

				// the PDF is also the signed document
				if (this.signatureRecord.getDocument() == null) {
					this.signatureRecord.setDocument(bytes);
				}
			} else if (StringUtil.isOleCompound(bytes)) {
				try {
					this.parsedSignature = new TiffSignedDocument(bytes);
				} catch (final Exception ex) {
					Logger.logError("TIFF document/signature parse error: " + ex.getMessage());
					this.updateStatus(6);
				}

				if (this.signatureRecord.getDocument() == null) {
					this.signatureRecord.setDocument(bytes);
				}
			} else if (StringUtil.isXml(bytes, this.signatureRecord.getCharset())) {
				final XmlElement xml = XmlParser.parseUtf8(bytes);
				this.parsedSignature = new PdfSignatureData(xml, this.signatureRecord.getXmlDSigNodePath());
			} else if (null == parsedSignature) {
				try {
					this.parsedSignature = new SignedData(bytes);
					if (null != this.externalSignerCerts) {
						for (final X509Cert ec : this.externalSignerCerts) {
							this.parsedSignature.addCertificate(ec);
						}
					}
				} catch (final Exception ex) {
					// not signed data: try enveloped data
					try {
						final Sequence type = (Sequence) DerParser.parseDer(this.signatureRecord.getSignature());
						this.envelopedData = (EnvelopedRecipientContent) new ContentInfo(type).getParsedContent();
						this.signatureRecord.setSignatureCiphered(this.signatureRecord.getSignature());
					} catch (ClassCastException | ParseException ex2) {
						Logger.logInfo("Not Signed- or EnvelopedData");
						// Wrong structure counts as rejected (6); other failures, including
						// out-of-memory, as malformed (-6).
						this.updateStatus(6);
					} catch (final Exception ex3) {
						Logger.logException(ex);
						Logger.logException(ex3);
						this.updateStatus(-6);
					} catch (final OutOfMemoryError mem) {
						Logger.logInfo("OutOfMemoryError");
						Logger.logException(ex);
						Logger.logException(mem);
						this.updateStatus(-6);
					}
				}
			}
		}
	}

	/**
	 * Sets the certificate store.
	 * 
	 * @param name
	 *          The certificate store.
	 */
	public void setCertificateStore(final ObjectIdentifier name) {
		this.certificateStore = name;
	}

	/**
	 * Gets the certificate store.
	 * 
	 * @return The certificate store.
	 */
	public ObjectIdentifier getCertificateStore() {
		return this.certificateStore;
	}

	/**
	 * This method gets the signature bytes of the current signature record.
	 *
	 * @return The signature byte array.
	 */
	@Override
	public byte[] getDocumentBytes() {
		return this.signatureRecord.getSignature();
	}

	/**
	 * This method gets the ciphered signature bytes of the current signature
	 * record.
	 *
	 * @return The ciphered signature byte array.
	 */
	@Override
	public byte[] getSignedBytes() {
		return this.signatureRecord.getSignatureCiphered();
	}

	/**
	 * Sets the signature bytes and resets the parsed state.
	 * 
	 * @param value
	 *          The signature bytes.
	 */
	public void setSignature(final byte[] value) {
		this.signatureRecord.setSignature(value);
		// Replacing the signature discards every derived state, so the next access reparses the
		// new bytes.
		if (this.parsedSignature != null) {
			if (this.parsedSignature instanceof PdfSignatureData) {
				this.parsedSignature.close();
			} else if (this.parsedSignature instanceof SignablePdf) {
				this.parsedSignature.close();
			}
		}

		this.parsedSignature = null;
		this.envelopedData = null;
		this.certificateStore = null;
		this.signerIndex = 0;

		String fileName = null;
		if (null != value) {
			if (StringUtil.isXml(value, this.signatureRecord.getCharset()) || StringUtil.isPdf(value)) {
				fileName = this.signatureRecord.getSignatureFileName();
			} else {
				fileName = getSignedFileName(value);

				// store the first signer's OCSP response for the new signature's first signer
				final byte[] ocspResponse = this.signatureRecord.getOcspResponseFirstSigner();
				if (null != ocspResponse) {
					try {
						final SignedData sd = new SignedData(value);
						final byte[] cce = sd.getCertificate(0).getEncoded();
						this.signatureRecord.setOCSPResponse(cce, ocspResponse);
					} catch (final Exception ex) {
						Logger.logException(ex);
					}
				}
			}
		}

		// The profile name is set even when null, clearing the previous one.
		this.manager.setProfileName(fileName);
		if (null != fileName) {
			this.signatureRecord.setDocumentFileNameExtension(EnvPathUtils.getExtensionWithDot(fileName));
		}
	}

	public void setSignatureDecrypted(final byte[] value) {
		this.decrypted = true;
		this.signatureRecord.setSignatureDecrypted(value);
	}

	public byte[] getSignatureDecrypted() {
		return this.signatureRecord.getSignatureDecrypted();
	}

	public boolean isDecrypted() {
		return this.decrypted;
	}

	/**
	 * Gets the signature file name.
	 * 
	 * @return The signature file name.
	 */
	@Override
	public String getSignatureName() {
		return this.signatureRecord.getSignatureFileName();
	}

	/**
	 * Sets the signature file name.
	 * 
	 * @param value
	 *          The signature file name.
	 */
	protected void setSignatureFileName(final String value) {
		this.signatureRecord.setSignatureFileName(value);
	}

	/**
	 * Gets the signature url/uri.
	 * 
	 * @return The signature url.
	 */
	public String getSignatureUrl() {
		return this.signatureRecord.getSignatureUrl();
	}

	/**
	 * Sets the signature url/uri.
	 * 
	 * @param value
	 *          The signature url.
	 */
	protected void setSignatureUrl(final String value) {
		this.signatureRecord.setSignatureUrl(value);
	}

	/**
	 * Gets the document file name of the current signature record.
	 * 
	 * @return The document file name, or {@code null} without signature record.
	 */
	@Override
	public String getFileName() {
		return null == this.signatureRecord ? null : this.signatureRecord.getDocumentFileName();
	}

	/**
	 * Sets the document file name.
	 * 
	 * @param value
	 *          The document file name to be stored.
	 */
	protected void setDocumentFileName(final String value) {
		this.signatureRecord.setDocumentFileName(value);
	}

	/**
	 * Gets the evidence records of the current signature record.
	 *
	 * @return The evidence records.
	 */
	@Override
	public byte[][] getCertificates() {
		return this.signatureRecord.getEvidenceRecords();
	}

	/**
	 * Gets all filenames of the evidence records.
	 * 
	 * @return The evidence record file names.
	 */
	public String[] getEvidenceRecordFileNames() {
		return this.signatureRecord.getEvidenceRecordFileNames();
	}

	/**
	 * Sets the evidence records.
	 *
	 * @param value
	 *          The evidence records.
	 */
	public void setEvidenceRecords(final byte[][] value) {
		this.signatureRecord.setEvidenceRecords(value);
	}

	/**
	 * Gets the signer certificate set for this model.
	 * 
	 * @return The signer certificate, or {@code null}.
	 */
	@Override
	public CertificateBase getSignatureRecord() {
		return this.signerCertificate;
	}

	/**
	 * Sets the signer certificate.
	 * 
	 * @param value
	 *          The signer certificate.
	 */
	public void setSignerCertificate(final CertificateBase value) {
		this.signerCertificate = value;
	}

	/**
	 * Gets the data type of the signed document.
	 * 
	 * @return The detected data type.
	 */
	@Override
	public Integer getStatus() {
		return FileUtils.detectDataType(this.getKeyBytes(), this.signatureRecord.getCharset(),
			this.signatureRecord.getDocumentFileNameExtension());
	}

	/**
	 * This method runs the verification by the manager and updates status and
	 * verification report.
	 * 
	 * @return The verification result.
	 */
	private final SignerSettings verifySignature(final byte[] document1, final SignatureContainer document2, final byte[] document3, final StreamData stream,
		final String docName, final byte[] ocspResponse1, final byte[] ocspResponse2, final byte[][] doks, final OcspResponseSource unifiedOcspResponse,
		final boolean courtesyCopy, final int signer, final String xmlDSigNodeId, final CertificateBase[] verifyTSAs) {

		this.updateStatus(-1);

		final SignerSettings verifyOptions = this.getOwner().verifySignature(document1, document2, null, document3, stream, docName, ocspResponse1, ocspResponse2,
			doks, unifiedOcspResponse, courtesyCopy, signer, xmlDSigNodeId, verifyTSAs, this.verificationDate);
		this.updateStatus(verifyOptions.getLevel());

		final List<CertEntry> errors = verifyOptions.getCertList();

		if (null != errors) {
			this.updateVerificationReport(errors, signer);
		}

		return verifyOptions;
	}

	/**
	 * This method releases the callback and commits.
	 */
	public void releaseCallback() {
		if (null != this.callback) {
			this.callback.onFinished();
			this.callback = null;

			this.flush();
		}

	}

	/**
	 * Sets the malformed status and resets.
	 */
	@Override
	public void close() {
		this.updateStatus(-6);
		this.reset();
	}

	/**
	 * Sets the failed status unless the signature is malformed, and resets.
	 */
	public void failVerification() {
		// A malformed status (-6) is never overwritten with the failed status.
		if (this.verifyStatus != -6) {
			this.updateStatus(-3);
		}

		this.reset();
	}

	/**
	 * Sets the rejected status unless the signature is malformed, and resets.
	 */
	public void rejectVerification() {
		// A malformed status (-6) is never overwritten with the rejected status.
		if (this.verifyStatus != -6) {
			this.updateStatus(6);
		}

		this.reset();
	}

	/**
	 * Updates the overall status; for later signatures it becomes 2 as soon as
	 * the statuses differ.
	 */
	private final void updateStatus(final int status) {
		// The first signature (index 0) overwrites the status; later ones merge: -1 is ignored, 1
		// stays 1 only while all were 1 or unset, and any other difference yields 2. Example:
		// statuses 1 then 1 give 1; 1 then -3 give 2.
		if (this.getHeight() == 0) {
			this.verifyStatus = status;
		} else if (status != -1) {
			if (status == 1 && (this.verifyStatus == 1 || this.verifyStatus == -1)) {
				this.verifyStatus = 1;
			} else if (status != this.verifyStatus) {
				this.verifyStatus = 2;
			}
		}
	}

	/**
	 * Parses the signature and commits when there is only one signature.
	 */
	@Override
	public void reset() {
		try {
			this.parseDocument();
		} catch (final Exception ex) {
			// ignored
		}

		// With several signatures flush is deferred, so the callback receives a single merged
		// status at the end.
		if (this.singleSignature) {
			this.flush();
		}
	}

	/**
	 * Reports the status to the callback and releases the signature data.
	 */
	@Override
	public void flush() {

		// The callback and the records are cleared after reporting once, so a second flush reports
		// nothing.
		if (this.releaseOnCommit) {
			this.getOwner().release();
		}

		if (null != this.callback) {
			Logger.logInfo("verifyCommit status=" + this.verifyStatus);
			this.callback.onProgress(this.verifyStatus);

			this.callback = null;
			this.signatureRecord = null;
			this.signatureRecords = null;
		}

		// Only XML signature contexts are closed here, unlike setSignature, which also closes PDF
		// signatures.
		if (this.parsedSignature != null && (this.parsedSignature instanceof PdfSignatureData)) {
			this.parsedSignature.close();
		}

		this.parsedSignature = null;

		if (this.envelopedData != null) {
			this.envelopedData = null;
		}

		this.disposeWindow();
	}

	/**
	 * Releases the callback.
	 */
	@Override
	public void display() {

		this.releaseCallback();
	}

	/**
	 * Gets a localized message.
	 * 
	 * @param index
	 *          The message identifier.
	 * @return The message.
	 */
	@Override
	public String getMessage(final int index) {

		return CertificateMessages.getMessage(index);
	}

	/**
	 * @return Whether the verifier initialization dialog was requested.
	 */
	@Override
	public boolean isVerified() {
		return this.needsInit;
	}

	/**
	 * Gets the signer index within the current signature.
	 */
	@Override
	public int getPageCount() {
		return this.signerIndex;
	}

	/**
	 * Sets the signer index within the current signature.
	 * 
	 * @param view
	 *          The signer index.
	 */
	@Override
	public void setLevel(final int view) {
		this.signerIndex = view;
	}

	/**
	 * Shortens the given path to fit the width of the component.
	 */
	@Override
	public String showDialog(final String fileName, final Component window) {
		return SignatureController.truncatePathToWidth(fileName, window);
	}

	/**
	 * Shortens a path to the width of the given label. Keeping the first and last
	 * element, path elements are added alternately from the end and the front
	 * until the width is reached; an ellipsis marks the omitted part.
	 */
	public static String truncatePathToWidth(final String path, final Component label) {
		final int maxWidth = label.getBounds().width;
		final FontMetrics fontMetricsWithIC = label.getFontMetrics(label.getFont());
		// Both backslash and slash separate elements, so Windows and Unix paths split alike; empty
		// elements are dropped.
		final StringTokenizer tokenizer = new StringTokenizer(path, "\\/");
		int tagOnFront = 1;
		int tagOnBack = -1;
		int front;
		int back;
		String element;
		int step = 0;
		final List<String> pathElementsList = new ArrayList<>();
		final List<String> resultingPath = new ArrayList<>();

		while (tokenizer.hasMoreTokens()) {
			pathElementsList.add(tokenizer.nextToken());
		}

		front = 0;
		back = pathElementsList.size() - 1;
		if (pathElementsList.isEmpty()) {
			return "";
		}
		// first entry: drive letter or root
		resultingPath.add(pathElementsList.get(front));

		// The second entry should be the last element.
		if (back > 0) {
			resultingPath.add(pathElementsList.get(back));
		}

		front++;
		back--;

		// Elements are taken alternately from the end (step 0) and the front (step 1), each
		// inserted at the ellipsis position tagOnFront, so front elements keep their order before
		// the back ones. Example: a/b/c/d/e yields a, e, then d, then b.
		while (back >= front) {
			int strWidth = fontMetricsWithIC.stringWidth(SignatureController.joinPathWithEllipsis(resultingPath, tagOnFront));
			element = step != 0 ? pathElementsList.get(front) : pathElementsList.get(back);
			strWidth += fontMetricsWithIC.stringWidth(element + "/");

			// On overflow the ellipsis is placed at the current gap; if everything fits tagOnBack
			// stays -1 and no ellipsis appears.
			if (strWidth > maxWidth) {
				tagOnBack = tagOnFront;
				break;
			}

			resultingPath.add(tagOnFront, element);

			if (step != 0) {
				tagOnFront++;
				front++;
			} else {
				back--;
			}

			step = step == 0 ? 1 : 0;
		}
		return SignatureController.joinPathWithEllipsis(resultingPath, tagOnBack);
	}

	/**
	 * An ellipsis is written before the element at pos; a pos outside the list adds none.
	 */
	private static String joinPathWithEllipsis(final List<String> path, final int pos) {
		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < path.size(); i++) {
			if (i > 0)
				builder.append('/');
			if (i == pos)
				builder.append(" ... /");
			builder.append(path.get(i));
		}
		return builder.toString();
	}

	/**
	 * Prepares the current signature record for signing and passes the records to
	 * the sign process.
	 */
	public void signDocument(final SignatureDialogController dialogPanel, final boolean noRedraw) throws SecSignerException {

		if (null == this.signatureRecord) {
			throw new ServiceException("No signature record is set for signing.");
		}

		final boolean isPdf = StringUtil.isPdf(this.signatureRecord.getSignature());
		final boolean isXml = StringUtil.isXml(this.signatureRecord.getSignature(), null);
		// XML, PDF or a missing document: the signature itself becomes the document to sign over.
		if (isXml || isPdf || this.signatureRecord.getDocument() == null) {
			this.signatureRecord.setDocument(this.signatureRecord.getSignature());
			this.signatureRecord.setDocumentFileName(this.signatureRecord.getSignatureFileName());
			this.signatureRecord.setDocumentUrl(this.signatureRecord.getSignatureUrl());
		} else if (this.signatureRecord.getDocumentFileName() == null) {
			this.signatureRecord.setDocumentFileName(this.signatureRecord.getSignatureFileName());
			this.signatureRecord.setDocumentUrl(this.signatureRecord.getSignatureUrl());
		}

		String profileName = this.signatureRecord.getDocumentUrl();

		// transfer the data type code to the signature
		if (isPdf) {
			Logger.logTrace("Verified signature is a pdf document. " + "The signature format type will be set to SIGNATURE_FORMAT_PDF.");
			this.signatureRecord.setSignatureFormatType(3);
			this.signatureRecord.setDocumentType(SecSignerConstants.SIGNDATATYPE_PDF);
			this.signatureRecord.setDocumentFileName(this.signatureRecord.getSignatureFileName());
			this.signatureRecord.setDocumentUrl(this.signatureRecord.getSignatureUrl());
		} else if (isXml) {
			Logger.logTrace("Verified signature is an xml document. " + "The signature format type will be set to SIGNATURE_FORMAT_XML_DSIG.");
			this.signatureRecord.setSignatureFormatType(4);
			this.signatureRecord.setDocumentType(SecSignerConstants.SIGNDATATYPE_XML);
		} else {
			boolean complete = false;
			try {
				final byte[] document = this.getDocumentBytes();
				if (document != null) {
					final SignedData sd = new SignedData(document);
					complete = sd.isComplete();
					// Existing CMS signed data is kept as the old signature; format type 5 is set
					// only when it embeds its content.
					this.signatureRecord.setOldSignature(document);
					if (null == profileName) {
						profileName = sd.getSubjectName(0);
					}
				}
			} catch (final Exception ex) {
				Logger.logInfo("Old signature did not yield signed data.");
				Logger.logException(ex);
			}

			if (complete) {
				this.signatureRecord.setSignatureFormatType(5);
			}
		}

		if (null == profileName) {
			profileName = this.signatureRecord.getDocumentFileNameExtension();
		}
		this.signatureRecord.setIncludeSignersCertificate(Boolean.TRUE);

		// noRedraw passes an empty array instead of null to the sign process.
		final byte[][] certs = noRedraw ? new byte[0][] : (byte[][]) null;
		final SignerApplication model = this.getOwner();
		if (null == model) {
			throw new ServiceException("Missing SecSigner mgr.");
		} else {
			if (null == dialogPanel) {
				throw new ServiceException("Missing sign process mgr.");
			} else {
				dialogPanel.loadSignatureRecords(model, this.listener, this.signatureRecords, certs, null, null, (byte[][]) null);
			}
		}

		model.setProfileName(profileName);
	}

	/**
	 * @return {@code true} if the check flag from the settings is set and a
	 *         listener is present.
	 */
	@Override
	public boolean isEncrypted() {
		return this.checkEnabled && this.listener != null;
	}

	/**
	 * Verifies the current signature.
	 * 
	 * @param courtesyCopy
	 *          Whether to pass the XML-DSig node path.
	 * @param hideDocument
	 *          Flag passed on to the verification.
	 */
	@Override
	public SignerSettings buildVerifyOptions(final boolean courtesyCopy, final boolean hideDocument) {
		SignatureContainer signature = null;
		try {
			signature = this.parseDocument();
		} catch (final Exception ex) {
			Logger.logWarning("Could not get the parsed signature. VerificationReport will have to parse it itself: " + ex.getMessage());
			Logger.logException(ex);
		}

		// A timestamp goes in the first slot when the signature was parsed, otherwise in the
		// second, so the verifier can parse it itself.
		final byte[] tbsBytes1 = signature == null ? null : this.getCertBytes();
		final byte[] tbsBytes2 = signature == null ? this.getCertBytes() : null;

		return this.verifySignature(this.getDocumentBytes(), signature, this.getKeyBytes(), this.getDocumentStream(), this.getFileName(),
			tbsBytes1, tbsBytes2, this.getCertificates(), this.signatureRecord, hideDocument, this.getPageCount(),
			courtesyCopy ? this.signatureRecord.getXmlDSigNodePath() : null, this.getSignatureFields());

	}

	/**
	 * Gets the count of signature records.
	 * 
	 * @return The length of the signature records array, or 1 without array.
	 */
	@Override
	public int getRetryCount() {
		return null == this.signatureRecords ? 1 : this.signatureRecords.length;
	}

	/**
	 * Gets the count of signature records with signature bytes, up to the first
	 * record without.
	 *
	 * @return The count of signatures available.
	 */
	@Override
	public int getWidth() {
		int result = 0;
		if (null != this.signatureRecords) {
			result = this.signatureRecords.length;
			if (result > 0) {
				// Counts only the leading records with signature bytes; a gap ends the count.
				// Example: records with, with, without, with give 2.
				for (int i = 0; i < result; i++) {
					if (null == this.signatureRecords[i].getSignature()) {
						return i;
					}
				}
			}
		} else {
			if (null != this.signatureRecord) {
				result = null == this.signatureRecord.getSignature() ? 0 : 1;
			}
		}

		return result;
	}

	/**
	 * This method returns the current signature index.
	 *
	 * @return The signature array position.
	 */
	@Override
	public int getHeight() {
		return this.signatureIndex;
	}

	/**
	 * Selects the signature record with the given index.
	 * 
	 * @param value
	 *          The signature index or array position.
	 */
	@Override
	public void setTimeout(final int value) {
		// value may equal getWidth(); with an array of that length the lookup then throws
		// ArrayIndexOutOfBoundsException.
		if (value < 0 || value > this.getWidth()) {
			throw new IndexOutOfBoundsException("Index " + value + " too large: No more than " + this.getWidth() + " signatures provided.");
		}

		this.signatureIndex = value;

		if (null != this.signatureRecords) {
			this.signatureRecord = this.signatureRecords[value];
			this.setSignature(this.signatureRecord.getSignature());
		}
	}

	/**
	 * This method returns the signature records; a single record is wrapped into
	 * an array.
	 * 
	 * @return The signature records.
	 */
	@Override
	public SignatureRecord[] getSignatureRecords() {

		// Lazily wraps the single record so callers always get an array; this also makes
		// getRetryCount return 1 from then on.
		if (null == this.signatureRecords && this.signatureRecord != null) {
			this.signatureRecords = new SignatureRecord[1];
			this.signatureRecords[0] = this.signatureRecord;
		}

		return this.signatureRecords;
	}

	public SignatureRecord[] getRecords() {
		return getSignatureRecords();
	}

	public void setSignatureRecords(SignatureRecord[] signatureRecords) {
		this.signatureRecords = signatureRecords;
	}

	/**
	 * @return The flag set via setAlwaysOnTop().
	 */
	@Override
	public boolean isCancelled() {
		return this.verificationInProgress;
	}

	/**
	 * Sets the flag.
	 *
	 * @param locked
	 *          The flag value.
	 */
	@Override
	public void setAlwaysOnTop(final boolean locked) {
		this.verificationInProgress = locked;
	}

	public boolean isOcspEnabled() {
		return this.ocspEnabled;
	}

	public void setOcspEnabled(final boolean value) {
		this.ocspEnabled = value;
	}

	/**
	 * Gets the time this model was initialized.
	 *
	 * @return The verification date.
	 */
	@Override
	public Date getSignDate() {
		return this.verificationDate;
	}

	/**
	 * Gets the certificate chain.
	 * 
	 * @return The certificate chain.
	 */
	public CertificateBase[] getCertificateChain() {
		return this.certificateChain;
	}

	/**
	 * Sets the certificate chain.
	 * 
	 * @param chain
	 *          The certificate chain.
	 */
	public void setCertificateChain(final CertificateBase[] chain) {
		this.certificateChain = chain;
	}

	/**
	 * Performs the OCSP check for every signer of every signature and stores the
	 * responses; afterwards the former signature and signer index are restored.
	 * 
	 * @throws OperationException
	 */
	@Override
	public void validate() throws OperationException {

		final int storedWidth = this.getHeight();
		final int storedHeight = this.getPageCount();
		int tab = 0;
		int x = 0;
		final int width = this.getWidth();

		// Loops over every signer of every signature: the signer index advances first, then the
		// signature index; both restart from zero, and the prior selection is restored only on
		// normal completion, not when an exception is thrown.
		while (true) {
			Logger.logInfo("Performing OCSP check for signature " + tab + ", signer " + x);
			this.setTimeout(tab);
			this.setLevel(x);

			SignatureContainer signature = null;
			try {
				signature = this.parseDocument();
				if (null == signature) {
					throw new ParseException("Missing signature object", 0);
				}
			} catch (final ParseException e) {
				throw new OperationException("Cannot perform OCSP automatically: " + e.getMessage());
			}

			final SignerApplication model = this.getOwner();

			final LinkedList<OcspResult> status = new LinkedList<>();
			final List<CertificateBase> chain = new ArrayList<>();

			CertificateBase cer = this.getSignatureRecord();
			final int pageCount = this.getPageCount();
			if (cer == null) {
				try {
					cer = signature.getCertificate(pageCount);
				} catch (final ParseException e) {
					Logger.logException(e);
					throw new OperationException("Could not read the signer's certificate from the signature for OCSP check: " + e.getMessage());
				}
			}

			// check date: timestamp, else signing time, else verification date
			Date addWeeks = null;
			if (null != this.getCertBytes()) {
				final TimeStampToken tst;
				try {
					tst = new TimeStampToken(new ByteArrayInputStream(this.getCertBytes()));
				} catch (final Exception ex) {
					Logger.logException(ex);
					throw new OperationException("Could not parse the supplied timestamp: " + ex.getMessage());
				}

				addWeeks = tst.getSigningTime();
			}

			if (null == addWeeks) {
				try {
					addWeeks = null == signature ? null : signature.getSigningTime(pageCount);
				} catch (final ParseException e) {
					Logger.logException(e);
					throw new OperationException("Could not read the signing time from the signature: " + e.getMessage());
				}
			}

			if (null == addWeeks) {
				addWeeks = this.getSignDate();
			}

			final CertificateChainValidator ppv = model.getDefaultProvider();
			ppv.validate(cer, addWeeks, new ArrayList<>(), new ArrayList<>(), chain, new ArrayList<>(), true, true, false, false);

			final OcspChecker ocspChecker = model.createDbHandler(null);

			if (chain.isEmpty()) {
				throw new OperationException("OCSP request not possible since no matching CA certificate is known.");
			}
			// The last chain element has no issuer in the chain, so only subject/issuer pairs up
			// to the second-to-last element are checked; a chain of length one yields no OCSP
			// request at all.
			for (int i = 0; i < chain.size() - 1; i++) {
				final CertificateBase subject = chain.get(i);
				final X509Cert issuer = (X509Cert) chain.get(i + 1);
				final OcspResult rst = new OcspResult();
				status.add(rst);

				Date setThisUpdate;
				// For CA certificates the check date is the start of validity of the certificate
				// one position lower in the chain, not the signature's check date.
				if (i > 0) {
					// for CA certificates the previous certificate's start of validity is used
					setThisUpdate = chain.get(i - 1).getNotBefore();
				} else {
					setThisUpdate = addWeeks;
				}

				Logger.logTrace("Revocation in SecSigner's OCSP loop will be checked for the date: " + setThisUpdate);

				rst.setThisUpdate(setThisUpdate);

				final String dn;
				try {
					ocspChecker.checkCertificate(subject, issuer, true, rst, null, false, ppv);
				} catch (final SecSignerException aj) {
					// The name is computed only for logging, from the subject if a CertificateBase,
					// else from issuer and serial.
					dn = (subject instanceof X509Cert) ? ((X509Cert) subject).getSubject().getRdnString()
							: "issuer=" + subject.getIssuer().getRdnString() + ", SN=" + subject.getSerialNumber();

					// Status 316 means no OCSP URL in the certificate; this and every other check
					// failure are only logged, so the loop continues with the next pair.
					if (aj.getStatus() == 316) {
						Logger.logWarning("Revocation check of " + dn + " skipped since there is no OCSP URL in the certificate.");
					} else {
						Logger.logWarning("Revocation check of " + dn + " failed: " + aj.getMessage());
					}
				}
			}

			// Results were added in chain order, so the n-th result belongs to chain element n,
			// the subject it was checked for.
			int count2 = 0;
			for (final OcspResult value2 : status) {
				final byte[] ocspResp = value2.getResponseBytes();
				if (null != ocspResp) {
					this.storeSignature(chain.get(count2), ocspResp);
				}

				++count2;
			}

			// next signer, then next signature
			x++;

			try {
				if (x < signature.getSignatureCount()) {
					continue;
				}
				x = 0;

				if (++tab < width) {
					continue;
				}

				// Restores the signature and signer selected before the OCSP loop; setTimeout
				// re-sets the signature bytes, which drops the parsed state.
				this.setTimeout(storedWidth);
				this.setLevel(storedHeight);
				return;
			} catch (final Exception ex) {
				Logger.logException(ex);
				throw new OperationException("An error occured when performing OCSP automatically: " + ex.getMessage());
			}
		}
	}

	/**
	 * Sets whether one signature is shown in detail; {@code false} while the summary of all
	 * signatures is shown.
	 */
	public void setDetailMode(final boolean value) {
		this.detailMode = value;
	}

	/**
	 * @return {@code true} while no signature is shown in detail, so the view opens with the summary.
	 */
	public boolean isSummaryDisabled() {
		return !this.detailMode;
	}

}
