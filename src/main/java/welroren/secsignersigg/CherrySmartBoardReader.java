package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * A channel reader that has a secure-PIN-entry keypad.
 * <p>
 * Smart board uses a CTAPI driver
 */
public final class CherrySmartBoardReader extends CtApiChannelReader implements
		SecureChannel {

	/**
	 * Constructor
	 * 
	 * @param transmitter card transmitter
	 * @param ctApi CT-API driver
	 * @param logicalReaderNumber number of the reader at the CT-API
	 */
	CherrySmartBoardReader(CardTransmitter transmitter, CtApi ctApi, int logicalReaderNumber)
			throws SecSignerException {
		super(transmitter, ctApi, logicalReaderNumber);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see welroren.secsignersigg.SecureChannel#isAvailable()
	 */
	@Override
	public boolean isAvailable() {
		// Always true; the keypad is assumed present for every reader created through this class,
		// without any device check.
		return true;
	}

	@Override
	public String getReaderName() {
		// The port number comes from the inherited CT-API channel, so equal models on different
		// ports get distinct names.
		return ("CT-API Port" + getCtNumber() + " " + "Cherry SmartBoard");
	}
}
