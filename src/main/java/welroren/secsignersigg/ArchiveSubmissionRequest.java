/*
 * Parses and validates an ArchiveSubmissionRequest node. It keeps only an XAIP container and the
 * evidence import options, and refuses every unsupported option with an ArchiSafeException
 * carrying codes 1 and 5. The constructor lets the superclass read the common parts first, then
 * walks OptionalInputs: any AOID or ReturnVerificationReport is refused, ImportEvidenceData sets a
 * flag, and one ImportEvidence element may supply evidence records and credential IDs. Only after
 * that is the single XAIP child handed to XaipPackage together with the flag, so the flag must be
 * settled before that last step. createOperation turns a message and minor code into a failure
 * response.
 */
package welroren.secsignersigg;

import java.util.HashSet;

/**
 * Handles XAIP ArchiveSubmissionRequests.
 */
public class ArchiveSubmissionRequest extends ArchiSafeRequest {
	private XaipPackage xaipContainer;
    private boolean importEvidenceData;
    private String[] credentialIds;
    private ByteKey[] importedEvidenceRecords;
    
	public ArchiveSubmissionRequest(boolean esor121, XmlElement requestNode) throws ArchiSafeException {
	    super(esor121, requestNode, true);
		
		XmlElement optionalInputs = getOptionalInputs();
        if (null != optionalInputs) {
            XmlElement[] aoidElements = optionalInputs.getChildrenNamed("AOID");
            // A null array from getChildrenNamed counts as zero elements; every count below uses
            // the same idiom.
            int aoidCount = null == aoidElements ? 0 : aoidElements.length;
            if (aoidCount > 0) {
            	// Two or more AOIDs fail with their count, and exactly one fails just below with
            	// its value quoted, so no AOID is ever accepted.
            	if (aoidCount != 1) {
            		throw new ArchiSafeException(1, 5, "ArchiveSubmissionRequest contains optional " 
            				+ aoidCount + " AOID nodes. It must contain 0 or 1.");
            	}
            	String aoid = aoidElements[0].getTextValue();
            	throw new ArchiSafeException(1, 5, 
            			"This ArchiveSubmissionRequest determines that the AOID shall be '" + aoid + "'. Please contact WelroRen if you need support for this option.");
            }
            
            XmlElement[] verificationReportElements = optionalInputs.getChildrenNamed("ReturnVerificationReport");
            int vfrCount = null == verificationReportElements ? 0 : verificationReportElements.length;
            if (vfrCount > 0) {
            	throw new ArchiSafeException(1, 5, "This ArchiveSubmissionRequest contains the optional element ReturnVerificationReport. Please contact WelroRen if you need support for this option.");
            }
            
            XmlElement[] importEvidenceDataElements = optionalInputs.getChildrenNamed("ImportEvidenceData");
            int importEvidenceDataCount =  null == importEvidenceDataElements ? 0 : importEvidenceDataElements.length;
            if (importEvidenceDataCount > 0) {
            	// Only the presence of ImportEvidenceData matters, not its content or how often it
            	// occurs.
            	importEvidenceData = true;
            	Logger.logInfo("If this ArchiveSubmissionRequest contains evidence records they will be removed from the XAIP container and then be imported into SecPKI's hash tree archive"
            			+ " since this ArchiveSubmissionRequest contains the OptionalInputs flag ImportEvidenceData.");
            }
            
            XmlElement[] importEvidenceElements = optionalInputs.getChildrenNamed("ImportEvidence");
            int importEvidenceCount =  null == importEvidenceElements ? 0 : importEvidenceElements.length;
            if (importEvidenceCount > 0) {
                // More than one ImportEvidence element is refused; with none this block is skipped
                // and both import fields stay null.
                if (importEvidenceCount != 1) {
                    throw new ArchiSafeException(1, 5, "ArchiveSubmissionRequest contains optional " 
                                + importEvidenceCount + " ImportEvidence nodes. It must contain 0 or 1.");
                }
                XmlElement importEvidenceElement = importEvidenceElements[0];
                XmlElement[] evidenceRecordElements = importEvidenceElement.getChildrenNamed("evidenceRecord");
                int evidenceRecordCount =  null == evidenceRecordElements ? 0 : evidenceRecordElements.length;
                // With no evidenceRecord children, importedEvidenceRecords stays null rather than
                // becoming an empty array.
                if (evidenceRecordCount > 0) {
                    // The set drops records that ByteKey's equality treats as equal, so three
                    // records of which two are equal give an array of two, in set order rather
                    // than request order.
                    HashSet<ByteKey> evidenceRecords = new HashSet<ByteKey>();
                    for (XmlElement evidenceRecord : evidenceRecordElements) {
                        byte[] evidenceRecordBytes = XaipPackage.extractEvidenceRecord(evidenceRecord, "Optional ImportEvidence in ArchiveSubmissionRequest");
                        evidenceRecords.add(new ByteKey(evidenceRecordBytes));
                    }
                    this.importedEvidenceRecords = evidenceRecords.toArray(new ByteKey[0]);
                }
                
                XmlElement[] credentialIdElements = importEvidenceElement.getChildrenNamed("CredentialID");
                int credentialIdCount =  null == credentialIdElements ? 0 : credentialIdElements.length;
                if (credentialIdCount > 0) {
                    // Credential IDs are deduplicated by text the same way: "a", "b", "a" yield
                    // two entries, and no CredentialID leaves the field null.
                    HashSet<String> credentialIds = new HashSet<String>();
                    for (XmlElement credentialId : credentialIdElements) {
                        credentialIds.add(credentialId.getTextValue());
                    }
                    this.credentialIds = credentialIds.toArray(new String[0]);
                }
            }
        }

		// Any ArchiveData child ends the request, since only an XAIP payload is handled.
		if (null != requestNode.getChildrenNamed("ArchiveData")) {
			throw new ArchiSafeException(1, 5, 
					"ArchiveSubmissionRequest contains ArchiveData. Only XAIP is supported.");
		}
		
		XmlElement[] xaipElements = requestNode.getChildrenNamed("XAIP");
		int xaipCount = null == xaipElements ? 0 : xaipElements.length;  
		// Zero XAIP elements and two or more both fail, with the count in the message.
		if (xaipCount != 1) {
			throw new ArchiSafeException(1, 5, "ArchiveSubmissionRequest contains " + xaipCount + " XAIP nodes. It must contain exactly 1.");
		}

		XmlElement xaipNode = xaipElements[0];
		// The same version flag given to the superclass is passed on, along with the import flag
		// set while reading OptionalInputs.
		xaipContainer = new XaipPackage(esor121, xaipNode, "ArchiveSubmissionRequest", importEvidenceData);
	}

    @Override
    public String getRequestName() {
        return "welroren.secappserver.archisafe.ArchiSafeServer.processArchiveSubmissionRequest";
    }

    /**
     * Builds an ArchiveSubmissionResponse with result 1, the given minor code and message, and a
     * null AOID and count, so its buildResponse emits neither optional element.
     */
    @Override
    public ArchiveResponse3 createOperation(String message, int minorResult) {
        return new ArchiveSubmissionResponse(isEnabled(), getRequestId(), getProfile(), 
                1, minorResult,
                message, null, null);
    }
}
