/*
 * Transfers address book entries as one nested ASN.1 sequence after the base result-code fields,
 * with each entry encoded as its own inner sequence by the shared encode and decode helpers. parse
 * and writeFields walk the entries in the same order, so an entry list keeps its order when
 * written and read back.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.AddressBookEntry;

public class AddressBookEntriesMsg extends PortalDesktopResultCodeMsg {
    /**
     * setEntries stores the caller's list object itself, so a later parse clears and refills that
     * same list.
     */
    private List<AddressBookEntry> entries = new LinkedList<AddressBookEntry>();

    public AddressBookEntriesMsg(int sessionId) {
        super(2080, 1, sessionId);
    }

    @Override
    public int parse(Sequence root) throws ParseException {
        int i = super.parse(root);

        Asn1Object obj = root.getElement(i);
        if (!(obj instanceof Sequence)) {
            throw new ParseException("Parameter 'seq' is not of type ASNSequenceOrSet", 0);
        }

        i++;
        Sequence seq = (Sequence)obj;

        entries.clear();
        for (int j = 0; j < seq.size(); ++j) {
            Asn1Object o = seq.getElement(j);
            if (!(o instanceof Sequence)) {
                throw new ParseException("Parameter 'seqParam' is not of type ASNSequenceOrSet", 0);
            }

            Sequence entrySeq = (Sequence)o;
            AddressBookEntry entry = decodeAddressBookEntry(entrySeq);
            entries.add(entry);
        }

        // Returns the index past the entry sequence, which is the base index plus one.
        return i;
    }

    @Override
    public void writeFields(Sequence root) throws ParseException {
        super.writeFields(root);

        Sequence entrySeq = new Sequence(true);

        for (AddressBookEntry entry : entries) {
            Sequence seqParam = encodeAddressBookEntry(entry);
            entrySeq.addElement(seqParam);
        }

        root.addElement(entrySeq);
    }

    public void setEntries(List<AddressBookEntry> entries) {
        this.entries = entries;
    }
}
