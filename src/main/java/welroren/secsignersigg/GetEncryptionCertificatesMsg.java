/*
 * Requests encryption certificates for a list of ids, sent as one nested ASN.1 sequence of string
 * elements after the base request fields. parse clears and refills the id list from that sequence
 * and writeFields rebuilds the sequence from the list in order. getSecSignIds returns the live
 * list, and filling that list is the only shown way to set the ids before writeFields.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class GetEncryptionCertificatesMsg extends PortalRequestMessage {
    private List<String> secSignIds = new LinkedList<String>();

    public GetEncryptionCertificatesMsg(int sessionId, int msgNumber) {
        super(sessionId, msgNumber);
    }

    @Override
    public String getMessageName() {
        return "GetEncryptionCertificatesMsg";
    }

    @Override
    public int parse(Sequence root) throws ParseException {
        int i = super.parse(root);

        Asn1Object object = root.getElement(i);
        if (!(object instanceof Sequence)) {
            throw new ParseException("Parameter 'secSignIdsSeq' is not of type ASNSequenceOrSet", 0);
        }

        i++;
        Sequence params = (Sequence)object;

        // Each element must be a TeletexString; the first element of another type aborts the
        // parse, leaving the ids read so far in the list.
        this.secSignIds.clear();
        for (int j = 0; j < params.size(); ++j) {
            object = params.getElement(j);
            if (!(object instanceof TeletexString)) {
                throw new ParseException("Parameter 'seqParam' is not of type ASNUTF8String", 0);
            }
            this.secSignIds.add(object.toString());
        }

        return i;
    }

    @Override
    public void writeFields(Sequence root) throws ParseException {
        super.writeFields(root);

        Sequence secSignIdSeq = new Sequence(true);
        for (String id : secSignIds) {
            secSignIdSeq.addElement(new TeletexString(id));
        }

        root.addElement(secSignIdSeq);
    }

    public List<String> getSecSignIds() {
        return this.secSignIds;
    }
}
