/*
 * Immutable result of one exchange in ExtendedDialog.sendMessage: the reply payload sequence, its
 * message type and its protocol version.
 */
package welroren.secsignersigg;

class DialogResponse {
	
	private Sequence payload;
	private int responseType;
	private int version;

	public DialogResponse(Sequence s, int e, int f)
	{
		this.payload = s;
		this.responseType = e;
		this.version = f;
	}
	
  	public Sequence getPayload() {
		return payload;
	}

	public int getResponseType() {
		return responseType;
	}
}
