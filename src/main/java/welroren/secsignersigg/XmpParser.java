/*
 * Turns an XMP packet string into an element tree. It strips the outer xpacket wrapper and removes
 * any other processing instructions. It then adds an XML 1.0 UTF-8 declaration and parses the
 * result as UTF-8 bytes.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

public class XmpParser extends XmlParser {

    public static XmlElement parseXmp(String xmpStr) throws ParseException {
        int start = 0;
        int end = 0;

        start = xmpStr.indexOf("<?xpacket");
        if (0 <= start) {
            end = xmpStr.indexOf("?>", start);
            if (0 > end) {
                throw new ParseException("End of XMP version tag not found", 0);
            }
        }

        // Remove the xpacket wrapper from xmpStr.
        end = xmpStr.indexOf("?>");
        start = xmpStr.lastIndexOf("<?xpacket");
        // The body lies between the first "?>" and the last "<?xpacket". For "<?xpacket
        // a?><x/><?xpacket b?>", end is 12 and start is 18, so substring(14, 18) gives "<x/>". A
        // lone header puts start before end, which throws.
        if (end > -1 && start > -1) {
            if (start < end) {
                throw new ParseException("End of XMP packet not found", start);
            }
            xmpStr = xmpStr.substring(end + 2, start);
        }

        // Remove intermediate PIs, if there.
        while (-1 < (start = xmpStr.indexOf("<?"))) {
            end = xmpStr.indexOf("?>", start);
            if (end > -1 && end > start) {
                // Each pass cuts one instruction out of the string, so the loop ends once no "<?"
                // is left.
                xmpStr = xmpStr.substring(0, start) + xmpStr.substring(end + 2);
            } else {
                throw new ParseException("End of XMP processing instruction not found", start);
            }
        }

        // The declaration states UTF-8, which matches the charset used to decode, so parseDecoded
        // does not decode the bytes again.
        String newXmpHead = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.lineSeparator();
        newXmpHead += xmpStr.trim();
        xmpStr = newXmpHead;

        // The metadata is parsed as a UTF-8 XML document with its own XML declaration.
        return XmlParser.parseUtf8(xmpStr.getBytes(StandardCharsets.UTF_8));
    }
}
