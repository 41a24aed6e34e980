/*
 * Requests folders with an optional boolean flag carried as a tagged field rather than a
 * positional one. applyTagged takes the flag from tag 0 or 71000 and passes other tags to the base
 * class, and writeOptionalFields writes it only when it is true.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class GetDonoredFoldersMsg extends PortalRequestMessage {
    private boolean donored;

    public GetDonoredFoldersMsg(int sessionId, int msgNumber) {
        super(sessionId, msgNumber);
    }

    @Override
    public String getMessageName() {
        return "GetDonoredFoldersMsg";
    }

    @Override
    public void applyTagged(DERTaggedObject t) throws ParseException {
        if (t.getTagNumber() == 0 || t.getTagNumber() == 71000) {
            // Tags 0 and 71000 set the flag; other tags go to the base class.
            this.donored = ((AsnBoolean)t.asImplicit(1)).getValue();
        } else {
            super.applyTagged(t);
        }
    }

    @Override
    public void writeOptionalFields(Sequence root) {
        super.writeOptionalFields(root);
        // A false flag is not written, so a newly constructed reader that sees no such tag reports
        // false from getDonored.
        if (this.donored) {
            // Written with tag 71000, the same tag applyTagged reads.
            DERTaggedObject tagged = new DERTaggedObject(AsnBoolean.valueOf(this.donored), 71000, true);
            root.addElement(tagged);
        }
    }

    public boolean getDonored() {
        return this.donored;
    }
}
