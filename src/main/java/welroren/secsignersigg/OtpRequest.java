/*
 * Builds a message with type code 47 on top of ResultCodeResponse, writing two strings as required
 * TeletexStrings after the superclass fields. Two boolean flags travel as tagged objects 122 and
 * 124: applyTagged reads them and writeOptionalFields always writes both, false included. The
 * setters let a caller change the flags before the message is written.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Represents the OTP request message.
 */
public class OtpRequest extends ResultCodeResponse {

    private String primaryValue;
    private String secondaryValue;
    private boolean skipRestoreOtp;
    private boolean sentBySms;

    public OtpRequest(int registryPort, String primaryValue, String secondaryValue) {
        super(registryPort);
        // The type code is assigned after the superclass constructor, which here receives only the
        // port.
        setTypeCode(47);
        this.primaryValue = primaryValue;
        this.secondaryValue = secondaryValue;
    }

    @Override
    public void writeFields(Sequence sequence) throws ParseException {
        super.writeFields(sequence);
        sequence.addElement(new TeletexString(primaryValue));
        sequence.addElement(new TeletexString(secondaryValue));
    }

    @Override
    public void applyTagged(DERTaggedObject tagged) throws ParseException {
        switch (tagged.getTagNumber()) {
            case 122:
                AsnBoolean bool = (AsnBoolean) tagged.asImplicit(1);
                // A null result is logged and the flag keeps its previous value, false unless set
                // earlier.
                if (bool != null) {
                    skipRestoreOtp = bool.getValue();
                } else {
                    Logger.logError("Could parameter tagged as 'asnSkipRestoreOTP' is null.");
                }
                break;
            case 124:
                bool = (AsnBoolean) tagged.asImplicit(1);
                if (bool != null) {
                    sentBySms = bool.getValue();
                } else {
                    Logger.logError("Could parameter tagged as 'asnSentBySms' is null.");
                }
                break;
            default:
                super.applyTagged(tagged);
        }
    }

    @Override
    public void writeOptionalFields(Sequence asn1Sequence) {
        super.writeOptionalFields(asn1Sequence);
        // Unlike most optional fields here, both flags are written unconditionally, so a reader
        // always sees a value for tags 122 and 124.
        asn1Sequence.addElement(new DERTaggedObject(
                AsnBoolean.valueOf(skipRestoreOtp),
                122, true));
        asn1Sequence.addElement(new DERTaggedObject(
                AsnBoolean.valueOf(sentBySms),
                124, true));
    }

    /**
     * Takes effect only if called before writeOptionalFields encodes the message.
     */
    public void setSkipRestoreOtp(boolean skipRestoreOtp) {
        this.skipRestoreOtp = skipRestoreOtp;
    }

    public void setSentBySms(boolean sentBySms) {
        this.sentBySms = sentBySms;
    }
}
