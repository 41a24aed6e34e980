/*
 * Tests the byte-level encodings that the rest of the code relies on. It covers GUIDs, hex, Base64
 * in the standard and URL-safe alphabets, MIME encoded words in headers and quoted-printable
 * bodies. Each test encodes known input, compares it with exact text and decodes it back to the
 * same bytes; bad input must fail with the expected exception.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

/**
 * The Base64 and hex rules that the signer, the REST code and the GUID handling rest on.
 */
class EncodingTest {

    @Test
    void guidFieldsKeepTheirByteOrder() throws ParseException {
        byte[] bytes = new byte[16];
        for (int i = 0; i < 16; i++) {
            bytes[i] = (byte) i;
        }
        // The first three fields are little endian, the last two are written in order.
        String guid = GuidUtil.bytesToGuid(bytes);
        // For the bytes 00 to 0F, the fields come out as 03020100, 0504 and 0706, then 0809 and
        // 0A0B0C0D0E0F, in upper-case hex.
        assertEquals("03020100-0504-0706-0809-0A0B0C0D0E0F", guid);
        assertArrayEquals(bytes, GuidUtil.guidToBytes(guid));
    }

    @Test
    void hexRejectsOddAndInvalidDigitsAndSkipsSeparators() {
        // The colon separator is skipped when parsing; toHex puts the given separator between
        // bytes and writes upper case.
        assertArrayEquals(new byte[] {(byte) 0xAB, 0x01}, HexUtil.fromHex("ab:01"));
        assertEquals("AB 01", HexUtil.toHex(new byte[] {(byte) 0xAB, 0x01}, ' '));
        // Three digits leave half a byte over, and "zz" holds no hex digit.
        assertThrows(NumberFormatException.class, () -> HexUtil.fromHex("abc"));
        assertThrows(NumberFormatException.class, () -> HexUtil.fromHex("zz"));
    }

    @Test
    void base64PadsAndDecodesBothAlphabets() {
        // Four bytes make one full group and one byte over, so two pad characters follow.
        assertEquals("Zm9vYg==", Base64Codec.encode("foob"));
        assertEquals("Zm9vYmE=", Base64Codec.encode("fooba".getBytes(StandardCharsets.UTF_8)));
        byte[] data = {(byte) 0xfb, (byte) 0xff, (byte) 0xbf};
        // The bits 111110 111111 111110 111111 give 62, 63, 62, 63, which is "+/+/" in the
        // standard alphabet and "-_-_" in the URL-safe one; decode accepts both.
        assertEquals("-_-_", Base64Codec.encodeUrlSafe(data));
        assertArrayEquals(data, Base64Codec.decode("+/+/"));
        assertArrayEquals(data, Base64Codec.decode("-_-_"));
        // Line breaks are skipped and the missing padding is accepted.
        assertArrayEquals("foob".getBytes(StandardCharsets.UTF_8), Base64Codec.decode("Zm9v\r\nYg"));
        assertEquals("Zm9vYg==", Base64Codec.fromUrlSafe("Zm9vYg"));
    }

    @Test
    void base64BreaksMimeLinesAndRejectsBadText() {
        // 100 bytes make 136 characters, so MIME mode must break the line after 76 of them.
        String text = new String(Base64Codec.encode(new byte[100], true), StandardCharsets.US_ASCII);
        assertEquals(76, text.indexOf("\r\n"));
        assertArrayEquals(new byte[100], Base64Codec.decode(text));
        assertThrows(IllegalArgumentException.class, () -> Base64Codec.decode("ab*c"));
        // Five characters leave one over a full group, and six bits cannot form a byte.
        assertThrows(IllegalArgumentException.class, () -> Base64Codec.decode("abcde"));
    }

    @Test
    void mailHeadersAndQuotedPrintableBodies() {
        assertEquals("plain", MimeCodec.encodeHeader("plain", "utf-8"));
        String word = MimeCodec.encodeHeader("\u00c4rger", "utf-8");
        // "Ä" is C3 84 in UTF-8, and that byte sequence starts the B-encoded word.
        assertEquals("=?utf-8?B?w4RyZ2Vy?=", word);
        // white space between two encoded words is not part of the text (RFC 2047)
        assertEquals("Re: \u00c4rger\u00fc_ber now", MimeCodec.decodeHeader("Re: " + word + " =?ISO-8859-1?Q?=FC=5Fber?= now"));
        // The input holds an equals sign, a non-ASCII letter, an 80-character run that forces soft
        // line breaks, a hard CRLF and a trailing space.
        byte[] text = ("a=b \u00e4 " + "x".repeat(80) + "\r\nend ").getBytes(StandardCharsets.UTF_8);
        String qp = new String(MimeCodec.encodeText(text, "utf-8"), StandardCharsets.US_ASCII);
        assertTrue(qp.startsWith("a=3Db =C3=A4 "));
        // The trailing space is written as =20 so that it survives transport.
        assertTrue(qp.endsWith("end=20"));
        for (String line : qp.split("\r\n")) {
            assertTrue(line.length() <= 76, line);
        }
        // Decoding must restore every byte, including the hard CRLF, which shows the soft breaks
        // were removed.
        assertArrayEquals(text, MimeCodec.decodeBytes(qp.getBytes(StandardCharsets.US_ASCII), false));
    }
}
