/*
 * Carries the outcome of an archive submission and renders it as a
 * tresor:ArchiveSubmissionResponse element. The constructor stores an optional AOID and
 * validated-signature count next to the base fields. buildResponse creates OptionalOutputs only
 * for a non-null count, lets the superclass fill the shared content, and appends the AOID last.
 */
package welroren.secsignersigg;

/**
 * Builds the ArchiveSubmissionResponse.
 */
public class ArchiveSubmissionResponse extends ArchiveResponse3 {
    private String aoid;
    private Integer validatedSignaturesCount;

    public ArchiveSubmissionResponse(boolean esor121, String requestId, String profile, int result, 
            Integer minorResult, String message, String aoid, Integer validatedSignaturesCount) {
        super(esor121, requestId, profile, result, minorResult, message);
        
        this.aoid = aoid;
        this.validatedSignaturesCount = validatedSignaturesCount;
    }
    
    /**
     * validatedSignaturesCount can be null. If null no group tresorplus:ValidatedSignaturesCount will be returned.
     * If not null, then the group tresorplus:ValidatedSignaturesCount will be returned with a value of validatedSignaturesCount.
     */
    @Override
    public XmlElement buildResponse() {
        XmlElement resp = new XmlElement("tresor", "ArchiveSubmissionResponse");
        
        XmlElement optionalOutputs = null;
        // A count of 0 still yields the element with the text "0"; only null leaves
        // OptionalOutputs out, and fillResponse then receives null for it.
        if (null != validatedSignaturesCount) {
            optionalOutputs = new XmlElement("dss", "OptionalOutputs");
            
            XmlElement elVaspc = new XmlElement("tresorplus", "ValidatedSignaturesCount");
            optionalOutputs.addChild(elVaspc);
            elVaspc.addText(new XmlText(validatedSignaturesCount.toString()));
        }
        
        super.fillResponse(resp, optionalOutputs);
        
        // The AOID is appended after fillResponse, so it follows whatever children the superclass
        // added.
        if (null != aoid) {
            XmlElement elAoid = new XmlElement("tresor", "AOID");
            resp.addChild(elAoid);
            elAoid.addText(new XmlText(aoid));
        }
        
        return resp;
    }
}
