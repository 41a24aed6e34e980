/*
 * Requests the versions of a document, named by a base document id sent as one ASN.1 integer after
 * the base request fields. parse reads that integer at the index the base parse returns, and
 * writeFields appends it in the same place.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class GetDocumentVersionsMsg extends PortalRequestMessage {
    private long baseDocumentId;

    public GetDocumentVersionsMsg(int sessionId, int msgNumber) {
        super(sessionId, msgNumber);
    }

    @Override
    public String getMessageName() {
        return "GetDocumentVersionsMsg";
    }

    @Override
    public int parse(Sequence root) throws ParseException {
        int i = super.parse(root);

        Asn1Object object = root.getElement(i);
        if (!(object instanceof AsnInteger)) {
            throw new ParseException("Parameter 'baseDocumentId' is not of type ASNInteger", 0);
        }

        i++;
        // Stored as a long; the returned index is one past the id, so a base index of 3 gives 4.
        this.baseDocumentId = ((AsnInteger)object).toBigInteger().longValue();

        return i;
    }

    public long getBaseDocumentId() {
        return this.baseDocumentId;
    }

    @Override
    public void writeFields(Sequence root) throws ParseException {
        super.writeFields(root);
        AsnInteger seq = new AsnInteger(BigInteger.valueOf(this.baseDocumentId));
        root.addElement(seq);
    }
}
