/*
 * Binds one signing device, either a card in a reader or a soft key, to the signing workflow. Card
 * insertion and removal callbacks load or clear the signing, authentication, decryption and
 * attribute certificates, along with the PIN, clearance and sign-count state. A request moves
 * through three steps in order: prepareSignRequest builds the data to be signed for XML, PDF, TIFF
 * or plain CMS; signBatch has the card sign each prepared hash; completeSignRequest inserts the
 * signatures, verifies them and stores the result in the request. With threading on, an inner
 * SignThread takes request queues from requestQueue, which is guarded by its own monitor. It signs
 * them only while isSignReady holds and archives each result. The selected remote key is handed
 * between handleResult and signRequestsInternal through this object's monitor.
 */
package welroren.secsignersigg;

import java.beans.PropertyVetoException;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Random;

import welroren.common.GeneralOptions;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.xml.dsig.XPathTransformFilter;
import welroren.secsignersigg.XmlDSigTypes.ReferenceTransformType;

/**
 * A <code>SignUnit</code> is an active card reader with an inserted card that
 * contains a PKI key for the private signing key.
 */
public abstract class SignUnit
	implements SignerMarkerD, DbHandlerFactory, SignerCallback, CardReadyListener, SignatureService
{
	/**
	 * Used in toString and log texts; for soft keys getCardId returns it in hex.
	 */
	private long signUnitId;
	private long referenceId;
	private String label;
	private SignThread signThread;
	/**
	 * Set by reset() and checked before each document is prepared in signRequestsInternal, which
	 * clears it again when a batch starts.
	 */
	private boolean cancelRequested;
	/**
	 * Indicates whether the signing has been canceled by another sign unit.
	 */
	private boolean canceledByOther;
	private SmartCardUnitFactory unitFactory;
	/**
	 * Counts consecutive fatal signing failures in SignThread; set back to zero on a successful
	 * signature and in initCardReader.
	 */
	private int failureCount;
	private boolean includeSmimeCap;
	boolean validateChain;
	boolean checkRevocation;
	boolean decryptKeyRequired;
	private boolean readCertificates;
	private SignatureFactory pinDialogFactory;
	private KeyValueStore settingsStore;
	private SigningNotifier notifier;
	/**
	 * FIFO of request-queue holders shared with SignThread. Every access synchronizes on this
	 * list: enqueueRequest appends and notifies, and the thread removes the head or appends a
	 * holder it could not serve.
	 */
	private volatile LinkedList<FlaggedHolder> requestQueue = new LinkedList<FlaggedHolder>();
	private X509Cert signingCert;
	private X509Cert authCert;
	private X509Cert decryptCert;
	private AltCertificateParser[] attributeCerts;
	/**
	 * Smallest notAfter date among the signing, authentication, decryption and attribute
	 * certificates read so far. clearanceMinutesFor uses it to cap the clearance time.
	 */
	private Date earliestExpiry;
	/**
	 * The custom date to be used when checking the validity of certificates and signatures.
	 */
	private Date validationDate;
	private SmartCardConnection connection;
	private AbstractCard card;
	/**
	 * Three states: null means no PIN step has run; TRUE is set by verifyPin and by
	 * prepareForSigning on a SecureReader; FALSE is set by prepareForSigning on other cards.
	 * isSignReady and clearToSign only test for non-null.
	 */
	private Boolean pinVerified;
	/**
	 * Set by verifyPin only for cards that are not SecureReader. SignThread passes it to every
	 * signRequest call.
	 */
	private String storedPin;
	/**
	 * Set only by clearToSign, and only after a PIN step. PIN steps, card removal, resetPinState
	 * and close clear it again.
	 */
	private boolean clearedToSign;
	private boolean certExpiry;
	/**
	 * Running check thread, registered through setClearanceThread; removal, close and an exhausted
	 * sign count stop it.
	 */
	private ClearanceCheckThread clearanceThread;
	/**
	 * Thread that obtains clearance, started at most once at a time by loadCertificates or
	 * resetPinState. clearGetClearanceThread allows a new one to start.
	 */
	private GetClearanceThread getClearanceThread;
	private boolean waitForClearance;
	private String readerName;
	private CardSearchState searchState;
	private boolean pollingEnabled;
	private ReaderOptionsProvider readerOptions;
	private int clearanceMinutes;
	/**
	 * Time of the last signature that needed a PIN. signBatch compares it with clearanceMinutes to
	 * decide whether the next document needs the PIN again.
	 */
	private long lastSignTime;
	private boolean threaded;
	/**
	 * Counts only for a SecureReader card and only when positive; zero or less means no limit.
	 */
	private int signLimit;
	/**
	 * Remaining signatures in the current PIN session. prepareForSigning, verifyPin and every
	 * PIN-backed signature in signData refill it, and decrementSignCount lowers it.
	 */
	private int remainingSignCount;
	private byte[] storedBytes;
	private boolean initRandom;
	private Random random;
	private boolean pinpadEnabled;
	private String falsePinWarning;
	private SignerStatusCallback signerCallback;
	private CardReaderCallbacks readerCallbacks;
	private SignUnitChangeListener[] changeListeners;
	private SmartCardInsertionCertListener certListener;
	protected CaLoader caLoader;
	boolean softCert;
	private TlsSessionCacheHolder tlsContextProvider;
	/**
	 * Remote key chosen by the user. It is written by handleResult and awaited in
	 * signRequestsInternal, both under this object's monitor.
	 */
	private SignatureKeyInfo selectedKeyInfo;
	protected KeyStoreWithPassword keyMaterial;
	
	/**
	 * Stores the configuration; the card itself is attached later through onCardReady.
	 */
	protected SignUnit(CardSearchState searchState,
			String readerName,
			boolean pollingEnabled, 
			long signUnitId, 
			long referenceId, 
			String label, 
			ReaderOptionsProvider readerOptions,
			boolean threaded,
			int clearanceMinutes,
			int signLimit,
			boolean certExpiry,
			boolean initRandom,
			boolean validateChain,
			boolean checkRevocation,
			boolean decryptKeyRequired,
			boolean waitForClearance,
			boolean readCertificates,
			SignatureFactory pinDialogFactory,
			KeyValueStore settingsStore,
			SigningNotifier notifier,
			SmartCardUnitFactory unitFactory,
			SignerStatusCallback signerCallback,
			CardReaderCallbacks readerCallbacks,
			SignUnitChangeListener [] changeListeners,
			SmartCardInsertionCertListener certListener,
			CaLoader caLoader,
			TlsSessionCacheHolder tlsContextProvider)
	{
		this.signUnitId = signUnitId;
		this.referenceId = referenceId;
		this.label = label;
		this.unitFactory = unitFactory;
		this.failureCount = 0;
		this.validateChain = validateChain;
		this.checkRevocation = checkRevocation;
		this.decryptKeyRequired = decryptKeyRequired;
		this.readCertificates = readCertificates;
		this.pinDialogFactory = pinDialogFactory;
		this.settingsStore = settingsStore;
		this.notifier = notifier;
		this.caLoader = caLoader;
		this.searchState = searchState;
		this.waitForClearance = waitForClearance;
		// getOptions reads through unitFactory, so unitFactory has to be assigned above before
		// this call.
		GeneralOptions options = getOptions();
		if( null != options)
		{
			this.includeSmimeCap = options.isPkcs7SmimeCap();
			this.pinpadEnabled = options.isUsePinpad();
		}
		// Without options the built-in message text is used as the wrong-PIN warning.
		this.falsePinWarning = (null != options) ?
			options.getFalsePinWarning(CertificateMessages.getMessage(12000011)) :
			CertificateMessages.getMessage(12000011);
		// The sign thread starts at once and blocks on requestQueue until enqueueRequest adds a
		// holder.
		if( threaded)
		{
			this.signThread = new SignThread(this);
			this.signThread.setName("Sign-" + ThreadNameUtil.getThreadName(signThread) + ">" + ThreadNameUtil.getCurrentThreadName());
			this.signThread.start();
		}
		this.readerName = readerName;
		this.pollingEnabled = pollingEnabled;
		this.readerOptions = readerOptions;
		this.threaded = threaded;
		this.clearanceMinutes = clearanceMinutes;
		this.signLimit = signLimit;
		this.certExpiry = certExpiry;
		this.initRandom = initRandom;
		this.signerCallback = signerCallback;
		this.readerCallbacks = readerCallbacks;
		this.changeListeners = changeListeners;
		this.certListener = certListener;
		this.tlsContextProvider = tlsContextProvider;
	}
	
	/**
	 * Convenience form with no reader, no callbacks, no clearance time and no sign limit. It
	 * passes threaded as true, so a SignThread is started.
	 */
	protected SignUnit(
			long signUnitId, 
			long referenceId, 
			String label, 
			boolean validateChain,
			boolean checkRevocation,
			boolean decryptKeyRequired,
			boolean waitForClearance,
			SmartCardUnitFactory unitFactory)
	{
		this((CardSearchState)null, null, false, signUnitId, referenceId, label, null,
				true, 0, 0, false, false, validateChain, checkRevocation, decryptKeyRequired, waitForClearance, false,
				(SignatureFactory)null, (KeyValueStore)null, null, unitFactory, null, null, null,
				null, null, null);
	}
	
	/**
	 * Creates the connection to the card reader, which reports inserted and removed cards
	 * to this sign unit. Without a signature thread the reader is connected immediately.
	 * @throws SignerException
	 */
	protected void initCardReader() throws SignerException
	{
		Logger.logInfo("Init card reader " + this);
		// A fresh reader connection starts with no recorded failures.
		failureCount = 0;
		
		connection = new SmartCardConnection(searchState, readerName, this.pollingEnabled, this,
			signerCallback, readerOptions, null, getOptions(),
			readCertificates, settingsStore, notifier);
		
		// With a sign thread the connection is left to be made later; here the argument !threaded
		// is therefore always true.
		if (!threaded)
		{
			try
			{
				this.connection.connectReader(!threaded);
			} catch (SecSignerException e)
			{
				Logger.logException(e);
				// The card layer's status is kept, and the error is marked fatal.
				throw new SignerException(e.getStatus(), true, e.getMessage());
			}
		}
	}

	public String getReaderDescription()
	{	
		// Reports the card's serial number as the reader description once a card is active.
		return null == card ? "<no reader available>" : card.getSerialNumber();
	}
	
	public String getCardDescription()
	{
		return null == card ? "<no card available>" : card.getCardVersion();
	}

	/**
	 * Get the current ATR of the active card or <code>null</code>,
	 * if no card is active.
	 */
	public String getCardId()
	{
		// For a soft key the card ATR is not used; the hex id serves instead, so id 255 gives
		// "ff".
		return null == this.card ? null : (this.softCert ? Long.toHexString(getSignUnitId()) : this.card.getAtr());
	}
	
	/**
	 * Get the current signature certificate of the active card.
	 * @throws SignerException
	 */
	public X509Cert getSigningCert() throws SignerException
	{
		// Throws instead of returning null, unlike getSigningCertBytes, which returns null when no
		// certificate is loaded.
		if(null == this.signingCert)
			throwNotAvailable("");
		return this.signingCert;
	}
	
	/**
	 * Get the current signature certificate of the active card as
	 * bytes.
	 */
	public byte [] getSigningCertBytes()
	{
		return null == this.signingCert ? null : this.signingCert.getEncoded();
	}
	
	public X509Cert getAuthCert() throws SignerException
	{		
		// Only checks that a card is present; the returned certificate can still be null when it
		// was not read or reading was disabled by configuration.
		if(null == this.card)
			throwNotAvailable("");		
		return this.authCert;
	}
	
	@Override
	public X509Cert[] listSignatures()
		throws SignerException
	{
		// Always a one-element array, whose element can be null.
		return new X509Cert[]{getAuthCert()};
	}
	
	@Override
	public boolean hasEcKey() throws SignerException
	{
		X509Cert authCert = getAuthCert();
		// An EC key is reported only when an authentication certificate exists and exposes an EC
		// public key.
		return (null != authCert) && (null != authCert.getEcPublicKey());
	}
	
	public X509Cert getDecryptCert() throws SignerException
	{		
		if(null == this.card)
			throwNotAvailable("");		
		return this.decryptCert;
	}

	protected void ensureCardPresent() throws SignerException
	{
		if( null == this.card)
			throwNotAvailable(CertificateMessages.getMessage(13000033));
	}

	/**
	 * Determines whether the sign unit is busy for the given connection.
	 */
	protected abstract boolean isConnectionBusy(Connection connection) throws SignerException;
	
	protected abstract AltCertificateParser [] getAttributeCertificates(X509Cert signatureCert, Connection connection);
	
	/**
	 * Returns the chain validator for the given request or CA id and database connection.
	 */
	public abstract CertificateChainValidator getCertificateChainValidator(Long id, Connection connection);
	
	/**
	 * Puts the subclass's attribute certificates for this signature certificate first, then those
	 * read from the card. For example, 2 from the lookup and 1 stored give a 3-element array. The
	 * result is never null but can be empty.
	 */
	protected AltCertificateParser [] collectAttributeCerts(X509Cert signatureCert, Connection connection)
	{
		AltCertificateParser [] cardAttCerts = getAttributeCertificates(signatureCert, connection);
		
		// A null array from either source counts as length zero, so arraycopy is skipped for it.
		int cardAttCertLength = cardAttCerts == null ? 0 : cardAttCerts.length;
		int storedAttCerLength = this.attributeCerts == null ? 0 : this.attributeCerts.length;
		AltCertificateParser [] collectedAttCerts = new AltCertificateParser
				[cardAttCertLength + storedAttCerLength];
		if (0 < cardAttCertLength)
			System.arraycopy(cardAttCerts, 0, collectedAttCerts, 0, cardAttCertLength);
		if (0 < storedAttCerLength)
			System.arraycopy(this.attributeCerts, 0, collectedAttCerts, cardAttCertLength,
					storedAttCerLength);
		return collectedAttCerts;
	}
	
	protected void setStoredBytes(byte[] storedBytes)
	{
		this.storedBytes = storedBytes;
	}
	
	public byte [] getStoredBytes()
	{
		return this.storedBytes;
	}

	/**
	 * The result is true only if the issuer's territory type is not an advanced signature type and
	 * the certificate is either self-signed or of a qualified signature type. Without a validator
	 * or territory id, only self-signed certificates pass. addSignature and finishXades use the
	 * result to decide on full revocation checking.
	 */
	protected boolean checkCertificateStatus() throws SignerException
	{
		X509Cert signerCert = getSigningCert();
		boolean usable = false;
		boolean qualified = false;
		CertificateId certId = new CertificateId(signerCert.getIssuer(), null);
		CertificateChainValidator validator = this.getCertificateChainValidator((Long)null, (Connection)null);
		if (validator != null)
		{
			Integer terrId = validator.getCaStore().getTerritoryId(certId);
			if(null != terrId)
			{
				usable = CaCertStore.isQualifiedSignatureType(terrId.intValue());
				qualified = CaCertStore.isAdvancedSignatureType(terrId.intValue());
			}
		}
		// The local names are swapped relative to the CaCertStore methods that fill them; the
		// condition is built from those method results.
		boolean result = ! qualified && (signerCert.isSelfSigned() || usable);
		String explain = (result) ? "" : CertificateMessages.getMessage(10270006) + " ";
		Logger.logTrace(CertificateMessages.getMessage(13000086) + explain + 
				CertificateMessages.getMessage(13000087) + explain +
				CertificateMessages.getMessage(13000088));
		return result;
	}
	
	/**
	 * Created lazily on first use and reused after that. Without a card it returns null. If
	 * creation fails the field stays null, so the next call tries again.
	 */
	public Random getRandomSource()
	{
		if (null == this.random)
		{
			if (null == this.card)
			{
				Logger.logInfo(CertificateMessages.getMessage(13000091) +
					CertificateMessages.formatMessage(13000011, "" + this));
			} else
			{
				SmartCardRandom randBytesSrc = new SmartCardRandom(null, card, this.readerCallbacks);
				try
				{
					this.random = new SecureRandomSource(randBytesSrc);
					if( null != readerCallbacks)
						readerCallbacks.onCardRemoved(101);
				} catch (SecSignerException secEx)
				{
					Logger.logException(secEx);
					Logger.logWarning("Random number generation failed in " +
						this + ": " + secEx);
				}
			}
		}	
		return this.random;
	}

	public boolean isSoftKey()
	{
		return this.card instanceof SoftKeyReader;
	}
	
	/**
	 * Callback when a card gets inserted into the connected card reader.
	 * This initializes all subsequent operations like signature checking and 
	 * document signing with the card.
	 * 
	 * @see CardReadyListener#onCardReady(AbstractCard, SignerStatusCallback, Connection)
	 */
	@Override
	public void onCardReady(AbstractCard card, SignerStatusCallback progress, Connection callerConnection) throws PropertyVetoException, SecSignerException
	{
		// The soft-key flag changes what toString and the error messages say from here on.
		this.softCert = card instanceof SoftKeyReader;
		Logger.logTrace(this.softCert ? this + " activated" : "Smart card inserted in " + this);
		
		// Certificates of a previous card are dropped before anything from the new card is read,
		// so a failed read cannot leave stale certificates behind.
		this.signingCert = null;
		this.authCert = null;
		this.decryptCert = null;
		this.attributeCerts = null;
		// Cards that are not SecureReader are still activated below; the warning reflects that
		// signData then always requires a PIN for them.
		if (! (card instanceof SecureReader))
		{
			this.card = null;
			Logger.logWarning("The card inserted in  " + this +
				" is not able to sign several times after only one PIN check." +
				" You will have to enter the PIN again before each signature.");
		}
		if(null == card)
		{	
			Logger.logWarning(CertificateMessages.getMessage(13000092) + this);
			return;
		}
		
		this.card = card;
		
		if (this.card instanceof BnotkUaCard)
			((BnotkUaCard)this.card).setTlsContextProvider(this.tlsContextProvider);
		
		// An identity card with certificate reading off loads nothing, so signingCert stays null
		// and isSignReady stays false.
		if (card instanceof NpaPaceCard && (! this.readCertificates))
			Logger.logInfo("Identity card ePA in authentication mode: No certificates to read.");
		else
			loadCertificates(callerConnection);

		try
		{
			// A failure to set up the random source only gets logged and does not stop activation.
			if(this.initRandom)
				getRandomSource();
		} catch (Exception e)
		{	
			Logger.logException(e);
			Logger.logInfo("Cannot get certificates from smart card. " +
					e.getMessage());
		}
		// Listeners are told only after the certificates and clearance thread are set up.
		if (null != this.changeListeners)
			for (SignUnitChangeListener changeListener : this.changeListeners)
				changeListener.onSignUnitChanged(this, card, progress);
	}
	
	/**
	 * Reads in a fixed order: signing certificate, attribute certificates, authentication and
	 * decryption certificates. A failure in the first two returns early, which skips the clearance
	 * thread and the certListener call. Failures in the last two are logged and loading goes on.
	 * Each certificate read lowers earliestExpiry when its notAfter is earlier.
	 */
	private final void loadCertificates(Connection connection) throws PropertyVetoException
	{
		if(null != signerCallback)
			signerCallback.showProgress(0, "Signatur");
		byte [] signingCertBytes;
		try
		{
			// Each read is framed by showProgress with 0 at the start, 1 with "OK" on success, and
			// 2 in the failure branch.
			signingCertBytes = card.getCertificate();
			if (null != signingCertBytes)
			{
				this.signingCert = new X509Cert(signingCertBytes);
				earliestExpiry = this.signingCert.getNotAfter();
			}
			if(null != signerCallback)
				signerCallback.showProgress(1, "OK");
		} catch (Exception e)
		{	
			Logger.logException(e);
			Logger.logWarning("Cannot read signing certificate " + (this.softCert ? "for " : "from smart card in ") +
				this + ": " + e);
			if(null != signerCallback)
				signerCallback.showProgress(2, null);
			return;
		}
		try
		{
			byte[] [] attCert = card.getCertificateChain();
			if (null != attCert)
			{
				this.attributeCerts = new AltCertificateParser[attCert.length];
				for(int c = 0; c < attCert.length; c++)
					this.attributeCerts[c] = new AltCertificateParser(attCert[c]);
			}
		} catch (Exception e)
		{	
			Logger.logException(e);
			Logger.logWarning("Cannot read attribute certificate " +
					(this.softCert ? "associated to " : "from smart card in ") +
					this + ": " + e);
			if(null != signerCallback)
				signerCallback.showProgress(2, null);
			return;
		}
		// Without options, the authentication and decryption certificates are read.
		boolean checkAll = null == this.getOptions() ? true : this.getOptions()
				.isCheckNonSignatureCertificatesForSigning();
		byte [] authPublicKey = null, decryptKey = null;
		if(checkAll)
		{
			try
			{
				if(null != signerCallback)
					signerCallback.showProgress(0, "Authentifizierung");
				authPublicKey = card.getPublicKey();
				if (null != authPublicKey)
				{
					this.authCert = new X509Cert(authPublicKey);
					if ((null == earliestExpiry) || this.authCert.getNotAfter().before(earliestExpiry))
						earliestExpiry = this.authCert.getNotAfter();
				}
				if(null != signerCallback)
					signerCallback.showProgress(1, "OK");
			} catch (Exception e)
			{	
				Logger.logException(e);
				Logger.logWarning("Cannot read authentication certificate " +
					(this.softCert ? "associated to " : "from smart card in ") +
					this + ": " + e);
				if(null != signerCallback)
					signerCallback.showProgress(2, null);
			}
			try
			{
				if(null != signerCallback)
					signerCallback.showProgress(0, "Entschluesselung/Decrypt");
				// Cards that are ResponseSource supply the decryption certificate through getData;
				// others use getPublicKey, the same as the authentication read.
				if (card instanceof ResponseSource)
					decryptKey = ((ResponseSource)card).getData();
				else
					decryptKey = card.getPublicKey();
				if (null != decryptKey)
				{
					this.decryptCert = new X509Cert(decryptKey);
					if(null == earliestExpiry || this.decryptCert.getNotAfter().before(earliestExpiry))
						earliestExpiry = this.decryptCert.getNotAfter();
				}
				if(null != signerCallback)
					signerCallback.showProgress(1, "OK");
			} catch (Exception e)
			{	
				Logger.logException(e);
				Logger.logWarning("Cannot read decryption certificate " +
					(this.softCert ? "associated to " : "from smart card in ") +
					this + ": " + e);
				if(null != signerCallback)
					signerCallback.showProgress(2, null);
			}
		} else
			Logger.logWarning("Will ignore authentication or decryption certificate as configured.");
		if (null != this.signingCert)
		{
			AltCertificateParser [] collectedAttCerts = collectAttributeCerts(this.signingCert, connection);
			// Whether a missing attribute certificate is a warning or only info depends on whether
			// SignedData.collectRoles finds roles in the signing certificate.
			if (1 > collectedAttCerts.length)
			{
				String attCertErrMsg = "No attribute certificate found for signing certificate " +
					(this.softCert ? "associated to " : "on smart card in ") + this + ". The certificate" +
					" SN=" + this.signingCert.getSerialNumber() + " belongs to " +
					this.signingCert.getSubject().toDisplayString();
				boolean liability = null != SignedData.collectRoles(this.signingCert, null);
				if (liability)
					Logger.logWarning(attCertErrMsg + ". The liability of the signature certificate" +
						" is limited by an attribute certificate but this attribute certificate has" +
						" not been configured.");
				else
					Logger.logInfo(attCertErrMsg + ". The liability of the signature certificate is" +
						" not limited. Therefore there may be no attribute certificate at all.");
			} else
			{
				for (AltCertificateParser attCert : collectedAttCerts)
				{
					Logger.logTrace("Using attribute certificate for " + this + ": " + attCert.toString());
					// Attribute certificates can shorten earliestExpiry as well, so they also
					// limit the clearance time.
					if (null == earliestExpiry || attCert.getNotAfter().before(earliestExpiry))
						earliestExpiry = attCert.getNotAfter();
					
				}
			}
		}
		// Only the threaded mode uses clearance, and only one GetClearanceThread runs at a time.
		if(threaded && (null == this.getClearanceThread) )
		{
			// Only a hardware SecureReader uses the configured minutes. Others start from
			// Integer.MAX_VALUE, which clearanceMinutesFor then cuts to the time left before
			// earliestExpiry.
			int reqClearanceMinutes = ((this.card instanceof SecureReader) &&
				! (this.card instanceof SoftKeyReader)) ?
				this.clearanceMinutes : Integer.MAX_VALUE;
			try
			{
				reqClearanceMinutes = clearanceMinutesFor(reqClearanceMinutes);
				this.getClearanceThread =
					new GetClearanceThread(this, reqClearanceMinutes, this.earliestExpiry,
						this.certExpiry, getOptions());
				this.getClearanceThread.start();
				// With waitForClearance, card activation blocks until clearance is obtained.
				if(this.waitForClearance)
				{
					GetClearanceThread getClearanceThread = this.getClearanceThread;
					if (null != getClearanceThread)
					{	
						Logger.logInfo("Waiting for the signature clearence thread " +  getClearanceThread + " of the sign unit " +
							this + " to finish.");
						getClearanceThread.join();
					}
				}
			} catch (Exception e)
			{
				Logger.logException(e);
				Logger.logError("Cannot get signature clearance for " + this + ": " + e);
				// Assigns the field, since the local copy is out of scope here, so resetPinState
				// can start a new clearance thread later.
				getClearanceThread = null;
			}
		}
		// The listener gets the raw bytes, each possibly null; the decryption bytes may come from
		// getData instead of a certificate read.
		if(null != this.certListener)
			this.certListener.smartCardInsertedCert(signingCertBytes, authPublicKey, decryptKey);
	}
	
	/**
	 * Callback when a card gets removed from the connected card reader.
	 * This makes currently checkCertificates(), isCardLocked() and
	 * signData() unavailable.
	 */
	@Override
	public void smartCardRemoved()
	{
		// A soft key gets its own message; any other removal uses the generic not-available text.
		String errMsg = CertificateMessages.formatMessage(13000011, "" +
				this + " " + CertificateMessages.getMessage(13000027));
		if ((null != card) && (card instanceof SoftKeyReader))
			errMsg = CertificateMessages.formatMessage(13000097, toString());
		// Clears everything bound to the card, so isSignReady turns false and SignThread waits
		// until another card is ready.
		this.card = null;
		pinVerified = null;
		clearedToSign = false;
		signingCert = null;
		authCert = null;
		decryptCert = null;
		attributeCerts = null;
		earliestExpiry = null;
		sendNotification(errMsg);
		Logger.logWarning(errMsg);
		if(null != clearanceThread)
			clearanceThread.stopRunning();
		if (null != this.changeListeners)
			for (SignUnitChangeListener changeListener : this.changeListeners)
				changeListener.smartCardRemoved();
	}
	
	/**
	 * All four conditions are needed: a signing certificate, some PIN step, clearance, and sign
	 * count left. The dump log names the ones that failed.
	 */
	public boolean isSignReady()
	{
		boolean result = null != signingCert && pinVerified != null && clearedToSign && canSign();
		if (! result)
			Logger.logDump(this + " is not enabled: " +
				"signingCert set = " + (null != signingCert) +
				", pinVerified = " + pinVerified + ", clearedToSign=" + clearedToSign +
				", sig count limit OK = " + canSign());
		return result;
	}
	
	public boolean hasCertificates()
	{
		// Opens the reader connection as a side effect before the certificates are checked.
		if(null != connection)
			connection.open();
		return null != signingCert || null != authCert || null != decryptCert;
	}

	public AbstractCard getCard()
	{
		return card;
	}
	
	public boolean isPinVerified()
	{
		return Boolean.TRUE.equals(pinVerified);
	}
	
	/**
	 * Minutes left until earliestExpiry bound the request. With expiry in 90 minutes, a request of
	 * 120 or 0 becomes 90 and a request of 30 stays 30. An expiry already past sends a
	 * notification and throws.
	 */
	private final int clearanceMinutesFor(int reqClearanceMinutes) throws  SignerException
	{
		int cardSessionTime = (int)((this.earliestExpiry.getTime() -
			System.currentTimeMillis()) / 60000L);
		if(0 >= cardSessionTime)
		{
			String errMsg = CertificateMessages.formatMessage(13000028, "" + this);
			sendNotification(errMsg);
			throw new SignerException(true, errMsg);
		}
		if((cardSessionTime < reqClearanceMinutes) || (reqClearanceMinutes <= 0))
		{
			reqClearanceMinutes = cardSessionTime;
			Logger.logInfo("The requested signature clearance time was limited to the expiry date" +
					" of the signature certificate or decrypt certificate or" +
					" any attribute certificate " + this.earliestExpiry + " in " + this);
		}
		return reqClearanceMinutes;
	}

	/**
	 * Only a SecureReader with a positive limit is counted. With signLimit 3, a PIN-backed
	 * signature in signData leaves 2, and later calls lower it to 1, 0 and then -1. The call that
	 * reaches -1 logs the card out and stops the clearance check.
	 */
	protected void decrementSignCount()
	{
		int signLimit = (this.card instanceof SecureReader) ? this.signLimit : 0;
		if (0 < signLimit)
		{
			remainingSignCount--;
			if (0 > remainingSignCount)
			{
				try
				{
					resetPinState();	
					if (null != clearanceThread)
						clearanceThread.stopRunning();
				} catch (Exception e)
				{
					Logger.logError("Cannot lock smart card, but signature clearance" +
						" count has ended." + e);
					Logger.logException(e);
				}
			}
		}
	}

	/**
	 * Returns false only once remainingSignCount has dropped below zero under an active limit.
	 */
	protected boolean canSign()
	{
		int signLimit = (this.card instanceof SecureReader) ? this.signLimit : 0;
		boolean canSign = true;
		if (0 < signLimit)
			canSign = (0 <= remainingSignCount);
		return canSign;
	}

	protected void setClearanceThread(ClearanceCheckThread clearanceThread)
	{
		this.clearanceThread = clearanceThread;
	}
	
	protected ClearanceCheckThread getClearanceThread()
	{
		return this.clearanceThread;
	}
	
	protected void clearGetClearanceThread()
	{
		getClearanceThread = null;
	}
	
	/**
	 * Checks the signature certificate and all attribute certificates.
	 * @param requireSignCert 
	 * 	Passed on to {@link #checkCertificate(CertificateBase, boolean, Connection)}.
	 * @param connection 
	 * 	Connection used for looking up attribute certificates and for the checks.
	 * 
	 * @return 
	 * 	The check result of the signature certificate, followed by the results
	 *  of the attribute certificates.
	 *  
	 * @throws SignerException
	 * 	If no signature certificate is available or a check fails.
	 */
	public SignUnitCertificateCheckResult[] checkCertificates(boolean requireSignCert, Connection connection) throws SignerException
	{
		if(null == signingCert)
			throwNotAvailable(CertificateMessages.getMessage(13000032));
		SignUnitCertificateCheckResult mainCheckRes = checkCertificate(signingCert, requireSignCert, connection);
		AltCertificateParser [] collectedAttCerts = collectAttributeCerts(this.signingCert, connection);
		SignUnitCertificateCheckResult [] checkResults = new SignUnitCertificateCheckResult[1 + collectedAttCerts.length];
		checkResults[0] = mainCheckRes;
		for (int i = 0; i < collectedAttCerts.length; i++)
			checkResults[1 + i] = checkCertificate(collectedAttCerts[i], requireSignCert, connection);
		return checkResults;
	}
	
	/**
	 * Throws the exception for a missing card or soft key.
	 * @throws SignerException
	 * 	always.
	 */
	private final void throwNotAvailable(String errMsg) throws SignerException
	{
		if( null == card || !(card instanceof SoftKeyReader))
			throw new SignerException(613, true, errMsg + " " +
				CertificateMessages.formatMessage(13000011, "" + this));
		throw new SignerException(613, false, errMsg + " " +
			CertificateMessages.formatMessage(13000096, "" + this));
	}
	
	/**
	 * Check a certificate.
	 * 
	 * @param cert 
	 * 	The signature certificate or attribute certificate to validate.
	 * @param requireSignCert 
	 * 	Indicates whether the signing certificate is required.
	 * @param connection 
	 * 	Connection to be used for the check.
	 * 
	 * @throws SignerException
	 * 	If the certificate check fails.
	 */
	protected abstract SignUnitCertificateCheckResult checkCertificate(
			CertificateBase cert,
			boolean requireSignCert, Connection connection)
			throws SignerException;

	protected abstract long [] storeHashTree(byte[] signedHashTree,
			byte[] doc, byte[][] plainRevRecords, byte[] signature,
			boolean willBeSealed, boolean embedStampInRinfo)
			throws SecSignerException;

	protected abstract void storeSignatureRecord(byte[] signedHashTree, byte[] doc,
			long[] signRecIds, String signatureName) throws SecSignerException;

	/**
	 * Archives a signature.
	 * 
	 * @param signRequest
	 * 	The <code>SignRequest</code> containing information on both the document
	 * 	and the current signature.
	 */
	public long [] archiveSignature(SignableDocument signRequest)
			throws SecSignerException
	{
		// The first resource field is the default; it is replaced by a SHA-256 hash whenever
		// document data or a signature is present.
		byte [] dataToArchive = signRequest.getResource1();
		byte [] documentData = signRequest.getData();
		byte [] signature = signRequest.getSignature();
		if ((null != documentData) || (null != signature))
		{
			// Archive the SHA-256 hash of the data instead of the data itself.
			Sha256Digest digester = new Sha256Digest();
			digester.update((null != documentData) ? documentData : signature);
			dataToArchive = digester.doFinal();
		}
		// Stored bytes, when set, are archived as one SHA-256 hash record.
		byte [][] revRecords = null;
		byte[] storedBytes = getStoredBytes();
		if(null != storedBytes)
		{
			revRecords = new byte[1][];
			Sha256Digest digester = new Sha256Digest();
			digester.update(storedBytes);
			revRecords[0] = digester.doFinal();
		}
		byte [] signedHashTree = null;
		// The OCSP data field carries the finished signed output, which completeSignRequest stored
		// there; the signature slot is always passed as null.
		return storeHashTree(signRequest.getOcspData(), dataToArchive, revRecords, signedHashTree,
				signRequest.isSealed(), signRequest.isArchived());
	}
	
	protected void sendNotification(String error)
	{

		// Without a factory the message is only logged; otherwise it is handed to the factory.
		if(null == unitFactory)
			Logger.logWarning(error + " (no e-mail sent)");
		else
			unitFactory.setDriverDirectory(error);
	}

	public GeneralOptions getOptions()
	{
		return (null == this.unitFactory) ? null : this.unitFactory.getOptions(); 
	}
	
	/**
	 * Each queue is wrapped in its own holder, which SignThread notifies once the holder is fully
	 * processed. notifyAll wakes the thread if it is waiting on an empty list.
	 */
	protected void enqueueRequest(SignRequestQueue signRequestQueue)
	{
		synchronized(requestQueue)
		{
			FlaggedHolder flaggedHolder = new FlaggedHolder(signRequestQueue);
			requestQueue.add(flaggedHolder);
			requestQueue.notifyAll();
		}
	}
	
	/**
	 * Signs a hash value with the private key in the smart card.
	 * 
	 * @param hashToSign
	 * 	the hash over the document to sign
	 * @param hashToInclude
	 * 	the encoded value to be actually signed
	 * @param authCert 
	 * 	if <code>true</code>, the authentication key is used
	 * @param pin 
	 * 	the PIN or <code>null</code> if it is to be entered by the user
	 * @param useSecuredPinEntry 
	 * 	if <code>true</code>, a PIN is required for this signature
	 * 
	 * @return 
	 * 	the signature value
	 * 
	 * @throws SignerException
	 * 	if no card is available, a required PIN is missing or signing fails
	 */
	public byte [] signData(byte [] hashToSign,
							byte [] hashToInclude,
							HashAlgorithm digestAlgorithm,
							boolean pseudonymAllowed,
							boolean authCert,
							String pin,
							boolean useSecuredPinEntry)
		throws SignerException
	{
		// Counting happens before signing, so a failed signature still uses up one count.
		if(null == this.card)
			throwNotAvailable(CertificateMessages.getMessage(13000033));

		decrementSignCount();
		
		// A PIN is needed when the caller asks for one, when a SecureReader reports fewer than one
		// PIN attempt, or always for cards that are not SecureReader.
		boolean pinRequired = useSecuredPinEntry;
		if (! pinRequired)
		{
			if (this.card instanceof SecureReader)
				pinRequired = ((SecureReader)this.card).getMaxPinAttempts() < 1;
			else
				pinRequired = true;
		}

		if (pinRequired)
		{
			// Query whether Secure PIN Entry is configured and available.
			boolean allowSecureEntry = false;
			try
			{
				// Secure entry needs the pinpad option and a card answering isCardPresent; if that
				// query fails, the flag stays false.
				allowSecureEntry = this.pinpadEnabled && this.card.isCardPresent();
			} catch (SecSignerException se)
			{
				Logger.logException(se);
				Logger.logWarning("Could not query the availability of secure PIN entry: " +
					se.getMessage());
			}
			if (! allowSecureEntry && (null == pin))
				throw new SignerException(false, "PIN required");
		}
		// The authentication path passes pinRequired on as signAuth's second argument.
		if(authCert)
			return signAuth(hashToSign, pinRequired);
		try
		{
			byte[] signature;
			if (null == pin)
			{
				if (pinRequired)
				{
					// An extended card signs on a worker thread while the PIN dialog is up, so the
					// card's own PIN prompt can use the dialog. Without a dialog factory askPin
					// returns null and the card signs without a callback.
					if (this.card.isExtended())
					{
						PinCallback pinCallback = askPin("Signatur-PIN", 1, true);
						if (null != pinCallback)
						{
							SignDocumentThread signThread =
								new SignDocumentThread(getCard(), hashToSign, hashToInclude, digestAlgorithm,
									pseudonymAllowed, pinCallback);
							signThread.start();

							pinCallback.show();
							signature = signThread.getResult();
						} else
							signature = card.signDocument(hashToSign, hashToInclude,
								digestAlgorithm, pseudonymAllowed, (PinCallback)null);
					} else
						signature = card.signDocument(hashToSign, hashToInclude,
							digestAlgorithm, pseudonymAllowed, (PinCallback)null);
					lastSignTime = System.currentTimeMillis();
					// This PIN-backed signature counts as the first of the new session, so with
					// signLimit 3 two more remain.
					remainingSignCount = signLimit - 1;
					return signature;
				}
				// pinRequired is false only for a SecureReader, so this cast holds; the card signs
				// inside its existing PIN session.
				return ((SecureReader)card).computeSignature(hashToSign, hashToInclude,
					digestAlgorithm, pseudonymAllowed, false, null);
			}
			if (pinRequired)
			{
				// A known PIN is passed as ISO-8859-1 bytes together with the hash.
				signature = card.signHash(hashToSign, hashToInclude, digestAlgorithm,
					pseudonymAllowed, pin.getBytes(StandardCharsets.ISO_8859_1));
				lastSignTime = System.currentTimeMillis();
				remainingSignCount = signLimit - 1;
				return signature;
			}
			return ((SecureReader)card).computeSignature(hashToSign, hashToInclude,
				digestAlgorithm, pseudonymAllowed, false, null);
		} catch (Exception se)
		{
			// Statuses 602 and 603 from the card layer pass through unchanged; any other failure
			// becomes 614 and is marked fatal.
			int errCode = 614;
			if (se instanceof SecSignerException)
			{
				int status = ((SecSignerException)se).getStatus();
				switch (status)
				{
				case 602:
				case 603:
					errCode = status;
					break;
				default:
					break;
				}
			}
			Logger.logExceptionWithMessage(se, "sign");
			throw new SignerException(errCode, true, CertificateMessages.formatMessage(13000034, "" +
				this) + ((null != se.getMessage()) ? se.getMessage() : ("" + se)));
		}
	}

	/**
	 * Returns the name of the hash algorithm to be used with this card.
	 */
	public String getHashAlgorithmName() throws SignerException
	{
		if(null == card)
			throwNotAvailable(CertificateMessages.getMessage(13000035));
		return card.getHashAlgorithm();
	}
	
	public boolean isCardLocked() throws SignerException
	{
		if(null == card)
			throwNotAvailable(CertificateMessages.getMessage(13000035));
		return card.isLocked();
	}
		
	/**
	 * Create signatures over a batch of documents.
	 * 
	 * @param signRequestArray The signature requests for the batch of documents.
	 * @param pin A PIN to activate signature keys with or <code>null</code> if the value shall be
	 * 	asked from the user.
	 * @param validationCA Optional certificates to be added to the signatures.
	 * @param progressListener Optional listener for the progress of the batch.
	 * @param testLicense If <code>true</code>, no PIN entry is requested per document.
	 * @throws SignerException
	 */
	public void signRequests(SignableDocument [] signRequestArray, String pin,
			X509Cert [] validationCA, SignProgressListener progressListener, boolean testLicense)
		throws SignerException
	{
		try
		{
			// The secure-entry argument only matters if the card presence query inside fails,
			// since it is recomputed there.
			signRequestsInternal(signRequestArray, pin, (null == pin), validationCA, progressListener, testLicense);
			return;
		} catch (SignerException sce)
		{
			// After any failure the card's error log is flushed before the exception is rethrown.
			if (null != this.card)
			{
				SmartCardReader cardInfo = this.card.getCardInfo();
				if (null != cardInfo)
					cardInfo.flushErrorLog(); //sign error occurred
			}
			throw sce;
		}
	}

	protected void signRequestsInternal(SignableDocument [] signRequestArray,
			String pin, boolean allowSecureEntry,
			X509Cert [] validationCA, SignProgressListener progressListener, boolean testLicense)
		throws SignerException
	{
		if(null == this.card)
			throwNotAvailable(CertificateMessages.getMessage(13000033));

		// A ConnectorCard takes the whole batch in one call, skipping preparation, local signing
		// and completion; its errors are mapped as in signData.
		if (this.card instanceof ConnectorCard)
		{
			try
			{
				card.signDocuments(signRequestArray);
				return;
			} catch (Exception e)
			{
				int errCode = 614;
				if (e instanceof SecSignerException)
				{
					int status = ((SecSignerException)e).getStatus();
					switch (status)
					{
					case 602:
					case 603:
						errCode = status;
						break;
					default:
						break;
					}
				}
				Logger.logExceptionWithMessage(e, "sign");
				throw new SignerException(errCode, true, CertificateMessages.formatMessage(13000034, "" +
					this) + ((null != e.getMessage()) ? e.getMessage() : ("" + e)));
			}
		}
		
		try
		{
			allowSecureEntry = this.pinpadEnabled
				&& this.card.isCardPresent();
		} catch (SecSignerException se)
		{
			Logger.logException(se);
			Logger.logWarning("Could not determine the availability of secure PIN entry: " +
				se.getMessage());
		}
		// Without secure entry the batch needs a PIN up front.
		if (! allowSecureEntry && (null == pin))
			throw new SignerException(false, "PIN-Eingabe erforderlich.");

		// Cancel flags from a previous batch are cleared before this one starts.
		this.cancelRequested = false;
		this.canceledByOther = false;
		if (null == signRequestArray)
			throw new SignerException(false, "no SignRequests given");

		if ((null != progressListener))
			progressListener.onSignUnitStart(this);
		
		if (this.card instanceof BnotkUaCard)
		{
			// The PIN for this card type is fed before authenticate, which returns the remote keys
			// available.
			if (null != pin)
			{
				try
				{
					((SignatureToken)this.card).feed(pin.getBytes(StandardCharsets.ISO_8859_1));
				} catch (Exception e)
				{
					Logger.logException(e);
					throw new SignerException(false, "Could not verify the BNotK UA card's authentication PIN: " +
						e.getMessage());
				}
			}
			SignatureKeyInfo [] signatureInfo = ((BnotkUaCard)this.card)
					.authenticate(getRandomSource());
			// With several keys and a listener, the listener shows a choice and this thread waits
			// on its own monitor until handleResult sets a key. An interrupt only gets logged, and
			// the wait continues.
			if ((1 < signatureInfo.length) && (null != progressListener))
			{
				progressListener.selectKeyInfo(signatureInfo);
				synchronized(this)
				{
					while (null == this.selectedKeyInfo)
					{
						Logger.logInfo("The signunit is waiting for the user to choose" +
							" a BNotK remote signature certificate in the dialog.");
						try
						{
							this.wait();
						} catch (InterruptedException error)
						{
							Logger.logException(error);
							Logger.logError("Interrupted while waiting for the user to" +
								" choose a BNotK remote signature certificate in the dialog.");
						}
					}
				}
			} else
				this.selectedKeyInfo = signatureInfo[0];
			// The chosen remote key's certificate replaces signingCert, so preparation and
			// completion below use it.
			this.signingCert = this.selectedKeyInfo.getSigCert();
			Logger.logInfo("Will use the BNotK remote signature certificate of " +
				this.signingCert.getSubjectShortName() + " valid until " + this.signingCert.getNotAfter() +
				" to sign.");
		}
		for (SignableDocument signRequest : signRequestArray)
		{
			// Cancel flags are checked only while documents are prepared. A reset throws, while a
			// cancel by another unit returns quietly without signing anything.
			if (cancelRequested)
				throw new SignerException(false, CertificateMessages.getMessage(10280030));
			if (canceledByOther)
			{
				Logger.logError(this + " canceled by another sign unit");
				return;
			}
			prepareSignRequest(signRequest, pin, validationCA);
		}
		signBatch(signRequestArray, progressListener, pin, testLicense, this.selectedKeyInfo);
		// Cleared so the next batch waits for a fresh choice.
		this.selectedKeyInfo = null;
		
		for (SignableDocument sreq : signRequestArray)
			completeSignRequest(sreq);

		// With neither clearance time nor sign limit, the card is logged out after each batch, so
		// the next batch needs the PIN again.
		if ((0 >= this.clearanceMinutes) &&
			(0 >= this.signLimit) &&
			(this.card instanceof SecureReader))
		{
			try
			{
				((SecureReader)this.card).logout();
			} catch (Exception error)
			{
				Logger.logWarning("PIN unverify failed: " + error);
				Logger.logException(error);
			}
		}
	}
	
	@Override
	public void reset()
	{
		// Takes effect only at the next document that signRequestsInternal prepares.
		this.cancelRequested = true;
	}
	
	public void cancelByOther()
	{
		canceledByOther = true;
	}

	@Override
	public void handleResult(SignatureKeyInfo selection)
	{
		synchronized(this)
		{
			// Wakes the thread waiting in signRequestsInternal for a key choice.
			this.selectedKeyInfo = selection;
			this.notifyAll();
		}
	}
	
	/**
	 * Prepares, signs and completes a single signature request.
	 */
	public void signRequest(SignableDocument signRequest, String pin, boolean testLicense, X509Cert [] validationCA)
			throws SignerException
	{
		// Single-document form without progress listener or remote key. SignThread uses it with
		// testLicense true, so signBatch asks for no PIN.
		prepareSignRequest(signRequest, pin, validationCA);
		signBatch(new SignableDocument [] {signRequest}, null, pin, testLicense, null);
		completeSignRequest(signRequest);
	}
	
	/**
	 * Determine the digest algorithm, prepare the document, if it needs to
	 * be transformed (XML, PDF, TIFF), check the signature certificate and
	 * compute the data to be signed.
	 * 
	 * @param signRequest
	 * 	The document to be signed.
	 * @param pin
	 * 	The PIN or <code>null</code> if the user will have to enter the PIN manually.
	 * @throws SignerException
	 */
	public void prepareSignRequest(SignableDocument signRequest, String pin, X509Cert [] validationCA)
			throws SignerException
	{
		ensureCardPresent();

		// The subclass decides whether the request's connection is busy; if so, this throws with
		// status 1014.
		if (isConnectionBusy(signRequest.getConnection()))
			throw new SignerException(1014, false, CertificateMessages.getMessage(13000033) +
				CertificateMessages.formatMessage(13000095, "" + this));
		byte[] documentDataBytes = signRequest.getData();
		StreamData documentData = signRequest.getSource();
		InputStream inputStream = null == documentData ? null : documentData.getStream();
		String digestAlgName = signRequest.getSelectionMode();
		digestAlgName =
			null == digestAlgName ? "autoselect" : digestAlgName;
		byte[] oleStart = signRequest.getTimestampData();
		// The retry count field holds the document type: 4 takes the XML path, 3 PDF and 6 TIFF.
		// PDF and TIFF can also be recognized from the leading bytes in the timestamp field.
		int docType = signRequest.getRetryCount();
		boolean xml = 4 == docType;
		boolean pdf = 3 == docType || StringUtil.isPdf(oleStart);
		boolean tiff = (6 == docType) ||
			StringUtil.isOleCompound(oleStart);
		if (tiff && ! SmartCardUnitFactory.isDriverEnabled())
			throw new SignerException(false, "Embedded TIFF signature creation is not enbled by the license.");

		// For XML the include flag (isCardPresent) is cleared, and type 3 sets the embed-in-PDF
		// flag (isCardReady).
		if (xml)
			signRequest.setCardPresent(false);
		signRequest.setCardReady(signRequest.isCardReady() || 
			(3 == docType));
		
		// Either byte data or a stream, not both.
		if ((null != documentDataBytes) && (null != inputStream))
			throw new SignerException(false, "sign: data-stream and data set");
		
		// Byte data excludes precomputed hashes in Resource1 to Resource4 and Resource9.
		if (null != documentDataBytes)
			if ((null != signRequest.getResource1()) ||
				(null != signRequest.getResource2()) ||
				(null != signRequest.getResource3()) ||
				(null != signRequest.getResource4()) ||
				(null != signRequest.getResource9()))
				throw new SignerException(false, "document and document's hash must not be set both");
		
		// A document that is to be included in the signature must be given as bytes.
		if (null == documentDataBytes)
			if (signRequest.isCardPresent())
				throw new SignerException(false, "document must not be null " +
					"if it shall be included");
		
		Logger.logTrace("Wanted hash alg: " + digestAlgName);

		// "autoselect", also the default for a null name, takes the card's algorithm. The chosen
		// name is written back so later steps see the real one.
		if("autoselect".equals(digestAlgName))
		{
			digestAlgName = getHashAlgorithmName();
			Logger.logTrace("Hash alg chosen for this card: " + digestAlgName);
		}
		signRequest.setSelectionMode(digestAlgName);
		HashAlgorithm digestAlgorithmFunction;
		try
		{
			digestAlgorithmFunction = DigestFactory.forName(digestAlgName);
		} catch (DetailedParseException dpe)
		{
			Logger.logError(dpe.getMessage());
			Logger.logException(dpe);
			// An algorithm name the DigestFactory does not know fails with status 2006.
			throw new SignerException(2006, false, CertificateMessages
				.formatMessage(13000084, digestAlgName));
		}		
		signRequest.setTimestampSource(digestAlgorithmFunction);
		// The RSA-PSS flag is set only when it is requested and isCardLocked returns true.
		// signHashEntry later passes it to signData.
		boolean testSoftKeyUsage = signRequest.isRsaPssRequested() && isCardLocked();
		signRequest.setSoftKeyAllowed(testSoftKeyUsage);
		Logger.logInfo("Will use RSA-PSS padding = " + testSoftKeyUsage);
		X509Cert signingCert = getSigningCert();
		AltCertificateParser[] collectedAttributeCerts = collectAttributeCerts(signingCert, null);
		// One timestamp serves the whole request, for all TIFF pages and the PDF or XML signing
		// time.
		Date signingTime = new Date();
		checkCertificateStatus();
		
		if(xml)
		{
			// XML needs bytes. A stream must be a FileInputStream, which is rewound to position 0
			// and copied; an IOException is only logged and leaves the data null.
			if (documentDataBytes == null)
			{
				Logger.logInfo("No data was set for XML signature, using stream data.");
				ByteArrayOutputStream fileBuf = new ByteArrayOutputStream();
				try
				{
					if (!(inputStream instanceof FileInputStream))
					{
						throw new SignerException(false, "document stream for SignaturRecord must be a" +
							" FileInputStream");
					} else
					{
						FileChannel fCh = ((FileInputStream)inputStream).getChannel();
						if(null != fCh)
							fCh.position(0L);
					}
					StreamUtils.copyStream(inputStream, fileBuf);
					documentDataBytes = fileBuf.toByteArray();
				} catch (IOException e)
				{
					Logger.logInfo("cannot get stream data for xml signature :" + e.getMessage());
				}
			}
			// XML signatures are built entirely by addXmlSignature, so the PDF, TIFF and CMS steps
			// below are skipped.
			addXmlSignature(signRequest, documentDataBytes, digestAlgorithmFunction, testSoftKeyUsage, signingCert,
					signingTime, collectedAttributeCerts);
			return;
		}
		boolean verifyOnly = signRequest.isVerifyOnly();
		if (pdf)
		{
			try
			{
				PdfDocument doc = new PdfDocument(documentDataBytes);
				doc.setFileName(signRequest.getOwnerName());
				List<ComplianceIssue> complianceIssues = new ArrayList<ComplianceIssue>();
				// Compliance issues are joined into the owner name of the request.
				boolean pdfaCompliant = doc.findMatches(complianceIssues);
				String complianceExceptionMessage = "";
				if (! pdfaCompliant)
				{
					for (ComplianceIssue complianceIssue : complianceIssues)
						complianceExceptionMessage += complianceIssue.getDisplayMessage();
					signRequest.setOwnerName(complianceExceptionMessage);
				}
				complianceIssues.clear();
				doc.reset();
				// Only verify-only requests stop on non-compliance. The exception thrown here is
				// caught just below, which throws the "cannot be checked" message instead.
				if (! pdfaCompliant && verifyOnly)
					throw new SignerException(false, complianceExceptionMessage);
			} catch (Exception e)
			{
				signRequest.setOwnerName("Could not parse PDF document: " + e);
				if (verifyOnly)
					throw new SignerException(false, "Compliance with PDF/A specification cannot be checked: " + e);
			}
		}
		// Embedding into a PDF. It excludes including the document in the signature, and it
		// replaces documentDataBytes with the prepared PDF bytes that get hashed later.
		if(signRequest.isCardReady())
		{
			if(signRequest.isCardPresent())
				throw new SignerException(false, "The document cannot be put into the" +
					" signature, when the signature is put into the document (PDF).");
			try
			{
				PdfDocument doc = new PdfDocument(documentDataBytes);
				PDFAnnotationDataItem[] items = signRequest.getAnnotationItems();
				if (null != items)
					for(PDFAnnotationDataItem annot : items)
					{
						// Missing signer icons come from the factory, and missing contact info is
						// filled from the signing certificate's subject.
						if (null == annot.getPdfSignatureSignerIcon())
							annot.setPdfSignatureSignerIcon(
								this.unitFactory.getDriverData());
						if ((StringUtil.isNullOrEmpty(annot.getPdfSigContactInfo()))
							&& (null != signingCert))
						{
							DistinguishedName subjectDN = signingCert.getSubject();
							PdfAnnotationDataMapper.setContactInfo(annot, annot.getPdfSigAnnotContactInfoTypeId(),
								subjectDN.toDisplayString(), subjectDN.getCommonName(),
								subjectDN.getInitials(), subjectDN.getTitle(),
								subjectDN.getSerialNumber(),
								null,
								subjectDN.getOrganizationalUnit(), subjectDN.getOrganization());
						}
					}
				doc.setFileName(signRequest.getOwnerName());
				// Space reserved in the PDF for the signature, sized by estimateSignatureSize from
				// the certificates.
				int spaceRequired = estimateSignatureSize(signingCert, validationCA,
					collectedAttributeCerts,
					signRequest.getSigningTime());
				try
				{
					documentDataBytes = doc.signDocument(spaceRequired, signingTime, items,
						signRequest.getVisuals(),
						signRequest.getTimestampRequested().booleanValue());
				} catch (OutOfMemoryError oome)
				{
					String errMsg = "Cannot prepare PDF document for signature insertion due to" +
						" insufficent memory: " + oome.getMessage();
					Logger.logExceptionWithMessage(oome, errMsg);
					throw new SignerException(false, errMsg);
				}
				// The prepared PdfDocument stays in the request so finishPades can insert the
				// signature into it.
				signRequest.setSettings(doc);
			} catch (Exception ex)
			{
				Logger.logException(ex);
				throw new SignerException(false, "The data to be signed are no PDF" +
					" document or it is not understood: " + ex.getMessage());
			}
		}
		ArrayList<SignData> signDataArr = new ArrayList<SignData>();
		// The list is attached first and filled below; signBatch and addSignatures walk it in
		// order.
		signRequest.setDataItems(signDataArr);
		if(tiff)
		{
			if(signRequest.isCardPresent())
				throw new SignerException(false, "The document cannot be put into the" +
					" signature, when the signature is put into the document (TIFF).");
			try
			{
				TiffDecoder docDecoder = new TiffDecoder();
				docDecoder.decode(documentDataBytes);
				TiffDocument doc = docDecoder.getImage();
				// Kept so finishCades can insert one signature per page.
				signRequest.setKeyProvider(doc);

				// Each TIFF page gets its own SignData, built from that page's encoded bytes, so
				// one document yields as many signatures as it has pages.
				for(int i = 0; i < doc.getPageCount(); i++)
				{
					byte[] pageBytes;
					try
					{
						pageBytes = TiffEncoder.buildSignature(doc.getTiffPage(i), doc.getIfdOffset());
					} catch (OutOfMemoryError oome)
					{
						String errMsg = "Cannot prepare TIFF document for signature insertion due to" +
							" insufficent memory: " + oome.getMessage();
						Logger.logExceptionWithMessage(oome, errMsg);
						throw new SignerException(false, errMsg);
					}
					SignData signData = new SignData();
					signDataArr.add(signData);
					createSignedData(signRequest, signData, oleStart, pageBytes, inputStream,
							digestAlgorithmFunction, signingCert, collectedAttributeCerts,
							validationCA, signingTime, pdf,
							testSoftKeyUsage, pin);
				}
			}catch (Exception ex)
			{
				Logger.logException(ex);
				throw new SignerException(false, "The data to be signed are no TIFF" +
					" document or it is not understood: " + ex.getMessage());
			}
		} else
		{
			// All other documents get exactly one SignData.
			SignData signData = new SignData();
			signDataArr.add(signData);
			createSignedData(signRequest, signData, oleStart, documentDataBytes, inputStream,
				digestAlgorithmFunction, signingCert, collectedAttributeCerts, validationCA,
				signingTime, pdf, testSoftKeyUsage, pin);
		}
	}
	
	/**
	 * Inserts the created signatures into the signed document or the signature request,
	 * depending on the document type.
	 */
	protected void completeSignRequest(SignableDocument request)
		throws SignerException
	{
		// The type code matches prepareSignRequest: 4 is XML, which needs no SignedData assembly.
		// All other types get their SignedData completed first, then inserted into the PDF or
		// TIFF, or used as the output directly.
		int docType = request.getRetryCount();
		if(4 == docType)
			finishXades(request);
		else
		{
			addSignatures(request);
			if(request.isCardReady())
				finishPades(request);
			else if ((docType == 6) || StringUtil.isOleCompound(request.getTimestampData()))
				finishCades(request);
			else
				request.setOcspData(request.getDataItems().get(0).getExtra());
		}
	}
	
	/**
	 * Finally inserts the generated signatures into the signature request.
	 */
	protected void addSignatures(SignableDocument signRequest)
			throws SignerException
	{
		for(SignData annotationData : signRequest.getDataItems())
			addSignature(signRequest, annotationData);
	}
	
	/**
	 * Adds the card's signature value to the prepared SignedData. The result is encoded and
	 * re-parsed, and the signing certificate is added unless a pseudonym is allowed. The signer
	 * info whose encrypted digest matches is located, verified, and its verification results go
	 * into the request. The encoded bytes end up in the item's extra field.
	 */
	private final void addSignature(SignableDocument signRequest, 
			SignData signData) throws SignerException
	{
		byte [] hashAndOid = signData.getEncryptedDigest();
		SignedData signedData = signData.getKeyInfo();
		CmsSignerInfo signerInfo = signData.getTimestamp();
		byte [] signedBytes;
		
		try
		{
			signedData.addSignature(signerInfo, hashAndOid);
			signedBytes = signedData.getEncoded();
			signedData = new SignedData(signedBytes);
			
			if (! signRequest.isPseudonymAllowed())
				signedData.addCertificate(getSigningCert());
			int sigInd = -1;

			// Finds the signer index by comparing each signer's encrypted digest with the DER form
			// of the card's value; with no match this throws.
			for(int i = 0; i < signedData.getSignatureCount(); i++)
			{
				CmsSignerInfo checkSi = signedData.getSignerInfo(i);
				if (Arrays.equals(checkSi.getEncryptedDigest().getValue(),
					SignedData.convertToDerSignature(checkSi, hashAndOid)))
				{
					sigInd = i;
					break;
				}
			}
			if(0 > sigInd)
				throw new SignerException(false, "SignerInfo disappeared");
			// Full revocation checking requires a false isCardLocked on the request and a passing
			// checkCertificateStatus.
			boolean fullCrl = ! signRequest.isCardLocked() && checkCertificateStatus();
			byte [] dataToBeVerified = signData.getHash();
			boolean verified;
			ArrayList results = new ArrayList();
			try
			{
				// An included document is verified inside the SignedData; otherwise the stored
				// hash is checked against the detached signature.
				if (signRequest.isCardPresent())
					verified = signedData.verifySignature(sigInd, null,
						getCertificateChainValidator((Long)null, (Connection)null),
						fullCrl, false, results);
				else
					verified = signedData.verifyDetached(sigInd, dataToBeVerified, null,
						fullCrl, results);
			} catch (VerificationException ce)
			{
				// A VerificationException is reported as use of an expired hash algorithm.
				throw new SignerException(false, "Signature uses an expired hash algorithm: " +
					ce.getMessage());
			}
			if(! verified)
				throw new SignerException(false, "Signature verification in " + this +
					" failed. Aborting the signature request.");
			signRequest.setAnnotations(results);
		} catch (IOException ioEx)
		{	
			Logger.logException(ioEx);
			throw new SignerException(false, "Cannot sign with " + (this.softCert ? "key from " +
				"soft cert sign unit \"" : "smart card in card reader \"") +
				this.label + "\", because of an IO error: " + ioEx.getMessage());
		} catch (ParseException pe)
		{	
			Logger.logException(pe);
			throw new SignerException(false, "Cannot sign with " + (this.softCert ? "key from " +
				"soft cert sign unit \"" : "smart card in card reader \"") +
				this.label + "\", because of a parsing error: " + pe.getMessage());
		}
		signData.setExtra(signedBytes);
	}

	/**
	 * Finally inserts the single generated signature into the PDF document.
	 */
	protected static void finishPades(SignableDocument signRequest)
			throws SignerException
	{
		List<SignData> hashes = signRequest.getDataItems();
		// PAdES allows exactly one signature per request.
		if (1 != hashes.size())
			throw new SignerException(false, "There are " + hashes.size() +
				" hashes to be signed for this PAdES signature.");
		SignData hash = hashes.get(0);
		PdfDocument document = signRequest.getSettings();
		Objects.requireNonNull(document, "The PDF is missing in the signature request");
		byte[] signature = hash.getExtra();
		try
		{
			document.insertSignature(signature);
		} catch (ParseException pe)
		{
			Logger.logException(pe);
			throw new SignerException(false, "Could not put the PAdES signature into" +
				" the signRequest: " + pe);
		}
		// The signed PDF bytes become the request output, and the document is reset afterwards.
		signRequest.setOcspData(document.getDocumentBytes());
		document.reset();
	}

	/**
	 * Finally insert the signatures into the TIFF document.
	 */
	protected static void finishCades(SignableDocument signRequest)
			throws SignerException
	{
		// Signatures go in in list order, so signature i lands on page i as prepared.
		TiffDocument doc = signRequest.getKeyProvider();
		Objects.requireNonNull(doc, "The TIFF is missing in the signature request");
		List<SignData> annotations = signRequest.getDataItems();
		int annotationIndex = 0;
		for (SignData smAnnot : annotations)
		{
			byte[] byteArr = smAnnot.getExtra();
			try
			{
				doc.insertSignature(byteArr, annotationIndex);
				annotationIndex++;
			} catch (Exception ex)
			{
				Logger.logException(ex);
				throw new SignerException(false, "Could not put a CAdES signature into" +
					" the TIFF: " + ex);
			}
		}
		try
		{
			// The whole TIFF is re-encoded with the signatures as the request output.
			signRequest.setOcspData(doc.toBytes());
		} catch (Exception ex)
		{
			Logger.logException(ex);
			throw new SignerException(false, "Could not encode the TIFF document after inserting the" +
				" CAdES signatures: " + ex);
		}
		Logger.logInfo("Inserted " + annotationIndex + " signatures into the TIFF document.");
	}

	protected void finishXades(SignableDocument signRequest)
			throws SignerException
	{
		byte [] signature;
		List<SignData> hashes = signRequest.getDataItems();
		if(1 != hashes.size())
			throw new SignerException(false, "There are " + hashes.size() +
				" hashes to be signed for this XAdES signature.");
		// For XML, the raw card signature stored by signHashEntry is the XML signature value.
		byte [] signedInfoDigest = hashes.get(0).getEncryptedDigest();
		XmlElement doc = signRequest.getSigningOptions();
		try
		{
			// Insert the signature value into the document structure in memory.
			XadesSignature xadesSig = signRequest.getCertificateChain();
			xadesSig.setSignatureValue(signedInfoDigest, getSigningCert(), null);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The document is written as UTF-8 with an explicit declaration, and these bytes
			// become the output.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(baos, StandardCharsets.UTF_8));
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
			doc.writeTo(writer);
			writer.close();
			signature = baos.toByteArray();
			doc.dispose();
		} catch (ParseException | IOException ex)
		{	
			Logger.logException(ex);
			throw new SignerException(false, "Could not sign XML document: " + ex.getMessage());
		}
		boolean fullCrl = ! signRequest.isCardLocked() && checkCertificateStatus();
		boolean checked;
		// Verify the signed document.
		try
		{
			// The output is parsed again and verified, so only a signature that checks out is
			// returned.
			doc = XmlParser.parse(signature, null, false);
			String ns = signRequest.getAnnotationsPrefix();
			if (null == ns)
				ns = "dsig";
			String contextNode = signRequest.getParentPath();
			PdfSignatureData sigData;
			if(null == contextNode)
				sigData = new PdfSignatureData(doc);
			else
				sigData = new PdfSignatureData(doc, contextNode + "/" + ns + ":Signature");
			checked = sigData.getCurrentSignature().verifyWithResults(
				null, fullCrl, new ArrayList());
			doc.dispose();
			sigData.close();
		} catch (Exception ex)
		{	
			Logger.logException(ex);
			throw new SignerException(false, "Signed XML document could not be parsed: " + ex.getMessage());
		}
		if (! checked)
			throw new SignerException(false, "Signed XML document could not be verified.");
		signRequest.setOcspData(signature);
	}

	/**
	 * Computes the hash of the document, prepares the CMS SignedData, which may
	 * extend an existing signature, and stores the data to be signed in
	 * <code>annotationData</code>.
	 */
	protected void createSignedData(SignableDocument signRequest, SignData annotationData,
			byte[] signature, byte[] signRequestData,
			InputStream inputStream,
			HashAlgorithm digestAlgFunction, X509Cert signerCert,
			AltCertificateParser[] attributeCerts, X509Cert[] validationCA,
			Date signingTime, boolean stripSignature, boolean softKeyUsage, String queryPin)throws SignerException
	{
		SignedData priorSignedData = null;
		// The signature argument holds the bytes from the timestamp field. Unless they are
		// stripped, as for PDF, they are parsed as an existing SignedData to be extended, and
		// parse failures use status -6.
		if ((null != signature) && ! stripSignature)
		{
			try
			{
				priorSignedData = new SignedData(signature);
			} catch (OutOfMemoryError oome)
			{	
				Logger.logException(oome);
				throw new SignerException(-6, false,
					"Not enough memory to parse the signature to be extended.");
			} catch (Exception e)
			{	
				Logger.logException(e);
				throw new SignerException(-6, false,
					"Signature to be extended is not in SignedData format.");
			}
		}
			
		String subjectName = null;
		if (null != priorSignedData)
			try
			{
				subjectName = priorSignedData.getSubjectName(0);
			} catch (Exception signatureException)
			{
			}
		if (null == subjectName)
			subjectName = signRequest.getOwnerName();
		byte [] hashBytes = null;
		// A precomputed hash is picked by algorithm: for example, SHA-384 reads Resource2 and
		// SHA3-256 reads Resource5. An unknown type fails with 2006.
		if (digestAlgFunction instanceof Sha256Digest)
			hashBytes = signRequest.getResource1();
		else if (digestAlgFunction instanceof Sha384Digest)
			hashBytes = signRequest.getResource2();
		else if (digestAlgFunction instanceof Sha512Digest)
			hashBytes = signRequest.getResource3();
		else if (digestAlgFunction instanceof Sha224Digest)
			hashBytes = signRequest.getResource4();
		else if (digestAlgFunction instanceof Sha3224Digest)
			hashBytes = signRequest.getResource8();
		else if (digestAlgFunction instanceof Sha3256Digest)
			hashBytes = signRequest.getResource5();
		else if (digestAlgFunction instanceof Sha3384Digest)
			hashBytes = signRequest.getResource6();
		else if (digestAlgFunction instanceof Sha3512Digest)
			hashBytes = signRequest.getResource7();
		else if (digestAlgFunction instanceof Ripemd160Digest)
			hashBytes = signRequest.getResource9();
		else if (digestAlgFunction instanceof DigestCalculator)
			hashBytes = signRequest.getResource10();
		else
			throw new SignerException(2006, false,
				"Unknown hash algorithm found late: " + digestAlgFunction.getDigestName());
		try
		{
			// The include flag follows the prior SignedData. If it contains its content, the
			// document is included; if it is detached, it is not.
			if(null != priorSignedData)
				if (priorSignedData.isComplete())
				{
					if (! signRequest.isCardPresent())
					{
						Logger.logInfo("Will include document (like in existing SignedData)");
						signRequest.setCardPresent(true);
					}
				} else
					if (signRequest.isCardPresent())
					{
						Logger.logInfo("Will NOT include document (like in existing" +
							" SignedData)");
						signRequest.setCardPresent(false);
					}
			if (signRequest.isCardPresent())
			{
				if ((null == signRequestData) && (null == priorSignedData))
					throw new SignerException(false, "sign: data null");
			} else
			{
				if (null == hashBytes)
				{
					// With neither bytes nor stream, only a supplied hash can be used; a missing
					// one throws status 320.
					if ((null == signRequestData) && (null == inputStream))
					{
						if (digestAlgFunction instanceof DigestCalculator)
							hashBytes = signRequest.getResource10();
						else if (digestAlgFunction instanceof Sha224Digest)
							hashBytes = signRequest.getResource4();
						else if (digestAlgFunction instanceof Sha256Digest)
							hashBytes = signRequest.getResource1();
						else if (digestAlgFunction instanceof Sha384Digest)
							hashBytes = signRequest.getResource2();
						else if (digestAlgFunction instanceof Sha512Digest)
							hashBytes = signRequest.getResource3();
						else if (digestAlgFunction instanceof Ripemd160Digest)
							hashBytes = signRequest.getResource9();
						if(null == hashBytes)
							throw new SignerException(320,
								false,
								"no signed content in old sig and no tbsData or hash");
					} else
					{
						// The digest object is shared by all pages of a TIFF request, so it is
						// reset before each use.
						digestAlgFunction.reset();
						if(null != signRequestData)
								digestAlgFunction.update(signRequestData);
						else
						{
							// Streams must be FileInputStream and are rewound to 0 so the hash
							// covers the whole file, even after an earlier read.
							if(!(inputStream instanceof FileInputStream))
							{
								throw new SignerException(false, "document stream for " +
									"SignaturRecord must be a FileInputStream");
							} else
							{
								FileChannel fCh =
									((FileInputStream)inputStream).getChannel();
								if(null != fCh)
									fCh.position(0L);
							}
							digestAlgFunction.update(inputStream);
						}
						hashBytes = digestAlgFunction.doFinal();
					}
				}
			}
			// Without a prior SignedData, a new one is made that carries the data only if it is to
			// be included.
			if(null == priorSignedData)
				if (signRequest.isCardPresent())
					priorSignedData = new SignedData(signRequestData, null);
				else
					priorSignedData = new SignedData(null, null);
			else{
				if (priorSignedData.isComplete())
				{
					// An included prior content must equal the new bytes; without new bytes, the
					// prior content is set as the request's signature.
					if (null != signRequestData)
					{
						if (!Arrays.equals(priorSignedData.getContent3(), signRequestData))
							throw new SignerException(false, "Existing SignedData contains " +
								"different data.");
					} else
						signRequest.setSignature(priorSignedData.getContent3());
				} else
				{
					// A detached prior signature must match this hash. If not, the digest is
					// recomputed with the prior signer's algorithm before the request is rejected.
					byte[] priorSignature = priorSignedData.getSignatureBytes(0);
					if (!Arrays.equals(priorSignature, hashBytes))
					{
						CmsSignerInfo signerInfo = priorSignedData.getSignerInfo(0);
						HashAlgorithm signerInfoDigest =
							(null == signerInfo) ? null : signerInfo.getDigest();
						byte[] signerInfoHash =
							(null == signerInfoDigest) ? null : CmsSignedData.computeDigest(signerInfoDigest,
								signRequestData, new StreamData(inputStream));
						if (null == signerInfoHash || !Arrays.equals(priorSignature, signerInfoHash))
							throw new SignerException(false, "Existing SignedData contains different digest.");
					}
				}
			}
			X509Cert decryptCert = null;
			// Including S/MIME capabilities adds the decryption certificate when one can be read;
			// errors only drop it.
			if (this.includeSmimeCap)
				try
				{
					decryptCert = getDecryptCert();
				} catch (Exception decEx)
				{
					Logger.logInfo("Cannot get decrypt cert: " + decEx);
				}
			// The signing time is left out for stripped (PDF) signatures.
			CmsSignerInfo signerInfo =
				priorSignedData.createSignerInfoFull(true, hashBytes,
					digestAlgFunction, softKeyUsage,
					signerCert, signRequest.isPseudonymAllowed(),
					stripSignature ? null : signingTime, attributeCerts,
					subjectName, this.includeSmimeCap, decryptCert,
					signRequest.getCodeText(),
					signRequest.getLanguage());
			byte [] signatureBytes = signerInfo.getRawSignature();

			// With a pseudonym allowed, the validation certificates are added to the SignedData.
			if (signRequest.isPseudonymAllowed() && (null != validationCA))
				for (X509Cert validationCert : validationCA)
					priorSignedData.addTimestamp((CertificateBase)validationCert, 0);
			byte [] digestWithOid = 
				RsaPadding.encodeDigestInfo(signatureBytes, digestAlgFunction);

			// signHashEntry later sends the encrypted-key bytes and the encoded digest info to
			// signData; the SignedData and signer info are kept for addSignature.
			annotationData.setHash(hashBytes);
			annotationData.setEncryptedKey(signatureBytes);
			annotationData.setCertificate(digestWithOid);
			annotationData.setKeyInfo(priorSignedData);
			annotationData.setTimestamp(signerInfo);
		} catch (IOException ioEx)
		{	
			Logger.logException(ioEx);
			throw new SignerException(false, "Cannot sign with " + (this.softCert ? "key from " +
				"soft cert sign unit \"" : "smart card in card reader \"") +
				this.label + "\", because of an IO error: " + ioEx.getMessage());
		} catch (ParseException pe)
		{	
			Logger.logException(pe);
			throw new SignerException(false, "Cannot sign with " + (this.softCert ? "key from " +
				"soft cert sign unit \"" : "smart card in card reader \"") +
				this.label + "\", because of a parsing error: " + pe.getMessage());
		}
	}
	
	/**
	 * Signs all prepared hashes of the given requests.
	 */
	protected void signBatch(SignableDocument [] signRequestArr, SignProgressListener progressListener,
			String pin, boolean testLicense, SignatureKeyInfo signatureKeyInfo)
		throws SignerException
	{
		// Remote signing sends the whole batch in one call. All documents must use the same hash
		// OID, compared document by document.
		if (this.card instanceof BnotkUaCard)
		{
			HashAlgorithm digestFct = null;
			for (SignableDocument signRequest : signRequestArr)
			{
				HashAlgorithm digestFct2 = signRequest.getTimestampSource();
				if ((null != digestFct) && ! digestFct.getOid().matchesDer(digestFct2.getOid().getContent()))
					throw new SignerException(false, "Cannot sign with the batch of given documents at" +
						" the BNotK remote signature service since the hash values are not equal" +
						" for all documents (" + digestFct2.getDigestName() + "!=" +
						digestFct.getDigestName() + ".");
				digestFct = digestFct2;
			}
			((BnotkUaCard)this.card).signHashes(signRequestArr, signatureKeyInfo, digestFct, getRandomSource());
			return;
		}
		for (int documentIndex = 0; documentIndex < signRequestArr.length; documentIndex++)
		{
			SignableDocument signRequest = signRequestArr[documentIndex];
			boolean isCardType = this.card instanceof SecureReader;
			// Whether a PIN entry is required for the first signature of this document.
			boolean useSoftKey;
			// Deciding the PIN flag: test license never; non-SecureReader always; without
			// clearance or limit only for the first document; otherwise when clearance time has
			// run out or the count is used up. For example, 5 minutes of clearance and a last
			// signature 6 minutes ago give 360000 minus 300000, which is above 0, so a PIN is
			// needed.
			if (testLicense)
				useSoftKey = false;
			else
			{
				if (! isCardType)
					useSoftKey = true;
				else if ((0 >= this.clearanceMinutes) && (0 >= this.signLimit))
					useSoftKey = 0 == documentIndex;
				else
				{
					boolean otherCondition = false;
					if (0 < this.clearanceMinutes)
						// The sign clearance time has run out since the last PIN entry.
						otherCondition |= (System.currentTimeMillis() -
							(this.lastSignTime + (this.clearanceMinutes * 60000L))) > 0L;
					useSoftKey = otherCondition | ! canSign();
				}
				// The listener is set to waiting only for documents that need a PIN.
				if (null != progressListener)
				{
					if (useSoftKey)
						progressListener.setWaiting(true);
					progressListener.setStep(documentIndex + 1);
				}
			}
			List<SignData> hashes = signRequest.getDataItems();
			Objects.requireNonNull(hashes, "hash list to sign is null");
			int signatureNumber = 1;
			for (SignData signData : hashes)
			{
				Logger.logVerbose("Creating signature " + signatureNumber + " for this document.");
				signHashEntry(signRequest, signData, pin, useSoftKey);
				signatureNumber++;
				// On a SecureReader only the first hash of a document asks for the PIN; further
				// TIFF pages reuse that PIN session.
				if (useSoftKey && isCardType)
					useSoftKey = false;
			}
		}
	}
	
	protected void signHashEntry(SignableDocument signRequest, SignData hash, String pin, boolean useSoftKey)
		throws SignerException
	{
		try
		{
			// The soft-key-allowed flag goes in as pseudonymAllowed and the PIN flag as
			// useSecuredPinEntry; the authentication key is never used here.
			hash.setEncryptedDigest(signData(hash.getEncryptedKey(), hash.getCertificate(),
				signRequest.getTimestampSource(), signRequest.isSoftKeyAllowed(), false, pin, useSoftKey));
			return;
		} catch (Exception se)
		{	
			// Any failure, fatal or not, is rewrapped as non-fatal with the label in the message.
			Logger.logException(se);
			throw new SignerException(false, "Cannot sign with " + (this.softCert ? "key from " +
				"soft cert sign unit \"" : "smart card in card reader \"") +
				this.label + "\": " + se.getMessage());
		}
	}
	
	/**
	 * Builds the XAdES signature in memory: it parses the document, adds the signature element
	 * under the chosen parent, adds the reference, signing certificate and roles, then computes
	 * the SignedInfo digest. The tree and signature object are stored in the request for
	 * finishXades.
	 */
	private static void addXmlSignature(SignableDocument signRequest, byte [] newDocument, HashAlgorithm digestFunction,
			boolean includeKey, X509Cert signingCert, Date signingTime, AltCertificateParser [] attCerts)
		throws SignerException
	{
		boolean verifyCertificate = signRequest.isIncludeKey();
		boolean useXadesT = signRequest.isIncludeAll();
		Integer pageNumber = signRequest.getPageNumber();
		String certificateNodeName = signRequest.getPrefix();
		String certificateObjectId = signRequest.getSuffix();
		ReferenceTransformType transforms = signRequest.getSignatureType();
		XPathTransformFilter [] xPaths = signRequest.getTransforms();
		// RIPEMD-160 is rejected for XML signatures.
		if (digestFunction instanceof Ripemd160Digest)
			throw new SignerException(false, "XML-DSig with RIPEMD-160 no longer supported.");
		
		try
		{
			XmlElement baseNode;
			XmlElement parent;
			try
			{
				baseNode = XmlParser.parseUtf8(newDocument);
			} catch (Exception e)
			{
				Logger.logException(e);
				throw new SignerException(false, "Could not parse XML document to be signed: " + e.getMessage());
			}
			// Without a parent path, the signature goes directly under the root.
			String xPath2Parent = signRequest.getParentPath();
			if (null == xPath2Parent)
				parent = baseNode;
			else
			{
				try
				{
					parent = XPathParser.selectNode(baseNode, xPath2Parent);
				} catch (Exception e)
				{
					Logger.logException(e);
					throw new SignerException(false, "The XPath of the parent of the sig node \"" +
						xPath2Parent + "\" could not be evaluated: " + e.getMessage());
				}
				if (null == parent)
					throw new SignerException(false, "The XPath of the parent of the sig node \"" +
						xPath2Parent + "\" did not select any element node.");
			}
			String namespace = signRequest.getAnnotationsPrefix();
			if (null == namespace)
				namespace = "dsig";
			// ECDSA is chosen only when the certificate has an EC key; without a certificate, RSA
			// is assumed.
			String keyType = ((null == signingCert) || (null == signingCert.getEcPublicKey())) ?
				"rsa" : "ecdsa";
			String qualifiyer = (null == certificateObjectId) ? "" : certificateObjectId;
			String refPrefix = XadesSignature.generateUniqueId("ref-id", null);
			XadesSignature sigCreation = new XadesSignature(namespace, certificateNodeName, refPrefix,
				digestFunction, includeKey, keyType, signingTime, verifyCertificate,
				! useXadesT);

			// The page number field gives the child position under the parent.
			parent.addChild(pageNumber, sigCreation.getSignatureElement());
			sigCreation.addReference(qualifiyer, refPrefix, "", digestFunction,	transforms, xPaths);
			sigCreation.addSigningCertificate(signingCert, useXadesT);
			// Null attribute certificates leave null entries in the encoded array.
			byte [][] encAttCerts = new byte[attCerts.length][];
			for (int i = 0; i < attCerts.length; i++)
				if (null != attCerts[i])
					encAttCerts[i] = attCerts[i].getEncoded();
			sigCreation.addCertifiedRoles(encAttCerts, useXadesT);
			// The digest is computed after the reference, certificate and roles are added, so it
			// covers them.
			byte [] signatureBytes = sigCreation.getSignedInfoDigest(true);
			byte [] digestWithOid;
			try
			{
				digestWithOid = RsaPadding.encodeDigestInfo(signatureBytes, digestFunction);
			} catch(Exception e)
			{
				throw new SignerException(false, "Could not add OID to XML hash: " + e);
			}
			ArrayList<SignData> signAnnotationArr = new ArrayList<SignData>();
			signRequest.setDataItems(signAnnotationArr);
			SignData signData = new SignData();
			signAnnotationArr.add(signData);
			// One SignData holds the digest and its DigestInfo encoding for signBatch.
			signData.setEncryptedKey(signatureBytes);
			signData.setCertificate(digestWithOid);
			signRequest.setSigningOptions(baseNode);
			signRequest.setCertificateChain(sigCreation);
		} catch (ParseException pe)
		{
			Logger.logException(pe);
			throw new SignerException(false, "Could not sign XML document: " + pe.getMessage());
		}
	}

	/**
	 * Query the state of the card.
	 * 
	 * @throws SignerException
	 * 	If no card is available.
	 * @throws SecSignerException
	 * 	Communication with the card failed.
	 */
	public boolean isCardPresent() throws SecSignerException, SignerException
	{
		if(null == card)
			throwNotAvailable(CertificateMessages.getMessage(13000040));
		// Asks the card directly, after the presence guard.
		return card.isCardPresent();
	}

	/**
	 * Verifies the PIN of the card interactively, unless it is a soft key,
	 * and resets the signature counter.
	 * 
	 * @throws SecSignerException
	 * 	Communication with the card failed.
	 * @throws SignerException
	 * 	If no card is available.
	 */
	protected void prepareForSigning() throws SecSignerException,
		CardStatusException, SignerException
	{
		if(null == card)
			throwNotAvailable(CertificateMessages.getMessage(13000012));
		// A hardware SecureReader goes through the interactive PIN call; soft keys skip it. Both
		// count as verified, while other cards get FALSE, which still lets clearToSign proceed.
		if(card instanceof SecureReader)
		{
			if (! (card instanceof SoftKeyReader))
			{
				Logger.logInfo(CertificateMessages
					.formatMessage(13000085, toString()));
				((SecureReader)card).changePinInteractive(null);
				Logger.logInfo(CertificateMessages.getMessage(13000083) + this);
			}
			pinVerified = Boolean.TRUE;
		} else
			pinVerified = Boolean.FALSE;
		clearedToSign = false;
		// A new PIN session refills the sign count.
		remainingSignCount = signLimit;
	}

	/**
	 * Pass a known PIN to a smart card.
	 * 
	 * @throws SecSignerException
	 * 	Communication with the card failed.
	 * @throws SignerException
	 * 	If no card is available.
	 */
	protected void verifyPin(byte[] pinBytes)
			throws SecSignerException, CardStatusException,
			SignerException
	{
		if(null == card)
			throwNotAvailable(CertificateMessages.getMessage(13000012));
		// Soft keys take no PIN; other cards get the bytes through setSecret.
		if(!(card instanceof SoftKeyReader))
		{
			Logger.logInfo("The stored PIN will be given to the smart card for verification.");
			card.setSecret(pinBytes);
			Logger.logInfo(CertificateMessages.getMessage(13000083) + this);
		}
		pinVerified = Boolean.TRUE;
		// Cards that are not SecureReader keep the PIN as a UTF-8 string so SignThread can pass it
		// to each signature.
		if(!(card instanceof SecureReader))
		{
			String pin = new String(pinBytes, StandardCharsets.UTF_8);
			this.storedPin = pin;
		}
		clearedToSign = false;
		remainingSignCount = signLimit;
	}

	/**
	 * Clears the PIN information.
	 * <code>prepareForSigning()</code> or <code>verifyPin(byte[])</code>
	 * must be called again to subsequently return to any canSign() state.
	 * 
	 * With a signature thread, a new clearance thread is started.
	 */
	protected void resetPinState() throws SecSignerException, CardStatusException
	{
		// Clearing the PIN state makes isSignReady false until a PIN step and clearToSign run
		// again.
		pinVerified = null;
		clearedToSign = false;
		if (null != this.card)
			if (this.card instanceof SecureReader)
			{
				((SecureReader)card).logout();
				
				// In threaded mode, a new clearance thread is started with the same capped minutes
				// as in loadCertificates.
				if (this.threaded && (null == this.getClearanceThread))
				{
					int reqClearanceMinutes = ((this.card instanceof SecureReader) &&
							! (this.card instanceof SoftKeyReader)) ? this.clearanceMinutes : 
								Integer.MAX_VALUE;
					try
					{
						reqClearanceMinutes = clearanceMinutesFor(reqClearanceMinutes);
						this.getClearanceThread = new GetClearanceThread(this, reqClearanceMinutes,
								this.earliestExpiry, this.certExpiry, getOptions());
						this.getClearanceThread.start();
					} catch (Exception e)
					{
						Logger.logException(e);
						Logger.logError("Cannot get signature clearance for " + this + ": " + e);
						this.getClearanceThread = null;
					}
				}
			}
	}
	
	/**
	 * Marks a card to be ready for signing, if the PIN has been verified.
	 */
	public void clearToSign()
	{
		// Clearance is refused until some PIN step has set pinVerified.
		if( null != pinVerified)
		{
			clearedToSign = true;
			Logger.logTrace("Setting the sign unit cleared to sign.");
		} else
			Logger.logTrace("Cannot set the sign unit cleared to sign, since the" +
					" PIN has not been verified yet.");
	}
	
	/**
	 * Lets the card verify its PIN with the given dialog.
	 * @throws CardStatusException
	 * @throws SecSignerException
	 */
	protected void setPinDialog(PinCallback callback) throws SecSignerException,
		CardStatusException, SignerException
	{
		if (null == card)
			throwNotAvailable(CertificateMessages.getMessage(13000038));
		
		// A PinCounterCard verifies interactively; otherwise a SignatureToken accepts the dialog.
		// Other cards ignore the call.
		if ((card instanceof PinCounterCard) || (card instanceof SignatureToken) )
		{	
			if (card instanceof PinCounterCard)
				((PinCounterCard)card).verifyPinInteractive(callback);
			else
				((SignatureToken)card).accept(callback);
		}
	}
	
	protected boolean isPinDialogCapable() {
		return (card instanceof PinCounterCard) || (card instanceof SignatureToken);
	}

	/**
	 * Verifies the authentication or decryption PIN of the card,
	 * via the PIN pad or a PIN dialog, unless it is already verified.
	 * 
	 * @throws SignerException
	 */
	public void verifyAuthOrDecryptPin(boolean authenticate, String verifyPin, boolean useSecuredPinEntry)
		throws SignerException
	{
		// Authentication uses SignatureToken limits and state; decryption uses PinCounterCard
		// lengths and secure-entry support. Nothing happens when the PIN is already verified and a
		// secured entry is not forced.
		if (null == this.card)
			throwNotAvailable(CertificateMessages.getMessage(13000038));
		
		if (null == pinDialogFactory)
			throw new SignerException(false, "verifyAuthOrDecryptPIN() can " +
				"only be called on a client with GUI");
		
		SignatureToken token = (SignatureToken)this.card;
		boolean tested = false;
		// The pinpad option is combined with card presence (authentication) or the card's own
		// support (decryption).
		boolean allowSecureEntry = this.pinpadEnabled;
		String signatureType;
		int min, max;
		if (authenticate)
		{
			tested = token.canProceed();
			try
			{
				allowSecureEntry = allowSecureEntry
					& this.card.isCardPresent();
			} catch (SecSignerException se)
			{
				Logger.logException(se);
				Logger.logWarning("Could not query the availability of secure authentication PIN entry: " +
					se.getMessage());
				allowSecureEntry = false;
			}
			signatureType = token.getState();
			min = token.getProgress();
			max = token.getRetries();
		} else
		{
			PinCounterCard pcc = (PinCounterCard)this.card;
			tested = pcc.isAuthVerified();
			allowSecureEntry = allowSecureEntry & pcc.supportsSecureEntry();
			signatureType = pcc.getPinName();
			min = pcc.getMinPinLength();
			max = pcc.getMaxPinLength();
		}
		// tested, if PIN for this reason already has been set.
		if (! tested || useSecuredPinEntry)
		{
			PinCallback pinCallback = null;
			try
			{
				// Secure entry runs only when no PIN was given. The worker thread uses the dialog
				// for entry, and getResult rethrows its exceptions.
				if (allowSecureEntry && (null == verifyPin))
				{
					pinCallback = askPin(signatureType, (authenticate) ? 2 : 3, true);
					PinVerifyThread pinVerifyThread = new PinVerifyThread(token,
							authenticate, pinCallback);
					pinVerifyThread.start();

					pinCallback.show();
					pinVerifyThread.getResult();
				} else
				{
					// Otherwise a typed PIN is asked for with the token's limits and sent as
					// ISO-8859-1 bytes.
					if (null == verifyPin)
						verifyPin = askPin(signatureType, min, max);
					byte [] pinBytes = verifyPin.getBytes(StandardCharsets.ISO_8859_1);
					if (authenticate)
						token.feed(pinBytes);
					else
						((PinCounterCard)token).setPin(pinBytes);
				}
			} catch (SecSignerException secEx)
			{
				switch(secEx.getStatus())
				{
				case 9:
					// canceled by the user
					String title = CertificateMessages.getMessage(93130020);
					pinDialogFactory.createReference(title,
							title).setVisible(true);
					throw new SignerException(true, secEx.getMessage());
				// Status 603 shows the wrong-PIN warning with the remaining tries when the card
				// reports them, and keeps status 603 in the exception.
				case 603:
					Logger.logException(secEx);
					title = CertificateMessages.getMessage(12000001);
					String errMsg = this.falsePinWarning;
					Integer inTriesLeft = secEx.getCode();
					if (null != inTriesLeft)
						errMsg += CertificateMessages.getMessage(12000002) +
							inTriesLeft + CertificateMessages.getMessage(12000003);
					else
						errMsg += CertificateMessages.getMessage(12000010);
					pinDialogFactory.createReference(title,
						errMsg).setVisible(true);
					throw new SignerException(secEx.getStatus(), true, secEx.getMessage());
				default:
					title = CertificateMessages.getMessage(12000005);
					pinDialogFactory.createReference(title,
						title + secEx.getMessage()).setVisible(true);
					throw new SignerException(true, secEx.getMessage());
				}
			} catch (CardStatusException csEx)
			{	
				Logger.logExceptionWithMessage(csEx, csEx.getMessage());
				String errMsg;
				switch(csEx.getStatusWord())
				{
				// Status words 0x6400 and 0x6401 map to statuses 617 and 616; all card-status
				// errors show a dialog and are fatal.
				case 0x6400:
					errMsg = csEx.getDescription();
					pinDialogFactory.createReference(
						CertificateMessages.getMessage(91000067),
						errMsg).setVisible(true);
					throw new SignerException(617, true, errMsg);
				case 0x6401:
					errMsg = csEx.getDescription();
					pinDialogFactory.createReference(
						CertificateMessages.getMessage(91000067),
						errMsg).setVisible(true);
					throw new SignerException(616, true, errMsg);
				case 0x6983:
					// blocked
					pinDialogFactory.createReference(
						CertificateMessages.getMessage(91000067),
						CertificateMessages.getMessage(12000006)).setVisible(true);
					throw new SignerException(true, csEx.getDescription());
				default:
					errMsg = csEx.getDescription();
					pinDialogFactory.createReference(
						CertificateMessages.getMessage(91000067),
						CertificateMessages.getMessage(12000005) + errMsg).setVisible(true);
					throw new SignerException(true, errMsg);
				}
			} finally
			{
				// The dialog is disposed in every case.
				if(null != pinCallback)
					pinCallback.dispose();
			}
		}
	}

	public byte [] signAuth(byte [] document, boolean testLicense) throws SignerException
	{
		if(null == card)
			throwNotAvailable(CertificateMessages.getMessage(13000089));
		try
		{
			// Without a sign thread, a SignatureToken has its authentication PIN verified first.
			if(! threaded)
				if(card instanceof SignatureToken)
					verifyAuthOrDecryptPin(true, null, testLicense);
			return card.sign(document);
		} catch (Exception se)
		{	
			int errCode = 0;
			if (se instanceof SecSignerException)
				errCode = (603 == ((SecSignerException)se).getStatus()) ? 1 : 0;
			Logger.logExceptionWithMessage(se, "signAuth");
			throw new SignerException((errCode != 0) ? 603 : 614, true,
				CertificateMessages.formatMessage(13000090, toString()) + se);
		}
	}
	
	@Override
	public byte [] signWithAuthenticationKey(byte [] data, byte [] hash, HashAlgorithm digestAlgorithm,
			boolean pseudonymAllowed, boolean useAuthPin)
		throws SecSignerException, SignerException
	{
		if (null == this.card)
			throwNotAvailable(CertificateMessages.getMessage(13000089));
		// Only soft keys can sign with the authentication key here; other cards fail with status
		// 606.
		if (! (this.card instanceof SoftKeyReader))
			throw new SignerException(606, false, "SignUnit.signWithAuthKey() for TLS client" +
				" authentication is only supported with softkeys for the time being.");
		return ((SoftKeyReader)this.card).signWithKey(data, hash, digestAlgorithm, pseudonymAllowed);
	}
	
	public byte [] decrypt(byte [] document, boolean testLicense)
			throws SignerException
	{
		if(null == this.card)
			throwNotAvailable(CertificateMessages.getMessage(13000024));
		
		// Repeats until the decryption succeeds. A SignerException with status 603, or status word
		// 0x6982 on a non-threaded SignatureToken, leads to another PIN prompt; every other error
		// is thrown.
		do
		{
			try
			{
				if(! threaded)
					if(card instanceof SignatureToken)
						verifyAuthOrDecryptPin(! (card instanceof PinCounterCard), null, testLicense);
				return card.transmit(document);
			} catch (SignerException se)
			{
				Logger.logError("Cannot decrypt with sign unit " + this + ": " +
					se.getMessage());
				Logger.logExceptionWithMessage(se, "decrypt");
				if(se.getStatus() != 603)
					throw se;
			} catch (CardStatusException cse)
			{
				Logger.logError("Cannot decrypt with sign unit " + this + ": " +
					cse.getMessage());
				Logger.logException(cse);
				if((cse.getStatusWord() != 0x6982) || threaded || !(card instanceof SignatureToken))
					throw new SignerException(614, true,
						CertificateMessages.formatMessage(13000036, toString()) + cse.getMessage());
			} catch (Exception e)
			{	
				Logger.logExceptionWithMessage(e, "decrypt");
				throw new SignerException(614, true,
					CertificateMessages.formatMessage(13000036, toString()) + e.getMessage());
			}
		} while(true);
	}

	/**
	 * Ask the user for a PIN in a dialog.
	 * 
	 * @param signatureName
	 * 	The name of the PIN shown in the dialog.
	 * @param min
	 * 	The minimum PIN length.
	 * @param max
	 * 	The maximum PIN length.
	 * @throws SignerException
	 */
	private final String askPin(String signatureName, int min, int max)
	throws SignerException
	{
		if (null == this.pinDialogFactory)
			throw new SignerException(false, "verifyAuthOrDecryptPIN() can " +
				"only be called on a client with GUI");
		
		if(null == card)
			throwNotAvailable(CertificateMessages.getMessage(13000012));

		// The signing certificate is shown in the dialog; the call throws if no certificate is
		// loaded.
		PinCallback pinDialog = this.pinDialogFactory.createSignature(getSigningCert(),
			Integer.valueOf(min), Integer.valueOf(max),
			signatureName, true, false, true);
		pinDialog.show();
		try
		{
			return pinDialog.getPin();
		} catch (SecSignerException se)
		{
			// Dialog errors, such as a cancel, become fatal exceptions.
			throw new SignerException(true, se.getMessage());
		}
	}
	
	/**
	 * Creates a PIN dialog for the signature (1), authentication (2)
	 * or decryption (3) PIN, or returns <code>null</code> without GUI.
	 */
	private final PinCallback askPin(String signatureName, int queryType, boolean useSecuredPinEntry)
		throws SignerException
	{
		// Without a GUI factory this returns null instead of throwing; signData then signs without
		// a callback.
		if(null == this.pinDialogFactory)
		{
			Logger.logWarning("No PIN dialog can be displayed. It could only " +
				"be displayed on a client with GUI");
			return null;
		}
		
		if(null == this.card)
			throwNotAvailable(CertificateMessages.getMessage(13000012));
		X509Cert cert;
		int min, max;
		// Decryption on a PinCounterCard uses its PIN lengths. Authentication or decryption on a
		// SignatureToken uses getProgress and getRetries, and everything else uses the card's key
		// and hash lengths.
		if(queryType == 3 && this.card instanceof PinCounterCard)
		{
			PinCounterCard pinCounterCard = (PinCounterCard)this.card;
			min = pinCounterCard.getMinPinLength();
			max = pinCounterCard.getMaxPinLength();
		} else if ((queryType != 2 && queryType != 3) || !(this.card instanceof SignatureToken))
		{
			min = this.card.getKeyLength();
			max = this.card.getHashLength();
		} else
		{
			SignatureToken signatureToken = (SignatureToken)this.card;
			min = signatureToken.getProgress();
			max = signatureToken.getRetries();
		}
		// Type 2 shows the authentication certificate, 3 the decryption certificate, and any other
		// type the signing certificate.
		cert = (2 == queryType) ? getAuthCert() : (queryType == 3) ? getDecryptCert() : getSigningCert();
		return this.pinDialogFactory.createSignature(cert, Integer.valueOf(min), Integer.valueOf(max),
			signatureName, true, true, useSecuredPinEntry);
	}
	
	public void close() throws SignerException
	{
		Logger.logInfo("Closing sign unit " + this + ".");
		// The sign thread is stopped first so it does not start new signatures while the state is
		// torn down.
		if(null != this.signThread)
			signThread.terminate();
		signThread = null;
		pinVerified = null;
		clearedToSign = false;
		signingCert = null;
		authCert = null;
		decryptCert = null;
		attributeCerts = null;
		if(null != this.clearanceThread)
		{
			clearanceThread.stopRunning();
			clearanceThread = null;
		}
		if(null != this.getClearanceThread)
		{
			getClearanceThread.cancel();
			getClearanceThread = null;
		}
		if (null != card)
		{
			try
			{
				// A failure releasing the session throws here, before card and connection are
				// cleared.
				card.releaseSession();
			} catch (SecSignerException e)
			{
				throw new SignerException(e.getStatus(), true, "Close of " + this + " failed: " +
					e.getMessage());
			}
			card = null;
		}
		if(null != this.connection)
		{
			connection.close();
			connection = null;
		}
		Logger.logInfo("Sign unit " + this + " closed.");
	}
	
	/**
	 * Cancels the search for a card in the reader.
	 */
	public void cancelSearch()
	{
		if(null != connection)
			connection.open();
	}

	/**
	 * @return whether the card holds a decryption certificate and so a decryption key
	 */
	public boolean hasDecryptionKey()
	{
		return null != decryptCert;
	}

	public void resetReader()
	{
		if (null != connection)
			connection.reset();
	}
	
	public long getSignUnitId()
	{
		return signUnitId;
	}
	
	public long getReferenceId()
	{
		return this.referenceId;
	}
	
	protected void setLabel(String label)
	{
		Logger.logVerbose("Changing the label of the soft cert signature unit with ID " +
			signUnitId + " to: \"" + label + "\".");
		this.label = label;
	}

	/**
	 * @see java.lang.Object#toString()
	 */		
	@Override
	public String toString()
	{
		// Used in most messages. The prefix depends on softCert, which onCardReady sets, so it can
		// change once a card arrives.
		return (this.softCert ? "soft cert sign unit \"" : "card reader \"") +
			label + "\" (ID=" + signUnitId + ")";
	}

	public boolean checkAccess(Long workItemId, Long accountingContextId,
			Long routeId, Boolean toSign, boolean repositoryLookup)
	{
		// Grants every access without checking.
		return true;
	}
	
	/**
	 * Estimates the space needed for a signature.
	 * 
	 * @param signingCert The optional certificate for signature creation.
	 * @param tspCerts Optional further certificates.
	 * @param attCerts An optional list of attribute certificates.
	 * @return The estimated size in bytes.
	 */
	public int estimateSignatureSize(X509Cert signingCert, X509Cert [] tspCerts,
			AltCertificateParser [] attCerts, Long signingTime) throws SecSignerException
	{
		// Base of 10000 bytes, plus the signing certificate size or 6000 without one, plus every
		// TSP and non-null attribute certificate. A 1500-byte certificate with one 1200-byte TSP
		// certificate gives 12700.
		int requiredSpace = 10000 + ((null == signingCert) ? 6000 : signingCert.getEncoded().length);
		if(null != tspCerts)
			for(X509Cert provCert : tspCerts)
				requiredSpace += provCert.getEncoded().length;
			
		if(null != attCerts)
			for(AltCertificateParser attCert : attCerts)
				if(null != attCert)
					requiredSpace += attCert.getEncoded().length;
		return requiredSpace;
	}

	@Override
	public boolean isEnabled() {
		// Without a CA loader the unit reports not enabled and not valid, and loadCa returns null.
		return (null != this.caLoader) && this.caLoader.isEnabled();
	}

	@Override
	public boolean isValid() {
		return (null != this.caLoader) && this.caLoader.isValid();
	}

	@Override
	public CertificateChainValidator loadCa(Long context, Connection db) {
		return (null == this.caLoader) ? null : this.caLoader.loadCa(context, db);
	}
	
	/**
	 * Set a date used for certificate or signature validation instead of the current date 
	 * @param validationDate The other validation date.
	 */
	public void setValidationDate(Date validationDate)
	{
		this.validationDate = validationDate;
	}
	
	/**
	 * Returns whether the revocation status is to be checked.
	 */
	public boolean isCheckRevocation()
	{
		return this.checkRevocation;
	}
	
	public boolean isRemote()
	{
		return false;
	}
	
	public KeyStoreWithPassword getKeyMaterial()
	{
		return this.keyMaterial;
	}
	
	/**
	 * Daemon thread that serves request queues one holder at a time. It checks the stopped flag
	 * only between holders.
	 */
	private class SignThread extends Thread
	{
		private SignUnit signUnit;
		private boolean stopped;
		
		public SignThread(SignUnit signUnit)
		{
			this.setDaemon(true);
			this.signUnit = signUnit;
		}
		
		/**
		 * Processes the queued sign request queues until the thread is terminated.
		 */
		@Override
		public void run()
		{
			while (! stopped)
			{
				FlaggedHolder flaggedHolder = null;
				synchronized (requestQueue)
				{
					// An empty list makes the thread wait; enqueueRequest or terminate wakes it,
					// and an emptiness check follows.
					if (requestQueue.isEmpty())
						try
						{
							requestQueue.wait();
						} catch (InterruptedException ie)
						{
							Logger.logInfo("Interrupted while waiting for a new SignRequestQueue.");
							Logger.logException(ie);
						}
					if (! requestQueue.isEmpty())
					{
						try
						{
							flaggedHolder = requestQueue.removeFirst();
						} catch (NoSuchElementException nsee)
						{
							Logger.logWarning("First sign request queue disappeared from the list: " +
								nsee.getMessage());
						}
					}
				}
				if (null != flaggedHolder)
				{
					// true means the queue is done, so threads waiting on its holder are woken.
					// false means no request was handed out; the holder is marked canceled and
					// re-added so the next pass forces processing.
					boolean gotJob = processRequest(flaggedHolder);
					if (gotJob)
					{
						synchronized (flaggedHolder)
						{
							flaggedHolder.notifyAll();
						}
					} else
					{
						// Put the request queue back into the queue.
        				synchronized (requestQueue)
        				{
        					flaggedHolder.cancel();
            				requestQueue.add(flaggedHolder);
        				}
					}
				}
			}
			Logger.logVerbose("Signature thread of " + this +" ends");
		}
		
		/**
		 * Loops until the queue is finished. While the unit is not ready, it waits in one-second
		 * steps as long as the queue's timeout is not negative. A null from getNext hands the
		 * holder back, a used-up sign count requeues the request, and each signed request is
		 * archived and then released.
		 */
		private final boolean processRequest(FlaggedHolder flaggedHolder)
		{
			SignRequestQueue signRequestQueue = flaggedHolder.getHolder();
			SignableDocument request;
			boolean noMoreElements = false;
			do
			{
				if(! signUnit.isSignReady())
				{
					if(signRequestQueue.isEmpty())
					{
						Logger.logTrace("Signature thread of " + this +" ends, because" +
							" there are no more documents to be signed.");
						return true;
					}
					String waitMsg = "Signature thread of " + this;
					String reason = ", because no card is inserted, the PIN was not entered yet," +
						" the mass signature start was not allowed yet or the" +
						" revocation check did not finish yet.";
					if(signRequestQueue.getTimeoutSeconds() >= 0)
					{
            			Logger.logInfo(waitMsg + " is waiting" + reason);
						try
						{
							synchronized (signUnit)
							{
								// Waiting on the sign unit lets terminate wake this wait early.
								signUnit.wait(1000L);
							}
						} catch (InterruptedException ie)
						{	
	        				Logger.logException(ie);
						}
					} else
					{	
						Logger.logWarning(waitMsg + " terminates" + reason);
						noMoreElements = true;
					}
					if(noMoreElements)
						return true;
					continue;
				}
				try
				{
					boolean forceProcess = flaggedHolder.isCanceled();
					request = signRequestQueue.getNext(signUnit, forceProcess);
					if(null == request)
						return false;
				} catch (NoSuchElementException nsee)
				{	
					Logger.logTrace("No more sign requests. Signature thread of " +
							this + " terminates this signature request queue.");
					return true;
				}
				// The count is used up in signData. When the limit is exhausted, the request is
				// put back into the queue.
				if (! signUnit.canSign())
				{
					// The request goes back to the queue; the outer loop then waits, since
					// isSignReady turns false once the count is used up.
					signRequestQueue.requeue(request);
					continue;
				}
				boolean finished = false;
				boolean sigSuccess = false;
				try
				{
					// A stored PIN exists only after verifyPin on a card that is not SecureReader.
					String singleIterationPIN = storedPin;
					if(null != singleIterationPIN)
						Logger.logInfo("The stored PIN will be given to the" +
							" single signature smart card for verification.");
					signUnit.signRequest(request, singleIterationPIN, true, null);
					finished = true;
					sigSuccess = true;
				} catch (SignerException se)
				{
					Logger.logException(se);
					// Non-fatal errors and status 602 finish the queue with the error. Other fatal
					// errors count a failure and requeue the request for another sign unit.
					if(! se.isFatal() || (se.getStatus() == 602))
					{
						signRequestQueue.finish(new SignerException(se.getStatus(),
								se.isFatal(), "SignUnit " + getId() + ": " + se.getMessage()), false);
						finished = true;
					}
					else
					{
						failureCount++;
						Logger.logError("Signature in " + this.signUnit + " failed for the " +
							failureCount + ". time. The current signature request is " +
							"reassigned to another sign unit.");
						Logger.logException(se);
						signRequestQueue.requeue(request);
					}
				}
				if(sigSuccess)
				{
					failureCount = 0;
					long [] hashRecIds;
					try
					{
						// Failures in archiving or storing the record finish the queue with the
						// error, but the request is still released.
						hashRecIds = SignUnit.this.archiveSignature(request);
					} catch (Exception e)
					{
						String flagStr = "Signature from " + this.signUnit + " could not be stored in the" +
							" hash tree archive: " + e.getMessage();
						Logger.logError(flagStr);
						Logger.logException(e);
						signRequestQueue.finish(new SignerException(false, flagStr), false);
						hashRecIds = null;
					}
					if(request.isSealed())
					{
						try
						{
							SignUnit.this.storeSignatureRecord(request.getOcspData(),
									request.getData(), hashRecIds, request.getSignatureName());
						} catch (Exception e)
						{
							String flagStr = "Signature from " + this.signUnit + " could not be stored in the" +
								" database: " + e.getMessage();
							Logger.logError(flagStr);
							Logger.logException(e);
							signRequestQueue.finish(new SignerException(false, flagStr), false);
						}
					}
				}
				if (finished)
					signRequestQueue.release(request);
			} while (true);
		}
		
		/**
		 * Sets the flag and wakes both monitors this thread may be waiting on, the request list
		 * and the sign unit.
		 */
		public void terminate()
		{
			stopped = true;
			Logger.logInfo("Terminating the signature thread of " + this.signUnit + " step 1/2");
			synchronized(requestQueue)
			{
				requestQueue.notifyAll();
			}
			Logger.logInfo("Terminating the signature thread of " + this.signUnit + " step 2/2");
			synchronized(this.signUnit)
			{
				this.signUnit.notifyAll();
			}
		}
	}
	
	/**
	 * Signs with the card while the PIN dialog is shown.
	 */
	class SignDocumentThread extends Thread
	{
		/**
		 * Signs with the card on this worker thread while the caller shows the PIN dialog. Card
		 * exceptions are kept for getResult.
		 */
		private AbstractCard card;
		private byte [] data;
		private byte [] secondaryData;
		private HashAlgorithm digestAlgorithm;
		private boolean pseudonymAllowed;
		private PinCallback pinDialog;
		private byte [] result;
		private CardStatusException cardSE;
		private SecSignerException secSE;
		
		public SignDocumentThread(AbstractCard card,
				byte [] data, byte [] secondaryData,
				HashAlgorithm digestAlgorithm, boolean pseudonymAllowed, PinCallback pinDialog)
		{
			this.setDaemon(true);
			this.card = card;
			this.data = data;
			this.secondaryData = secondaryData;
			this.digestAlgorithm = digestAlgorithm;
			this.pseudonymAllowed = pseudonymAllowed;
			this.pinDialog = pinDialog;
		}

		@Override
		public void run()
		{
			try
			{
				this.result = card.signDocument(data, secondaryData, digestAlgorithm, pseudonymAllowed, pinDialog);
			} catch (CardStatusException se)
			{
				cardSE = se;
				return;
			} catch (SecSignerException se)
			{
				this.secSE = se;
				return;
			} finally
			{
				// The dialog is disposed whether signing succeeded or failed.
				pinDialog.dispose();
			}
		}
		
		/**
		 * Rethrows the worker's card-status error first, then any other card error, otherwise
		 * returns the signature.
		 */
		public byte [] getResult() throws CardStatusException, SecSignerException
		{
			if( null != cardSE)
				throw cardSE;
			if( null != secSE)
				throw secSE;
			return result;
		}
	}
	
	/**
	 * Verifies the authentication or decryption PIN while the PIN dialog is shown.
	 */
	class PinVerifyThread extends Thread
	{
		SignatureToken token;
		boolean authPin;
		PinCallback pinDialog;
		boolean verified;
		CardStatusException cardSE;
		SecSignerException secSE;
		
		/**
		 * Verifies the authentication PIN through SignatureToken.accept, or the decryption PIN
		 * through PinCounterCard.verifyPinInteractive, on this thread while the dialog is shown.
		 */
		public PinVerifyThread(SignatureToken token, boolean authPin, PinCallback pinDialog)
		{
			this.setDaemon(true);
			this.token = token;
			this.authPin = authPin;
			this.pinDialog = pinDialog;
		}

		@Override
		public void run()
		{
			try
			{
				if(authPin)
					verified = token.accept(pinDialog);
				else
					verified = ((PinCounterCard)token).verifyPinInteractive(pinDialog);
			} catch (CardStatusException se)
			{
				cardSE = se;
				return;
			} catch (SecSignerException se)
			{
				this.secSE = se;
				return;
			} finally
			{
				pinDialog.dispose();
			}
		}
		
		/**
		 * Exceptions from the worker are rethrown here in the same order as SignDocumentThread.
		 */
		public boolean getResult() throws CardStatusException, SecSignerException
		{
			if( null != cardSE)
				throw cardSE;
			if( null != secSE)
				throw secSE;
			return verified;
		}
	}

	/**
	 * True when the PIN is to be entered on the card reader's PIN pad.
	 */
	public boolean isPinpad()
	{
		// Only the configured option; signData and verifyAuthOrDecryptPin also check card presence
		// or support.
		return this.pinpadEnabled;
	}
}
