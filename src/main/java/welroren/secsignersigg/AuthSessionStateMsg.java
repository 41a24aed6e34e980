/*
 * Reports the state of an authentication session as an integer, optionally followed by a user name
 * and an opaque session byte string. parse treats the two trailing fields as present whenever the
 * root holds more elements after the state, and writeFields emits them only when a user name is
 * set, so the user name acts as the switch for both fields. Both methods keep the order state,
 * name, session bytes.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

public class AuthSessionStateMsg extends PortalDesktopResultCodeMsg {
    private int authSessionState;
    private byte[] portalDesktopSessionId;
    private String secSignIdUserName;

    public AuthSessionStateMsg(int sessionId) {
        super(2003, 1, sessionId);
    }

    @Override
    public int parse(Sequence root) throws ParseException {
        int i = super.parse(root);

        Asn1Object object = root.getElement(i);
        if (!(object instanceof AsnInteger)) {
            throw new ParseException("Parameter 'authSessionState' is not of type ASNInteger", 0);
        }

        i++;
        // intValue keeps only the low 32 bits, so a wire value of 4294967301 (2^32 + 5) becomes 5.
        this.authSessionState = ((AsnInteger)object).toBigInteger().intValue();
        // Any element after the state means the optional pair follows; with no extra element the
        // name and session id keep the values they held before this parse.
        if (root.size() > i) {
            object = root.getElement(i);
            if (!(object instanceof TeletexString)) {
                throw new ParseException("Parameter 'secSignIdUserName' is not of type ASNUTF8String", 0);
            }

            i++;
            this.secSignIdUserName = object.toString();

            object = root.getElement(i);
            if (!(object instanceof OctetString)) {
                throw new ParseException("Parameter 'portalDesktopSessionId' is not of type ASNOctetString", 0);
            }

            i++;
            // getValue can throw IOException; it is rethrown as ParseException with offset 0 so
            // callers handle one exception type.
            try {
                this.portalDesktopSessionId = ((OctetString)object).getValue();
            } catch (IOException e) {
                throw new ParseException("Could not parse the portal desktop session ID: " + e.getMessage(), 0);
            }
        }

        return i;
    }

    @Override
    public void writeFields(Sequence root) throws ParseException {
        super.writeFields(root);
        root.addElement(new AsnInteger(BigInteger.valueOf(this.authSessionState)));

        // A null name skips both trailing fields, matching how parse detects them by element
        // count.
        if (null != this.secSignIdUserName) {
            root.addElement(new TeletexString(this.secSignIdUserName));
            root.addElement(new OctetString(this.portalDesktopSessionId));
        }
    }

    public void setAuthSessionState(int authSessionState) {
        this.authSessionState = authSessionState;
    }

    public void setSecSignIdUserName(String secSignIdUserName) {
        this.secSignIdUserName = secSignIdUserName;
    }

    public void setPortalDesktopSessionId(byte[] portalDesktopSessionId) {
        this.portalDesktopSessionId = portalDesktopSessionId;
    }
}
