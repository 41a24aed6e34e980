/*
 * Adds one optional string, a priority code, to ResultCodeResponse, carried under tag 10010.
 * applyTagged reads it and writeOptionalFields writes it only when set, so a null code produces no
 * tag.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Represents an info message containing a priority code.
 */
public class PriorityCodeMessage extends ResultCodeResponse {

    private String priorityCode;

    public PriorityCodeMessage() {
        // Fixed arguments are passed on; this constructor takes none of its own.
        super(32,1,38);
    }

    @Override
    public void applyTagged(DERTaggedObject tagged) throws ParseException {
        switch (tagged.getTagNumber()) {
            case 10010:
                TeletexString priorityCodeString =
                        (TeletexString) tagged.asImplicit(12);
                // A null result is logged and priorityCode stays null, so it is also left out when
                // the message is written again.
                if (priorityCodeString != null) {
                    priorityCode = priorityCodeString.toString();
                } else {
                    Logger.logError("Could not parse parameter tagged as 'priorityCode'.");
                }
                break;
            default:
                super.applyTagged(tagged);
        }
    }

    @Override
    public void writeOptionalFields(Sequence asn1Sequence) {
        super.writeOptionalFields(asn1Sequence);
        if (priorityCode != null) {
            asn1Sequence.addElement(new DERTaggedObject(
                    new TeletexString(priorityCode),
                    10010, true));
        }
    }

    /**
     * Passing null removes tag 10010 from the next write.
     */
    public void setPriorityCode(String priorityCode) {
        this.priorityCode = priorityCode;
    }

}
