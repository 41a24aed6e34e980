/*
 * Requests the contents of one folder: a positional ASN.1 integer with the folder id after the
 * base request fields, plus an optional recursive flag carried as a tagged field. parse and
 * writeFields handle the id, while applyTagged and writeOptionalFields handle the flag, which is
 * accepted under tag 0 or 60000 and written under 60000 only when it is true.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class GetFolderContentMsg extends PortalRequestMessage {
    private long folderId;
    private boolean recursive;

    public GetFolderContentMsg(int sessionId, int msgNumber) {
        super(sessionId, msgNumber);
    }

    @Override
    public String getMessageName() {
        return "GetFolderContentMsg";
    }

    @Override
    public int parse(Sequence root) throws ParseException {
        int i = super.parse(root);

        Asn1Object object = root.getElement(i);
        if (!(object instanceof AsnInteger)) {
            throw new ParseException("Parameter 'folderID' is not of type ASNInteger", 0);
        }

        i++;
        // longValue keeps the low 64 bits; the recursive flag is not read here but in applyTagged.
        this.folderId = ((AsnInteger)object).toBigInteger().longValue();

        return i;
    }

    @Override
    public void writeFields(Sequence root) throws ParseException {
        super.writeFields(root);
        AsnInteger seq = new AsnInteger(BigInteger.valueOf(this.folderId));
        root.addElement(seq);
    }

    @Override
    public void applyTagged(DERTaggedObject t) throws ParseException {
        if (t.getTagNumber() == 0 || t.getTagNumber() == 60000) {
            // Tags 0 and 60000 set the flag; other tags go to the base class.
            this.recursive = ((AsnBoolean)t.asImplicit(1)).getValue();
        } else {
            super.applyTagged(t);
        }
    }

    @Override
    public void writeOptionalFields(Sequence root) {
        super.writeOptionalFields(root);
        // When the flag is false nothing is written, so a newly constructed reader reports false
        // from getRecursive.
        if (this.recursive) {
            // Written with tag 60000, which applyTagged also reads.
            DERTaggedObject tagged = new DERTaggedObject(AsnBoolean.valueOf(this.recursive), 60000, true);
            root.addElement(tagged);
        }
    }

    public long getFolderId() {
        return this.folderId;
    }

    public boolean getRecursive() {
        return this.recursive;
    }
}
