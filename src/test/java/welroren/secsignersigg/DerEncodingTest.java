/*
 * Encodes values with the ASN.1 classes and compares them with expected DER bytes, then parses
 * bytes back through DerParser and checks the objects that come out. Later tests apply the same
 * classes to a certificate's subject, to a person-name other name and to the fields an LDAP client
 * sends. The hex helper strips spaces so expected bytes can be grouped as tag, length and content.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

/**
 * DER tags, lengths and object identifiers, written by the ASN.1 classes and read back by DerParser.
 */
class DerEncodingTest {

	private static byte[] hex(String s) {
		return DigestTest.hex(s.replace(" ", ""));
	}

	@Test
	void primitivesEncodeWithTheirTags() throws Exception {
		assertArrayEquals(hex("02 01 00"), new AsnInteger(BigInteger.ZERO).getEncoded());
		// In two's complement 0x80 alone would be -128, so 128 needs a leading 00 byte; the next
		// line shows -128 as that single byte.
		assertArrayEquals(hex("02 02 00 80"), new AsnInteger(BigInteger.valueOf(128)).getEncoded());
		assertArrayEquals(hex("02 01 80"), new AsnInteger(BigInteger.valueOf(-128)).getEncoded());
		assertArrayEquals(hex("0a 01 03"), new AsnEnumerated(BigInteger.valueOf(3)).getEncoded());
		assertArrayEquals(hex("01 01 ff"), AsnBoolean.valueOf(true).getEncoded());
		// The first content byte of a bit string counts the unused bits of its last byte, here 7
		// of the 8 bits of 0x80.
		assertArrayEquals(hex("03 02 07 80"), new AsnOctetStringWithTag((byte) 7, new byte[] {(byte) 0x80}).getEncoded());
		assertArrayEquals(hex("13 02 41 42"), new AsnPrintableString("AB").getEncoded());
		// BMPString writes two bytes per character, big-endian.
		assertArrayEquals(hex("1e 04 00 41 00 42"), new AsnBmpString("AB").getEncoded());
		// This class writes tag 0c with the character as UTF-8, so the single character becomes
		// the two bytes c3 a4.
		assertArrayEquals(hex("0c 02 c3 a4"), new TeletexString("\u00e4").getEncoded());
	}

