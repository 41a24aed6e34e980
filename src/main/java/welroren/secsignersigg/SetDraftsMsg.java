/*
 * Carries several message drafts as one nested ASN.1 sequence, one inner sequence per draft, after
 * the base result-code fields. parse collects the drafts into a temporary list and stores them as
 * an array, and writeFields writes them back in array order.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.MessageDraft;

public class SetDraftsMsg extends PortalDesktopResultCodeMsg {
    private MessageDraft[] drafts;

    public void setDrafts(MessageDraft[] drafts) {
        this.drafts = drafts;
    }

    public SetDraftsMsg(int sessionId) {
        super(2066, 1, sessionId);
    }

    @Override
    public int parse(Sequence root) throws ParseException {
        int i = super.parse(root);

        Asn1Object object = root.getElement(i);
        if (!(object instanceof Sequence)) {
            throw new ParseException("Parameter 'draftsSeq' is not of type ASNSequenceOrSet", 0);
        }

        i++;
        Sequence draftsSeq = (Sequence)object;
        // A fresh list is built and converted at the end, so the stored array is replaced only
        // after every element has been decoded; a type error leaves the previous array in place.
        List<MessageDraft> draftsList = new LinkedList<MessageDraft>();

        for (int j = 0; j < draftsSeq.size(); ++j) {
            object = draftsSeq.getElement(j);
            if (!(object instanceof Sequence)) {
                throw new ParseException("Parameter 'draftSeqParam' is not of type ASNSequenceOrSet", 0);
            }

            MessageDraft md = decodeDraft((Sequence)object);
            draftsList.add(md);
        }

        // An empty sequence yields an empty array, never null.
        this.drafts = draftsList.toArray(new MessageDraft[0]);

        return i;
    }

    @Override
    public void writeFields(Sequence root) throws ParseException {
        super.writeFields(root);
        Sequence draftsSeq = new Sequence(true);

        // A null array, as before any setDrafts or parse, is written as an empty sequence rather
        // than skipped, keeping the slot parse expects.
        if (this.drafts != null) {
            for (MessageDraft md : this.drafts) {
                Sequence draftSeqParam = encodeDraft(md);
                draftsSeq.addElement(draftSeqParam);
            }
        }

        root.addElement(draftsSeq);
    }
}
