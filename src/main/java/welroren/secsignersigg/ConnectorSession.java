package welroren.secsignersigg;

/**
 * A card that the Konnektor (the telematics infrastructure connector) reports, with the handle
 * that names it in the Konnektor's requests.
 */
public class ConnectorSession {
	private final ConnectorClient client;
	/**
	 * The handle names the card in every Konnektor request that ConnectorCard sends.
	 */
	private final String cardHandle;
	private final String cardType;
	private final String ctId;
	private final String slotId;
	private final String cardHolderName;

	public ConnectorSession(ConnectorClient client, String cardHandle, String cardType, String iccsn, String ctId,
			String slotId, String cardHolderName) {
		this.client = client;
		this.cardHandle = cardHandle;
		this.cardType = cardType;
		this.ctId = ctId;
		this.slotId = slotId;
		this.cardHolderName = cardHolderName;
	}

	public String getHandle() {
		return cardHandle;
	}

	public String getCardHolderName() {
		return cardHolderName;
	}

	/**
	 * @return the card terminal and slot that hold the card: "ctId:slotId"
	 */
	public String getReaderName() {
		// For example, ctId "CT1" and slotId "2" give "CT1:2".
		return ctId + ":" + slotId;
	}

	/**
	 * The text shown in the card lists: card holder and card type.
	 */
	@Override
	public String toString() {
		// A missing holder name shows as "null", as string concatenation does.
		return cardHolderName + " (" + cardType + ")";
	}

	/**
	 * @return the client of the Konnektor that reported the card
	 */
	public ConnectorClient getClient() {
		return client;
	}
}
