/*
 * Carries one required nested sequence, turned into PersonalUserData, after the
 * AbstractUserRequest fields. parse builds the object from that element and writeFields converts
 * it back with toAsn.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * This class represents a message from SecSigner which carries personal user data.
 */
public class UserDataMessage extends AbstractUserRequest {

    // Required fields
    private PersonalUserData userData;

    public UserDataMessage(int typeCode, int protocolVersion) {
        super(typeCode, protocolVersion);
    }

    @Override
    public int parse(Sequence sequence) throws ParseException {
        int idx = super.parse(sequence);
        Asn1Object o = sequence.getElement(idx++);
        if (o instanceof Sequence) {
            // The whole nested sequence is one element, so idx advances by one however many
            // entries it holds.
            userData = new PersonalUserData((Sequence)o);
        } else {
            throw new ParseException("Parameter 'userData' is not of type ASNSequenceOrSet", 0);
        }
        return idx;
    }

    @Override
    public void writeFields(Sequence sequence) throws ParseException {
        super.writeFields(sequence);
        // userData is null until parse runs, so writeFields depends on a prior parse.
        sequence.addElement(userData.toAsn());
    }

    public PersonalUserData getUserData() {
        return userData;
    }
}
