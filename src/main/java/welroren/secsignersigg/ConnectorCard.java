package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

/**
 * A card in a card terminal of the Konnektor (the telematics infrastructure connector). The
 * Konnektor reads the card's certificates, asks for its PIN at the card terminal and signs with
 * it; no command is sent to the card directly.
 */
public class ConnectorCard extends AbstractCard {

	private final ConnectorSession session;

	private final ConnectorClient client;

	/** The QES certificate, read when the card is opened. */
	private final byte[] certificate;

	/**
	 * Opens the card and reads its QES certificate through the Konnektor.
	 * @throws SecSignerException if the certificate cannot be read
	 */
	public ConnectorCard(ConnectorSession session) throws SecSignerException {
		// The Konnektor sends every card command, so no card connection is handed to the
		// superclass.
		super(null);
		this.session = session;
		this.client = session.getClient();
		// Read once, here. A failure aborts construction with SecSignerException, and
		// getCertificate later returns this copy without asking the Konnektor again.
		this.certificate = readCertificate("C.QES");
	}

	private final byte[] readCertificate(String certRef) throws SecSignerException {
		try {
			// Only one reference is asked for, so only the first returned certificate can matter.
			byte[][] certs = client.readCardCertificates(session.getHandle(), new String[] { certRef }, false);
			// An empty answer yields null rather than an exception.
			return certs.length > 0 ? certs[0] : null;
		} catch (IOException | ParseException e) {
			Logger.logException(e);
			throw new SecSignerException("Could not read the certificate " + certRef + " of " + session + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The Konnektor asks for the PIN at the card terminal, so the given PIN is not used.
	 */
	@Override
	public void setSecret(byte[] pin) throws CardStatusException, SecSignerException {
		initialize();
	}

	/**
	 * Verifies the QES PIN at the card terminal.
	 */
	@Override
	public void initialize() throws CardStatusException, SecSignerException {
		try {
			client.verifyPin(session.getHandle(), "PIN.QES");
		} catch (IOException | ParseException e) {
			Logger.logException(e);
			throw new SecSignerException("PIN verification of " + session + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Signs with the authentication key of the card.
	 */
	@Override
	public byte[] sign(byte[] hash) throws CardStatusException, SecSignerException {
		try {
			// The hash goes to the authentication key through the Konnektor's external
			// authentication. Whole documents are signed only through signDocuments.
			return client.externalAuthenticate(session.getHandle(), hash, false, false);
		} catch (IOException | ParseException e) {
			Logger.logException(e);
			throw new SecSignerException("Authentication with " + session + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * The Konnektor signs whole documents in one job, see signDocuments.
	 */
	@Override
	public byte[] signHash(byte[] plain, byte[] encoding, HashAlgorithm signedAttributes, boolean digestInSignature,
			byte[] pageId) throws CardStatusException, SecSignerException {
		// signHash, signDocument and transmit all refuse with the same message. Documents are
		// signed only through signDocuments.
		throw new SecSignerException(getMessage(13000074));
	}

	@Override
	public byte[] signDocument(byte[] envelope, byte[] plain, HashAlgorithm libWorker, boolean digestInSignature,
			SecretDialog lastResort) throws CardStatusException, SecSignerException {
		throw new SecSignerException(getMessage(13000074));
	}

	/**
	 * Signs the documents in one signature job of the Konnektor; the signatures are stored in the
	 * requests.
	 */
	@Override
	public void signDocuments(SignableDocument[] docs) throws SecSignerException {
		DatabaseDocument[] documents = new DatabaseDocument[docs.length];
		// Each document must be a DatabaseDocument. Any other type makes the cast throw
		// ClassCastException, which is not wrapped in SecSignerException.
		for (int i = 0; i < docs.length; i++)
			documents[i] = (DatabaseDocument) docs[i];
		try {
			// Every call takes the next job number, so each batch is its own Konnektor job.
			client.signDocuments(session.getHandle(), client.getNextJobNumber(), documents);
		} catch (IOException | ParseException e) {
			Logger.logException(e);
			throw new SecSignerException("Signing with " + session + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * The Konnektor does not decrypt with the card.
	 */
	@Override
	public byte[] transmit(byte[] cryptogram) throws CardStatusException, SecSignerException {
		throw new SecSignerException(getMessage(13000074));
	}

	@Override
	public byte[] getCertificate() throws CardStatusException, SecSignerException {
		return certificate;
	}

	/**
	 * @return the authentication certificate
	 */
	@Override
	public byte[] getPublicKey() throws CardStatusException, SecSignerException {
		// Unlike the QES certificate, this one is read through the Konnektor on every call.
		return readCertificate("C.AUT");
	}

	@Override
	public boolean isLocked() {
		// Always reports unlocked; the PIN state is never queried here.
		return false;
	}

	/**
	 * The PIN is changed at the card terminal, not through this class.
	 */
	@Override
	public void setPin(byte[] oldPin, byte[] newPin) throws CardStatusException, SecSignerException {
		throw new SecSignerException(getMessage(13000063));
	}

	@Override
	public String getProductName() {
		return "Konnektor " + session;
	}

	/** @return the minimum length of the QES PIN */
	@Override
	public int getKeyLength() {
		return 6;
	}

	/** @return the maximum length of the QES PIN */
	@Override
	public int getHashLength() {
		return 8;
	}

	@Override
	public int getPinMaxRetries() {
		// A fixed value; the card's retry counter is not read.
		return 3;
	}
}
