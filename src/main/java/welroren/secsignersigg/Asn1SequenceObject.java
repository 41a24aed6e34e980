package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * ASN.1 sequence whose elements are read back as CmsSignedData objects.
 */
public class Asn1SequenceObject extends Asn1Object implements AsnMarker {
    
    protected Sequence elements = new Sequence(true);
    protected boolean derEncoded;

    public Asn1SequenceObject() {
        this(true);
    }
    public Asn1SequenceObject(boolean derEncoded) {
        this.derEncoded = derEncoded;
    }

    /**
     * A raw Sequence element is wrapped in a new CmsSignedData on each call, with this object's
     * derEncoded flag; any other element is cast directly and must already be a CmsSignedData.
     */
    public CmsSignedData getElement(int index) throws ParseException {
        Asn1Object elem = elements.getElement(index);
        boolean isSequence = elem instanceof Sequence;
        if (isSequence)
            return new CmsSignedData((Sequence)elements.getElement(index), derEncoded);
        else
            return (CmsSignedData)elem;
    }
    public int getElementCount() { return elements.size(); }
    @Override
    public byte[] getContent() { return elements.getContent(); }
    @Override
    public void encodeTo (OutputStream output) throws IOException {
        elements.encodeTo (output);
    }

    @Override
    public long getContentLength () {
        return elements.getContentLength();
    }

    @Override
    public long getEncodedLength () {
        return elements.getEncodedLength();
    }
    /**
     * Each element appears on its own lines, indented four spaces more, inside braces.
     */
    @Override
    public String toIndentedString (String linePrefix, boolean prefixFirstLine) throws ParseException {
        String p2 = linePrefix + "    ";
        StringBuilder out = new StringBuilder();
        if (prefixFirstLine) out.append(linePrefix);
        out.append("{\n");
        for (int i=0; i < getElementCount(); ++i)
            out.append (getElement(i).toIndentedString(p2, true) + '\n');
        out.append (linePrefix + "}");
        return out.toString();
    }

}
