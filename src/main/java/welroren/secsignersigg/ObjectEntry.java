/*
 * Reads and writes one indirect object, a value framed by an object number, a generation and the
 * keywords obj and endobj. parseIndirectObject walks the tokens in that order, rejects a bad
 * header with a ParseException, and only logs a bad trailer. The object number and generation are
 * stored both on the entry and on its value, so both report the same id. writeTo, copy and equals
 * keep that header together with the value.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * Parser for Object Entries (indirect objects, type IndObjs).
 */
public class ObjectEntry extends PdfObjectBase {

    public static ObjectEntry parseIndirectObject(
        ByteArrayBitInputStream bIn,
        PdfDocumentBase pdf, boolean partial) throws ParseException {

        final Tokenizer parser = new Tokenizer(bIn);

        // The header must be two non-negative integers and then obj. A number token such as 1.5
        // parses to a non-integer, so objNum stays -1 and parsing stops.
        parser.nextToken();
        int objNum = -1;
        if (parser.tokenType == -3) {
            final PdfNumber o = PdfNumber.parse(parser.tokenText);
            if (o instanceof PdfInteger) {
                objNum = o.intValue();
            }
        }
        if (objNum < 0) {
            throw new ParseException(
                "PDF object tokenizer found type '" + parser.tokenType
                    + "'='" + parser.tokenText
                    + "' where an object number was expected at offset "
                    + parser.tokenOffset, 0);
        }
        parser.nextToken();

        int objVer = -1;
        if (parser.tokenType == -3) {
            final PdfNumber o = PdfNumber.parse(parser.tokenText);
            if (o instanceof PdfInteger) {
                objVer = o.intValue();
            }
        }
        if (objVer < 0) {
            throw new ParseException(
                "PDF object tokenizer found type '" + parser.tokenType
                    + "'='" + parser.tokenText
                    + "' where an object generation was expected", 0);
        }
        parser.nextToken();

        // The obj keyword must have the same token type that the two numbers were checked against,
        // as well as the text obj.
        if (parser.tokenType != -3) {
            throw new ParseException(
                "PDF object tokenizer found type '" + parser.tokenType
                    + "'='" + parser.tokenText
                    + "' where an object start tag was expected", 0);
        }

        final String str = parser.tokenText;

        if (!"obj".equals(str)) {
            throw new ParseException("Found '" + str + "' where 'obj' was expected", 0);
        }

        final PdfObject obj = PdfObject.parse(parser, bIn, pdf, true, false, false, partial);
        final ObjectEntry rv = new ObjectEntry(obj, objNum, objVer);

        // A bad trailer does not fail the parse: extra tokens are skipped up to endobj, and the
        // already built entry is still returned.
        parser.nextToken();
        if (parser.tokenType != -3) {
            Logger.logWarning("PDF object tokenizer found type " + parser.tokenType + " where an endobj was expected (obj=" + objNum + ")");
            while (!"endobj".equals(parser.tokenText)) {
                parser.nextToken();
            }
        }
        final String endstr = parser.tokenText;
        // This is reached when the token has the expected type but other text; it only logs a
        // warning.
        if (!"endobj".equals(endstr)) {
            Logger.logWarning("Found '" + endstr + "' where 'endobj' was expected for object " + objNum);
        }
        parser.close();
        return rv;
    }

    private PdfObject value;

    /**
     * Constructor.
     *
     * @param v the object
     */
    public ObjectEntry(PdfObject v) {
        super();
        this.value = v;
        if (v != null) {
            this.objectNumber = v.getObjectNumber();
            generation = v.getGeneration();
        }

    }

    /**
     * Constructor.
     *
     * @param v   the object
     * @param num its object-number
     * @param ver its generation
     */
    public ObjectEntry(PdfObject v, int num, int ver) {
        super();
        this.value = v;
        // The value is stamped with the same id as the entry, so that getObjectNumber on the value
        // agrees with this entry.
        if (value != null) {
            this.value.setObjectId(num, ver);
        }

        objectNumber = num;
        generation = ver;
    }

    /**
     * The value of the object.
     *
     * @return the object
     */
    public PdfObject getValue() {
        return value;
    }

    /**
     * Writes out a string representation.
     *
     * @return the string
     */
    public String toString() {
        return objectNumber + " " + generation + " obj";
    }

    /**
     * Writes the object header, the value and the end tag to the stream.
     */
    public void writeTo(OutputStream dos, PdfEncryption crypt) throws IOException {
        final String txt = objectNumber + " " + generation + " obj\n";
        dos.write(txt.getBytes(StandardCharsets.UTF_8));
        // An entry without a value is still written as a full object, with an empty dictionary as
        // its body.
        if (value != null) {
            value.writeTo(dos, crypt);
        } else {
            dos.write("<<>>\n".getBytes(StandardCharsets.UTF_8));
        }
        dos.write("\nendobj\n".getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public ObjectEntry copy() {
        // The copy keeps the object number and generation, so it stands for the same indirect
        // object.
        return new ObjectEntry(value.copy(), objectNumber, generation);
    }


    public boolean equals(Object obj) {
        if (obj instanceof ObjectEntry) {
            final ObjectEntry r = (ObjectEntry) obj;
            // Two entries are equal only when the number, the generation and the value all match.
            return objectNumber == r.objectNumber
                && generation == r.generation
                && value.equals(r.value);
        } else {
            return false;
        }
    }

    public boolean isType(String name) {
        return false;
    }
}
