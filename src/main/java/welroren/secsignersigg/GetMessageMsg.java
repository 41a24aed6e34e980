/*
 * Requests one message by id. After the superclass fields comes a single integer, which parse
 * reads and writeFields writes back at the same position.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class GetMessageMsg extends PortalRequestMessage {
	private long msgId;
	
	public GetMessageMsg(int majorversion,int sessionId) {
		super(majorversion,sessionId);
	}
	
	@Override
	public String getMessageName() {
		return "GetMessageMsg";
	}

	@Override
	public int parse(Sequence seq) throws ParseException {
		int retVal = super.parse(seq);
		int parameterIndex = retVal;
		
		Asn1Object oMsgId = seq.getElement(parameterIndex++);
		if (oMsgId instanceof AsnInteger) {
			// longValue keeps the low 64 bits, so a larger integer is accepted without error.
			msgId = ((AsnInteger) oMsgId).toBigInteger().longValue();
		}
		else {
			throw new ParseException("Parameter 'msgId' is not of type ASNInteger", 0);
		}
		
		return parameterIndex;
	}

	@Override
	public void writeFields(Sequence retVal) throws ParseException {
		super.writeFields(retVal);
		
		retVal.addElement(new AsnInteger(BigInteger.valueOf(msgId)));
	}

	public long getMsgId() {
		return msgId;
	}
	
}
