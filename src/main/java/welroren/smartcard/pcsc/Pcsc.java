package welroren.smartcard.pcsc;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.TerminalFactory;

import welroren.extcallprevent.ExternalCallPreventer;

/**
 * The PC/SC functions (SCard...) used to talk to card readers. The work is handed on to the
 * PC/SC provider of the JDK (javax.smartcardio); contexts and cards are named by handles as in
 * the PC/SC API. A failing call throws a ParseException whose error offset is the PC/SC
 * return code.
 */
public class Pcsc {

	/**
	 * The PC/SC error names in the order of their codes, from 0x80100001 on.
	 */
	private static final List<String> ERROR_NAMES = Arrays.asList("SCARD_F_INTERNAL_ERROR", "SCARD_E_CANCELLED",
			"SCARD_E_INVALID_HANDLE", "SCARD_E_INVALID_PARAMETER", "SCARD_E_INVALID_TARGET", "SCARD_E_NO_MEMORY",
			"SCARD_F_WAITED_TOO_LONG", "SCARD_E_INSUFFICIENT_BUFFER", "SCARD_E_UNKNOWN_READER", "SCARD_E_TIMEOUT",
			"SCARD_E_SHARING_VIOLATION", "SCARD_E_NO_SMARTCARD", "SCARD_E_UNKNOWN_CARD", "SCARD_E_CANT_DISPOSE",
			"SCARD_E_PROTO_MISMATCH", "SCARD_E_NOT_READY", "SCARD_E_INVALID_VALUE", "SCARD_E_SYSTEM_CANCELLED",
			"SCARD_F_COMM_ERROR", "SCARD_F_UNKNOWN_ERROR", "SCARD_E_INVALID_ATR", "SCARD_E_NOT_TRANSACTED",
			"SCARD_E_READER_UNAVAILABLE", "SCARD_P_SHUTDOWN", "SCARD_E_PCI_TOO_SMALL", "SCARD_E_READER_UNSUPPORTED",
			"SCARD_E_DUPLICATE_READER", "SCARD_E_CARD_UNSUPPORTED", "SCARD_E_NO_SERVICE", "SCARD_E_SERVICE_STOPPED");

	/**
	 * The PC/SC warning names in the order of their codes, from 0x80100065 on.
	 */
	private static final List<String> WARNING_NAMES = Arrays.asList("SCARD_W_UNSUPPORTED_CARD",
			"SCARD_W_UNRESPONSIVE_CARD", "SCARD_W_UNPOWERED_CARD", "SCARD_W_RESET_CARD", "SCARD_W_REMOVED_CARD");

	/**
	 * These codes equal 0x80100001 plus their index in ERROR_NAMES, e.g. SCARD_E_NO_SMARTCARD is
	 * index 11, so 0x8010000C. SCARD_E_UNSUPPORTED_FEATURE lies past the end of that list, so
	 * errorCode never returns it for a name; it is only raised directly.
	 */
	private static final int SCARD_E_INVALID_HANDLE = 0x80100003;
	private static final int SCARD_E_INVALID_PARAMETER = 0x80100004;
	private static final int SCARD_E_UNKNOWN_READER = 0x80100009;
	private static final int SCARD_E_NO_SMARTCARD = 0x8010000C;
	private static final int SCARD_F_UNKNOWN_ERROR = 0x80100014;
	private static final int SCARD_E_UNSUPPORTED_FEATURE = 0x80100022;

	/** Share mode of SCardConnect: exclusive access. */
	private static final long SCARD_SHARE_EXCLUSIVE = 1L;
	/** Disposition of SCardDisconnect and SCardReconnect: reset the card. */
	private static final long SCARD_RESET_CARD = 1L;
	/** Protocols of the PC/SC API. */
	private static final long SCARD_PROTOCOL_T0 = 1L;
	private static final long SCARD_PROTOCOL_T1 = 2L;

	/**
	 * Static, so every handle is unique across all Pcsc objects. Context and card handles come
	 * from this one sequence, so a card handle never equals a context handle. Counting starts at
	 * 1, so 0 is never handed out.
	 */
	private static final AtomicLong nextHandle = new AtomicLong(1);

	private final TerminalFactory factory;
	/**
	 * cards and cardTerminals are keyed by the same card handle. SCardConnect adds an entry to
	 * both and SCardDisconnect removes it from both. Concurrent maps let several threads use the
	 * handles.
	 */
	private final Map<Long, CardTerminals> contexts = new ConcurrentHashMap<>();
	private final Map<Long, Card> cards = new ConcurrentHashMap<>();
	private final Map<Long, CardTerminal> cardTerminals = new ConcurrentHashMap<>();

