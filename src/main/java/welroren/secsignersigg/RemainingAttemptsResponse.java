/*
 * Adds one mandatory integer, the remaining attempts, after the parent's fields, passing 24 and 1
 * to the parent's three-argument constructor.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Response which contains the remaining attempts for an user.
 */
public class RemainingAttemptsResponse extends ResultCodeResponse
{
    private int remainingAttempts;

    public RemainingAttemptsResponse(int version)
    {
        // The one-argument form starts the count at -1 until parse replaces it.
        this(version,-1);
    }

    public RemainingAttemptsResponse(int version,int remainingAttempts)
    {
        super(24,1,version);
        this.remainingAttempts = remainingAttempts;
    }

    @Override
    public int parse(Sequence sequence) throws ParseException
    {
        int offset = super.parse(sequence);

        // here we read the remaining attempts
        Asn1Object obj = sequence.getElement(offset++);
        if (obj instanceof AsnInteger) {
            // intValue keeps the low 32 bits, so an encoded 4294967301 (2^32 + 5) would read as 5.
            remainingAttempts = ((AsnInteger)obj).toBigInteger().intValue();
        } else {
            throw new ParseException("Parameter 'remainingAttempts' is not of type ASNInteger", 0);
        }
        return offset;
    }

    @Override
    public void writeFields(Sequence seq) throws ParseException
    {
        super.writeFields(seq);
        // The count is always written, including the initial -1 if parse never ran.
        seq.addElement(new AsnInteger(BigInteger.valueOf(remainingAttempts)));
    }
}
