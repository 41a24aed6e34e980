package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.common.PropertyUtil;

/**
 * The decryption PIN of the PKCS#15 cards (opened as SmartCardManager2 opens them) through the card
 * administration's screen: the PIN pages read its retry counters, and the card menu's unblock with
 * the PUK and change with the old PIN reach the decryption PIN. The reader is a stand-in, a device:
 * it answers the card's commands from the PKCS#15 files below, the decryption PIN blocked, its PUK
 * with 10 tries left.
 */
class PinCounterCardTest {

    private final Map<Integer, byte[]> files = new HashMap<>();
    private final List<byte[]> sent = new ArrayList<>();
    private SmartCardConnection connection;
    private AbstractCard card;
    private SmartCardDialogBase screens;

    private static byte[] tlv(int tag, byte[]... parts) {
        byte[] value = concat(parts);
        return concat(bytes(tag, value.length), value);
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /** A PIN object of the AODF: label, the ID of its PUK, its own ID, lengths and reference. */
    private static byte[] pin(String label, int pukId, int id, int min, int max, int reference) {
        byte[] common = pukId == 0 ? tlv(0x30, tlv(0x0c, label.getBytes(StandardCharsets.US_ASCII)))
            : tlv(0x30, tlv(0x0c, label.getBytes(StandardCharsets.US_ASCII)), tlv(0x04, bytes(pukId)));
        return tlv(0x30, common, tlv(0x30, tlv(0x04, bytes(id))), tlv(0xa1, tlv(0x30, tlv(0x03, bytes(0, 0)),
            tlv(0x02, bytes(1)), tlv(0x02, bytes(min)), tlv(0x02, bytes(max)), tlv(0x02, bytes(max)), tlv(0x80, bytes(reference)))));
    }

    @BeforeEach
    void cardInReader() throws Exception {
        files.put(0x5031, concat(tlv(0xa0, tlv(0x30, tlv(0x04, bytes(0x44, 1)))), tlv(0xa4, tlv(0x30, tlv(0x04, bytes(0x44, 3)))),
            tlv(0xa8, tlv(0x30, tlv(0x04, bytes(0x44, 2))))));
        // the signature key under PIN 01 (non-repudiation) and the decryption key under PIN 03
        files.put(0x4401, concat(tlv(0x30, tlv(0x30, tlv(0x0c, "sign".getBytes()), tlv(0x04, bytes(1))),
                tlv(0x30, tlv(0x04, bytes(0x11)), tlv(0x03, bytes(0, 0, 0x40)), tlv(0x02, bytes(1)))),
            tlv(0x30, tlv(0x30, tlv(0x0c, "decrypt".getBytes()), tlv(0x04, bytes(3))),
                tlv(0x30, tlv(0x04, bytes(0x13)), tlv(0x03, bytes(0, 0x40)), tlv(0x02, bytes(3))))));
        files.put(0x4402, concat(pin("PIN.QES", 0, 1, 5, 8, 0x01), pin("PIN.ENC", 4, 3, 6, 12, 0x03), pin("PUK.ENC", 0, 4, 8, 8, 0x04)));
        files.put(0x4403, new byte[0]);
        files.put(0x5032, tlv(0x30, tlv(0x02, bytes(0)), tlv(0x04, bytes(0x12, 0x34)), tlv(0x0c, "eGK".getBytes()), tlv(0x03, bytes(7, 0x80))));
        SmartCardReader reader = new SmartCardReader() {
            private byte[] current = new byte[0];

            @Override
            public byte[] transmit(byte[] apdu) {
                switch (apdu[1]) {
                case (byte) 0xa4: // SELECT: by AID, or a file by its ID, with its size in the FCI
                    if (apdu[2] == 4 || !files.containsKey(((apdu[5] & 255) << 8) | (apdu[6] & 255))) {
                        return bytes(0x90, 0);
                    }
                    current = files.get(((apdu[5] & 255) << 8) | (apdu[6] & 255));
                    return (apdu[3] & 0x0c) == 0x0c ? bytes(0x90, 0) : bytes(0x62, 4, 0x80, 2, 0, current.length, 0x90, 0);
                case (byte) 0xb0: // READ BINARY
                    int offset = ((apdu[2] & 0x7f) << 8) | (apdu[3] & 255);
                    return concat(Arrays.copyOfRange(current, Math.min(offset, current.length), current.length), bytes(0x90, 0));
                case 0x20: // VERIFY without data: the retry counter of the PIN
                    if (apdu.length == 4) {
                        return apdu[3] == 3 ? bytes(0x69, 0x83) : bytes(0x63, 0xca);
                    }
                default: // the card's other commands are taken
                    sent.add(apdu);
                    return bytes(0x90, 0);
                }
            }

            @Override public byte[] readAtr() { return bytes(0x3b); }
            @Override public String getReaderName() { return "stand-in reader"; }
            @Override public String getCardType() { return "eGK"; }
            @Override public void connect() { }
            @Override public boolean isConnected() { return true; }
        };
        connection = new SmartCardConnection(null, null, false, null, null, null, null, null, false, null, null) {
            @Override
            public SmartCardReader getReader() {
                return reader;
            }
        };
        AdminOptions options = new AdminOptions();
        options.initWithProperties(new PropertyUtil(new FileInputStream(new File("target", "SecCardAdmin.properties"))));
        Signer signer = new Signer(options, new File("target").getAbsolutePath(), new DialogFactoryImpl()) {
            @Override
            public AbstractCard getCard() {
                return card;
            }
        };
        screens = (SmartCardDialogBase) new ProcessManager(new SecPkiServices() {
            @Override public ContentView getSettings() { return null; }
            @Override public ScreenRegistry getContext() { return null; }
            @Override public SecPkiClient getConfiguration() { return signer; }
            @Override public SignerContext getStore() { return signer; }
        }, null).findScreen("searchcard");
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    @Test
    void pinPagesReadTheRetryCountersOfTheDecryptionPin() throws Exception {
        card = GematikCard.openCard(connection);
        assertTrue(screens.isSecureCardLocked());
        assertEquals("PIN.ENC", screens.getStringValue(2));
        assertEquals(0, screens.getPinCounter(2));
        assertEquals(10, screens.getRetryCounter(2));
        assertTrue(screens.hasFeature(2));
    }

    /** Without a PUK the decryption PIN cannot be switched on again (activate), so it is not enabled. */
    @Test
    void decryptionPinWithoutPukIsNotEnabled() throws Exception {
        files.put(0x4402, concat(pin("PIN.QES", 0, 1, 5, 8, 0x01), pin("PIN.ENC", 0, 3, 6, 12, 0x03)));
        card = GematikCard.openCard(connection);
        assertFalse(screens.hasFeature(2));
    }

    @Test
    void cardMenuUnblockAndChangeReachTheDecryptionPin() throws Exception {
        card = GematikCard.openCard(connection);
        sent.clear();
        assertTrue(screens.updatePin(2, "87654321", "135790", true, false));
        assertTrue(screens.updatePin(2, "135790", "246802", false, false));
        // RESET RETRY COUNTER with PUK and new PIN, then CHANGE REFERENCE DATA with old and new PIN,
        // both on the decryption PIN's reference 03 (the signature PIN is 01)
        assertArrayEquals(concat(bytes(0, 0x2c, 0, 3, 14), "87654321135790".getBytes(StandardCharsets.US_ASCII),
            bytes(0, 0x24, 0, 3, 12), "135790246802".getBytes(StandardCharsets.US_ASCII)), concat(sent.toArray(new byte[0][])));
    }

    /** The PIN change page takes the decryption PIN's length limits from the handler, not its retry counters. */
    @Test
    void pinChangeOfTheDecryptionPinTakesItsLengthLimits() throws Exception {
        card = GematikCard.openCard(connection);
        SmartCardHandler handler = new SmartCardHandler(null);
        handler.open(new SignerApplication(new java.util.Properties(), new File("target").getAbsolutePath(), null) {
            @Override
            public AbstractCard getSecurityModule() {
                return card;
            }
        }, null);
        assertEquals(6, handler.getPinRetries(2));
        assertEquals(12, handler.getPukRetries(2));
    }
}