	/**
	 * Opens the PC/SC service.
	 * @param libName the PC/SC library of the platform
	 * @throws UnsatisfiedLinkError if no PC/SC service is available
	 */
	public Pcsc(String libName) {
		new ExternalCallPreventer();
		// When the JDK cannot load its PC/SC provider, the default factory reports another type.
		// libName is used only in the message and does not choose a library.
		TerminalFactory f = TerminalFactory.getDefault();
		if(!"PC/SC".equals(f.getType())) {
			throw new UnsatisfiedLinkError("PC/SC service " + libName + " is not available.");
		}
		this.factory = f;
	}

	public long SCardEstablishContext() throws ParseException {
		long handle = nextHandle.getAndIncrement();
		// Each context gets its own CardTerminals object, so this call cannot fail.
		contexts.put(handle, factory.terminals());
		return handle;
	}

	public void SCardReleaseContext(long context) throws ParseException {
		// Releasing a context leaves its cards connected, and their card handles stay valid.
		if(null == contexts.remove(context)) {
			throw error("Unknown context", SCARD_E_INVALID_HANDLE);
		}
	}

	/**
	 * @return the reader names, each one ended by a NUL character, and a final NUL character
	 */
	public String SCardListReaders(long context) throws ParseException {
		// For readers "A" and "B" the result is "A\0B\0\0". With no reader it is "\0".
		StringBuilder names = new StringBuilder();
		try {
			for(CardTerminal t : terminals(context).list()) {
				names.append(t.getName()).append('\0');
			}
		} catch(CardException e) {
			throw error(e);
		}
		return names.append('\0').toString();
	}

	/**
	 * Connects the card in a reader.
	 * @param activeProtocol receives the protocol the card uses (1 T=0, 2 T=1)
	 * @return the card handle
	 */
	public long SCardConnect(long context, String readerName, long shareMode, long preferredProtocols,
			long[] activeProtocol) throws ParseException {
		CardTerminal terminal = terminals(context).getTerminal(readerName);
		if(null == terminal) {
			throw error("Unknown reader " + readerName, SCARD_E_UNKNOWN_READER);
		}
		// The card is connected before a handle is taken, so a failed connect uses no handle and
		// leaves both maps unchanged.
		Card card = connect(terminal, shareMode, activeProtocol);
		long handle = nextHandle.getAndIncrement();
		cards.put(handle, card);
		cardTerminals.put(handle, terminal);
		return handle;
	}

	public void SCardReconnect(long cardHandle, long shareMode, long preferredProtocols, long initialization,
			long[] activeProtocol) throws ParseException {
		// The terminal is looked up first, so an unknown handle fails before any card is
		// disconnected.
		CardTerminal terminal = cardTerminals.get(cardHandle);
		if(null == terminal) {
			throw error("Unknown card handle", SCARD_E_INVALID_HANDLE);
		}
		try {
			card(cardHandle).disconnect(initialization == SCARD_RESET_CARD);
		} catch(CardException e) {
			throw error(e);
		}
		// The handle stays the same, so the caller keeps using it after the reconnect.
		cards.put(cardHandle, connect(terminal, shareMode, activeProtocol));
	}

	public void SCardDisconnect(long cardHandle, long disposition) throws ParseException {
		Card card = card(cardHandle);
		// Both entries are removed before disconnecting, so the handle is gone even if disconnect
		// throws.
		cards.remove(cardHandle);
		cardTerminals.remove(cardHandle);
		try {
			card.disconnect(disposition == SCARD_RESET_CARD);
		} catch(CardException e) {
			throw error(e);
		}
	}

	public void SCardBeginTransaction(long cardHandle) throws ParseException {
		try {
			card(cardHandle).beginExclusive();
		} catch(CardException e) {
			throw error(e);
		}
	}

	/**
	 * Gets the state of the card.
	 * @param state receives the state: the PC/SC value for an absent card (1 on Windows, 2 with
	 *              pcsc-lite) or for a card that is ready (6 on Windows, 0x20 with pcsc-lite)
	 * @param protocol receives the protocol the card uses
	 * @return the ATR of the card
	 */
	public byte[] SCardStatus(long cardHandle, long[] state, long[] protocol) throws ParseException {
		Card card = card(cardHandle);
		boolean windows = System.getProperty("os.name", "").startsWith("Windows");
		boolean present;
		try {
			// A cardTerminals entry exists whenever card(cardHandle) succeeded, because both maps
			// are filled together.
			present = cardTerminals.get(cardHandle).isCardPresent();
		} catch(CardException e) {
			throw error(e);
		}
		// A present card on Windows gives 6. An absent card with pcsc-lite gives 2.
		state[0] = present ? (windows ? 6L : 0x20L) : (windows ? 1L : 2L);
		protocol[0] = protocolOf(card);
		return card.getATR().getBytes();
	}

