/*
 * AsnMessage with type code 1003 and version 1 whose body is two integers: a result code, then a
 * missing share count. No parent fields come before them, and parse and writeFields keep that
 * order.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Contains a result code and the number of missing shares.
 */
public class ShareCountResult extends AsnMessage {

	private int resultCode;
	private int missingShareCount;
	
	public ShareCountResult(int resultCode, int missingShareCount) {
		super(1003, 1);
		this.resultCode = resultCode;
		this.missingShareCount = missingShareCount;
	}
	
	@Override
    public int parse(Sequence requestSequence) throws ParseException
	{
		int pos = super.parse(requestSequence);
		

		
		// ---- Get the result code.
		Asn1Object object = requestSequence.getElement(pos++);
		
		if (object instanceof AsnInteger)
			resultCode = ((AsnInteger)object).toBigInteger().intValue();
		else
			throw new ParseException("Parameter 'resultCode' is not of type ASNInteger", 0);
		
		// ---- Get the missing share count.
		object = requestSequence.getElement(pos++);
		
		if (object instanceof AsnInteger)
			missingShareCount = ((AsnInteger)object).toBigInteger().intValue();
		else
			throw new ParseException("Parameter 'missingShareCount' is not of type ASNInteger", 0);
		
		return pos;
	}	
	
	@Override
	public void writeFields(Sequence requestSequence)
		throws ParseException
	{
		super.writeFields(requestSequence);
		
		requestSequence.addElement(new AsnInteger(BigInteger.valueOf(resultCode)));
		
		requestSequence.addElement(new AsnInteger(BigInteger.valueOf(missingShareCount)));
	}
}
