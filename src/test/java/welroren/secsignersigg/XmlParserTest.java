/*
 * Checks that XmlParser turns bytes into an XmlElement tree whose start tags keep local names,
 * namespace prefixes and attribute values, and whose CDATA text comes back whole. Each test builds
 * its document inline, parses it with parseUtf8 or parseBytes, and reads the result through
 * getChild, getAttribute, getText and lookupNamespaceUri.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The start tags of a parsed document: names, namespaces and attribute values in either quote.
 */
class XmlParserTest {

    @Test
    void startTagsKeepNamesNamespacesAndQuotedValues() throws Exception {
        // The sign tag mixes single and double quotes, puts spaces around "=", uses a tab between
        // attributes and a space before ">". Attribute b holds backslashes that must come back
        // unchanged.
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
            + "<sign a = 'say \"hi\"' b=\"C:\\temp\\x\"\tc='' ><Modal>true</Modal></sign></soapenv:Body></soapenv:Envelope>";
        XmlElement envelope = XmlParser.parseUtf8(xml.getBytes(StandardCharsets.UTF_8));
        assertEquals("Envelope", envelope.getLocalName());
        assertEquals("http://schemas.xmlsoap.org/soap/envelope/", envelope.lookupNamespaceUri("soapenv"));
        // The null name is used here to reach the sign element under Body, as the next assertion
        // confirms.
        XmlElement sign = envelope.getChild("Body").getChild((String) null);
        assertEquals("sign", sign.getLocalName());
        assertEquals("say \"hi\"", sign.getAttribute("a"));
        assertEquals("C:\\temp\\x", sign.getAttribute("b"));
        // An empty quoted value must give the empty string.
        assertEquals("", sign.getAttribute("c"));
        assertEquals("true", sign.getChild("Modal").getTextValue());
    }

    @Test
    void cdataWithAnAngleBracketKeepsItsWholeText() throws Exception {
        // The ">" inside the CDATA section must not end the text early. Both parse entry points
        // are checked on the same bytes.
        byte[] xml = "<r><![CDATA[if a>b then c]]></r>".getBytes(StandardCharsets.UTF_8);
        assertEquals("if a>b then c", XmlParser.parseUtf8(xml).getText());
        assertEquals("if a>b then c", XmlParser.parseBytes(xml, xml.length, "UTF-8").getText());
    }

    @Test
    void bytesAreDecodedWithTheDeclaredEncodingOrTheDefault() throws Exception {
        byte[] plain = "<?xml version=\"1.0\"?><r a=\"1\">x</r>".getBytes(StandardCharsets.UTF_8);
        // Without an encoding declaration, the "UTF-8" passed as the third argument decodes the
        // bytes.
        assertEquals("1", XmlParser.parseBytes(plain, plain.length, "UTF-8").getAttribute("a"));

        // These bytes are ISO-8859-1 while the argument still says "UTF-8", so the umlauts and the
        // sharp s read back correctly only if the declared encoding is used instead.
        byte[] latin = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><r a=\"M\u00fcller\"><![CDATA[Gr\u00fc\u00dfe]]></r>"
            .getBytes(StandardCharsets.ISO_8859_1);
        XmlElement root = XmlParser.parseBytes(latin, latin.length, "UTF-8");
        assertEquals("M\u00fcller", root.getAttribute("a"));
        assertEquals("Gr\u00fc\u00dfe", root.getText());
    }
}
