/*
 * Result-code reply that can list secSignIds with open portal sessions, as a nested sequence of
 * TeletexStrings after the ResultCodeResponse fields.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Arrays;

public class OpenPortalSessionsMessage extends ResultCodeResponse
{
	private String[] secSignIds;

	public OpenPortalSessionsMessage(int errorCode, String [] secSignIds)
	{
		// Fixes type code 40 and version 1; errorCode is handed to ResultCodeResponse.
		super(40, 1, errorCode);
		this.secSignIds = secSignIds;
	}

	@Override
	public int parse(Sequence seq) throws ParseException
	{
		int pos = super.parse(seq);
		// The id list is optional: writeFields skips it when secSignIds is null, and a sequence
		// that ends here leaves secSignIds unchanged.
		if(pos < seq.size())
		{
			Asn1Object obj = seq.getElement(pos++);
			if (obj instanceof Sequence)
			{
				Sequence list = (Sequence)obj;
				this.secSignIds = new String[list.size()];
				// Each element is turned into text with toString, without checking its ASN.1 type.
				Arrays.setAll(this.secSignIds, i -> list.getElement(i).toString());
			}
			else
			{
				throw new ParseException("Parameter 'secSignIDsWithOpenPortalSessions' is not of type ASNSequenceOrSet", 0);
			}
		}
		return pos;
	}

	@Override
	public void writeFields(Sequence seq) throws ParseException
	{
		//super method writes the message header info
		super.writeFields(seq);
		if (null != this.secSignIds)
		{
			Sequence idSeq = new Sequence(true);
			for(String s : secSignIds)
			{
				idSeq.addElement(new TeletexString(s));
			}
			seq.addElement(idSeq);
		}
	}
}
