package welroren.secsignersigg;

import java.text.ParseException;

/**
 * This class represents information about a user that wants to log in.
 */
public class UserLoginInfo extends ClientInfo {

    // Required fields
    private String userId;

    // Optional fields
    private String password;

    public UserLoginInfo(int typeCode, int protocolVersion) {
        super(typeCode, protocolVersion);
    }

    @Override
    public int parse(Sequence sequence) throws ParseException {
        int idx = super.parse(sequence);
        Asn1Object o = sequence.getElement(idx++);
        // The user id must be the first element after the ClientInfo fields.
        if (o instanceof TeletexString) {
            userId = o.toString();
        } else {
            throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
        }
        return idx;
    }

    @Override
    public void applyTagged(DERTaggedObject tagged) throws ParseException {
        switch (tagged.getTagNumber()) {
            case 10026:
                TeletexString passwordString = (TeletexString) tagged.asImplicit(12);
                if (passwordString != null) {
                    password = passwordString.toString();
                } else {
                    Logger.logError("Could not parse parameter tagged as 'password'.");
                }
                break;
            default:
                super.applyTagged(tagged);
        }
    }

    @Override
    public void writeFields(Sequence sequence) throws ParseException {
        super.writeFields(sequence);
        // The user id is written unchanged, without the lower-casing that getUserId applies.
        sequence.addElement(new TeletexString(userId));
    }

    @Override
    public void writeOptionalFields(Sequence asn1Sequence) {
        super.writeOptionalFields(asn1Sequence);
        // The password is written only when it was set or parsed.
        if (password != null) {
            asn1Sequence.addElement(new DERTaggedObject(
                    new TeletexString(password),
                    10026, true));
        }
    }

    /**
     * @return the userID, or {@code null} if no valid {@link Asn1Object} containing the user id
     * was found during parsing
     */
    public String getUserId() {
        // Returned in lower case, so callers see ids as case-insensitive while the stored value
        // keeps its case.
        return userId == null ? null : userId.toLowerCase();
    }

    /**
     * @return the password, or {@code null} if no valid {@link Asn1Object} containing the password
     * was found during parsing
     */
    public String getPassword() {
        return password;
    }

}
