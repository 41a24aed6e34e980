/*
 * Builds the XML element of an archive retrieval response: the parent fills the common result
 * fields, then the single responses are appended. In TR-ESOR 1.2.1 mode at most one single
 * response is allowed, and its element is added directly. Otherwise each single response becomes a
 * ResponseData entry inside one ResponseDataSequence.
 */
package welroren.secsignersigg;

/**
 * The response to an archive retrieval request.
 *
 */
public class ArchiveRetrievalResponse extends ArchiveResponse3 {
	/**
	 * May be null, in which case only the common result fields are written.
	 */
	private ArchiveSingleResponse[] singleResponses;

	public ArchiveRetrievalResponse(boolean esor121, String distributedSearchUriBaseAdmin, String esor121Token, int code, Integer minorCode, String description, ArchiveSingleResponse[] singleResponses) {
		super(esor121, distributedSearchUriBaseAdmin, esor121Token, code, minorCode, description);
		this.singleResponses = singleResponses;
	}

	/**
	 * Create the archive retrieval response from the single responses.
	 *
	 */
	@Override
	public XmlElement buildResponse() {
		XmlElement response = new XmlElement("tresor", "ArchiveRetrievalResponse");
		super.fillResponse(response, null);
		if (null != singleResponses) {
			if (this.isEsor121()) {
				// More than one single response cannot be expressed in this mode, so it throws;
				// zero responses add nothing.
				if (singleResponses.length > 1)
					throw new IllegalStateException("TR-ESOR 1.2.1 ArchiveRetrievalResponse has " + singleResponses.length + " single responses.");
				if (singleResponses.length == 1) {
					XmlElement singleResponse = singleResponses[0].getResponseElement();
					if (null != singleResponse)
						response.addChild(singleResponse);
				}
			} else {
				XmlElement responseDataSequence = new XmlElement("tresor", "ResponseDataSequence");
				response.addChild(responseDataSequence);
				for (ArchiveSingleResponse singleResponse : singleResponses) {
					XmlElement responseData = new XmlElement("tresor", "ResponseData");
					responseDataSequence.addChild(responseData);
					addResult(responseData, singleResponse.getCode(), singleResponse.getMinorCode(), singleResponse.getDescription());
					// An AOID takes precedence; only when it is null is the single response's own
					// element added.
					if (null != singleResponse.getAoid()) {
						XmlElement aoid = new XmlElement("tresor", "AOID");
						responseData.addChild(aoid);
						aoid.addText(new XmlText(singleResponse.getAoid()));
					} else
						responseData.addChild(singleResponse.getResponseElement());
				}
			}
		}
		return response;
	}
}
