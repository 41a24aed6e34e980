/*
 * Base for server responses that carry an integer result code, read and written as a positional
 * AsnInteger right after the fields of ClientInfo. Optional values travel as tagged objects: tag
 * 100 is a server message, 101 its type as an enumerated value, and 120 an e-mail address. The
 * subclasses shown extend parse, applyTagged, writeFields and writeOptionalFields by calling the
 * superclass first, so the result code comes before their own fields. errorMessage turns known
 * result codes into symbolic names.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class ResultCodeResponse extends ClientInfo {
    private int resultCode;
    private String serverMessage;
    /**
     * Starts at 0 and is written only alongside serverMessage.
     */
    private int serverMessageType = 0;
    private String emailAddress;

    public ResultCodeResponse(int resultCode) {
        // Uses type code 0 and version 1; subclasses such as the status and certificate messages
        // set their own type code afterwards.
        this(0, 1, resultCode);
    }

    public ResultCodeResponse(int typeCode, int version) {
        // The result code stays 0 until parse or the three-argument constructor sets it.
        this(typeCode, version, 0);
    }

    public ResultCodeResponse(int typeCode, int version, int resultCode) {
        super(typeCode, version);
        this.resultCode = resultCode;
    }

    @Override
    public int parse(Sequence bytecode) throws ParseException {
        int index = super.parse(bytecode);

        // The result code is expected directly after the inherited fields; any element type other
        // than an integer aborts parsing.
        Asn1Object obj = bytecode.getElement(index++);
        if (obj instanceof AsnInteger) {
            // intValue keeps only the low 32 bits of the BigInteger, so a value outside the int
            // range wraps around instead of failing.
            resultCode = ((AsnInteger) obj).toBigInteger().intValue();
        } else
            throw new ParseException("Parameter 'resultCode' is not of type ASNInteger", 0);

        return index;
    }

    @Override
    public void applyTagged(DERTaggedObject object) throws ParseException {
        TeletexString ts;
        AsnEnumerated enumerated;

        // Handles only tags 100, 101 and 120; a value that cannot be read is logged and the field
        // keeps its previous value.
        switch (object.getTagNumber()) {
            case 100:
                ts = (TeletexString) object.asImplicit(12);
                if (ts != null) {
                    this.serverMessage = ts.toString();
                } else
                    Logger.logError("Could not parse parameter tagged as 'serverMessage'.");
                break;

            case 101:
                // Tag 101 is read as an enumerated value, universal tag 10, not as a string; a
                // null result logs an error and leaves the default of 0.
                enumerated = (AsnEnumerated) object.asImplicit(10);
                if (enumerated != null) {
                    this.serverMessageType = enumerated.toBigInteger().intValue();
                } else
                    Logger.logError("Could not parse parameter tagged as 'serverMessageType'.");
                break;

            case 120:
                ts = (TeletexString) object.asImplicit(12);
                if (ts != null) {
                    this.emailAddress = ts.toString();
                } else
                    Logger.logError("Could not parse parameter tagged as 'emailAddress'.");
                break;

            default:
                // Unrecognised tags go on to ClientInfo.
                super.applyTagged(object);
        }
    }

    @Override
    public void writeFields(Sequence bytecode) throws ParseException {
        super.writeFields(bytecode);

        // Written positionally so that parse finds it at the same index.
        bytecode.addElement(new AsnInteger(BigInteger.valueOf(resultCode)));
    }

    @Override
    public void writeOptionalFields(Sequence bytecode) {
        super.writeOptionalFields(bytecode);

        // The message type is written only together with a message. A type set without a message
        // is not sent, and a parsed tag 101 without tag 100 is kept in the field but not written
        // back.
        if (this.serverMessage != null) {
            bytecode.addElement(new DERTaggedObject(new TeletexString(this.serverMessage), 100, true));
            bytecode.addElement(new DERTaggedObject(new AsnEnumerated(BigInteger.valueOf(this.serverMessageType)), 101, true));
        }

        if (this.emailAddress != null) {
            bytecode.addElement(new DERTaggedObject(new TeletexString(this.emailAddress), 120, true));
        }
    }

    /**
     * @param serverMessage the serverMessage to set
     */
    public void setServerMessage(String serverMessage) {
        this.serverMessage = serverMessage;
    }

    /**
     * @param serverMessageType the serverMessageType to set
     */
    public void setServerMessageType(int serverMessageType) {
        this.serverMessageType = serverMessageType;
    }

    /**
     * @param emailAddress the emailAddress to set
     */
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * Looks up the symbolic name of a result code. For example, errorMessage(31) returns
     * "SESSION_EXPIRED", and a code with no case, such as 11 or 35, returns an empty string rather
     * than null.
     */
    public static String errorMessage(int code) {
        switch (code) {
            case -1:
                return "OTHER_ERROR";
            case 0:
                return "OK";
            case 1:
                return "UNSUPPORTED_MESSAGE_TYPE";
            case 2:
                return "UNEXPECTED_MESSAGE";
            case 3:
                return "SECSIGN_APP_VERSION_TOO_OLD";
            case 4:
                return "ANONYMOUS_IDENTITY";
            case 5:
                return "CR_AUTHENTICATION_FAILED";
            case 6:
                return "DEVICE_ID_INVALID";
            case 7:
                return "KEY_ID_INVALID";
            case 8:
                return "CONTINUOUS_FAILURES_EXCEEDED";
            case 9:
                return "OVERALL_FAILURES_EXCEEDED";
            case 10:
                return "KEYCHANGE_FAILURES_EXCEEDED";
            case 20:
                return "DUPLICATE_USER_ID";
            case 21:
                return "USER_ID_NOT_FOUND";
            case 22:
                return "NO_SESSION_PENDING";
            case 23:
                return "ID_LOCKED";
            case 24:
                return "ID_IRRECOVERABLY_LOCKED";
            case 25:
                return "READY";
            case 30:
                return "SESSION_ID_NOT_FOUND";
            case 31:
                return "SESSION_EXPIRED";
            case 32:
                return "SESSION_SUSPENDED";
            case 33:
                return "SESSION_CANCELLED";
            case 34:
                return "SESSION_NOT_VALID_FOR_USER";
            case 36:
                return "SESSION_INVALID";
            case 37:
                return "SESSION_DENIED";
            case 38:
                return "FROZEN_ID_UNLOCKED";
            case 39:
                return "USER_ID_FROZEN";
            case 40:
                return "INVALID_SECSIGNID_USERNAME";
            case 100:
                return "SERVER_IN_MAINTENANCE_MODE";
            case 101:
                return "REQUEST_DENIED";
            case 102:
                return "IAP_RECEIPT_VALIDATION_FAILED";
            case 103:
                return "RESTORATION_CODE_WRONG";
            case 104:
                return "EMAIL_ADDRESS_MISSING";
            case 105:
                return "RESTORATION_CODE_TOO_OLD";
            case 106:
                return "NO_RESTORATION_CODE_SET";
            case 107:
                return "CANNOT_DELETE_CURRENT_DEVICE";
            case 108:
                return "CANNOT_SEND_EMAIL";
            case 200:
                return "SIGNING_IS_DISABLED";
            case 300:
                return "LDAP_PASSWORD_WRONG";
            case 301:
                return "LDAP_PASSWORD_MISSING";
            case 302:
                return "LDAP_PASSWORD_GIVEN";
            case 303:
                return "PASSWORD_POLICY_NOT_FOUND";
            case 304:
                return "LDAP_USER_NOT_IN_GROUP";
            default:
                return "";
        }
    }
}
