/*
 * Exercises the registration authority's PIN letter resources for an administrator of the started
 * server, set up once in @BeforeAll with an admin, a SecSign ID "bob" and the three rights in
 * RIGHTS. The first test uploads a two-line PDF, stores which keyword fills which column, asks for
 * the keyword positions, then registers a smart card for bob under a profile that uses the letter
 * and reads the filled-in letter. The second test deletes a letter under another organisation and
 * checks that its patterns remain.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The registration authority's PIN letters (rest/v1/RegistrationAuthorityPinLetter) as the resolver finds them, run
 * for an administrator in the started server: the keywords of a letter found, and filled in for a registered smart card.
 */
class PinLetterResourcesTest extends AdminRequestTest {

    private static final String[] RIGHTS = {
        "welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.createRegistrationAuthorityPinLetter",
        "welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.updateRegistrationAuthorityPinLetter",
        "welroren.secsignid.rest.v2.Smartcard.registerSmartcard",
    };
    /**
     * Asks for the positions of three keywords; NOTTHERE is not in the letter, so its list comes
     * back empty.
     */
    private static final String CHECK = "{\"checkpattern\":[\"NOTTHERE\",\"PINCODE\",\"SERIALNO\"]}";

    @BeforeAll
    static void startServerWithUser() throws Exception {
        ctx = StartedServer.start();
        conn = ctx.openConnection();
        StartedServer.insertAdmin(conn, "SysAdmin", 17, false, "ada");
        StartedServer.insertSecSignId("bob", conn);
        StartedServer.grantRights(conn, 1, RIGHTS);
        login(StartedServer.secSignIdServer());
    }

    @Test
    void keywordsAfterOtherTextAreFoundAndFilledInForARegisteredCard() throws Exception {
        // a letter of two lines, each keyword after other text
        String pdf = new String(SoftKeySigningTest.pdf("Your PIN: PINCODE) Tj 0 -40 Td (Serial: SERIALNO"), StandardCharsets.ISO_8859_1);
        // The multipart body is written by hand with boundary "b"; the PDF is held as an
        // ISO-8859-1 string so each byte maps to one character and survives the round trip.
        Map<String, Object> created = call(admin, "POST", "rest/v1/RegistrationAuthorityPinLetter", "multipart/form-data; boundary=b",
                "--b\r\nContent-Disposition: form-data; name=\"pinlettername\"\r\n\r\nLetter\r\n--b\r\nContent-Disposition: form-data;"
                        + " name=\"file\"; filename=\"letter.pdf\"\r\nContent-Type: application/pdf\r\n\r\n" + pdf + "\r\n--b--\r\n");
        // The answer is keyed by the new letter's id, taken from its first key.
        long id = Long.parseLong(created.keySet().iterator().next());
        String letter = "rest/v1/RegistrationAuthorityPinLetter/" + id;
        // Maps PINCODE to the pin column and SERIALNO to the serialno column; these are the values
        // the card registration fills in.
        call(admin, "POST", letter, "application/json",
                "{\"pattern\":[{\"column\":\"pin\",\"value\":\"PINCODE\"},{\"column\":\"serialno\",\"value\":\"SERIALNO\"}]}");
        // the finder kept in the session answers the same positions when asked again
        Map<String, Object> positions = call(admin, "POST", letter, "application/json", CHECK);
        assertEquals(positions, call(admin, "POST", letter, "application/json", CHECK));
        assertEquals(List.of(), positions.get("NOTTHERE"), positions.toString());
        assertEquals(1, ((List<?>) positions.get("SERIALNO")).size(), positions.toString());
        // PINCODE to the right of "Your PIN: " at x 72 in Helvetica 24
        List<?> pin = (List<?>) positions.get("PINCODE");
        // PINCODE must start past x 170, to the right of the prefix text, and be found once.
        assertTrue(pin.size() == 1 && (Integer) ((Map<?, ?>) pin.get(0)).get("x") > 170, positions.toString());

        // The profile links the letter through regauthpinletterid; the commit lets the server's
        // own connection see the profile when the card is registered.
        long profile = StartedServer.sql(conn, "INSERT INTO secpki.smartcardprofile(orgid, profilename, active, genrandomuserpin,"
                + " regauthpinletterid) VALUES (?, ?, ?, ?, ?) RETURNING smartcardprofileid", 1, "Cards", 1, 1, id);
        ctx.commit(conn);
        // The registration answers with the filled letter under "pinletter", holding bob's PIN
        // 482913 and serial SN1.
        Map<String, Object> card = call(admin, "POST", "rest/v2/Smartcard", "application/x-www-form-urlencoded",
                "smartcardusername=bob&smartcarduserpin=482913&scserialnumber=SN1&smartcardprofileid=" + profile);
        // each run's text as the reader shows it, and its string as the content stream writes it
        List<String> runs = new PageIndexer((byte[]) card.get("pinletter")).mapPages(List.of(0),
                page -> page.getTextRuns().stream().map(run -> run.getText() + " " + run.getOriginalText()).collect(Collectors.toList()));
        // Both the shown text and the content-stream string of each run carry the filled-in values
        // in place of the keywords.
        assertEquals(List.of("Your PIN: 482913 (Your PIN: 482913)", "Serial: SN1 (Serial: SN1)"), runs);
    }

    @Test
    void deletingALetterWithAnotherOrgKeepsItsPatterns() throws Exception {
        long id = StartedServer.sql(conn, "INSERT INTO secpki.regauthpinletter(orgid, name) VALUES (?, ?) RETURNING regauthpinletterid", 1, "Kept");
        StartedServer.sql(conn, "INSERT INTO secpki.regauthlttrpttrn(regauthpinletterid, patternname, columnname) VALUES (?, ?, ?)", id, "PINCODE", "pin");
        // The letter belongs to organisation 1, so deleting it with organisation 2 returns 0 and
        // its one pattern stays.
        assertEquals(0, new RegAuthPinLetterService(ctx, null).deletePinLetter(id, 2L, conn));
        assertEquals(1, StartedServer.sql(conn, "SELECT count(*) FROM secpki.regauthlttrpttrn WHERE regauthpinletterid = ?", id));
    }
}