	/**
	 * Sends an APDU to the card.
	 * @return the response APDU with its status word
	 */
	public byte[] SCardTransmit(long cardHandle, long protocol, byte[] command) throws ParseException {
		try {
			return card(cardHandle).getBasicChannel().transmit(new CommandAPDU(command)).getBytes();
		} catch(IllegalArgumentException e) {
			// CommandAPDU rejects byte arrays that are not a well-formed APDU, e.g. one shorter
			// than 4 bytes.
			throw error(e.getMessage(), SCARD_E_INVALID_PARAMETER);
		} catch(CardException e) {
			throw error(e);
		}
	}

	/**
	 * Sends a control command to the reader, e.g. for secure PIN entry.
	 */
	public byte[] SCardControl(long cardHandle, long controlCode, byte[] data) throws ParseException {
		try {
			// The cast keeps the low 32 bits, so 0x80000000L becomes a negative int with the same
			// bits.
			return card(cardHandle).transmitControlCommand((int) controlCode, data);
		} catch(CardException e) {
			throw error(e);
		}
	}

	/**
	 * Reader attributes are not available through the JDK's PC/SC provider.
	 */
	public byte[] SCardGetAttrib(long cardHandle, long attributeId) throws ParseException {
		// The handle is checked first, so an unknown handle reports SCARD_E_INVALID_HANDLE rather
		// than SCARD_E_UNSUPPORTED_FEATURE.
		card(cardHandle);
		throw error("Reader attribute 0x" + Long.toHexString(attributeId) + " cannot be read", SCARD_E_UNSUPPORTED_FEATURE);
	}

	/**
	 * Returns the PC/SC return code of an error name, e.g. 0x8010000C for SCARD_E_NO_SMARTCARD.
	 */
	static int errorCode(String name) {
		int i = ERROR_NAMES.indexOf(name);
		if(i >= 0) {
			return 0x80100001 + i;
		}
		i = WARNING_NAMES.indexOf(name);
		// For example, "SCARD_W_REMOVED_CARD" is index 4, giving 0x80100069. A null or unknown
		// name gives SCARD_F_UNKNOWN_ERROR.
		return i >= 0 ? 0x80100065 + i : SCARD_F_UNKNOWN_ERROR;
	}

	private final Card connect(CardTerminal terminal, long shareMode, long[] activeProtocol) throws ParseException {
		try {
			// "*" lets the provider pick the protocol. Any share mode other than exclusive leaves
			// the card shared.
			Card card = terminal.connect("*");
			if(shareMode == SCARD_SHARE_EXCLUSIVE) {
				card.beginExclusive();
			}
			activeProtocol[0] = protocolOf(card);
			return card;
		} catch(CardException e) {
			throw error(e);
		}
	}

	private static long protocolOf(Card card) {
		// Every protocol other than "T=1" is reported as T=0.
		return "T=1".equals(card.getProtocol()) ? SCARD_PROTOCOL_T1 : SCARD_PROTOCOL_T0;
	}

	private final CardTerminals terminals(long context) throws ParseException {
		CardTerminals t = contexts.get(context);
		if(null == t) {
			throw error("Unknown context", SCARD_E_INVALID_HANDLE);
		}
		return t;
	}

	private final Card card(long cardHandle) throws ParseException {
		Card card = cards.get(cardHandle);
		if(null == card) {
			throw error("Unknown card handle", SCARD_E_INVALID_HANDLE);
		}
		return card;
	}

	private static ParseException error(String message, int rc) {
		// The codes do not fit a positive int, so the offset is negative, e.g. 0x8010000C is
		// -2146435060.
		return new ParseException(message, rc);
	}

	/**
	 * The JDK names the PC/SC error in the message of the cause.
	 */
	private static ParseException error(CardException e) {
		// This case is checked first because it has its own code.
		if(e instanceof CardNotPresentException) {
			return error(e.getMessage(), SCARD_E_NO_SMARTCARD);
		}
		// The name comes from the cause's message, or from this exception's own message when there
		// is no cause. A message that is not a PC/SC name maps to SCARD_F_UNKNOWN_ERROR.
		String name = null == e.getCause() ? e.getMessage() : e.getCause().getMessage();
		return error(e.getMessage(), errorCode(name));
	}
}
