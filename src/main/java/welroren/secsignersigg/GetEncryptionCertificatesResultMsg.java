/*
 * Answers a certificate request with three nested ASN.1 sequences after the base result-code
 * fields: ids as strings, then encoded certificates, then other ids as strings. The class defines
 * writing only, and its three setters supply the lists that writeFields emits.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.user.bo.UserCertificate;

public class GetEncryptionCertificatesResultMsg extends PortalDesktopResultCodeMsg {
    private List<String> secSignIds = new LinkedList<String>();
    private List<String> otherIds = new LinkedList<String>();
    private List<UserCertificate> certificates = new LinkedList<UserCertificate>();

    public GetEncryptionCertificatesResultMsg(int sessionId) {
        super(2110, 1, sessionId);
    }

    @Override
    public String getMessageName() {
        return "GetEncryptionCertificatesResultMsg";
    }

    @Override
    public void writeFields(Sequence root) throws ParseException {
        super.writeFields(root);

        Sequence secSignIdSeq = new Sequence(true);
        // Each sequence is attached to root before it is filled, which fixes the order ids,
        // certificates, other ids whatever the lists contain.
        root.addElement(secSignIdSeq);
        for (String id : secSignIds) {
            secSignIdSeq.addElement(new TeletexString(id));
        }

        // Certificates sit between the two id lists, not after them; an empty list still yields an
        // empty sequence in that slot.
        Sequence certificatesSeq = new Sequence(true);
        root.addElement(certificatesSeq);
        for (UserCertificate certificate : certificates) {
            certificatesSeq.addElement(encodeCertificate(certificate));
        }

        Sequence otherIdSeq = new Sequence(true);
        root.addElement(otherIdSeq);
        for (String id : otherIds) {
            otherIdSeq.addElement(new TeletexString(id));
        }
    }

    public void setSecSignIds(List<String> secSignIds) {
        this.secSignIds = secSignIds;
    }

    public void setCertificates(List<UserCertificate> certificates) {
        this.certificates = certificates;
    }

    public void setOtherIds(List<String> otherIds) {
        this.otherIds = otherIds;
    }
}
