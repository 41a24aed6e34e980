/*
 * Parses an extension value made of four accuracy sequences in a fixed order (time, offset, delay,
 * expiration), plus an optional fifth sequence of leap events kept as raw ASN.1 objects. The first
 * four elements must be sequences or the casts fail. getOid ignores the stored OID and always
 * rebuilds the fixed NTP time OID. toIndentedString prints the four values on labelled lines, and
 * prints the leap events in a braced block only when there are any.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * NTP time with offset, delay, expiration and optional leap events
 */
public class NtpTimeExtension extends CertificateExtension
{
    private TimeStampAccuracy2 ntpTime;
    private TimeStampAccuracy2 offset;
    private TimeStampAccuracy2 delay;
    private TimeStampAccuracy2 expiration;
    /**
     * Leap events, read only if the sequence has a fifth element
     */
    private List<Asn1Object> leapEvents;

    public NtpTimeExtension(ObjectIdentifier oid, boolean critical, Asn1Object value)
    {
        this.oid = oid;
        // Created before parsing so the list is empty rather than null when there is no fifth
        // element.
        this.leapEvents = new ArrayList<Asn1Object>();
        this.critical = critical;
        this.value = value;
        Sequence seq = (Sequence)value;
        this.ntpTime = new TimeStampAccuracy2((Sequence)seq.getElement(0));
        this.offset = new TimeStampAccuracy2((Sequence)seq.getElement(1));
        this.delay = new TimeStampAccuracy2((Sequence)seq.getElement(2));
        this.expiration = new TimeStampAccuracy2((Sequence)seq.getElement(3));
        // Elements after the fifth are ignored.
        if (seq.size() > 4)
        {
            Sequence evs = (Sequence)seq.getElement(4);
            for (int i=0; i < evs.size(); ++i)
            {
                this.leapEvents.add(evs.getElement(i));
            }
        }
    }

    @Override
    public ObjectIdentifier getOid()
    {
        // A new ObjectIdentifier is built from the fixed DER constant on each call, whatever OID
        // the constructor received.
        return ObjectIdentifier.fromDer(ObjectIdentifier.NTP_TIME);
    }

    @Override
    public String toIndentedString(String initialIndent, boolean indentFirstLine) throws ParseException
    {
        String indent = initialIndent + "    ";
        StringBuilder out = new StringBuilder();
        if (indentFirstLine)
            out.append(initialIndent);
        out.append("{\n");
        out.append(indent);
        out.append("NTP time = ");
        // Passing false keeps each value on its label's line; indent is passed for any
        // continuation lines.
        out.append(this.ntpTime.toIndentedString(indent, false) + '\n');
        out.append(indent);
        out.append("offset = ");
        out.append(this.offset.toIndentedString(indent, false) + '\n');
        out.append(indent);
        out.append("delay = ");
        out.append(this.delay.toIndentedString(indent, false) + '\n');
        out.append(indent);
        out.append("expiration = ");
        out.append(this.expiration.toIndentedString(indent, false) + '\n');
        if (!this.leapEvents.isEmpty())
        {
            out.append(indent + "leap events\n" + indent + "{\n");
            for (Iterator<Asn1Object> i = this.leapEvents.iterator(); i.hasNext();)
                out.append(i.next().toIndentedString(indent, true) + "\n");
            out.append(indent + "}\n");            
        }
        out.append(initialIndent + "}");
        return out.toString();
    }

}
