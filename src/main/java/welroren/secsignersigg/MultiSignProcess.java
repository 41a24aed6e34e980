/*
 * Drives one signing session over an array of signature records. initialize stores the records,
 * the callback and any encryption keys. signDocuments then signs each sign unit's records on its
 * own thread, and finishSigning encrypts the results if needed and hands every record to the
 * callback before flush releases them. Most per-record accessors read the record at currentIndex,
 * which setTimeout moves; setTimeout also drops the cache of parsed signatures that parseDocument
 * fills. requestTimestamp and requestOcsp later add a time stamp token and OCSP responses to each
 * stored signature, using the server option chosen through loadOptions and selectOption.
 */
package welroren.secsignersigg;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import welroren.pdf.PDFAnnotationDataItem;

public class MultiSignProcess extends AppWindowBase implements 
		SignatureModel,SignatureFactory {
	
	/**
	 * Signs the records of one sign unit on its own thread. A failure is kept in failure and
	 * rethrown to the joining thread by awaitCompletion, and it also makes this thread cancel the
	 * other units of the same batch.
	 */
	class SignThread extends Thread {
		private SignatureTask signUnit;
		private SignatureTask[] allUnits;
		/**
		 * Written by run and read by awaitCompletion only after join(), which makes the write
		 * visible to the joining thread.
		 */
		private SecSignerException failure;
		private SignatureFactory listener;
		
		public SignThread(SignatureTask unit, SignatureTask[] allUnits, SignatureFactory listener) {
			signUnit = unit;
			this.allUnits = allUnits;
			this.listener = listener;
			// Adds the unit's reader description to the default thread name, so the joining log
			// line names the unit being waited for.
			setName(getName()+"-su-"+unit.getSource().getReaderDescription());
		}
		
		/**
		 * Creates sign requests for all records with data, signs them and
		 * copies the results back into the records.
		 */
		@Override
		public void run() {
			SoftSignUnit2 softSigUnit = signUnit.getSource();
			SignableDocument[] signRequests;
			SignatureRecord[] records = signUnit.getRecords();
			// A null record array is treated as empty: no requests are built, but signRequests is
			// still called with an empty array.
			int n = records == null ? 0 : records.length;
			int nFilled = 0; // Records with data.
			boolean[] filled = new boolean[n];
			// When empty documents are allowed, only records with a document or a stream become
			// sign requests. Otherwise every record is taken as filled, and createSignRequest
			// throws for one without data. Example: records 0 and 2 have data and record 1 has
			// none, so filled = [true, false, true] and nFilled = 2.
			if (config.isAllowEmptyDocuments()) {
				for (int i=0; i<n; i++) {
					filled[i] = records[i].getDocument() != null || 
					records[i].getDocumentStream() != null; 
					if (filled[i]) {
						nFilled++;
					}
				}
			}
			else {
				Arrays.fill(filled, true);
				nFilled = n;
			}
			signRequests = new SignableDocument[nFilled];
			try {
				// j packs the filled records densely. With filled = [true, false, true], record 0
				// becomes request 0 and record 2 becomes request 1.
				int j = 0; // Index into the sign requests array.
				for (int i=0; i<n; i++) {
					if (filled[i]) {
						// Any non-null key array switches the record to format type 5 before the
						// request is built. createSignRequest then sets the card-present flag, and
						// applySignRequest writes type 5 back.
						if (encryptionKeys!=null) {
							records[i].setSignatureFormatType(5);
						}
						signRequests[j] = createSignRequest(records[i]);
						j++;
					}
					else {
						Logger.logTrace("No data has been submitted for signature record "+i+".");
					}
				}
				final X509Cert[] certChain = softSigUnit.getSignerCertChain();
				// Signs all requests in one call with the unit's own certificate chain. The
				// listener forwards key selection and progress steps to the sign unit and ignores
				// the other events.
				softSigUnit.signRequests(signRequests, null, certChain, new SignProgressListener() {
					@Override
					public void onSignUnitStart(SignUnit unit) {
					}

					@Override
					public void selectKeyInfo(SignatureKeyInfo[] keys) {
						signUnit.setFiles(keys);
					}

					@Override
					public void setWaiting(boolean waiting) {
					}

					@Override
					public void setStep(int step) {
						signUnit.updateProgress(step);
					}
				}, false);
				// Walks filled in the same order as the creation loop, so request k is copied back
				// into the record it was built from. The two loops must keep the same order.
				int k=0;
				for (int i=0; i<n; i++) {
					if (filled[i]) {
						applySignRequest(signRequests[k],records[i]);
						k++;
					}
				}
			}
			catch (SecSignerException e) {
				failure = e;
				cancelOtherUnits(e, softSigUnit);
			}
			catch  (Throwable t) {
				failure = new SecSignerException(t.toString());
				cancelOtherUnits(t, softSigUnit);
			}
		}
		
		/**
		 * Logs the failure with its stack trace, then calls cancelByOther on every unit of the
		 * batch whose reader description differs from that of the failing unit.
		 */
		private final void cancelOtherUnits(Throwable t, SignUnit unit) {
			Logger.logInfo("Error in sign unit "+unit.getReaderDescription()+": "+t.getMessage());
			Logger.logException(t);
			for (SignatureTask sigUnit : allUnits) {
				SignUnit signUnit2 = sigUnit.getSource();
				if (unit.getReaderDescription() != signUnit2.getReaderDescription()) {
					Logger.logInfo("Sign unit "+unit.getReaderDescription()+" is canceling sign unit "
						+signUnit2.getReaderDescription());
					signUnit2.cancelByOther();
				}
			}
		}
		
		/**
		 * Blocks until run has ended. An interrupt while waiting becomes a SecSignerException, and
		 * a stored failure is rethrown only once the thread has finished.
		 */
		public void awaitCompletion() throws SecSignerException {
			try {
				Logger.logInfo("Joining sign thread "+getName());
				join();
			} catch (InterruptedException ie) {
				throw new SecSignerException("Interrupted while joining the sign thread.");
			}
			if (failure!=null) {
				throw failure;
			}
		}
	}
	
	private TextHolder signerContext;
	/**
	 * Receives the signature records when signing is finished.
	 */
	private SignatureCallback callback;
	/**
	 * Taken from the owner's settings in initialize. run, createAnnotation, writeSignatures and
	 * requestTimestamp all read it, so initialize must come first.
	 */
	private ConfigOptions config;
	private boolean reverify;
	/**
	 * Key material for encrypting the results. Null or empty makes finishSigning pass the records
	 * on unencrypted, while any non-null value makes SignThread.run use format type 5 for every
	 * filled record.
	 */
	private byte[][] encryptionKeys;
	private boolean batchMode;
	/**
	 * Set by setLevel and returned by getPageCount, which passes it as the page number to
	 * verification and time stamping.
	 */
	private int formatOption;
	/**
	 * Index of the record that the per-record accessors read. Only setTimeout changes it, after
	 * checking it against the record count.
	 */
	private int currentIndex; /* Current record index. */
	private CertificateBase issuerCert;
	private boolean ready;
	private SignatureRecord[] records;
	/**
	 * Per-record cache of parseDocument results, sized to the record count. parsedFlags marks
	 * indices already tried, so a parse that failed or gave null is not repeated; setTimeout drops
	 * both arrays.
	 */
	private SignatureContainer[] parsedSignatures;
	private boolean[] parsedFlags;
	/**
	 * Time stamp server options, built once by loadOptions in configuration order; selectedOption
	 * refers to one of them.
	 */
	private LinkedList<SignOption> entries;
	private SignOption selectedOption;
	private byte[] dataToSign;
	private byte[] extraData;
	private boolean documentFromUrl;
	/**
	 * Time of initialize. It is passed as the reference date to each verification run through
	 * createReportInternal and returned by getSignDate.
	 */
	private Date startDate;
	/**
	 * Set by setAlwaysOnTop and reported by isCancelled.
	 */
	private boolean ocspChecked;
	/**
	 * Read from the configuration in initialize; when false, requestOcsp returns at once.
	 */
	private boolean autoOcsp;
	private boolean attributeCertRequested;

	public MultiSignProcess(Window parent) {
		super(parent);
	}
	
	/**
	 * Initializes this process with the records to be signed.
	 * @param app Reference to the object of the SecSigner app.
	 * @param callback the calling communication interface implementation
	 * @throws NullPointerException if the callback or the records are missing.
	 */
	public void initialize(SignerApplication app, SignatureCallback callback,
			SignatureRecord[] records, byte[][] encryptionKeys, byte[] dataToSign, 
			byte[] extraData, byte[][] evidenceRecords) throws SecSignerException {
		// The owner must be set first, because config and the licence imports below are reached
		// through getOwner().
		super.setOwner(app);
		config = getOwner().getSettings();
		startDate = new Date();
		// Both checks throw NullPointerException before any field is stored, so a rejected call
		// leaves callback and records unchanged. An empty records array counts as missing.
		Objects.requireNonNull(callback, "SecSignerCallbackInterfaceMultiSign not defined");
		if (null==records || records.length<1) {
			throw new NullPointerException("DataToSign not defined");
		}
		this.callback = callback;
		this.records = records;
		this.encryptionKeys = encryptionKeys;
		this.dataToSign = dataToSign;
		this.extraData = extraData;
		ready = config.isCheckEnabled();
		if (evidenceRecords!=null) {
			for (byte[] evr : evidenceRecords) {
				getOwner().importLicence(evr);
			}	
		}
		// Calls this class's setAlwaysOnTop, which stores the flag that isCancelled reports.
		setAlwaysOnTop(config.isAlwaysOnTop());
		autoOcsp = config.isAutoOcspAfterTimestamping();
		batchMode = config.isMassSignature();
	}
	
	/**
	 * @return the document type of the current record or, if it has none,
	 * the type detected from the document data.
	 */
	@Override
	public Integer getStatus() {
		// With records released there is no stored type. The type is then detected from the
		// current document bytes, its charset and the extension found by getFileExtension.
		Integer type = null == records ? null : records[getHeight()].getDocumentType();
		if (null != type) {
			return type;
		}
		final String ext = getFileExtension();
		return FileUtils.detectDataType(getKeyBytes(), getCharset(), ext);
	}
	
	@Override
	public byte[] getCertBytes() {
		return records[getHeight()].getTimestamp();
	}

	/**
	 * Stores, under pageNr, the signer count of the parsed current document and an HTML report in
	 * the configured language. Nothing is stored when records, the record or the parsed document
	 * is missing, so a document that cannot be parsed gets no page report.
	 */
	private final void storeVerificationReport(List<CertEntry> report, int pageNr) {
		int idx = getHeight();
		if (null != records) {
			SignatureRecord sigRecord = records[idx];
			if (null != sigRecord) {
				SignatureContainer signedDoc = parseDocument();
				if (null != signedDoc) {
					sigRecord.setNumberOfSigners(signedDoc.getSignatureCount());
					sigRecord.setVerificationReports(pageNr, SignatureVerifier.
							toHtmlReport(report, config.getLanguage()));
				}
			}
		}
	}
	
	@Override
	public String formatErrors(List<CertEntry> report) {
		// Returns null for a null or empty report and when records are released. Otherwise the
		// HTML report is also stored on the current record as its overall report.
		String overallReport = null;
		int idx = getHeight();
		if (null != records) {
			SignatureRecord sigRecord = records[idx];
			if (null != sigRecord && null != report && !report.isEmpty()) {
				overallReport = SignatureVerifier.toHtmlReport(report, config.getLanguage());
				sigRecord.setOverallVerificationReport(overallReport);
			}
		}
		return overallReport;
	}

	@Override
	public byte[] transform(byte[] data) {
		return records[getHeight()].getOcspResponse(data);
	}
	
	@Override
	public void storeSignature(CertificateBase cert, byte[] sig) {
		// Stores the certificate encoding and the response bytes as an OCSP response of the
		// current record; a call with either argument null is ignored.
		if (null != cert && null != sig) {
			records[getHeight()].setOCSPResponse(cert.getEncoded(), sig);	
		}
	}
	
	@Override
	public X509Cert[] getSignatureFields() {
		return null;
	}
	
	public void setReverify(boolean onOff) {
		reverify = onOff;
	}
	
	public boolean isReverify() {
		return reverify;
	}
	
	public boolean isReady() {
		return ready;
	}
	
	/**
	 * @return signature records
	 */
	@Override
	public SignatureRecord[] getSignatureRecords() {
		return records;
	}
	
	/**
	 * Returns the signature of the current record, else its old signature,
	 * else for the format types 3, 4 and 6 its document.
	 * @return the bytes or <tt>null</tt> if none of them is available.
	 */
	@Override
	public byte[] getDocumentBytes() {
		// Needs records to be set; this accessor does not check for null.
		SignatureRecord signRec=records[getHeight()];
		byte[] sig = signRec.getSignature();
		if (null != sig) {
			return sig;
		}
		sig = signRec.getOldSignature();
		if (null != sig) {
			return sig;
		}
		// Format types 3, 4 and 6 fall back to the document itself. writeSignatures also treats
		// these three types alike when it names the signed file.
		int type = signRec.getSignatureFormatType();
		boolean update = 	type == 3
						|| 	type == 4
						|| 	type == 6;
		if (update) {
			return signRec.getDocument();
		}
		return null;
	}
	
	/**
	 * @return the signature format type of the current record.
	 */
	public int getSignatureFormat() {
		return records[getHeight()].getSignatureFormatType();
	}
	
	@Override
	public byte[] getSignedBytes() {
		return records[getHeight()].getSignatureCiphered();
	}
	
	@Override
	public String getSignatureName() {
		return records[getHeight()].getSignatureFileName();
	}

	@Override
	public String getFileName() {
		// The record's document file name wins; only without one is a name derived from the
		// owner's profile name.
		String name = null == records ? null : records[getHeight()].getDocumentFileName();
		if (null != name) {
			return name;
		}
		String rawName = getOwner().getProfileName();
		if (null == rawName) {
			return null;
		}
		int start = rawName.lastIndexOf('/');
		int p = rawName.lastIndexOf('\\');
		if (p>start) {
			start = p;
		}
		p = rawName.lastIndexOf('=');
		if (p>start) {
			start = p;
		}
		p = rawName.lastIndexOf('&');
		if (p>start) {
			start = p;
		}
		return rawName.substring(start+1);
	}
	
	@Override
	public byte[][] getCertificates() {
		return records[getHeight()].getEvidenceRecords();
	}
	
	public String getRecordLabel() {
		return null;
	}
	
	/**
	 * @return key material for the keys that will be used for encrypting
	 * the document.
	 */
	public byte[][] getEncryptionKeys() {
		return encryptionKeys;
	}
	
	public void addEncryptionKey(byte[] key) {
		// Grows the array by one and puts key at the end; from null it creates a one-element
		// array. Example: with two keys the new array has three slots, and key goes to index 2.
		int n = null == encryptionKeys ? 0 : encryptionKeys.length;
		byte[][] newKeys = new byte[n+1][];
		if (n>0) {
			System.arraycopy(encryptionKeys, 0, newKeys, 0, n);
		}
		newKeys[n] = key;
		encryptionKeys = newKeys;
	}

	public void removeEncryptionKey(int idx) {
		// Requires a non-null array and 0 <= idx < length. Keys before idx are copied, and those
		// after it move down one slot. Example: n = 3 and idx = 1 copy key 0, then key 2 into slot
		// 1. Removing the last key leaves an empty array, which finishSigning treats as no keys.
		int n = encryptionKeys.length;
		byte[][] newKeys = new byte[n-1][];
		System.arraycopy(encryptionKeys, 0, newKeys, 0, idx);
		if (idx<n-1) {
			System.arraycopy(encryptionKeys, idx+1, newKeys, idx, n-idx-1);
		}
		encryptionKeys = newKeys;
	}
	
	/**
	 * Creates a SignRequest object from the record.
	 * @param record the signature record to be processed. It is referenced
	 * by the returned object but not altered!
	 * @return the object. May return <tt>null</tt> if no record has been
	 * provided.
	 */
	private final SignableDocument createSignRequest(SignatureRecord record) 
		throws SecSignerException {
		if (null==record) {
			return null;
		}
		// A document byte array takes precedence over a document stream when both are set.
		byte[] module = record.getDocument();
		final StreamData stream = record.getDocumentStream();
		final SignableDocument signRequest;
		if (module != null) {
			signRequest = new SignableDocument(module, (Connection) null);
		}
		else if (stream != null) {
			signRequest = new SignableDocument(stream, (Connection) null);
		}
		else {
			throw new SecSignerException("Cannot create SignRequest: "+
				"Neither document nor document stream supplied.");
		}
		// Record fields travel in request fields of other names: the old signature as time stamp
		// data, the file names as reason and location, and the format type as retry count.
		// applySignRequest reads the results back from the same request fields, so the two methods
		// must keep this mapping in step.
		signRequest.setTimestampData(record.getOldSignature());
		signRequest.setReason(record.getDocumentFileName());
		signRequest.setLocation(record.getSignatureFileName());
		signRequest.setSelectionMode(record.getHashAlgorithm());
		signRequest.setPseudonymAllowed(record.isPssPadding());
		signRequest.setRsaPssRequested(record.isPssPadding());
		// A null Boolean leaves the request's default in place instead of forcing false; the same
		// holds for the PDF inclusion flag below.
		Boolean wait = record.getIncludeSignersCertificate();
		if (wait!=null) {
			signRequest.setWaitForCard(wait.booleanValue());
		}
		module = record.getCertificate();
		signRequest.setKeyData(module);
		// Marks format type 5. applySignRequest turns this flag back into type 5 whatever the
		// retry count says.
		signRequest.setCardPresent(
			record.getSignatureFormatType()==5);
		Boolean decided = record.getIncludeSignatureIntoPDF();
		if (decided!=null) {
			signRequest.setCardReady(decided.booleanValue());
		}
		signRequest.setRetryCount(record.getSignatureFormatType());
		signRequest.setInteractive(false);
		signRequest.setPin(record.getSignatureID());
		signRequest.setAlias(record.getXmlDSigReferenceUri());
		signRequest.setPassword(record.getXmlDSigNameSpaceName());
		signRequest.setContentType(record.getXmlDSigNodePath());
		signRequest.setTransforms(record.getXmlDSigTransformFilter());
		signRequest.setSignatureType(record.getXmlDSigTransformType());
		// At most one annotation is passed. A record without one leaves the request's annotation
		// items unset.
		if (record.getPDFAnnotation() != null) {
			signRequest.setAnnotationItems(new PDFAnnotationDataItem[] {record.getPDFAnnotation()});
		}
		signRequest.setDisplayName(getOwner().isWorkingForSecArchive() ? 
			"SecArchiveClient" : "SecSigner");
		signRequest.setSubject(SecSignerVersion.getVersion()+" "+
			SignerApplication.getBuildDate());
		return signRequest;
	}
	
	/**
	 * Copies the results of a processed sign request back into the
	 * signature record.
	 * @throws SecSignerException if the request or the record is missing.
	 */
	private final void applySignRequest(SignableDocument request, SignatureRecord record) 
		throws SecSignerException {
		// Both arguments must be non-null; otherwise a SecSignerException is thrown and nothing is
		// copied.
		if (null!=record && null!=request) {
			record.setDocument(request.getData());
			record.setDocumentStream(request.getSource());
			// The produced signature is read from getOcspData. Any verification report is appended
			// to the record's reports as HTML in the configured language.
			record.setSignature(request.getOcspData());
			record.setDocumentFileName(request.getReason());
			record.setSignatureFileName(request.getLocation());
			List<CertEntry> report = request.getVerificationReport();
			if (report != null) {
				record.addVerificationReports(SignatureVerifier.toHtmlReport(
					report, config.getLanguage()));
			}
			record.setHashAlgorithm(request.getSelectionMode());
			record.setIncludeSignersCertificate(request.isWaitForCard());
			record.setCertificate(request.getKeyData());
			record.setIncludeSignatureIntoPDF(request.isCardReady());
			// The format type comes back through the retry count, except that a request flagged
			// card-present always yields type 5.
			int type = request.getRetryCount();
			if (request.isCardPresent()) {
				type = 5;
			}
			record.setSignatureFormatType(type);
			record.setSignatureID(request.getPin());
			record.setXmlDSigNameSpaceName(request.getPassword());
			record.setXmlDSigNodePath(request.getContentType());
			record.setXmlDSigTransformFilter(request.getTransforms());
			// Only the first annotation item is copied back, and only when the request holds at
			// least one.
			if (ArrayUtils.length(request.getAnnotationItems())>0) {
				record.setPDFAnnotation(request.getAnnotationItems()[0]);
			}
		}
		else {
			throw new SecSignerException("sigDoc or signRequest null");
		}
	}
	
	/**
	 * Signs the records of all sign units, each sign unit in its own thread,
	 * and waits until all of them are finished.
	 * @param signUnitDocuments the sign units with their records.
	 * @throws SecSignerException if a sign unit failed.
	 */
	public void signDocuments(SignatureTask[] signUnitDocuments) throws SecSignerException {
		// A null array throws NullPointerException; an empty array starts no threads.
		Objects.requireNonNull(signUnitDocuments, "signUnitDocuments is null");
		LinkedList<SignThread> threads = new LinkedList<SignThread>();
		LinkedList<SignatureRecord> newRecords = new LinkedList<SignatureRecord>();
		// All threads start before any is joined, so the units sign in parallel. Each thread gets
		// the whole array so that it can cancel the others when it fails.
		for (SignatureTask unit : signUnitDocuments) {
			SignThread thread = new SignThread(unit, signUnitDocuments, this);
			thread.start();
			threads.add(thread);
			// In batch mode the unit's record objects are collected now; the threads later copy
			// their results into these same objects.
			if (batchMode) {
				newRecords.addAll(Arrays.asList(unit.getRecords()));
			}
		}
		// Joins in start order. The first awaitCompletion that rethrows a failure ends this
		// method, and no batch verification runs.
		for (SignThread thr : threads) {
			thr.awaitCompletion();
		}
		/* 
		 * Verify all new signatures.
		 */
		if (batchMode) {
			// Runs only after every thread has finished without failure, and verifies the signed
			// records of all units in one call.
			new ServerSignatureVerifier(config, getOwner()).verify(
				newRecords.toArray(new SignatureRecord[0]));
		}
	}
	
	@Override
	public PinCallback createSignature(X509Cert cert, Integer selectionMode, 
		Integer maxRetryCount, String digest, boolean isCard, boolean required,
		boolean silent) {
		// Builds the PIN dialog through the owner's GUI factory, parented to the owner's window,
		// and passes all arguments on unchanged.
		return getOwner().getGuiFactory().createPinDialog(
			getOwner().getWindow(), cert,selectionMode, 
			maxRetryCount, digest, isCard, required, silent);
	}
	
	@Override
	public MessageDialog createReference(String aPath, String message) {
		return getOwner().getGuiFactory().createMessageDialog(
			getOwner().getWindow(),aPath, message);
	}
	
	/**
	 * Resets the callback, if any, and releases the resources.
	 */
	private final void releaseCallback() {
		// Acts only while a callback is set. flush clears the callback, so a second call does
		// nothing.
		if (null!=callback) {
			callback.reset();
			flush();
		}
	}
	
	/**
	 * Hands the signature records to the callback, encrypting documents
	 * and signatures first if encryption keys are present.
	 * @throws SecSignerException if encryption keys are present but 
	 * encryption after signature is not enabled.
	 */
	public void finishSigning() throws SecSignerException {
		// The window is disposed first. The callback gets a fresh ArrayList that holds the same
		// record objects.
		disposeWindow();
		// An empty key array counts as no keys, so the records are handed over unencrypted.
		boolean noEncryptionKeys = null==encryptionKeys||encryptionKeys.length<=0;
		if (noEncryptionKeys) {
			callback.addSignatures(new ArrayList<SignatureRecord>(Arrays.asList(records)));
		}
		else if (config.isEncryptAllowed()) {
			// Each record's document and signature are encrypted separately, each with all keys,
			// the owner's random source and the configured cipher id. A part that is null stays
			// unencrypted.
			int algorithmId = config.getEncryptionCipherId();
			// Encrypt all records:
			for (SignatureRecord record : records) {
				byte[] document = record.getDocument();
				if (null != document) {
					record.setDocumentCiphered(SecEncryptor.encrypt(document, 
						encryptionKeys, getOwner().getRandom(), algorithmId));
				}
				final byte[] signature = record.getSignature();
				if (null != signature) {
					record.setSignatureCiphered(SecEncryptor.encrypt(
						signature, encryptionKeys, getOwner().getRandom(), algorithmId));
				}
			}
			callback.addSignatures(new ArrayList<SignatureRecord>(Arrays.asList(records)));
		}
		else {
			// With keys present but encryption disabled, this throws before flush, so records and
			// callback stay set.
			throw new SecSignerException("Encryption after signature is not enabled");
		}
		// flush clears records, so no per-record accessor may be used once signing is finished.
		flush();
	}
	
	/**
	 * Cancels the callback resources.
	 */
	@Override
	public void flush() {
		// With isEnabled true the owner's closeAll runs, logged as autoclose. Clearing the fields
		// afterwards makes the accessors that check records for null return null or 0.
		if (isEnabled()) {
			Logger.logInfo("Closing SecSigner (autoclose on)");
			getOwner().closeAll();
		}
		callback = null;
		encryptionKeys = null;
		records = null;
		disposeWindow();
	}
	
	@Override
	public void display() {
		// Resets the callback and releases everything, the same as close.
		releaseCallback();
	}
	
	@Override
	public String getMessage(int code) {
		return CertificateMessages.getMessage(code);
	}
	
	/**
	 * Verifies the current record.
	 * @param parseSignature <tt>true</tt> to pass the record label on to the
	 * 	verification.
	 * @param accept passed on to the verification.
	 * @return the verification result.
	 */
	@Override
	public SignerSettings buildVerifyOptions(boolean parseSignature, boolean accept) {
		// Parses the current document first, filling the cache, and verifies the current record's
		// signature bytes against its document data, stream, name and evidence records. The record
		// itself serves as OCSP source and getPageCount() as page number; the record label goes
		// along only when parseSignature is true.
		SignatureContainer signed = parseDocument();
		return createReportInternal(getDocumentBytes(), signed, getKeyBytes(), 
			getDocumentStream(), getFileName(), getCertificates(), 
			records[getHeight()], accept, getPageCount(), 
			parseSignature ? getRecordLabel() : null, getSignatureFields());
	}

	/**
	 * Verifies the given signature and stores the verification report of
	 * the result in the current record.
	 * @param signature the signature bytes.
	 * @param signed the parsed signature, may be <tt>null</tt>.
	 * @param signDoc the document bytes
	 * @param sigDoc2 the document stream, may be <tt>null</tt>
	 * @param documentName the name of the document.
	 * @param addInfo additional evidence records, may be <tt>null</tt>.
	 * @param timestamp source of the OCSP responses.
	 * @param pageNr passed on to the verification and the stored report.
	 * @param sigFields fields available in the signed document if any.
	 * @return the verification result.
	 */
	private final SignerSettings createReportInternal(
			byte[] signature, SignatureContainer signed,
			byte[] signDoc, StreamData sigDoc2, String documentName, 
			byte[][] addInfo, OcspResponseSource timestamp, boolean freeAccept, 
			int pageNr, String createDetachedSignatureLabel,
			X509Cert[] sigFields) {
		// The owner's verifier gets startDate as its reference time. When the result has a
		// certificate list, that list is also stored as a report under pageNr in the record at
		// getHeight().
		SignerSettings report = getOwner().verifySignature(signature, 
			signed, null, signDoc, sigDoc2, documentName, 
			null,
			null,
			addInfo, timestamp,
			freeAccept, pageNr, createDetachedSignatureLabel,
			sigFields, startDate);
		List<CertEntry> errorLog = report.getCertList();
		if (null != errorLog) {
			storeVerificationReport(errorLog, pageNr);
		}
		return report;
	}
	
	/**
	 * Returns the URL or file path that contains the current 
	 * document. 
	 * @return the url or path. This value may be null.
	 */
	@Override
	public String getSignerName() {
		return null == records ? 
			null : records[getHeight()].getDocumentUrl();
	}
	
	@Override
	public SignatureContainer parseDocument() {
		byte[] buffer = getDocumentBytes();
		// Without signature or document bytes, null is returned and the cache is left untouched.
		if (null == buffer) {
			return null;
		}
		try {
			// The cache is rebuilt when missing or when the record count differs from its size,
			// and earlier results are forgotten.
			if (null == parsedSignatures || parsedSignatures.length != getWidth()) {
				parsedSignatures = new SignatureContainer[getWidth()];
				parsedFlags = new boolean[getWidth()];
			}
			int idx = getHeight();
			if (null == parsedSignatures[idx] && !parsedFlags[idx]) {
				// The flag is set before opening, so an exception or a null result is not retried
				// for this index until setTimeout clears the cache.
				parsedFlags[idx] = true;
				boolean doNotCache = false;
				parsedSignatures[idx] = SignedDocumentFactory.open(buffer, 
						records[idx].getCharset(), doNotCache);
			}
			return parsedSignatures[idx];
		}
		catch (Exception e) {
			// A parse failure is logged at info level and reported as null, the same as having no
			// signature.
			Logger.logInfo("There is no previous signature or it is not parsable: "+
					e.getMessage());
			return null;
		}
	}

	@Override
	public byte[] getKeyBytes() {
		return null == records ? null : records[getHeight()].getDocument();
	}
	
	public StreamData getDocumentStream() {
		return null == records ? null : records[getHeight()].getDocumentStream();
	}

	public String getCharset() {
		return null == records ? null : records[getHeight()].getCharset();
	}

	public PDFAnnotationDataItem createAnnotation() {
		// Fills a new annotation item from the PDF annotation settings of the configuration;
		// nothing in the records is consulted.
		PDFAnnotationDataItem result = new PDFAnnotationDataItem();
		result.setPdfDisplayAnnotation(config.isAddPdfAnnotation());
		result.setPdfSigPosition(config.getPdfAnnotationPosition());
		result.setPdfSigPositionInFormField(config.getPdfAnnotationFormFieldName());
		result.setPdfSigWidth(config.getPdfAnnotationWidth());
		result.setPdfSigHeight(config.getPdfAnnotationHeight());
		result.setPdfSigPadding(config.getPdfAnnotationPadding());
		result.setPaddingLeft(config.getPdfAnnotationPaddingLeft());
		result.setPaddingTop(config.getPdfAnnotationPaddingTop());
		result.setPaddingRight(config.getPdfAnnotationPaddingRight());
		result.setPaddingBottom(config.getPdfAnnotationPaddingBottom());
		result.setPdfSigLocation(config.getPdfAnnotationLocation());
		result.setPdfSigReason(config.getPdfAnnotationReason());
		result.setPdfTransparentBackground(config.isPdfAnnotationTransparentBg());
		result.setPdfSigShowDate(config.isPdfAnnotationShowDate());
		result.setPdfSigShowTime(config.isPdfAnnotationShowDate());
		result.setPdfSigAnnotLabels(config.isPdfAnnotationShowLabels());
		result.setPdfSigFontSize(config.getPdfAnnotationFontSize());
		result.setPdfSigAnnotContactInfoTypeId(config.getPdfAnnotationContactInfo());

		result.setPdfShowSignerIcon(config.isPdfAnnotationShowSignerIcon());
		// The signer icon is read only for a non-empty path, the background image for any non-null
		// path. A read failure is logged, and the item is returned without that image.
		if (config.getPdfAnnotationSignerIcon() != null && !config.getPdfAnnotationSignerIcon().isEmpty()) {
			try {
				result.setPdfSignatureSignerIcon(FileUtil.readFileBytes(config.getPdfAnnotationSignerIcon()));
			} catch (Exception e) {
				Logger.logExceptionWithMessage(e, "Cannot load signers icon '" + config.getPdfAnnotationSignerIcon() + "': " + e.getMessage());
			}
		}
		
		if (config.getPdfAnnotationBackgroundImage() != null) {
			try {
				result.setPdfSigBackgroundImage(FileUtil.readFileBytes(config.getPdfAnnotationBackgroundImage()));
			} catch (Exception e) {
				Logger.logExceptionWithMessage(e, "Cannot load background image '" + 
						config.getPdfAnnotationBackgroundImage() + "': " + e.getMessage());
			}
		}

		return result;
	}

	@Override
	public int getPageCount() {
		return formatOption;
	}
	
	@Override
	public void setLevel(int level) {
		formatOption = level;
	}

	@Override
	public void reset() {
	}
	
	@Override
	public void close() {
		// Resets the callback and releases everything, the same as display.
		releaseCallback();
	}

	@Override
	public CertificateBase getSignatureRecord() {
		return issuerCert;
	}
	
	@Override
	public boolean isVerified() {
		return false;
	}

	public TextHolder getContext() {
		return signerContext;
	}

	public String getFileExtension() {
		// Works on the current record's file name, document URL and document bytes.
		return detectExtension(getFileName(), getSignerName(), getKeyBytes());
	}
	
	public static String detectExtension(String fileName, String signerName, byte[] documentBytes) {
		// The extension of the file name wins, then the one of the signer name. Only when both
		// yield none are the bytes examined, in the order XML, HTML, PDF, ZIP, RTF and then image
		// formats. Example: name "scan" without an extension, no URL and bytes recognised as PDF
		// give ".pdf".
		String result = EnvPathUtils.getExtensionWithDot(fileName);
		if (null == result) {
			result = EnvPathUtils.getExtensionWithDot(signerName);
		}
		if (null == result && null != documentBytes) {
			if (StringUtil.isXml(documentBytes, null)) {
				return ".xml";
			}
			else if (StringUtil.isHtml(documentBytes, null)) {
				return ".html";
			}
			else if (StringUtil.isPdf(documentBytes)) {
				return ".pdf";
			}
			else if (StringUtil.isZip(documentBytes)) {
				return ".zip";
			}
			else if (StringUtil.isRtf(documentBytes, null)) {
				return ".rtf";
			}
			else {
				final int format = ImageFormatDetector.detectFormat(documentBytes);
				// Maps the image detector's codes 0 to 3 to extensions; any other code keeps
				// result, which is null on this path.
				switch (format) {
					case 2: return ".gif";
					case 1: return ".jpg";
					case 3: return ".png";
					case 0: return ".tif"; 
					default: return result;
				}
			}
		}
		return result;
	}

	/**
	 * Writes the documents and signatures contained in the signature records
	 * to files, asking for the file names where needed.
	 * @param owner the parent window of the error dialog.
	 */
	protected void writeSignatures(final Window owner) {
		try {
			// Needs records to be set. Each record's document name comes from its URL, else its
			// file name, else the output directory combined with the record index and
			// getFileExtension().
			String dir = config.getOutputDir();
			String sigExt = ".pkcs7";
			int noOfRec = records.length;
			for (int i=0; i<noOfRec; i++) {
				SignatureRecord rec = records[i];
				String name = rec.getDocumentUrl();
				if (null == name) {
					name = rec.getDocumentFileName();
				}
				if (null == name) {
					name = EnvPathUtils.replaceExtension(dir, i + getFileExtension());
				}
				// Names with a URL scheme are cut down to their path so they can serve as local
				// file names.
				if (name != null && Url.hasScheme(name)) {
					name = new Url(name).getPath();
				}
				File file = new File(name);
				boolean written = false;
				// An existing document file is never overwritten. With exactly one record the user
				// may choose the document name; cancelling restores the proposed name and writes
				// nothing. With several records the document goes to the proposed file without
				// asking.
				if (!file.exists()) {
					if (noOfRec==1) {
						String title = getMessage(10350001);
						String old = name;
						name = getOwner().requestString(name, title);
						if (null != name) {
							written = true;
							FileUtils.writeFile(name, rec.getDocument());
						}
						else {
							name = old;
						}
					}
					else {
						FileUtils.writeFile(file, rec.getDocument());
					}
				}
				String sigName = rec.getSignatureUrl();
				if (null == sigName) {
					sigName = rec.getSignatureFileName();
				}
				// Default signature name: for format types 3, 4 and 6, "report.pdf" becomes
				// "report-signed.pdf". Other types get ".pkcs7" appended, giving
				// "report.pdf.pkcs7".
				if (null == sigName) {
					final int sigType = rec.getSignatureFormatType();
					boolean isPdf = sigType == 4 || 
						sigType == 3 || 
						sigType == 6;
					if (!isPdf) {
						sigName = name + sigExt;
					}
					else {
						String ext = EnvPathUtils.getExtensionWithDot(name);
						if (ext==null) {
							ext="";
						}
						sigName = EnvPathUtils.stripExtension(name)+"-signed"+ext;
					}
				}
				if (Url.hasScheme(sigName)) {
					sigName = new Url(sigName).getPath();
				}
				File sigFile = new File(sigName);
				// After a user-chosen document write, the signature goes straight to sigFile.
				// Otherwise the user is asked for the signature name, and nothing is written on
				// cancel.
				if (!written) {
					String title = getMessage(10350002);
					String newName = getOwner().requestString(sigName, title);
					if (newName != null && null != name) {
						FileUtils.writeFile(newName, rec.getSignature());
					}
				}
				else {
					FileUtils.writeFile(sigFile, rec.getSignature());
				}
			}
		}
		catch (Exception e) {
			// Any exception stops the remaining records and is shown in a dialog: the message for
			// code 90000006 followed by the exception text.
			getOwner().getGuiFactory().createMessageDialog(owner, 
				getMessage(90000006)+e.getMessage()).setVisible(true);
		}
	}

	protected void loadOptions() {
		// Built only once; later calls keep the list even if the configuration changed. Servers
		// are read by index from 0 until the first missing URL, so a gap ends the list. A missing
		// name makes the URL the label.
		if(null == entries) {
			entries = new LinkedList<>();
			String tsa = config.getTimestampServerUrl(0);
			int i = 0;
			while(null != tsa) {
				SignOption o = new SignOption();
				o.tsaUrl = tsa;
				String lbl = config.getTimestampServerName(i);
				o.label = null == lbl ? tsa : lbl;
				o.userName = config.getTimestampServerHttpUsername(i);
				o.password = config.getTimestampServerHttpPassword(i);
				o.certFile = config.getTimestampServerCertFile(i);
				o.hashName = config.getTimestampServerHashAlgorithm(i);
				o.policyOid = config.getTimestampServerPolicyOid(i);
				o.keyAlias = config.getTimestampServerKeyAlias(i);
				o.signRequest = config.isTimestampServerSignRequested(i, false);
				entries.add(o);
				tsa = config.getTimestampServerUrl(++i);
			}		
		}
	}
	
	protected String[] getOptionLabels() {
		// Gives an empty array before loadOptions. Labels follow configuration order, so an index
		// into this array is valid for selectOption.
		String[] result = new String[null == entries ? 0 : entries.size()];
		Arrays.setAll(result, i -> entries.get(i).label);
		return result;
	}
	
	protected void selectOption(int index) {
		// Requires loadOptions; an index out of range throws from LinkedList.get.
		selectedOption = entries.get(index);
	}
	
	/**
	 * Requests a time stamp from the server of the selected option for the
	 * signature of each record, inserts it into the signature, verifies the
	 * result and requests OCSP responses where enabled.
	 * @param report receives the verification reports. Must not be null.
	 * @return "OK" in case of success; an empty string if there are no
	 * records; else an error message.
	 */
	public String requestTimestamp(List<CertEntry> report) throws SecSignerException {
		// Requires a prior selectOption.
		if (null==selectedOption) {
			throw new SecSignerException("Choose an option first!");
		}
		try {
			SoftKeyReader keyReader = null;
			// A key reader is built only when the option names a certificate file. Its row is the
			// option's position in entries, which equals the configuration index because
			// loadOptions adds the options in that order.
			if (null!=(selectedOption.certFile)) {
				String[] policies = null;
				if (null != selectedOption.policyOid) {
					policies = new String[1];
					policies[0] = selectedOption.policyOid;
				}
				// The settings of the option's time stamp server name the key file, its password and,
				// as the only certificate file, the option's certificate file.
				final int row = entries.indexOf(selectedOption);
				final String certFile = selectedOption.certFile;
				keyReader = new SoftKeyReader(new SoftKeyReader.FileNameProvider() {
					@Override
					public String getKeyFileName(int certRow) {
						return ConfigOptions.getTimestampServerCertFileName(row);
					}

					@Override
					public String getCertFileName(int certRow) {
						return 0 == certRow ? certFile : null;
					}
				}, config.getTimestampServerKeyFileName(row), config.getTimestampServerKeyPassword(row),
					config, new SecureRandom()); 
			}
			// With a key reader and no request signing, the TLS session cache gets an
			// authenticator, so the client can authenticate when the server asks. Without a key
			// reader a plain session cache is used.
			TlsClientSessionCache tlsCache = null;
			if (null != keyReader) {
				if (selectedOption.signRequest) {
					Logger.logInfo("Time stamp request signature not implemented yet.");
				}
				else {
					Logger.logInfo("Will authenticate the TLS connection if requested by the TSP server.");
					tlsCache = new TlsClientSessionCache(
						new SecureRandomSource(new SecureRandom()));
					tlsCache.setHandler(new TlsAuthenticatorAdapter(keyReader));
				}
			}
			else {
				tlsCache = new TlsClientSessionCache(
					new SecureRandomSource(new SecureRandom()));
			}
			int limit = config.getTimestampSendRequestsMaxPerDay();
			// A negative limit is only left out of the log here; the value itself is passed to the
			// timestamper.
			if (0<=limit) {
				Logger.logTrace("SecSigner will not send more than "+limit+
					" time stamp requests per day.");
			}
			int n = records.length;
			Timestamper tstamper = new SigningTimestamper(null, 
				selectedOption.tsaUrl, tlsCache, 
				getOwner().getSettings().getTlsMinVersionMinor(), 
				getOwner().getSettings().getTlsMaxVersionMinor(),
				new SecureRandomSource(new SecureRandom()), 
				limit, selectedOption.userName, selectedOption.password,
				getOwner().getSettings());
			Logger.logInfo("Reqesting "+n+" time stamp(s) from "+selectedOption.tsaUrl);
			String error = "";
			// For each record: parse its signature, take the bytes to be time-stamped for page
			// getPageCount(), obtain a token, insert it with addCrl and store the re-encoded
			// signature back into the record.
			for (int i=0; i<n; i++) {
				SignatureRecord rec = records[i];
				SignatureContainer signature = SignedDocumentFactory.open(
					rec.getSignature(), null, false);
				int pageNr = getPageCount();
				byte[] timestamped;
				try {
					timestamped = signature.getSignedBytes(pageNr);
				}
				catch (Exception e) {
					Logger.logException(e);
					throw new SecSignerException(2016, 
						"Could not get the bytes to be timestamped from the "+
						"verified signature: "+e.getMessage());
				}
				ArchiveTimestamp token = tstamper.createTimestamp(timestamped, null);
				try {
					signature.addCrl(token, pageNr);
					rec.setSignature(signature.getEncoded());
				}
				catch (Exception e) {
					Logger.logException(e);
					throw new SecSignerException(2016, 
						"Cannot insert the signature timestamp just received "+
						"into the verified signature: "+e);
				}
				// Format type 0 hands the document bytes to verification, and other types pass
				// none. The record serves as OCSP source, and its XML node path is passed as
				// label.
				boolean isJava = rec.getSignatureFormatType() == 0;
				SignerSettings settings = createReportInternal(
					rec.getSignature(), null, isJava ? rec.getDocument() : null,
					rec.getDocumentStream(), rec.getDocumentFileName(), 
					null, rec, false, pageNr, rec.getXmlDSigNodePath(),
					getSignatureFields());
				report.addAll(settings.getCertList());
				// Processing stops at the first record whose verification level is not 1 and
				// returns the message for code 10280027; earlier records keep their new time
				// stamps. "OK" results only when every record passes, and zero records give "".
				if (settings.getLevel() != 1) {
					return getMessage(10280027);
				}
				error = "OK";
				requestOcsp(rec);
			}
			return error;
		} 
		catch (Exception e) {
			// Every exception, including the SecSignerException raised above, is logged and
			// rethrown as a new SecSignerException that carries the original's toString().
			Logger.logException(e);
			String msg = "Error when attempting to request time stamp from server: "+e;
			Logger.logInfo(msg);
			throw new SecSignerException(msg);
		}
	}
	
	/**
	 * Sends automatic OCSP requests for the certificate paths of all 
	 * signers and adds the responses to the signature of the given record.
	 * @param tsRecord signature record whose signature is to be augmented
	 * with the OCSP responses.
	 */
	public void requestOcsp(SignatureRecord tsRecord) {
		// Does nothing unless automatic OCSP was enabled in the configuration read by initialize.
		if (!isAutoOcsp()) {
			Logger.logInfo("No automatic OCSP requests for created "+
					"signatures enabled in the properties file.");
			return;
		}
		SignerApplication app = getOwner();
		SignatureContainer signature;
		try {
			// A parse failure logs and returns without changing the record.
			signature = SignedDocumentFactory.open(
					tsRecord.getSignature(), null, false);
		} catch (Exception eS) {
			Logger.logException(eS);
			Logger.logError("Could not parse the signature to do OCSP requests"+
					" after timestamping: "+eS.getMessage());
			return;
		}
		// Request OCSP responses for the certificate path of each signer:
		for (int i=0; i<signature.getSignatureCount(); i++) {
			X509Cert signerCert;
			try {
				// A failure to read a signer certificate returns at once. Responses already added
				// for earlier signers are then not stored, since encoding happens only at the end.
				signerCert = signature.getCertificate(i);
			} catch (Exception e) {
				Logger.logException(e);
				Logger.logError("Could not read the signer's certificate from the signature"+
						" after timestamping: "+e.getMessage());
				return;
			} 
			final CertificateChainValidator pathVerifier = app.getDefaultProvider();
			final boolean noCrlDpCheck = true;
			final boolean noOcspCheck = true;
			final boolean freeAccept = false;
			final boolean verifySigOnCRL = false;
			Date now = new Date();
			List path = new ArrayList<>();
			// The validator fills path. The loop below reads path as ordered from the signer
			// certificate upwards, each element followed by its issuer.
			pathVerifier.validate(signerCert, now, new ArrayList(), 
					new ArrayList(), path, new ArrayList(), noCrlDpCheck,
					noOcspCheck, freeAccept, verifySigOnCRL);
			OcspChecker checker = app.createDbHandler(null);
			if (!path.isEmpty()) {
				// Check each certificate of the path against its issuer:
				for (int j=0; j<path.size()-1; j++) {
					final X509Cert issuserCert;
					CertificateBase certToCheck = (CertificateBase) path.get(j);
					issuserCert = (X509Cert) path.get(j+1);
					if (certToCheck.equals(issuserCert)) { // Embedded trust anchor
						break;
					}
					OcspResult par = new OcspResult();
					par.setThisUpdate(now);
					try {
						checker.checkCertificate(certToCheck, issuserCert, 
							true, par, null, false, pathVerifier);
						// Each response is added as a signature attribute of signer i. A failing
						// request is logged, and the next pair is still tried.
						signature.addSignatureAttribute(par.getParsedResponse(), i);
					} catch (Exception e) {
						Logger.logError("OCSP request after timestamping for certificate SN="+
							certToCheck.getSerialNumber()+" issued by "+
							certToCheck.getIssuer().toDisplayString()+" of signer "+i+
							" failed: "+e.getMessage());
						Logger.logException(e);
					}
				}
			}
			else {
				Logger.logError("OCSP request after timestamping for signer "+
					i+" not possible since no matching CA certificate is known.");
			}
		}
		// Store the changed signature bytes:
		try {
			// The signature is re-encoded once, after all signers, so the responses reach the
			// record only here. An encoding failure leaves the previous signature in the record.
			tsRecord.setSignature(signature.getEncoded());
		} catch (Exception e) {
			Logger.logError("Could not augment the signature after timestamping with "+
					"received OCSP responses: "+e.getMessage());
			Logger.logException(e);
		}
	}
	
	/**
	 * One configured time stamp server as read by loadOptions. label is the configured name, or
	 * the URL when no name is set.
	 */
	class SignOption {
		String label;
		String tsaUrl;
		String userName;
		String password;
		String certFile;
		String policyOid;
		String hashName;
		String keyAlias;
		/**
		 * When true, requestTimestamp sets up no TLS client authentication, even when certFile is
		 * set.
		 */
		boolean signRequest;
	}
	
	@Override
	public String showDialog(String message, Component aParent) {
		return SignatureController.truncatePathToWidth(message, aParent);
	}
	
	@Override
	public boolean isEncrypted() {
		return false;
	}
	
	@Override
	public int getRetryCount() {
		// Number of signature processes.
		return null == records ? 0 : records.length;
	}
	
	@Override
	public boolean isSigned() {
		return false;
	}
	
	/**
	 * @return the number of signature records.
	 */
    @Override
	public int getWidth() {
    	return null == records ? 0 : records.length;
    }
    
	@Override
	public int getHeight() {
		return currentIndex;
	}
	
	@Override
	public void setTimeout(int rowNr) {
		// rowNr must be below getWidth(). Cached PDF signatures are closed before the whole cache
		// is dropped, so the next parseDocument parses the new current record.
		if (rowNr<getWidth()) {
			currentIndex = rowNr;
			if (null!=parsedSignatures) {
				for (int i=0; i<parsedSignatures.length;i++) {
					if (null != parsedSignatures[i]) {
						if (parsedSignatures[i] instanceof PdfSignatureData) {
							parsedSignatures[i].close();
						}
					}
					parsedSignatures[i] = null;
				}
			}
			parsedSignatures = null;
			parsedFlags = null;
		}
		else {
			throw new IndexOutOfBoundsException("Index "+rowNr+
				" too large: No more than "+getWidth()+" provided.");
		}
	}
	
	public boolean canSkipAnnotations() {
		// True when annotations are allowed. Otherwise true only when no record carries an
		// annotation, which includes having no records.
		if (!config.isAnnotationsAllowed()) {
			int n = getWidth();
			for (int i=0; i<n; i++) {
				if (records[i].getPDFAnnotation()!=null) {
					return false;
				}
			}
		}
		return true;
	}
	
	public byte[] getDataToSign() {
		return dataToSign;
	}
	
	public byte[] getExtraData() {
		return extraData;
	}
	
	@Override
	public boolean isCancelled() {
		return ocspChecked;
	}
	
	@Override
	public String getSignatureUrl() {
		return records[getHeight()].getSignatureUrl();
	}

	public void setAlwaysOnTop(boolean mode) {
		ocspChecked = mode;
	}

	public boolean isAutoOcsp() {
		return autoOcsp;
	}
	
	public boolean isDocumentFromUrl() {
		return documentFromUrl;
	}
	
	public void setDocumentFromUrl(boolean v) {
		documentFromUrl = v;
	}	
	
	@Override
	public Date getSignDate() {
		return startDate;
	}
	
	public void setRecords(SignatureRecord[] recs) {
		// currentIndex and the parse cache are kept, so an index valid for the old array may lie
		// outside the new one.
		records = recs;
	}

	@Override
	public void validate() {
		Logger.logInfo("No automatic OCSP check in CreateSignatureProcessMgr.");
	}

	/**
	 * Marks that the attribute certificate dialog was asked for.
	 */
	public void setAttributeCertRequested(boolean requested) {
		attributeCertRequested = requested;
	}

	public boolean isAttributeCert() {
		return attributeCertRequested;
	}

	/**
	 * @return the signer certificate the current record asks for, or null.
	 */
	public byte[] getDesiredCertificate() {
		return null == records ? null : records[getHeight()].getCertificate();
	}

	/**
	 * @return true when a record still has no PDF annotation parameters.
	 */
	public boolean isPdfAnnotationRequested() {
		// A null records array counts as no request.
		if (null != records) {
			for (SignatureRecord record : records) {
				if (null == record.getPDFAnnotation()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return the configured software key file, or null.
	 */
	public String getKeyStore() {
		return config.getSoftwareKey();
	}

	/**
	 * @return the bytes of the configured software key file, or null when none is set or it
	 * cannot be read.
	 */
	public byte[] getSoftKeyData() {
		String keyFile = getKeyStore();
		if (null == keyFile) {
			return null;
		}
		// Only IOException is turned into null, with a warning in the log.
		try {
			return FileUtil.readFileBytes(keyFile);
		} catch (IOException e) {
			Logger.logWarning("Cannot read software key file '" + keyFile + "': " + e.getMessage());
			return null;
		}
	}
}
