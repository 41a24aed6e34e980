/*
 * Seeds the started server once with an administrator, one card profile and one card, grants group
 * 1 the three smartcard rights and logs in. Each test then sends a request through call and checks
 * the map it answers. ctx, conn and admin are static fields shared through AdminRequestTest, so
 * rows written by one test, such as the card's history, stay visible to the others in any order.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The smartcard REST resource (rest/v2/Smartcard) as the resolver finds it, run for an
 * administrator in the started server: the details of a card, the offline unblock response and the
 * card report.
 */
class SmartcardResourceTest extends AdminRequestTest {

    /**
     * Each entry names one resource method; grantRights gives all of them to group 1 before login.
     */
    private static final String[] RIGHTS = {
        "welroren.secsignid.rest.v2.Smartcard.getSmartcardDetails",
        "welroren.secsignid.rest.v2.Smartcard.offlineUnblockSmartcard",
        "welroren.secsignid.rest.v2.Smartcard.generateSmartcardReport",
    };
    /** The security officer's PIN of the card: its 3DES admin key in hex. */
    private static final String ADMIN_KEY = "0123456789ABCDEFFEDCBA987654321089ABCDEF01234567";

    @BeforeAll
    static void startServerWithCard() throws Exception {
        ctx = StartedServer.start();
        conn = ctx.openConnection();
        StartedServer.insertAdmin(conn, "SysAdmin", 17, false, "ada");
        StartedServer.sql(conn, "INSERT INTO secpki.smartcardprofile(orgid, profilename, active) VALUES (?, ?, ?)", 1, "Cards", 1);
        // The tests address this card as 1 and its user as ada, and the offline unblock test
        // expects the stored officer PIN to be ADMIN_KEY as written here, with the encrypted flag
        // 0.
        StartedServer.sql(conn, "INSERT INTO secpki.smartcard(orgid, userid, smartcardprofileid, status, serialnumber, manufacturer, model,"
                + " registrationdate, storedsecurityofficerpin, securityofficerpinencrypted) VALUES (?, ?, ?, ?, ?, ?, ?, now(), ?, ?)",
                1, 1, 1, 1, "0A1B2C", "ACME", "Card 1", ADMIN_KEY, 0);
        StartedServer.grantRights(conn, 1, RIGHTS);
        // Login comes after the rows and rights exist, so every test starts from the same seeded
        // state.
        login(StartedServer.secSignIdServer());
    }

    /**
     * Shorthand that sends every request as the logged-in admin.
     */
    private static Map<String, Object> call(String method, String pathAndQuery) throws Exception {
        return call(admin, method, pathAndQuery);
    }

    @Test
    void detailsOfTheCardAreShownToItsAdministrator() throws Exception {
        Map<String, Object> card = call("GET", "rest/v2/Smartcard/ada/1");
        assertEquals("0A1B2C", card.get("serialnumber"), card.toString());
        assertEquals(Boolean.TRUE, card.get("smartcardisactive"));
        // A card id that was never inserted makes the call throw instead of answering an empty
        // map.
        assertThrows(SecResultException.class, () -> call("GET", "rest/v2/Smartcard/ada/99"));
    }

    @Test
    void offlineUnblockAnswersTheChallengeEncryptedWithTheAdminKey() throws Exception {
        // The challenge is 16 hex digits, one 8-byte block, which the NoPadding cipher below
        // needs.
        Map<String, Object> answer = call("POST", "rest/v2/Smartcard/1/OfflineUnblock?challenge=0011223344556677");
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        // The 48 hex digits of the key give 24 bytes, the three-key length DESede takes.
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexUtil.fromHex(ADMIN_KEY), "DESede"));
        byte[] expected = des.doFinal(HexUtil.fromHex("0011223344556677"));
        // The expected bytes are rendered as hex separated by spaces, the form the answer's
        // response field is compared in.
        assertEquals(HexUtil.toHex(expected, ' '), answer.get("response"), answer.toString());
        // a challenge must be 8 bytes
        assertEquals(400, assertThrows(SecResultException.class,
                () -> call("POST", "rest/v2/Smartcard/1/OfflineUnblock?challenge=00112233")).getHttpStatus());
    }

    @Test
    void reportIsACsvFileForExcel() throws Exception {
        Map<String, Object> report = call("GET", "rest/v2/Smartcard/generate-SmartCard-Report");
        assertEquals("smartcards-report.csv", report.get("export"), report.toString());
        // ISO-8859-1 maps each byte to one character, so the header text compares as written.
        String csv = new String(((DocumentContent) report.get("file")).getContent(), StandardCharsets.ISO_8859_1);
        assertTrue(csv.startsWith("sep=;\r\nKarte Seriennummer;"), csv);
    }

    @Test
    void offlineUnblockIsWrittenToTheCardsHistory() throws Exception {
        // Any unblock earlier in the run also writes history for card 1, so the check below is >
        // 0, not an exact count.
        call("POST", "rest/v2/Smartcard/1/OfflineUnblock?challenge=8899AABBCCDDEEFF");
        assertTrue(StartedServer.sql(conn, "SELECT count(*) FROM secpki.smartcardhistory WHERE smartcardid = ? AND smartcardacttypeid = ?",
                1, 7) > 0);
    }
}
