package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * A channel reader that has a secure-PIN-entry keypad.
 * <p>
 * Verwendet den CT-API-Treiber.
 */
public final class GermanTelematicsReader extends CtApiChannelReader implements
		SecureChannel {

	/**
	 * Constructor
	 * 
	 * @param transmitter card transmitter
	 * @param ctApi CT-API driver
	 * @param logicalReaderNumber number of the reader at the CT-API
	 */
	GermanTelematicsReader(CardTransmitter transmitter, CtApi ctApi, int logicalReaderNumber)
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
		// Hard-wired true; no check against the connected device happens here.
		return true;
	}

	@Override
	public String getReaderName() {
		// The port number keeps names apart for several readers of this kind.
		return ("CT-API Port" + getCtNumber() + " " + "German Telematics");
	}
}