	@Test
	void objectIdentifierArcs() throws Exception {
		ObjectIdentifier rsa = new ObjectIdentifier("1.2.840.113549.1.1.1");
		assertArrayEquals(ObjectIdentifier.RSA_ENCRYPTION, rsa.getContent());
		// The first two arcs are combined as 40 * 1 + 2 = 42 = 0x2a. Each later arc is split into
		// base-128 digits with the high bit set on all but the last, so 840 = 6 * 128 + 72 gives
		// 86 48.
		assertArrayEquals(hex("06 09 2a 86 48 86 f7 0d 01 01 01"), rsa.getEncoded());
		assertEquals("2.5.29.32.0", new ObjectIdentifier("2.5.29.32.0").toDotString());
		assertEquals("2.16.840.1.101.3.4.2.1", ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1).toDotString());
		assertTrue(ObjectIdentifier.fromDer(hex("2a 86 48 86 f7 0d 01 01 0b")).matchesDer(ObjectIdentifier.SHA256_WITH_RSA));
		// At least two arcs are needed to form the first byte, so a single arc fails.
		assertThrows(ParseException.class, () -> new ObjectIdentifier("1"));
	}

	@Test
	void lengthsUseShortAndLongForm() throws Exception {
		// Up to 127 content bytes fit the short form: one tag byte and one length byte.
		assertEquals(2 + 127, new OctetString(new byte[127]).getEncoded().length);
		byte[] long1 = new OctetString(new byte[200]).getEncoded();
		// 200 exceeds 127, so the length becomes 0x81, meaning one length byte follows, then 0xc8
		// = 200.
		assertArrayEquals(hex("04 81 c8"), java.util.Arrays.copyOf(long1, 3));
		Sequence seq = new Sequence(true);
		seq.addElement(new OctetString(new byte[300]));
		byte[] enc = seq.getEncoded();
		// 300 = 0x012c takes the form 82 01 2c. The outer sequence holds 4 + 300 = 304 = 0x0130
		// bytes, also in the two-byte form.
		assertArrayEquals(hex("30 82 01 30 04 82 01 2c"), java.util.Arrays.copyOf(enc, 8));
		assertEquals(enc.length, seq.getEncodedLength());
	}

	@Test
	void sequenceRoundTripThroughParser() throws Exception {
		Sequence seq = new Sequence(true);
		seq.addElement(new AsnInteger(new BigInteger("123456789012345678901234567890")));
		seq.addElement(AsnBoolean.valueOf(false));
		seq.addElement(AsnNull.INSTANCE);
		seq.addElement(ObjectIdentifier.fromDer(ObjectIdentifier.PKCS7_SIGNED_DATA));
		seq.addElement(new TeletexString("text"));
		// With false the integer is wrapped explicitly and read back through asExplicit; with true
		// the octet string is tagged implicitly.
		seq.addElement(new DERTaggedObject(new AsnInteger(BigInteger.TEN), 0, false));
		seq.addElement(new DERTaggedObject(new OctetString(new byte[] {1, 2}), 1, true));

		Sequence back = (Sequence) DerParser.parseDer(seq.getEncoded());
		assertEquals(7, back.size());
		assertEquals(new BigInteger("123456789012345678901234567890"), ((AsnInteger) back.getElement(0)).toBigInteger());
		assertFalse(((AsnBoolean) back.getElement(1)).getValue());
		assertTrue(back.getElement(2) instanceof AsnNull);
		assertTrue(((ObjectIdentifier) back.getElement(3)).matchesDer(ObjectIdentifier.PKCS7_SIGNED_DATA));
		assertTrue(back.getElement(4) instanceof TeletexString);
		DERTaggedObject explicit = (DERTaggedObject) back.getElement(5);
		assertEquals(0, explicit.getTagNumber());
		assertEquals(10, ((AsnInteger) explicit.asExplicit()).intValue());
		DERTaggedObject implicit = (DERTaggedObject) back.getElement(6);
		// An implicit tag drops the universal tag, so asImplicit is given 4, the OCTET STRING tag,
		// to read the content again.
		assertArrayEquals(new byte[] {1, 2}, ((OctetString) implicit.asImplicit(4)).getValue());
		// The parsed tree must re-encode to exactly the bytes it was parsed from.
		assertArrayEquals(seq.getEncoded(), back.getEncoded());
	}

	@Test
	void setOfIsSortedAndBitsAreNamedFromTheTop() throws Exception {
		Sequence set = new Sequence(false);
		set.addElement(new AsnInteger(BigInteger.valueOf(5)));
		set.addElement(new AsnInteger(BigInteger.valueOf(1)));
		// Sequence(false) encodes a SET, tag 31, whose elements are sorted by their encoding, so 1
		// comes before 5 despite the order of adding.
		assertArrayEquals(hex("31 06 02 01 01 02 01 05"), set.getEncoded());

		AsnOctetStringWithTag bits = (AsnOctetStringWithTag) DerParser.parseDer(hex("03 03 06 a0 40"));
		// Bits are numbered from the top bit of the first octet. a0 = 1010 0000 sets bits 0 and 2,
		// 40 = 0100 0000 sets bit 9, and bit 40 lies past the data and reads false.
		assertTrue(bits.getBit(0));
		assertFalse(bits.getBit(1));
		assertTrue(bits.getBit(2));
		assertTrue(bits.getBit(9));
		assertFalse(bits.getBit(40));
		assertArrayEquals(hex("a0 40"), bits.getBitOctets());
	}

	@Test
	void indefiniteLengthAndErrors() throws Exception {
		// Length byte 80 opens an indefinite length, which ends at the 00 00 pair.
		Sequence seq = (Sequence) DerParser.parseDer(hex("30 80 02 01 07 00 00"));
		assertEquals(7, ((AsnInteger) seq.getElement(0)).intValue());
		// The length says 5 but only 2 bytes follow.
		assertThrows(ParseException.class, () -> DerParser.parseDer(hex("30 05 02 01")));
		// The length 4 covers the integer and a lone 00, which starts an element that has no room
		// for its length.
		assertThrows(ParseException.class, () -> DerParser.parseDer(hex("30 04 02 01 07 00")));
	}

	@Test
	void certificateSubjectReadsItsOrganization() throws Exception {
		String pem = java.nio.file.Files.readString(java.nio.file.Path.of("conf/secsigner/softcert.pem"));
		// 27 is the length of the BEGIN line, and the MIME decoder skips the line breaks left in
		// the Base64 text.
		pem = pem.substring(pem.indexOf("-----BEGIN CERTIFICATE-----") + 27, pem.indexOf("-----END CERTIFICATE-----"));
		DistinguishedName subject = new X509Cert(java.util.Base64.getMimeDecoder().decode(pem)).getSubject();
		assertEquals("Security", subject.getOrganization());
		assertEquals(null, subject.getOrganizationalUnit());
		assertTrue(subject.getRdnString().contains("O=Security"), subject.getRdnString());
	}

	@Test
	void personNameOtherNameReadsSurnameGivenNameAndTitle() throws Exception {
		DistinguishedName person = new DistinguishedName();
		person.setSurname("Muster");
		person.setGivenName("Erika");
		person.setTitle("Dr.");
		person.setSerialNumber("42");
		person.setInitials("E.M.");
		Sequence otherName = new Sequence(true);
		otherName.addElement(ObjectIdentifier.fromDer(ObjectIdentifier.OID_PERSON_NAME));
		otherName.addElement(new DERTaggedObject(person, 0, false));
		// The other name is encoded inside an implicit [0] and parsed again, so GeneralName reads
		// it from a parsed tagged object and not from the objects built above.
		GeneralName name = new GeneralName((DERTaggedObject) DerParser.parseDer(new DERTaggedObject(otherName, 0, true).getEncoded()));
		assertEquals("Muster", name.getSurname());
		assertEquals("Erika", name.getGivenName());
		assertEquals("Dr.", name.getTitle());
	}

	@Test
	void anLdapSearchSendsItsScopeDerefPolicyAndSizeLimitInTheirOwnFields() throws Exception {
		try (java.net.ServerSocket server = new java.net.ServerSocket(0)) {
			// Port 0 lets the system pick a free port. accept below returns only because
			// constructing the client opens the connection.
			LdapClient client = new LdapClient(new Url("ldap://127.0.0.1:" + server.getLocalPort()), false, null);
			try (java.net.Socket peer = server.accept()) {
				// the search result done, with no entries, is waiting when the client reads
				peer.getOutputStream().write(hex("30 0c 02 01 01 65 07 0a 01 00 04 00 04 00"));
				assertTrue(client.search("dc=example", null, 2, 3, 30).isEmpty());
				// The request the client wrote is still waiting on the socket and is read back
				// after the search returns.
				SearchRequest sent = (SearchRequest) LdapMessage.readMessage(peer.getInputStream());
				assertEquals(2, sent.getScope());
				assertEquals(3, sent.getDerefPolicy());
				assertEquals(30, sent.getSizeLimit());
			}
		}
	}
}
