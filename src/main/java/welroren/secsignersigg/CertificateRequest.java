/*
 * Result-code message with type code 53 that carries a certificate as raw bytes, read and written
 * as a single octet string after the inherited fields.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class CertificateRequest extends ResultCodeResponse {
    private byte[] certificate;

    public CertificateRequest(int resultCode, byte[] certificate) {
        super(resultCode);
        this.setTypeCode(53);
        this.certificate = certificate;
    }

    @Override
    public int parse(Sequence bytecode) throws ParseException {
        int index = super.parse(bytecode);

        Asn1Object obj;

        // The certificate is required: a missing element or a wrong type makes parsing fail. Any
        // exception from fetching or checking it, including the ParseException thrown just below,
        // is caught and rethrown as one ParseException that carries the cause's message.
        try {
            obj = bytecode.getElement(index++);
            if (obj instanceof OctetString) {
                certificate = ((OctetString) obj).getValue();
            } else
                throw new ParseException("Parameter 'certificate' is not of type ASNOctetString", 0);
        } catch (Exception x) {
            throw new ParseException("Could not decode required parameter: " + x.getMessage(), 0);
        }

        return index;
    }

    @Override
    public void writeFields(Sequence bytecode) throws ParseException {
        super.writeFields(bytecode);

        /* Mandatory fields */
        bytecode.addElement(new OctetString(this.certificate));
    }
}
