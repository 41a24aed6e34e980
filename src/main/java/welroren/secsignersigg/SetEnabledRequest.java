/*
 * Adds one mandatory boolean, the enable flag, after the parent's fields; it is false until parse
 * reads it.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class SetEnabledRequest extends AbstractUserRequest
{
    private boolean enable;

    public SetEnabledRequest(int tag, int version)
    {
        super(tag,version);
    }

    @Override
    public int parse(Sequence sequence) throws ParseException
    {
        int offset = super.parse(sequence);

        // The catch wraps every exception from this block, including the ParseException for a
        // wrong type thrown inside. A wrong type therefore reports as "Could not decode required
        // parameter: Parameter 'enable' is not of type ASNBoolean".
        try {
            Asn1Object obj = sequence.getElement(offset++);
            if (obj instanceof AsnBoolean) {
                this.enable = ((AsnBoolean)obj).getValue();
            } else {
                throw new ParseException("Parameter 'enable' is not of type ASNBoolean", 0);
            }
        } catch (Exception e) {
            throw new ParseException("Could not decode required parameter: " + e.getMessage(), 0);
        }

        return offset;
    }

    @Override
    public void writeFields(Sequence seq) throws ParseException
    {
        super.writeFields(seq);
        seq.addElement(AsnBoolean.valueOf(enable));
    }

    public boolean getEnable()
    {
        return enable;
    }
}
