/*
 * Requests one draft by its id, which follows the base request fields as a single ASN.1 integer.
 * parse reads it into draftId and writeFields appends it at the same position; getDraftId returns
 * 0 until parse has run.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class GetDraftMsg extends PortalRequestMessage {
    private long draftId;

    public GetDraftMsg(int sessionId, int msgNumber) {
        super(sessionId, msgNumber);
    }

    @Override
    public String getMessageName() {
        return "GetDraftMsg";
    }

    public long getDraftId() {
        return this.draftId;
    }

    @Override
    public int parse(Sequence root) throws ParseException {
        int i = super.parse(root);

        Asn1Object object = root.getElement(i);
        if (!(object instanceof AsnInteger)) {
            throw new ParseException("Parameter 'draftID' is not of type ASNInteger", 0);
        }

        i++;
        // longValue keeps the low 64 bits of the wire integer; the returned index is one past it.
        this.draftId = ((AsnInteger)object).toBigInteger().longValue();

        return i;
    }

    @Override
    public void writeFields(Sequence root) throws ParseException {
        super.writeFields(root);
        AsnInteger seq = new AsnInteger(BigInteger.valueOf(this.draftId));
        root.addElement(seq);
    }
}
