/*
 * User request that can carry a list of claim strings as a nested sequence after the inherited
 * fields. Parsing builds the list only when a further element exists. Writing emits the nested
 * sequence only when the list is non-null, so an absent list stays absent on a round trip.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class ClaimListMessage extends AbstractUserRequest {
    private List<String> claims;

    public ClaimListMessage(int typeCode, int version) {
        super(typeCode, version);
    }

    @Override
    public int parse(Sequence bytecode) throws ParseException {
        int index = super.parse(bytecode);

        if (index < bytecode.size()) {
            Asn1Object object = bytecode.getElement(index++);
            if (object instanceof Sequence) {
                Sequence sequence = (Sequence) object;
                // Each inner element becomes text through toString, whatever its ASN.1 type; an
                // empty inner sequence gives an empty list, not null.
                claims = new ArrayList<String>(sequence.size());
                for (int i = 0; i < sequence.size(); i++) {
                    claims.add(sequence.getElement(i).toString());
                }
            } else
                throw new ParseException("Parameter 'claims' is not of type ASNSequenceOrSet", 0);
        }

        return index;
    }

    @Override
    public void writeFields(Sequence bytecode) throws ParseException {
        super.writeFields(bytecode);

        // A null list writes nothing, which matches parse treating a missing trailing element as
        // no claims.
        if (null != claims) {
            Sequence listSeq = new Sequence(true);
            for (String claim : claims) {
                listSeq.addElement(new TeletexString(claim));
            }

            bytecode.addElement(listSeq);
        }
    }

    /**
     * @return the claims
     */
    public List<String> getClaims() {
        // Returns the list itself, so a caller's changes show up in what writeFields later emits;
        // null if no claims were parsed.
        return claims;
    }
}
