/*
 * Checks that XPathTransformFilter keeps its method, expression and namespace prefix definitions
 * through Java serialization. It also checks how method numbers map to Filter words: 0 gives
 * intersect, 1 gives subtract and 2 gives union.
 */
package welroren.xml.dsig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

import welroren.xml.XmlNameSpaceDef;

/**
 * The filters of a signature record are copied through an object stream and become the Filter
 * attributes of an XPath Filter 2.0 transform.
 */
class XPathTransformFilterTest {

    @Test
    void filterSurvivesTheObjectStreamCopyAndNamesItsMethod() throws Exception {
        XPathTransformFilter f = new XPathTransformFilter();
        f.setTransformMethod(1);
        f.setXPathExpression("//ds:Signature");
        f.setNameSpacePrefixDefs(new XmlNameSpaceDef[] { new XmlNameSpaceDef("ds", "http://www.w3.org/2000/09/xmldsig#") });

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Writing the array serializes each filter together with its XmlNameSpaceDef array. It
            // fails with NotSerializableException if any of them is not serializable.
            out.writeObject(new XPathTransformFilter[] { f });
        }
        XPathTransformFilter[] copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (XPathTransformFilter[]) in.readObject();
        }

        assertEquals("subtract", copy[0].getTransformMethodString());
        assertEquals("//ds:Signature", copy[0].getXPathExpression());
        assertEquals("ds", copy[0].getNameSpacePrefixDefs()[0].getPrefix());
        // From here on the checks use the original f, so they test only the method-to-word mapping
        // and not the copy.
        f.setTransformMethod(0);
        assertEquals("intersect", f.getTransformMethodString());
        f.setTransformMethod(2);
        assertEquals("union", f.getTransformMethodString());
    }
}
