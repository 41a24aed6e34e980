/*
 * Tests how a message acting for a user reads and writes its fields. The body helper builds the
 * sequence the parser expects: a client version, the user, a key id and a device index. The tests
 * parse it directly, write the fields out and parse them back, decode it from DER with a trailing
 * language tag, and refuse a user of the wrong ASN.1 type.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

/**
 * An app message that acts for a user carries the user, key and device after the client version;
 * the server reads them before it authenticates the client.
 */
class AbstractUserRequestTest {

    private static Sequence body(Asn1Object user) {
        // The elements go in the order parse reads them: client version 65536, the user, key id 3,
        // device index 7.
        Sequence s = new Sequence(true);
        s.addElement(new AsnInteger(BigInteger.valueOf(65536)));
        s.addElement(user);
        s.addElement(new AsnInteger(BigInteger.valueOf(3)));
        s.addElement(new AsnInteger(BigInteger.valueOf(7)));
        return s;
    }

    @Test
    void userKeyAndDeviceAreRead() throws Exception {
        SimpleMessage msg = new SimpleMessage(58, 1);
        assertEquals(4, msg.parse(body(new TeletexString("Alice@Example.org"))));
        assertEquals("alice@example.org", msg.getUserId());
        assertEquals(3, msg.getKeyId());
        assertEquals(7L, msg.getDeviceIndex());
    }

    @Test
    void writtenFieldsParseBack() throws Exception {
        SimpleMessage msg = new SimpleMessage(58, 1);
        msg.parse(body(new TeletexString("bob")));
        Sequence written = new Sequence(true);
        msg.writeFields(written);
        SimpleMessage copy = new SimpleMessage(58, 1);
        copy.parse(written);
        assertEquals("bob", copy.getUserId());
        assertEquals(7L, copy.getDeviceIndex());
    }

    @Test
    void messageFromTheWireIsRead() throws Exception {
        Sequence sent = body(new TeletexString("carol"));
        // A language tagged 117 follows the four fields; parseAll reads it after encoding to DER
        // and parsing the bytes back, and it comes back as "de".
        sent.addElement(new DERTaggedObject(new TeletexString("de"), 117, true));
        SimpleMessage msg = new SimpleMessage(58, 1);
        msg.parseAll((Sequence) DerParser.parseDer(sent.getEncoded()));
        assertEquals("carol", msg.getUserId());
        assertEquals("de", msg.getLanguage());
    }

    @Test
    void userOfWrongTypeIsRefused() {
        // An integer in the user's place is refused with a ParseException instead of being read as
        // a user id.
        assertThrows(ParseException.class,
                () -> new SimpleMessage(58, 1).parse(body(new AsnInteger(BigInteger.ONE))));
    }
}
