/*
 * Carries a single message draft encoded as one nested ASN.1 sequence after the base result-code
 * fields. parse decodes it with decodeDraft and writeFields encodes the current draft with
 * encodeDraft at the same position.
 */
package welroren.secsignersigg;

import java.text.ParseException;

import welroren.mobile.portal.bo.MessageDraft;

public class SetDraftMsg extends PortalDesktopResultCodeMsg {
    private MessageDraft draft;

    public void setDraft(MessageDraft draft) {
        this.draft = draft;
    }

    public SetDraftMsg(int sessionId) {
        super(2068, 1, sessionId);
    }

    @Override
    public int parse(Sequence root) throws ParseException {
        int i = super.parse(root);

        Asn1Object object = root.getElement(i);
        if (!(object instanceof Sequence)) {
            throw new ParseException("Parameter 'draft' is not of type ASNSequenceOrSet", 0);
        }

        i++;
        this.draft = decodeDraft((Sequence)object);

        return i;
    }

    @Override
    public void writeFields(Sequence root) throws ParseException {
        super.writeFields(root);
        // draft comes either from setDraft or from an earlier parse; writeFields encodes whichever
        // value is stored.
        Sequence draftSeqParam = encodeDraft(this.draft);
        root.addElement(draftSeqParam);
    }
}
