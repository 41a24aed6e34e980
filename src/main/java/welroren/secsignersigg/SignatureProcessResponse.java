/*
 * Parses sign-me's signature-process response element into final fields. The constructor reads the
 * children one at a time and fails when signatureProcessId, signatureProcessURL or
 * signatureProcessUsableEndTimestamp is absent. A ParseException from any child lookup is logged
 * and rethrown with the whole element in its message. The three certificate children are optional
 * and become null when missing, while repeated itemsAndTheirProcessingResults children become an
 * ordered list. requestContext is kept exactly as the caller passed it.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parsed SignatureProcess response of sign-me.
 * 
 */
public class SignatureProcessResponse {
	private final String signatureProcessId;
	private final String signatureProcessUrl;
	private final String requestContext;
	private final CertificateV2Data certificateV2;
	private final CertificateV2Data timestampCertificate;
	private final CertificateV2Data ocspCertificate;
	private final String usableEndTimestamp;
	private final ArrayList<ItemProcessingResult> itemsAndProcessingResults;
	
	public SignatureProcessResponse(XmlElement response, final String requestContext) throws ParseException {
		// Stored first and without any check; this value comes from the caller, not from the XML.
		this.requestContext = requestContext;
		
		// One variable is reused for every child lookup, so each null check has to come right
		// after its own getChild call, before e is overwritten.
		XmlElement e;
		try {
			e = response.getChild("signatureProcessId");
		} catch (ParseException ex) {
			Logger.logException(ex);
			throw new ParseException("Could not parse the signatureProcessId node in sign-me's SignatureProcess " +
					"response '" + response + "': " + ex.getMessage(), 0);
		}
		
		if (null == e)
			throw new ParseException("signatureProcessId node not found in the sign-me's SignatureProcess " +
					"response '" + response + "'.", 0);
		
		signatureProcessId = e.getTextValue();
		
		try {
			e = response.getChild("signatureProcessURL");
		} catch (ParseException ex) {
			Logger.logException(ex);
			throw new ParseException("Could not parse the signatureProcessURL node in sign-me's SignatureProcess " +
					"response '" + response + "': " + ex.getMessage(), 0);
		}
		
		if (null == e)
			throw new ParseException("signatureProcessURL node not found in the sign-me's SignatureProcess response '" + response + "'.", 0);
		
		signatureProcessUrl = e.getTextValue();
		
		try {
			e = response.getChild("certificateV2");
		} catch (ParseException ex) {
			Logger.logException(ex);
			throw new ParseException("Could not parse the certificateV2 node in sign-me's SignatureProcess response '" + response + "': " +
					ex.getMessage(), 0);
		}
		// A missing certificateV2 child yields null instead of an exception. Any exception from
		// the CertificateV2Data constructor is outside the try, so it propagates without the
		// logging done for getChild failures.
		certificateV2 = null == e ? null : new CertificateV2Data(e);
		
		try {
			e = response.getChild("timestampCertificate");
		} catch (ParseException ex) {
			Logger.logException(ex);
			throw new ParseException("Could not parse the timestampCertificate node in sign-me's SignatureProcess response '" + response + "': " +
					ex.getMessage(), 0);
		}
		timestampCertificate = null == e ? null : new CertificateV2Data(e);
		
		try {
			e = response.getChild("ocspCertificate");
		} catch (ParseException ex) {
			Logger.logException(ex);
			throw new ParseException("Could not parse the ocspCertificate node in sign-me's SignatureProcess response '" + response + "': " +
					ex.getMessage(), 0);
		}
		ocspCertificate = null == e ? null : new CertificateV2Data(e);
		
		try {
			e = response.getChild("signatureProcessUsableEndTimestamp");
		} catch (ParseException ex) {
			Logger.logException(ex);
			throw new ParseException("Could not parse the signatureProcessUsableEndTimestamp node in sign-me's SignatureProcess " +
					"response '" + response + "': " + ex.getMessage(), 0);
		}
		if (null == e)
			throw new ParseException("signatureProcessUsableEndTimestamp node not found in the sign-me's SignatureProcess " +
					"response '" + response + "'.", 0);
		usableEndTimestamp = e.getTextValue();
		
		// Called outside any try, so a ParseException here propagates unlogged. A null result is
		// treated like no children, leaving an empty list rather than null, and items keep the
		// order of the returned array.
		XmlElement[] a = response.getChildrenNamed("itemsAndTheirProcessingResults");
		itemsAndProcessingResults = new ArrayList<ItemProcessingResult>();
		if (null != a) {
			for (XmlElement ee : a) {
				itemsAndProcessingResults.add(new ItemProcessingResult(ee));
			}
		}
	}
	
	public String getSignatureProcessId() {
		return signatureProcessId;
	}

	public String getSignatureProcessUrl() {
		return signatureProcessUrl;
	}

	public String getUsableEndTimestamp() {
		return usableEndTimestamp;
	}

	/**
	 * Returns the internal ArrayList itself, so any change a caller makes to it is seen by this
	 * object.
	 */
	public List<ItemProcessingResult> getItemsAndProcessingResults() {
		return itemsAndProcessingResults;
	}
	
	public CertificateV2Data getCertificateV2() {
		return certificateV2;
	}

	/**
	 * may return null
	 * @return certificate of the OCSP Responder that signed the revocation info 
	 */
	public CertificateV2Data getOcspCertificate() {
		return ocspCertificate;
	}

}
