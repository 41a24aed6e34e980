package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * A channel reader that has a secure-PIN-entry keypad, i.e. a smart
 * card reader with a CT-API driver.
 */
public final class ScmChipdrivePinpadReader extends CtApiChannelReader implements
		SecureChannel {

	/**
	 * Constructor
	 * 
	 * @param transmitter card transmitter
	 * @param ctApi CT-API driver
	 * @param logicalReaderNumber number of the reader at the CT-API
	 */
	ScmChipdrivePinpadReader(CardTransmitter transmitter, CtApi ctApi, int logicalReaderNumber)
			throws SecSignerException {
		// The firmware check must follow super(), because getCardType() is inherited and usable
		// only once the base channel exists.
		super(transmitter, ctApi, logicalReaderNumber);

		// Any card type text containing "4.15" rejects the reader, so construction fails and no
		// object is returned.
		if (getCardType().contains("4.15")) {
			throw new SecSignerException("Card reader firmware 4.15 is not supported. Please update the firmware.");
		}
	}
	
	/* (non-Javadoc)
	 * @see welroren.secsignersigg.SecureChannel#isAvailable()
	 */
	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public String getReaderName() {
		return ("CT-API Port" + getCtNumber() + " " + "SCM Chipdrive Pinpad");
	}
}
