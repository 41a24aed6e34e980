package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import welroren.common.GeneralOptions;
import welroren.windows.WinTools;

/**
 * The connection of a card object to the chip in the reader that the search of a
 * {@link SmartCardManager2} found: the ISO 7816 commands the cards send (SELECT, READ BINARY,
 * GET RESPONSE, GET CHALLENGE, INCREASE), wrapped by secure messaging once a card has set it,
 * and the PIN pad commands of readers that have one.
 */
public class SmartCardConnection {

    /** ATR prefixes (hex, upper case) with the card type that SmartCardManager2 opens for them. */
    private static final Properties cardTypes = new Properties();

    static {
        // A missing resource leaves the table empty, so detectCardType returns 0 for every card.
        try (InputStream in = SmartCardConnection.class.getResourceAsStream("cardtypes.properties")) {
            if (null != in) {
                cardTypes.load(in);
            }
        } catch (Exception e) {
            // Load errors are logged rather than thrown, so class initialization does not fail.
            Logger.logWarning("Card type table not readable: " + e.getMessage());
        }
    }

    private final SmartCardManager2 manager;
    private final CardSearchState searchState;
    private SecureMessaging secureMessaging;
    private byte[] atr;

    public SmartCardConnection(CardSearchState searchState, String readerName, boolean restartOnLoss,
            CardReadyListener cardListener, SignerStatusCallback callback, ReaderOptionsProvider readerOptions,
            WinTools winTools, GeneralOptions options, boolean allowReuse, KeyValueStore secureStore,
            SigningNotifier notifier) {
        this.searchState = searchState;
        // The manager receives this connection, whose commands the found card then uses.
        this.manager = new SmartCardManager2(this, readerName, restartOnLoss, readerOptions, winTools,
                options, allowReuse, secureStore, notifier);
        if (null != cardListener) {
            manager.addCardListener(cardListener);
        }
        manager.setListener(callback);
    }

    /**
     * Starts the search for a reader and a card, and waits until a reader is found.
     * @param waitForInit also wait until the inserted card is identified
     */
    public void connectReader(final boolean waitForInit) throws SecSignerException {
        // The search thread must be running before waiting, or no reader would ever be reported.
        manager.startSearchThread(searchState);
        manager.waitForCard(waitForInit);
    }

    /**
     * Cancels the search; waiting callers get status 602.
     */
    public void open() {
        manager.open();
    }

    public void close() {
        // Stopping the search first keeps its thread from reopening the reader after close.
        manager.requestStop();
        manager.close();
    }

    /**
     * Closes the reader, so that the search opens it again.
     */
    public void reset() {
        manager.closeReader();
        // Clearing the ATR makes getGdoData read it again from the next card.
        atr = null;
    }

    public SmartCardReader getReader() {
        return manager.getReader();
    }

    /**
     * @return the card type code of the table entry with the longest ATR prefix, 0 if none matches
     */
    public long detectCardType(final byte[] cardAtr) {
        // Example: with entries 3B8F -> 1 and 3B8F80 -> 2, an ATR starting 3B8F8001 gives 2, the
        // longest match. A null ATR matches only an empty prefix.
        this.atr = cardAtr;
        final String hex = null == cardAtr ? "" : HexUtil.toHex(cardAtr).toUpperCase();
        long type = 0L;
        int matched = 0;
        for (Map.Entry<Object, Object> e : cardTypes.entrySet()) {
            final String prefix = e.getKey().toString().toUpperCase();
            if (hex.startsWith(prefix) && prefix.length() > matched) {
                matched = prefix.length();
                // The table value must be a decimal number, or NumberFormatException is thrown.
                type = Long.parseLong(e.getValue().toString().trim());
            }
        }
        return type;
    }

    public void setSecureMessaging(final SecureMessaging sm) {
        this.secureMessaging = sm;
    }

    private SmartCardReader requireReader() throws SecSignerException {
        final SmartCardReader reader = getReader();
        if (null == reader) {
            throw new SecSignerException(605, "No reader found");
        }
        return reader;
    }

