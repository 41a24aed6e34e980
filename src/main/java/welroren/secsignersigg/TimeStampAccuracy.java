/*
 * Represents a time-stamp accuracy as seconds, milliseconds and microseconds, kept both as int
 * fields and as an ASN.1 SEQUENCE. Building from values checks the sub-second parts and adds only
 * positive parts to the sequence. Parsing reads whichever parts are present and leaves the others
 * at 0. The encoding methods delegate to the sequence.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * A utility class to deal with TimeStampAccuracys.
 */
public class TimeStampAccuracy extends Asn1Object 
        implements AsnMarker {
    
    
    /**
     * Encoded form used by all the encoding methods; the int fields are read only by the getters
     * and toIndentedString.
     */
    private Sequence sequence;
    private int seconds;
    private int milliSeconds;
    private int microSeconds;
    
    /**
     * Creates a new TimeStampAccuracy SEQUENCE.
     * @param seconds The seconds.
     * @param milliSeconds Milliseconds (optional, between 0 and 999).
     * @param microSeconds Microseconds (optional, between 0 and 999).
     * @throws ParseException If milliseconds or microseconds are out of range.
     */
    public TimeStampAccuracy(int seconds, int milliSeconds, int microSeconds) 
            throws ParseException {
        sequence = new Sequence(true);

        // Both sub-second parts must lie in 0..999; a 0 passes and means that part is left out of
        // the sequence. seconds gets no range check at all.
        if (microSeconds < 0 || microSeconds > 999)
            throw new ParseException("Accuracy: mirco seconds out of range [1..999]", 0);
        if (milliSeconds < 0 || milliSeconds > 999)
            throw new ParseException("Accuracy: milli seconds out of range [1..999]", 0);
        this.seconds = seconds;
        this.milliSeconds = milliSeconds;
        this.microSeconds = microSeconds;

        // add the elements to the sequence
        if (seconds > 0)
            sequence.addElement(new AsnInteger(new BigInteger("" + this.seconds)));
        // As with seconds, a part that is not positive is omitted: (0, 500, 0) gives a sequence
        // holding only the [0]-tagged millisecond integer, and (0, 0, 0) an empty sequence. A
        // negative seconds is stored in the field but never encoded.
        if (milliSeconds > 0)
            sequence.addElement(new DERTaggedObject(new AsnInteger(new BigInteger("" + this.milliSeconds)), 0, false));
        if (microSeconds > 0)
            sequence.addElement(new DERTaggedObject(new AsnInteger(new BigInteger("" + this.microSeconds)), 1, false));
    }

    /**
     * Creates a new TimeStampAccuracy from the Sequence structure.
     *
     * @param asn1Seq The Sequence structure with the TimeStampAccuracy data.
     * @throws java.text.ParseException
     */
    public TimeStampAccuracy(Sequence asn1Seq) 
            throws ParseException {
        this.sequence = asn1Seq;
        // Element order is not checked: untagged elements set seconds, tagged ones are dispatched
        // by tag number, and a repeated element overwrites the earlier value. Parts that are
        // absent stay 0.
        for (int i = 0; i < asn1Seq.size(); ++i) {
            Asn1Object el = asn1Seq.getElement(i);
            if (el instanceof DERTaggedObject) {
                DERTaggedObject taggedObject = ((DERTaggedObject) el);
                // 2: the universal INTEGER tag
                AsnInteger integer = 
                    (AsnInteger) taggedObject.asImplicit(2);
                // The asImplicit cast above runs for every tagged element, so its content must
                // read as an INTEGER even for tag numbers other than 0 and 1, which this switch
                // then ignores.
                switch (taggedObject.getTagNumber()) {
                    case 0:
                        // intValue keeps only the low 32 bits, so the range check sees the
                        // truncated value.
                        milliSeconds = integer.toBigInteger().intValue();
                        if (milliSeconds < 0 || milliSeconds > 999)
                            throw new ParseException("Accuracy: milli seconds out of range [1..999]", 0);
                        break;
                    case 1:
                        microSeconds = integer.toBigInteger().intValue();
                        if (microSeconds < 0 || microSeconds > 999)
                            throw new ParseException("Accuracy: micro seconds out of range [1..999]", 0);
                        break;
                }
            } else {
                // Any untagged element must be an AsnInteger, or the cast throws
                // ClassCastException.
                AsnInteger integer = (AsnInteger) el;
                seconds = integer.toBigInteger().intValue();
            }            
        }
    }   

    /**
     * Returns the seconds.
     * @return 
     */
    public int getSeconds() {
        return seconds;
    }
    
    /**
     * Returns the milli seconds.
     * @return 
     */
    public int getMilliSeconds() {
        return milliSeconds;
    }

    /**
     * Returns the micro seconds.
     * @return 
     */
    public int getMicroSeconds() {
        return microSeconds;
    }

    @Override
    public byte[] getContent() {
        return sequence.getContent();
    }

    @Override
    public void encodeTo(OutputStream os) throws IOException {
        sequence.encodeTo(os);
    }

    @Override
    public long getContentLength() {
        return sequence.getContentLength();
    }

    @Override
    public long getEncodedLength() {
        return sequence.getEncodedLength();
    }

    @Override
    public String toIndentedString(String indent, boolean firstIndent) {
        String indent2 = indent + "    ";
        StringBuilder sb = new StringBuilder();
        if (firstIndent)
            sb.append(indent);
        sb.append("{\n");
        // All three parts are printed, zeros included, so a part absent from the sequence shows as
        // 0.
        sb.append(indent2 + "seconds = " + getSeconds() + 
                '\n');
        sb.append(indent2 + "milli seconds = " + getMilliSeconds() + 
                '\n');
        sb.append(indent2 + "micro seconds = " + getMicroSeconds() + 
                '\n');
        sb.append(indent + "}");
        return sb.toString();
    }
}
