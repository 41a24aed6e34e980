/*
 * Parses one item of a signing process result from XML into its name, signature state and optional
 * decoded content. Name and signatureState are required and throw ParseException when missing or
 * unreadable. The Base64 content may be absent and is then null.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class ItemProcessingResult {

	private final String name;
	private final RequestState signatureState;
	private final byte[] content;

	public ItemProcessingResult(XmlElement xml) throws ParseException {
		XmlElement nameElem;

		try {
			nameElem = xml.getChild("name");
		} catch (ParseException ex) {
			Logger.logException(ex);
			throw new ParseException("Could not parse the name node in sign-me's itemsAndTheirProcessingResults '"
					+ xml + "': " + ex.getMessage(), 0);
		}

		if (null == nameElem) {
			throw new ParseException(
					"name node not found in the sign-me's itemsAndTheirProcessingResults '" + xml + "'.",
					0);
		}
		
		this.name = nameElem.getTextValue();
		XmlElement stateElem;

		try {
			stateElem = xml.getChild("signatureState");
		} catch (ParseException ex) {
			Logger.logException(ex);
			throw new ParseException(
					"Could not parse the signatureState node in sign-me's itemsAndTheirProcessingResults"
							+ " '" + xml + "': " + ex.getMessage(), 0);
		}

		if (null == stateElem) {
			throw new ParseException("signatureState node not found in the sign-me's itemsAndTheirProcessingResults '"
					+ xml + "'.", 0);
		}

		// RequestState.valueOf needs the exact constant name; an unknown value escapes as an
		// unchecked exception rather than a ParseException.
		this.signatureState = RequestState.valueOf(stateElem.getTextValue());
		XmlElement contentElem;

		try {
			contentElem = xml.getChild("contentOrSignedContent");
		} catch (ParseException ex) {
			Logger.logException(ex);
			throw new ParseException(
					"Could not parse the contentOrSignedContent node in sign-me's itemsAndTheirProcessingResults '"
							+ xml + "': " + ex.getMessage(), 0);
		}
		
		// A missing contentOrSignedContent node yields null content, so a list built from these
		// results can hold null entries.
		this.content = null == contentElem ? null : Base64Codec.decode(contentElem.getTextValue());
	}

	public synchronized RequestState getSignatureState() {
		return this.signatureState;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public synchronized byte[] getContent() {
		return this.content;
	}

}
