/*
 * Holds the PKI failure-information bit string of a time-stamp response both as ten boolean flags
 * and as an encoded AsnOctetStringWithTag, keeping the two views in step in either direction. One
 * constructor decodes the flags from existing bits, and the other builds the octets from flags.
 * The ASN.1 encoding methods forward to the stored bits, while toIndentedString renders a German
 * sentence for each set flag.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A utility class to deal with failure information.
 */
public class PkiFailureInfo extends Asn1Object 
        implements AsnMarker {
    
    /**
     * Decoded flags; the getBit calls in the first constructor show which failure bit number
     * stands behind each one.
     */
    private boolean badAlgorithm;
    private boolean badMessageCheck;
    private boolean badRequest;
    private boolean certNotFound;
    private boolean badDataFormat;
    private boolean timeNotAvailable;
    private boolean unacceptedPolicy;
    private boolean unacceptedExtension;
    private boolean addInfoNotAvailable;
    private boolean systemFailure;
    
    /**
     * Encoded form returned and written by getContent, encodeTo and the length methods; both
     * constructors set it.
     */
    private AsnOctetStringWithTag failureBits;
    
    /**
     * Creates a new PkiFailureInfo from the failure bits.
     * @param failureBits
     */
    public PkiFailureInfo(AsnOctetStringWithTag failureBits) {
        // The caller's object is kept as is, so the encoding methods write the received bits,
        // including any bit that has no flag here.
        this.failureBits = failureBits;
        
        // decode the failure bits
        this.badAlgorithm = failureBits.getBit(0);
        this.badMessageCheck = failureBits.getBit(1);
        this.badRequest = failureBits.getBit(2);
        this.certNotFound = failureBits.getBit(4);
        this.badDataFormat = failureBits.getBit(5);
        // Bit numbers 3, 6 to 13 and 18 to 24 are not read, so such bits never reach a flag or the
        // text output.
        this.timeNotAvailable = failureBits.getBit(14);
        this.unacceptedPolicy = failureBits.getBit(15);
        this.unacceptedExtension = failureBits.getBit(16);
        this.addInfoNotAvailable = failureBits.getBit(17);
        this.systemFailure = failureBits.getBit(25);
    }

    /**
     * Creates a new PkiFailureInfo from the bit flags.
     * @param badAlgorithm
     * @param badRequest
     * @param badDataFormat
     * @param timeNotAvailable
     * @param unacceptedPolicy
     * @param unacceptedExtension
     * @param addInfoNotAvailable
     * @param systemFailure
     */
    public PkiFailureInfo(boolean badAlgorithm, boolean badRequest, 
                boolean badDataFormat, boolean timeNotAvailable, 
                boolean unacceptedPolicy, boolean unacceptedExtension, 
                boolean addInfoNotAvailable, boolean systemFailure) {
        // badMessageCheck and certNotFound are not parameters here, so they stay false and bits 1
        // and 4 are never set by this constructor.
        this.badAlgorithm = badAlgorithm;
        this.badRequest = badRequest;
        this.badDataFormat = badDataFormat;
        this.timeNotAvailable = timeNotAvailable;
        this.unacceptedPolicy = unacceptedPolicy;
        this.unacceptedExtension = unacceptedExtension;
        this.addInfoNotAvailable = addInfoNotAvailable;
        this.systemFailure = systemFailure;

        // determine the length of the octet string
        int nOctets = 1;
        // The octet count follows the highest flagged bit: the checks run in ascending bit order
        // and each later one overwrites nOctets. For example, with only timeNotAvailable and
        // systemFailure set the result is 4 octets, because bit 25 lives in octet 3.
        if (timeNotAvailable || unacceptedPolicy)
            nOctets = 2;
        if (unacceptedExtension || addInfoNotAvailable)
            nOctets = 3;
        if (systemFailure)
            nOctets = 4;
        byte[] octets = new byte[nOctets];
        // Failure bit n goes into octets[n / 8] under mask 1 << (7 - n % 8), most significant bit
        // first. Bit 14 thus lands in octet 1 as 1 << 1, and bit 25 in octet 3 as 1 << 6.
        if (badAlgorithm)
            octets[0] |= (1 << 7);               // failureBit 0
        if (badRequest)
            octets[0] |= (1 << 5);               // failureBit 2
        if (badDataFormat)
            octets[0] |= (1 << 2);               // failureBit 5
        if (timeNotAvailable)
            octets[1] |= (1 << 1);               // failureBit 14
        if (unacceptedPolicy)
            octets[1] |= 1;                      // failureBit 15
        if (unacceptedExtension)
            octets[2] |= (1 << 7);               // failureBit 16
        if (addInfoNotAvailable)
            octets[2] |= (1 << 6);               // failureBit 17
        if (systemFailure)
            octets[3] |= (1 << 6);               // failureBit 25
        this.failureBits = new AsnOctetStringWithTag((byte) 0, octets);
    }
    
    /**
     * The ASN.1 methods forward to failureBits, so what gets encoded is the decoded or freshly
     * built bit string, not the boolean flags.
     */
    @Override
    public byte[] getContent() throws IOException {
        return failureBits.getContent();
    }

    @Override
    public void encodeTo(OutputStream os) throws IOException {
        failureBits.encodeTo(os);
    }

    @Override
    public long getContentLength() {
        return failureBits.getContentLength();
    }

    @Override
    public long getEncodedLength() {
        return failureBits.getEncodedLength();
    }

    @Override
    public String toIndentedString(String indent, boolean firstIndent) {
        String indent2 = indent + "    ";
        StringBuilder sb = new StringBuilder();
        if (firstIndent)
            sb.append(indent);
        // Appends one line per set flag in failure-bit order; with no flag set the result is just
        // the opening and closing braces.
        sb.append("{\n");
        // interpret the octet string failureInfo
        if (badAlgorithm)
            sb.append(indent2 + "Es wurde eine ungeeignete Hash- oder Signaturfunktion verwendet.\n");
        if (badMessageCheck)
            sb.append(indent2 
                    + "Die Gültigkeitsprüfung des Authentifikators für den Nutzer liefert einen Fehler.\n");
        if (badRequest)
            sb.append(indent2 
                    + "Die vom Nutzer gewünschte Transaktion ist nicht erlaubt oder wird nicht unterstützt.\n");
        if (certNotFound)
            sb.append(indent2 
                    + "Das Zertifikat zur Identifikation des Nutzers konnte nicht gfunden werden.\n");
        if (badDataFormat)
            sb.append(indent2 
                    + "Der Zeitstempelantrag ist syntaktisch fehlerhaft.\n");
        if (timeNotAvailable)
            sb.append(indent2 
                    + "Ein Zeitstempel kann nicht generiert werden, da die Zeitquelle nicht zur Verfügung steht.\n");
        if (unacceptedPolicy)
            sb.append(indent2 
                    + "Unter der angeforderten Richtlinie wird kein Zeitstempel erteilt.\n");
        if (unacceptedExtension)
            sb.append(indent2 
                    + "Der Zeitdatendienst unterstützt die angeforderte Erweiterung nicht.\n");
        if (addInfoNotAvailable)
            sb.append(indent2 
                    + "Die angeforderte zusätzliche Information ist unbekannt bzw. nicht verfügbar.\n");
        if (systemFailure)
            sb.append(indent2 
                    + "Der gewünschte Zeitstempel kann aufgrund eine Systemfehlers nicht generiert werden.\n");
        sb.append(indent + "}");
        return sb.toString();
    }
}
