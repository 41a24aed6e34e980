/*
 * Holds the result of a request that creates an identity verification process: process id,
 * verification URL, identity id, external process key and link, end of the usable period, and
 * state. The XML constructor reads each of these as a child element and throws a ParseException
 * naming the node when one is absent or unreadable. The external process key is the one exception:
 * it may be absent, but only when the service URL contains "AW_ID". All fields are fixed after
 * construction except the process result, which callers set later.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class IdentityVerificationProcess {

	private final String identityVerificationProcessId;
	private final String verificationUrl;
	private final String identityId;
	private final String externalProcessKey;
	private final String externalProcessLink;
	private final String usableEndTimestamp;
	private final IdentityVerificationState state;

	/**
	 * The only mutable state besides usable: it is null until setProcessResult is called, and
	 * nothing here fills it from XML.
	 */
	private SignerStatus processResult;
	/**
	 * True in the no-argument constructor. The XML constructor never assigns it, so parsed
	 * instances keep the default false.
	 */
	private boolean usable;

	/**
	 * Creates a placeholder with empty strings and a null state, marked usable.
	 */
	public IdentityVerificationProcess() {
		this.identityVerificationProcessId = "";
		this.verificationUrl = "";
		this.identityId = "";
		this.externalProcessKey = "";
		this.externalProcessLink = "";
		this.usableEndTimestamp = "";
		this.state = null;
		this.usable = true;
	}

	/**
	 * Children are read in a fixed order, and the first missing or unreadable one aborts
	 * construction. A response lacking both the URL and the link therefore reports only the URL.
	 * webserviceSoapUrl is consulted only to decide whether externalProcessKey is optional.
	 */
	public IdentityVerificationProcess(XmlElement xml, String webserviceSoapUrl) throws ParseException {
		XmlElement processIdElem;

		try {
			processIdElem = xml.getChild("identityVerificationProcessId");
		} catch (ParseException ex) {
			Logger.logException(ex);
			throw new ParseException("Could not parse the identityVerificationProcessId node in sign-me's CreateIdentityVerificationProcessResponse '"
					+ xml + "': " + ex.getMessage(), 0);
		}

		if (null == processIdElem) {
			throw new ParseException("identityVerificationProcessId node not found in the sign-me's "
					 + "CreateIdentityVerificationProcessResponse '" + xml + "'.", 0);
		}
		
		this.identityVerificationProcessId = processIdElem.getTextValue();
		XmlElement urlElement;

		try {
			urlElement = xml.getChild("identityVerificationProcessURL");
		} catch (ParseException ex) {
			Logger.logException(ex);
			throw new ParseException("Could not parse the identityVerificationProcessURL node in sign-me's CreateIdentityVerificationProcessResponse '"
					+ xml + "': " + ex.getMessage(), 0);
		}
		
		if (null == urlElement) {
			throw new ParseException("identityVerificationProcessURL node not found in the sign-me's "
					 + "CreateIdentityVerificationProcessResponse '" + xml + "'.", 0);
		}
		
		this.verificationUrl = urlElement.getTextValue();
		XmlElement identityIdElem;

		try {
			identityIdElem = xml.getChild("identityId");
		} catch (ParseException ex) {
			Logger.logException(ex);
			throw new ParseException("Could not parse the identityId node in sign-me's CreateIdentityVerificationProcessResponse '"
					+ xml + "': " + ex.getMessage(), 0);
		}

		if (null == identityIdElem) {
			throw new ParseException("identityId node not found in the sign-me's "
					 + "CreateIdentityVerificationProcessResponse '" + xml + "'.", 0);
		}
		
		this.identityId = identityIdElem.getTextValue();
		XmlElement externalProcKeyElem;

		try {
			externalProcKeyElem = xml.getChild("externalProcessKey");
		} catch (ParseException ex) {
			Logger.logException(ex);
			throw new ParseException("Could not parse the externalProcessKey node in sign-me's CreateIdentityVerificationProcessResponse '"
					+ xml + "': " + ex.getMessage(), 0);
		}
		
		// Example: a URL containing AW_ID gives throwError false, so a missing key yields a null
		// key. A null URL, or one without AW_ID, gives true and a missing key throws.
		boolean throwError = (webserviceSoapUrl == null || !webserviceSoapUrl.contains("AW_ID"));				

		/* 
		   For an "AW_ID" verification process on the URL a
		   missing externalProcessKey node is accepted.
		*/
		if (null == externalProcKeyElem) {			
			if (throwError) {
				throw new ParseException("externalProcessKey node not found in the sign-me's "
						+ "CreateIdentityVerificationProcessResponse '" + xml + "'.", 0);								
			} else {
				// The key is then null, unlike the empty string set by the placeholder
				// constructor, so callers meet both forms.
				this.externalProcessKey = null;
			}
		} else {
			this.externalProcessKey = externalProcKeyElem.getTextValue();			
		}
		
		XmlElement externalProcLinkElem;

		try {
			externalProcLinkElem = xml.getChild("externalProcessLink");
		} catch (ParseException ex) {
			Logger.logException(ex);
			throw new ParseException("Could not parse the externalProcessLink node in sign-me's CreateIdentityVerificationProcessResponse '"
					+ xml + "': " + ex.getMessage(), 0);
		}

		if (null == externalProcLinkElem) {
			throw new ParseException("externalProcessLink node not found in the sign-me's "
					 + "CreateIdentityVerificationProcessResponse '" + xml + "'.", 0);
		}
		
		this.externalProcessLink = externalProcLinkElem.getTextValue();
		XmlElement usableEndStampElem;

		try {
			usableEndStampElem = xml.getChild("identityVerificationProcessUsableEndTimestamp");
		} catch (ParseException ex) {
			Logger.logException(ex);
			throw new ParseException("Could not parse the identityVerificationProcessUsableEndTimestamp node in sign-me's CreateIdentityVerificationProcessResponse '"
					+ xml + "': " + ex.getMessage(), 0);
		}

		if (null == usableEndStampElem) {
			throw new ParseException("identityVerificationProcessUsableEndTimestamp node not found in the sign-me's "
					 + "CreateIdentityVerificationProcessResponse '" + xml + "'.", 0);
		}
		
		this.usableEndTimestamp = usableEndStampElem.getTextValue();
		XmlElement stateElem;

		try {
			stateElem = xml.getChild("state");
		} catch (ParseException ex) {
			Logger.logException(ex);
			throw new ParseException("Could not parse the state node in sign-me's CreateIdentityVerificationProcessResponse '"
					 + xml + "': " + ex.getMessage(), 0);
		}

		if (null == stateElem) {
			throw new ParseException("state node not found in the sign-me's "
					 + "CreateIdentityVerificationProcessResponse '" + xml + "'.", 0);
		}
		
		// The state text must equal an IdentityVerificationState constant name exactly. Otherwise
		// parseState throws an unchecked exception, not a ParseException.
		this.state = IdentityVerificationState.parseState(stateElem.getTextValue());
	}

	public String getIdentityVerificationProcessId() {
		return this.identityVerificationProcessId;
	}

	public String getIdentityId() {
		return this.identityId;
	}

	public IdentityVerificationState getState() {
		return this.state;
	}

	public String getVerificationUrl() {
		return this.verificationUrl;
	}

	public String getExternalProcessKey() {
		return this.externalProcessKey;
	}

	public String getExternalProcessLink() {
		return this.externalProcessLink;
	}

	public String getUsableEndTimestamp() {
		return this.usableEndTimestamp;
	}

	/**
	 * Returns null until setProcessResult has been called.
	 */
	public SignerStatus getProcessResult() {
		return this.processResult;
	}

	public void setProcessResult(SignerStatus processResult) {
		this.processResult = processResult;
	}

	public boolean isUsable() {
		return this.usable;
	}

}