    /**
     * Sends a command APDU, protected by secure messaging once a card has set it.
     */
    public byte[] transmit(final byte[] apdu) throws SecSignerException {
        final SmartCardReader reader = requireReader();
        if (null == secureMessaging) {
            return reader.transmit(apdu);
        }
        // The command is protected before sending and the answer unprotected after, so callers
        // always see plain APDUs.
        return secureMessaging.unprotectResponse(reader.transmit(secureMessaging.protectCommand(apdu, true)));
    }

    private static boolean isOk(final byte[] r) {
        // True only for the status word 90 00 at the end of the answer.
        return r.length >= 2 && r[r.length - 2] == (byte) 0x90 && r[r.length - 1] == 0;
    }

    private static byte[] data(final byte[] r) {
        // Drops the two status bytes; the answer must hold at least two bytes.
        final byte[] d = new byte[r.length - 2];
        System.arraycopy(r, 0, d, 0, d.length);
        return d;
    }

    private static byte[] check(final byte[] r, final String what) throws CardStatusException {
        if (!isOk(r)) {
            throw new CardStatusException(r[r.length - 2], r[r.length - 1], what + " failed");
        }
        return data(r);
    }

    /**
     * GET CHALLENGE until the given number of random bytes is there.
     * @param length number of bytes
     * @param chunk bytes per command
     */
    public byte[] getRandom(final int length, final int chunk) throws CardStatusException, SecSignerException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (out.size() < length) {
            // Example: length 20 with chunk 8 sends three commands asking for 8, 8 and 4 bytes;
            // only the first n bytes of each answer are kept.
            final int n = Math.min(chunk, length - out.size());
            out.write(check(transmit(new byte[] {0, (byte) 0x84, 0, 0, (byte) n}), "GET CHALLENGE"), 0, n);
        }
        return out.toByteArray();
    }

    /**
     * @return whether the reader has a PIN pad
     */
    public boolean supportsSecurePin() {
        final SmartCardReader reader = getReader();
        return reader instanceof SecureChannel && ((SecureChannel) reader).isAvailable();
    }

    private SecureChannel requirePinPad() throws SecSignerException {
        final SmartCardReader reader = requireReader();
        if (!supportsSecurePin()) {
            // Status 605 means no reader at all, 611 a reader without PIN pad.
            throw new SecSignerException(611, "The card reader " + reader.getReaderName() + " has no PIN pad");
        }
        return (SecureChannel) reader;
    }

    /**
     * Verifies a PIN entered on the reader's PIN pad.
     */
    public byte[] secureVerifyPin(final byte[] command, final int pinOffset, final byte pinFormat,
            final int pinLengthOffset, final int maxPinLength, final SecretDialog callback) throws SecSignerException {
        return requirePinPad().transmitSecure(command, pinOffset, pinFormat, pinLengthOffset, maxPinLength, callback);
    }

    /**
     * Changes a PIN entered on the reader's PIN pad.
     */
    public byte[] secureChangePin(final byte[] command, final int newPinOffset, final int oldPinOffset,
            final byte[] data, final byte pinFormat, final int pinLengthOffset, final int maxPinLength)
            throws SecSignerException {
        return requirePinPad().transmitSecureWithData(command, newPinOffset, oldPinOffset, data, pinFormat,
                pinLengthOffset, maxPinLength);
    }

    /**
     * SELECT of a file by its identifier.
     * @param omitLe send no Le even when P2 asks for the FCI
     * @param extendedLe ask with an extended Le for long FCIs
     * @return the response data (FCI), empty with P2 0x0C
     */
    public byte[] selectFileById(final int fid, final byte p1, final byte p2, final boolean omitLe,
            final boolean extendedLe) throws CardStatusException, SecSignerException {
        // A P2 with both bits of 0x0C set asks for no response data, so no Le is sent; P2 0x04
        // with omitLe false asks for the FCI.
        final boolean wantFci = (p2 & 0x0c) != 0x0c && !omitLe;
        // Example for fid 0x2F00, short form: 00 A4 p1 p2 02 2F 00 00. The extended form uses a
        // three-byte Lc 00 00 02 and a two-byte Le 00 00.
        final byte[] cmd = extendedLe
                ? new byte[] {0, (byte) 0xa4, p1, p2, 0, 0, 2, (byte) (fid >> 8), (byte) fid, 0, 0}
                : new byte[] {0, (byte) 0xa4, p1, p2, 2, (byte) (fid >> 8), (byte) fid, 0};
        // Without FCI the Le bytes are cut off: one in the short form, two in the extended form.
        final byte[] sent = wantFci ? cmd : java.util.Arrays.copyOf(cmd, cmd.length - (extendedLe ? 2 : 1));
        byte[] r = transmit(sent);
        // Status 61 xx says xx bytes wait; GET RESPONSE fetches them with Le xx.
        if (r.length == 2 && r[0] == 0x61) {
            r = transmit(new byte[] {0, (byte) 0xc0, 0, 0, r[1]});
        }
        return check(r, "SELECT " + Integer.toHexString(fid));
    }

    /**
     * GET RESPONSE of the given length, after a status 61 xx.
     */
    public byte[] getResponse(final int length) throws CardStatusException, SecSignerException {
        return transmit(new byte[] {0, (byte) 0xc0, 0, 0, (byte) length});
    }

    /**
     * READ BINARY of the current file at the given offset; the answer keeps its status word.
     * @param extended ask for up to 65535 bytes with an extended Le
     */
    public byte[] readBinaryLong(final int offset, final int length, final boolean extended)
            throws CardStatusException, SecSignerException {
        // The offset goes into P1 and P2, e.g. 0x0123 as 01 23. The answer keeps its status word,
        // so callers must check it.
        final byte[] cmd = extended
                ? new byte[] {0, (byte) 0xb0, (byte) (offset >> 8), (byte) offset, 0, (byte) (length >> 8), (byte) length}
                : new byte[] {0, (byte) 0xb0, (byte) (offset >> 8), (byte) offset, (byte) length};
        return transmit(cmd);
    }

    /**
     * READ BINARY of a file given by its short file identifier, which also selects it.
     * @param singleCommand read only what one command returns
     */
    public byte[] readBinarySfid(final int sfi, final int maxSize, final boolean singleCommand)
            throws CardStatusException, SecSignerException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // P1 with bit 0x80 set carries the short file identifier, e.g. sfi 0x1E gives 0x9E; Le 0
        // asks for as much as one answer holds.
        byte[] r = check(transmit(new byte[] {0, (byte) 0xb0, (byte) (0x80 | sfi), 0, 0}), "READ BINARY");
        out.write(r, 0, r.length);
        // Later reads continue at the bytes read so far; the loop stops on an empty answer, a
        // status other than 90 00 (end of file), or once maxSize is reached, so the last chunk may
        // pass maxSize.
        while (!singleCommand && r.length > 0 && out.size() < maxSize) {
            final byte[] next = readBinaryLong(out.size(), 0, false);
            if (!isOk(next)) {
                break;
            }
            r = data(next);
            out.write(r, 0, r.length);
        }
        return out.toByteArray();
    }

    /**
     * READ BINARY of one chunk of a file; offset 0 selects the file first.
     */
    public byte[] readBinaryChunk(final int fid, final int offset) throws CardStatusException, SecSignerException {
        if (0 == offset) {
            // The file is selected only at offset 0, without FCI; later chunks rely on it still
            // being selected.
            selectFileById(fid, (byte) 2, (byte) 0x0c, true, false);
        }
        return check(readBinaryLong(offset, 0, false), "READ BINARY");
    }

    /**
     * Reads the whole transparent file that a SELECT answered with the given FCI.
     * @param size number of bytes, 0 to take it from the FCI (tag 80 or 81)
     * @param stripPadding drop the zero bytes that pad the file after its content
     */
    public byte[] readFileData(final byte[] fci, final int size, final boolean stripPadding)
            throws CardStatusException, SecSignerException {
        int total = size > 0 ? size : fileSize(fci);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (total <= 0 || out.size() < total) {
            // Example: a size of 768 is read as 224, 224, 224 and 96 bytes. With no size known,
            // each command asks with Le 0.
            final int n = total <= 0 ? 0 : Math.min(0xe0, total - out.size());
            final byte[] r = readBinaryLong(out.size(), n, false);
            // end of file: wrong length or offset outside the file
            if (!isOk(r)) {
                // Status 6B xx or 62 xx ends the file only after some data was read; at offset 0
                // it throws.
                if (out.size() > 0 && (r[r.length - 2] == 0x6b || r[r.length - 2] == 0x62)) {
                    break;
                }
                check(r, "READ BINARY");
            }
            final byte[] d = data(r);
            out.write(d, 0, d.length);
            // With no size known, an answer shorter than 256 bytes is taken as the end of the
            // file.
            if (d.length == 0 || (total <= 0 && d.length < 0x100)) {
                break;
            }
        }
        byte[] content = out.toByteArray();
        if (stripPadding) {
            int end = content.length;
            // Content that really ends in zero bytes loses them too; a file of only zeros becomes
            // empty.
            while (end > 0 && content[end - 1] == 0) {
                --end;
            }
            final byte[] cut = new byte[end];
            System.arraycopy(content, 0, cut, 0, end);
            content = cut;
        }
        return content;
    }

    /**
     * @return the file size of tag 80 or 81 in an FCP, 0 if it has none
     */
    private static int fileSize(final byte[] fci) {
        if (null == fci || fci.length < 2) {
            return 0;
        }
        // Skips the tag and one-byte length of a 62 or 6F template and walks the TLVs inside.
        // Example: 62 0F 80 02 03 00 gives 0x0300 = 768.
        int i = (fci[0] == 0x62 || fci[0] == 0x6f) ? 2 : 0;
        while (i + 1 < fci.length) {
            final int tag = fci[i] & 0xff;
            final int len = fci[i + 1] & 0xff;
            if ((tag == 0x80 || tag == 0x81) && i + 2 + len <= fci.length) {
                int size = 0;
                for (int k = 0; k < len; ++k) {
                    size = (size << 8) | (fci[i + 2 + k] & 0xff);
                }
                return size;
            }
            // Other tags are skipped by their one-byte length; a length reaching past the end ends
            // the search with 0.
            i += 2 + len;
        }
        return 0;
    }

    /**
     * @return the value of the application identifier (tag 4F) in an EF.DIR record, null if it has none
     */
    public static byte[] parseAid(final byte[] record) {
        // Skips a 61 record template; example: 61 0A 4F 08 followed by eight bytes returns those
        // eight bytes.
        int i = (null != record && record.length > 1 && record[0] == 0x61) ? 2 : 0;
        while (null != record && i + 1 < record.length) {
            final int len = record[i + 1] & 0xff;
            if (record[i] == 0x4f && i + 2 + len <= record.length) {
                final byte[] aid = new byte[len];
                System.arraycopy(record, i + 2, aid, 0, len);
                return aid;
            }
            i += 2 + len;
        }
        return null;
    }

    /**
     * INCREASE of the current counter file by the given value.
     */
    public void increase(final int value) throws CardStatusException, SecSignerException {
        // Lc is 1 and the value goes as one byte, so only its low 8 bits are sent.
        check(transmit(new byte[] {0, 0x32, 0, 0, 1, (byte) value}), "INCREASE");
    }

    public String getReaderName() {
        final SmartCardReader reader = getReader();
        return null == reader ? null : reader.getReaderName();
    }

    public String getReaderInfo() {
        final SmartCardReader reader = getReader();
        return null == reader ? null : reader.getClass().getSimpleName() + " " + reader.getReaderName();
    }

    public String getCardLabel() {
        final SmartCardReader reader = getReader();
        return null == reader ? null : reader.getCardType();
    }

    /**
     * @return the ATR of the card in the reader
     */
    public byte[] getGdoData() {
        // The ATR is read only once and kept until reset() or the next detectCardType; a failed
        // read is logged and null returned.
        if (null == atr && null != getReader()) {
            try {
                atr = getReader().readAtr();
            } catch (SecSignerException e) {
                Logger.logWarning("ATR not readable: " + e.getMessage());
            }
        }
        return atr;
    }

    public String getGdoHex() {
        final byte[] a = getGdoData();
        return null == a ? null : HexUtil.toHex(a);
    }
}
