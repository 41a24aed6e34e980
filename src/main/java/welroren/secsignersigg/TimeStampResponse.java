/*
 * Models a time-stamp response status: a numeric status, optional status strings and optional
 * failure information, backed by the ASN.1 SEQUENCE that all encoding methods delegate to. It is
 * built in one of three ways: by parsing an existing sequence, as a rejection with status 2, or as
 * a plain grant with status 0. getStatusText and toIndentedString turn the fields into readable
 * text.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * A utility class to deal with TimeStampResponses.
 */
public class TimeStampResponse extends Asn1Object 
        implements AsnMarker {
    
    private Sequence sequence;
    /**
     * Set from element 0 when parsing, fixed at 2 for a rejection, and left at its default 0 by
     * the no-argument constructor.
     */
    private int status;
    /**
     * Null when no status-string sequence is present; otherwise holds that sequence's elements as
     * ASN.1 objects, not as Java strings.
     */
    private List<Asn1Object> statusStrings;
    private PkiFailureInfo failInfo;

    /**
     * Creates a new TimeStampReponse from the Sequence structure.
     * @param asn1Seq The Sequence structure with the TimeStampResponse data.
     */
    public TimeStampResponse(Sequence asn1Seq) {
        this.sequence = asn1Seq;
        // Element 0 must be an AsnInteger; intValue keeps only its low 32 bits.
        AsnInteger asnStatus = (AsnInteger) asn1Seq.getElement(0);
        this.status = asnStatus.toBigInteger().intValue();

        // read out the optional elements
        for (int i = 1; i < asn1Seq.size(); ++i) {
            // Optional elements are told apart by type alone: a Sequence is taken as the status
            // strings, and anything else must be an AsnOctetStringWithTag holding failure bits. A
            // second element of the same kind replaces the first.
            Asn1Object el = asn1Seq.getElement(i);
            if (el instanceof Sequence) {
                statusStrings = new ArrayList<>();
                Sequence statusStringsSeq = (Sequence) el;
                // keep the status strings as ASN.1 objects
                for (int j = 0; j < statusStringsSeq.size(); ++j)
                    statusStrings.add(statusStringsSeq.getElement(j));
            } else {
                failInfo = new PkiFailureInfo((AsnOctetStringWithTag) el);
            }
        }
    }
    
    /**
     * Creates a new TimeStampReponse with the given information.
     * @param statusStrings
     * @param badAlgorithm
     * @param badRequest
     * @param badDataFormat
     * @param timeNotAvailable
     * @param unacceptedPolicy
     * @param unacceptedExtension
     * @param addInfoNotAvailable
     * @param systemFailure
     * @throws java.text.ParseException
     */
    public TimeStampResponse(String[] statusStrings, boolean badAlgorithm, 
                boolean badRequest, boolean badDataFormat, 
                boolean timeNotAvailable, boolean unacceptedPolicy, 
                boolean unacceptedExtension, boolean addInfoNotAvailable, 
                boolean systemFailure) throws ParseException {
        sequence = new Sequence(true);
        // status: rejection
        status = 2;
        // The encoded status must match the status field; both are 2 here.
        sequence.addElement(new AsnInteger(BigInteger.valueOf(2)));               
        // if present add the status strings
        if (null != statusStrings && statusStrings.length > 0) {
            // Reached only for a non-null, non-empty array; otherwise no strings element is
            // encoded and statusStrings stays null. Each string becomes a TeletexString, and any
            // failure while doing so is rethrown as a ParseException.
            Sequence strings = new Sequence(true);
            for (String statusString: statusStrings)
                try {
                    strings.addElement(new TeletexString(statusString));
                } catch (Exception exc) {
                    throw new ParseException("Cannot add statusString: " + exc, 0);
                }
            sequence.addElement(strings);
            // The field is filled from the encoded sequence, so it holds the same objects that get
            // encoded.
            this.statusStrings = new ArrayList<>();
            for (int j = 0; j < strings.size(); ++j)
                this.statusStrings.add(strings.getElement(j));
        }
        // create and add the PkiFailureInfo element if applicable
        if (badAlgorithm || badRequest || badDataFormat || timeNotAvailable || 
                unacceptedPolicy || unacceptedExtension || addInfoNotAvailable || 
                systemFailure) {
            // Added only when at least one flag is set, so a rejection with all flags false has no
            // failure-info element. badMessageCheck and certNotFound cannot be requested here.
            failInfo = new PkiFailureInfo(
                    badAlgorithm, badRequest, badDataFormat, timeNotAvailable, 
                    unacceptedPolicy, unacceptedExtension, addInfoNotAvailable, 
                    systemFailure);
            sequence.addElement(failInfo);
        }
    }
    
    /**
     * Creates a new TimeStampReponse with the default values (request granted).
     */
    public TimeStampResponse() {
        // Only the status 0 integer is encoded; status keeps its int default of 0, and both
        // optional fields stay null.
        this.sequence = new Sequence(true);
        sequence.addElement(new AsnInteger(BigInteger.valueOf(0)));    
    }

    /**
     * Returns the numeric status.
     * @return 
     */
    public int getStatus() {
        return status;
    }

    
    /**
     * Returns the verbal explanation of the status.
     * @return 
     */
    public String getStatusText() {
        String statusText;
        // Values 0 to 5 have fixed texts; any other status, including a negative one, gives
        // unknown.
        switch (status) {
            case 0 : statusText = "Timestamp granted.";
                break;
            case 1 : statusText = "Timestamp granted with modifications.";
                break;
            case 2 : statusText = "Timestamp REJECTED.";
                break;
            case 3 : statusText = "Timestamp granted with delay.";
                break;
            case 4 : statusText = "revocation warning";
                break;
            case 5 : statusText = "revocation notification";
                break;
            default : statusText = "unknown";
        }
        return statusText;
    }
    
    @Override
    public byte[] getContent() {
        return sequence.getContent();
    }

    @Override
    public void encodeTo(OutputStream os) throws IOException {
        sequence.encodeTo(os);
    }

    @Override
    public long getContentLength() {
        return sequence.getContentLength();
    }

    @Override
    public long getEncodedLength() {
        return sequence.getEncodedLength();
    }
    
    @Override
    public String toIndentedString(String indent, boolean firstIndent) {
        String indent2 = indent + "    ";
        StringBuilder sb = new StringBuilder();
        if (firstIndent)
            sb.append(indent);
        sb.append("{\n");
        sb.append(indent2 + "status = ");
        sb.append(getStatusText() + '\n');
        if (statusStrings != null) {
            sb.append(indent2 + "statusString =\n");
            sb.append(indent2 + "{\n");
            // indent3 nests the status strings one level inside the braces that open at indent2,
            // each printed with its toString.
            String indent3 = indent + "        ";
            for (Asn1Object statusString: statusStrings)
                sb.append(indent3 + statusString.toString() + '\n');
            sb.append(indent2 + "}\n");
        }
        // The failure info is rendered by PkiFailureInfo at indent2, under a German label.
        if (failInfo != null) {
            sb.append(indent2 + "Fehlerbeschreibung =\n");
            sb.append(failInfo.toIndentedString(indent2, true) + '\n');
        }
        sb.append(indent + "}");
        return sb.toString();
    }
}
