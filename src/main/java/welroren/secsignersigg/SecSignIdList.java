/*
 * Encodes a list of IDs with optional display names as one nested sequence after the parent's
 * fields, under type code 64. Each entry is an inner sequence holding the ID and, when present,
 * the name. parse rebuilds two parallel arrays of equal length from it.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class SecSignIdList extends ResultCodeResponse
{
    private String[] secSignIds;
    private String[] secSignNames;

    public SecSignIdList(int version, String[] secSignIds, String[] secSignNames)
    {
        super(version);
        setTypeCode(64);
        this.secSignIds = secSignIds;
        this.secSignNames = secSignNames;
    }

    @Override
    public void writeFields(Sequence seq) throws ParseException
    {
        super.writeFields(seq);

        // Fill asnSecSignIds
        Sequence q = new Sequence(true);
        // secSignNames is indexed with the same i, so it must be non-null and at least as long as
        // secSignIds. A null or empty ID array still writes an empty outer sequence, which parses
        // back as two zero-length arrays.
        if (null != secSignIds && secSignIds.length > 0) {
            for (int i=0;i<secSignIds.length;i++) {
                Sequence curSequence = new Sequence(true);
                curSequence.addElement(new TeletexString(secSignIds[i]));
                if (secSignNames[i] != null) {
                    curSequence.addElement(new TeletexString(secSignNames[i]));
                }
                q.addElement(curSequence);
            }
        }

        seq.addElement(q);
    }

    @Override
    public int parse(Sequence sequence) throws ParseException
    {
        int offset = super.parse(sequence);
        Asn1Object obj = sequence.getElement(offset++);

        if (obj instanceof Sequence) {
            secSignIds = new String[((Sequence)obj).size()];
            secSignNames = new String[((Sequence)obj).size()];

            for (int i=0;i<((Sequence)obj).size();i++) {
                Sequence curSequence = (Sequence)((Sequence)obj).getElement(i);
                secSignIds[i] = curSequence.getElement(0).toString();
                // An entry with exactly two elements supplies a name, and any other size leaves
                // that slot null; for example, an entry holding only an ID gives a null name.
                if (curSequence.size() == 2) {
                    secSignNames[i] = curSequence.getElement(1).toString();
                }
            }
        } else {
            throw new ParseException("Parameter 'secSignIdsSeq' is not of type ASNSequenceOrSet", 0);
        }

        return offset;
    }
}
