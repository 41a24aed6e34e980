package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * A channel reader that has a secure-PIN-entry keypad and a CT-API driver.
 */
public final class HypercomReader extends CtApiChannelReader implements
		SecureChannel {

	/**
	 * Constructor
	 * 
	 * @param transmitter card transmitter
	 * @param ctApi CT-API driver
	 * @param logicalReaderNumber number of the reader at the CT-API
	 */
	HypercomReader(CardTransmitter transmitter, CtApi ctApi, int logicalReaderNumber)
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
		// Availability is constant for this reader type and is not probed.
		return true;
	}

	@Override
	public String getReaderName() {
		// The name is the port number plus a fixed model label.
		return ("CT-API Port" + getCtNumber() + " " + "Hypercom");
	}
}
