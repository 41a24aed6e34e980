/*
 * Validates an eCard VerifyRequest and accepts exactly one shape: a fixed signature policy URL
 * under OptionalInputs and one XAIP as the sole child of InputDocuments/Document/InlineXML. The
 * constructor checks the policy chain first, then the InputDocuments tree element by element,
 * refusing unsupported alternatives with ArchiSafeException codes 1 and 5. It detects the XAIP
 * version from the namespace before wrapping the XAIP in XaipPackage. A final check fails the
 * request whenever no container was built, so every path that skips InlineXML ends in an error.
 * createOperation renders failures through VerifyResponseBuilder.
 */
package welroren.secsignersigg;

/**
 * Handles the eCard-Web-Services VerifyRequest: one XAIP-Container in an
 * InputDocuments.Document/InlineXML.
 * 
 * <br/>
 * eCard-VerifyRequest tags:<br/>
 * OptionalInputs/VerifyUnderSignaturePolicy/DefaultPolicy/SignaturePolicyIdentifier<br/>
 * InputDocuments/Document/InlineXML/XAIP
 */
public class ECardVerifyRequest extends ArchiSafeRequest {
	private XaipPackage xaipContainer;

	public ECardVerifyRequest(XmlElement requestNode) throws ArchiSafeException {
		super(false, requestNode, true);

		String signaturePolicyInfo = "This implementation of the VerifyRequests only supports XAIP containers. Therefore a node OptionalInputs/DefaultPolicy/SignaturePolicyIdentifier with the value http://www.bsi.bund.de/tr-esor/sigpolicy/verify-xaip is required.";

		XmlElement optionalInputs = getOptionalInputs();
		// OptionalInputs is mandatory here because the signature policy lives in it; the shared
		// message text tells the caller which URL is expected.
		if (optionalInputs == null) {
			throw new ArchiSafeException(1, 5, "Missing OptionalInputs in VerifyRequest." + signaturePolicyInfo);
		}
		XmlElement[] children = optionalInputs.getChildrenNamed("VerifyUnderSignaturePolicy");
		// Each step of the policy chain needs exactly one element; zero and several both produce
		// the "Missing" message.
		if ( (null == children ? 0 : children.length) != 1) {
			throw new ArchiSafeException(1, 5, "Missing VerifyUnderSignaturePolicy in VerifyRequest." + signaturePolicyInfo);
		}
		XmlElement verifyUnderSignaturePolicy = children[0];
		children = verifyUnderSignaturePolicy.getChildrenNamed("DefaultPolicy");
		if ( (null == children ? 0 : children.length) != 1) {
			throw new ArchiSafeException(1, 5, "Missing DefaultPolicy in VerifyRequest." + signaturePolicyInfo);
		}
		XmlElement defaultPolicy = children[0];
		children = defaultPolicy.getChildrenNamed("SignaturePolicyIdentifier");
		if ( (null == children ? 0 : children.length) != 1) {
			throw new ArchiSafeException(1, 5, "Missing SignaturePolicyIdentifier in VerifyRequest." + signaturePolicyInfo);
		}
		XmlElement signaturePolicyIdentifier = children[0];
		// The URL is compared with equals against the returned text, so any other value, including
		// null, is refused.
		if (!"http://www.bsi.bund.de/tr-esor/sigpolicy/verify-xaip".equals(signaturePolicyIdentifier.getTextValue())) {
			throw new ArchiSafeException(1, 5, "Unsupported signature policy URL in SignaturePolicyIdentifier in VerifyRequest." + signaturePolicyInfo);
		}

		XmlElement[] inputDocumentsElements = requestNode.getChildrenNamed("InputDocuments");
		int inputDocumentsCount = null == inputDocumentsElements ? 0 : inputDocumentsElements.length;
		// InputDocuments itself is optional at this point, but without it no XAIP is found and the
		// final check fails.
		if (inputDocumentsCount > 1) {
			throw new ArchiSafeException(1, 5, "VerifyRequest contains " + inputDocumentsCount + " InputDocuments nodes. It may contain at most 1.");
		}
		if (inputDocumentsCount > 0) {
			XmlElement inputDocuments = inputDocumentsElements[0];
			XmlElement[] documentElements = inputDocuments.getChildrenNamed("Document");
			int documentCount = null == documentElements ? 0 : documentElements.length;
			if (documentCount > 1) {
				throw new ArchiSafeException(1, 5, "VerifyRequest contains " + documentCount + " InputDocuments.Document nodes. It may contain at most 1.");
			}
			if (documentCount > 0) {
				XmlElement document = documentElements[0];
				document.getAttributeNode("ID");

				// Set to InlineXML when that form is present; the Base64XML limit below depends on
				// it.
				String originalDocumentType = null;
				XmlElement[] inlineXmlElements = document.getChildrenNamed("InlineXML");
				int inlineXmlCount = null == inlineXmlElements ? 0 : inlineXmlElements.length;
				if (inlineXmlCount > 1) {
					throw new ArchiSafeException(1, 5, "VerifyRequest contains " + inlineXmlCount + " InputDocuments.Document.InlineXML nodes. It may contain at most 1.");
				}
				if (inlineXmlCount > 0) {
					originalDocumentType = "InlineXML";

					XmlElement inlineXml = inlineXmlElements[0];
					XmlElement[] children1 = inlineXml.getChildrenNamed(null);
					// The list fetched with a null name must hold exactly one entry, and exactly
					// one child named XAIP must also be found.
					if (children1 == null || children1.length < 1) {
						throw new ArchiSafeException(1, 5, "VerifyRequest contains an empty InputDocuments.Document.InlineXML node.");
					}
					if (children1.length > 1) {
						throw new ArchiSafeException(1, 5, "VerifyRequest contains an InputDocuments.Document.InlineXML node with " + children1.length + " child element nodes.");
					}

					XmlElement[] xaipElements = inlineXml.getChildrenNamed("XAIP");
					int xaipCount = null == xaipElements ? 0 : xaipElements.length;
					if (xaipCount != 1) {
						throw new ArchiSafeException(1, 5, "VerifyRequest is missing a InputDocuments.Document.InlineXML.XAIP node.");
					}

					XmlElement xaipElement = xaipElements[0];
					String namespaceUri = xaipElement.lookupNamespaceUri(xaipElement.getPrefix());
					// The version is decided by the namespace of the XAIP's own prefix. Both URIs
					// have a www host, so both strings must match exactly.
					boolean esor12 = "http://www.bsi.bund.de/tr-esor/xaip/1.2".equals(namespaceUri);
					// esor11 is tested only when the 1.2 URI did not match; a namespace matching
					// neither fails with the URI in the message.
					boolean esor11 = !esor12 && "http://www.bsi.bund.de/tr-esor/xaip/1.1".equals(namespaceUri);
					if (!esor12 && !esor11) {
						throw new ArchiSafeException(1, 5,
								"A received XAIP container found in an eCard VerifyRequest is neither version 1.1 nor 1.2. It has the unsupported name space URI: " + namespaceUri);
					}
					
					// Only the 1.2 flag is passed, so a 1.1 container is built with false;
					// evidence import is never requested for a verify.
					xaipContainer = new XaipPackage(esor12, xaipElement, "VerifyRequest", false);
				}

				XmlElement[] base64XmlElements = document.getChildrenNamed("Base64XML");
				int base64XmlCount = null == base64XmlElements ? 0 : base64XmlElements.length;
				// The limit is one Base64XML without InlineXML and zero with it. InlineXML plus
				// one Base64XML fails here with the "must not contain any" text. A lone Base64XML
				// passes this check but is rejected just below, so any Base64XML fails and only
				// the message differs.
				if (base64XmlCount > (originalDocumentType == null ? 1 : 0)) {
					throw new ArchiSafeException(1, 5, "VerifyRequest contains " + base64XmlCount
							+ " InputDocuments.Document.Base64XML nodes. " + (originalDocumentType == null ? "It may contain at most one." : "It must not contain any, since it contains a "
									+ originalDocumentType + " already."));
				}
				if (base64XmlCount > 0) {
					throw new ArchiSafeException(1, 5, "VerifyRequest contains " + base64XmlCount
							+ " InputDocuments.Document.Base64XML nodes. They are not supported.");
				}

				XmlElement[] escapedXmlElements = document.getChildrenNamed("EscapedXML");
				int escapedXmlCount = null == escapedXmlElements ? 0 : escapedXmlElements.length;
				// These three forms are refused only above one occurrence; a single EscapedXML,
				// Base64Data or AttachmentReference passes these checks.
				if (escapedXmlCount > 1) {
					throw new ArchiSafeException(1, 5, "VerifyRequest contains " + escapedXmlCount
							+ " InputDocuments.Document.EscapedXML nodes. They are not supported.");
				}

				XmlElement[] base64DataElements = document.getChildrenNamed("Base64Data");
				int base64DataCount = null == base64DataElements ? 0 : base64DataElements.length;
				if (base64DataCount > 1) {
					throw new ArchiSafeException(1, 5, "VerifyRequest contains " + base64DataCount
							+ " InputDocuments.Document.Base64Data nodes. They are not supported.");
				}

				XmlElement[] attachmentReferenceElements = document.getChildrenNamed("AttachmentReference");
				int attachmentReferenceCount = null == attachmentReferenceElements ? 0 : attachmentReferenceElements.length;
				if (attachmentReferenceCount > 1) {
					throw new ArchiSafeException(1, 5, "VerifyRequest contains " + attachmentReferenceCount
							+ " InputDocuments.Document.AttachmentReference nodes. They are not supported.");
				}
			}

			XmlElement[] transformedDataElements = inputDocuments.getChildrenNamed("TransformedData");
			int transformedDataCount = null == transformedDataElements ? 0 : transformedDataElements.length;
			// TransformedData, DocumentHash and Other are refused at any count, at the
			// InputDocuments level, whether or not a Document was present.
			if (transformedDataCount > 0) {
				throw new ArchiSafeException(1, 5, "VerifyRequest contains " + transformedDataCount + " InputDocuments.TransformedData nodes. They are not supported.");
			}

			XmlElement[] documentHashElements = inputDocuments.getChildrenNamed("DocumentHash");
			int documentHashCount = null == documentHashElements ? 0 : documentHashElements.length;
			if (documentHashCount > 0) {
				throw new ArchiSafeException(1, 5, "VerifyRequest contains " + documentHashCount + " InputDocuments.DocumentHash nodes. They are not supported.");
			}

			XmlElement[] otherElements = inputDocuments.getChildrenNamed("Other");
			int otherCount = null == otherElements ? 0 : otherElements.length;
			if (otherCount > 0) {
				throw new ArchiSafeException(1, 5, "VerifyRequest contains " + otherCount + " InputDocuments.Other nodes. They are not supported.");
			}
		}

		XmlElement[] signatureObjectElements = requestNode.getChildrenNamed("SignatureObject");
		int signatureObjectCount = null == signatureObjectElements ? 0 : signatureObjectElements.length;
		if (signatureObjectCount > 1) {
			throw new ArchiSafeException(1, 5,
					"VerifyRequest contains " + signatureObjectCount + " SignatureObject nodes. It must not contain any. Signatures are only expected in an XAIP node in an InputDocuments.Document.InlineXML node.");
		}

		// Catches every path that built no container: a missing InputDocuments, Document or
		// InlineXML all end here.
		if (xaipContainer == null) {
			throw new ArchiSafeException(1, 5,
					"VerifyRequest is missing a InputDocuments.Document.InlineXML.XAIP node which is the only supported option of the VerifyRequest..");
		}
	}

	@Override
	public String getRequestName() {
		return "welroren.secappserver.archisafe.ArchiSafeServer.processECardVerifyRequest";
	}

	/**
	 * Builds a failure response with result 1 and the given minor code and message; the last two
	 * arguments are null.
	 */
	@Override
	public ArchiveResponse3 createOperation(String message, int minorResult) {
		return new VerifyResponseBuilder(getRequestId(), getProfile(), 1, minorResult,
		    message, null, null);
	}
}
