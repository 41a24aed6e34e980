/*
 * Asks for the state of one authentication session, identified by a single ASN.1 integer written
 * right after the base request fields. parse and writeFields read and write that integer at the
 * same position, and getAuthSessionId exposes the parsed value.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class GetAuthSessionStateMsg extends PortalRequestMessage {
    private long authSessionId;

    public GetAuthSessionStateMsg(int sessionId, int msgNumber) {
        super(sessionId, msgNumber);
    }

    @Override
    public String getMessageName() {
        return "GetAuthSessionStateMsg";
    }

    @Override
    public int parse(Sequence root) throws ParseException {
        int i = super.parse(root);

        Asn1Object object = root.getElement(i);
        if (!(object instanceof AsnInteger)) {
            throw new ParseException("Parameter 'authSessionID' is not of type ASNUTF8String", 0);
        }

        i++;
        // longValue keeps the low 64 bits of the wire integer; the returned index is one past it.
        this.authSessionId = ((AsnInteger)object).toBigInteger().longValue();

        return i;
    }

    @Override
    public void writeFields(Sequence root) throws ParseException {
        super.writeFields(root);
        AsnInteger seq = new AsnInteger(BigInteger.valueOf(this.authSessionId));
        root.addElement(seq);
    }

    public long getAuthSessionId() {
        return this.authSessionId;
    }
}
